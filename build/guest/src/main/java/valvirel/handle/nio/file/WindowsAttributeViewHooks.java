/*
 * Creates guest instances of the JDK's Windows attribute-view, file-attribute and principal
 * classes through reflective constructor and method accessors, passing null or -1 for the
 * platform-specific arguments. Each new object is tied to a host backend by storing that backend
 * in its tag's reference. The annotated static methods each name a JDK method and a JRE and OS
 * set. Each reads the backend back from the tag and forwards the call to it, converting between
 * FileTime and milliseconds. Results such as owners and attribute snapshots are wrapped in new
 * tagged guest objects. Where a security manager is installed, its read or write checks run before
 * the backend is touched.
 */
package valvirel.handle.nio.file;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.AttributeView;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.DosFileAttributeView;
import java.nio.file.attribute.FileOwnerAttributeView;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.UserDefinedFileAttributeView;
import java.nio.file.attribute.UserPrincipal;
import java.util.Arrays;
import java.util.List;

import valvirel.core.config.VMLog;
import valvirel.core.env.KeepClassMember;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.handle.nio.ByteBufferHooks;
import valvirel.host.nio.ByteBufferBackend;
import valvirel.host.nio.file.AttributeViewBackend;
import valvirel.host.nio.file.AttributesBackend;

import static valvirel.core.config.BuiltInSelfTest.REFLECTION;
import static valvirel.core.recompiler.JREInfo.ORACLE_7;
import static valvirel.core.recompiler.JREInfo.ORACLE_8;
import static valvirel.core.recompiler.OSInfo.LINUX;
import static valvirel.core.recompiler.OSInfo.SOLARIS;
import static valvirel.core.recompiler.OSInfo.WINDOWS;
import static valvirel.core.recompiler.TagAccessor.getTag;

/** Emulates {@code sun.nio.fs.WindowsFileAttributeViews} and {@code sun.nio.fs.FileOwnerAttributeViewImpl}. */
@Inaccessible
public final class WindowsAttributeViewHooks
{
	/**
	 * Loaded once by __post_init_class; it holds a Class object only and is not set anywhere else
	 * in this class.
	 */
	private static Class windowsFileAttributeType;
@KeepClassMember
private static void __post_init_class() throws Exception
{
	if (windowsFileAttributeType == null) {
		// Passing false to Class.forName finds the class through the system class loader without
		// running its static initializer, and the null test keeps a second run from loading it
		// again.
		windowsFileAttributeType = Class.forName("sun.nio.fs.AbstractBasicFileAttributeView", false,
		                                         ClassLoader.getSystemClassLoader());
	}
}

// Windows handlers

	private final static MethodAccess<AttributeView> CREATE_BASIC_VIEW_METHOD = new MethodAccess<AttributeView>(REFLECTION,
	             "sun/nio/fs/WindowsFileAttributeViews." +
	             "createBasicView(Lsun/nio/fs/WindowsPath;Z)Lsun/nio/fs/WindowsFileAttributeViews$Basic;");
	/**
	 * Like the basic-view accessor above, it targets a static factory, so it is invoked with a
	 * null receiver; the WindowsPath argument is null and the boolean is false.
	 */
	private final static MethodAccess<AttributeView> CREATE_DOS_VIEW_METHOD = new MethodAccess<AttributeView>(REFLECTION,
	             "sun/nio/fs/WindowsFileAttributeViews." +
	             "createDosView(Lsun/nio/fs/WindowsPath;Z)Lsun/nio/fs/WindowsFileAttributeViews$Dos;");
	/**
	 * Used by two branches of newAttributeView: on its own for ACL lookups, and as the inner view
	 * handed to FILE_OWNER_ATTRIBUTE_VIEW_CONSTRUCTOR.
	 */
	private final static ConstructorAccess<AttributeView> WINDOWS_ACL_FILE_ATTRIBUTE_VIEW_CONSTRUCTOR =
	             new ConstructorAccess<AttributeView>(REFLECTION,
	    "sun/nio/fs/WindowsAclFileAttributeView.<init>(Lsun/nio/fs/WindowsPath;Z)V");
	/**
	 * The descriptor shows that this constructor takes an AclFileAttributeView, which is why a
	 * Windows ACL view is built before it.
	 */
	private final static ConstructorAccess<AttributeView> FILE_OWNER_ATTRIBUTE_VIEW_CONSTRUCTOR =
	             new ConstructorAccess<AttributeView>(REFLECTION,
	    "sun/nio/fs/FileOwnerAttributeViewImpl.<init>(Ljava/nio/file/attribute/AclFileAttributeView;)V");
	/**
	 * Unlike the final accessors above, it is built lazily on the first user-defined view request
	 * and then reused.
	 */
	private static ConstructorAccess<AttributeView> windowsUserDefinedFileAttributeViewConstructor;
	
