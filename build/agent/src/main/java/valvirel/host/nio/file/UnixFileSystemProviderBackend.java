/*
 * Guards host file operations made for the guest: each public method takes paths already wrapped
 * in FileEntitySecurityWrapper, checks canRead, canWrite or isAllowedFileExec as the operation
 * needs, and forwards to the host's default FileSystemProvider. Option names and attribute arrays
 * come in as strings and Object arrays, which HostNioFileUtils turns into host types before the
 * call. The symbolic link, readSymbolicLink and directory stream methods first resolve relative
 * paths against a given default directory, so checks run on the real location. Host results such
 * as attribute views, file stores, channels and paths are handed back inside backend objects or
 * new security wrappers. The only state is the provider fixed at construction.
 */
package valvirel.host.nio.file;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.AsynchronousFileChannel;
import java.nio.file.AccessDeniedException;
import java.nio.file.AccessMode;
import java.nio.file.CopyOption;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.SecureDirectoryStream;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.AttributeView;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.spi.FileSystemProvider;
import java.util.Map;
import java.util.Set;

import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.host.jaf.FileEntitySecurityWrapper;
import valvirel.host.nio.channels.AsynchronousChannelUtils;
import valvirel.host.nio.channels.AsynchronousFileChannelBackend;
import valvirel.host.nio.channels.ExecutorServiceGuestAccessor;

/**
 *
 * This class wraps the default file system provider of the host VM,
 * checking the guest's permissions on the given paths before each call.
 * It must run as an Inaccessible object.
 */
@Inaccessible
public final class UnixFileSystemProviderBackend {

	/**
	 * The provider that every delegated operation goes through, apart from probeContentType and
	 * newDirectoryStreamWithFilter, which call the static Files methods instead.
	 */
	private final FileSystemProvider hostProvider;

	/**
	 * Attaches to the default file system provider of the host.
	 */
	public static UnixFileSystemProviderBackend attachToDefault() {
		// The provider of the default file system is the one that serves the ordinary host paths
		// these wrappers hold.
		return new UnixFileSystemProviderBackend(FileSystems.getDefault().provider());
	}

	/**
	 * Private, so attachToDefault is the only way to get an instance.
	 */
	private UnixFileSystemProviderBackend(FileSystemProvider provider) { hostProvider = provider; }

	/**
	 * Checks if the access is allowed depending of the access modes or the current file permissions.
	 * An empty array implies we have to check if the path exists.
	 *
	 * @throws AccessDeniedException if one of the access modes is not allowed
	 * @throws NoSuchFileException   if no access mode is given and the path cannot be read
	 */
	private void checkSecurityOnAccessModes( FileEntitySecurityWrapper<Path> pathSecurityWrapper, AccessMode[] accessModes ) throws
	                                                                                                                          AccessDeniedException, NoSuchFileException {

		// The path text is computed once and used as the message of any exception thrown below.
		String pathAsString = pathSecurityWrapper.getEntity().toString();
		// With no modes, this is an existence probe. An unreadable path is then reported as
		// NoSuchFileException, so to the guest it looks absent rather than forbidden.
		if( accessModes.length == 0 ) { if( !pathSecurityWrapper.canRead() ) throw new NoSuchFileException( pathAsString ); }
		else {
			// Modes are checked in array order and the first failure throws. For example, {READ,
			// WRITE} with canRead true and canWrite false passes READ, then throws
			// AccessDeniedException on WRITE. A repeated mode is simply checked again.
			for( AccessMode accessMode : accessModes ) {
				// AccessMode has only these three constants, so the missing default branch leaves
				// no mode unchecked.
				switch( accessMode ) {
					case READ:
						if( !pathSecurityWrapper.canRead() ) throw new AccessDeniedException( pathAsString );
						break;
					case WRITE:
						if( !pathSecurityWrapper.canWrite() ) throw new AccessDeniedException( pathAsString );
						break;
					case EXECUTE:
						if( !pathSecurityWrapper.isAllowedFileExec() ) throw new AccessDeniedException( pathAsString );
						break;
				}
			}
		}
	}

