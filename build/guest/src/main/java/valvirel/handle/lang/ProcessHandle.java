/*
 * Presents a process run by a ProcessBackend to guest code as an instance of the platform's own
 * java.lang.Process subclass. The constructor gets a fresh instance through
 * ObjectAccess.allocateInstance and stores this handle in that instance's Tag. It then writes
 * buffered streams that forward to the backend into the instance's stdin and stdout fields through
 * FieldAccess. The static hook methods are each bound by MethodHookFor to one method of
 * UNIXProcess, ProcessImpl or Win32Process for the listed JRE and OS sets. Most of them cast
 * tag.reference back to the handle and delegate to its backend; the class-initializer hooks do
 * nothing. The field accessors are resolved once per JVM, lazily and under a lock, and are shared
 * by every handle.
 */
package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.ObjectAccess;
import valvirel.host.io.FileBackend;
import valvirel.host.jvc.BootInfo;
import valvirel.host.lang.ProcessBackend;

@Inaccessible
public final class ProcessHandle {
    /**
     * Accessor for the field behind Process.getOutputStream, that is, the child's stdin as seen by
     * the guest. It stays null until initializeFieldAccess runs, and setOutput dereferences it.
     */
    private static FieldAccess<OutputStream> STDIN_STREAM;
    private static FieldAccess<InputStream> STDOUT_STREAM;
    /**
     * Volatile so that the unlocked first check in initializeFieldAccess also sees the accessors,
     * which are written before this flag is set to true; this is what makes the double-checked
     * locking hold.
     */
    private static volatile boolean isFieldAccessInitialized = false;
    private ProcessBackend attachedBackend;
    private Process processRef;
    /**
     * Created on the first newProcess call, using the same platform test as initializeFieldAccess,
     * so the allocated class and the field accessors always name the same class.
     */
    private static ObjectAccess<Process> processAccess;

    /**
     * The order matters: initializeFieldAccess must come first because setOutput and setInput use
     * the static accessors, and newProcess must come before them because they write into
     * processRef. The backend sets up each channel before that channel is wrapped.
     */
    public ProcessHandle(ProcessBackend backend) throws IOException {
        initializeFieldAccess();
        this.attachedBackend = backend;
        processRef = newProcess();
        
        
        // The guest's Process output stream feeds the child's stdin, so setOutput writes the
        // STDIN_STREAM field.
        attachedBackend.setupOutput();
        ProcessHandle.setOutput(processRef, new BufferedOutputStream(new ProcessOutputStream(backend)));
        
        attachedBackend.setupInput();
        ProcessHandle.setInput(processRef, new BufferedInputStream(new ProcessInputStream(backend)));

        attachedBackend.setupError();
        // Stderr is not put into a field of the instance; it is kept on the backend and handed out
        // by the getErrorStream hooks. Unlike stdin and stdout, it is not buffered.
        attachedBackend.guestStderr = new ProcessErrorStream(backend);
    }

    @SuppressWarnings("unchecked")
    private Process newProcess() {

        // Class choice: a Unix file system selects UNIXProcess; otherwise Java 5 or later selects
        // ProcessImpl; otherwise Win32Process.
        if (processAccess == null) {
            if (isUnixFileSystem()) {
                processAccess = new ObjectAccess(BuiltInSelfTest.IO, "java/lang/UNIXProcess");
            } else {
                if (BootInfo.getJRE().isJava5Plus()) {
                    processAccess = new ObjectAccess(BuiltInSelfTest.IO, "java/lang/ProcessImpl");
                } else {
                    processAccess = new ObjectAccess(BuiltInSelfTest.IO, "java/lang/Win32Process");
                }
            }
        }

        Process process = processAccess.allocateInstance();
        // Every hook below finds its handle through this Tag, so the reference must be set before
        // the instance reaches guest code.
        Tag tag = TagAccessor.getTag(process);
        tag.reference = this;

        return process;
    }

    public Process getProcess() {
        return processRef;    
    }
    