	/**
	 * Branches are tried in order, and the first branch whose view type matches and whose backend
	 * supports that view wins. Each winning branch creates the JDK object and stores the backend
	 * in its tag, which the hooks below read later. If nothing matches, the result is null.
	 */
	static AttributeView newAttributeView(AttributeViewBackend backend, Class soughtType)
	{
		// A null backend yields null before soughtType is read, so a null soughtType is tolerated
		// only in that case.
		if (backend == null)
			return null;

		if (soughtType == BasicFileAttributeView.class && backend.isBasicFileAttributeView()) {
			AttributeView view = CREATE_BASIC_VIEW_METHOD.invoke(null, new Object[] { null, false });
			getTag(view).reference = backend;
			return view;	
		}
		if (soughtType == DosFileAttributeView.class && backend.isDosFileAttributeView()) {
			AttributeView view = CREATE_DOS_VIEW_METHOD.invoke(null, new Object[] { null, false });
			getTag(view).reference = backend;
			return view;	
		}
		if (soughtType == FileOwnerAttributeView.class && backend.isFileOwnerAttributeView()) {
			// The inner ACL view gets no backend in its tag; only the outer owner view at the next
			// step is tagged.
			AttributeView aclView = WINDOWS_ACL_FILE_ATTRIBUTE_VIEW_CONSTRUCTOR.newInstance(new Object[]
			                                                                                { null, false });
			AttributeView view = FILE_OWNER_ATTRIBUTE_VIEW_CONSTRUCTOR.newInstance(new Object[]
			                                                                                { aclView });
			getTag(view).reference = backend;
			return view;	
		}
		// This branch tests assignability where the others test identity. For example, soughtType
		// AttributeView.class fails the four == tests but passes here, because AttributeView is
		// assignable from AclFileAttributeView. So the request gets an ACL view, provided the
		// backend reports ACL support.
		if (/* hack! */ soughtType.isAssignableFrom(AclFileAttributeView.class) &&
		    backend.isAclFileAttributeView())
		{
			AttributeView view = WINDOWS_ACL_FILE_ATTRIBUTE_VIEW_CONSTRUCTOR.newInstance(new Object[]
			                                                                                { null, false });
			getTag(view).reference = backend;
			return view;	
		}
		if (soughtType == UserDefinedFileAttributeView.class &&
		    backend.isUserDefinedFileAttributeView())
		{
			// This field is not synchronized, so concurrent first calls may each build an
			// accessor; the last assignment is the one kept.
			if (windowsUserDefinedFileAttributeViewConstructor == null) {
				windowsUserDefinedFileAttributeViewConstructor = new ConstructorAccess<AttributeView>(REFLECTION,
				"sun/nio/fs/WindowsUserDefinedFileAttributeView.<init>(Lsun/nio/fs/WindowsPath;Z)V");
			}
			AttributeView view = windowsUserDefinedFileAttributeViewConstructor.newInstance(new Object[]
			                                                                                { null, false });
			getTag(view).reference = backend;
			return view;	
		}
		return null;
	}

	/**
	 * Used for every view kind, because all of them keep an AttributeViewBackend in tag.reference.
	 * A tag with no backend trips VMLog.__assert with the view's toString and returns null.
	 */
	static AttributeViewBackend getBackend(Tag tag, AttributeView view)
	{
      AttributeViewBackend backend = (AttributeViewBackend) tag.reference;

      if (backend == null) {
         VMLog.__assert(false, "unknown type " + view);
         return null;
      }
      return backend;
	}

	/**
	 * Java chooses this overload over the AttributeView one by the static type of the second
	 * argument. It casts without a null check, since newFileAttributes stores a backend only after
	 * rejecting null.
	 */
	static AttributesBackend getBackend(Tag tag, BasicFileAttributes attr)
	{
      return (AttributesBackend) tag.reference;
	}