	public void checkAccess( FileEntitySecurityWrapper<Path> absolutePathSecurityWrapper, String[] accessModeNames ) throws IOException {

		// Mode names are converted first because both the host check and the guest check below
		// need the enum values.
		AccessMode[] accessModes = HostNioFileUtils.toAccessModes( accessModeNames );
		// The host check runs before the guest one, so host errors such as a missing file surface
		// first. With an empty array, the host confirms existence and the guest check then hides
		// unreadable paths.
		hostProvider.checkAccess( absolutePathSecurityWrapper.getEntity(), accessModes );
		checkSecurityOnAccessModes( absolutePathSecurityWrapper, accessModes );
	}

	public void copy( FileEntitySecurityWrapper<Path> absolutePathSecurityWrapperSource,
	                  FileEntitySecurityWrapper<Path> absolutePathSecurityWrapperTarget,
	                  String[] optionNames ) throws IOException {

		//Check both READ on source and WRITE on target.
		if( !absolutePathSecurityWrapperSource.canRead() ) throw new AccessDeniedException( absolutePathSecurityWrapperSource.getEntity().toString() );
		// Both checks finish before the host call, so a denied copy touches nothing on disk.
		if( !absolutePathSecurityWrapperTarget.canWrite() ) throw new AccessDeniedException( absolutePathSecurityWrapperTarget.getEntity().toString() );

		// The cast needs toFileOptions to return an actual CopyOption[] when given
		// CopyOption.class, otherwise a ClassCastException is thrown here.
		hostProvider.copy( absolutePathSecurityWrapperSource.getEntity(),
		                   absolutePathSecurityWrapperTarget.getEntity(),
		                   (CopyOption[]) HostNioFileUtils.toFileOptions( optionNames, CopyOption.class ) );
	}

	public void createDirectory( FileEntitySecurityWrapper<Path> absolutePathSecurityWrapper, Object[][] fileAttributes ) throws IOException {

		// WRITE is checked on the new directory path itself, not on its parent.
		if( !absolutePathSecurityWrapper.canWrite() ) throw new AccessDeniedException( absolutePathSecurityWrapper.getEntity().toString() );
		// Guest attributes are converted before the check so that the permission sets they carry
		// can be inspected.
		FileAttribute<?>[] newFileAttributes = HostNioFileUtils.fileAttributesFromGuest( fileAttributes );

		// true marks a directory, so execute bits in the requested permissions are not checked
		// against isAllowedFileExec.
		checkNewFileAttributes( absolutePathSecurityWrapper, newFileAttributes, true );

		hostProvider.createDirectory( absolutePathSecurityWrapper.getEntity(),
		                              newFileAttributes );
	}

	public void createLink( FileEntitySecurityWrapper<Path> absolutePathSecurityWrapperLink,
	                        FileEntitySecurityWrapper<Path> absolutePathSecurityWrapperTarget ) throws IOException {

		//Check READ on target and WRITE on link.
		if( !absolutePathSecurityWrapperTarget.canRead() ) throw new AccessDeniedException( absolutePathSecurityWrapperTarget.getEntity().toString() );
		// Creating a hard link writes a new entry at the link path, so that path needs WRITE while
		// the existing target needs only READ.
		if( !absolutePathSecurityWrapperLink.canWrite() ) throw new AccessDeniedException( absolutePathSecurityWrapperLink.getEntity().toString() );

		hostProvider.createLink( absolutePathSecurityWrapperLink.getEntity(),
		                         absolutePathSecurityWrapperTarget.getEntity() );
	}

