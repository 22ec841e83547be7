/*
 * Redirects the native entry points of java.io.RandomAccessFile to a RandomAccessFileBackend held
 * in the object's Tag. The File-based constructor hook checks the mode, the security manager and
 * the path, then builds the backend and stores it in tag.reference. It also installs a fresh
 * FileDescriptor whose own tag points at the descriptor backend, and fills the JDK's fd, handle
 * and path fields. The read, write, seek, length and close hooks cast tag.reference back to the
 * backend and delegate to it, so they rely on the constructor hook having run first on that
 * object. JDK private fields and methods are reached through string-named FieldAccess and
 * MethodAccess handles or the PrivilegedAccessor subclass.
 */
package valvirel.handle.io;

import sylara.unsafe.Inaccessible;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.jaf.path.PathTraversalBackend;
import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ObjectAccess;
import valvirel.handle.lang.ThrowableHooks;
import valvirel.host.io.FileDescriptorBackend;
import valvirel.host.io.RandomAccessFileBackend;

/**
 * RandomAccessFile related hooks
 */
@Inaccessible
public final class RandomAccessFileHandle {

    /**
     * Reflective handle on RandomAccessFile, used here only to allocate bare instances; it is
     * registered under the IO self-test group.
     */
    private static final ObjectAccess<RandomAccessFile> RANDOM_ACCESS_FILE = new ObjectAccess<>(BuiltInSelfTest.IO, "java/io/RandomAccessFile");

    private static final String INVALID_FILE_PATH_MESSAGE = "Invalid file path";

    /**
     * The instance comes from ObjectAccess rather than a constructor call, so the hooks below
     * never set its fd, path or tag reference; the public createAttachRAF overload can attach a
     * backend to it afterwards.
     */
    public static RandomAccessFile createDummyRandomAccessFile() {
        return RANDOM_ACCESS_FILE.allocateInstance();
    }

    /**
     * Replaces the native ID setup with an empty body, so no native field lookup runs for this
     * class.
     */
    @SuppressWarnings("unused")
    @MethodHookFor(method = "java/io/RandomAccessFile.initIDs()V",
            jre = {
                    JREInfo.ORACLE_4,
                    JREInfo.ORACLE_5,
                    JREInfo.ORACLE_6,
                    JREInfo.ORACLE_7,
                    JREInfo.ORACLE_8
            },
            os = {
                    OSInfo.LINUX,
                    OSInfo.SOLARIS,
                    OSInfo.WINDOWS
            }
    )
    public static void initIDs(Tag tag, Class<?> ignore) {
    }

    /**
     * A single shared validator used by both constructor hooks; every path check in this class
     * goes through this instance.
     */
    static PathTraversalBackend pathTraversalBackend = new PathTraversalBackend();

    /**
     * On these JREs the String constructor delegates to the File constructor, so the File hook
     * below still does the full setup; this hook only adds a check on the raw string first.
     */
    @EnterHookFor(method = "java/io/RandomAccessFile.<init>(Ljava/lang/String;Ljava/lang/String;)V",
            jre = {
                    JREInfo.ORACLE_4,
                    JREInfo.ORACLE_5,
                    JREInfo.ORACLE_6,
                    JREInfo.ORACLE_7,
                    JREInfo.ORACLE_8
            },
            os = {
                    OSInfo.LINUX,
                    OSInfo.SOLARIS,
                    OSInfo.WINDOWS
            }
    )
    public static Action init(Tag tag, RandomAccessFile prime, String path, String mode) throws FileNotFoundException {
        // A null path is let through here; the File hook then receives a null file and throws
        // NullPointerException after the security checks.
        if (path == null) {
            return Action.NOP;
        }
        // A rejected path surfaces as FileNotFoundException, the checked type RandomAccessFile
        // constructors declare.
        if (!pathTraversalBackend.verifyAndApplyAction(path)) {
            throw new FileNotFoundException(INVALID_FILE_PATH_MESSAGE);
        }
        return Action.NOP;
    }

