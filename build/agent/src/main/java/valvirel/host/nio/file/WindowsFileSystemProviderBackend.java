/*
 * Wraps the host's default FileSystemProvider and runs file operations for a guest through it,
 * putting permission checks from a FileEntitySecurityWrapper (canRead, canWrite,
 * isAllowedFileExec) in front of most calls. Guest-side option names, access mode names and
 * attribute arrays are converted to host NIO types by HostNioFileUtils. Results come back as
 * backend objects (attribute views, file stores, directory streams, asynchronous channels) or as
 * new security wrappers around host paths. Methods that take a default-directory wrapper first
 * resolve a relative path against it, then check the resolved path. The only state is the host
 * provider, fixed when attachToDefault builds the instance.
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
 * The constructor is private, so instances come only from attachToDefault. Each instance holds
 * just the final provider reference, so instances never differ in behaviour.
 */
@Inaccessible
public final class WindowsFileSystemProviderBackend {

	/**
	 * Each call builds a new instance, but every such instance delegates to the same default host
	 * provider.
	 */
	public static WindowsFileSystemProviderBackend attachToDefault() {

		return new WindowsFileSystemProviderBackend(FileSystems.getDefault().provider());
	}

	/**
	 * Target of the delegated host calls; being final, it cannot be swapped after construction.
	 */
	private final FileSystemProvider hostProvider;

	private WindowsFileSystemProviderBackend(FileSystemProvider provider) {

		this.hostProvider = provider;
	}

	/**
	 * An empty mode array is an existence probe: a path the wrapper cannot read is reported as
	 * NoSuchFileException instead of AccessDeniedException. Otherwise modes are checked in array
	 * order and the first failure throws. For example, {READ, WRITE} with canRead true and
	 * canWrite false passes READ, then throws at WRITE.
	 */
	private void checkSecurityOnAccessModes(FileEntitySecurityWrapper<Path> pathSecurityWrapper, AccessMode[] accessModes)
			throws AccessDeniedException, NoSuchFileException {

		final String pathAsString = pathSecurityWrapper.getEntity().toString();
		if (0 == accessModes.length) {
			if (!pathSecurityWrapper.canRead()) { // check if file is visible to agent
				throw new NoSuchFileException(pathAsString);
			}
		}
		for (AccessMode accessMode : accessModes) {
			switch (accessMode) {
				case READ:
					if (!pathSecurityWrapper.canRead()) {
						throw new AccessDeniedException(pathAsString);
					}
					break;
				case WRITE:
					if (!pathSecurityWrapper.canWrite()) {
						throw new AccessDeniedException(pathAsString);
					}
					break;
				case EXECUTE:
					if (!pathSecurityWrapper.isAllowedFileExec()) {
						throw new AccessDeniedException(pathAsString);
					}
					break;
			}
		}
	}

	/**
	 * The host check runs first, so a missing or host-denied file raises the host's exception
	 * before any wrapper rule is applied. Only when the host check passes are the wrapper's
	 * permissions enforced on the same modes.
	 */
	public void checkAccess(FileEntitySecurityWrapper<Path> absolutePathSecurityWrapper, String[] accessModeNames)
			throws IOException {

		final AccessMode[] accessModes = HostNioFileUtils.toAccessModes(accessModeNames);

		hostProvider.checkAccess(absolutePathSecurityWrapper.getEntity(), accessModes);
		checkSecurityOnAccessModes(absolutePathSecurityWrapper, accessModes);
	}

	public void copy(FileEntitySecurityWrapper<Path> absolutePathSecurityWrapperSource,
					 FileEntitySecurityWrapper<Path> absolutePathSecurityWrapperTarget, String[] optionNames)
			throws IOException {

		// The source must be readable and the target writable; the source is checked first, so
		// when both fail the exception names the source. Option names are converted only after
		// both checks pass.
		if (!absolutePathSecurityWrapperSource.canRead()) {
			throw new AccessDeniedException(absolutePathSecurityWrapperSource.getEntity().toString());
		}
		if (!absolutePathSecurityWrapperTarget.canWrite()) {
			throw new AccessDeniedException(absolutePathSecurityWrapperTarget.getEntity().toString());
		}
		hostProvider.copy(absolutePathSecurityWrapperSource.getEntity(),
						  absolutePathSecurityWrapperTarget.getEntity(),
						  (CopyOption[]) HostNioFileUtils.toFileOptions(optionNames, CopyOption.class));
	}