    /**
     * Double-checked locking: the flag is tested once without the lock and again inside it, so
     * only one thread builds the accessors.
     */
    private static void initializeFieldAccess() {
        if (!isFieldAccessInitialized) {
            synchronized(ProcessHandle.class) {
                if (!isFieldAccessInitialized) {
                    if (isUnixFileSystem()) {
                        STDIN_STREAM = new FieldAccess(BuiltInSelfTest.IO, "java/lang/UNIXProcess.stdin");
                        // When the field named stdin is not supported, the accessor is rebuilt for
                        // stdin_stream. The stdout accessor below uses the same fallback.
                        if (!STDIN_STREAM.isSupported()) {
                            STDIN_STREAM = new FieldAccess(BuiltInSelfTest.IO, "java/lang/UNIXProcess.stdin_stream");
                        }
                        STDOUT_STREAM = new FieldAccess(BuiltInSelfTest.IO, "java/lang/UNIXProcess.stdout");
                        if (!STDOUT_STREAM.isSupported()) {
                            STDOUT_STREAM = new FieldAccess(BuiltInSelfTest.IO, "java/lang/UNIXProcess.stdout_stream");
                        }
                    } else if (BootInfo.getJRE().isJava5Plus()) {
                        STDIN_STREAM = new FieldAccess(BuiltInSelfTest.IO, "java/lang/ProcessImpl.stdin_stream");
                        STDOUT_STREAM = new FieldAccess(BuiltInSelfTest.IO, "java/lang/ProcessImpl.stdout_stream");
                    } else {
                        STDIN_STREAM = new FieldAccess(BuiltInSelfTest.IO, "java/lang/Win32Process.stdin_stream");
                        STDOUT_STREAM = new FieldAccess(BuiltInSelfTest.IO, "java/lang/Win32Process.stdout_stream");
                    }
                    isFieldAccessInitialized = true;
                }
            }
        }
    }
    
