/*
 * Wraps one host java.io.FileDescriptor and reaches its non-public parts through reflective
 * lookups: the FileDescriptor(int) constructor, standardStream, the fd and handle fields, and the
 * descriptor accessor obtained through the shared-secrets class. The static block builds the get,
 * set, getHandle and setHandle lookups and the accessor getter. JAVA_IO_FD_ACCESS, declared after
 * that block, then invokes the getter once, and the javaIOFDAccess methods call that accessor with
 * hostFD. Descriptor numbers 0, 1 and 2 reuse FileDescriptor.in, out and err instead of creating
 * new objects.
 */
package valvirel.host.io;

import java.io.FileDescriptor;
import java.io.SyncFailedException;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.host.lang.AccessHelper;

public class FileDescriptorBackend {
    private static final ConstructorAccess FD =
            new ConstructorAccess(BuiltInSelfTest.IO,
                    "java/io/FileDescriptor.<init>(I)V");

    private static final MethodAccess STANDARD_STREAM_METHOD =
            new MethodAccess(BuiltInSelfTest.IO,
                    "java/io/FileDescriptor.standardStream(I)Ljava/io/FileDescriptor;");

    private static final FieldAccess FD_FIELD =
            new FieldAccess(BuiltInSelfTest.IO,
                    "java/io/FileDescriptor.fd");

    private static final FieldAccess HANDLE_FIELD =
            new FieldAccess(BuiltInSelfTest.IO,
                    "java/io/FileDescriptor.handle");

    /**
     * Typed MethodAccess fields assigned in the static block from class-name strings that
     * AccessHelper provides.
     */
    private static final MethodAccess<Integer> JAVA_IO_FD_ACCESS_GET;

    private static final MethodAccess<Void> JAVA_IO_FD_ACCESS_SET;

    private static final MethodAccess<Long> JAVA_IO_FD_ACCESS_GET_HANDLE;

    private static final MethodAccess<Void> JAVA_IO_FD_ACCESS_SET_HANDLE;

    private static final MethodAccess SHARED_SECRETS_GET_JAVA_IO_FD_ACCESS;

    // Host VM FileDescriptor backing this instance.

    private final FileDescriptor hostFD;

    public FileDescriptorBackend() {
        hostFD = new FileDescriptor();
    }

    FileDescriptorBackend(FileDescriptor fd) {
        hostFD = fd;
    }

    FileDescriptor getHostFD() {
        return hostFD;
    }

    static {
        JAVA_IO_FD_ACCESS_GET = new MethodAccess(AccessHelper.JAVA_IO_FD_ACCESS_CLASS_STRING + ".get(Ljava/io/FileDescriptor;)I");
        JAVA_IO_FD_ACCESS_SET = new MethodAccess(AccessHelper.JAVA_IO_FD_ACCESS_CLASS_STRING + ".set(Ljava/io/FileDescriptor;I)V");
        JAVA_IO_FD_ACCESS_GET_HANDLE = new MethodAccess(AccessHelper.JAVA_IO_FD_ACCESS_CLASS_STRING + ".getHandle(Ljava/io/FileDescriptor;)J");
        JAVA_IO_FD_ACCESS_SET_HANDLE = new MethodAccess(AccessHelper.JAVA_IO_FD_ACCESS_CLASS_STRING + ".setHandle(Ljava/io/FileDescriptor;J)V");
        SHARED_SECRETS_GET_JAVA_IO_FD_ACCESS = new MethodAccess(AccessHelper.SHARED_SECRETS_CLASS_STRING + ".getJavaIOFileDescriptorAccess()L" + AccessHelper.JAVA_IO_FD_ACCESS_CLASS_STRING + ";");
    }

    /**
     * Must stay after the static block, which assigns the getter lookup invoked here; the
     * invocation happens once, during class initialization.
     */
    private static final Object JAVA_IO_FD_ACCESS =
            SHARED_SECRETS_GET_JAVA_IO_FD_ACCESS.invoke(null);

    /**
     * The fallback passed to getIntOrDefault and getLongOrDefault when the fd or handle field
     * cannot be read.
     */
    private static final int FIELD_NOT_SUPPORTED_INT = -1;

    private static final long FIELD_NOT_SUPPORTED_LONG = -1;

    /**
     * Any other value needs the FileDescriptor(int) constructor, and an unsupported lookup fails
     * with UnsupportedOperationException. Example: 5 yields FD.newInstance(5), while 1 reuses
     * FileDescriptor.out.
     */
    public FileDescriptorBackend(int fdVal) {
        if (fdVal == 0) {
            this.hostFD = FileDescriptor.in;

        } else if (fdVal == 1) {
            this.hostFD = FileDescriptor.out;

        } else if (fdVal == 2) {
            this.hostFD = FileDescriptor.err;

        } else {
            if (FD.isSupported()) {
                this.hostFD = (FileDescriptor) FD.newInstance(fdVal);
            } else {
                throw new UnsupportedOperationException();
            }
        }
    }

    public static FileDescriptorBackend standardStream(int fdVal) {
        if (fdVal == 0) {
            return new FileDescriptorBackend(FileDescriptor.in);

        } else if (fdVal == 1) {
            return new FileDescriptorBackend(FileDescriptor.out);

        } else if (fdVal == 2) {
            return new FileDescriptorBackend(FileDescriptor.err);

        } else {
            // For any other value the target is invoked with a throwaway FileDescriptor as
            // receiver, and the descriptor it returns is wrapped.
            if (STANDARD_STREAM_METHOD.isSupported()) {
                FileDescriptor fd = (FileDescriptor)
                        STANDARD_STREAM_METHOD.invoke(
                            new FileDescriptor(), fdVal);

                return new FileDescriptorBackend(fd);
            } else {
                throw new UnsupportedOperationException();
            }
        }
    }

    public void sync() throws SyncFailedException {
        hostFD.sync();
    }

    public boolean valid() {
        return hostFD.valid();
    }

    /**
     * All four accessor calls act on hostFD through JAVA_IO_FD_ACCESS, so a set is seen by every
     * stream built on the same hostFD object.
     */
    public void javaIOFDAccessSet(int fd) {
        JAVA_IO_FD_ACCESS_SET.invoke(JAVA_IO_FD_ACCESS, hostFD, fd);
    }

    public int javaIOFDAccessGet() {
        return JAVA_IO_FD_ACCESS_GET.invokeInt(JAVA_IO_FD_ACCESS, hostFD);
    }

    public void javaIOFDAccessSetHandle(long handleLong) {
        JAVA_IO_FD_ACCESS_SET_HANDLE.invoke(JAVA_IO_FD_ACCESS, hostFD, handleLong);
    }

    public long javaIOFDAccessGetHandle() {
        return JAVA_IO_FD_ACCESS_GET_HANDLE.invokeLong(JAVA_IO_FD_ACCESS, hostFD);
    }

    public int getFdValue() {
        return FD_FIELD.getIntOrDefault(FIELD_NOT_SUPPORTED_INT, hostFD);
    }

    public long getHandleValue() {
        return HANDLE_FIELD.getLongOrDefault(FIELD_NOT_SUPPORTED_LONG, hostFD);
    }
}
