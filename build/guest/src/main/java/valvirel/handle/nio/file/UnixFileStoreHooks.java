/*
 * Makes guest instances of the JDK's Unix file store classes whose answers come from a host
 * FileStoreBackend. newFileStore allocates an instance of the first supported class among the
 * Linux, Solaris and AIX stores and stores the backend in that instance's tag. Every hook then
 * reads the backend back through getBackend and forwards the call, so the JDK store's own fields
 * play no part. equals and hashCode are both taken from the backends, which keeps the two
 * consistent.
 */
package valvirel.handle.nio.file;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.file.FileStore;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.ObjectAccess;
import valvirel.host.nio.file.FileStoreBackend;

@Inaccessible
public final class UnixFileStoreHooks {

    /**
     * Returns the backend of a guest file store.
     * @param tfileStore Tag of a guest file store.
     * @return Backend of guest file store.
     */
    static FileStoreBackend getBackend(final Tag tfileStore) {
        // The reference is the one stored by newFileStore.
        return (FileStoreBackend)tfileStore.reference;
    }

    /**
     * Set once, lazily; volatile so a thread that sees it non-null also sees a fully built access
     * object.
     */
    private static volatile ObjectAccess<FileStore> fileStoreAccess;

    /**
     * Synchronized and rechecking null, so concurrent first calls resolve the class only once.
     * Classes are probed as Linux, then Solaris, then AIX; the AIX access is kept even if it too
     * reports unsupported.
     */
    private static synchronized void initFileStoreAccess() {

        if (fileStoreAccess == null) {
            ObjectAccess<FileStore> access = new ObjectAccess(BuiltInSelfTest.IO, "sun.nio.fs.LinuxFileStore");

            if (!access.isSupported()) {
                access = new ObjectAccess(BuiltInSelfTest.IO, "sun.nio.fs.SolarisFileStore");

                if (!access.isSupported()) {
                    access = new ObjectAccess(BuiltInSelfTest.IO, "sun.nio.fs.AixFileStore");
                }
            }
            fileStoreAccess = access;
        }
    }

    static FileStore newFileStore(final FileStoreBackend backend) {

        // A null backend yields no guest store rather than a store with an empty tag.
        if (backend == null) return null;

        // Unsynchronized fast path; only the first callers enter the synchronized initializer.
        if (fileStoreAccess == null) {
            initFileStoreAccess();
        }

        // Only the tag is filled in, which is enough because every hooked method reads the backend
        // from it.
        FileStore ret = fileStoreAccess.allocateInstance();
        Tag tret = TagAccessor.getTag(ret);
        tret.reference = backend;

        return ret;
    }

    @MethodHookFor(override = false, method = "sun/nio/fs/UnixFileStore.name()Ljava/lang/String;", jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = {OSInfo.LINUX, OSInfo.SOLARIS})
    public static String name(final Tag rcFileStore, final FileStore _this) {
        // Like the hooks below, this forwards to the backend in the store's tag.
        return getBackend(rcFileStore).name();
    }

    @MethodHookFor(override = false, method = "sun/nio/fs/UnixFileStore.type()Ljava/lang/String;", jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = {OSInfo.LINUX, OSInfo.SOLARIS})
    public static String type(final Tag rcFileStore, final FileStore _this) {
        return getBackend(rcFileStore).type();
    }

    @MethodHookFor(override = false, method = "sun/nio/fs/UnixFileStore.isReadOnly()Z", jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = {OSInfo.LINUX, OSInfo.SOLARIS})
    public static boolean isReadOnly(final Tag rcFileStore, final FileStore _this) {
        return getBackend(rcFileStore).isReadOnly();
    }

    @MethodHookFor(override = false, method = "sun/nio/fs/UnixFileStore.getTotalSpace()J", jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = {OSInfo.LINUX, OSInfo.SOLARIS})
    public static long getTotalSpace(final Tag rcFileStore, final FileStore _this) throws IOException {
        return getBackend(rcFileStore).getTotalSpace();
    }

    @MethodHookFor(override = false, method = "sun/nio/fs/UnixFileStore.getUsableSpace()J", jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = {OSInfo.LINUX, OSInfo.SOLARIS})
    public static long getUsableSpace(final Tag rcFileStore, final FileStore _this) throws IOException {
        return getBackend(rcFileStore).getUsableSpace();
    }

    @MethodHookFor(override = false, method = "sun/nio/fs/UnixFileStore.getUnallocatedSpace()J", jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = {OSInfo.LINUX, OSInfo.SOLARIS})
    public static long getUnallocatedSpace(final Tag rcFileStore, final FileStore _this) throws IOException {
        return getBackend(rcFileStore).getUnallocatedSpace();
    }