	public void createDirectory(FileEntitySecurityWrapper<Path> absolutePathSecurityWrapper, Object[][] fileAttributes)
			throws IOException {

		// Write permission is needed on the path of the directory being created. Requested
		// attributes are then checked with isDirectory set to true, so execute bits do not require
		// exec permission.
		if (!absolutePathSecurityWrapper.canWrite()) {
			throw new AccessDeniedException(absolutePathSecurityWrapper.getEntity().toString());
		}
		FileAttribute<?>[] newFileAttributes = HostNioFileUtils.fileAttributesFromGuest(fileAttributes);
		checkNewFileAttributes(absolutePathSecurityWrapper, newFileAttributes, true);
		hostProvider.createDirectory(absolutePathSecurityWrapper.getEntity(), newFileAttributes);
	}

	/**
	 * Hard link: the existing target must be readable and the new link path writable, and both
	 * must be absolute, since no default directory is applied here.
	 */
	public void createLink(FileEntitySecurityWrapper<Path> absolutePathSecurityWrapperLink,
						   FileEntitySecurityWrapper<Path> absolutePathSecurityWrapperTarget) throws IOException {

		if (!absolutePathSecurityWrapperTarget.canRead()) {
			throw new AccessDeniedException(absolutePathSecurityWrapperTarget.getEntity().toString());
		}
		if (!absolutePathSecurityWrapperLink.canWrite()) {
			throw new AccessDeniedException(absolutePathSecurityWrapperLink.getEntity().toString());
		}
		hostProvider.createLink(absolutePathSecurityWrapperLink.getEntity(),
								absolutePathSecurityWrapperTarget.getEntity());
	}

	public void createSymbolicLink(FileEntitySecurityWrapper<Path> pathSecurityWrapperLink,
								   FileEntitySecurityWrapper<Path> pathSecurityWrapperTarget,
								   FileEntitySecurityWrapper<Path> defaultDirSecurityWrapper,
								   Object[][] fileAttributes) throws IOException {

		// A relative link path is resolved against the default directory and re-wrapped, so the
		// checks see the permissions of the resolved location, not of the relative path.
		Path defaultDirectory = defaultDirSecurityWrapper.getEntity();
		FileEntitySecurityWrapper<Path> absolutePathSecurityWrapperLink;
		Path pathLink = pathSecurityWrapperLink.getEntity();
		if (pathLink.isAbsolute()) {
			absolutePathSecurityWrapperLink = pathSecurityWrapperLink;
		} else {
			Path absolutePath = defaultDirectory.resolve(pathLink);
			absolutePathSecurityWrapperLink = HostNioFileUtils.getPathSecurityWrapper(absolutePath);
		}

		// A relative target is resolved against the directory holding the link.
		FileEntitySecurityWrapper<Path> absolutePathSecurityWrapperTarget;
		Path pathTarget = pathSecurityWrapperTarget.getEntity();
		if (pathTarget.isAbsolute()) {
			absolutePathSecurityWrapperTarget = pathSecurityWrapperTarget;
		} else {
			// For example, link "sub\l" under default C:\work becomes C:\work\sub\l, and target
			// "..\t" becomes C:\work\sub\..\t; no normalization is applied.
			Path absolutePath = absolutePathSecurityWrapperLink.getEntity().resolveSibling(pathTarget);
			absolutePathSecurityWrapperTarget = HostNioFileUtils.getPathSecurityWrapper(absolutePath);
		}

		if (!absolutePathSecurityWrapperTarget.canRead()) {
			throw new AccessDeniedException(absolutePathSecurityWrapperTarget.getEntity().toString());
		}
		if (!absolutePathSecurityWrapperLink.canWrite()) {
			// The message uses the link path as the caller gave it, which may be relative, while
			// the check used the resolved path.
			throw new AccessDeniedException(pathSecurityWrapperLink.getEntity().toString());
		}
		hostProvider.createSymbolicLink(absolutePathSecurityWrapperLink.getEntity(),
										pathSecurityWrapperTarget.getEntity(), //not absolutePathSecurityWrapperTarget
										HostNioFileUtils.fileAttributesFromGuest(fileAttributes));
	}

