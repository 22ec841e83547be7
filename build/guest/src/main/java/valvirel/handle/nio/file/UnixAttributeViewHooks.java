/*
 * Builds JDK-internal Unix file attribute objects as shells whose tag holds a host backend, and
 * answers hooked calls on those shells by forwarding them to that backend. newAttributeView picks
 * the view kind, creates the shell through a reflective factory or an accessor's allocateInstance,
 * and stores the AttributeViewBackend in its tag; every view hook reads it back through
 * getBackend. Attribute reads wrap the returned AttributesBackend in a UnixFileAttributes shell or
 * an anonymous DosFileAttributes. File keys and owner and group principals are built lazily and
 * cached on that AttributesBackend. Hooks that change owners, groups, times, permissions or DOS
 * flags, and the Basic and POSIX readers, consult any installed SecurityManager before touching
 * the backend.
 */
package valvirel.handle.nio.file;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.attribute.AttributeView;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.DosFileAttributeView;
import java.nio.file.attribute.DosFileAttributes;
import java.nio.file.attribute.FileOwnerAttributeView;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserDefinedFileAttributeView;
import java.nio.file.attribute.UserPrincipal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import valvirel.core.env.KeepClassMember;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ObjectAccess;
import valvirel.handle.nio.ByteBufferHooks;
import valvirel.host.nio.ByteBufferBackend;
import valvirel.host.nio.file.AttributeViewBackend;
import valvirel.host.nio.file.AttributesBackend;

import static java.nio.file.attribute.FileTime.fromMillis;
import static java.util.Arrays.asList;
import static valvirel.core.config.BuiltInSelfTest.IO;
import static valvirel.core.config.BuiltInSelfTest.REFLECTION;
import static valvirel.core.config.VMLog.__assert;
import static valvirel.core.recompiler.JREInfo.ORACLE_7;
import static valvirel.core.recompiler.JREInfo.ORACLE_8;
import static valvirel.core.recompiler.OSInfo.AIX;
import static valvirel.core.recompiler.OSInfo.LINUX;
import static valvirel.core.recompiler.OSInfo.SOLARIS;
import static valvirel.core.recompiler.OSInfo.WINDOWS;

/**
 * Every member is static, so the class keeps no per-instance state. Its only shared state is the
 * lazily built reflective accessors below, plus the tags of the shell objects it creates, which
 * carry the link from each guest object to its host counterpart.
 */
@Inaccessible
public final class UnixAttributeViewHooks {

    private static Class unixFileAttributeType; // sun.nio.fs.AbstractBasicFileAttributeView, loaded from the system class loader

    /**
     * Any failure to find the class escapes as the declared Exception, since nothing here catches
     * it.
     */
    @KeepClassMember
    private static void __post_init_class() throws Exception {
        // The null check makes repeated calls a no-op. Passing false to Class.forName resolves the
        // class through the system loader without running its static initializer.
        if (unixFileAttributeType == null)
            unixFileAttributeType = Class.forName("sun.nio.fs.AbstractBasicFileAttributeView", false, ClassLoader.getSystemClassLoader());
    }


    ////////////////////////////////////////////////
    // AttributeView handling
    ////////////////////////////////////////////////

    private static final MethodAccess<AttributeView> CREATE_BASIC_VIEW_METHOD = new MethodAccess<>(REFLECTION, "sun/nio/fs/UnixFileAttributeViews.createBasicView(Lsun/nio/fs/UnixPath;Z)Lsun/nio/fs/UnixFileAttributeViews$Basic;");
    /**
     * The three factory accessors are bound to static JDK factory methods and are always called
     * with a null path and followLinks false. The views they return therefore carry no usable
     * path, and every hooked operation on them must reach the file through the backend stored in
     * the tag.
     */
    private static final MethodAccess<AttributeView> CREATE_POSIX_VIEW_METHOD = new MethodAccess<>(REFLECTION, "sun/nio/fs/UnixFileAttributeViews.createPosixView(Lsun/nio/fs/UnixPath;Z)Lsun/nio/fs/UnixFileAttributeViews$Posix;");
    private static final MethodAccess<AttributeView> CREATE_OWNER_VIEW_METHOD = new MethodAccess<>(REFLECTION, "sun/nio/fs/UnixFileAttributeViews.createOwnerView(Lsun/nio/fs/UnixPath;Z)Lsun/nio/fs/FileOwnerAttributeViewImpl;");
    /**
     * Chosen lazily by newDosView: the Linux DOS view class if its accessor is supported,
     * otherwise the AIX one. Being volatile, a thread that sees a non-null value also sees the
     * fully built accessor.
     */
    private static volatile ObjectAccess<AttributeView> dosAttributeViewAccess;
    /**
     * Accessor for the followLinks field declared on the JDK Basic view. It is built on the first
     * newDosView call and reused after that.
     */
    private static FieldAccess followLinksFieldAccess;
    /**
     * Written only inside the synchronized initUserAttributeViewAccess and read without a lock in
     * newUserView, which is why it is volatile.
     */
    private static volatile ObjectAccess<AttributeView> userAttributeViewAccess;

    /**
     * Returns a tagged view only when soughtType is exactly one of five interfaces and the backend
     * reports support for that same interface; a null backend returns null at once. The comparison
     * uses class identity, so a subinterface does not match. For example, with soughtType
     * PosixFileAttributeView.class and isPosixFileAttributeView() false, the DOS and user-defined
     * tests fail on the type as well, so the method returns null.
     */
    static AttributeView newAttributeView(AttributeViewBackend backend, Class soughtType) {
        if (backend == null)
            return null;

        if (soughtType == BasicFileAttributeView.class && backend.isBasicFileAttributeView()) {
            // The factory receives a null path. The tag must be set before the view is returned,
            // because its hooked methods find the file only through tag.reference.
            AttributeView view = CREATE_BASIC_VIEW_METHOD.invoke(null, null, false);
            TagAccessor.getTag(view).reference = backend;
            return view;
        }

        if (soughtType == PosixFileAttributeView.class && backend.isPosixFileAttributeView()) {
            AttributeView view = CREATE_POSIX_VIEW_METHOD.invoke(null, null, false);
            TagAccessor.getTag(view).reference = backend;
            return view;
        }

        if (soughtType == FileOwnerAttributeView.class && backend.isFileOwnerAttributeView()) {
            AttributeView view = CREATE_OWNER_VIEW_METHOD.invoke(null, null, false);
            TagAccessor.getTag(view).reference = backend;
            return view;
        }

        // DOS and user-defined views have no factory accessor here. Their concrete JDK class
        // differs per platform, so they are allocated through an ObjectAccess picked at run time.
        if (soughtType == DosFileAttributeView.class && backend.isDosFileAttributeView()) {
            return newDosView(backend);
        }

        if (soughtType == UserDefinedFileAttributeView.class && backend.isUserDefinedFileAttributeView()) {
            return newUserView(backend);
        }

        return null;
    }