	private final static ConstructorAccess<UserPrincipal> USER_PRINCIPAL_CONSTRUCTOR = new ConstructorAccess<UserPrincipal>
	      (REFLECTION, "sun/nio/fs/WindowsUserPrincipals$User.<init>(Ljava/lang/String;ILjava/lang/String;)V");	
		
	static UserPrincipal newUserPrincipal(Object hostUserPrincipal)
	{
      // The constructor's String, int and String arguments get null, -1 and null. The getName,
      // toString, equals and hashCode hooks read the host principal from the tag instead of those
      // fields.
      UserPrincipal user = USER_PRINCIPAL_CONSTRUCTOR.newInstance(new Object[] { null, -1, null });

      getTag(user).reference = hostUserPrincipal;
      return user;
	}

	private final static ConstructorAccess<GroupPrincipal> GROUP_PRINCIPAL_CONSTRUCTOR = new ConstructorAccess<GroupPrincipal>
	      (REFLECTION, "sun/nio/fs/WindowsUserPrincipals$Group.<init>(Ljava/lang/String;ILjava/lang/String;)V");	

	/**
	 * Built lazily on the first call to newFileAttributes, then reused.
	 */
	private static ConstructorAccess<BasicFileAttributes> FILE_ATTRIBUTES_CONSTRUCTOR;
		
	/**
	 * Mirrors newUserPrincipal for WindowsUserPrincipals$Group; the host object goes into the tag
	 * in the same way.
	 */
	static GroupPrincipal newGroupPrincipal(Object hostGroupPrincipal)
	{
      GroupPrincipal group = GROUP_PRINCIPAL_CONSTRUCTOR.newInstance(new Object[] { null, -1, null });
      getTag(group).reference = hostGroupPrincipal;
      return group;
	}

	/**
	 * Wraps one backend snapshot, as returned by readAttributes on a view, in a fresh
	 * WindowsFileAttributes. The getters hooked further down read their values through this tag,
	 * not from the nine constructor arguments set to -1.
	 */
	private static BasicFileAttributes newFileAttributes(final AttributesBackend backend)
	{
		if (backend == null)
			return null;
		
		if (FILE_ATTRIBUTES_CONSTRUCTOR == null) {
			FILE_ATTRIBUTES_CONSTRUCTOR = new ConstructorAccess<BasicFileAttributes>(REFLECTION,
			"sun/nio/fs/WindowsFileAttributes.<init>(IJJJJIIII)V");		
		}
		BasicFileAttributes attr = FILE_ATTRIBUTES_CONSTRUCTOR.newInstance(
		                              new Object[] { -1, -1, -1, -1, -1, -1, -1, -1, -1 });
      getTag(attr).reference = backend;
      return attr;
	}

	/**
	 * Principal tags keep the raw host principal in reference, with no backend type, so this
	 * returns it as an Object.
	 */
	private static Object getHostPrincipalFromGuestPrincipal(final Tag tag)
	{
		return tag.reference;
	}

	/**
	 * Registered for Linux, Solaris and Windows, unlike the Windows-only hooks below, but it
	 * resolves the name through the same tag-held backend.
	 */
	@MethodHookFor(override = false,
    method = "sun/nio/fs/AbstractBasicFileAttributeView.name()Ljava/lang/String;",
    jre = { ORACLE_7, ORACLE_8 }, os = { LINUX, SOLARIS, WINDOWS })
   public static String AbstractBasicFileAttributeView_name(Tag tag,
                    AttributeView abstractBasicFileAttributeView)
 	{
 		return getBackend(tag, abstractBasicFileAttributeView).name();
 	}

   @MethodHookFor(override = false,
   method = "sun/nio/fs/WindowsFileAttributeViews$Basic.name()Ljava/lang/String;",
   jre = { ORACLE_7, ORACLE_8 }, os = { WINDOWS })
 	public static String WindowsFileAttributeViews_name(Tag tag,
                    BasicFileAttributeView abstractBasicFileAttributeView)
 	{
 		return getBackend(tag, abstractBasicFileAttributeView).name();
 	}

