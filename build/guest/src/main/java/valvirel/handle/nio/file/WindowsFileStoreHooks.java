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

/**
 * Hooks for the JDK Windows file store class. Each store keeps its host FileStoreBackend in its tag
 * reference, and every hooked method delegates to it.
 */
@Inaccessible
public final class WindowsFileStoreHooks {

    /**
     * Returns the backend of a guest file store.
     * @param tfileStore Tag of a guest file store.
     * @return Backend of guest file store.
     */
    static FileStoreBackend getBackend(final Tag tfileStore) {
        return (FileStoreBackend)tfileStore.reference;
    }

    private static volatile ObjectAccess<FileStore> fileStoreAccess;

    private static synchronized void initFileStoreAccess() {
        if (fileStoreAccess == null) {
            fileStoreAccess = new ObjectAccess(BuiltInSelfTest.IO, "sun.nio.fs.WindowsFileStore");
        }
    }

    /**
     * A null backend gives a null store. The new store is bound to the backend only through its
     * tag, so all of its hooked methods answer from that backend.
     */
    static FileStore newFileStore(final FileStoreBackend backend) {

        if (backend == null) return null;

        if (fileStoreAccess == null) {
            initFileStoreAccess();
        }

        FileStore ret = fileStoreAccess.allocateInstance();
        Tag tret = TagAccessor.getTag(ret);
        tret.reference = backend;

        return ret;
    }

    @MethodHookFor(override = false, method = "sun/nio/fs/WindowsFileStore.name()Ljava/lang/String;", jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = OSInfo.WINDOWS)
    public static String name(final Tag rcFileStore, final FileStore _this) {
        return getBackend(rcFileStore).name();
    }

    @MethodHookFor(override = false, method = "sun/nio/fs/WindowsFileStore.type()Ljava/lang/String;", jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = OSInfo.WINDOWS)
    public static String type(final Tag rcFileStore, final FileStore _this) {
        return getBackend(rcFileStore).type();
    }

    @MethodHookFor(override = false, method = "sun/nio/fs/WindowsFileStore.isReadOnly()Z", jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = OSInfo.WINDOWS)
    public static boolean isReadOnly(final Tag rcFileStore, final FileStore _this) {
        return getBackend(rcFileStore).isReadOnly();
    }

    @MethodHookFor(override = false, method = "sun/nio/fs/WindowsFileStore.getTotalSpace()J", jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = OSInfo.WINDOWS)
    public static long getTotalSpace(final Tag rcFileStore, final FileStore _this) throws IOException {
        return getBackend(rcFileStore).getTotalSpace();
    }

    @MethodHookFor(override = false, method = "sun/nio/fs/WindowsFileStore.getUsableSpace()J", jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = OSInfo.WINDOWS)
    public static long getUsableSpace(final Tag rcFileStore, final FileStore _this) throws IOException {
        return getBackend(rcFileStore).getUsableSpace();
    }

    @MethodHookFor(override = false, method = "sun/nio/fs/WindowsFileStore.getUnallocatedSpace()J", jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = OSInfo.WINDOWS)
    public static long getUnallocatedSpace(final Tag rcFileStore, final FileStore _this) throws IOException {
        return getBackend(rcFileStore).getUnallocatedSpace();
    }

    @MethodHookFor(override = false, method = "sun/nio/fs/WindowsFileStore.supportsFileAttributeView(Ljava/lang/Class;)Z", jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = OSInfo.WINDOWS)
    public static boolean supportsFileAttributeView(final Tag rcFileStore, final FileStore _this, final Class type) {
        return getBackend(rcFileStore).supportsFileAttributeViewByGuestClass(type);
    }

    @MethodHookFor(override = false, method = "sun/nio/fs/WindowsFileStore.supportsFileAttributeView(Ljava/lang/String;)Z", jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = OSInfo.WINDOWS)
    public static boolean supportsFileAttributeView(final Tag rcFileStore, final FileStore _this, final String name) {
        return getBackend(rcFileStore).supportsFileAttributeView(name);
    }

    @MethodHookFor(override = false, method = "sun/nio/fs/WindowsFileStore.getAttribute(Ljava/lang/String;)Ljava/lang/Object;", jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = OSInfo.WINDOWS)
    public static Object getAttribute(final Tag rcFileStore, final FileStore _this, final String attribute) throws IOException {
        return getBackend(rcFileStore).getAttribute(attribute);
    }

    @MethodHookFor(override = false, method = "sun/nio/fs/WindowsFileStore.equals(Ljava/lang/Object;)Z", jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = OSInfo.WINDOWS)
    public static boolean equals(final Tag rcFileStore, final FileStore _this, final Object other) {
        // Stores are equal only if they have the same runtime class and equal backends.
        if (other == null || other.getClass() != _this.getClass()) {
            return false;
        }

        final Tag rcOtherFileStore = TagAccessor.getTag(other);
        return getBackend(rcFileStore).equals(getBackend(rcOtherFileStore));
    }

    @MethodHookFor(override = false, method = "sun/nio/fs/WindowsFileStore.hashCode()I", jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = OSInfo.WINDOWS)
    public static int hashCode(final Tag rcFileStore, final FileStore _this) {
        return getBackend(rcFileStore).hashCode();
    }

    @MethodHookFor(override = false, method = "sun/nio/fs/WindowsFileStore.toString()Ljava/lang/String;", jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = OSInfo.WINDOWS)
    public static String toString(final Tag rcFileStore, final FileStore _this) {
        return getBackend(rcFileStore).toString();
    }
}
