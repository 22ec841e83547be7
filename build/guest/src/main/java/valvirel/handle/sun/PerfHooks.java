package valvirel.handle.sun;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.ByteBuffer;

import valvirel.core.config.VMLog;
import valvirel.core.env.KeepClassMember;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.host.lang.SystemBackend;

import sun.misc.Perf;

/**
 * Performance counters are emulated. Every attach and create call hands out one shared heap
 * buffer, and timing is measured in nanoseconds from a recorded epoch.
 */
@Inaccessible
public final class PerfHooks {
    /**
     * Created lazily and shared by every caller; it is never replaced once set.
     */
    private static volatile ByteBuffer counterBuffer;
    private static final Object BUFFER_LOCK = new Object();
    /**
     * Zero means the epoch has not yet been recorded by __post_init_class.
     */
    private static long epoch;

    @KeepClassMember
    private static void __post_init_class() {
        // Every later highResCounter value is measured from this point.
        epoch = SystemBackend.nanoTime();
    }

    /**
     * Fast path returns an existing buffer without locking. The null re-check inside the lock
     * ensures that only one buffer is ever stored.
     */
    private static java.nio.ByteBuffer getCounterBuffer() {
        ByteBuffer buf = counterBuffer;
        if(buf != null) {
            return buf;
        }

        synchronized (BUFFER_LOCK) {
            buf = counterBuffer;
            if(buf == null) {
                // 1024 * 32 = 32768 bytes on the heap, with no native backing.
                buf = ByteBuffer.allocate(1024 * 32);
                counterBuffer = buf;
            }
        }
        return buf;
    }

    private static long getCounterSinceEpoch() {
        long counter = epoch;
        // A zero epoch means a call arrived before class initialization finished. The assert
        // reports it, and the subtraction still proceeds.
        if(counter == 0) {
            VMLog.__assert(false, "who is calling this so early???");
        }
        // Example: nanoTime 5000000 with epoch 2000000 gives 3000000, i.e. 3 ms at the frequency
        // reported below.
        return SystemBackend.nanoTime() - counter;
    }

    /**
     * Hook for sun.misc.Perf#attach(String user, int lvmid, int mode).
     * @param self The Perf instance.
     * @param user The user name.
     * @param lvmid The lvm id.
     * @param mode Which mode.
     * @return An arbitrary ByteBuffer.
     * @throws IllegalArgumentException
     * @throws IOException
     */
    @MethodHookFor(
            override = false,
            method = "sun/misc/Perf.attach(Ljava/lang/String;II)Ljava/nio/ByteBuffer;",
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
    public static ByteBuffer attach(Tag tag, Perf self, String user, int lvmid, int mode) throws IllegalArgumentException, IOException {
        // All arguments are ignored, so every user, lvmid and mode gets the same buffer.
        return getCounterBuffer();
    }

    /**
     * Hook for sun.misc.Perf#detach(ByteBuffer bb).
     * @param self The Perf instance.
     * @param bb The byte buffer.
     */
    @MethodHookFor(
            override = false,
            method = "sun/misc/Perf.detach(Ljava/nio/ByteBuffer;)V",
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
    public static void detach(Tag tag, Perf self, ByteBuffer bb) {

    }

    /**
     * Hook for sun.misc.Perf#createLong(String name, int variability, int units, long value).
     * @param self The Perf instance.
     * @param name The name.
     * @param variability Which variability.
     * @param units Which units.
     * @param value The value.
     * @return An arbitrary ByteBuffer.
     */
    @MethodHookFor(
            override = false,
            method = "sun/misc/Perf.createLong(Ljava/lang/String;IIJ)Ljava/nio/ByteBuffer;",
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
    public static ByteBuffer createLong(Tag tag, Perf self, String name, int variability, int units, long value) {
        // The value is never written, and all counters share the same bytes, so one counter's
        // writes are visible through every other.
        return getCounterBuffer();
    }

    /**
     * Hook for sun.misc.Perf#createByteArray(String name, int variability, int units, byte[] value, int maxLength).
     * @param self The Perf instance.
     * @param name The name.
     * @param variability Which variability.
     * @param units Which units.
     * @param value The value array.
     * @param maxLength The max length.
     * @return An arbitrary ByteBuffer.
     */
    @MethodHookFor(
            override = false,
            method = "sun/misc/Perf.createByteArray(Ljava/lang/String;II[BI)Ljava/nio/ByteBuffer;",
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
    public static ByteBuffer createByteArray(Tag tag, Perf self, String name, int variability, int units, byte[] value, int maxLength) {
        // As with createLong, the initial value and maxLength are not applied to the shared
        // buffer.
        return getCounterBuffer();
    }

    /**
     * Hook for sun.misc.Perf#highResCounter().
     * @param self The Perf instance.
     * @return Nanoseconds elapsed since the epoch.
     */
    @MethodHookFor(
            override = false,
            method = "sun/misc/Perf.highResCounter()J",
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
    public static long highResCounter(Tag tag, Perf self) {
        return getCounterSinceEpoch();
    }

    /**
     * Hook for sun.misc.Perf#highResFrequency().
     * @param self The Perf instance.
     * @return Always 1000000000L on all platforms.
     */
    @MethodHookFor(
            override = false,
            method = "sun/misc/Perf.highResFrequency()J",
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
    public static long highResFrequency(Tag tag, Perf self) {
        // Must stay in step with highResCounter, which counts nanoseconds, so counter / frequency
        // gives seconds.
        return 1000000000L;
    }

    /**
     * Hook for sun.misc.Perf#registerNatives().
     */
    @MethodHookFor(
            override = false,
            method = "sun/misc/Perf.registerNatives()V",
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
    public static void registerNatives(Tag tag, Class<?> ignore) {

    }
}