	@MethodHookFor(override = false,
   method = "sun/nio/fs/WindowsFileAttributeViews$Basic.readAttributes()Ljava/nio/file/attribute/BasicFileAttributes;",
   jre = { ORACLE_7, ORACLE_8 }, os = { WINDOWS })
 	public static BasicFileAttributes readAttributes(Tag tag,
                  BasicFileAttributeView abstractBasicFileAttributeView) throws IOException
	{
		// The read check runs before the backend is asked for attributes, so a SecurityException
		// leaves the backend untouched.
		SecurityManager sm = System.getSecurityManager();
		if (sm != null) {
			String file = getBackend(tag, abstractBasicFileAttributeView).file();
			sm.checkRead(file);
		}
		// Each call asks the backend again and wraps the answer in a new attributes object, so
		// earlier results are never refreshed.
		return newFileAttributes(getBackend(tag, abstractBasicFileAttributeView).readAttributes());
	}

	@MethodHookFor(override = false,
   method = "sun/nio/fs/WindowsFileAttributeViews$Basic.setTimes"+
            "(Ljava/nio/file/attribute/FileTime;Ljava/nio/file/attribute/FileTime;" +
            "Ljava/nio/file/attribute/FileTime;)V",
   jre = { ORACLE_7, ORACLE_8 }, os = { WINDOWS })
	public static void setTimes(Tag tag, BasicFileAttributeView abstractBasicFileAttributeView,
	                            FileTime lastModifiedTime, FileTime lastAccessTime, FileTime createTime)
	                           throws IOException
	{
		SecurityManager sm = System.getSecurityManager();
		if (sm != null) {
			String file = getBackend(tag, abstractBasicFileAttributeView).file();
			sm.checkWrite(file);
		}
		// Each non-null FileTime becomes a boxed millisecond count, so FileTime.fromMillis(1500)
		// is passed as 1500L and precision below a millisecond is dropped. A null argument is
		// passed as null.
		getBackend(tag, abstractBasicFileAttributeView).setTimes(
		      lastModifiedTime != null? Long.valueOf(lastModifiedTime.toMillis()): null,
		      lastAccessTime != null? Long.valueOf(lastAccessTime.toMillis()): null,
		      createTime != null? Long.valueOf(createTime.toMillis()): null);
	}

	@MethodHookFor(override = false,
    method = "sun/nio/fs/FileOwnerAttributeViewImpl.name()Ljava/lang/String;",
    jre = { ORACLE_7, ORACLE_8 }, os = { LINUX, SOLARIS, WINDOWS })
   public static String FileOwnerAttributeViewImpl_name(Tag tag,
                    AttributeView abstractBasicFileAttributeView)
 	{
 		return getBackend(tag, abstractBasicFileAttributeView).name();
 	}

	@MethodHookFor(override = false,
    method = "sun/nio/fs/FileOwnerAttributeViewImpl.setOwner(Ljava/nio/file/attribute/UserPrincipal;)V",
    jre = { ORACLE_7, ORACLE_8 }, os = { LINUX, SOLARIS, WINDOWS })
   public static void setOwner(Tag tag, FileOwnerAttributeView fileAttributeView, UserPrincipal owner)
                           throws IOException
	{
		// Both checks run, write access first and then the accessUserInformation permission, and
		// both come before the backend call, so a denial changes nothing.
		SecurityManager sm = System.getSecurityManager();
		if (sm != null) {
			String file = getBackend(tag, fileAttributeView).file();
			sm.checkWrite(file);
			sm.checkPermission(new RuntimePermission("accessUserInformation"));
		}
		// the host principal is held by the owner's tag, not by the view's
		getBackend(tag, fileAttributeView).setOwner(
		      owner != null? getHostPrincipalFromGuestPrincipal(TagAccessor.getTag(owner)): null);
	}

	@MethodHookFor(override = false,
    method = "sun/nio/fs/FileOwnerAttributeViewImpl.getOwner()Ljava/nio/file/attribute/UserPrincipal;",
    jre = { ORACLE_7, ORACLE_8 }, os = { LINUX, SOLARIS, WINDOWS})
   public static UserPrincipal getOwner(Tag tag, FileOwnerAttributeView fileAttributeView)
                           throws IOException
	{
		SecurityManager sm = System.getSecurityManager();
		if (sm != null) {
			String file = getBackend(tag, fileAttributeView).file();
			sm.checkRead(file);
			sm.checkPermission(new RuntimePermission("accessUserInformation"));
		}
		// Every call wraps the host owner in a new User object; equality between such wrappers
		// comes from the equals and hashCode hooks, which compare the host principals.
		return newUserPrincipal(getBackend(tag, fileAttributeView).getOwner());
	}