    /**
     * Builds the shared DOS view accessor on first use, allocates a view from it, forces
     * followLinks to false and tags the view with the backend. Unlike initUserAttributeViewAccess,
     * this first-use setup does not run under a lock.
     */
    static AttributeView newDosView(AttributeViewBackend backend) {
        if (dosAttributeViewAccess == null) {
            // When the Linux class is not supported on this platform, the AIX accessor is stored
            // without a further support check.
            ObjectAccess<AttributeView> access = new ObjectAccess<>(IO, "sun.nio.fs.LinuxDosFileAttributeView");
            if (! access.isSupported())
                access = new ObjectAccess<>(IO, "sun.nio.fs.AixDosFileAttributeView");
            dosAttributeViewAccess = access;
        }
        AttributeView view = dosAttributeViewAccess.allocateInstance();
        if (followLinksFieldAccess == null) {
            followLinksFieldAccess = new FieldAccess(IO, "sun/nio/fs/UnixFileAttributeViews$Basic.followLinks");
        }
        // followLinks is written to false so that DOS views match the false passed to the Basic,
        // POSIX and owner factories.
        followLinksFieldAccess.setBoolean(view, false);
        TagAccessor.getTag(view).reference = backend;
        return view;
    }

    /**
     * Synchronized, and it re-checks for null, so concurrent first calls from newUserView build
     * and publish one accessor. Classes are tried in the order Linux, Solaris, then AIX, and the
     * AIX accessor is stored without a further support check.
     */
    private synchronized static void initUserAttributeViewAccess() {
        if (userAttributeViewAccess == null) {
            ObjectAccess<AttributeView> access = new ObjectAccess<>(IO, "sun.nio.fs.LinuxUserDefinedFileAttributeView");
            if (! access.isSupported()) {
                access = new ObjectAccess<>(IO, "sun.nio.fs.SolarisUserDefinedFileAttributeView");
                if (! access.isSupported()) {
                    access = new ObjectAccess<>(IO, "sun.nio.fs.AixUserDefinedFileAttributeView");
                }
            }
            userAttributeViewAccess = access;
        }
    }

    private static AttributeView newUserView(AttributeViewBackend backend) {
        // This unlocked null check is the fast path. Only callers that arrive before the field is
        // set enter the synchronized initializer.
        if (userAttributeViewAccess == null)
            initUserAttributeViewAccess();
        AttributeView view = userAttributeViewAccess.allocateInstance();
        TagAccessor.getTag(view).reference = backend;
        return view;
    }

    // the host backend of a view is stored in the view's tag
    static AttributeViewBackend getBackend(Tag tag, AttributeView view) {
        // Every view made in this class stores its backend in tag.reference. A null reference
        // means the view was not built here: it is reported through __assert and null is returned,
        // and hooks that call a method on that result will throw NullPointerException.
        AttributeViewBackend backend = (AttributeViewBackend) tag.reference;
        if (backend == null) {
            __assert(false, "unknown type " + view);
            return null;
        }
        return backend;
    }


    ////////////////////////////////////////////////
    // guest BasicFileAttributes -> AttributesBackend
    ////////////////////////////////////////////////

    static AttributesBackend getBackend(Tag tag, BasicFileAttributes attr) {
        // Unlike the view overload, this one has no null check. Java picks the overload from the
        // static type of the second argument, so any BasicFileAttributes or PosixFileAttributes
        // receiver lands here.
        return (AttributesBackend) tag.reference;
    }


    ////////////////////////////////////////////////
    // guest FileKey -> host FileKey cache
    ////////////////////////////////////////////////

    private synchronized static Object initGuestFileKey(AttributesBackend backend) {
        // Runs under the class lock. When the host has no file key, nothing is stored and null is
        // returned, so the next fileKey call asks the backend again.
        Object hostFileKey = backend.hostFileKey();
        Object guestFileKey = null;
        if (hostFileKey != null) {
            guestFileKey = newFileKey(hostFileKey);
            backend.setGuestFileKey(guestFileKey);
        }
        return guestFileKey;
    }

    /**
     * Bound to the UnixFileKey (long, long) constructor. The hashCode, equals and toString hooks
     * for UnixFileKey read the tagged host key rather than the two numeric fields.
     */
    private static final ConstructorAccess FILE_KEY_CONSTRUCTOR = new ConstructorAccess(REFLECTION, "sun/nio/fs/UnixFileKey.<init>(JJ)V");

    static Object newFileKey(Object hostFileKey) {
        // Both numeric fields are zero for every guest key. Two keys are told apart only by the
        // host key placed in the tag on the next line.
        Object unixKey = FILE_KEY_CONSTRUCTOR.newInstance(0, 0);
        TagAccessor.getTag(unixKey).reference = hostFileKey;
        return unixKey;
    }

    /**
     * Returns whatever host key newFileKey stored in the tag, or null if the key was not built
     * here.
     */
    private static Object getHostKeyFromGuestKey(Tag tag) {
        return tag.reference;
    }


    ////////////////////////////////////////////////
    // guest Owners -> host Owners cache
    ////////////////////////////////////////////////

    private synchronized static UserPrincipal initGuestUserPrincipal(AttributesBackend backend) {
        // Runs under the class lock. The null test uses the first owner() result, but the
        // principal is built from a second owner() call. A null owner stores nothing and returns
        // null.
        Object hostPrincipal = backend.owner();
        UserPrincipal guestPrincipal = null;
        if (hostPrincipal != null) {
            guestPrincipal = newUserPrincipal(backend.owner());
            backend.setGuestUserPrincipal(guestPrincipal);
        }
        return guestPrincipal;
    }

    /**
     * Called with id -1 and a null name. The User getName, toString, equals and hashCode hooks
     * read the tagged host principal instead of these two fields.
     */
    private final static ConstructorAccess<UserPrincipal> USER_PRINCIPAL_CONSTRUCTOR = new ConstructorAccess<>(REFLECTION, "sun/nio/fs/UnixUserPrincipals$User.<init>(ILjava/lang/String;)V");

    static UserPrincipal newUserPrincipal(Object hostUserPrincipal) {
        // Every guest user principal has id -1. Its identity lives only in the tag reference set
        // on the next line.
        UserPrincipal user = USER_PRINCIPAL_CONSTRUCTOR.newInstance(-1, null);
        TagAccessor.getTag(user).reference = hostUserPrincipal;
        return user;
    }

