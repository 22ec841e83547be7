/*
 * Translates AWT rendering hints between guest objects and the host side, where each key and value
 * travels as its constant name (for example "KEY_ANTIALIASING") and Integer values pass unchanged.
 * Four static lookup tables, filled once in the static initializer, hold both directions.
 * Constants that the running class library may lack are looked up reflectively and added to the
 * tables only when present. Host hint arrays are rebuilt into guest RenderingHints, with unknown
 * pairs logged and dropped. A guest FontRenderContext is built from a host context's transform and
 * text hints, using the object-hint constructor when available and otherwise reducing the hints to
 * booleans.
 */
package valvirel.handle.awt;

import sylara.unsafe.Inaccessible;

import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.DebugOptions;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.FieldAccess;
import valvirel.host.awt.HostRenderingHintsHelpers;

/**
 * Static-only helper whose state is the four tables below; in the shown code they are written only
 * during class initialization and are only read after that.
 */
@Inaccessible
public final class GuestRenderingHintsHelpers {

	private static final LogCategory LOG_CATEGORY = LogCategory.RENDERING_HINTS;
	/**
	 * Read once at class load, so logUnknownHint follows the debug setting in effect at that
	 * moment, not any later change.
	 */
	private static final boolean IS_DEBUG = DebugOptions.isDebug();

	/**
	 * Inverse pair of tables: every key added to one must be added to the other under the same
	 * name, or a key could be sent to the host but not recognised when it comes back.
	 */
	private static final HashMap<RenderingHints.Key, String> hintsKeyToString = new HashMap<RenderingHints.Key, String>();
	private static final HashMap<String, RenderingHints.Key> hintsStringToKey = new HashMap<String, RenderingHints.Key>();

	/**
	 * Inverse pair for hint values; Integer values are never stored here because getValueForHost
	 * and getValue pass them through untouched.
	 */
	private static final HashMap<Object, String> hintsValueToString = new HashMap<Object, String>();
	private static final HashMap<String, Object> hintsStringToValue = new HashMap<String, Object>();

	/**
	 * Optional constants resolved by name at runtime; each is read with getObject(null), as a
	 * static field, and only after isSupported() confirms it exists.
	 */
	private static final FieldAccess<RenderingHints.Key> KEY_TEXT_LCD_CONTRAST = new FieldAccess<RenderingHints.Key>(
            BuiltInSelfTest.AWT, "java/awt/RenderingHints.KEY_TEXT_LCD_CONTRAST");
	private static final FieldAccess<Object> VALUE_TEXT_ANTIALIAS_GASP = new FieldAccess<Object>(
            BuiltInSelfTest.AWT, "java/awt/RenderingHints.VALUE_TEXT_ANTIALIAS_GASP");
	private static final FieldAccess<Object> VALUE_TEXT_ANTIALIAS_LCD_HBGR = new FieldAccess<Object>(
            BuiltInSelfTest.AWT,
            "java/awt/RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HBGR");
	private static final FieldAccess<Object> VALUE_TEXT_ANTIALIAS_LCD_HRGB = new FieldAccess<Object>(
            BuiltInSelfTest.AWT,
            "java/awt/RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB");
	private static final FieldAccess<Object> VALUE_TEXT_ANTIALIAS_LCD_VBGR = new FieldAccess<Object>(
            BuiltInSelfTest.AWT, "java/awt/RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_VBGR");
	private static final FieldAccess<Object> VALUE_TEXT_ANTIALIAS_LCD_VRGB = new FieldAccess<Object>(
            BuiltInSelfTest.AWT, "java/awt/RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_VRGB");
	/**
	 * Constructor taking the transform plus the antialiasing and fractional-metrics hints as
	 * objects; newFontRenderContext uses it when present and otherwise falls back to the boolean
	 * constructor.
	 */
	private static final ConstructorAccess<FontRenderContext> FONTRENDERCONTEXT_CONSTRUCTOR = new ConstructorAccess<FontRenderContext>(
            BuiltInSelfTest.AWT,
            "java/awt/font/FontRenderContext.<init>(Ljava/awt/geom/AffineTransform;Ljava/lang/Object;Ljava/lang/Object;)V");

