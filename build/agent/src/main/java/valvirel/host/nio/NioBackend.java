/*
 * Singleton factory that turns host java.nio buffers into backend wrappers by array or sequence
 * wrapping, direct allocation, or direct buffers over a native address. It also exposes the JDK's
 * direct buffer pool statistics and truncate through JavaNioAccess, obtained reflectively from
 * SharedSecrets during class initialization; JNIBufferHooks reads the same instance. Every buffer
 * created here has no parent wrapper.
 */
package valvirel.host.nio;

import sylara.unsafe.Inaccessible;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;

import valvirel.core.utils.MethodAccess;
import valvirel.host.lang.AccessHelper;

@Inaccessible
public final class NioBackend {
    private static final MethodAccess SHARED_SECRETS_GET_JAVA_NIO_ACCESS = new MethodAccess(AccessHelper.SHARED_SECRETS_CLASS_STRING+".getJavaNioAccess()L"+AccessHelper.JAVA_NIO_ACCESS_CLASS_STRING+";");
    private static final MethodAccess JAVA_NIO_ACCESS_GET_DIRECT_BUFFER_POOL = new MethodAccess(AccessHelper.JAVA_NIO_ACCESS_CLASS_STRING+".getDirectBufferPool()L"+AccessHelper.BUFFER_POOL_CLASS_STRING+";");
    private static final MethodAccess JAVA_NIO_ACCESS_TRUNCATE = new MethodAccess(AccessHelper.JAVA_NIO_ACCESS_CLASS_STRING+".truncate(Ljava/nio/Buffer;)V");
    /**
     * These statics must keep this textual order: JAVA_NIO_ACCESS invokes a handle declared above
     * it and the pool invokes JAVA_NIO_ACCESS, so moving a handle below its first use would leave
     * it null at that point.
     */
    static final Object JAVA_NIO_ACCESS = SHARED_SECRETS_GET_JAVA_NIO_ACCESS.invoke(null);
    /**
     * The pool object is fetched once; the statistic getters below query it live on each call.
     */
    static final Object JAVA_NIO_ACCESS_BUFFER_POOL = JAVA_NIO_ACCESS_GET_DIRECT_BUFFER_POOL.invoke(JAVA_NIO_ACCESS);

    private static final MethodAccess<String> BUFFER_POOL_GET_NAME = new MethodAccess(AccessHelper.BUFFER_POOL_CLASS_STRING+".getName()Ljava/lang/String;");
    private static final MethodAccess BUFFER_POOL_GET_COUNT = new MethodAccess(AccessHelper.BUFFER_POOL_CLASS_STRING+".getCount()J");
    private static final MethodAccess BUFFER_POOL_GET_TOTAL_CAPACITY = new MethodAccess(AccessHelper.BUFFER_POOL_CLASS_STRING+".getTotalCapacity()J");
    private static final MethodAccess BUFFER_POOL_GET_MEMORY_USED = new MethodAccess(AccessHelper.BUFFER_POOL_CLASS_STRING+".getMemoryUsed()J");

    private static final NioBackend SINGLETON = new NioBackend();
    public static NioBackend getInstance() { return SINGLETON; }
    private NioBackend() {}

    /**
     * Uses the JNIBufferHooks host-only path, so no guest accessor is consulted even after start.
     */
    public final MappedByteBufferBackend newDirectByteBuffer(long address, int capacity) {
        return new MappedByteBufferBackend(JNIBufferHooks.newDirectByteBuffer(address, capacity), null);
    }
    /**
     * True means the platform is little-endian, the same encoding the wrappers' order methods use.
     */
    public final boolean nativeOrder() {
        ByteOrder bo = ByteOrder.nativeOrder();
        return (bo == ByteOrder.LITTLE_ENDIAN ? true : false);
    }

    public final CharBufferBackend wrap_char(char[] array) {
        return new CharBufferBackend(CharBuffer.wrap(array), null);
    }

    /**
     * Here the third argument is a length: wrap_char(array, 2, 5) gives position 2 and limit 7.
     */
    public final CharBufferBackend wrap_char(char[] array, int start, int len) {
        return new CharBufferBackend(CharBuffer.wrap(array, start, len), null);
    }

    /**
     * Buffers wrapping a CharSequence are read-only, per CharBuffer.wrap.
     */
    public final CharBufferBackend wrap_char(CharSequence csq) {
        return new CharBufferBackend(CharBuffer.wrap(csq), null);
    }
    /**
     * The backend's CharBuffer is passed as a CharSequence, so the result is a read-only buffer
     * over its remaining characters.
     */
    public final CharBufferBackend wrap_char(CharBufferBackend charBufferBackend) {
        return new CharBufferBackend(CharBuffer.wrap(charBufferBackend.getCharBuffer()), null);
    }

