package valvirel.handle.sun;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.spi.MidiDeviceProvider;
import javax.sound.sampled.LineUnavailableException;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.handle.harmony.vm.VMStack;
import valvirel.host.lang.ClassBackend;
import valvirel.host.lang.SystemBackend;

@Inaccessible
public final class MiscHandle {
    /**
     * Applies to ORACLE_4 through ORACLE_8 on the three listed systems; the descriptor suffix J
     * means the hooked method returns a long, matching this hook's return type.
     */
    @MethodHookFor(
        override = false,
        method = "sun/misc/GC.maxObjectInspectionAge()J",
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
    public static long maxObjectInspectionAge(Tag tag, Class<?> ignore) {
        // The same constant comes back on every call, whatever the tag.
        return 10000;
    }

    /**
     * Only ORACLE_7 and ORACLE_8 are listed, so this hook is tied to those two entries alone.
     */
    @MethodHookFor(
            override = false,
            method = "sun/misc/VM.latestUserDefinedLoader()Ljava/lang/ClassLoader;",
            jre = {
                    JREInfo.ORACLE_7,

                    JREInfo.ORACLE_8
            },
            os = {
                    OSInfo.LINUX,
                    OSInfo.SOLARIS,
                    OSInfo.WINDOWS
            }
    )
    public static ClassLoader latestUserDefinedLoader(Tag tag, Class<?> ignore) {
        // The first class in the VMStack array with a non-null loader wins; the array's order and
        // the meaning of the two arguments come from VMStack.
        Class<?>[] stack = VMStack.getClasses(-1, false);
        // A null array, null entries and classes whose loader is null are all skipped, and if
        // nothing qualifies the method falls through to return null.
        if(stack != null) {
            for(Class<?> c : stack) {
                if(c != null) {
                    ClassLoader loader = c.getClassLoader();
                    if(loader != null) {
                        return loader;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The body is empty, so VM.initialize does nothing wherever this hook applies.
     */
    @MethodHookFor(
            override = false,
            method = "sun/misc/VM.initialize()V",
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
    public static void initialize(Tag tag, Class<?> ignore) {

    }

    /**
     * The descriptor takes an Object and returns I (int); the object is handed unchanged to
     * SystemBackend, which computes the seed.
     */
    @MethodHookFor(
            override = false,
            method = "sun/misc/Hashing.randomHashSeed(Ljava/lang/Object;)I",
            jre = {
                    JREInfo.ORACLE_7,

                    JREInfo.ORACLE_8
            },
            os = {
                    OSInfo.LINUX,
                    OSInfo.SOLARIS,
                    OSInfo.WINDOWS
            }
    )
    public static int randomHashSeed(Tag tag, Class<?> ignore, Object instance) {
        return SystemBackend.randomHashSeed(instance);
    }

    @MethodHookFor(
        override = false,
        method = "sun/misc/MessageUtils.toStderr(Ljava/lang/String;)V",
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
    public static void toStderr(Tag tag, Class<?> ignore, String msg) {
        // Uses print rather than println, so no line separator is added; a null message prints as
        // the text null, per PrintStream.
        System.err.print(msg);
    }

    @MethodHookFor(
            override = false,
            method = "sun/misc/MessageUtils.toStdout(Ljava/lang/String;)V",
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
    public static void toStdout(Tag tag, Class<?> ignore, String msg) {
        // Same as toStderr but writing to System.out, again without a trailing newline.
        System.out.print(msg);
    }

    /**
     * Listed only for ORACLE_4 to ORACLE_6 on LINUX and SOLARIS; the provider instance arrives
     * typed as MidiDeviceProvider and is not read.
     */
    @MethodHookFor(
            override = false,
            method = "com/sun/media/sound/MixerSynthProvider.getDeviceInfo()[Ljavax/sound/midi/MidiDevice$Info;",
            jre = {
                    JREInfo.ORACLE_4,
                    JREInfo.ORACLE_5,
                    JREInfo.ORACLE_6
            },
            os = {
                    OSInfo.LINUX,
                    OSInfo.SOLARIS
            }
    )
    public static MidiDevice.Info[] MixerSynthProvider_getDeviceInfo(Tag tag, MidiDeviceProvider impl) {
        // A new zero-length array rather than null, so code that takes its length or loops over it
        // sees no devices.
        return new MidiDevice.Info[0];
    }

    /**
     * Replaces the static initializer of sun/nio/ch/Net (the <clinit> name) with an empty body;
     * this annotation gives no os element and uses ANY_4 to ANY_6 entries instead of ORACLE ones.
     */
    @MethodHookFor(
            override = false,
            method = "sun/nio/ch/Net.<clinit>()V",
            jre = {
                    JREInfo.ANY_4,
                    JREInfo.ANY_5,
                    JREInfo.ANY_6
            }
    )
    public static void Net_clinit(Tag tag, Class ignore) {
        // Do nothing
    }

    /**
     * Paired with Net_clinit: initIDs also becomes a no-op for the same three JREInfo entries.
     */
    @MethodHookFor(
            override = false,
            method = "sun/nio/ch/Net.initIDs()V",
            jre = {
                    JREInfo.ANY_4,
                    JREInfo.ANY_5,
                    JREInfo.ANY_6
            }
    )
    public static void Net_initIDs(Tag tag, Class ignore) {
        // Do nothing
    }

    /**
     * Platform.loadLibraries and readProperties, below, both become no-ops for ANY_4 on LINUX and
     * SOLARIS; the trailing comma in the os list is legal Java array syntax.
     */
    @MethodHookFor(
            override = false,
            method = "com/sun/media/sound/Platform.loadLibraries()V",
            jre = {
                    JREInfo.ANY_4
            },
            os = {
                    OSInfo.LINUX,
                    OSInfo.SOLARIS,
            }
    )
    public static void Platform_loadLibraries(Tag tag, Class<?> ignore) {
        // Do nothing
    }

    @MethodHookFor(
            override = false,
            method = "com/sun/media/sound/Platform.readProperties()V",
            jre = {
                    JREInfo.ANY_4
            },
            os = {
                    OSInfo.LINUX,
                    OSInfo.SOLARIS,
            }
    )
    public static void Platform_readProperties(Tag tag, Class<?> ignore) {
        // Do nothing
    }

    /**
     * From here on most hooks target HeadspaceMixer for ANY_4 on LINUX and SOLARIS, taking the
     * instance as Object impl, which none of them reads.
     */
    @MethodHookFor(
            override = false,
            method = "com/sun/media/sound/HeadspaceMixer.init()V",
            jre = {
                    JREInfo.ANY_4
            },
            os = {
                    OSInfo.LINUX,
                    OSInfo.SOLARIS,
            }
    )
    public static void HeadspaceMixer_init(Tag tag, Object impl) {
        // Do nothing
    }

    /**
     * Targets the CORBA ObjectStreamClass, with WINDOWS added to the os list; the class to examine
     * is the third parameter.
     */
    @MethodHookFor(
            override = false,
            method = "com/sun/corba/se/internal/io/ObjectStreamClass.hasStaticInitializer(Ljava/lang/Class;)Z",
            jre = {
                    JREInfo.ANY_4
            },
            os = {
                    OSInfo.LINUX,
                    OSInfo.SOLARIS,
                    OSInfo.WINDOWS
            }
    )
    public static boolean hasStaticInitializer(Tag tag, Class<?> ignore, Class<?> clazz) {
        // The answer comes entirely from ClassBackend; how a null clazz is handled is up to
        // ClassBackend.
        return ClassBackend.hasStaticInitializer(clazz);
    }

    /**
     * The object argument is dropped, so this hook writes nothing to the stream.
     */
    @MethodHookFor(
            override = false,
            method = "com/sun/corba/se/internal/io/IIOPOutputStream.simpleWriteObject(Ljava/lang/Object;)V",
            jre = {
                    JREInfo.ANY_4
            },
            os = {
                    OSInfo.LINUX,
                    OSInfo.SOLARIS,
                    OSInfo.WINDOWS
            }
    )
    public static void IIOPOutputStream_writeObject(Tag tag, Object impl, Object object) {
        // Do nothing
    }

    /**
     * nCloseMixer, nDrain, nFlush and nPause below all return without effect; each takes only tag
     * and impl, matching their ()V descriptors.
     */
    @MethodHookFor(
            override = false,
            method = "com/sun/media/sound/HeadspaceMixer.nCloseMixer()V",
            jre = {
                    JREInfo.ANY_4
            },
            os = {
                    OSInfo.LINUX,
                    OSInfo.SOLARIS
            }
    )
    public static void nCloseMixer(Tag tag, Object impl) {
        // Do nothing
    }

    @MethodHookFor(
            override = false,
            method = "com/sun/media/sound/HeadspaceMixer.nDrain()V",
            jre = {
                    JREInfo.ANY_4
            },
            os = {
                    OSInfo.LINUX,
                    OSInfo.SOLARIS
            }
    )
    public static void nDrain(Tag tag, Object impl) {
        // Do nothing
    }

    @MethodHookFor(
            override = false,
            method = "com/sun/media/sound/HeadspaceMixer.nFlush()V",
            jre = {
                    JREInfo.ANY_4
            },
            os = {
                    OSInfo.LINUX,
                    OSInfo.SOLARIS
            }
    )
    public static void nFlush(Tag tag, Object impl) {
        // Do nothing
    }

    @MethodHookFor(
            override = false,
            method = "com/sun/media/sound/HeadspaceMixer.nPause()V",
            jre = {
                    JREInfo.ANY_4
            },
            os = {
                    OSInfo.LINUX,
                    OSInfo.SOLARIS
            }
    )
    public static void nPause(Tag tag, Object impl) {
        // Do nothing
    }

    /**
     * The throws clause declares LineUnavailableException, but the empty body never throws it.
     */
    @MethodHookFor(
            override = false,
            method = "com/sun/media/sound/HeadspaceMixer.nResume()V",
            jre = {
                    JREInfo.ANY_4
            },
            os = {
                    OSInfo.LINUX,
                    OSInfo.SOLARIS
            }
    )
    public static void nResume(Tag tag, Object impl) throws LineUnavailableException {
        // Do nothing
    }

    /**
     * The boolean hooks nSetInterpolation, nSetMixLevel, nAllocateVoices and nSetMixerFormat all
     * report false regardless of their int arguments.
     */
    @MethodHookFor(
            override = false,
            method = "com/sun/media/sound/HeadspaceMixer.nSetInterpolation(I)Z",
            jre = {
                    JREInfo.ANY_4
            },
            os = {
                    OSInfo.LINUX,
                    OSInfo.SOLARIS
            }
    )
    public static boolean nSetInterpolation(Tag tag, Object impl, int interpolation) {
        // Do nothing
        return false;
    }

    @MethodHookFor(
            override = false,
            method = "com/sun/media/sound/HeadspaceMixer.nSetMixLevel(I)Z",
            jre = {
                    JREInfo.ANY_4
            },
            os = {
                    OSInfo.LINUX,
                    OSInfo.SOLARIS
            }
    )
    public static boolean nSetMixLevel(Tag tag, Object impl, int level) {
        // Do nothing
        return false;
    }

    @MethodHookFor(
            override = false,
            method = "com/sun/media/sound/HeadspaceMixer.nAllocateVoices(II)Z",
            jre = {
                    JREInfo.ANY_4
            },
            os = {
                    OSInfo.LINUX,
                    OSInfo.SOLARIS
            }
    )
    public static boolean nAllocateVoices(Tag tag, Object impl, int voices, int drumVoices) {
        // Do nothing
        return false;
    }

    @MethodHookFor(
            override = false,
            method = "com/sun/media/sound/HeadspaceMixer.nSetMixerFormat(III)Z",
            jre = {
                    JREInfo.ANY_4
            },
            os = {
                    OSInfo.LINUX,
                    OSInfo.SOLARIS
            }
    )
    public static boolean nSetMixerFormat(Tag tag, Object impl, int value1, int value2, int value3) {
        // Do nothing
        return false;
    }

    /**
     * Seven int parameters line up with the IIIIIII descriptor; the body is empty, so the declared
     * LineUnavailableException never arises.
     */
    @MethodHookFor(
            override = false,
            method = "com/sun/media/sound/HeadspaceMixer.nOpenMixer(IIIIIII)V",
            jre = {
                    JREInfo.ANY_4
            },
            os = {
                    OSInfo.LINUX,
                    OSInfo.SOLARIS
            }
    )
    public static void nOpenMixer(Tag tag, Object impl, int value1, int value2, int value3, int value4, int value5, int value6, int value7) throws LineUnavailableException {
        // Do nothing
    }

    /**
     * Stopping does nothing here, and the start hook that follows returns false for any stream id.
     */
    @MethodHookFor(
            override = false,
            method = "com/sun/media/sound/HeadspaceMixer.nStopLinkedStreams(J)V",
            jre = {
                    JREInfo.ANY_4
            },
            os = {
                    OSInfo.LINUX,
                    OSInfo.SOLARIS
            }
    )
    public static void nStopLinkedStreams(Tag tag, Object impl, long stream) {
        // Do nothing
    }

    @MethodHookFor(
            override = false,
            method = "com/sun/media/sound/HeadspaceMixer.nStartLinkedStreams(J)Z",
            jre = {
                JREInfo.ANY_4
            },
            os = {
                    OSInfo.LINUX,
                    OSInfo.SOLARIS
            }
    )
    public static boolean nStartLinkedStreams(Tag tag, Object impl, long stream) {
        // Do nothing
        return false;
    }

    /**
     * Returns -1 for any ids array, including null or empty, since the array is never read.
     */
    @MethodHookFor(
            override = false,
            method = "com/sun/media/sound/HeadspaceMixer.nCreateLinkedStreams([J)J",
            jre = {
                    JREInfo.ANY_4
            },
            os = {
                    OSInfo.LINUX,
                    OSInfo.SOLARIS
            }
    )
    public static long nCreateLinkedStreams(Tag tag, Object impl, long[] ids) {
        // Do nothing
        return -1;
    }

    /**
     * nGetCpuLoad, nGetLevel and nGetPosition return -1 whatever the mixer state; for the float
     * returns the int literal -1 widens to -1.0f.
     */
    @MethodHookFor(
            override = false,
            method = "com/sun/media/sound/HeadspaceMixer.nGetCpuLoad()F",
            jre = {
                    JREInfo.ANY_4
            },
            os = {
                    OSInfo.LINUX,
                    OSInfo.SOLARIS
            }
    )
    public static float nGetCpuLoad(Tag tag, Object impl) {
        // Do nothing
        return -1;
    }

    @MethodHookFor(
            override = false,
            method = "com/sun/media/sound/HeadspaceMixer.nGetLevel()F",
            jre = {
                    JREInfo.ANY_4
            },
            os = {
                    OSInfo.LINUX,
                    OSInfo.SOLARIS
            }
    )
    public static float nGetLevel(Tag tag, Object impl) {
        // Do nothing
        return -1;
    }

    @MethodHookFor(
            override = false,
            method = "com/sun/media/sound/HeadspaceMixer.nGetPosition()J",
            jre = {
                    JREInfo.ANY_4
            },
            os = {
                    OSInfo.LINUX,
                    OSInfo.SOLARIS
            }
    )
    public static long nGetPosition(Tag tag, Object impl) {
        // Do nothing
        return -1;
    }

    /**
     * nSetReverb, nGetDefaultBufferSize and nGetTotalVoices take a Class rather than an Object as
     * second parameter, unlike the hooks above, and all three return -1.
     */
    @MethodHookFor(
            override = false,
            method = "com/sun/media/sound/HeadspaceMixer.nSetReverb(I)I",
            jre = {
                    JREInfo.ANY_4
            },
            os = {
                    OSInfo.LINUX,
                    OSInfo.SOLARIS
            }
    )
    public static int nSetReverb(Tag tag, Class<?> ignore, int reverb) {
        // Do nothing
        return -1;
    }

    @MethodHookFor(
            override = false,
            method = "com/sun/media/sound/HeadspaceMixer.nGetDefaultBufferSize()I",
            jre = {
                    JREInfo.ANY_4
            },
            os = {
                    OSInfo.LINUX,
                    OSInfo.SOLARIS
            }
    )
    public static int nGetDefaultBufferSize(Tag tag, Class<?> ignore) {
        // Do nothing
        return -1;
    }

    @MethodHookFor(
            override = false,
            method = "com/sun/media/sound/HeadspaceMixer.nGetTotalVoices()I",
            jre = {
                    JREInfo.ANY_4
            },
            os = {
                    OSInfo.LINUX,
                    OSInfo.SOLARIS
            }
    )
    public static int nGetTotalVoices(Tag tag, Class<?> ignore) {
        // Do nothing
        return -1;
    }

    /**
     * Both HeadspaceSoundbank.initialize overloads leave the stream or path untouched; Java tells
     * them apart from VM.initialize above by their parameter lists.
     */
    @MethodHookFor(
            override = false,
            method = "com/sun/media/sound/HeadspaceSoundbank.initialize(Ljava/io/InputStream;)V",
            jre = {
                    JREInfo.ANY_4
            },
            os = {
                    OSInfo.LINUX,
                    OSInfo.SOLARIS
            }
    )
    public static void initialize(Tag tag, Object impl, InputStream inStream) throws IOException {
    }

    @MethodHookFor(
            override = false,
            method = "com/sun/media/sound/HeadspaceSoundbank.initialize(Ljava/lang/String;)V",
            jre = {
                    JREInfo.ANY_4
            },
            os = {
                    OSInfo.LINUX,
                    OSInfo.SOLARIS
            }
    )
    public static void initialize(Tag tag, Object impl, String path) {
        // Do nothing
    }

    /**
     * MixerSequencer.implClose becomes a no-op for ANY_4 on LINUX and SOLARIS.
     */
    @MethodHookFor(
            override = false,
            method = "com/sun/media/sound/MixerSequencer.implClose()V",
            jre = {
                    JREInfo.ANY_4
            },
            os = {
                    OSInfo.LINUX,
                    OSInfo.SOLARIS
            }
    )
    public static void MixerSequencer_implClose(Tag tag, Object impl) {
        // Do nothing
    }

    /**
     * Listed for ORACLE_8 only; the null result goes straight back to whatever called
     * URLClassPath.getLookupCacheURLs.
     */
    @MethodHookFor(
            override = false,
            method = "sun/misc/URLClassPath.getLookupCacheURLs(Ljava/lang/ClassLoader;)[Ljava/net/URL;",
            jre = {
                    JREInfo.ORACLE_8
            },
            os = {
                    OSInfo.LINUX,
                    OSInfo.SOLARIS,
                    OSInfo.WINDOWS
            }
    )
    public static URL[] getLookupCacheURLs(Tag tag, Class<?> ignore, ClassLoader loader) {
        // No lookup cache is provided
        return null;
    }
}
