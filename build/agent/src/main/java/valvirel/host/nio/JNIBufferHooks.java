/*
 * Routes the JNI direct-buffer calls (create, get address, get capacity) either to host NIO or to
 * one guest accessor registered through registerJNIBufferAccessor. Host Buffer objects are handled
 * here directly. In other cases the accessor is chosen from the ClassLoaderBackend of the caller
 * or of the buffer's class. Buffer creation uses JavaNioAccess.newDirectByteBuffer, whose
 * signature is probed once at class initialization, and each call can be traced under the
 * oceanic.TraceJNI flag.
 */
package valvirel.host.nio;

import sylara.unsafe.Inaccessible;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.config.VMLog;
import valvirel.core.utils.MethodAccess;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.HostInit;
import valvirel.host.lang.AccessHelper;

import sun.nio.ch.DirectBuffer;

@Inaccessible
public final class JNIBufferHooks {
    static MethodAccess<ByteBuffer> JAVA_NIO_ACCESS_NEW_DIRECT_BYTE_BUFFER;
    /**
     * True when the four-parameter form was picked, so newDirectByteBuffer must pass an extra null
     * argument to match its arity.
     */
    private static boolean JAVA_NIO_ACCESS_NEW_DIRECT_BYTE_BUFFER_HAS_EXTRA_ARG;
    static {
        // Prefer the 3 arg version; fall back to the variant taking an extra MemorySegmentProxy
        MethodAccess<ByteBuffer> methodAccess;
        methodAccess = new MethodAccess(AccessHelper.JAVA_NIO_ACCESS_CLASS_STRING+".newDirectByteBuffer(JILjava/lang/Object;)Ljava/nio/ByteBuffer;");
        if (methodAccess.isSupported()) {
            JAVA_NIO_ACCESS_NEW_DIRECT_BYTE_BUFFER = methodAccess;
            JAVA_NIO_ACCESS_NEW_DIRECT_BYTE_BUFFER_HAS_EXTRA_ARG = false;
        } else {
            JAVA_NIO_ACCESS_NEW_DIRECT_BYTE_BUFFER = new MethodAccess(AccessHelper.JAVA_NIO_ACCESS_CLASS_STRING+".newDirectByteBuffer(JILjava/lang/Object;Ljdk/internal/access/foreign/MemorySegmentProxy;)Ljava/nio/ByteBuffer;");
            JAVA_NIO_ACCESS_NEW_DIRECT_BYTE_BUFFER_HAS_EXTRA_ARG = true;
        }
    }

    /**
     * Caches the trace flag after its first read, so later changes to the flag are not seen.
     */
    private static boolean initialized = false;
    private static boolean traceJNI;

    private static boolean isValvirelStarted() {
        return HostInit.isStarted();
    }

    // Reads the trace flag on first use
    private static boolean isTraceEnabled() {
        if (!initialized) {
            traceJNI = Flag.getBoolean("oceanic.TraceJNI");
            initialized = true;
        }
        return traceJNI;
    }

    private static void logJniAccess(String msg) {
        if (!isValvirelStarted())
            return;
        if (isTraceEnabled())
            VMLog.dumpStack(msg);
    }

    /**
     * Only the first registration sticks; a later call goes to the BuiltInSelfTest.JNI failure
     * path instead of replacing it.
     */
    public static synchronized void registerJNIBufferAccessor(JNIBufferGuestAccessor a) {
        if (ACCESSOR == null)
            ACCESSOR = a;
        else
            throw BuiltInSelfTest.JNI.failIfEnabledWithThrow("Invalid call to JNIBufferHooks.registerJNIBufferAccessor");
    }

    /**
     * Classes whose loader is not a ClassLoaderBackend, including classes with a null loader, get
     * no accessor and fall back to host handling.
     */
    private static JNIBufferGuestAccessor getAccessorFor(Class clazz) {
        if (clazz != null) {
            ClassLoader clsLoader = clazz.getClassLoader();
            if (clsLoader instanceof ClassLoaderBackend)
                return getAccessorFor((ClassLoaderBackend) clsLoader);
        }
        return null;
    }