	@MethodHookFor(override = false,
   method = "sun/nio/fs/WindowsAclFileAttributeView.getAcl()Ljava/util/List;",
   jre = { ORACLE_7, ORACLE_8 }, os = { WINDOWS })
	public static List<AclEntry> getAcl(Tag tag, AclFileAttributeView view)
	                             throws IOException
	{
		return null;
	}

	@MethodHookFor(override = false,
   method = "sun/nio/fs/WindowsAclFileAttributeView.setAcl(Ljava/util/List;)V",
   jre = { ORACLE_7, ORACLE_8 }, os = { WINDOWS })
	public static void setAcl(Tag tag, AclFileAttributeView view, List<AclEntry> acl)
	                         throws IOException {}

	@MethodHookFor(override = false,
   method = "sun/nio/fs/WindowsAclFileAttributeView.getOwner()Ljava/nio/file/attribute/UserPrincipal;",
   jre = { ORACLE_7, ORACLE_8 }, os = { WINDOWS })
	public static UserPrincipal getOwner(Tag tag, AclFileAttributeView view)
	                             throws IOException
	{
		return null;
	}

	@MethodHookFor(override = false,
   method = "sun/nio/fs/WindowsAclFileAttributeView.setOwner(Ljava/nio/file/attribute/UserPrincipal;)V",
   jre = { ORACLE_7, ORACLE_8 }, os = { WINDOWS })
	public static void setOwner(Tag tag, AclFileAttributeView view, UserPrincipal owner) throws IOException {}

	/** The write check that the JDK's DOS attribute setters make before they change the file. */
	private static void checkWrite(Tag tag, DosFileAttributeView view)
	{
		// With no security manager installed this does nothing. Otherwise checkWrite throws
		// SecurityException for the backend's file path before the DOS setter reaches the backend.
		SecurityManager sm = System.getSecurityManager();
		if (sm != null) {
			sm.checkWrite(getBackend(tag, view).file());
		}
	}

	/**
	 * Each DOS setter calls checkWrite first and then forwards the single flag to the matching
	 * backend setter.
	 */
	@MethodHookFor(override = false,
   method = "sun/nio/fs/WindowsFileAttributeViews$Dos.setReadOnly(Z)V",
   jre = { ORACLE_7, ORACLE_8 }, os = { WINDOWS })
	public static void setReadOnly(Tag tag, DosFileAttributeView view, boolean value) throws IOException
	{
		checkWrite(tag, view);
		getBackend(tag, view).setReadOnly(value);
	}

	@MethodHookFor(override = false,
   method = "sun/nio/fs/WindowsFileAttributeViews$Dos.setHidden(Z)V",
   jre = { ORACLE_7, ORACLE_8 }, os = { WINDOWS })
	public static void setHidden(Tag tag, DosFileAttributeView view, boolean value) throws IOException
	{
		checkWrite(tag, view);
		getBackend(tag, view).setHidden(value);
	}

	@MethodHookFor(override = false,
   method = "sun/nio/fs/WindowsFileAttributeViews$Dos.setArchive(Z)V",
   jre = { ORACLE_7, ORACLE_8 }, os = { WINDOWS })
	public static void setArchive(Tag tag, DosFileAttributeView view, boolean value) throws IOException
	{
		checkWrite(tag, view);
		getBackend(tag, view).setArchive(value);
	}

	@MethodHookFor(override = false,
   method = "sun/nio/fs/WindowsFileAttributeViews$Dos.setSystem(Z)V",
   jre = { ORACLE_7, ORACLE_8 }, os = { WINDOWS })
	public static void setSystem(Tag tag, DosFileAttributeView view, boolean value) throws IOException
	{
		checkWrite(tag, view);
		getBackend(tag, view).setSystem(value);
	}

	/**
	 * The backend reports times as millisecond counts, which FileTime.fromMillis turns back into
	 * FileTime values; the two getters that follow use the same conversion.
	 */
	@MethodHookFor(override = false,
   method = "sun/nio/fs/WindowsFileAttributes.lastModifiedTime()Ljava/nio/file/attribute/FileTime;",
   jre = { ORACLE_7, ORACLE_8 }, os = { WINDOWS })
	public static FileTime lastModifiedTime(Tag tag, BasicFileAttributes winFileAttributes)
	{
		return FileTime.fromMillis(getBackend(tag, winFileAttributes).lastModifiedTime());
	}

