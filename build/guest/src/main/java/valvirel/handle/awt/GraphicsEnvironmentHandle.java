/*
 * Provides the guest's AWT GraphicsEnvironment by passing screen, geometry and font-name queries
 * to a host GraphicsEnvironmentBackend. The constructor attaches that backend once, and the other
 * methods read attachedBackend directly, so they rely on an instance having been built first.
 * Device, center-point and window-bounds queries are gated by the headless flag in
 * GuestToolkitJava4 and throw HeadlessException when it is set. Font state lives in the JRE's
 * font-manager object, which is SunFontManager on Java 7+ and this environment otherwise.
 * getFontImpl() picks that object, and the reflective constructor and field handles are resolved
 * against the same type so that they match it.
 */
package valvirel.handle.awt;

import sylara.unsafe.Inaccessible;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Locale;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.env.KeepClass;
import valvirel.core.env.KeepClassMember;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.host.awt.GraphicsDeviceBackend;
import valvirel.host.awt.GraphicsEnvironmentBackend;
import valvirel.host.jvc.BootInfo;

import sun.awt.FontConfiguration;
import sun.java2d.SunGraphicsEnvironment;

@KeepClass
public final class GraphicsEnvironmentHandle
extends SunGraphicsEnvironment {
    /**
     * Reflective handle on the platform FontConfiguration constructor whose only parameter is the
     * font-manager object; createFontConfiguration() calls it.
     */
    private static ConstructorAccess<FontConfiguration>
            FONT_CONFIGURATION_CONSTRUCTOR;

    /**
     * The same constructor with two extra boolean parameters (the "ZZ" in the descriptor), which
     * carry the locale and proportional-font preferences.
     */
    private static ConstructorAccess<FontConfiguration>
            FONT_CONFIGURATION_WITH_OPTIONS_CONSTRUCTOR;

    static {
        // The first constructor parameter type must be the class that holds font state in the
        // running JRE; getFontImpl() later supplies an instance of that same type.
        String fontImpl;
        if (BootInfo.getJRE().isJava7Plus()) {
            fontImpl = "Lsun/font/SunFontManager;";
        } else {
            fontImpl = "Lsun/java2d/SunGraphicsEnvironment;";
        }
        // Windows hosts use WFontConfiguration and every other host uses MFontConfiguration; for
        // example, Java 8 on Linux yields
        // "sun/awt/motif/MFontConfiguration.<init>(Lsun/font/SunFontManager;ZZ)V" for the options
        // variant.
        if (OSInfo.getHostInfo().isCompatible(OSInfo.WINDOWS)) {
            FONT_CONFIGURATION_CONSTRUCTOR =
                    new ConstructorAccess<FontConfiguration>(
                            BuiltInSelfTest.AWT,
                            "sun/awt/windows/WFontConfiguration." +
                            "<init>(" + fontImpl + ")V"
                    );
            FONT_CONFIGURATION_WITH_OPTIONS_CONSTRUCTOR =
                    new ConstructorAccess<FontConfiguration>(
                            BuiltInSelfTest.AWT,
                            "sun/awt/windows/WFontConfiguration." +
                            "<init>(" + fontImpl + "ZZ)V"
                    );
        } else {
            FONT_CONFIGURATION_CONSTRUCTOR =
                    new ConstructorAccess<FontConfiguration>(
                            BuiltInSelfTest.AWT,
                            "sun/awt/motif/MFontConfiguration." +
                            "<init>(" + fontImpl + ")V"
                    );
            FONT_CONFIGURATION_WITH_OPTIONS_CONSTRUCTOR =
                    new ConstructorAccess<FontConfiguration>(
                            BuiltInSelfTest.AWT,
                            "sun/awt/motif/MFontConfiguration." +
                            "<init>(" + fontImpl + "ZZ)V"
                    );
        }
    }

    /**
     * Constructing the environment is what attaches the host backend that the instance methods
     * below dereference without a null check.
     */
    public GraphicsEnvironmentHandle() {
        getGraphicsEnvironmentBackend();
    }

    /**
     * Written once under the class lock and read without it; volatile makes the unlocked fast path
     * see a fully published backend.
     */
    @Inaccessible
    static volatile GraphicsEnvironmentBackend attachedBackend;

    /**
     * Double-checked locking: the first caller attaches the backend and installs the AWT native
     * traps before publishing it, so any thread that reads a non-null backend also sees the traps
     * installed.
     */
    static GraphicsEnvironmentBackend getGraphicsEnvironmentBackend() {
        GraphicsEnvironmentBackend backend;
        if ((backend = attachedBackend) != null) {
            return backend;
        }
        synchronized (GraphicsEnvironmentHandle.class) {
            backend = attachedBackend;
            if (backend == null) {
                backend = GraphicsEnvironmentBackend.attachToPrime();

                // Runs before the volatile write below, so no thread can take the fast path before
                // the hooks are in place.
                AwtSysNativeTraps.initClass(); // hook AWT's C-code
                attachedBackend = backend;
            }
        }
        return backend;
    }

    @KeepClassMember
    public boolean isHeadlessInstance() {
        return GuestToolkitJava4.headless;
    }

    @KeepClassMember
    public GraphicsDevice [] getScreenDevices() throws HeadlessException {
        // After the first call, the fast path hands back the shared cached array itself rather
        // than a copy.
        if (!GuestToolkitJava4.headless) {
            GraphicsDevice [] devices;
            if ((devices = allDevices) != null) {
                return devices;
            }
            initDevices();
            return allDevices;
        } else {
            throw new HeadlessException();
        }
    }
    
    /**
     * Static and synchronized, so the backend's devices are wrapped only once even when several
     * threads race here. If more than one backend reports itself as default, the last one wins; if
     * none does, defaultDevice stays null.
     */
    private static synchronized void initDevices() {
        if (allDevices == null) {
            GraphicsDeviceBackend [] backends =
                    attachedBackend.getScreenDevices();
            
            GraphicsDeviceHandle [] handles =
                    new GraphicsDeviceHandle[backends.length];
            
            // handles[i] wraps backends[i], so both arrays keep the host's device order.
            for (int i = 0, count = backends.length; i < count; ++ i) {
                handles[i] = new GraphicsDeviceHandle(
                        backends[i]
                );
                if (backends[i].isDefaultDevice()) {
                    defaultDevice = handles[i];
                }
            }
            
            // atomic assignment of 'allDevices'
            allDevices = handles;
        }
    }

    /**
     * Set inside initDevices() before allDevices is published.
     */
    @Inaccessible
    private static volatile GraphicsDevice defaultDevice;
    
    @KeepClassMember
    public GraphicsDevice getDefaultScreenDevice()
    throws HeadlessException {
        if (!GuestToolkitJava4.headless) {
            GraphicsDevice device;
            // If no device was marked default, this check fails on every call, initDevices()
            // returns without doing anything, and null is returned.
            if ((device = defaultDevice) != null) {
                return device;
            }
            initDevices();
            return defaultDevice;
        } else {
            throw new HeadlessException();
        }
    }

    /**
     * Null until initDevices() publishes a fully filled array, so a non-null value is always
     * complete.
     */
    @Inaccessible
    private static volatile GraphicsDevice [] allDevices;

    @KeepClassMember
    public Graphics2D createGraphics(BufferedImage img) {
        Class clazz = img.getClass();
        // A null class loader means the image class came from the bootstrap loader, which is the
        // JDK's own BufferedImage. Any other loader marks a user subclass, which is logged but
        // still converted.
        if (clazz.getClassLoader() != null) {
            VMLog.warn(
                    LogCategory.AWT,
                    "GraphicsEnvironmentHandle.createGraphics(" +
                            "BufferedImage) called with a user-subclasses " +
                            "BufferedImage, incorrect behaviour may result." +
                            " Impl class is=" + img.getClass()
            );
        }
        return GuestImageConverters.createGraphics(img);
    }

    @KeepClassMember
    public String[] getInstalledFontFamilyNames(Locale requestedLocale) {
        // The backend takes the locale as separate language, country and variant strings rather
        // than as a Locale object.
        return attachedBackend.getInstalledFontFamilyNames(
                requestedLocale.getLanguage(),
                requestedLocale.getCountry(),
                requestedLocale.getVariant()
        );
    }

    private Object getFontImpl() { // font manager holding the font state:
        // SunFontManager on Java 7+, otherwise this environment
        if (BootInfo.getJRE().isJava7Plus()) {
            // The getInstance() handle is resolved on the first call and reused after that.
            if (sunFontManager == null) {
                sunFontManager = new MethodAccess(
                        BuiltInSelfTest.AWT,
                        "sun/font/SunFontManager.getInstance()" +
                        "Lsun/font/SunFontManager;"
                );
            }
            // If getInstance() cannot be resolved, this environment is returned even on Java 7+.
            if (sunFontManager.isSupported()) {
                return sunFontManager.invoke(null);
            }
        }
        return this;
    }

    private static MethodAccess sunFontManager;

    /**
     * Filled lazily by allFonts(); the getAllFonts(Object) and setAllFonts helpers reach the field
     * only through that method.
     */
    private static FieldAccess allFonts;

    @KeepClassMember
    public Font[] getAllFonts() {
        // A null value in the font manager's allFonts field means no font list has been stored
        // yet.
        Font[] fonts = getAllFonts(getFontImpl());
        if (fonts == null) {
            // Install AWT fonts and make a copy.
            try {
                // Each row is a name, a style and a size; for example {"Dialog", 0, 12} becomes
                // new Font("Dialog", Font.PLAIN, 12).
                Object[][] raw = attachedBackend.getAllFonts();
                fonts = new Font[raw.length];
                for (int i = 0; i < fonts.length; i++) {
                    String name = (String) raw[i][0];
                    int style = (Integer) raw[i][1];
                    int size = (Integer) raw[i][2];
                    fonts[i] = new Font(name, style, size);
                }
                // Storing the array in the font manager's field lets later calls return it without
                // asking the backend again.
                setAllFonts(getFontImpl(), fonts);
            } catch (Throwable t) {
                // On any failure an empty array is cached, so later calls return an empty result
                // instead of retrying.
                t.printStackTrace();
                VMLog.__assert(false, t);
                fonts = new Font[0];
                setAllFonts(getFontImpl(), fonts);
            }
        }
        // Callers get a copy, so changing the result cannot alter the cached array.
        return fonts.clone();
    }

    @KeepClassMember
    public String[] getAvailableFontFamilyNames() {
        return attachedBackend.getAvailableFontFamilyNames();
    }

    @KeepClassMember
    public String[] getAvailableFontFamilyNames(Locale local) {
        // A null locale falls back to the backend's default family names.
        if (local == null) {
            return getAvailableFontFamilyNames();
        }
        return attachedBackend.getAvailableFontFamilyNames(
                local.getLanguage(),
                local.getCountry(),
                local.getVariant()
        );
    }

    @KeepClassMember
    public boolean registerFont(Font font) {
        VMLog.__assert(false, "this method is now implemented in " +
                "AwtSysNativeTraps");
        return false;
    }

    @KeepClassMember
    @Override
    public void preferLocaleFonts() {
        // The body only calls super; overriding lets the method carry @KeepClassMember.
        super.preferLocaleFonts();
    }

    @KeepClassMember
    @Override
    public void preferProportionalFonts() {
        super.preferProportionalFonts();
    }

    @KeepClassMember
    public Point getCenterPoint() throws HeadlessException {
        // Headless mode throws here instead of asking the backend.
        if (!GuestToolkitJava4.headless) {
            return attachedBackend.getCenterPoint();
        }
        throw new HeadlessException();
    }

    @KeepClassMember
    public Rectangle getMaximumWindowBounds() throws HeadlessException {
        if (!GuestToolkitJava4.headless) {
            return attachedBackend.getMaximumWindowBounds();
        }
        throw new HeadlessException();
    }

    public int getNumScreens() {
        VMLog.__assert(false, "not implemented yet");
        return 1;
    }

    public GraphicsDevice makeScreenDevice(int screennum) {
        VMLog.__assert(false, "not implemented yet");
        return null;
    }

    @KeepClassMember
    protected FontConfiguration createFontConfiguration() {
        // Passes the object from getFontImpl(), whose type matches the descriptor chosen in the
        // static initializer.
        return FONT_CONFIGURATION_CONSTRUCTOR.newInstance(
                new Object[]{getFontImpl()}
        );
    }

    @KeepClassMember
    public FontConfiguration createFontConfiguration(
            boolean preferLocaleFonts, boolean preferPropFonts
    ) {
        // The two booleans are boxed into the argument array in the order given by the "ZZ"
        // descriptor.
        return FONT_CONFIGURATION_WITH_OPTIONS_CONSTRUCTOR.newInstance(
                new Object[]{
                        getFontImpl(),
                        preferLocaleFonts,
                        preferPropFonts
                }
        );
    }

    /**
     * Always reports the display as not local.
     */
    public boolean isDisplayLocal() {
        return false;
    }

    // Lazily resolved 'allFonts' field of the JRE's font manager class.
    private static FieldAccess allFonts() {
        // Resolved once, against the same class that getFontImpl() returns an instance of for this
        // JRE.
        if (allFonts == null) {
            String clazz;
            if (BootInfo.getJRE().isJava7Plus()) {
                clazz = "sun/font/SunFontManager";
            } else {
                clazz = "sun/java2d/SunGraphicsEnvironment";
            }
            allFonts = new FieldAccess(BuiltInSelfTest.AWT,
                    clazz + ".allFonts");
            // When the field is unsupported, the AWT self-test fails only if it is enabled;
            // otherwise the handle is still cached and returned.
            if (!allFonts.isSupported()) {
                BuiltInSelfTest.AWT.failIfEnabled(
                        "'" + clazz + ".allFonts' is unsupported"
                );
            }
        }
        return allFonts;
    }

    private static Font[] getAllFonts(Object env) {
        // env is the object returned by getFontImpl(), and its allFonts field is read.
        return (Font[]) allFonts().getObject(env);
    }

    private static void setAllFonts(Object env, Font[] fonts) {
        allFonts().setObject(env, fonts);
    }
}
