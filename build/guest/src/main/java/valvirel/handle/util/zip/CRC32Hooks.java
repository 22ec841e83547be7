package valvirel.handle.util.zip;

import sylara.unsafe.Inaccessible;

import java.nio.ByteBuffer;
import java.util.zip.CRC32;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.handle.nio.ByteBufferHooks;
import valvirel.host.nio.ByteBufferBackend;
import valvirel.host.util.zip.CRC32Backend;

/**
 * Routes java.util.zip.CRC32 methods to a CRC32Backend stored in the checksum's Tag.reference. The
 * backend is created lazily on the first hooked call.
 */
@Inaccessible
public final
class CRC32Hooks {
    /**
     * Reads without a lock first. Only a tag with no backend yet goes through the locked
     * newBackend.
     */
    static
    CRC32Backend getBackend(Tag tag) {
        CRC32Backend backend = (CRC32Backend) tag.reference;

        if (backend == null)
            backend = newBackend(tag);

        return backend;
    }

    synchronized
    static
    CRC32Backend newBackend(Tag tag) {
        // Checks again under the class lock. Two threads that both saw null in getBackend end up
        // sharing the one backend stored first, so no update lands on a discarded backend.
        CRC32Backend crc32 = (CRC32Backend) tag.reference;
        if (crc32 == null) {
            crc32 = CRC32Backend.newBackend();
            tag.reference = crc32;
        }

        return crc32;
    }

    @MethodHookFor(
        override = false,
        method = "java/util/zip/CRC32"
            + ".update(I)V",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static
    void update(Tag tag,
        CRC32 crc,
        int b)
    {
        getBackend(tag).update(b);
    }

    @MethodHookFor(
        override = false,
        method = "java/util/zip/CRC32"
            + ".update([B)V",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static
    void update(Tag tag,
        CRC32 crc,
        byte[] b)
    {
        getBackend(tag).update(b);
    }

    @MethodHookFor(
        override = false,
        method = "java/util/zip/CRC32"
            + ".update([BII)V",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static
    void update(Tag tag,
        CRC32 crc,
        byte[] b,
        int off,
        int len)
    {
        getBackend(tag).update(b, off, len);
    }

    @MethodHookFor(
        override = false,
        method = "java/util/zip/CRC32"
            + ".reset()V",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static
    void reset(Tag tag,
        CRC32 crc)
    {
        getBackend(tag).reset();
    }

    @MethodHookFor(
        override = false,
        method = "java/util/zip/CRC32"
            + ".getValue()J",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static
    long getValue(Tag tag,
        CRC32 crc)
    {
        return getBackend(tag).getValue();
    }

    /**
     * Registered only for JRE 8, unlike the other CRC32 hooks.
     */
    @MethodHookFor(
        override = false,
        method = "java/util/zip/CRC32"
            + ".update(Ljava/nio/ByteBuffer;)V",
        jre = JREInfo.ORACLE_8,
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static
    void update(Tag tag,
        CRC32 crc,
        ByteBuffer buffer)
    {
        // Hands the buffer's host backend straight to the checksum; the bytes are not copied here.
        getBackend(tag).update(PrivilegedAccessor.getBackend(buffer));
    }

    @Inaccessible
    static
    final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
        static
        ByteBufferBackend getBackend(ByteBuffer buffer) {
            return ByteBufferHooks.getProxy(buffer).__byte_backend;
        }
    }
}