	@MethodHookFor(override = false,
   method = "sun/nio/fs/WindowsFileAttributes.lastAccessTime()Ljava/nio/file/attribute/FileTime;",
   jre = { ORACLE_7, ORACLE_8 }, os = { WINDOWS })
	public static FileTime lastAccessTime(Tag tag, BasicFileAttributes winFileAttributes)
	{
		return FileTime.fromMillis(getBackend(tag, winFileAttributes).lastAccessTime());
	}

	@MethodHookFor(override = false,
   method = "sun/nio/fs/WindowsFileAttributes.creationTime()Ljava/nio/file/attribute/FileTime;",
   jre = { ORACLE_7, ORACLE_8 }, os = { WINDOWS })
	public static FileTime creationTime(Tag tag, BasicFileAttributes winFileAttributes)
	{
		return FileTime.fromMillis(getBackend(tag, winFileAttributes).creationTime());
	}

	/**
	 * This and the next four getters return the backend's answer as it is, with no security check,
	 * because the check was made when readAttributes built the object.
	 */
	@MethodHookFor(override = false,
   method = "sun/nio/fs/WindowsFileAttributes.isRegularFile()Z",
   jre = { ORACLE_7, ORACLE_8 }, os = { WINDOWS })
	public static boolean isRegularFile(Tag tag, BasicFileAttributes winFileAttributes)
	{
      return getBackend(tag, winFileAttributes).isRegularFile();
	}

	@MethodHookFor(override = false,
   method = "sun/nio/fs/WindowsFileAttributes.isDirectory()Z",
   jre = { ORACLE_7, ORACLE_8 }, os = { WINDOWS })
	public static boolean isDirectory(Tag tag, BasicFileAttributes winFileAttributes)
	{
		return getBackend(tag, winFileAttributes).isDirectory();
	}

	@MethodHookFor(override = false,
   method = "sun/nio/fs/WindowsFileAttributes.isSymbolicLink()Z",
   jre = { ORACLE_7, ORACLE_8 }, os = { WINDOWS })
	public static boolean isSymbolicLink(Tag tag, BasicFileAttributes winFileAttributes)
	{
		return getBackend(tag, winFileAttributes).isSymbolicLink();
	}

	@MethodHookFor(override = false,
   method = "sun/nio/fs/WindowsFileAttributes.isOther()Z",
   jre = { ORACLE_7, ORACLE_8 }, os = { WINDOWS })
	public static boolean isOther(Tag tag, BasicFileAttributes winFileAttributes)
	{
		return getBackend(tag, winFileAttributes).isOther();
	}

	@MethodHookFor(override = false,
   method = "sun/nio/fs/WindowsFileAttributes.size()J",
   jre = { ORACLE_7, ORACLE_8 }, os = { WINDOWS })
	public static long size(Tag tag, BasicFileAttributes winFileAttributes)
	{
		return getBackend(tag, winFileAttributes).size();
	}

	@MethodHookFor(override = false,
   method = "sun/nio/fs/WindowsFileAttributes.fileKey()Lsun/nio/fs/WindowsFileKey;",
   jre = { ORACLE_7, ORACLE_8 }, os = { WINDOWS })
	public static Object fileKey(Tag tag, BasicFileAttributes winFileAttributes)
	{
		return null;
	}

	@MethodHookFor(override = false,
	   method = "sun/nio/fs/WindowsUserPrincipals$User.getName()Ljava/lang/String;",
	   jre = { ORACLE_7, ORACLE_8 }, os = { WINDOWS })
	public static String getName(Tag tag, UserPrincipal userOrGroup)
	{
		// The display name is resolved by AttributesBackend from the host principal kept in this
		// principal's tag.
		return AttributesBackend.getNameForUserPrincipal(getHostPrincipalFromGuestPrincipal(tag));
	}

	@MethodHookFor(override = false,
	   method = "sun/nio/fs/WindowsUserPrincipals$User.toString()Ljava/lang/String;",
	   jre = { ORACLE_7, ORACLE_8 }, os = { WINDOWS })
	public static String toString(Tag tag, UserPrincipal userOrGroup)
	{
		return getHostPrincipalFromGuestPrincipal(tag).toString();
	}