    /**
     * Unlike the array overloads, the last argument is an end index: wrap_char(csq, 2, 5) gives
     * position 2 and limit 5, so 3 characters.
     */
    public final CharBufferBackend wrap_char(CharSequence csq, int start, int end) {
        return new CharBufferBackend(CharBuffer.wrap(csq, start, end), null);
    }

    public final CharBufferBackend wrap_char(CharBufferBackend charBufferBackend, int start, int end) {
        return new CharBufferBackend(CharBuffer.wrap(charBufferBackend.getCharBuffer(), start, end), null);
    }
    /**
     * Only OutOfMemoryError is retried, and only once; a second failure propagates, and a negative
     * capacity throws IllegalArgumentException without any retry.
     */
    public final ByteBufferBackend allocateDirect_byte(int capacity) {
        ByteBuffer nativeByteBuffer = null;
        try {
            nativeByteBuffer = ByteBuffer.allocateDirect(capacity);
        } catch (OutOfMemoryError e) {
            // Retry once after a GC has had a chance to release unreferenced direct buffers
            System.gc();
            nativeByteBuffer = ByteBuffer.allocateDirect(capacity);
        }
        return new ByteBufferBackend(nativeByteBuffer, null);
    }
    public final ByteBufferBackend wrap_byte(byte[] array) {
        return new ByteBufferBackend(ByteBuffer.wrap(array), null);
    }

    /**
     * start and len set position and limit, but the buffer spans the whole array, so its capacity
     * is array.length.
     */
    public final ByteBufferBackend wrap_byte(byte[] array, int start, int len) {
        return new ByteBufferBackend(ByteBuffer.wrap(array, start, len), null);
    }

    public final DoubleBufferBackend wrap_double(double[] array) {
        return new DoubleBufferBackend(DoubleBuffer.wrap(array), null);
    }

    public final DoubleBufferBackend wrap_double(double[] array, int start, int len) {
        return new DoubleBufferBackend(DoubleBuffer.wrap(array, start, len), null);
    }

    public final FloatBufferBackend wrap_float(float[] array) {
        return new FloatBufferBackend(FloatBuffer.wrap(array), null);
    }

    public final FloatBufferBackend wrap_float(float[] array, int start, int len) {
        return new FloatBufferBackend(FloatBuffer.wrap(array, start, len), null);
    }

    public final IntBufferBackend wrap_int(int[] array) {
        return new IntBufferBackend(IntBuffer.wrap(array), null);
    }

    public final IntBufferBackend wrap_int(int[] array, int start, int len) {
        return new IntBufferBackend(IntBuffer.wrap(array, start, len), null);
    }

    public final LongBufferBackend wrap_long(long[] array) {
        return new LongBufferBackend(LongBuffer.wrap(array), null);
    }

    public final LongBufferBackend wrap_long(long[] array, int start, int len) {
        return new LongBufferBackend(LongBuffer.wrap(array, start, len), null);
    }

    public final ShortBufferBackend wrap_short(short[] array) {
        return new ShortBufferBackend(ShortBuffer.wrap(array), null);
    }

    public final ShortBufferBackend wrap_short(short[] array, int start, int len) {
        return new ShortBufferBackend(ShortBuffer.wrap(array, start, len), null);
    }

    /**
     * The count, capacity and memory getters below read long results through invokeLong,
     * reflecting the pool at the moment of the call.
     */
    public static String JavaNioAccess_DirectBufferPool_getName() {
        return BUFFER_POOL_GET_NAME.invoke(JAVA_NIO_ACCESS_BUFFER_POOL);
    }

    public static long JavaNioAccess_DirectBufferPool_getCount() {
        return BUFFER_POOL_GET_COUNT.invokeLong(JAVA_NIO_ACCESS_BUFFER_POOL);
    }

    public static long JavaNioAccess_DirectBufferPool_getTotalCapacity() {
        return BUFFER_POOL_GET_TOTAL_CAPACITY.invokeLong(JAVA_NIO_ACCESS_BUFFER_POOL);
    }

    public static long JavaNioAccess_DirectBufferPool_getMemoryUsed() {
        return BUFFER_POOL_GET_MEMORY_USED.invokeLong(JAVA_NIO_ACCESS_BUFFER_POOL);
    }

    /**
     * Applies JavaNioAccess.truncate to the host buffer that buffer.getBuffer() returns; a null
     * buffer fails before the reflective call.
     */
    public static void JavaNioAccess_truncate(BufferBackend buffer) {
        JAVA_NIO_ACCESS_TRUNCATE.invoke(JAVA_NIO_ACCESS, buffer.getBuffer());
    }
}