    /**
     * Replaces the File constructor entirely; the order of steps below matters because the catch
     * block depends on the close lock.
     */
    @MethodHookFor(method = "java/io/RandomAccessFile.<init>(Ljava/io/File;Ljava/lang/String;)V",
            jre = {
                    JREInfo.ORACLE_4,
                    JREInfo.ORACLE_5,
                    JREInfo.ORACLE_6,
                    JREInfo.ORACLE_7,
                    JREInfo.ORACLE_8
            },
            os = {
                    OSInfo.LINUX,
                    OSInfo.SOLARIS,
                    OSInfo.WINDOWS
            }
    )
    public static void init(Tag tag, RandomAccessFile prime, File file, String mode) throws FileNotFoundException {
        // The close lock must exist before anything can throw, since the catch block calls
        // setClosed, which synchronizes on it.
        initializeCloseLock(prime);

        // A null file gives a null path, which the security checks see before the explicit null
        // check.
        String path = file != null ? file.getPath() : null;

        try {
            // Only an exact match is accepted; for example "rw" passes, while "RW" or "w" falls
            // through to the IllegalArgumentException below.
            if (mode.equals("r") || mode.equals("rw") || mode.equals("rws") || mode.equals("rwd")) {
                // Read permission is always checked, and write permission is checked only when the
                // mode contains 'w', which is every accepted mode except "r".
                SecurityManager security = System.getSecurityManager();
                if (security != null) {
                    security.checkRead(path);
                    if (mode.indexOf('w') != -1) {
                        security.checkWrite(path);
                    }
                }
                if (path == null) {
                    throw new NullPointerException();
                }
                // The path that gets checked is the string FileHandle.getPathRefForTaint returns
                // for the file, not the getPath() value that is later stored in the path field.
                String nonNormalizedPath = FileHandle.getPathRefForTaint(file);

                if (!pathTraversalBackend.verifyAndApplyAction(nonNormalizedPath)) {
                    throw new FileNotFoundException(INVALID_FILE_PATH_MESSAGE);
                }

                // From here on tag.reference holds the backend that every later hook on this
                // object casts and uses.
                RandomAccessFileBackend rafBackend = createAttachRAF(tag, file, mode);

                // A fresh descriptor replaces the one in the private fd field, and its use count
                // is incremented through the JDK's own method.
                FileDescriptor fd = new FileDescriptor();
                PrivilegedAccessor.setFd(prime, fd);
                incrementAndGetUseCount(fd);

                FileDescriptorBackend fdBackend = rafBackend.getFDBackend();
                // Links the descriptor's tag to the descriptor backend, just as the file's tag is
                // linked to the file backend.
                Tag fdTag = TagAccessor.getTag(fd);
                fdTag.reference = fdBackend;

                // Copies the backend's descriptor values into the JDK fields, so code that reads
                // fd, handle or path directly sees values consistent with the backend.
                FD_FIELD.setIntOrReturn(fd, fdBackend.getFdValue());
                HANDLE_FIELD.setLongOrReturn(fd, fdBackend.getHandleValue());
                RANDOM_ACCESS_FILE_PATH.setObjectOrReturn(prime, path);
                return;
            }
            // Reached only for unrecognized modes; it is caught below like any other failure.
            throw new IllegalArgumentException("Illegal mode \"" + mode + "\" must be one of \"r\", \"rw\", \"rws\", or \"rwd\"");
        } catch (Throwable t) {
            setClosed(prime, true);
            ThrowableHooks.rethrowAsUncheckedException(t);
        }
    }

    /**
     * Public entry for callers that hold a RandomAccessFile; it attaches a new backend to the
     * object's tag and replaces any existing reference.
     */
    public static RandomAccessFileBackend createAttachRAF(RandomAccessFile raf, File file, String mode) throws FileNotFoundException {
        Tag tag = TagAccessor.getTag(raf);
        return createAttachRAF(tag, file, mode);
    }