	public void createSymbolicLink( FileEntitySecurityWrapper<Path> pathSecurityWrapperLink,
	                                FileEntitySecurityWrapper<Path> pathSecurityWrapperTarget,
	                                FileEntitySecurityWrapper<Path> defaultDirSecurityWrapper,
	                                Object[][] fileAttributes ) throws IOException {

		Path defaultDirectory = defaultDirSecurityWrapper.getEntity();
		FileEntitySecurityWrapper<Path> absolutePathSecurityWrapperLink;

		Path pathLink = pathSecurityWrapperLink.getEntity();
		// A relative link is placed under the default directory, and a fresh wrapper is built for
		// the absolute path so the checks apply to where the link will really be. For example,
		// "a/l" with default "/home/g" becomes "/home/g/a/l".
		if( pathLink.isAbsolute() )
			absolutePathSecurityWrapperLink = pathSecurityWrapperLink;
		else {
			Path absolutePath = defaultDirectory.resolve( pathLink );
			absolutePathSecurityWrapperLink = HostNioFileUtils.getPathSecurityWrapper( absolutePath );
		}

		FileEntitySecurityWrapper<Path> absolutePathSecurityWrapperTarget;

		//A relative target is resolved against the directory holding the link.
		Path pathTarget = pathSecurityWrapperTarget.getEntity();
		if( pathTarget.isAbsolute() )
			absolutePathSecurityWrapperTarget = pathSecurityWrapperTarget;
		else {
			// resolveSibling puts the target next to the link. For example, target "t" for link
			// "/home/g/a/l" is checked as "/home/g/a/t".
			Path absolutePath = absolutePathSecurityWrapperLink.getEntity().resolveSibling( pathTarget );
			absolutePathSecurityWrapperTarget = HostNioFileUtils.getPathSecurityWrapper( absolutePath );
		}

		//Check READ on target and WRITE on link.
		if( !absolutePathSecurityWrapperTarget.canRead() ) throw new AccessDeniedException( absolutePathSecurityWrapperTarget.getEntity().toString() );
		// The denial message shows the link path as the guest gave it, which may be relative.
		if( !absolutePathSecurityWrapperLink.canWrite() ) throw new AccessDeniedException( pathSecurityWrapperLink.getEntity().toString() );

		// The host gets the absolute link path but the target as given, so a relative target stays
		// relative inside the created link. Only the check used its resolved form.
		hostProvider.createSymbolicLink( absolutePathSecurityWrapperLink.getEntity(),
		                                 pathSecurityWrapperTarget.getEntity(),
		                                 HostNioFileUtils.fileAttributesFromGuest( fileAttributes ) );
	}

	public void delete( FileEntitySecurityWrapper<Path> absolutePathSecurityWrapper ) throws IOException {

		//Check WRITE on path
		if( !absolutePathSecurityWrapper.canWrite() ) throw new AccessDeniedException( absolutePathSecurityWrapper.getEntity().toString() );
		// Deleting needs WRITE only, and the host decides what happens when the path is missing.
		hostProvider.delete( absolutePathSecurityWrapper.getEntity() );
	}

	public boolean deleteIfExists( FileEntitySecurityWrapper<Path> absolutePathSecurityWrapper ) throws IOException {

		//Check WRITE and READ on path
		if( !absolutePathSecurityWrapper.canRead() || !absolutePathSecurityWrapper.canWrite() )
			throw new AccessDeniedException( absolutePathSecurityWrapper.getEntity().toString() );
		// The boolean result tells the guest whether the file existed, which is why READ is
		// demanded as well as WRITE.
		return hostProvider.deleteIfExists( absolutePathSecurityWrapper.getEntity() );
	}