    /**
     * After start, a backend with no registered accessor is logged and then rejected with
     * IllegalStateException, rather than falling back to host NIO.
     */
    private static JNIBufferGuestAccessor getAccessorFor(ClassLoaderBackend backend) {
        if (!isValvirelStarted() || backend == null)
            return null;
        if (ACCESSOR != null)
            return ACCESSOR;
        logJniAccess("Attempted to invoke JNI buffer hooks for backend=" + backend + " but JVC is either SHUTOFF or in an indeterminate state");
        throw new IllegalStateException();
    }

    private static JNIBufferGuestAccessor ACCESSOR;
    private static final Object JAVA_NIO_ACCESS = NioBackend.JAVA_NIO_ACCESS;

    /**
     * Passes null as the attachment and, in the four-parameter form, null as the extra argument;
     * address and capacity get no range check here.
     */
    static ByteBuffer newDirectByteBuffer(long address, int capacity) {
        if (JAVA_NIO_ACCESS_NEW_DIRECT_BYTE_BUFFER_HAS_EXTRA_ARG)
            return JAVA_NIO_ACCESS_NEW_DIRECT_BYTE_BUFFER.invoke(JAVA_NIO_ACCESS, address, capacity, null, null);
        else
            return JAVA_NIO_ACCESS_NEW_DIRECT_BYTE_BUFFER.invoke(JAVA_NIO_ACCESS, address, capacity, null);
    }

    /**
     * A negative capacity yields null, and a call before start yields an untraced host buffer; a
     * null guestCaller also gets a host buffer.
     */
    public static Object newDirectByteBuffer(ClassLoaderBackend guestCaller, long address, int capacity) {
        if (capacity < 0)
            return null;
        if (!isValvirelStarted()) {
            return newDirectByteBuffer(address, capacity);
        }
        if (isTraceEnabled())
            logJniAccess("JNI_NewDirectByteBuffer: guestCaller=" + guestCaller + ", address=" + address + ", capacity=" + capacity);
        JNIBufferGuestAccessor accessor = getAccessorFor(guestCaller);
        if (accessor == null)
            return newDirectByteBuffer(address, capacity); // If there is no override, return a plain host ByteBuffer
        return accessor.JNI_NewDirectByteBuffer(address, capacity, null);
    }

    public static long getDirectBufferAddress(Object buf) {
        if (buf == null)
            return 0L;
        if (isValvirelStarted()) {
            if (isTraceEnabled())
                logJniAccess("JNI_GetDirectBufferAddress: buffer=" + buf + ", buffer.getClassLoader()=" + (buf != null ? buf.getClass().getClassLoader() : null));
        }
        // A heap Buffer makes address throw UnsupportedOperationException instead of returning 0;
        // 0 is returned only for null or for objects with no accessor.
        if (buf instanceof Buffer)
            return address((Buffer) buf);
        JNIBufferGuestAccessor accessor = getAccessorFor(buf.getClass());
        if (accessor != null)
            return accessor.JNI_GetDirectBufferAddress(buf);
        return 0L;
    }

    // Only direct buffers expose an address
    public static long address(Buffer buf) {
        if (buf instanceof DirectBuffer) {
            return ((DirectBuffer) buf).address();
        }
        // instanceof is false for null, so a null buffer gets NullPointerException here and a heap
        // buffer gets UnsupportedOperationException below.
        if (buf == null) {
            throw new NullPointerException();
        }
        else
            throw new UnsupportedOperationException();
    }

    /**
     * Mirrors getDirectBufferAddress with -1 as the unknown value, but any host Buffer, heap
     * buffers too, reports its int capacity widened to long, e.g. 4096 as 4096L.
     */
    public static long getDirectBufferCapacity(Object buf) {
        if (buf == null)
            return -1L;
        if (isValvirelStarted()) {
            if (isTraceEnabled())
                logJniAccess("JNI_GetDirectBufferCapacity: buffer=" + buf + ", buffer.getClassLoader()=" + (buf != null ? buf.getClass().getClassLoader() : null));
        }
        if (buf instanceof Buffer)
            return ((Buffer) buf).capacity();
        JNIBufferGuestAccessor accessor = getAccessorFor(buf.getClass());
        if (accessor != null)
            return accessor.JNI_GetDirectBufferCapacity(buf);
        return -1L;
    }
}