    private synchronized static GroupPrincipal initGuestGroupPrincipal(AttributesBackend backend) {
        // Same scheme as initGuestUserPrincipal: the null test uses the first group() result, the
        // principal is built from a second group() call, and a null group stores nothing.
        Object hostPrincipal = backend.group();
        GroupPrincipal guestPrincipal = null;
        if (hostPrincipal != null) {
            guestPrincipal = newGroupPrincipal(backend.group());
            backend.setGuestGroupPrincipal(guestPrincipal);
        }
        return guestPrincipal;
    }

    private final static ConstructorAccess<GroupPrincipal> GROUP_PRINCIPAL_CONSTRUCTOR = new ConstructorAccess<>(REFLECTION, "sun/nio/fs/UnixUserPrincipals$Group.<init>(ILjava/lang/String;)V");

    static GroupPrincipal newGroupPrincipal(Object hostGroupPrincipal) {
        // Built with gid -1 and a null name; all of its identity comes from the host principal
        // stored in its tag.
        GroupPrincipal group = GROUP_PRINCIPAL_CONSTRUCTOR.newInstance(-1, null);
        TagAccessor.getTag(group).reference = hostGroupPrincipal;
        return group;
    }

    /**
     * Serves both user and group principals, since both store their host object in tag.reference.
     */
    private static Object getHostPrincipalFromGuestPrincipal(Tag tag) {
        return tag.reference;
    }


    ////////////////////////////////////////////////
    // hooks for AbstractBasicFileAttributeView  [ORACLE_7, ORACLE_8] [LINUX, SOLARIS, WINDOWS]
    ////////////////////////////////////////////////

    @MethodHookFor(override=false, method="sun/nio/fs/AbstractBasicFileAttributeView.name()Ljava/lang/String;",
                   jre={ORACLE_7, ORACLE_8}, os={LINUX, SOLARIS, WINDOWS})
    public static String AbstractBasicFileAttributeView_name(Tag tag, AttributeView view) {
        // Forwards name() to the backend. The os list here includes WINDOWS, while the
        // Unix-specific Basic and POSIX hooks below are limited to LINUX and SOLARIS.
        return getBackend(tag, view).name();
    }



    ////////////////////////////////////////////////
    // hooks for UnixFileAttributeViews.Basic  [ORACLE_7, ORACLE_8] [LINUX, SOLARIS]
    ////////////////////////////////////////////////

    @MethodHookFor(override=false, method="sun/nio/fs/UnixFileAttributeViews$Basic.name()Ljava/lang/String;",
            jre={ORACLE_7, ORACLE_8}, os={LINUX, SOLARIS})
    public static String UnixFileAttributeViews_name(Tag tag, BasicFileAttributeView view) {
        return getBackend(tag, view).name();
    }

    /**
     * Called on the freshly tagged UnixFileAttributes shell so that the Basic readAttributes hook
     * returns the BasicFileAttributes form that its JDK signature declares.
     */
    private static final MethodAccess<BasicFileAttributes> AS_BASIC_FILE_ATTRIBUTES_METHOD = new MethodAccess<>(REFLECTION, "sun/nio/fs/UnixFileAttributes.asBasicFileAttributes()Ljava/nio/file/attribute/BasicFileAttributes;");