	public AttributeViewBackend getFileAttributeViewByGuestClass( FileEntitySecurityWrapper<Path> absolutePathSecurityWrapper,
	                                                              Class guestAttributeType,
	                                                              String[] linkOptionNames ) {

		// Option names are converted first, even when the view type turns out to be unsupported.
		LinkOption[] options = (LinkOption[]) HostNioFileUtils.toFileOptions( linkOptionNames, LinkOption.class );
		Class hostType = HostNioFileUtils.getFileAttributeClassForHost( guestAttributeType );
		// A guest attribute type with no host counterpart gives null, so the caller sees an
		// unsupported view.
		if( hostType == null ) return null;

		//No security check here; the wrapper is handed on to the view backend.
		AttributeView hostView = hostProvider.getFileAttributeView( absolutePathSecurityWrapper.getEntity(), hostType, options );

		// The view backend receives the wrapper so that it can apply the guest's permissions on
		// each attribute access.
		return AttributeViewBackend.newBackend( hostView, absolutePathSecurityWrapper );
	}

	public FileStoreBackend getFileStore( FileEntitySecurityWrapper<Path> absolutePathSecurityWrapper ) throws IOException {

		//Check READ on file for this.
		if( !absolutePathSecurityWrapper.canRead() ) throw new AccessDeniedException( absolutePathSecurityWrapper.getEntity().toString() );

		// The host store is wrapped before the second check because the mount entry path comes
		// from the backend.
		FileStoreBackend backend = new FileStoreBackend( hostProvider.getFileStore( absolutePathSecurityWrapper.getEntity() ) );

		//The mount entry of the store must be readable too.
		FileEntitySecurityWrapper<Path> mountEntryPathSecurityWrapper = backend.getSecurityWrapper();
		// An unreadable mount entry gives a plain IOException, not AccessDeniedException, with the
		// mount entry path as its message, and the backend just built is discarded.
		if( !mountEntryPathSecurityWrapper.canRead() ) throw new IOException( mountEntryPathSecurityWrapper.getEntity().toString() );

		return backend;
	}

	public boolean isHidden( FileEntitySecurityWrapper<Path> absolutePathSecurityWrapper ) throws IOException {

		//Check READ on path.
		if( !absolutePathSecurityWrapper.canRead() ) throw new AccessDeniedException( absolutePathSecurityWrapper.getEntity().toString() );
		// Hidden status depends on the host; on Unix this is usually a leading dot in the name.
		return hostProvider.isHidden( absolutePathSecurityWrapper.getEntity() );
	}

	public boolean isSameFile( FileEntitySecurityWrapper<Path> absolutePathSecurityWrapper1,
	                           FileEntitySecurityWrapper<Path> absolutePathSecurityWrapper2 ) throws IOException {

		//Check READ on both files for this.
		if( !absolutePathSecurityWrapper1.canRead() ) throw new AccessDeniedException( absolutePathSecurityWrapper1.getEntity().toString() );
		// Comparing two files reveals their identity, so both must be readable. If the first one
		// fails, the second is never checked.
		if( !absolutePathSecurityWrapper2.canRead() ) throw new AccessDeniedException( absolutePathSecurityWrapper2.getEntity().toString() );

		return hostProvider.isSameFile( absolutePathSecurityWrapper1.getEntity(), absolutePathSecurityWrapper2.getEntity() );
	}

	public void move( FileEntitySecurityWrapper<Path> absolutePathSecurityWrapperSource,
	                  FileEntitySecurityWrapper<Path> absolutePathSecurityWrapperTarget,
	                  String[] optionNames ) throws IOException {

		//Check READ and WRITE on source and WRITE on target.
		if( !absolutePathSecurityWrapperSource.canRead() || !absolutePathSecurityWrapperSource.canWrite() )
			throw new AccessDeniedException( absolutePathSecurityWrapperSource.getEntity().toString() );
		// The source needs READ and WRITE because it vanishes from its old place. The target needs
		// only WRITE.
		if( !absolutePathSecurityWrapperTarget.canWrite() )
			throw new AccessDeniedException( absolutePathSecurityWrapperTarget.getEntity().toString() );

		hostProvider.move( absolutePathSecurityWrapperSource.getEntity(),
		                   absolutePathSecurityWrapperTarget.getEntity(),
		                   (CopyOption[]) HostNioFileUtils.toFileOptions( optionNames, CopyOption.class ) );
	}