    /**
     * Returns the ProcessErrorStream that the constructor stored on the backend, so every call
     * gives back the same stream object.
     */
    @MethodHookFor(override = false
        , method = "java/lang/UNIXProcess.getErrorStream()Ljava/io/InputStream;"
        , jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 }
        , os = { OSInfo.LINUX, OSInfo.SOLARIS }
    )
    public static InputStream unixProcess_getErrorStream(Tag tag, Process proc) {
        return (InputStream) ((ProcessHandle)tag.reference).attachedBackend.guestStderr;
    }

    @MethodHookFor(override = false
        , method = "java/lang/UNIXProcess.destroy()V"
        , jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 }
        , os = { OSInfo.LINUX, OSInfo.SOLARIS }
    )
    public static void unixProcess_destroy(Tag tag, Process proc) {
        ((ProcessHandle)tag.reference).attachedBackend.destroy();
    }

    /**
     * The backend supplies the exit code; the instance that was allocated never ran a real
     * process, so all state comes from the backend.
     */
    @MethodHookFor(override = false
        , method = "java/lang/UNIXProcess.exitValue()I"
        , jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 }
        , os = { OSInfo.LINUX, OSInfo.SOLARIS }
    )
    public static int unixProcess_exitValue(Tag tag, Process proc) {
        return ((ProcessHandle)tag.reference).attachedBackend.exitValue();
    }
    
    @MethodHookFor(override = false
        , method = "java/lang/UNIXProcess.waitFor()I"
        , jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 }
        , os = { OSInfo.LINUX, OSInfo.SOLARIS }
    )
    public static int unixProcess_waitFor(Tag tag, Process proc) throws InterruptedException {
        return ((ProcessHandle)tag.reference).attachedBackend.waitFor();
    }

    /**
     * Empty body: the hooked class setup has nothing to prepare for instances built by this
     * handle.
     */
    @MethodHookFor(override = false
        , method = "java/lang/UNIXProcess.initIDs()V"
        , jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 }
        , os = { OSInfo.LINUX, OSInfo.SOLARIS }
    )
    public static void unixProcess_initIDs(Tag tag, Class<?> ignore) {
    }

    @MethodHookFor(override = false
        , method = "java/lang/UNIXProcess.init()V"
        , jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 }
        , os = { OSInfo.LINUX, OSInfo.SOLARIS }
    )
    public static void unixProcess_init(Tag tag, Class<?> ignore) {
    }
   
    /**
     * Unlike the other UNIXProcess class hooks, this one omits ORACLE_8 from its JRE list.
     */
    @MethodHookFor(override = false
        , method = "java/lang/UNIXProcess.initLaunchMechanism()V"
        , jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7 }
        , os = { OSInfo.LINUX, OSInfo.SOLARIS }
    )
    public static void unixProcess_initLaunchMechanism(Tag tag, Class<?> ignore) {
    }
    
    /**
     * The unit arrives as Object and is passed on as its toString form. For example,
     * TimeUnit.SECONDS becomes "SECONDS" and a null unit stays null.
     */
    @MethodHookFor(override = false
        , method = "java/lang/UNIXProcess.waitFor(JLjava/util/concurrent/TimeUnit;)Z"
        , jre = { JREInfo.ORACLE_8 }
        , os = { OSInfo.LINUX, OSInfo.SOLARIS }
    )
    public static boolean unixProcess_waitFor(Tag tag, Process unixProcess, long timeout, Object unit) throws InterruptedException {
        String unitString = unit != null ? unit.toString() : null;
        return ((ProcessHandle)tag.reference).attachedBackend.waitFor(timeout, unitString);
    }
    
    @MethodHookFor(override = false
        , method = "java/lang/UNIXProcess.destroyForcibly()Ljava/lang/Process;"
        , jre = { JREInfo.ORACLE_8 }
        , os = { OSInfo.LINUX, OSInfo.SOLARIS }
    )
    public static Process unixProcess_destroyForcibly(Tag tag, Process unixProcess) {
        ((ProcessHandle)tag.reference).attachedBackend.destroyForcibly();
        // Returns the same instance, which matches Process.destroyForcibly returning the process
        // it was called on.
        return unixProcess;
    }
    
    @MethodHookFor(override = false
        , method = "java/lang/UNIXProcess.isAlive()Z"
        , jre = { JREInfo.ORACLE_8 }
        , os = { OSInfo.LINUX, OSInfo.SOLARIS }
    )
    public static boolean unixProcess_isAlive(Tag tag, Process unixProcess) {
        return ((ProcessHandle)tag.reference).attachedBackend.isAlive();
    }
    
    /**
     * ProcessImpl hooks repeat the UNIXProcess ones for Windows, reading the same backend through
     * the Tag.
     */
    @MethodHookFor(override = false
        , method = "java/lang/ProcessImpl.getErrorStream()Ljava/io/InputStream;"
        , jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 }
        , os = { OSInfo.WINDOWS }
    )
    public static InputStream processImpl_getErrorStream(Tag tag, Process proc) {
        return (InputStream) ((ProcessHandle)tag.reference).attachedBackend.guestStderr;
    }
    
    @MethodHookFor(override = false
        , method = "java/lang/ProcessImpl.destroy()V"
        , jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 }
        , os = { OSInfo.WINDOWS }
    )
    public static void processImpl_destroy(Tag tag, Process proc) {
        ((ProcessHandle)tag.reference).attachedBackend.destroy();
    }
    
    @MethodHookFor(override = false
       , method = "java/lang/ProcessImpl.exitValue()I"
       , jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 }
       , os = { OSInfo.WINDOWS }
   )
    public static int processImpl_exitValue(Tag tag, Process proc) {
        return ((ProcessHandle)tag.reference).attachedBackend.exitValue();
    }
    
    @MethodHookFor(override = false
       , method = "java/lang/ProcessImpl.waitFor()I"
       , jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 }
       , os = { OSInfo.WINDOWS }
    )
    public static int processImpl_waitFor(Tag tag, Process proc) throws InterruptedException {
        return ((ProcessHandle)tag.reference).attachedBackend.waitFor();
    }
    
    @MethodHookFor(override = false
        , method = "java/lang/ProcessImpl.waitFor(JLjava/util/concurrent/TimeUnit;)Z"
        , jre = { JREInfo.ORACLE_8 }
        , os = { OSInfo.WINDOWS }
    )
    public static boolean processImpl_waitFor(Tag tag, Process winProcess, long timeout, Object unit) throws InterruptedException {
        // The unit is converted to a string the same way as in the UNIXProcess variant: toString,
        // with null passed through.
        String unitString = unit != null ? unit.toString() : null;
        return ((ProcessHandle)tag.reference).attachedBackend.waitFor(timeout, unitString);
    }

    @MethodHookFor(override = false
        , method = "java/lang/ProcessImpl.destroyForcibly()Ljava/lang/Process;"
        , jre = { JREInfo.ORACLE_8 }
        , os = { OSInfo.WINDOWS }
    )
    public static Process processImpl_destroyForcibly(Tag tag, Process winProcess) {
        ((ProcessHandle)tag.reference).attachedBackend.destroyForcibly();
        return winProcess;
    }

    @MethodHookFor(override = false
        , method = "java/lang/ProcessImpl.isAlive()Z"
        , jre = { JREInfo.ORACLE_8 }
        , os = { OSInfo.WINDOWS }
    )
    public static boolean processImpl_isAlive(Tag tag, Process winProcess) {
        return ((ProcessHandle)tag.reference).attachedBackend.isAlive();
    }
    
    /**
     * Always answers -1 and never consults the backend.
     */
    @MethodHookFor(override = false
        , method = "java/lang/ProcessImpl.getStillActive()I"
        , jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 }
        , os = { OSInfo.WINDOWS }
    )
    public static int processImpl_getStillActive(Tag tag, Class<?> ignore) {
        return -1;
    }

    /**
     * This hook alone carries no jre or os restriction.
     */
    @MethodHookFor(override = false
        , method = "java/lang/Win32Process.initIDs()V"
    )
    public static void win32Process_initIDs(Tag tag, Class<?> ignore) {
    }
    
    @MethodHookFor(override = false
        , method = "java/lang/Win32Process.getErrorStream()Ljava/io/InputStream;"
        , jre = { JREInfo.ORACLE_4 }
        , os = { OSInfo.WINDOWS }
    )
    public static InputStream win32Process_getErrorStream(Tag tag, Process proc) {
        return (InputStream) ((ProcessHandle)tag.reference).attachedBackend.guestStderr;
    }
    
    @MethodHookFor(override = false
        , method = "java/lang/Win32Process.destroy()V"
        , jre = { JREInfo.ORACLE_4 }
        , os = { OSInfo.WINDOWS }
    )
    public static void win32Process_destroy(Tag tag, Process proc) {
        ((ProcessHandle)tag.reference).attachedBackend.destroy();
    }
    
    @MethodHookFor(override = false
        , method = "java/lang/Win32Process.exitValue()I"
        , jre = { JREInfo.ORACLE_4 }
        , os = { OSInfo.WINDOWS }
    )
    public static int win32Process_exitValue(Tag tag, Process proc) {
        return ((ProcessHandle)tag.reference).attachedBackend.exitValue();
    }
    
    @MethodHookFor(override = false
        , method = "java/lang/Win32Process.waitFor()I"
        , jre = { JREInfo.ORACLE_4 }
        , os = { OSInfo.WINDOWS }
    )
    public static int win32Process_waitFor(Tag tag, Process proc) throws InterruptedException {
        return ((ProcessHandle)tag.reference).attachedBackend.waitFor();
    }
    
    /**
     * Sends every OutputStream call straight to the backend's out channel. The constructor wraps
     * it in a BufferedOutputStream, so small writes reach writeOut only when the buffer fills or
     * on flush, and flush ends in writeFlush.
     */
    @Inaccessible
    final static class ProcessOutputStream extends OutputStream {
        ProcessBackend attachedBackend;
        
        ProcessOutputStream(ProcessBackend backend) {
            this.attachedBackend = backend;
        }
        
        @Override
        public void write(int b) throws IOException {
            attachedBackend.writeOut(b);
        }
        
        @Override
        public void write(byte[] b) throws IOException {
            // A whole-array write covers the range from 0 to b.length; a null array throws a
            // NullPointerException here before the backend is called.
            attachedBackend.writeOut(b, 0, b.length);
        }
        
        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            attachedBackend.writeOut(b, off, len);
        }
        
        @Override
        public void close() throws IOException {
            // Closing the BufferedOutputStream wrapper flushes the buffered bytes before this
            // close reaches closeOut.
            attachedBackend.closeOut();
        }
        
        @Override
        public void flush() throws IOException {
            attachedBackend.writeFlush();
        }
    }
    
    /**
     * Reads the child's stderr from the backend; return values, including any end-of-stream
     * marker, are passed through unchanged.
     */
    @Inaccessible
    final static class ProcessErrorStream extends InputStream {
        ProcessBackend attachedBackend;
        
        ProcessErrorStream(ProcessBackend backend) {
            this.attachedBackend = backend;
        }
        
        @Override
        public int available() throws IOException {
            return attachedBackend.availableErr();
        }
        
        @Override
        public int read() throws IOException {
            return attachedBackend.readErr();
        }
        
        @Override
        public int read(byte[] b) throws IOException {
            return attachedBackend.readErr(b, 0, b.length);
        }
        
        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return attachedBackend.readErr(b, off, len);
        }
    }
    
    /**
     * Reads the child's stdout from the backend. It sits behind a BufferedInputStream, so
     * single-byte guest reads are usually served from that buffer rather than from readIn.
     */
    @Inaccessible
    final static class ProcessInputStream extends InputStream {
        ProcessBackend attachedBackend;
        
        ProcessInputStream(ProcessBackend backend) {
            this.attachedBackend = backend;
        }
        
        @Override
        public int available() throws IOException {
            return attachedBackend.availableIn();
        }
        
        @Override
        public int read() throws IOException {
            return attachedBackend.readIn();
        }
        
        @Override
        public int read(byte[] b) throws IOException {
            return attachedBackend.readIn(b, 0, b.length);
        }
        
        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return attachedBackend.readIn(b, off, len);
        }
    }
    
    /**
     * Requires initializeFieldAccess to have run; otherwise STDIN_STREAM is null.
     */
    private static void setOutput(Process proc, OutputStream output) {
        ProcessHandle.STDIN_STREAM.setObject(proc, output);
    }
    
    private static void setInput(Process proc, InputStream input) {
        ProcessHandle.STDOUT_STREAM.setObject(proc, input);
    }

    
    /**
     * The platform branch in both newProcess and initializeFieldAccess depends on this single
     * test.
     */
    private static boolean isUnixFileSystem() {
        return FileBackend.isUnixFileSystem();        
    }
}
