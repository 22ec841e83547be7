/*
 * Wraps a java.nio Buffer and forwards the operations common to all buffer types to it. The common
 * operations reach the buffer through getBuffer, which throws an IOError instead of returning
 * null. The typed subclasses below pass their buffer to this constructor and keep their own typed
 * reference, so both fields name one object. Static handles reach Buffer's private fields and the
 * platform cleaner class. The cleaner class name is chosen once, at class load, from the host Java
 * version.
 */
package valvirel.host.nio;

import sylara.unsafe.Inaccessible;

import java.io.IOError;
import java.io.IOException;
import java.nio.Buffer;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ObjectAccess;

import sun.nio.ch.DirectBuffer;

@Inaccessible
public class BufferBackend
{
    /**
     * Handles to Buffer's private fields, named in slash-separated internal form; only
     * resetDirectFields writes through them.
     */
    private final static FieldAccess ADDRESS_FIELD = new FieldAccess(BuiltInSelfTest.IO, "java/nio/Buffer.address");
    private final static FieldAccess CAPACITY_FIELD = new FieldAccess(BuiltInSelfTest.IO, "java/nio/Buffer.capacity");
    private final static FieldAccess LIMIT_FIELD = new FieldAccess(BuiltInSelfTest.IO, "java/nio/Buffer.limit");
    private final static FieldAccess POSITION_FIELD = new FieldAccess(BuiltInSelfTest.IO, "java/nio/Buffer.position");

    /**
     * Java 8 and earlier keep the cleaner in sun/misc, later releases in jdk/internal/ref, so the
     * three handles below all name whichever class was picked here.
     */
    private final static String CLEANER_CLASS_STRING = JREInfo.getHostInfo().isJava8Minus() ? "sun/misc/Cleaner": "jdk/internal/ref/Cleaner";
    private final static ObjectAccess CLEANER_OBJECT = new ObjectAccess(CLEANER_CLASS_STRING);
    /**
     * The descriptor is built as create(Object, Runnable) returning the chosen cleaner class, so
     * it has to stay in step with CLEANER_CLASS_STRING.
     */
    private final static MethodAccess CLEANER_CREATE = new MethodAccess(CLEANER_CLASS_STRING + ".create(Ljava/lang/Object;Ljava/lang/Runnable;)L" + CLEANER_CLASS_STRING + ";");
    private final static MethodAccess CLEANER_CLEAN = new MethodAccess(CLEANER_CLASS_STRING + ".clean()V");
    private final Buffer buffer;

    BufferBackend(final Buffer buf, final BufferBackend parentBuffer)
    {
        this.buffer = buf;
    }

    /**
     * Writes the four fields straight into the wrapped buffer, not through position(int) or
     * limit(int), so their range checks do not run. Callers must keep 0 <= position <= limit <=
     * capacity and pass an address that matches that capacity. This method reads this.buffer
     * directly rather than through getBuffer.
     */
    public void resetDirectFields(final long address, final int capacity, final int limit, final int position)
    {
        ADDRESS_FIELD.setLong(this.buffer, address);
        CAPACITY_FIELD.setInt(this.buffer, capacity);
        LIMIT_FIELD.setInt(this.buffer, limit);
        POSITION_FIELD.setInt(this.buffer, position);
    }

    /**
     * Only direct buffers expose a native address; heap buffers give 0.
     */
    public final long getNativeAddress()
    {
        final Buffer buf = getBuffer();

        if (buf instanceof DirectBuffer)
            return ((DirectBuffer) buf).address();

        return 0;
    }

// common methods

    public final Buffer getBuffer()
    {
        // All the common accessors below go through here, so they share the freed-buffer check.
        final Buffer buf = this.buffer;

        if (buf != null)
            return buf;
        
        // freedError always throws, so the return below is never reached; the compiler requires it
        // because it cannot see that freedError never returns.
        freedError();
        return null;
    }

    final void freedError()
    {
        // IOError is unchecked, so accessors can report a freed buffer without declaring
        // IOException.
        throw new IOError(new IOException("Buffer is freed"));
    }

    public final int capacity()
    {
        return getBuffer().capacity();
    }

    public final int position()
    {
        return getBuffer().position();
    }

    public final void position(final int pos)
    {
        getBuffer().position(pos);
    }

    public final int limit()
    {
        return getBuffer().limit();
    }

    public final void limit(final int val)
    {
        getBuffer().limit(val);
    }

    public final void mark()
    {
        getBuffer().mark();
    }

    public final void reset()
    {
        getBuffer().reset();
    }

    public final void clear()
    {
        getBuffer().clear();
    }

    public final void flip()
    {
        getBuffer().flip();
    }

    public final void rewind()
    {
        getBuffer().rewind();
    }

    public final int remaining()
    {
        return getBuffer().remaining();
    }

    public final boolean hasRemaining()
    {
        return getBuffer().hasRemaining();
    }

    public final boolean isReadOnly()
    {
        return getBuffer().isReadOnly();
    }

    public final boolean hasArray()
    {
        return getBuffer().hasArray();
    }

    public final int arrayOffset()
    {
        return getBuffer().arrayOffset();
    }

    public final boolean isDirect()
    {
        return getBuffer().isDirect();
    }

    /**
     * These names differ from Object's, so the backend keeps its own toString, hashCode and
     * equals; the wrapped buffer's results depend on its concrete type and, for content-based
     * types, on its remaining elements.
     */
    public final String __toString()
    {
        return getBuffer().toString();
    }

    public final int __hashCode()
    {
        return getBuffer().hashCode();
    }

    /**
     * other must not be null, since its getBuffer is called without a check.
     */
    public final boolean __equals(final BufferBackend other)
    {
        return getBuffer().equals(other.getBuffer());
    }

    // specials for host cleaner

    public Object getHostCleaner()
    {
        // Direct buffers return their own cleaner; heap buffers have none and give null.
        final Buffer buf = getBuffer();

        if (buf instanceof DirectBuffer)
            return ((DirectBuffer) buf).cleaner();
        
        return null;
    }

    /**
     * create is static, so the receiver passed is null; the returned cleaner runs run when ref
     * becomes phantom reachable, or when it is cleaned explicitly.
     */
    public static Object createHostCleaner(final Object ref, final Runnable run)
    {
        return CLEANER_CREATE.invoke(null, ref, run);
    }

    /**
     * Objects that are not of the chosen cleaner class are ignored instead of causing an error.
     */
    public static void cleanHostCleaner(final Object hostCleaner)
    {
        if (CLEANER_OBJECT.isInstanceOf(hostCleaner))
            CLEANER_CLEAN.invoke(hostCleaner);
    }
}