    /**
     * rafMode equals type, except that the lowest bit is set when the mode has no 'r'. Every mode
     * accepted by the File hook contains 'r', so on that path rafMode == type.
     */
    private static RandomAccessFileBackend createAttachRAF(Tag tag, File file, String mode) throws FileNotFoundException {
        int type = RandomAccessFileBackend.parseMode(mode);
        int rafMode = type;
        if (mode.indexOf('r') == -1) {
            rafMode |= 1;
        }
        RandomAccessFileBackend rafBackend = new RandomAccessFileBackend(FileHandle.getBackend(file), type, rafMode);
        // tag.reference is the only link from the RandomAccessFile to its backend.
        tag.reference = rafBackend;
        return rafBackend;
    }

    /**
     * The descriptor is marked with -1 before the backend is closed, so it stays marked even if
     * the backend's close throws.
     */
    @MethodHookFor(method = "java/io/RandomAccessFile.close0()V",
            jre = {
                    JREInfo.ORACLE_4,
                    JREInfo.ORACLE_5,
                    JREInfo.ORACLE_6,
                    JREInfo.ORACLE_7,
                    JREInfo.ORACLE_8
            },
            os = {
                    OSInfo.LINUX,
                    OSInfo.SOLARIS,
                    OSInfo.WINDOWS
            }
    )
    public static void close(Tag tag, RandomAccessFile prime) throws IOException {

        PrivilegedAccessor.close(prime.getFD());

        // Precondition: tag.reference holds a RandomAccessFileBackend set by createAttachRAF; the
        // hooks below rely on the same precondition.
        RandomAccessFileBackend rafBackend = (RandomAccessFileBackend) tag.reference;
        rafBackend.close();

    }

    /**
     * Single-byte read, delegated unchanged; the result comes straight from the backend.
     */
    @MethodHookFor(method = "java/io/RandomAccessFile.read()I",
            jre = {
                    JREInfo.ORACLE_4,
                    JREInfo.ORACLE_5,
                    JREInfo.ORACLE_6,
                    JREInfo.ORACLE_7,
                    JREInfo.ORACLE_8
            },
            os = {
                    OSInfo.LINUX,
                    OSInfo.SOLARIS,
                    OSInfo.WINDOWS
            }
    )
    public static int read(Tag tag, RandomAccessFile prime) throws IOException {

        RandomAccessFileBackend rafBackend = (RandomAccessFileBackend) tag.reference;
        return rafBackend.read();

    }

    /**
     * Bulk read into buffer[offset, offset+count). The arguments are checked here, before the
     * backend sees them.
     */
    @MethodHookFor(method = "java/io/RandomAccessFile.readBytes([BII)I",
            jre = {
                    JREInfo.ORACLE_4,
                    JREInfo.ORACLE_5,
                    JREInfo.ORACLE_6,
                    JREInfo.ORACLE_7,
                    JREInfo.ORACLE_8
            },
            os = {
                    OSInfo.LINUX,
                    OSInfo.SOLARIS,
                    OSInfo.WINDOWS
            }
    )
    public static int readBytes(Tag tag, RandomAccessFile prime, byte[] buffer, int offset, int count) throws IOException {

        if (buffer == null) {
            throw new NullPointerException();
        }
        // end < 0 catches int overflow; for example, offset = Integer.MAX_VALUE and count = 1 wrap
        // end negative and throw IndexOutOfBoundsException.
        int end = offset + count;
        if (offset < 0 || count < 0 || end < 0 || end > buffer.length) {
            throw new IndexOutOfBoundsException();
        }
        // A zero-length request returns 0 without reaching the backend.
        if (count == 0) {
            return 0;
        }

        RandomAccessFileBackend rafBackend = (RandomAccessFileBackend) tag.reference;
        return rafBackend.read(buffer, offset, count);

    }

    /**
     * Single-byte write; the value is passed to the backend as given.
     */
    @MethodHookFor(method = "java/io/RandomAccessFile.write(I)V",
            jre = {
                    JREInfo.ORACLE_4,
                    JREInfo.ORACLE_5,
                    JREInfo.ORACLE_6,
                    JREInfo.ORACLE_7,
                    JREInfo.ORACLE_8
            },
            os = {
                    OSInfo.LINUX,
                    OSInfo.SOLARIS,
                    OSInfo.WINDOWS
            }
    )
    public static void write(Tag tag, RandomAccessFile prime, int b) throws IOException {

        RandomAccessFileBackend rafBackend = (RandomAccessFileBackend) tag.reference;
        rafBackend.write(b);

    }