	/**
	 * Deleting only requires write permission on the path itself.
	 */
	public void delete(FileEntitySecurityWrapper<Path> absolutePathSecurityWrapper) throws IOException {

		if (!absolutePathSecurityWrapper.canWrite()) {
			throw new AccessDeniedException(absolutePathSecurityWrapper.getEntity().toString());
		}
		hostProvider.delete(absolutePathSecurityWrapper.getEntity());
	}

	public boolean deleteIfExists(FileEntitySecurityWrapper<Path> absolutePathSecurityWrapper) throws IOException {

		// Both read and write are required, and the check runs whether or not the file exists; the
		// host call then reports true only if something was deleted.
		if (!absolutePathSecurityWrapper.canRead() || !absolutePathSecurityWrapper.canWrite()) {
			throw new AccessDeniedException(absolutePathSecurityWrapper.getEntity().toString());
		}
		return hostProvider.deleteIfExists(absolutePathSecurityWrapper.getEntity());
	}

	public AttributeViewBackend getFileAttributeViewByGuestClass(FileEntitySecurityWrapper<Path> absolutePathSecurityWrapper,
																 Class guestAttributeType, String[] linkOptionNames) {
		
		// No permission check is made here; the wrapper is handed to the view backend along with
		// the host view.
		final LinkOption[] options = (LinkOption[]) HostNioFileUtils.toFileOptions(linkOptionNames, LinkOption.class);
		final Class hostType = HostNioFileUtils.getFileAttributeClassForHost(guestAttributeType);
		// A guest attribute type with no host counterpart yields null, matching the NIO contract
		// for unsupported view types.
		if (null == hostType) {
			return null;
		}
		// Whatever view the host returns, including null, is passed to the backend factory
		// unchanged.
		final AttributeView hostView = hostProvider.getFileAttributeView(absolutePathSecurityWrapper.getEntity(),
																		 hostType, options);
		return AttributeViewBackend.newBackend(hostView, absolutePathSecurityWrapper);
	}

	public FileStoreBackend getFileStore(FileEntitySecurityWrapper<Path> absolutePathSecurityWrapper) throws IOException {

		if (!absolutePathSecurityWrapper.canRead()) {
			throw new AccessDeniedException(absolutePathSecurityWrapper.getEntity().toString());
		}
		// The file store is fetched only after the path passes its read check.
		final FileStoreBackend backend = new FileStoreBackend(hostProvider.getFileStore(absolutePathSecurityWrapper.getEntity()));
		final FileEntitySecurityWrapper<Path> mountEntryPathSecurityWrapper = backend.getSecurityWrapper();
		// The store's mount entry must also be readable when the backend exposes one; a null
		// wrapper skips this. Failure here raises a plain IOException carrying the mount path, not
		// an AccessDeniedException.
		if (null != mountEntryPathSecurityWrapper && !mountEntryPathSecurityWrapper.canRead()) {
			throw new IOException(mountEntryPathSecurityWrapper.getEntity().toString());
		}
		return backend;
	}

	/**
	 * Read permission is needed even to learn whether the file is hidden.
	 */
	public boolean isHidden(FileEntitySecurityWrapper<Path> absolutePathSecurityWrapper) throws IOException {

		if (!absolutePathSecurityWrapper.canRead()) {
			throw new AccessDeniedException(absolutePathSecurityWrapper.getEntity().toString());
		}
		return hostProvider.isHidden(absolutePathSecurityWrapper.getEntity());
	}

	public boolean isSameFile(FileEntitySecurityWrapper<Path> absolutePathSecurityWrapper1,
							  FileEntitySecurityWrapper<Path> absolutePathSecurityWrapper2) throws IOException {

		// Both paths must be readable; the first is checked first, so it is the one named when
		// both fail.
		if (!absolutePathSecurityWrapper1.canRead()) {
			throw new AccessDeniedException(absolutePathSecurityWrapper1.getEntity().toString());
		}
		if (!absolutePathSecurityWrapper2.canRead()) {
			throw new AccessDeniedException(absolutePathSecurityWrapper2.getEntity().toString());
		}
		return hostProvider.isSameFile(absolutePathSecurityWrapper1.getEntity(), absolutePathSecurityWrapper2.getEntity());
	}

