package valvirel.handle.sun;

import sylara.unsafe.Inaccessible;

import java.io.FileDescriptor;

import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.handle.io.FileDescriptorHandle;

/**
 * Hooks for the natives of the guest's sun.nio.ch.IOUtil that set up its library and read or set
 * the number of a descriptor. A guest descriptor keeps its number in the FileDescriptorBackend of
 * its tag (FileDescriptorHandle), so the number is read and set there, by the hooks of the
 * descriptor access of sun.misc.
 */
@Inaccessible
public final class IOUtilHooks {

    private IOUtilHooks() {
    }

    /**
     * Empty: there are no native IDs to set up.
     */
    @MethodHookFor(method = "sun/nio/ch/IOUtil.initIDs()V")
    public static void initIDs(Tag tag, Class ignore) {
    }

    @MethodHookFor(method = "sun/nio/ch/IOUtil.fdVal(Ljava/io/FileDescriptor;)I")
    public static int fdVal(Tag tag, Class ignore, FileDescriptor fd) {
        return FileDescriptorHandle.javaIOFileDescriptorAccessGet(null, fd);
    }

    @MethodHookFor(method = "sun/nio/ch/IOUtil.setfdVal(Ljava/io/FileDescriptor;I)V")
    public static void setfdVal(Tag tag, Class ignore, FileDescriptor fd, int value) {
        FileDescriptorHandle.javaIOFileDescriptorAccessSet(null, fd, value);
    }
}
