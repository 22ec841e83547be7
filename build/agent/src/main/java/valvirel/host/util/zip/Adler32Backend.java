/*
 * Gives the guest an Adler-32 checksum backed by one host java.util.zip.Adler32 per instance, so
 * every update, reset and getValue call works on that single running value. The ByteBufferBackend
 * overload reaches Adler32.update(ByteBuffer) through a MethodAccess that is built on first use
 * and then shared by all instances through a static field.
 */
package valvirel.host.util.zip;

import sylara.unsafe.Inaccessible;

import java.util.zip.Adler32;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.MethodAccess;
import valvirel.host.nio.ByteBufferBackend;

/**
 * <p>
 * An inaccessible hierarchy class.
 *
 * <h3>Reference class signatures</h3>
 *
 * {@include Hierarchy.md java.util.zip.Adler32}
 *
 */
@Inaccessible
public final class Adler32Backend
{
    private Adler32 hostAdler = new Adler32();

    // Optimizations:
    private static MethodAccess update;

    public static Adler32Backend newBackend()
    {
        return new Adler32Backend();
    }

    private Adler32Backend()
    {
    }

    public void update(int b)
    {
        hostAdler.update(b);
    }

    public void update(byte[] b)
    {
        hostAdler.update(b);
    }

    public void update(byte[] b, int off, int len)
    {
        hostAdler.update(b, off, len);
    }

    public void reset()
    {
        hostAdler.reset();
    }

    public long getValue()
    {
        return hostAdler.getValue();
    }

    public void update(ByteBufferBackend bufferBackend)
    {
        if (update == null) {
            update = new MethodAccess<>(BuiltInSelfTest.REFLECTION, "java/util/zip/Adler32.update(Ljava/nio/ByteBuffer;)V");
        }

        // Passes the host ByteBuffer held by the backend, not the backend itself, as the argument.
        update.invoke(hostAdler, bufferBackend.getByteBuffer());
    }
}