	public void move(FileEntitySecurityWrapper<Path> absolutePathSecurityWrapperSource,
					 FileEntitySecurityWrapper<Path> absolutePathSecurityWrapperTarget, String[] optionNames)
			throws IOException {

		// Moving removes the source, so the source needs both read and write, and the target needs
		// write.
		if (!absolutePathSecurityWrapperSource.canRead() || !absolutePathSecurityWrapperSource.canWrite()) {
			throw new AccessDeniedException(absolutePathSecurityWrapperSource.getEntity().toString());
		}
		if (!absolutePathSecurityWrapperTarget.canWrite()) {
			throw new AccessDeniedException(absolutePathSecurityWrapperTarget.getEntity().toString());
		}
		hostProvider.move(absolutePathSecurityWrapperSource.getEntity(),
						  absolutePathSecurityWrapperTarget.getEntity(),
						  (CopyOption[]) HostNioFileUtils.toFileOptions(optionNames, CopyOption.class));
	}

	/**
	 * Builds a wrapped host path from a URI string with no permission check; the returned wrapper
	 * carries the permissions callers check later.
	 */
	public FileEntitySecurityWrapper<Path> getPath(String uriString) {

		final URI uri;
		try {
			uri = new URI(uriString);
		} catch (URISyntaxException syntax) {
			// A syntax error trips the VM assertion, then surfaces to the caller as
			// IllegalArgumentException.
			VMLog.__assert(false, "Should never happen");
			throw new IllegalArgumentException("Badly formed URI");
		}
		final Path path = hostProvider.getPath(uri);
		return HostNioFileUtils.getPathSecurityWrapper(path);
	}

	public FileEntitySecurityWrapper<Path> readSymbolicLink(FileEntitySecurityWrapper<Path> pathSecurityWrapper,
															FileEntitySecurityWrapper<Path> defaultDirSecurityWrapper)
			throws IOException {

		FileEntitySecurityWrapper<Path> absolutePathSecurityWrapper;
		Path path = pathSecurityWrapper.getEntity();
		Path defaultDirectory = defaultDirSecurityWrapper.getEntity();
		// A relative link path is resolved against the default directory before the read check.
		if (path.isAbsolute()) {
			absolutePathSecurityWrapper = pathSecurityWrapper;
		} else {
			Path absolutePath = defaultDirectory.resolve(path);
			absolutePathSecurityWrapper = HostNioFileUtils.getPathSecurityWrapper(absolutePath);
		}
		if (!absolutePathSecurityWrapper.canRead()) {
			// The message names the path as given, while the check used the resolved path.
			throw new AccessDeniedException(pathSecurityWrapper.getEntity().toString());
		}
		final Path symlinkPath = hostProvider.readSymbolicLink(absolutePathSecurityWrapper.getEntity());
		// The link's stored target is wrapped as read, so a relative target stays relative and is
		// not resolved here.
		return HostNioFileUtils.getPathSecurityWrapper(symlinkPath);
	}

	public WindowsDirectoryStreamBackend newDirectoryStreamWithFilter(FileEntitySecurityWrapper<Path> pathSecurityWrapper,
																	  FileEntitySecurityWrapper<Path> defaultDirSecurityWrapper,
																	  Object guestFS, Object guestFilter) throws IOException {

		FileEntitySecurityWrapper<Path> absolutePathSecurityWrapper;
		Path path = pathSecurityWrapper.getEntity();
		// Relative directory paths are resolved against the default directory before the read
		// check, as in readSymbolicLink.
		if (path.isAbsolute()) {
			absolutePathSecurityWrapper = pathSecurityWrapper;
		} else {
			Path absolutePath = defaultDirSecurityWrapper.getEntity().resolve(path);
			absolutePathSecurityWrapper = HostNioFileUtils.getPathSecurityWrapper(absolutePath);
		}
		if (!absolutePathSecurityWrapper.canRead()) {
			throw new AccessDeniedException(absolutePathSecurityWrapper.getEntity().toString());
		}
		// The stream is opened unfiltered; the guest filter and file system are handed to the
		// backend, which receives every entry.
		final DirectoryStream hostStream = Files.newDirectoryStream(absolutePathSecurityWrapper.getEntity());
		// A secure stream is still used, but only through the plain DirectoryStream interface; the
		// warning is the only difference.
		if (hostStream instanceof SecureDirectoryStream) {
			VMLog.warn(LogCategory.NIO_FILE, "SecureDirectoryStream not supported yet");
		}
		return new WindowsDirectoryStreamBackend(hostStream, guestFS, guestFilter);
	}

