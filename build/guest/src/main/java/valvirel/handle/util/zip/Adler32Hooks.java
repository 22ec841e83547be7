package valvirel.handle.util.zip;

import sylara.unsafe.Inaccessible;

import java.nio.ByteBuffer;
import java.util.zip.Adler32;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.handle.nio.ByteBufferHooks;
import valvirel.host.nio.ByteBufferBackend;
import valvirel.host.util.zip.Adler32Backend;

/**
 * Routes java.util.zip.Adler32 methods to an Adler32Backend held in the checksum's Tag.reference.
 * Any hooked method creates the backend on first use, so a checksum that is only read or reset
 * still gets a fresh backend.
 */
@Inaccessible
public final
class Adler32Hooks {
    /**
     * Unlocked fast path: returns the attached backend, or creates one when the tag has none yet.
     */
    static
    Adler32Backend getBackend(Tag tag) {
        Adler32Backend backend = (Adler32Backend) tag.reference;

        if (backend == null)
            backend = newBackend(tag);

        return backend;
    }

    /**
     * Runs under the class lock and returns the backend stored on the tag, storing a new one if none is there yet.
     */
    synchronized
    static
    Adler32Backend newBackend(Tag tag) {
        if (tag.reference == null)
            tag.reference = Adler32Backend.newBackend();
        return (Adler32Backend) tag.reference;
    }

    @MethodHookFor(
        override = false,
        method = "java/util/zip/Adler32"
            + ".update(I)V",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static
    void update(Tag tag,
        Adler32 adler,
        int b)
    {
        Adler32Backend backend;
        backend = getBackend(tag);

        backend.update(b);
    }

    @MethodHookFor(
        override = false,
        method = "java/util/zip/Adler32"
            + ".update([B)V",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static
    void update(Tag tag,
        Adler32 adler,
        byte[] b)
    {
        Adler32Backend backend;
        backend = getBackend(tag);

        backend.update(b);
    }

    @MethodHookFor(
        override = false,
        method = "java/util/zip/Adler32"
            + ".update([BII)V",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static
    void update(Tag tag,
        Adler32 adler,
        byte[] b,
        int off,
        int len)
    {
        Adler32Backend backend;
        backend = getBackend(tag);

        backend.update(b, off, len);
    }

    @MethodHookFor(
        override = false,
        method = "java/util/zip/Adler32"
            + ".reset()V",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static
    void reset(Tag tag,
        Adler32 adler)
    {
        Adler32Backend backend;
        backend = getBackend(tag);

        backend.reset();
    }

    @MethodHookFor(
        override = false,
        method = "java/util/zip/Adler32"
            + ".getValue()J",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static
    long getValue(Tag tag,
        Adler32 adler)
    {
        Adler32Backend backend;
        backend = getBackend(tag);

        return backend.getValue();
    }

    @MethodHookFor(
        override = false,
        method = "java/util/zip/Adler32"
            + ".update(Ljava/nio/ByteBuffer;)V",
        jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static
    void update(Tag tag,
        Adler32 adler,
        ByteBuffer buffer)
    {
        Adler32Backend backend;
        backend = getBackend(tag);

        // The checksum reads from the host backend behind the guest buffer; the bytes are not
        // copied here.
        backend.update(PrivilegedAccessor.getBackend(buffer));
    }

    /**
     * Reads the host byte backend through the buffer's ByteBufferHooks proxy. The hook methods
     * reach that field only through this nested accessor.
     */
    @Inaccessible
    static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
        static
        ByteBufferBackend getBackend(ByteBuffer buffer) {
            return ByteBufferHooks.getProxy(buffer).__byte_backend;
        }
    }
}