    @MethodHookFor(override=false, method="sun/nio/fs/UnixFileAttributeViews$Basic.readAttributes()Ljava/nio/file/attribute/BasicFileAttributes;",
                   jre={ORACLE_7, ORACLE_8}, os={LINUX, SOLARIS})
    public static BasicFileAttributes readAttributes(Tag tag, BasicFileAttributeView view) throws IOException {
        // The read check runs before the backend is queried. When it is denied, a
        // SecurityException leaves the method and the host is never asked for attributes.
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            String file = getBackend(tag, view).file();
            sm.checkRead(file);
        }
        // The backend is fetched a second time from the same tag. Its readAttributes result is
        // wrapped in a new UnixFileAttributes shell on every call.
        BasicFileAttributes attrs = newFileAttributes(getBackend(tag, view).readAttributes());
        return AS_BASIC_FILE_ATTRIBUTES_METHOD.invoke(attrs);
    }

    @MethodHookFor(override=false, method="sun/nio/fs/UnixFileAttributeViews$Basic.setTimes(Ljava/nio/file/attribute/FileTime;Ljava/nio/file/attribute/FileTime;Ljava/nio/file/attribute/FileTime;)V",
                   jre={ORACLE_7, ORACLE_8}, os={LINUX, SOLARIS})
    public static void setTimes(Tag tag, BasicFileAttributeView view, FileTime lastModifiedTime, FileTime lastAccessTime, FileTime createTime) throws IOException {
        // Needs write permission on the backend's file path before any time is sent to the host.
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            String file = getBackend(tag, view).file();
            sm.checkWrite(file);
        }
        // A null FileTime stays null instead of becoming 0, keeping the JDK rule that a null
        // argument leaves that timestamp unchanged. toMillis drops any finer precision, and the
        // conditional boxes the result to Long. For example, (fromMillis(1500), null, null)
        // reaches the backend as (1500L, null, null).
        getBackend(tag, view).setTimes(lastModifiedTime != null ? lastModifiedTime.toMillis() : null,
                                       lastAccessTime   != null ? lastAccessTime.toMillis()   : null,
                                       createTime       != null ? createTime.toMillis()       : null);
    }



    ////////////////////////////////////////////////
    // hooks for FileOwnerAttributeViewImpl  [ORACLE_7, ORACLE_8] [LINUX, SOLARIS, WINDOWS]
    ////////////////////////////////////////////////

    @MethodHookFor(override=false, method="sun/nio/fs/FileOwnerAttributeViewImpl.name()Ljava/lang/String;",
                   jre={ORACLE_7, ORACLE_8}, os={LINUX, SOLARIS, WINDOWS})
    public static String FileOwnerAttributeViewImpl_name(Tag tag, AttributeView view) {
        return getBackend(tag, view).name();
    }

    @MethodHookFor(override=false, method="sun/nio/fs/FileOwnerAttributeViewImpl.setOwner(Ljava/nio/file/attribute/UserPrincipal;)V",
            jre={ORACLE_7, ORACLE_8}, os={LINUX, SOLARIS, WINDOWS})
    public static void setOwner(Tag tag, FileOwnerAttributeView fileAttributeView, UserPrincipal owner) throws IOException {
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            String file = getBackend(tag, fileAttributeView).file();
            sm.checkWrite(file);
            // Changing an owner needs both write permission on the file and the
            // accessUserInformation runtime permission, checked in that order.
            sm.checkPermission(new RuntimePermission("accessUserInformation"));
        }
        // The guest principal is unwrapped through its own tag to the host principal it was built
        // around. A null owner is passed on to the backend as null.
        getBackend(tag, fileAttributeView).setOwner(owner != null ? getHostPrincipalFromGuestPrincipal(TagAccessor.getTag(owner)) : null);
    }

    @MethodHookFor(override=false, method="sun/nio/fs/FileOwnerAttributeViewImpl.getOwner()Ljava/nio/file/attribute/UserPrincipal;",
            jre={ORACLE_7, ORACLE_8}, os={LINUX, SOLARIS, WINDOWS})
    public static UserPrincipal getOwner(Tag tag, FileOwnerAttributeView fileAttributeView) throws IOException {
        // Reading the owner needs read permission on the file plus accessUserInformation.
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            String file = getBackend(tag, fileAttributeView).file();
            sm.checkRead(file);
            sm.checkPermission(new RuntimePermission("accessUserInformation"));
        }
        // Builds a new guest principal on every call, with no caching. Two calls therefore return
        // distinct objects that are equal only through the hooked equals and hashCode.
        return newUserPrincipal(getBackend(tag, fileAttributeView).getOwner());
    }



    ////////////////////////////////////////////////
    // hooks for UnixFileAttributeViews.Posix  [ORACLE_7, ORACLE_8] [LINUX, SOLARIS]
    ////////////////////////////////////////////////

    @MethodHookFor(override=false, method="sun/nio/fs/UnixFileAttributeViews$Posix.name()Ljava/lang/String;",
            jre={ORACLE_7, ORACLE_8}, os={LINUX, SOLARIS})
    public static String Posix_name(Tag tag, AttributeView view) {
        return getBackend(tag, view).name();
    }

    @MethodHookFor(override=false, method="sun/nio/fs/UnixFileAttributeViews$Posix.readAttributes()Lsun/nio/fs/UnixFileAttributes;",
            jre={ORACLE_7, ORACLE_8}, os={LINUX, SOLARIS})
    public static BasicFileAttributes Posix_readAttributes(Tag tag, AttributeView view) throws IOException {
        // Same checks as Posix_getOwner: read permission on the file, then accessUserInformation.
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            String file = getBackend(tag, view).file();
            sm.checkRead(file);
            sm.checkPermission(new RuntimePermission("accessUserInformation"));
        }
        // Returns the UnixFileAttributes shell directly, without the asBasicFileAttributes step
        // used by the Basic view, because the hooked JDK method declares UnixFileAttributes as its
        // return type. A null backend result yields null.
        return newFileAttributes(getBackend(tag, view).readAttributes());
    }

    @MethodHookFor(override=false, method="sun/nio/fs/UnixFileAttributeViews$Posix.setOwner(Ljava/nio/file/attribute/UserPrincipal;)V",
            jre={ORACLE_7, ORACLE_8}, os={LINUX, SOLARIS})
    public static void Posix_setOwner(Tag tag, AttributeView fileAttributeView, UserPrincipal owner) throws IOException {
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            String file = getBackend(tag, fileAttributeView).file();
            sm.checkWrite(file);
            sm.checkPermission(new RuntimePermission("accessUserInformation"));
        }
        // Same unwrapping as setOwner on the owner view: the guest principal's tag gives the host
        // principal, and null passes through as null.
        getBackend(tag, fileAttributeView).setOwner(owner != null ? getHostPrincipalFromGuestPrincipal(TagAccessor.getTag(owner)) : null);
    }

    @MethodHookFor(override=false, method="sun/nio/fs/UnixFileAttributeViews$Posix.getOwner()Ljava/nio/file/attribute/UserPrincipal;",
            jre={ORACLE_7, ORACLE_8}, os={LINUX, SOLARIS})
    public static UserPrincipal Posix_getOwner(Tag tag, AttributeView fileAttributeView) throws IOException {
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            String file = getBackend(tag, fileAttributeView).file();
            sm.checkRead(file);
            sm.checkPermission(new RuntimePermission("accessUserInformation"));
        }
        // Like getOwner on the owner view, this builds a fresh untagged-cache principal per call
        // rather than using the cache kept on AttributesBackend.
        return newUserPrincipal(getBackend(tag, fileAttributeView).getOwner());
    }

    @MethodHookFor(override=false, method="sun/nio/fs/UnixFileAttributeViews$Posix.setPermissions(Ljava/util/Set;)V",
            jre={ORACLE_7, ORACLE_8}, os={LINUX, SOLARIS})
    public static void setPermissions(Tag tag, PosixFileAttributeView view, Set<PosixFilePermission> perms) throws IOException {
        // Permission changes need write permission on the file and accessUserInformation.
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            String file = getBackend(tag, view).file();
            sm.checkWrite(file);
            sm.checkPermission(new RuntimePermission("accessUserInformation"));
        }
        // The permission enum set is turned into names by GuestNioFileUtils before it crosses to
        // the host. permissions() further down does the reverse with PosixFilePermission.valueOf.
        getBackend(tag, view).setPermissions(GuestNioFileUtils.toPosixFilePermissionNames(perms));
    }

    @MethodHookFor(override=false, method="sun/nio/fs/UnixFileAttributeViews$Posix.setGroup(Ljava/nio/file/attribute/GroupPrincipal;)V",
            jre={ORACLE_7, ORACLE_8}, os={LINUX, SOLARIS})
    public static void setGroup(Tag tag, PosixFileAttributeView view, GroupPrincipal group) throws IOException {
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            String file = getBackend(tag, view).file();
            sm.checkWrite(file);
            sm.checkPermission(new RuntimePermission("accessUserInformation"));
        }
        // The group principal's tag yields its host principal; a null group is passed to the
        // backend as null.
        getBackend(tag, view).setGroup(group != null ? getHostPrincipalFromGuestPrincipal(TagAccessor.getTag(group)) : null);
    }


    ////////////////////////////////////////////////
    // hooks for UnixFileAttributes  [ORACLE_7, ORACLE_8] [LINUX, SOLARIS]
    ////////////////////////////////////////////////

    private final static ConstructorAccess<BasicFileAttributes> FILE_ATTRIBUTES_CONSTRUCTOR = new ConstructorAccess<>(REFLECTION, "sun/nio/fs/UnixFileAttributes.<init>()V");

    /**
     * A null backend yields null, with no shell allocated. Otherwise the no-argument
     * UnixFileAttributes constructor makes an empty shell whose hooked getters all read from the
     * backend stored in its tag.
     */
    private static BasicFileAttributes newFileAttributes(AttributesBackend backend) {
        if (backend == null)
            return null;

        BasicFileAttributes attr = FILE_ATTRIBUTES_CONSTRUCTOR.newInstance();
        TagAccessor.getTag(attr).reference = backend;
        return attr;
    }

    @MethodHookFor(override=false, method="sun/nio/fs/UnixFileAttributes.lastModifiedTime()Ljava/nio/file/attribute/FileTime;",
                   jre={ORACLE_7, ORACLE_8}, os={LINUX, SOLARIS})
    public static FileTime lastModifiedTime(Tag tag, BasicFileAttributes unixFileAttributes) {
        // The backend reports times in epoch milliseconds, and fromMillis turns them into FileTime
        // values. For example, a backend value of 0 becomes the epoch and 1500 becomes 1.5 seconds
        // after it.
        return fromMillis(getBackend(tag, unixFileAttributes).lastModifiedTime());
    }

    @MethodHookFor(override=false, method="sun/nio/fs/UnixFileAttributes.lastAccessTime()Ljava/nio/file/attribute/FileTime;",
    jre={ORACLE_7, ORACLE_8}, os={LINUX, SOLARIS})
    public static FileTime lastAccessTime(Tag tag, BasicFileAttributes unixFileAttributes) {
        // Same millisecond-to-FileTime conversion as lastModifiedTime.
        return fromMillis(getBackend(tag, unixFileAttributes).lastAccessTime());
    }

    @MethodHookFor(override=false, method="sun/nio/fs/UnixFileAttributes.creationTime()Ljava/nio/file/attribute/FileTime;",
    jre={ORACLE_7, ORACLE_8}, os={LINUX, SOLARIS})
    public static FileTime creationTime(Tag tag, BasicFileAttributes unixFileAttributes) {
        // Same conversion; the value comes from the backend's creationTime, not from any field of
        // the shell.
        return fromMillis(getBackend(tag, unixFileAttributes).creationTime());
    }

    @MethodHookFor(override=false, method="sun/nio/fs/UnixFileAttributes.isRegularFile()Z",
            jre={ORACLE_7, ORACLE_8}, os={LINUX, SOLARIS})
    public static boolean isRegularFile(Tag tag, BasicFileAttributes unixFileAttributes) {
        return getBackend(tag, unixFileAttributes).isRegularFile();
    }

    @MethodHookFor(override=false, method="sun/nio/fs/UnixFileAttributes.isDirectory()Z",
            jre={ORACLE_7, ORACLE_8}, os={LINUX, SOLARIS})
    public static boolean isDirectory(Tag tag, BasicFileAttributes unixFileAttributes) {
        return getBackend(tag, unixFileAttributes).isDirectory();
    }

    @MethodHookFor(override=false, method="sun/nio/fs/UnixFileAttributes.isSymbolicLink()Z",
            jre={ORACLE_7, ORACLE_8}, os={LINUX, SOLARIS})
    public static boolean isSymbolicLink(Tag tag, BasicFileAttributes unixFileAttributes) {
        return getBackend(tag, unixFileAttributes).isSymbolicLink();
    }

    @MethodHookFor(override=false, method="sun/nio/fs/UnixFileAttributes.isOther()Z",
            jre={ORACLE_7, ORACLE_8}, os={LINUX, SOLARIS})
    public static boolean isOther(Tag tag, BasicFileAttributes unixFileAttributes) {
        return getBackend(tag, unixFileAttributes).isOther();
    }

    @MethodHookFor(override=false, method="sun/nio/fs/UnixFileAttributes.size()J",
            jre={ORACLE_7, ORACLE_8}, os={LINUX, SOLARIS})
    public static long size(Tag tag, BasicFileAttributes unixFileAttributes) {
        return getBackend(tag, unixFileAttributes).size();
    }

    @MethodHookFor(override=false, method="sun/nio/fs/UnixFileAttributes.fileKey()Lsun/nio/fs/UnixFileKey;",
            jre={ORACLE_7, ORACLE_8}, os={LINUX, SOLARIS})
    public static Object fileKey(Tag tag, BasicFileAttributes unixFileAttributes) {
        // Lazy per-backend cache: the first call builds a UnixFileKey shell through
        // initGuestFileKey, and later calls return the stored object, so repeated fileKey() calls
        // on one attributes object give the same key. A host with no key returns null each time.
        AttributesBackend backend = getBackend(tag, unixFileAttributes);
        Object guestFileKey = backend.getGuestFileKey();
        // The check runs without a lock, and initGuestFileKey does not re-check, so two threads
        // calling at the same moment may each build a key. The backend keeps the one stored last.
        if (guestFileKey == null)
            guestFileKey = initGuestFileKey(backend);
        return guestFileKey;
    }

    @MethodHookFor(override=false, method="sun/nio/fs/UnixFileAttributes.owner()Ljava/nio/file/attribute/UserPrincipal;",
            jre={ORACLE_7, ORACLE_8}, os={LINUX, SOLARIS})
    public static UserPrincipal owner(Tag tag, PosixFileAttributes unixFileAttributes) {
        AttributesBackend backend = getBackend(tag, unixFileAttributes);
        // Same lazy caching as fileKey, applied to the owner. The cached principal is shared by
        // every later owner() call on attributes backed by this AttributesBackend.
        UserPrincipal guestUserPrincipal = (UserPrincipal) backend.getGuestUserPrincipal();
        if (guestUserPrincipal == null)
            guestUserPrincipal = initGuestUserPrincipal(backend);
        return guestUserPrincipal;
    }

    @MethodHookFor(override=false, method="sun/nio/fs/UnixFileAttributes.group()Ljava/nio/file/attribute/GroupPrincipal;",
            jre={ORACLE_7, ORACLE_8}, os={LINUX, SOLARIS})
    public static GroupPrincipal group(Tag tag, PosixFileAttributes unixFileAttributes) {
        AttributesBackend backend = getBackend(tag, unixFileAttributes);
        // Group counterpart of owner(), using the cached guest group principal on the backend.
        GroupPrincipal guestGroupPrincipal = (GroupPrincipal) backend.getGuestGroupPrincipal();
        if (guestGroupPrincipal == null)
            guestGroupPrincipal = initGuestGroupPrincipal(backend);
        return guestGroupPrincipal;
    }

    private static final MethodAccess<BasicFileAttributes> TO_UNIX_FILE_ATTRIBUTES_METHOD = new MethodAccess<>(REFLECTION, "sun/nio/fs/UnixFileAttributes.toUnixFileAttributes(Ljava/nio/file/attribute/BasicFileAttributes;)Lsun/nio/fs/UnixFileAttributes;");

    @MethodHookFor(override=false, method="sun/nio/fs/UnixFileAttributes.permissions()Ljava/util/Set;",
            jre={ORACLE_7, ORACLE_8}, os={LINUX, SOLARIS})
    public static Set permissions(Tag tag, PosixFileAttributes unixFileAttributes) {
        // The receiver first goes through the JDK's toUnixFileAttributes. getBackend reads only
        // the tag passed to it, so the converted object only serves to select the
        // BasicFileAttributes overload.
        BasicFileAttributes attrs = TO_UNIX_FILE_ATTRIBUTES_METHOD.invoke(null, unixFileAttributes);
        String[] permissionNames = getBackend(tag, attrs).permissions();
        // A null name array from the host gives a null set, not an empty one.
        if (permissionNames == null)
            return null;

        // Each name must match a PosixFilePermission constant exactly: for example, {"OWNER_READ",
        // "OWNER_WRITE"} becomes a two-element set, while an unknown name makes valueOf throw
        // IllegalArgumentException. A new mutable HashSet is built on each call.
        HashSet<PosixFilePermission> set = new HashSet<>();
        for (String name:permissionNames)
            set.add(PosixFilePermission.valueOf(name));
        return set;
    }



    ////////////////////////////////////////////////
    // hooks for UnixFileKey  [ORACLE_7, ORACLE_8] [LINUX, SOLARIS]
    ////////////////////////////////////////////////

    @MethodHookFor(override=false, method="sun/nio/fs/UnixFileKey.hashCode()I",
                   jre={ORACLE_7, ORACLE_8}, os={LINUX, SOLARIS})
    public static int hashCode(Tag tag, Object unixFileKey) {
        // Hashes the host key, so guest keys that wrap equal host keys get equal hash codes,
        // consistent with the equals hook below.
        return getHostKeyFromGuestKey(tag).hashCode();
    }

    @MethodHookFor(override=false, method="sun/nio/fs/UnixFileKey.equals(Ljava/lang/Object;)Z",
                   jre={ORACLE_7, ORACLE_8}, os={LINUX, SOLARIS})
    public static boolean equals(Tag tag, Object unixFileKey, Object other) {
        // The receiver is matched by exact class name rather than instanceof, so only another
        // UnixFileKey shell is compared. Its tag is then unwrapped and the two host keys are
        // compared, and anything else, including null, gives false.
        if (other != null && other.getClass().getName().equals("sun.nio.fs.UnixFileKey"))
            return getHostKeyFromGuestKey(tag).equals(getHostKeyFromGuestKey(TagAccessor.getTag(other)));
        return false;
    }

    @MethodHookFor(override=false, method="sun/nio/fs/UnixFileKey.toString()Ljava/lang/String;",
                   jre={ORACLE_7, ORACLE_8}, os={LINUX, SOLARIS})
    public static String toString(Tag tag, Object unixFileKey) {
        // Shows the host key's text, not the zero numeric fields the shell was constructed with.
        return getHostKeyFromGuestKey(tag).toString();
    }



    ////////////////////////////////////////////////
    // hooks for UnixUserPrincipals.User  [ORACLE_7, ORACLE_8] [LINUX, SOLARIS]
    ////////////////////////////////////////////////

    @MethodHookFor(override=false, method="sun/nio/fs/UnixUserPrincipals$User.getName()Ljava/lang/String;",
                   jre={ORACLE_7, ORACLE_8}, os={LINUX, SOLARIS})
    public static String getName(Tag tag, UserPrincipal userOrGroup) {
        // The name is resolved by a static helper on AttributesBackend from the tagged host
        // principal, not from the null name the shell was built with.
        return AttributesBackend.getNameForUserPrincipal(getHostPrincipalFromGuestPrincipal(tag));
    }

    @MethodHookFor(override=false, method="sun/nio/fs/UnixUserPrincipals$User.toString()Ljava/lang/String;",
                   jre={ORACLE_7, ORACLE_8}, os={LINUX, SOLARIS})
    public static String toString(Tag tag, UserPrincipal userOrGroup) {
        return getHostPrincipalFromGuestPrincipal(tag).toString();
    }

    @MethodHookFor(override=false, method="sun/nio/fs/UnixUserPrincipals$User.equals(Ljava/lang/Object;)Z",
                   jre={ORACLE_7, ORACLE_8}, os={LINUX, SOLARIS})
    public static boolean equals(Tag tag, UserPrincipal userOrGroup, Object other) {
        // Accepts either a User or a Group shell by exact class name. As a result, a user and a
        // group built around equal host principals compare equal here.
        if (other != null && (other.getClass().getName().equals("sun.nio.fs.UnixUserPrincipals$User") ||
                              other.getClass().getName().equals("sun.nio.fs.UnixUserPrincipals$Group"))) {
            return getHostPrincipalFromGuestPrincipal(tag).equals(getHostPrincipalFromGuestPrincipal(TagAccessor.getTag(other)));
        }
        return false;
    }

    @MethodHookFor(override=false, method="sun/nio/fs/UnixUserPrincipals$User.hashCode()I",
                   jre={ORACLE_7, ORACLE_8}, os={LINUX, SOLARIS})
    public static int hashCode(Tag tag, UserPrincipal userOrGroup) {
        // Hashes the host principal, keeping it consistent with the equals hook above.
        return getHostPrincipalFromGuestPrincipal(tag).hashCode();
    }



    ////////////////////////////////////////////////
    // hooks for LinuxDosFileAttributeView  [ORACLE_7, ORACLE_8] [LINUX]
    ////////////////////////////////////////////////

    /** The write check that the JDK's DOS attribute setters make before they change the file. */
    private static void checkWrite(Tag tag, DosFileAttributeView view) {
        // Performs only the file write check, without the accessUserInformation permission that
        // the owner and POSIX setters also require.
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkWrite(getBackend(tag, view).file());
        }
    }

    @MethodHookFor(override=false, method="sun/nio/fs/LinuxDosFileAttributeView.setReadOnly(Z)V",
            jre={ORACLE_7,ORACLE_8}, os=LINUX)
    public static void setReadOnly(Tag tag, DosFileAttributeView view, boolean value) throws IOException {
        // The permission check comes before the backend call, so a denied caller never reaches the
        // host.
        checkWrite(tag, view);
        getBackend(tag, view).setReadOnly(value);
    }

    @MethodHookFor(override=false, method="sun/nio/fs/LinuxDosFileAttributeView.setHidden(Z)V",
            jre={ORACLE_7,ORACLE_8}, os=LINUX)
    public static void setHidden(Tag tag, DosFileAttributeView view, boolean value) throws IOException {
        checkWrite(tag, view);
        getBackend(tag, view).setHidden(value);
    }

    @MethodHookFor(override=false, method="sun/nio/fs/LinuxDosFileAttributeView.setArchive(Z)V",
            jre={ORACLE_7,ORACLE_8}, os=LINUX)
    public static void setArchive(Tag tag, DosFileAttributeView view, boolean value) throws IOException {
        checkWrite(tag, view);
        getBackend(tag, view).setArchive(value);
    }

    @MethodHookFor(override=false, method="sun/nio/fs/LinuxDosFileAttributeView.setSystem(Z)V",
            jre={ORACLE_7,ORACLE_8}, os=LINUX)
    public static void setSystem(Tag tag, DosFileAttributeView view, boolean value) throws IOException {
        checkWrite(tag, view);
        getBackend(tag, view).setSystem(value);
    }

    @MethodHookFor(override=false, method="sun/nio/fs/LinuxDosFileAttributeView.readAttributes()Ljava/nio/file/attribute/DosFileAttributes;",
            jre={ORACLE_7,ORACLE_8}, os=LINUX)
    public static DosFileAttributes readAttributes(Tag tag, DosFileAttributeView view) throws IOException {
        // Reads the backend's attributes once, during this call. The returned object keeps that
        // AttributesBackend and forwards every accessor to it.
        return newDosFileAttributes(getBackend(tag, view));
    }



    ////////////////////////////////////////////////
    // hooks for AixDosFileAttributeView  [ORACLE_7, ORACLE_8] [AIX]
    ////////////////////////////////////////////////

    @MethodHookFor(override=false, method="sun/nio/fs/AixDosFileAttributeView.setReadOnly(Z)V",
            jre={ORACLE_7,ORACLE_8}, os=AIX)
    public static void Aix_setReadOnly(Tag tag, DosFileAttributeView view, boolean value) throws IOException {
        // Same check and forwarding as the Linux hooks, registered for the AIX view class that
        // newDosView falls back to.
        checkWrite(tag, view);
        getBackend(tag, view).setReadOnly(value);
    }

    @MethodHookFor(override=false, method="sun/nio/fs/AixDosFileAttributeView.setHidden(Z)V",
            jre={ORACLE_7,ORACLE_8}, os=AIX)
    public static void Aix_setHidden(Tag tag, DosFileAttributeView view, boolean value) throws IOException {
        checkWrite(tag, view);
        getBackend(tag, view).setHidden(value);
    }

    @MethodHookFor(override=false, method="sun/nio/fs/AixDosFileAttributeView.setArchive(Z)V",
            jre={ORACLE_7,ORACLE_8}, os=AIX)
    public static void Aix_setArchive(Tag tag, DosFileAttributeView view, boolean value) throws IOException {
        checkWrite(tag, view);
        getBackend(tag, view).setArchive(value);
    }

    @MethodHookFor(override=false, method="sun/nio/fs/AixDosFileAttributeView.setSystem(Z)V",
            jre={ORACLE_7,ORACLE_8}, os=AIX)
    public static void Aix_setSystem(Tag tag, DosFileAttributeView view, boolean value) throws IOException {
        checkWrite(tag, view);
        getBackend(tag, view).setSystem(value);
    }

    @MethodHookFor(override=false, method="sun/nio/fs/AixDosFileAttributeView.readAttributes()Ljava/nio/file/attribute/DosFileAttributes;",
            jre={ORACLE_7,ORACLE_8}, os=AIX)
    public static DosFileAttributes Aix_readAttributes(Tag tag, DosFileAttributeView view) throws IOException {
        // Shares newDosFileAttributes with the Linux hook, so both platforms return the same
        // anonymous attributes type.
        return newDosFileAttributes(getBackend(tag, view));
    }

    /**
     * Unlike the Unix attributes path, no JDK shell or tag is involved: a plain anonymous
     * DosFileAttributes captures the backend in a closure.
     */
    private static DosFileAttributes newDosFileAttributes(AttributeViewBackend viewBackend) throws IOException {
        // Called eagerly, so an IOException from the host surfaces from readAttributes itself and
        // not from the later getters.
        AttributesBackend attrBackend = viewBackend.readAttributes();
        return new DosFileAttributes() {

            @Override
            public FileTime lastModifiedTime() {
                // Backend milliseconds become a FileTime through fromMillis, as in the
                // UnixFileAttributes hooks.
                return fromMillis(attrBackend.lastModifiedTime());
            }

            @Override
            public FileTime lastAccessTime() {
                return fromMillis(attrBackend.lastAccessTime());
            }

            @Override
            public FileTime creationTime() {
                return fromMillis(attrBackend.creationTime());
            }

            @Override
            public boolean isRegularFile() {
                return attrBackend.isRegularFile();
            }

            @Override
            public boolean isDirectory() {
                return attrBackend.isDirectory();
            }

            @Override
            public boolean isSymbolicLink() {
                return attrBackend.isSymbolicLink();
            }

            @Override
            public boolean isOther() {
                return attrBackend.isOther();
            }

            @Override
            public long size() {
                return attrBackend.size();
            }

            @Override
            public Object fileKey() {
                // Uses the same lazy cache on the AttributesBackend as the UnixFileAttributes
                // fileKey hook, so both paths return the same key object for one backend.
                Object guestFileKey = attrBackend.getGuestFileKey();
                if (guestFileKey == null)
                    guestFileKey = initGuestFileKey(attrBackend);
                return guestFileKey;
            }

            @Override
            public boolean isReadOnly() {
                // The four DOS flags are read live from the captured backend on every call;
                // nothing is copied into this object.
                return attrBackend.isReadOnly();
            }

            @Override
            public boolean isHidden() {
                return attrBackend.isHidden();
            }

            @Override
            public boolean isArchive() {
                return attrBackend.isArchive();
            }

            @Override
            public boolean isSystem() {
                return attrBackend.isSystem();
            }

            @Inaccessible
            private transient Object backend = attrBackend;
        };
    }



    ////////////////////////////////////////////////
    // hooks for LinuxUserDefinedFileAttributeView  [ORACLE_7, ORACLE_8] [LINUX]
    ////////////////////////////////////////////////

    @MethodHookFor(override=false, method="sun/nio/fs/LinuxUserDefinedFileAttributeView.list()Ljava/util/List;",
            jre={ORACLE_7, ORACLE_8}, os=LINUX)
    public static List<String> list(Tag tag, UserDefinedFileAttributeView view) throws IOException {
        // asList wraps the backend's array as a fixed-size list, so add or remove on the result
        // throws UnsupportedOperationException, while set writes through to that array.
        return asList(getBackend(tag, view).list());
    }

    @MethodHookFor(override=false, method="sun/nio/fs/LinuxUserDefinedFileAttributeView.size(Ljava/lang/String;)I",
            jre={ORACLE_7, ORACLE_8}, os=LINUX)
    public static int size(Tag tag, UserDefinedFileAttributeView view, String name) throws IOException {
        // Returns the backend's size for the named attribute directly, with no conversion.
        return getBackend(tag, view).size(name);
    }

    @MethodHookFor(override=false, method="sun/nio/fs/LinuxUserDefinedFileAttributeView.read(Ljava/lang/String;Ljava/nio/ByteBuffer;)I",
            jre={ORACLE_7, ORACLE_8}, os=LINUX)
    public static int read(Tag tag, UserDefinedFileAttributeView view, String name, ByteBuffer dst) throws IOException {
        // The guest ByteBuffer is not handed to the host. Instead, PrivilegedAccessor fetches the
        // byte backend behind it, and that backend is passed on together with the name.
        return getBackend(tag, view).read(name, PrivilegedAccessor.getByteBackend(dst));
    }

    @MethodHookFor(override=false, method="sun/nio/fs/LinuxUserDefinedFileAttributeView.write(Ljava/lang/String;Ljava/nio/ByteBuffer;)I",
            jre={ORACLE_7, ORACLE_8}, os=LINUX)
    public static int write(Tag tag, UserDefinedFileAttributeView view, String name, ByteBuffer src) throws IOException {
        // Same unwrapping as read: the host receives the byte backend behind src, and its int
        // result is returned unchanged.
        return getBackend(tag, view).write(name, PrivilegedAccessor.getByteBackend(src));
    }

    @MethodHookFor(override=false, method="sun/nio/fs/LinuxUserDefinedFileAttributeView.delete(Ljava/lang/String;)V",
            jre={ORACLE_7, ORACLE_8}, os=LINUX)
    public static void delete(Tag tag, UserDefinedFileAttributeView view, String name) throws IOException {
        // Forwards the attribute name straight to the backend.
        getBackend(tag, view).delete(name);
    }



    ////////////////////////////////////////////////
    // hooks for SolarisUserDefinedFileAttributeView  [ORACLE_7, ORACLE_8] [SOLARIS]
    ////////////////////////////////////////////////

    @MethodHookFor(override=false, method="sun/nio/fs/SolarisUserDefinedFileAttributeView.list()Ljava/util/List;",
            jre={ORACLE_7, ORACLE_8}, os=SOLARIS)
    public static List<String> Solaris_list(Tag tag, UserDefinedFileAttributeView view) throws IOException {
        // Solaris hooks mirror the Linux ones exactly. They are registered for the Solaris view
        // class that initUserAttributeViewAccess falls back to.
        return asList(getBackend(tag, view).list());
    }

    @MethodHookFor(override=false, method="sun/nio/fs/SolarisUserDefinedFileAttributeView.size(Ljava/lang/String;)I",
            jre={ORACLE_7, ORACLE_8}, os=SOLARIS)
    public static int Solaris_size(Tag tag, UserDefinedFileAttributeView view, String name) throws IOException {
        return getBackend(tag, view).size(name);
    }

    @MethodHookFor(override=false, method="sun/nio/fs/SolarisUserDefinedFileAttributeView.read(Ljava/lang/String;Ljava/nio/ByteBuffer;)I",
            jre={ORACLE_7, ORACLE_8}, os=SOLARIS)
    public static int Solaris_read(Tag tag, UserDefinedFileAttributeView view, String name, ByteBuffer dst) throws IOException {
        // Same byte-backend unwrapping as the Linux read hook.
        return getBackend(tag, view).read(name, PrivilegedAccessor.getByteBackend(dst));
    }

    @MethodHookFor(override=false, method="sun/nio/fs/SolarisUserDefinedFileAttributeView.write(Ljava/lang/String;Ljava/nio/ByteBuffer;)I",
            jre={ORACLE_7, ORACLE_8}, os=SOLARIS)
    public static int Solaris_write(Tag tag, UserDefinedFileAttributeView view, String name, ByteBuffer src) throws IOException {
        return getBackend(tag, view).write(name, PrivilegedAccessor.getByteBackend(src));
    }

    @MethodHookFor(override=false, method="sun/nio/fs/SolarisUserDefinedFileAttributeView.delete(Ljava/lang/String;)V",
            jre={ORACLE_7, ORACLE_8}, os=SOLARIS)
    public static void Solaris_delete(Tag tag, UserDefinedFileAttributeView view, String name) throws IOException {
        getBackend(tag, view).delete(name);
    }



    ////////////////////////////////////////////////
    // hooks for AixUserDefinedFileAttributeView  [ORACLE_7, ORACLE_8] [AIX]
    ////////////////////////////////////////////////

    @MethodHookFor(override=false, method="sun/nio/fs/AixUserDefinedFileAttributeView.list()Ljava/util/List;",
            jre={ORACLE_7, ORACLE_8}, os=AIX)
    public static List<String> Aix_list(Tag tag, UserDefinedFileAttributeView view) throws IOException {
        // AIX hooks mirror the Linux ones and cover the last fallback chosen in
        // initUserAttributeViewAccess.
        return asList(getBackend(tag, view).list());
    }

    @MethodHookFor(override=false, method="sun/nio/fs/AixUserDefinedFileAttributeView.size(Ljava/lang/String;)I",
            jre={ORACLE_7, ORACLE_8}, os=AIX)
    public static int Aix_size(Tag tag, UserDefinedFileAttributeView view, String name) throws IOException {
        return getBackend(tag, view).size(name);
    }

    @MethodHookFor(override=false, method="sun/nio/fs/AixUserDefinedFileAttributeView.read(Ljava/lang/String;Ljava/nio/ByteBuffer;)I",
            jre={ORACLE_7, ORACLE_8}, os=AIX)
    public static int Aix_read(Tag tag, UserDefinedFileAttributeView view, String name, ByteBuffer dst) throws IOException {
        // Same byte-backend unwrapping as the Linux read hook.
        return getBackend(tag, view).read(name, PrivilegedAccessor.getByteBackend(dst));
    }

    @MethodHookFor(override=false, method="sun/nio/fs/AixUserDefinedFileAttributeView.write(Ljava/lang/String;Ljava/nio/ByteBuffer;)I",
            jre={ORACLE_7, ORACLE_8}, os=AIX)
    public static int Aix_write(Tag tag, UserDefinedFileAttributeView view, String name, ByteBuffer src) throws IOException {
        return getBackend(tag, view).write(name, PrivilegedAccessor.getByteBackend(src));
    }

    @MethodHookFor(override=false, method="sun/nio/fs/AixUserDefinedFileAttributeView.delete(Ljava/lang/String;)V",
            jre={ORACLE_7, ORACLE_8}, os=AIX)
    public static void Aix_delete(Tag tag, UserDefinedFileAttributeView view, String name) throws IOException {
        getBackend(tag, view).delete(name);
    }



    // reads the host byte backend behind a guest ByteBuffer
    @Inaccessible
    static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
        /**
         * Private, but the enclosing class's hooks can still call it, because Java lets members of
         * a top-level class and its nested classes reach each other's private members.
         */
        private static ByteBufferBackend getByteBackend(ByteBuffer buf) {
            // Reads the __byte_backend field of the proxy that ByteBufferHooks keeps for the
            // buffer. The user-defined read and write hooks pass that backend to the host in place
            // of the guest buffer.
            return ByteBufferHooks.getProxy(buf).__byte_backend;
        }
    }

}