	public HostNioFileUtils.AttributeValueStruct[] readAttributes(FileEntitySecurityWrapper<Path> absolutePathSecurityWrapper,
																  String attribute, String[] linkOptionNames)
			throws IOException {

		if (!absolutePathSecurityWrapper.canRead()) {
			throw new AccessDeniedException(absolutePathSecurityWrapper.getEntity().toString());
		}
		// Read permission covers every attribute name in the request; the host's name-to-value map
		// is converted to guest structs.
		final Map<String, Object> map = hostProvider.readAttributes(absolutePathSecurityWrapper.getEntity(), attribute,
																	(LinkOption[]) HostNioFileUtils.toFileOptions(linkOptionNames,
																												  LinkOption.class));
		return HostNioFileUtils.toAttributeValueStructs(map);
	}

	/**
	 * A new UnsupportedOperationException is thrown by host implementation when fileAttributes are present in parameters but
	 * current FileSystemProvider implementation cannot create new file.
	 *
	 * @param absolutePathSecurityWrapper path readied for isolate host configuration
	 * @param optionNames                 open options of guest file channel
	 * @param guestAccessor               allows access guest services from critical method, like complete the guest callback
	 * @param attrs                       attributes for a newly created file
	 * @throws java.io.IOException
	 */
	public AsynchronousFileChannelBackend newAsynchronousFileChannel(FileEntitySecurityWrapper<Path> absolutePathSecurityWrapper,
																	 String[] optionNames, ExecutorServiceGuestAccessor guestAccessor,
																	 Object[][] attrs) throws IOException {

		// Checks depend on whether the file exists now. An existing file has each requested option
		// checked against the wrapper; a new file needs write permission when CREATE or CREATE_NEW
		// is given, and its attributes are checked as for a file. For example, an existing file
		// opened with {WRITE, APPEND} and canWrite false throws at WRITE.
		final Set<OpenOption> options = HostNioFileUtils.toFileOptionSet(optionNames, OpenOption.class);
		final FileAttribute<?>[] newFileAttributes = HostNioFileUtils.fileAttributesFromGuest(attrs);
		if (absolutePathSecurityWrapper.getEntity().toFile().exists()) {
			// With a null option set, an existing file gets no wrapper check here before the host
			// open.
			if (null != options) {
				for (OpenOption option : options) {
					if (isReadOptionNotAllowed(option, absolutePathSecurityWrapper) ||
							isWriteOptionNotAllowed(option, absolutePathSecurityWrapper)) {
						throw new AccessDeniedException(absolutePathSecurityWrapper.getEntity().toString());
					}
				}
				// No options, or neither READ nor WRITE given: the channel opens for reading.
				if (!options.contains(StandardOpenOption.READ) && !options.contains(StandardOpenOption.WRITE)
						&& !absolutePathSecurityWrapper.canRead()) {
					throw new AccessDeniedException(absolutePathSecurityWrapper.getEntity().toString());
				}
			}
		} else {
			// When neither CREATE nor CREATE_NEW is present, no write check runs, but the
			// attribute check below still does.
			if (null != options && (options.contains(StandardOpenOption.CREATE)
					|| options.contains(StandardOpenOption.CREATE_NEW)) && !absolutePathSecurityWrapper.canWrite()) {
				throw new AccessDeniedException(absolutePathSecurityWrapper.getEntity().toString());
			}
			checkNewFileAttributes(absolutePathSecurityWrapper, newFileAttributes, false);
		}
		// The executor comes from the guest accessor, so the host channel dispatches completion
		// handlers on the guest's executor service.
		final AsynchronousFileChannel hostChannel = hostProvider.newAsynchronousFileChannel(
				absolutePathSecurityWrapper.getEntity(), options,
				AsynchronousChannelUtils.getGuestExecutorService(guestAccessor),
				newFileAttributes);
		return new AsynchronousFileChannelBackend(hostChannel);
	}

