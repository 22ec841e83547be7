package valvirel.host.awt.font;

import sylara.unsafe.Inaccessible;

import java.util.IdentityHashMap;

import sun.font.CompositeFont;
import sun.font.Font2D;
import sun.font.PhysicalFont;
import sun.font.StrikeCache;
import sun.font.SunFontManager;

/**
 * The host font manager behind the guest one: font preferences, the font path, the default
 * platform font, the native glyph cache layout and the lookup of fonts by name. Guest fonts draw
 * their glyphs through host strikes, so the glyph cache layout the guest reads is the host's.
 */
@Inaccessible
public final class FontManagerBackend {

    private final SunFontManager hostManager;

    /**
     * One backend per host font, so a guest font found twice wraps the same backend.
     */
    private static final IdentityHashMap<Font2D, Font2DBackend> FONT_BACKENDS =
            new IdentityHashMap<Font2D, Font2DBackend>();

    private FontManagerBackend(SunFontManager hostManager) {
        this.hostManager = hostManager;
    }

    public static FontManagerBackend attachToGuest() {
        return new FontManagerBackend(SunFontManager.getInstance());
    }

    public void preferLocaleFonts() {
        hostManager.preferLocaleFonts();
    }

    public void preferProportionalFonts() {
        hostManager.preferProportionalFonts();
    }

    public String getFontPath(boolean noType1Fonts) {
        return PrivilegedAccessor.getFontPath(hostManager, noType1Fonts);
    }

    /**
     * The name and file of the host's default platform font.
     */
    public static String[] getDefaultPlatformFont() {
        return PrivilegedAccessor.getDefaultPlatformFont(SunFontManager.getInstance());
    }

    /**
     * Fills infoArray with the layout of the host's native glyph cache entries.
     */
    public static void getGlyphCacheDescription(long[] infoArray) {
        PrivilegedAccessor.getGlyphCacheDescription(infoArray);
    }

    /**
     * The backend of the host font found under this name, or null when the host finds none or
     * finds one that is neither composite nor physical.
     */
    public static Font2DBackend findFont2D(String name, int style, int fallback) {
        Font2D hostFont = SunFontManager.getInstance().findFont2D(name, style, fallback);
        if (hostFont == null) {
            return null;
        }
        synchronized (FONT_BACKENDS) {
            Font2DBackend backend = FONT_BACKENDS.get(hostFont);
            if (backend == null) {
                if (hostFont instanceof CompositeFont) {
                    backend = new CompositeFontBackend((CompositeFont) hostFont, null);
                } else if (hostFont instanceof PhysicalFont) {
                    backend = new PhysicalFontBackend((PhysicalFont) hostFont, null);
                } else {
                    return null;
                }
                FONT_BACKENDS.put(hostFont, backend);
            }
            return backend;
        }
    }

    /**
     * Holds the calls into protected and package members of the host font classes.
     */
    static final class PrivilegedAccessor
            extends sylara.unsafe.PrivilegedAccessor {

        static String getFontPath(SunFontManager manager, boolean noType1Fonts) {
            return manager.getFontPath(noType1Fonts);
        }

        static String[] getDefaultPlatformFont(SunFontManager manager) {
            return manager.getDefaultPlatformFont();
        }

        static void getGlyphCacheDescription(long[] infoArray) {
            StrikeCache.getGlyphCacheDescription(infoArray);
        }
    }
}
