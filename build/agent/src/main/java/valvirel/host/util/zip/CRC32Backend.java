/*
 * Same shape as the Adler-32 wrapper but for CRC-32: each instance owns one host CRC32 whose
 * running value all update, reset and getValue calls share, and the ByteBufferBackend overload
 * calls CRC32.update(ByteBuffer) through a lazily built, statically shared MethodAccess.
 */
package valvirel.host.util.zip;

import sylara.unsafe.Inaccessible;

import java.util.zip.CRC32;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.MethodAccess;
import valvirel.host.nio.ByteBufferBackend;

@Inaccessible
public final class CRC32Backend
{
    private CRC32 hostCRC = new CRC32();

    // Optimizations:
    private static MethodAccess update;

    public static CRC32Backend newBackend()
    {
        return new CRC32Backend();
    }

    private CRC32Backend()
    {
    }

    public void update(int b)
    {
        hostCRC.update(b);
    }

    public void update(byte[] b)
    {
        hostCRC.update(b);
    }

    public void update(byte[] b, int off, int len)
    {
        hostCRC.update(b, off, len);
    }

    public void reset()
    {
        hostCRC.reset();
    }

    public long getValue()
    {
        return hostCRC.getValue();
    }

    public void update(ByteBufferBackend backend)
    {
        // Built on the first ByteBuffer update by any instance and reused afterwards.
        if (update == null) {
            update = new MethodAccess<>(BuiltInSelfTest.REFLECTION, "java/util/zip/CRC32.update(Ljava/nio/ByteBuffer;)V");
        }

        update.invoke(hostCRC, backend.getByteBuffer());
    }
}