	@MethodHookFor(override = false,
	   method = "sun/nio/fs/WindowsUserPrincipals$User.equals(Ljava/lang/Object;)Z",
	   jre = { ORACLE_7, ORACLE_8 }, os = { WINDOWS })
	public static boolean equals(Tag tag, UserPrincipal userOrGroup, Object other)
	{
		// The other object counts as a principal only when its runtime class name is User or
		// Group. Their host principals are then compared, so a User and a Group wrapping equal
		// host principals are equal. Any other type, or null, gives false.
		if (other != null && (
		    other.getClass().getName().equals("sun.nio.fs.WindowsUserPrincipals$User") ||
		    other.getClass().getName().equals("sun.nio.fs.WindowsUserPrincipals$Group")))
		{
			return getHostPrincipalFromGuestPrincipal(tag).equals(getHostPrincipalFromGuestPrincipal(
			       TagAccessor.getTag(other)));
		}
		else {
			return false;
		}
	}

	@MethodHookFor(override = false,
	   method = "sun/nio/fs/WindowsUserPrincipals$User.hashCode()I",
	   jre = { ORACLE_7, ORACLE_8 }, os = { WINDOWS })
	public static int hashCode(Tag tag, UserPrincipal userOrGroup)
	{
		// Uses the host principal's hash so that it agrees with the equals hook above.
		return getHostPrincipalFromGuestPrincipal(tag).hashCode();
	}

	@MethodHookFor(override = false,
	   method = "sun/nio/fs/WindowsUserDefinedFileAttributeView.list()Ljava/util/List;",
	   jre = { ORACLE_7, ORACLE_8 }, os = { WINDOWS })
	public static List<String> list(Tag tag, UserDefinedFileAttributeView view) throws IOException
	{
		// Arrays.asList gives a fixed-size list backed by the backend's array, so add or remove on
		// it throws UnsupportedOperationException.
		return Arrays.asList(getBackend(tag, view).list());
	}

	@MethodHookFor(override = false,
	   method = "sun/nio/fs/WindowsUserDefinedFileAttributeView.size(Ljava/lang/String;)I",
	   jre = { ORACLE_7, ORACLE_8 }, os = { WINDOWS })
	public static int size(Tag tag, UserDefinedFileAttributeView view, String name) throws IOException
	{
		return getBackend(tag, view).size(name);
	}

	@MethodHookFor(override = false,
	   method = "sun/nio/fs/WindowsUserDefinedFileAttributeView.read(Ljava/lang/String;Ljava/nio/ByteBuffer;)I",
	   jre = { ORACLE_7, ORACLE_8 }, os = { WINDOWS })
	public static int read(Tag tag, UserDefinedFileAttributeView view, String name, ByteBuffer dst)
	        throws IOException
	{
		// The guest buffer is not passed on; the backend gets the ByteBufferBackend behind it, and
		// the return value is the backend's count.
		return getBackend(tag, view).read(name, PrivilegedAccessor.getByteBackend(dst));
	}

	@MethodHookFor(override = false,
	   method = "sun/nio/fs/WindowsUserDefinedFileAttributeView.write(Ljava/lang/String;Ljava/nio/ByteBuffer;)I",
	   jre = { ORACLE_7, ORACLE_8 }, os = { WINDOWS })
	public static int write(Tag tag, UserDefinedFileAttributeView view, String name, ByteBuffer src)
	        throws IOException
	{
		// Like read, it hands the backend the buffer's ByteBufferBackend and returns whatever
		// count the backend reports.
		return getBackend(tag, view).write(name, PrivilegedAccessor.getByteBackend(src));
	}

	@MethodHookFor(override = false,
	   method = "sun/nio/fs/WindowsUserDefinedFileAttributeView.delete(Ljava/lang/String;)V",
	   jre = { ORACLE_7, ORACLE_8 }, os = { WINDOWS })
	public static void delete(Tag tag, UserDefinedFileAttributeView view, String name) throws IOException
	{
		// The name is forwarded unchanged.
		getBackend(tag, view).delete(name);
	}


	/**
	 * Reads the byte backend out of the proxy that ByteBufferHooks keeps for a guest ByteBuffer;
	 * read and write above call it.
	 */
	@Inaccessible
	static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor
	{
		/**
		 * The method is private to this nested class, but Java still lets the enclosing class call
		 * it.
		 */
		private static ByteBufferBackend getByteBackend(ByteBuffer buf)
		{
			return ByteBufferHooks.getProxy(buf).__byte_backend;
		}		
	}
}
