package valvirel.handle.awt;

import sylara.unsafe.Inaccessible;

import java.util.IdentityHashMap;

import valvirel.host.awt.font.CompositeFontBackend;
import valvirel.host.awt.font.Font2DBackend;
import valvirel.host.awt.font.FontManagerBackend;
import valvirel.host.awt.font.PhysicalFontBackend;

import sun.font.CompositeFont;
import sun.font.Font2D;
import sun.font.GuestPhysicalFont;
import sun.font.SunFontManager;

/**
 * Java 5+ font traps: fonts are looked up by the host font manager and handed to the guest as
 * guest fonts over the host font's backend, one guest font per backend.
 */
@Inaccessible
public class AwtSysNativeTrapsJava5Plus {

	private static final IdentityHashMap<Font2DBackend, Font2D> GUEST_FONTS = new IdentityHashMap<Font2DBackend, Font2D>();

	/**
	 * A physical host font becomes a GuestPhysicalFont; a composite one becomes a guest
	 * CompositeFont over the same component names, whose components are found through this lookup
	 * in turn. Null when the host finds no font.
	 */
	public static Font2D findFont2D(String name, int style, int fallback) {
		Font2DBackend backend = FontManagerBackend.findFont2D(name, style, fallback);
		if (backend == null) {
			return null;
		}
		synchronized (GUEST_FONTS) {
			Font2D font = GUEST_FONTS.get(backend);
			if (font == null) {
				if (backend.type == Font2DBackend.FontType.COMPOSITE) {
					CompositeFontBackend composite = (CompositeFontBackend) backend;
					font = new CompositeFont(composite.getName(), composite.getCompFileNames(), composite.getCompNames(),
							composite.getMetricsSlotCnt(), composite.getExclRanges(), composite.getMaxIndexes(), false,
							SunFontManager.getInstance());
				} else {
					font = new GuestPhysicalFont((PhysicalFontBackend) backend);
				}
				GUEST_FONTS.put(backend, font);
			}
			return font;
		}
	}
}