	/**
	 * True only for READ on a path that is not readable; any other option gives false.
	 */
	private static boolean isReadOptionNotAllowed(OpenOption option, FileEntitySecurityWrapper<Path> pathSecurityWrapper) {

		return StandardOpenOption.READ == option && !pathSecurityWrapper.canRead();
	}

	/**
	 * True only for WRITE or DELETE_ON_CLOSE on a path that is not writable; any other option
	 * gives false.
	 */
	private static boolean isWriteOptionNotAllowed(OpenOption option, FileEntitySecurityWrapper<Path> pathSecurityWrapper) {

		return (StandardOpenOption.WRITE == option || StandardOpenOption.DELETE_ON_CLOSE == option)
				&& !pathSecurityWrapper.canWrite();
	}

	/**
	 * Each attribute value is treated as a set of POSIX permissions, and bits are grouped by kind,
	 * ignoring owner, group or others. Failures build up across all attributes, and a single
	 * exception is thrown at the end. For example, rwxr-x--- on a file with read and write allowed
	 * but exec not allowed fails on OWNER_EXECUTE, while the same set on a directory passes.
	 */
	private static void checkNewFileAttributes(FileEntitySecurityWrapper<Path> pathSecurityWrapper,
											   FileAttribute[] newFileAttributes, boolean isDirectory)
			throws AccessDeniedException {

		// A null array means no attributes were requested, so nothing is checked.
		if (null == newFileAttributes) {
			return;
		}
		boolean failedCheck = false;
		for (FileAttribute<?> attr : newFileAttributes) {
			final Set<PosixFilePermission> permissions = (Set<PosixFilePermission>) attr.value();
			for (PosixFilePermission perm : permissions) {
				switch (perm) {
					case OWNER_READ:
					case GROUP_READ:
					case OTHERS_READ:
						failedCheck = failedCheck || !pathSecurityWrapper.canRead();
						break;
					case OWNER_WRITE:
					case GROUP_WRITE:
					case OTHERS_WRITE:
						failedCheck = failedCheck || !pathSecurityWrapper.canWrite();
						break;
					case OWNER_EXECUTE:
					case GROUP_EXECUTE:
					case OTHERS_EXECUTE:
						// execute bits on a directory need no exec permission
						failedCheck = failedCheck || !isDirectory && !pathSecurityWrapper.isAllowedFileExec();
						break;
				}
			}
		}
		if (failedCheck) {
			throw new AccessDeniedException(pathSecurityWrapper.getEntity().toString());
		}
	}

	/**
	 * Read permission is required before the content type is probed with the installed file type
	 * detectors.
	 */
	public String probeContentType(FileEntitySecurityWrapper<Path> absolutePathSecurityWrapper) throws IOException {

		if (!absolutePathSecurityWrapper.canRead()) {
			throw new AccessDeniedException(absolutePathSecurityWrapper.getEntity().toString());
		}
		return Files.probeContentType(absolutePathSecurityWrapper.getEntity());
	}

	public void setAttribute(FileEntitySecurityWrapper<Path> absolutePathSecurityWrapper, String attribute,
							 HostNioFileUtils.AttributeValueStruct value, String[] linkOptionNames) throws IOException {

		// Changing an attribute requires both read and write permission on the path.
		if (!absolutePathSecurityWrapper.canRead() || !absolutePathSecurityWrapper.canWrite()) {
			throw new AccessDeniedException(absolutePathSecurityWrapper.getEntity().toString());
		}
		final LinkOption[] options = (LinkOption[]) HostNioFileUtils.toFileOptions(linkOptionNames, LinkOption.class);
		// The guest struct is converted back to a host value before it is written.
		hostProvider.setAttribute(absolutePathSecurityWrapper.getEntity(), attribute,
								  HostNioFileUtils.fromAttributeValueStruct(value), options);
	}
}
