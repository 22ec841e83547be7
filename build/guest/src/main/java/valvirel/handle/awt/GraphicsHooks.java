/*
 * Prepares the guest's graphics hooks when the class initializes, by running
 * ClassBackend.initializeClassForGuest on a set of hook classes. Some of these classes are used on
 * every JRE, others only on certain Java generations, and the PCMM hooks only when neither Kodak
 * CMM class can be resolved. Classes whose names come from ProGuardNames are found by name through
 * ObjectAccess instead of by class literal. The class also declares hooks of its own on the static
 * initializers of several AWT geometry, paint and image classes and on DelegatingShape, each
 * returning Action.NOP, plus an empty hook on the SunGraphicsEnvironment constructor.
 */
package valvirel.handle.awt;

import valvirel.core.env.ProGuardNames;
import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.core.utils.ObjectAccess;
import valvirel.host.jvc.BootInfo;
import valvirel.host.lang.ClassBackend;

/**
 * Holds no state; all of its work runs in the static initializer below and in the annotated hook
 * methods.
 */
public final class GraphicsHooks {
    static {
        // Reused for each class that is looked up by name; it stays null when no such lookup
        // happens.
        Class clazz = null;
        // ProGuardNames gives a dotted class name, and replace('.', '/') turns it into the
        // slash-separated internal form that ObjectAccess resolves.
        if (BootInfo.getJRE().isJava4()) {
            // JAVA4
            clazz = new ObjectAccess(
                    ProGuardNames
                            .valvirel_handle_awt_FontHooksJava4
                            .replace('.', '/')
            ).getType();
            ClassBackend.initializeClassForGuest(clazz);
        }
        // Hook classes referenced by class literal are initialized on every JRE.
        ClassBackend.initializeClassForGuest(TextLayoutHooks.class);
        // The Java 6+ text-layout hooks are added on top of TextLayoutHooks, which was initialized
        // just above.
        if (BootInfo.getJRE().isJava6Plus()) {
            clazz = new ObjectAccess(
                    ProGuardNames
                            .valvirel_handle_awt_TextLayoutHooksJava6Plus
                            .replace('.', '/')
            ).getType();
            ClassBackend.initializeClassForGuest(clazz);
        }
        ClassBackend.initializeClassForGuest(CharToGlyphMapperHooks.class);
        ClassBackend.initializeClassForGuest(TextMeasurerHooks.class);

        ClassBackend.initializeClassForGuest(BufferedImageHooks.class);

        ClassBackend.initializeClassForGuest(ImageIconHooks.class);

        ClassBackend.initializeClassForGuest(BufImgSurfaceData.class);

        // The Kodak hooks are initialized on every JRE, while the PCMM set depends on the check
        // that follows.
        initKodakCMSHooks();

        // PCMM hooks only when neither Kodak CMM class is present
        if (!new ObjectAccess("sun/java2d/cmm/kcms/CMM").isSupported() &&
                !new ObjectAccess("sun/awt/color/CMM").isSupported()) {
            initPCMMHooks();
        }
        
        // GraphicsEnvironmentHandle also calls this initClass() when it first attaches its
        // backend, so whichever path runs first triggers it.
        AwtSysNativeTraps.initClass();

        // On Java 5+, two more name-resolved classes are initialized: the Java 5+ native traps and
        // the SunFontManager hooks.
        if (BootInfo.getJRE().isJava5Plus()) {
            clazz = new ObjectAccess(
                    ProGuardNames
                            .valvirel_handle_awt_AwtSysNativeTrapsJava5Plus
                            .replace('.', '/')
            ).getType();
            ClassBackend.initializeClassForGuest(clazz);

            clazz = new ObjectAccess(
                    ProGuardNames
                            .valvirel_handle_awt_SunFontManagerHooks
                            .replace('.', '/')
            ).getType();
            ClassBackend.initializeClassForGuest(clazz);
        }
    }

    /**
     * Resolved by name from ProGuardNames like the other version-specific hook classes.
     */
    private static void initPCMMHooks() {
        Class clazz = new ObjectAccess(
                ProGuardNames
                        .valvirel_handle_awt_PCMMHooks
                        .replace('.', '/')
        ).getType();
        ClassBackend.initializeClassForGuest(clazz);
    }

    private static void initKodakCMSHooks() {
        ClassBackend.initializeClassForGuest(KodakCMSHooks.class);
    }

    // Enter hooks on class initializers, each answering Action.NOP.

    // JAVA4, JAVA5, JAVA6, JAVA7, JAVA8
    @EnterHookFor(
            override = false,
            method = "java/awt/BasicStroke.<clinit>()V",
            jre = {
                    JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6,
                    JREInfo.ORACLE_7, JREInfo.ORACLE_8
            }, os = {
                    OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS
            }
    )
    public static Action BasicStroke_clinit(Tag tag, Class<?> clazz) {
        // Neither tag nor clazz is read; this hook returns Action.NOP on every call.
        return Action.NOP;
    }

    // JAVA4, JAVA5, JAVA6, JAVA7, JAVA8
    @EnterHookFor(
            override = false,
            method = "java/awt/Color.<clinit>()V",
            jre = {
                    JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6,
                    JREInfo.ORACLE_7, JREInfo.ORACLE_8
            }, os = {
                    OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS
            }
    )
    public static Action Color_clinit(Tag tag, Class<?> clazz) {
        // Same form as the BasicStroke hook; among these initializer hooks, only the target
        // descriptor and the method name change.
        return Action.NOP;
    }