    /**
     * Bulk write from buffer[offset, offset+count), using the same bounds rules as readBytes.
     */
    @MethodHookFor(method = "java/io/RandomAccessFile.writeBytes([BII)V",
            jre = {
                    JREInfo.ORACLE_4,
                    JREInfo.ORACLE_5,
                    JREInfo.ORACLE_6,
                    JREInfo.ORACLE_7,
                    JREInfo.ORACLE_8
            },
            os = {
                    OSInfo.LINUX,
                    OSInfo.SOLARIS,
                    OSInfo.WINDOWS
            }
    )
    public static void write(Tag tag, RandomAccessFile prime, byte[] buffer, int offset, int count) throws IOException {

        if (buffer == null)
            throw new NullPointerException();
        // Same overflow guard as readBytes: a wrapped negative end is rejected.
        int end = offset + count;
        if (offset < 0 || count < 0 || end < 0 || end > buffer.length) {
            throw new IndexOutOfBoundsException();
        }
        // A zero-length write returns before reaching the backend.
        if (count == 0) {
            return;
        }

        RandomAccessFileBackend rafBackend = (RandomAccessFileBackend) tag.reference;
        rafBackend.write(buffer, offset, count);

    }

    /**
     * pos is not validated here, so negative values go straight to the backend.
     */
    @MethodHookFor(method = "java/io/RandomAccessFile.seek(J)V",
            jre = {
                    JREInfo.ORACLE_4,
                    JREInfo.ORACLE_5,
                    JREInfo.ORACLE_6,
                    JREInfo.ORACLE_7,
                    JREInfo.ORACLE_8
            },
            os = {
                    OSInfo.LINUX,
                    OSInfo.SOLARIS,
                    OSInfo.WINDOWS
            }
    )
    public static void seek(Tag tag, RandomAccessFile prime, long pos) throws IOException {

        RandomAccessFileBackend rafBackend = (RandomAccessFileBackend) tag.reference;
        rafBackend.seek(pos);

    }

    /**
     * newLength is passed to the backend without a local range check.
     */
    @MethodHookFor(method = "java/io/RandomAccessFile.setLength(J)V",
            jre = {
                    JREInfo.ORACLE_4,
                    JREInfo.ORACLE_5,
                    JREInfo.ORACLE_6,
                    JREInfo.ORACLE_7,
                    JREInfo.ORACLE_8
            },
            os = {
                    OSInfo.LINUX,
                    OSInfo.SOLARIS,
                    OSInfo.WINDOWS
            }
    )
    public static void setLength(Tag tag, RandomAccessFile prime, long newLength) throws IOException {

        RandomAccessFileBackend rafBackend = (RandomAccessFileBackend) tag.reference;
        rafBackend.setLength(newLength);

    }

    /**
     * The file position is read from the backend, not from any JDK field.
     */
    @MethodHookFor(method = "java/io/RandomAccessFile.getFilePointer()J",
            jre = {
                    JREInfo.ORACLE_4,
                    JREInfo.ORACLE_5,
                    JREInfo.ORACLE_6,
                    JREInfo.ORACLE_7,
                    JREInfo.ORACLE_8
            },
            os = {
                    OSInfo.LINUX,
                    OSInfo.SOLARIS,
                    OSInfo.WINDOWS
            }
    )
    public static long getFilePointer(Tag tag, RandomAccessFile prime) throws IOException {

        RandomAccessFileBackend rafBackend = (RandomAccessFileBackend) tag.reference;
        return rafBackend.getFilePointer();

    }