    @MethodHookFor(override = false, method = "sun/nio/fs/LinuxFileStore.supportsFileAttributeView(Ljava/lang/Class;)Z", jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = OSInfo.LINUX)
    public static boolean LinuxFileStore_supportsFileAttributeView(final Tag rcFileStore, final FileStore _this, final Class type) {
        // supportsFileAttributeView is declared on each OS-specific subclass, so each class gets
        // its own pair of hooks; the Class overload goes to supportsFileAttributeViewByGuestClass
        // and the String overload to supportsFileAttributeView.
        return getBackend(rcFileStore).supportsFileAttributeViewByGuestClass(type);
    }

    @MethodHookFor(override = false, method = "sun/nio/fs/LinuxFileStore.supportsFileAttributeView(Ljava/lang/String;)Z", jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = OSInfo.LINUX)
    public static boolean LinuxFileStore_supportsFileAttributeView(final Tag rcFileStore, final FileStore _this, final String name) {
        return getBackend(rcFileStore).supportsFileAttributeView(name);
    }

    @MethodHookFor(override = false, method = "sun/nio/fs/SolarisFileStore.supportsFileAttributeView(Ljava/lang/Class;)Z", jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = OSInfo.SOLARIS)
    public static boolean SolarisFileStore_supportsFileAttributeView(final Tag rcFileStore, final FileStore _this, final Class type) {
        return getBackend(rcFileStore).supportsFileAttributeViewByGuestClass(type);
    }

    @MethodHookFor(override = false, method = "sun/nio/fs/SolarisFileStore.supportsFileAttributeView(Ljava/lang/String;)Z", jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = OSInfo.SOLARIS)
    public static boolean SolarisFileStore_supportsFileAttributeView(final Tag rcFileStore, final FileStore _this, final String name) {
        return getBackend(rcFileStore).supportsFileAttributeView(name);
    }

    @MethodHookFor(override = false, method = "sun/nio/fs/AixFileStore.supportsFileAttributeView(Ljava/lang/Class;)Z", jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = OSInfo.AIX)
    public static boolean AixFileStore_supportsFileAttributeView(final Tag rcFileStore, final FileStore _this, final Class type) {
        return getBackend(rcFileStore).supportsFileAttributeViewByGuestClass(type);
    }

    @MethodHookFor(override = false, method = "sun/nio/fs/AixFileStore.supportsFileAttributeView(Ljava/lang/String;)Z", jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = OSInfo.AIX)
    public static boolean AixFileStore_supportsFileAttributeView(final Tag rcFileStore, final FileStore _this, final String name) {
        return getBackend(rcFileStore).supportsFileAttributeView(name);
    }

    @MethodHookFor(override = false, method = "sun/nio/fs/UnixFileStore.getAttribute(Ljava/lang/String;)Ljava/lang/Object;", jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = {OSInfo.LINUX, OSInfo.SOLARIS})
    public static Object getAttribute(final Tag rcFileStore, final FileStore _this, final String attribute) throws IOException {
        // The attribute string is handed to the backend unchanged, and its IOException propagates
        // to the caller.
        return getBackend(rcFileStore).getAttribute(attribute);
    }

    @MethodHookFor(override = false, method = "sun/nio/fs/UnixFileStore.equals(Ljava/lang/Object;)Z", jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = {OSInfo.LINUX, OSInfo.SOLARIS})
    public static boolean equals(final Tag rcFileStore, final FileStore _this, final Object other) {
        // An exact class match, not instanceof, keeps equals symmetric; anything else, including
        // null, is unequal.
        if (other == null || other.getClass() != _this.getClass()) {
            return false;
        }

        final Tag rcOtherFileStore = TagAccessor.getTag(other);
        // Two guest stores are equal exactly when their backends are equal, so the other store's
        // tag must also hold a backend.
        return UnixFileStoreHooks.getBackend(rcFileStore).equals(UnixFileStoreHooks.getBackend(rcOtherFileStore));
    }

    @MethodHookFor(override = false, method = "sun/nio/fs/UnixFileStore.hashCode()I", jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = {OSInfo.LINUX, OSInfo.SOLARIS})
    public static int hashCode(final Tag rcFileStore, final FileStore _this) {
        // Taken from the backend so that stores which equals treats as equal share a hash code.
        return getBackend(rcFileStore).hashCode();
    }

    @MethodHookFor(override = false, method = "sun/nio/fs/UnixFileStore.toString()Ljava/lang/String;", jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = {OSInfo.LINUX, OSInfo.SOLARIS})
    public static String toString(final Tag rcFileStore, final FileStore _this) {
        // The text is whatever the backend reports for itself.
        return getBackend(rcFileStore).toString();
    }
}
