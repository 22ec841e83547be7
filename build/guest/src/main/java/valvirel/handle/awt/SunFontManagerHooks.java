/*
 * Hooks SunFontManager in the guest: its static initializer hook loads the font native library and
 * fills the no-Type1 flag and the JRE library and font directory fields, the first
 * initCompositeFonts call is skipped, loadFonts and loadFontFiles are hooked with empty bodies,
 * and findFont2D is answered by AwtSysNativeTrapsJava5Plus.
 */
package valvirel.handle.awt;

import sylara.unsafe.Inaccessible;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.ReturnAction;
import valvirel.core.recompiler.Tag;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;

@Inaccessible
public class SunFontManagerHooks {
	/**
	 * Set by the first initCompositeFonts call and never cleared, so only that one call is
	 * skipped.
	 */
	private static boolean isInitCompositeFonts = false;

	@MethodHookFor(override = false, method = "sun/font/SunFontManager.<clinit>()V")
	public static void clinit(Tag tag, Class<?> clazz) {
		// Property reads and the native library load run inside doPrivileged so security manager
		// checks see this code's own permissions.
		AccessController.doPrivileged(new PrivilegedAction() {
			@Override
			public Object run() {
				new MethodAccess(BuiltInSelfTest.AWT, "sun/font/FontManagerNativeLibrary.load()V").invokeStatic();

				FieldAccess noType1Font = new FieldAccess(BuiltInSelfTest.AWT, "sun/font/SunFontManager.noType1Font");
				// True only when the property equals "true" exactly; an absent property or any
				// other value gives false.
				noType1Font.setBoolean(null, "true".equals(System.getProperty("sun.java2d.noType1Font")));

				@SuppressWarnings("unchecked")
				FieldAccess<String> jreLibDirName = new FieldAccess(BuiltInSelfTest.AWT,"sun/font/SunFontManager.jreLibDirName");
				// With java.home /opt/jre and '/' as separator this yields /opt/jre/lib, and the
				// fonts directory below becomes /opt/jre/lib/fonts; a missing java.home gives
				// /lib.
				jreLibDirName.setString(null, System.getProperty("java.home", "") + File.separator + "lib");

				@SuppressWarnings("unchecked")
				FieldAccess<String> jreFontDirName = new FieldAccess(BuiltInSelfTest.AWT, "sun/font/SunFontManager.jreFontDirName");
				// Built from the value just written, so jreLibDirName has to be set before this
				// line.
				jreFontDirName.setString(null, jreLibDirName.getString(null) + File.separator + "fonts");

				@SuppressWarnings("unchecked")
				FieldAccess<String> lucidaFileName = new FieldAccess(BuiltInSelfTest.AWT, "sun/font/FontUtilities.LUCIDA_FILE_NAME");
				new File(jreFontDirName.getString(null) + File.separator + lucidaFileName.getString(null));
				return null; // nothing to return
			}
		});
	}

	// Skips only the first call to initCompositeFonts
	@EnterHookFor(override = false, method = "sun/font/SunFontManager.initCompositeFonts(Lsun/awt/FontConfiguration;Ljava/util/concurrent/ConcurrentHashMap;)V")
	public static Action initCompositeFonts(Tag tag, Object self, Object fontConfig, Object altNameCache) {
		// First call: the flag turns true and RETURN_VOID returns before the hooked body runs;
		// every later call gets NOP and the hooked body runs normally.
		if (!isInitCompositeFonts) {
			isInitCompositeFonts = true;
			return ReturnAction.RETURN_VOID;
		}
		return Action.NOP;
	}

	@MethodHookFor(override = false, method = "sun/font/SunFontManager.loadFonts()V")
	public static void loadFonts(Tag tag, Object self) {
		// intentionally does nothing
	}

	@MethodHookFor(override = false, method = "sun/font/SunFontManager.loadFontFiles()V")
	public static void loadFontFiles(Tag tag, Object self) {
		// intentionally does nothing
	}

	@MethodHookFor(override = false, method = "sun/font/SunFontManager.findFont2D(Ljava/lang/String;II)Lsun/font/Font2D;")
	public static Object findFont2D(Tag tag, Object self, String name, int style, int fallback) {
		// The SunFontManager instance plays no part; the lookup depends only on name, style and
		// fallback.
		return AwtSysNativeTrapsJava5Plus.findFont2D(name, style, fallback);
	}
}