    /**
     * The length is read from the backend.
     */
    @MethodHookFor(method = "java/io/RandomAccessFile.length()J",
            jre = {
                    JREInfo.ORACLE_4,
                    JREInfo.ORACLE_5,
                    JREInfo.ORACLE_6,
                    JREInfo.ORACLE_7,
                    JREInfo.ORACLE_8
            },
            os = {
                    OSInfo.LINUX,
                    OSInfo.SOLARIS,
                    OSInfo.WINDOWS
            }
    )
    public static long length(Tag tag, RandomAccessFile prime) throws IOException {

        RandomAccessFileBackend rafBackend = (RandomAccessFileBackend) tag.reference;
        return rafBackend.length();

    }

    /**
     * String-named handles into private JDK fields, grouped under the IO self-test; fd, handle and
     * path are written only through their OrReturn setters.
     */
    private static final FieldAccess FD_FIELD = new FieldAccess(BuiltInSelfTest.IO, "java/io/FileDescriptor.fd");
    private static final FieldAccess HANDLE_FIELD = new FieldAccess(BuiltInSelfTest.IO, "java/io/FileDescriptor.handle");
    private static final FieldAccess RANDOM_ACCESS_FILE_PATH = new FieldAccess(BuiltInSelfTest.IO, "java/io/RandomAccessFile.path");

    /**
     * closeLock and closed are used only through the helpers below, which check isSupported first.
     */
    private static final FieldAccess RAF_CLOSELOCK_FIELD = new FieldAccess(BuiltInSelfTest.IO, "java/io/RandomAccessFile.closeLock");
    private static final FieldAccess RAF_CLOSED_FIELD = new FieldAccess(BuiltInSelfTest.IO, "java/io/RandomAccessFile.closed");

    /**
     * Handle on FileDescriptor's use counter, called once per descriptor the File hook installs.
     */
    private static final MethodAccess FD_INCANDGETUSECOUNT_METHOD = new MethodAccess(BuiltInSelfTest.IO, "java/io/FileDescriptor.incrementAndGetUseCount()I");

    private static Object getCloseLock(RandomAccessFile randomAccessFile) {
        return RAF_CLOSELOCK_FIELD.getObject(randomAccessFile);
    }

    /**
     * Does nothing on a JRE without a closeLock field; otherwise it installs a new lock object on
     * each call.
     */
    private static void initializeCloseLock(RandomAccessFile randomAccessFile) {
        if (RAF_CLOSELOCK_FIELD.isSupported()) {
            RAF_CLOSELOCK_FIELD.setObject(randomAccessFile, new Object());
        }
    }

    /**
     * Writes closed only when both fields exist, because the write is done while holding the
     * object's closeLock.
     */
    private static void setClosed(RandomAccessFile randomAccessFile, boolean closed) {
        if (RAF_CLOSED_FIELD.isSupported() && RAF_CLOSELOCK_FIELD.isSupported()) {
            synchronized (getCloseLock(randomAccessFile)) {
                RAF_CLOSED_FIELD.setBoolean(randomAccessFile, closed);
            }
        }
    }

    /**
     * The return value of the counter is discarded; only the increment matters here.
     */
    private static void incrementAndGetUseCount(FileDescriptor fd) {
        FD_INCANDGETUSECOUNT_METHOD.invokeOrReturn(fd, new Object[]{});
    }

    /**
     * Direct access to private JDK fields through the sylara PrivilegedAccessor base class, with
     * no reflective lookup.
     */
    @Inaccessible
    private static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {

        private static void setChannelField(RandomAccessFile that, FileChannel fileChannel) {
            that.channel = fileChannel;
        }

        private static FileChannel getChannelField(RandomAccessFile that) {
            return that.channel;
        }

        /**
         * Invalidates only the int descriptor; the handle field is left unchanged.
         */
        private static void close(FileDescriptor that) {
            that.fd = -1;
        }

        /**
         * Replaces the RandomAccessFile's private fd field with the given descriptor.
         */
        private static void setFd(RandomAccessFile that, FileDescriptor fileDescriptor) {
            that.fd = fileDescriptor;
        }

        private static FileDescriptor getFd(RandomAccessFile that) {
            return that.fd;
        }

    }

}