	public FileEntitySecurityWrapper<Path> getPath( String uriString ) {

		URI uri;
		try {
			// The string is parsed here rather than with URI.create so that a syntax error can be
			// logged through the assertion before it is turned into an IllegalArgumentException.
			uri = new URI( uriString );
		} catch( URISyntaxException syntax ) {
			VMLog.__assert( false, "Should never happen" );
			throw new IllegalArgumentException( "Badly formed URI" );
		}

		// No permission is checked here. Only a wrapper is returned, and the checks happen when
		// that wrapper is used by the other methods.
		Path path = hostProvider.getPath( uri );

		return HostNioFileUtils.getPathSecurityWrapper( path );
	}

	public FileEntitySecurityWrapper<Path> readSymbolicLink( FileEntitySecurityWrapper<Path> pathSecurityWrapper,
	                                                         FileEntitySecurityWrapper<Path> defaultDirSecurityWrapper ) throws IOException {

		FileEntitySecurityWrapper<Path> absolutePathSecurityWrapper;

		Path path = pathSecurityWrapper.getEntity();
		Path defaultDirectory = defaultDirSecurityWrapper.getEntity();
		// The same relative resolution as in createSymbolicLink. A relative path such as "l" with
		// default "/home/g" is read at "/home/g/l".
		if( path.isAbsolute() )
			absolutePathSecurityWrapper = pathSecurityWrapper;
		else {
			Path absolutePath = defaultDirectory.resolve( path );
			absolutePathSecurityWrapper = HostNioFileUtils.getPathSecurityWrapper( absolutePath );
		}

		// The message uses the path as the guest passed it, not the resolved one.
		if( !absolutePathSecurityWrapper.canRead() ) throw new AccessDeniedException( pathSecurityWrapper.getEntity().toString() );
		// The link content is returned as stored, which may be relative, and is not resolved
		// against the link's directory before wrapping.
		Path symlinkPath = hostProvider.readSymbolicLink( absolutePathSecurityWrapper.getEntity() );
		return HostNioFileUtils.getPathSecurityWrapper( symlinkPath );
	}

	public UnixDirectoryStreamBackend newDirectoryStreamWithFilter( FileEntitySecurityWrapper<Path> pathSecurityWrapper,
	                                                                FileEntitySecurityWrapper<Path> defaultDirSecurityWrapper ) throws IOException {

		FileEntitySecurityWrapper<Path> absolutePathSecurityWrapper;

		Path path = pathSecurityWrapper.getEntity();
		Path defaultDirectory = defaultDirSecurityWrapper.getEntity();
		// A relative directory is resolved against the default directory so that the READ check
		// and the host stream use the same location.
		if( path.isAbsolute() )
			absolutePathSecurityWrapper = pathSecurityWrapper;
		else {
			Path absolutePath = defaultDirectory.resolve( path );
			absolutePathSecurityWrapper = HostNioFileUtils.getPathSecurityWrapper( absolutePath );
		}

		//Check security for the directory path
		if( !absolutePathSecurityWrapper.canRead() ) throw new AccessDeniedException( absolutePathSecurityWrapper.getEntity().toString() );

		// The stream is opened on the absolute path, so its entries are absolute paths under it.
		DirectoryStream<Path> hostStream = Files.newDirectoryStream( absolutePathSecurityWrapper.getEntity() );

		// A secure stream is only logged, then used through the plain DirectoryStream interface
		// like any other.
		if( hostStream instanceof SecureDirectoryStream ) {
			VMLog.warn( LogCategory.NIO_FILE, "SecureDirectoryStream not supported yet" );
		}

		// The default directory travels with the stream backend along with the host stream.
		return new UnixDirectoryStreamBackend( hostStream, defaultDirectory );
	}