    // JAVA4, JAVA5, JAVA6, JAVA7, JAVA8
    @EnterHookFor(
            override = false,
            method = "java/awt/geom/AffineTransform.<clinit>()V",
            jre = {
                    JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6,
                    JREInfo.ORACLE_7, JREInfo.ORACLE_8
            }, os = {
                    OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS
            }
    )
    public static Action AffineTransform_clinit(Tag tag, Class<?> clazz) {
        return Action.NOP;
    }

    // JAVA4, JAVA5, JAVA6, JAVA7, JAVA8
    @EnterHookFor(
            override = false,
            method = "java/awt/geom/CubicCurve2D.<clinit>()V",
            jre = {
                    JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6,
                    JREInfo.ORACLE_7, JREInfo.ORACLE_8
            }, os = {
                    OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS
            }
    )
    public static Action CubicCurve2D_clinit(Tag tag, Class<?> clazz) {
        return Action.NOP;
    }

    // JAVA4, JAVA5, JAVA6, JAVA7, JAVA8
    @EnterHookFor(
            override = false,
            method = "java/awt/geom/Line2D.<clinit>()V",
            jre = {
                    JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6,
                    JREInfo.ORACLE_7, JREInfo.ORACLE_8
            }, os = {
                    OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS
            }
    )
    public static Action Line2D_clinit(Tag tag, Class<?> clazz) {
        return Action.NOP;
    }

    // JAVA4, JAVA5, JAVA6, JAVA7, JAVA8
    @EnterHookFor(
            override = false,
            method = "java/awt/geom/Path2D.<clinit>()V",
            jre = {
                    JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6,
                    JREInfo.ORACLE_7, JREInfo.ORACLE_8
            }, os = {
                    OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS
            }
    )
    public static Action Path2D_clinit(Tag tag, Class<?> clazz) {
        return Action.NOP;
    }

    // JAVA4, JAVA5, JAVA6, JAVA7, JAVA8
    @EnterHookFor(
            override = false,
            method = "java/awt/geom/Point2D.<clinit>()V",
            jre = {
                    JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6,
                    JREInfo.ORACLE_7, JREInfo.ORACLE_8
            }, os = {
                    OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS
            }
    )
    public static Action Poin2D_clinit(Tag tag, Class<?> clazz) {
        return Action.NOP;
    }

    // JAVA4, JAVA5, JAVA6, JAVA7, JAVA8
    @EnterHookFor(
            override = false,
            method = "java/awt/geom/QuadCurve2D.<clinit>()V",
            jre = {
                    JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6,
                    JREInfo.ORACLE_7, JREInfo.ORACLE_8
            }, os = {
                    OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS
            }
    )
    public static Action QuadCurve2D_clinit(Tag tag, Class<?> clazz) {
        return Action.NOP;
    }

    // JAVA4, JAVA5, JAVA6, JAVA7, JAVA8
    @EnterHookFor(
            override = false,
            method = "java/awt/geom/RectangularShape.<clinit>()V",
            jre = {
                    JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6,
                    JREInfo.ORACLE_7, JREInfo.ORACLE_8
            }, os = {
                    OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS
            }
    )
    public static Action RectangularShape_clinit(Tag tag, Class<?> clazz) {
        return Action.NOP;
    }

    // JAVA4, JAVA5, JAVA6, JAVA7, JAVA8
    @EnterHookFor(
            override = false,
            method = "java/awt/GradientPaint.<clinit>()V",
            jre = {
                    JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6,
                    JREInfo.ORACLE_7, JREInfo.ORACLE_8
            }, os = {
                    OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS
            }
    )
    public static Action GradientPaint_clinit(Tag tag, Class<?> clazz) {
        return Action.NOP;
    }

    // JAVA4, JAVA5, JAVA6, JAVA7, JAVA8
    @EnterHookFor(
            override = false,
            method = "java/awt/Polygon.<clinit>()V",
            jre = {
                    JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6,
                    JREInfo.ORACLE_7, JREInfo.ORACLE_8
            }, os = {
                    OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS
            }
    )
    public static Action Polygon_clinit(Tag tag, Class<?> clazz) {
        return Action.NOP;
    }

    // JAVA4, JAVA5, JAVA6, JAVA7, JAVA8
    @EnterHookFor(
            override = false,
            method = "java/awt/TexturePaint.<clinit>()V",
            jre = {
                    JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6,
                    JREInfo.ORACLE_7, JREInfo.ORACLE_8
            }, os = {
                    OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS
            }
    )
    public static Action TexturePaint_clinit(Tag tag, Class<?> clazz) {
        return Action.NOP;
    }

    // JAVA4, JAVA5, JAVA6, JAVA7, JAVA8
    @EnterHookFor(
            override = false,
            method = "java/awt/image/DataBuffer.<clinit>()V",
            jre = {
                    JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6,
                    JREInfo.ORACLE_7, JREInfo.ORACLE_8
            }, os = {
                    OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS
            }
    )
    public static Action DataBuffer_clinit(Tag tag, Class<?> clazz) {
        // The last of the hooks scoped to the listed Oracle JREs and to Linux, Solaris and
        // Windows.
        return Action.NOP;
    }

    @EnterHookFor(
            override = false,
            method = "sun/font/DelegatingShape.<clinit>()V"
    )
    public static Action DelegatingShape_clinit(Tag tag, Class<?> clazz) {
        // Unlike the hooks above, this one lists no jre or os values.
        return Action.NOP;
    }

    /**
     * A method hook rather than an enter hook; it receives the new instance as thisRef, and its
     * body does nothing with it.
     */
    @MethodHookFor(
            override = false,
            method = "sun/java2d/SunGraphicsEnvironment.<init>()V"
    )
    public static void SunGraphicsEnvironment_init(
            Tag tag, Object thisRef
    ) {
        // intentionally empty
    }
}