	static {
		// Each string is the exact constant name, which is the form the host receives for a key.
		hintsKeyToString.put(RenderingHints.KEY_ALPHA_INTERPOLATION,
				"KEY_ALPHA_INTERPOLATION");
		hintsKeyToString.put(RenderingHints.KEY_ANTIALIASING,
				"KEY_ANTIALIASING");
		hintsKeyToString.put(RenderingHints.KEY_COLOR_RENDERING,
				"KEY_COLOR_RENDERING");
		hintsKeyToString.put(RenderingHints.KEY_DITHERING, "KEY_DITHERING");
		hintsKeyToString.put(RenderingHints.KEY_FRACTIONALMETRICS,
				"KEY_FRACTIONALMETRICS");
		hintsKeyToString.put(RenderingHints.KEY_INTERPOLATION,
				"KEY_INTERPOLATION");
		hintsKeyToString.put(RenderingHints.KEY_RENDERING, "KEY_RENDERING");
		hintsKeyToString.put(RenderingHints.KEY_STROKE_CONTROL,
				"KEY_STROKE_CONTROL");
		hintsKeyToString.put(RenderingHints.KEY_TEXT_ANTIALIASING,
				"KEY_TEXT_ANTIALIASING");
		// Without this field the LCD contrast key is absent from both key tables, so
		// isValidKeyAndValue rejects it and host entries naming it are logged and dropped.
		if (KEY_TEXT_LCD_CONTRAST.isSupported()) {
			hintsKeyToString.put(KEY_TEXT_LCD_CONTRAST.getObject(null),
					"KEY_TEXT_LCD_CONTRAST");
		}
		hintsStringToKey.put("KEY_ALPHA_INTERPOLATION",
				RenderingHints.KEY_ALPHA_INTERPOLATION);
		hintsStringToKey.put("KEY_ANTIALIASING",
				RenderingHints.KEY_ANTIALIASING);
		hintsStringToKey.put("KEY_COLOR_RENDERING",
				RenderingHints.KEY_COLOR_RENDERING);
		hintsStringToKey.put("KEY_DITHERING", RenderingHints.KEY_DITHERING);
		hintsStringToKey.put("KEY_FRACTIONALMETRICS",
				RenderingHints.KEY_FRACTIONALMETRICS);
		hintsStringToKey.put("KEY_INTERPOLATION",
				RenderingHints.KEY_INTERPOLATION);
		hintsStringToKey.put("KEY_RENDERING", RenderingHints.KEY_RENDERING);
		hintsStringToKey.put("KEY_STROKE_CONTROL",
				RenderingHints.KEY_STROKE_CONTROL);
		hintsStringToKey.put("KEY_TEXT_ANTIALIASING",
				RenderingHints.KEY_TEXT_ANTIALIASING);
		if (KEY_TEXT_LCD_CONTRAST.isSupported()) {
			hintsStringToKey.put("KEY_TEXT_LCD_CONTRAST",
					KEY_TEXT_LCD_CONTRAST.getObject(null));
		}

		// Value names sent to the host; every entry here needs a matching entry in
		// hintsStringToValue so getValue can map the host's answer back.
		hintsValueToString.put(RenderingHints.VALUE_ALPHA_INTERPOLATION_DEFAULT,
				"VALUE_ALPHA_INTERPOLATION_DEFAULT");
		hintsValueToString.put(RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY,
				"VALUE_ALPHA_INTERPOLATION_QUALITY");
		hintsValueToString.put(RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED,
				"VALUE_ALPHA_INTERPOLATION_SPEED");
		hintsValueToString.put(RenderingHints.VALUE_ANTIALIAS_DEFAULT,
				"VALUE_ANTIALIAS_DEFAULT");
		hintsValueToString.put(RenderingHints.VALUE_ANTIALIAS_OFF,
				"VALUE_ANTIALIAS_OFF");
		hintsValueToString
				.put(RenderingHints.VALUE_ANTIALIAS_ON, "VALUE_ANTIALIAS_ON");
		hintsValueToString.put(RenderingHints.VALUE_COLOR_RENDER_DEFAULT,
				"VALUE_COLOR_RENDER_DEFAULT");
		hintsValueToString.put(RenderingHints.VALUE_COLOR_RENDER_QUALITY,
				"VALUE_COLOR_RENDER_QUALITY");
		hintsValueToString.put(RenderingHints.VALUE_COLOR_RENDER_SPEED,
				"VALUE_COLOR_RENDER_SPEED");
		hintsValueToString.put(RenderingHints.VALUE_DITHER_DEFAULT,
				"VALUE_DITHER_DEFAULT");
		hintsValueToString.put(RenderingHints.VALUE_DITHER_DISABLE,
				"VALUE_DITHER_DISABLE");
		hintsValueToString
				.put(RenderingHints.VALUE_DITHER_ENABLE, "VALUE_DITHER_ENABLE");
		hintsValueToString.put(RenderingHints.VALUE_FRACTIONALMETRICS_DEFAULT,
				"VALUE_FRACTIONALMETRICS_DEFAULT");
		hintsValueToString.put(RenderingHints.VALUE_FRACTIONALMETRICS_OFF,
				"VALUE_FRACTIONALMETRICS_OFF");
		hintsValueToString.put(RenderingHints.VALUE_FRACTIONALMETRICS_ON,
				"VALUE_FRACTIONALMETRICS_ON");
		hintsValueToString.put(RenderingHints.VALUE_INTERPOLATION_BICUBIC,
				"VALUE_INTERPOLATION_BICUBIC");
		hintsValueToString.put(RenderingHints.VALUE_INTERPOLATION_BILINEAR,
				"VALUE_INTERPOLATION_BILINEAR");
		hintsValueToString.put(
				RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR,
				"VALUE_INTERPOLATION_NEAREST_NEIGHBOR");
		hintsValueToString.put(RenderingHints.VALUE_RENDER_DEFAULT,
				"VALUE_RENDER_DEFAULT");
		hintsValueToString.put(RenderingHints.VALUE_RENDER_QUALITY,
				"VALUE_RENDER_QUALITY");
		hintsValueToString.put(RenderingHints.VALUE_RENDER_SPEED,
				"VALUE_RENDER_SPEED");
		hintsValueToString.put(RenderingHints.VALUE_STROKE_DEFAULT,
				"VALUE_STROKE_DEFAULT");
		hintsValueToString.put(RenderingHints.VALUE_STROKE_NORMALIZE,
				"VALUE_STROKE_NORMALIZE");
		hintsValueToString
				.put(RenderingHints.VALUE_STROKE_PURE, "VALUE_STROKE_PURE");
		hintsValueToString.put(RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT,
				"VALUE_TEXT_ANTIALIAS_DEFAULT");
		hintsValueToString.put(RenderingHints.VALUE_TEXT_ANTIALIAS_OFF,
				"VALUE_TEXT_ANTIALIAS_OFF");
		hintsValueToString.put(RenderingHints.VALUE_TEXT_ANTIALIAS_ON,
				"VALUE_TEXT_ANTIALIAS_ON");

		// Optional text antialiasing values get the same isSupported guard as the LCD contrast
		// key; a missing one simply has no name.
		if (VALUE_TEXT_ANTIALIAS_GASP.isSupported()) {
			hintsValueToString.put(VALUE_TEXT_ANTIALIAS_GASP.getObject(null),
					"VALUE_TEXT_ANTIALIAS_GASP");
		}
		if (VALUE_TEXT_ANTIALIAS_LCD_HBGR.isSupported()) {
			hintsValueToString.put(VALUE_TEXT_ANTIALIAS_LCD_HBGR.getObject(null),
					"VALUE_TEXT_ANTIALIAS_LCD_HBGR");
		}
		if (VALUE_TEXT_ANTIALIAS_LCD_HRGB.isSupported()) {
			hintsValueToString.put(VALUE_TEXT_ANTIALIAS_LCD_HRGB.getObject(null),
					"VALUE_TEXT_ANTIALIAS_LCD_HRGB");
		}
		if (VALUE_TEXT_ANTIALIAS_LCD_VBGR.isSupported()) {
			hintsValueToString.put(VALUE_TEXT_ANTIALIAS_LCD_VBGR.getObject(null),
					"VALUE_TEXT_ANTIALIAS_LCD_VBGR");
		}
		if (VALUE_TEXT_ANTIALIAS_LCD_VRGB.isSupported()) {
			hintsValueToString.put(VALUE_TEXT_ANTIALIAS_LCD_VRGB.getObject(null),
					"VALUE_TEXT_ANTIALIAS_LCD_VRGB");
		}

		// Reverse of hintsValueToString; the strings must match those above exactly.
		hintsStringToValue.put("VALUE_ALPHA_INTERPOLATION_DEFAULT",
				RenderingHints.VALUE_ALPHA_INTERPOLATION_DEFAULT);
		hintsStringToValue.put("VALUE_ALPHA_INTERPOLATION_QUALITY",
				RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		hintsStringToValue.put("VALUE_ALPHA_INTERPOLATION_SPEED",
				RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
		hintsStringToValue.put("VALUE_ANTIALIAS_DEFAULT",
				RenderingHints.VALUE_ANTIALIAS_DEFAULT);
		hintsStringToValue.put("VALUE_ANTIALIAS_OFF",
				RenderingHints.VALUE_ANTIALIAS_OFF);
		hintsStringToValue.put("VALUE_ANTIALIAS_ON",
				RenderingHints.VALUE_ANTIALIAS_ON);
		hintsStringToValue.put("VALUE_COLOR_RENDER_DEFAULT",
				RenderingHints.VALUE_COLOR_RENDER_DEFAULT);
		hintsStringToValue.put("VALUE_COLOR_RENDER_QUALITY",
				RenderingHints.VALUE_COLOR_RENDER_QUALITY);
		hintsStringToValue.put("VALUE_COLOR_RENDER_SPEED",
				RenderingHints.VALUE_COLOR_RENDER_SPEED);
		hintsStringToValue
				.put("VALUE_DITHER_DEFAULT", RenderingHints.VALUE_DITHER_DEFAULT);
		hintsStringToValue.put("VALUE_DITHER_DISABLE",
				RenderingHints.VALUE_DITHER_DISABLE);
		hintsStringToValue.put("VALUE_DITHER_ENABLE",
				RenderingHints.VALUE_DITHER_ENABLE);
		hintsStringToValue.put("VALUE_FRACTIONALMETRICS_DEFAULT",
				RenderingHints.VALUE_FRACTIONALMETRICS_DEFAULT);
		hintsStringToValue.put("VALUE_FRACTIONALMETRICS_OFF",
				RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
		hintsStringToValue.put("VALUE_FRACTIONALMETRICS_ON",
				RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		hintsStringToValue.put("VALUE_INTERPOLATION_BICUBIC",
				RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		hintsStringToValue.put("VALUE_INTERPOLATION_BILINEAR",
				RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		hintsStringToValue.put("VALUE_INTERPOLATION_NEAREST_NEIGHBOR",
				RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		hintsStringToValue.put("VALUE_RENDER_DEFAULT",
				RenderingHints.VALUE_RENDER_DEFAULT);
		hintsStringToValue.put("VALUE_RENDER_QUALITY",
				RenderingHints.VALUE_RENDER_QUALITY);
		hintsStringToValue
				.put("VALUE_RENDER_SPEED", RenderingHints.VALUE_RENDER_SPEED);
		hintsStringToValue.put("VALUE_STROKE_DEFAULT",
				RenderingHints.VALUE_STROKE_DEFAULT);
		hintsStringToValue.put("VALUE_STROKE_NORMALIZE",
				RenderingHints.VALUE_STROKE_NORMALIZE);
		hintsStringToValue.put("VALUE_STROKE_PURE",
				RenderingHints.VALUE_STROKE_PURE);
		hintsStringToValue.put("VALUE_TEXT_ANTIALIAS_DEFAULT",
				RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT);
		hintsStringToValue.put("VALUE_TEXT_ANTIALIAS_OFF",
				RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		hintsStringToValue.put("VALUE_TEXT_ANTIALIAS_ON",
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

		if (VALUE_TEXT_ANTIALIAS_GASP.isSupported()) {
			hintsStringToValue.put("VALUE_TEXT_ANTIALIAS_GASP",
					VALUE_TEXT_ANTIALIAS_GASP.getObject(null));
		}
		if (VALUE_TEXT_ANTIALIAS_LCD_HBGR.isSupported()) {
			hintsStringToValue.put("VALUE_TEXT_ANTIALIAS_LCD_HBGR",
					VALUE_TEXT_ANTIALIAS_LCD_HBGR.getObject(null));
		}
		if (VALUE_TEXT_ANTIALIAS_LCD_HRGB.isSupported()) {
			hintsStringToValue.put("VALUE_TEXT_ANTIALIAS_LCD_HRGB",
					VALUE_TEXT_ANTIALIAS_LCD_HRGB.getObject(null));
		}
		if (VALUE_TEXT_ANTIALIAS_LCD_VBGR.isSupported()) {
			hintsStringToValue.put("VALUE_TEXT_ANTIALIAS_LCD_VBGR",
					VALUE_TEXT_ANTIALIAS_LCD_VBGR.getObject(null));
		}
		if (VALUE_TEXT_ANTIALIAS_LCD_VRGB.isSupported()) {
			hintsStringToValue.put("VALUE_TEXT_ANTIALIAS_LCD_VRGB",
					VALUE_TEXT_ANTIALIAS_LCD_VRGB.getObject(null));
		}

	}

	/**
	 * Rebuilds guest hints from host pairs of {name, value}; each non-null entry must have at
	 * least two elements. A null array gives null, null entries are skipped, and a pair whose key
	 * name or value is not in the tables is logged and left out. Example: {"KEY_ANTIALIASING",
	 * "VALUE_ANTIALIAS_ON"} becomes KEY_ANTIALIASING=VALUE_ANTIALIAS_ON, and
	 * {"KEY_TEXT_LCD_CONTRAST", 140} keeps the Integer 140.
	 */
	static RenderingHints newRenderingHintsFromHost(Object[][] raw) {
		if (raw == null) {
			return null;
		}
		// A null initial map creates an empty RenderingHints.
		RenderingHints map = new RenderingHints(null);
		for (int i = 0; i < raw.length; i++) {
			Object[] entry = raw[i];
			if (entry != null) {
				RenderingHints.Key key = getKey(entry[0]);
				Object value = getValue(entry[1]);
				if (key == null || value == null) {
					logUnknownHint(entry[0], entry[1]);
				} else {
					// RenderingHints.put checks the value against the key, so an Integer under a
					// key other than LCD contrast raises IllegalArgumentException here instead of
					// reaching logUnknownHint.
					map.put(key, value);
				}
			}
		}
		return map;
	}

	/**
	 * Merges two hint sets, with validatedHints winning on shared keys because they are put after
	 * the copy of skippedHints. With skippedHints null the validatedHints object itself is
	 * returned, possibly null. Example: skipped {AA=OFF}, validated {AA=ON, RENDER=QUALITY} gives
	 * {AA=ON, RENDER=QUALITY}.
	 */
	static RenderingHints newRenderingHints(Map skippedHints,
			RenderingHints validatedHints) {
		if (skippedHints == null) {
			return validatedHints;
		}

		RenderingHints newHints = new RenderingHints(skippedHints);
		if (validatedHints != null) {
			Iterator iter = validatedHints.keySet().iterator();
			while (iter.hasNext()) {
				RenderingHints.Key key = (RenderingHints.Key) iter.next();
				newHints.put(key, validatedHints.get(key));
			}
		}

		return newHints;
	}

	/**
	 * Accepts a pair only when the key has a host name and the value maps to a value name, or when
	 * the value is an Integer and the key is LCD contrast. Example: (KEY_TEXT_LCD_CONTRAST, 150)
	 * is true, (KEY_ANTIALIASING, 150) is false, and any null value is false.
	 */
	static boolean isValidKeyAndValue(Object key, Object value) {
		if (value == null || !(key instanceof RenderingHints.Key)) {
			return false;
		}

		// all the keys are used as the host side key so check to see if
		// we handled it
		String hintName = getKeyForHost((RenderingHints.Key) key);
		if (hintName == null) {
			return false;
		}

		// all the values are used as the host side value so check to see if
		// we handled it
		Object valueForHost = getValueForHost(value);
		// A String here means the value was found in hintsValueToString; unmapped non-Integer
		// values come back as null and fail both checks.
		if (valueForHost instanceof String) {
			return true;
		}

		// an Integer value is only accepted for the KEY_TEXT_LCD_CONTRAST key
		return valueForHost instanceof Integer
				&& hintName.equals("KEY_TEXT_LCD_CONTRAST");
	}

	/**
	 * The host reply is a value name or an Integer; getValue turns it back into the guest
	 * constant, or null if the name is not in the table.
	 */
	static Object getAntiAliasingHint(Object hostFontRenderContext) {
		Object valueForHost = HostRenderingHintsHelpers
				.getAntiAliasingHint(hostFontRenderContext);
		return getValue(valueForHost);
	}

	static Object getFractionalMetricsHint(Object hostFontRenderContext) {
		Object valueForHost = HostRenderingHintsHelpers
				.getFractionalMetricsHint(hostFontRenderContext);
		return getValue(valueForHost);
	}

	/**
	 * Starts from an identity transform so a host context with no transform still yields a usable
	 * guest transform. Either hint may be null when the host reports a name missing from the
	 * tables, and both constructor paths receive it as is.
	 */
	static FontRenderContext newFontRenderContext(Object hostContext) {
		Object hostTransform = HostRenderingHintsHelpers
				.getAffineTransform(hostContext);
		AffineTransform guestTransform = new AffineTransform();
		if (hostTransform != null) {
			guestTransform = GuestGraphicsConverters.updateAffineTransform(true,
					guestTransform, hostTransform);
		}

		Object aaHint = getAntiAliasingHint(hostContext);
		Object fmHint = getFractionalMetricsHint(hostContext);
		// The object-hint constructor keeps values such as GASP or the LCD modes, which the
		// boolean fallback cannot express.
		if (FONTRENDERCONTEXT_CONSTRUCTOR.isSupported()) {
			// FontRenderContext constructor is supported
			return FONTRENDERCONTEXT_CONSTRUCTOR
					.newInstance(new Object[] { guestTransform, aaHint, fmHint });
		}

		return newFontRenderContext(guestTransform, aaHint, fmHint);
	}

	/**
	 * Identity comparison works because getValue returns the constants stored in the table.
	 * Anything except ON or OFF, including DEFAULT, GASP or null, logs a warning and becomes
	 * false. Example: an aaHint of VALUE_TEXT_ANTIALIAS_DEFAULT produces a warning and
	 * isAntiAliased=false.
	 */
	private static FontRenderContext newFontRenderContext(AffineTransform tx,
			Object aaHint, Object fmHint) {
		// getting a boolean value of antialiased hint that is compatible to VM
		// indirectly
		boolean isAntiAliased;
		if (aaHint == RenderingHints.VALUE_TEXT_ANTIALIAS_ON) {
			isAntiAliased = true;
		} else if (aaHint == RenderingHints.VALUE_TEXT_ANTIALIAS_OFF) {
			isAntiAliased = false;
		} else {
			// unrecognised hint: warn and fall back to off
			VMLog.warn(LOG_CATEGORY, "Failed to recognise aaHint value=" + aaHint);
			isAntiAliased = false;
		}

		// getting a boolean value of fractional metrics hint that is compatible
		// to VM
		// indirectly
		boolean usesFractionalMetrics;
		if (fmHint == RenderingHints.VALUE_FRACTIONALMETRICS_ON) {
			usesFractionalMetrics = true;
		} else if (fmHint == RenderingHints.VALUE_FRACTIONALMETRICS_OFF) {
			usesFractionalMetrics = false;
		} else {
			// unrecognised hint: warn and fall back to off
			VMLog.warn(LOG_CATEGORY, "Failed to recognise fmHint value=" + fmHint);
			usesFractionalMetrics = false;
		}

		return new FontRenderContext(tx, isAntiAliased, usesFractionalMetrics);
	}

	/**
	 * Prints both classes so a value with the right text but an unexpected type, such as a String
	 * where an Integer was expected, can be told apart; null arguments are printed as "null".
	 */
	static void logUnknownHint(Object key, Object value) {
		if (IS_DEBUG)
			VMLog.debug(
					LOG_CATEGORY,
					"unsupported key or value hint in guest, key=" + key
							+ ", key.class="
							+ (key != null ? key.getClass() : "null") + ", value="
							+ value + ", value.class="
							+ (value != null ? value.getClass() : "null"));
	}

	/**
	 * The cast throws ClassCastException for a non-null object that is not a RenderingHints.Key; a
	 * null key passes the cast and yields null from the lookup.
	 */
	static String getKeyForHost(Object key) {
		return getKeyForHost((RenderingHints.Key) key);
	}

	/**
	 * Returns the constant name, or null for any key not registered in the static initializer,
	 * including optional keys the library lacks.
	 */
	static String getKeyForHost(RenderingHints.Key key) {
		return hintsKeyToString.get(key);
	}

	/**
	 * Integer values are returned unchanged, since only LCD contrast uses them and
	 * isValidKeyAndValue restricts them to that key; other values become their constant name, or
	 * null if unmapped.
	 */
	static Object getValueForHost(Object value) {
		if (value instanceof Integer) {
			return value;
		}

		if (value != null) {
			return hintsValueToString.get(value);
		}

		return null;
	}

	/**
	 * Inverse of getKeyForHost; an unknown or null name gives null, which
	 * newRenderingHintsFromHost treats as an unknown hint.
	 */
	static RenderingHints.Key getKey(String keyName) {
		if (keyName != null) {
			return hintsStringToKey.get(keyName);
		}

		return null;
	}

	/**
	 * Host key names must arrive as Strings; any other type, including null, yields null.
	 */
	static RenderingHints.Key getKey(Object keyName) {
		if (keyName instanceof String) {
			return getKey((String) keyName);
		}

		return null;
	}

	/**
	 * Inverse of getValueForHost. Example: "VALUE_RENDER_SPEED" gives
	 * RenderingHints.VALUE_RENDER_SPEED, 140 gives 140, and any other type, such as a Boolean,
	 * gives null.
	 */
	static Object getValue(Object valueForHost) {
		if (valueForHost instanceof String) {
			return hintsStringToValue.get(valueForHost);
		}

		if (valueForHost instanceof Integer) {
			return valueForHost;
		}

		return null;
	}

}