	public HostNioFileUtils.AttributeValueStruct[] readAttributes( FileEntitySecurityWrapper<Path> absolutePathSecurityWrapper,
	                                                               String attribute,
	                                                               String[] linkOptionNames ) throws IOException {

		//Check READ on path.
		if( !absolutePathSecurityWrapper.canRead() )
			throw new AccessDeniedException( absolutePathSecurityWrapper.getEntity().toString() );

		// The attribute string goes to the host unparsed, so its view-prefix and wildcard syntax
		// follow the host provider's rules.
		Map<String, Object> map = hostProvider.readAttributes( absolutePathSecurityWrapper.getEntity(),
		                                                       attribute,
		                                                       (LinkOption[]) HostNioFileUtils.toFileOptions( linkOptionNames, LinkOption.class ) );

		// The name-to-value map is flattened into structs the guest side can carry.
		return HostNioFileUtils.toAttributeValueStructs( map );
	}

	public AsynchronousFileChannelBackend newAsynchronousFileChannel( FileEntitySecurityWrapper<Path> absolutePathSecurityWrapper,
	                                                                  String[] optionNames,
	                                                                  ExecutorServiceGuestAccessor guestAccessor,
	                                                                  Object[][] attrs ) throws IOException {

		// The option set may come back null, which every use below allows for.
		Set<OpenOption> options = HostNioFileUtils.toFileOptionSet( optionNames, OpenOption.class );
		// Attributes are converted up front because they are both checked for a new file and
		// passed to the host.
		final FileAttribute<?>[] newFileAttributes = HostNioFileUtils.fileAttributesFromGuest( attrs );

		//An existing file is checked against the open options,
		//a file still to be created against WRITE and its initial attributes.
		if( absolutePathSecurityWrapper.getEntity().toFile().exists() ) {
			if( options != null ) {
				for( OpenOption option : options ) {
					// Each option is tested on its own: READ needs canRead, while WRITE and
					// DELETE_ON_CLOSE need canWrite. For example, {WRITE, DELETE_ON_CLOSE} with
					// canWrite false throws on whichever comes first.
					if( isReadOptionNotAllowed( option, absolutePathSecurityWrapper ) ||
					    isWriteOptionNotAllowed( option, absolutePathSecurityWrapper ) )
						throw new AccessDeniedException( absolutePathSecurityWrapper.getEntity().toString() );
				}
				//no options, or neither READ nor WRITE given: the channel opens for reading
				if( !options.contains( StandardOpenOption.READ ) && !options.contains( StandardOpenOption.WRITE ) &&
				    !absolutePathSecurityWrapper.canRead() )
					throw new AccessDeniedException( absolutePathSecurityWrapper.getEntity().toString() );
			}
		} else {
			// For a file still to be created, only WRITE is checked among the options.
			if( options != null && options.contains( StandardOpenOption.WRITE ) && !absolutePathSecurityWrapper.canWrite() )
				throw new AccessDeniedException( absolutePathSecurityWrapper.getEntity().toString() );
			// false marks a regular file, so execute bits in the requested permissions also need
			// isAllowedFileExec.
			checkNewFileAttributes( absolutePathSecurityWrapper, newFileAttributes, false );
		}

		AsynchronousFileChannel hostChannel;

		// The options are passed on unchanged, and the executor comes from the guest's executor
		// service through its accessor.
		hostChannel = hostProvider.newAsynchronousFileChannel( absolutePathSecurityWrapper.getEntity(),
		                                                       options,
		                                                       AsynchronousChannelUtils.getGuestExecutorService( guestAccessor ),
		                                                       newFileAttributes );

		return new AsynchronousFileChannelBackend( hostChannel );
	}

	/**
	 * @return true if the READ option is not allowed.
	 */
	private static boolean isReadOptionNotAllowed( OpenOption option, FileEntitySecurityWrapper<Path> pathSecurityWrapper ) {

		// Options other than READ always give false here.
		return ( option == StandardOpenOption.READ ) && !pathSecurityWrapper.canRead();
	}

	/**
	 * @return true if the WRITE or DELETE_ON_CLOSE options are not allowed.
	 */
	private static boolean isWriteOptionNotAllowed( OpenOption option, FileEntitySecurityWrapper<Path> pathSecurityWrapper ) {

		// DELETE_ON_CLOSE removes the file, so it counts as a write.
		return ( option == StandardOpenOption.WRITE || option == StandardOpenOption.DELETE_ON_CLOSE ) &&
		       !pathSecurityWrapper.canWrite();
	}

	/**
	 * Check the entity attributes the new file would have.
	 */
	@SuppressWarnings( "unchecked" )
	private static void checkNewFileAttributes( FileEntitySecurityWrapper<Path> pathSecurityWrapper,
	                                            FileAttribute[] newFileAttributes,
	                                            boolean isDirectory ) throws AccessDeniedException {

		// A null array means no initial attributes, so nothing is checked.
		if( newFileAttributes != null ) {

			//Inspect all permissions when creating the file, for allowed READ/WRITE (and EXEC in case of files).
			boolean failedCheck = false;
			for( FileAttribute<?> attr : newFileAttributes ) {
				// Every attribute is assumed to hold a permission set. A value of any other type
				// fails with ClassCastException.
				Set<PosixFilePermission> permissions = (Set<PosixFilePermission>)attr.value();
				for( PosixFilePermission perm : permissions ) {
					// The permission class is ignored: a READ bit for owner, group or others all
					// need canRead. For example, rw-r--r-- with canWrite false fails on
					// OWNER_WRITE.
					switch( perm ) {
						case GROUP_READ:
						case OTHERS_READ:
						case OWNER_READ:
							// Failures accumulate instead of throwing at once, so every permission
							// of every attribute is scanned before the single exception.
							failedCheck = failedCheck || !pathSecurityWrapper.canRead();
							break;
						case GROUP_WRITE:
						case OTHERS_WRITE:
						case OWNER_WRITE:
							failedCheck = failedCheck || !pathSecurityWrapper.canWrite();
							break;
						case GROUP_EXECUTE:
						case OTHERS_EXECUTE:
						case OWNER_EXECUTE:
							// Execute bits fail only for files whose exec is not allowed. Falling
							// into default here just breaks.
							failedCheck = failedCheck || ( !isDirectory && !pathSecurityWrapper.isAllowedFileExec() );
						default:
							break;
					}
				}
			}
			// One exception naming the path covers any number of failed bits.
			if( failedCheck ) throw new AccessDeniedException( pathSecurityWrapper.getEntity().toString() );
		}
	}

	public String probeContentType( FileEntitySecurityWrapper<Path> absolutePathSecurityWrapper ) throws IOException {

		//Check READ on path.
		if( !absolutePathSecurityWrapper.canRead() )
			throw new AccessDeniedException( absolutePathSecurityWrapper.getEntity().toString() );
		// Files.probeContentType asks the installed type detectors, not hostProvider, and may
		// return null when the type is unknown.
		return Files.probeContentType( absolutePathSecurityWrapper.getEntity() );
	}

	//Check READ and WRITE on path.
	public void setAttribute( FileEntitySecurityWrapper<Path> absolutePathSecurityWrapper,
	                          String attribute,
	                          HostNioFileUtils.AttributeValueStruct value,
	                          String[] linkOptionNames ) throws IOException {
		// Both READ and WRITE are required, even for attributes that only touch metadata.
		if( !absolutePathSecurityWrapper.canRead() || !absolutePathSecurityWrapper.canWrite() )
			throw new AccessDeniedException( absolutePathSecurityWrapper.getEntity().toString() );
		LinkOption[] options = (LinkOption[]) HostNioFileUtils.toFileOptions( linkOptionNames, LinkOption.class );
		// The guest struct is turned back into a host value before it reaches the provider.
		hostProvider.setAttribute( absolutePathSecurityWrapper.getEntity(),
		                           attribute, HostNioFileUtils.fromAttributeValueStruct( value ),
		                           options );
	}
}
