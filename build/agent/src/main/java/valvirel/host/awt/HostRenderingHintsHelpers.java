/*
 * Converts java.awt.RenderingHints between host objects and a guest form in which each hint is a
 * {key name, value} pair, the names being the RenderingHints constant names as strings. Four
 * static maps, filled once in the static initializer, translate keys and values in both
 * directions: newRenderingHintsFromGuest reads the string-to-object maps through getKey and
 * getValue, while getRenderingHints and the FontRenderContext accessors read the object-to-string
 * maps through getKeyForGuest and getValueForGuest. Integer values pass through unchanged both
 * ways, which is how KEY_TEXT_LCD_CONTRAST is carried. Hints that cannot be translated are dropped
 * and reported by logUnknownHint only when debugging is on.
 */
package valvirel.host.awt;

import sylara.unsafe.Inaccessible;

import java.awt.RenderingHints;
import java.awt.RenderingHints.Key;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.util.HashMap;
import java.util.Iterator;

import valvirel.core.config.DebugOptions;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;

/**
 * Holds only static state and helpers; every conversion below reads the same four maps and never
 * writes to them after class initialization.
 */
@Inaccessible
public final class HostRenderingHintsHelpers {
    /**
     * Category passed to VMLog.debug by logUnknownHint.
     */
    private static final LogCategory LOG_CATEGORY = LogCategory.RENDERING_HINTS;
    /**
     * Sampled once when the class is initialised, so logUnknownHint follows the debug setting as
     * it stood at that moment rather than any later change.
     */
    private static boolean IS_DEBUG = DebugOptions.isDebug();

    // RenderingHint <- -> String constant represent
    private final static HashMap<RenderingHints.Key, String> hintsKeyToString = new HashMap<>();
    /**
     * Exact inverse of hintsKeyToString; a key added to one map but not the other exports but
     * cannot be imported back, or the reverse.
     */
    private final static HashMap<String, RenderingHints.Key> hintsStringToKey = new HashMap<>();

    /**
     * Values of every key share one map, so a value name identifies its object on its own; nothing
     * here records which key a value belongs to.
     */
    private final static HashMap<Object, String> hintsValueToString = new HashMap<>();
    /**
     * Inverse of hintsValueToString, used by getValue when importing guest hints.
     */
    private final static HashMap<String, Object> hintsStringToValue = new HashMap<>();

    static {
        // Ten keys are supported; any other RenderingHints key is unknown to both the import and
        // export paths and is dropped with a log entry.
        hintsKeyToString.put(RenderingHints.KEY_ALPHA_INTERPOLATION,  "KEY_ALPHA_INTERPOLATION");
        hintsKeyToString.put(RenderingHints.KEY_ANTIALIASING,         "KEY_ANTIALIASING");
        hintsKeyToString.put(RenderingHints.KEY_COLOR_RENDERING,      "KEY_COLOR_RENDERING");
        hintsKeyToString.put(RenderingHints.KEY_DITHERING,            "KEY_DITHERING");
        hintsKeyToString.put(RenderingHints.KEY_FRACTIONALMETRICS,    "KEY_FRACTIONALMETRICS");
        hintsKeyToString.put(RenderingHints.KEY_INTERPOLATION,        "KEY_INTERPOLATION");
        hintsKeyToString.put(RenderingHints.KEY_RENDERING,            "KEY_RENDERING");
        hintsKeyToString.put(RenderingHints.KEY_STROKE_CONTROL,       "KEY_STROKE_CONTROL");
        hintsKeyToString.put(RenderingHints.KEY_TEXT_ANTIALIASING,    "KEY_TEXT_ANTIALIASING");
        // This key has no named values below: its values are Integers, which getValueForGuest and
        // getValue return unchanged instead of looking them up.
        hintsKeyToString.put(RenderingHints.KEY_TEXT_LCD_CONTRAST,    "KEY_TEXT_LCD_CONTRAST");

        // reverse map
        hintsStringToKey.put("KEY_ALPHA_INTERPOLATION",  RenderingHints.KEY_ALPHA_INTERPOLATION);
        hintsStringToKey.put("KEY_ANTIALIASING",         RenderingHints.KEY_ANTIALIASING);
        hintsStringToKey.put("KEY_COLOR_RENDERING",      RenderingHints.KEY_COLOR_RENDERING);
        hintsStringToKey.put("KEY_DITHERING",            RenderingHints.KEY_DITHERING);
        hintsStringToKey.put("KEY_FRACTIONALMETRICS",    RenderingHints.KEY_FRACTIONALMETRICS);
        hintsStringToKey.put("KEY_INTERPOLATION",        RenderingHints.KEY_INTERPOLATION);
        hintsStringToKey.put("KEY_RENDERING",            RenderingHints.KEY_RENDERING);
        hintsStringToKey.put("KEY_STROKE_CONTROL",       RenderingHints.KEY_STROKE_CONTROL);
        hintsStringToKey.put("KEY_TEXT_ANTIALIASING",    RenderingHints.KEY_TEXT_ANTIALIASING);
        hintsStringToKey.put("KEY_TEXT_LCD_CONTRAST",    RenderingHints.KEY_TEXT_LCD_CONTRAST);

        // Named values for the nine keys other than KEY_TEXT_LCD_CONTRAST; each entry needs a
        // matching line in hintsStringToValue to survive a round trip.
        hintsValueToString.put(RenderingHints.VALUE_ALPHA_INTERPOLATION_DEFAULT,         "VALUE_ALPHA_INTERPOLATION_DEFAULT");
        hintsValueToString.put(RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY,         "VALUE_ALPHA_INTERPOLATION_QUALITY");
        hintsValueToString.put(RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED,           "VALUE_ALPHA_INTERPOLATION_SPEED");
        hintsValueToString.put(RenderingHints.VALUE_ANTIALIAS_DEFAULT,                   "VALUE_ANTIALIAS_DEFAULT");
        hintsValueToString.put(RenderingHints.VALUE_ANTIALIAS_OFF,                       "VALUE_ANTIALIAS_OFF");
        hintsValueToString.put(RenderingHints.VALUE_ANTIALIAS_ON,                        "VALUE_ANTIALIAS_ON");
        hintsValueToString.put(RenderingHints.VALUE_COLOR_RENDER_DEFAULT,                "VALUE_COLOR_RENDER_DEFAULT");
        hintsValueToString.put(RenderingHints.VALUE_COLOR_RENDER_QUALITY,                "VALUE_COLOR_RENDER_QUALITY");
        hintsValueToString.put(RenderingHints.VALUE_COLOR_RENDER_SPEED,                  "VALUE_COLOR_RENDER_SPEED");
        hintsValueToString.put(RenderingHints.VALUE_DITHER_DEFAULT,                      "VALUE_DITHER_DEFAULT");
        hintsValueToString.put(RenderingHints.VALUE_DITHER_DISABLE,                      "VALUE_DITHER_DISABLE");
        hintsValueToString.put(RenderingHints.VALUE_DITHER_ENABLE,                       "VALUE_DITHER_ENABLE");
        hintsValueToString.put(RenderingHints.VALUE_FRACTIONALMETRICS_DEFAULT,           "VALUE_FRACTIONALMETRICS_DEFAULT");
        hintsValueToString.put(RenderingHints.VALUE_FRACTIONALMETRICS_OFF,               "VALUE_FRACTIONALMETRICS_OFF");
        hintsValueToString.put(RenderingHints.VALUE_FRACTIONALMETRICS_ON,                "VALUE_FRACTIONALMETRICS_ON");
        hintsValueToString.put(RenderingHints.VALUE_INTERPOLATION_BICUBIC,               "VALUE_INTERPOLATION_BICUBIC");
        hintsValueToString.put(RenderingHints.VALUE_INTERPOLATION_BILINEAR,              "VALUE_INTERPOLATION_BILINEAR");
        hintsValueToString.put(RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR,      "VALUE_INTERPOLATION_NEAREST_NEIGHBOR");
        hintsValueToString.put(RenderingHints.VALUE_RENDER_DEFAULT,                      "VALUE_RENDER_DEFAULT");
        hintsValueToString.put(RenderingHints.VALUE_RENDER_QUALITY,                      "VALUE_RENDER_QUALITY");
        hintsValueToString.put(RenderingHints.VALUE_RENDER_SPEED,                        "VALUE_RENDER_SPEED");
        hintsValueToString.put(RenderingHints.VALUE_STROKE_DEFAULT,                      "VALUE_STROKE_DEFAULT");
        hintsValueToString.put(RenderingHints.VALUE_STROKE_NORMALIZE,                    "VALUE_STROKE_NORMALIZE");
        hintsValueToString.put(RenderingHints.VALUE_STROKE_PURE,                         "VALUE_STROKE_PURE");
        hintsValueToString.put(RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT,              "VALUE_TEXT_ANTIALIAS_DEFAULT");
        hintsValueToString.put(RenderingHints.VALUE_TEXT_ANTIALIAS_GASP,                 "VALUE_TEXT_ANTIALIAS_GASP");
        hintsValueToString.put(RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HBGR,             "VALUE_TEXT_ANTIALIAS_LCD_HBGR");
        hintsValueToString.put(RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB,             "VALUE_TEXT_ANTIALIAS_LCD_HRGB");
        hintsValueToString.put(RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_VBGR,             "VALUE_TEXT_ANTIALIAS_LCD_VBGR");
        hintsValueToString.put(RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_VRGB,             "VALUE_TEXT_ANTIALIAS_LCD_VRGB");
        hintsValueToString.put(RenderingHints.VALUE_TEXT_ANTIALIAS_OFF,                  "VALUE_TEXT_ANTIALIAS_OFF");
        hintsValueToString.put(RenderingHints.VALUE_TEXT_ANTIALIAS_ON,                   "VALUE_TEXT_ANTIALIAS_ON");


        // reverse map
        hintsStringToValue.put("VALUE_ALPHA_INTERPOLATION_DEFAULT",          RenderingHints.VALUE_ALPHA_INTERPOLATION_DEFAULT);
        hintsStringToValue.put("VALUE_ALPHA_INTERPOLATION_QUALITY",          RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        hintsStringToValue.put("VALUE_ALPHA_INTERPOLATION_SPEED",            RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
        hintsStringToValue.put("VALUE_ANTIALIAS_DEFAULT",                    RenderingHints.VALUE_ANTIALIAS_DEFAULT);
        hintsStringToValue.put("VALUE_ANTIALIAS_OFF",                        RenderingHints.VALUE_ANTIALIAS_OFF);
        hintsStringToValue.put("VALUE_ANTIALIAS_ON",                         RenderingHints.VALUE_ANTIALIAS_ON);
        hintsStringToValue.put("VALUE_COLOR_RENDER_DEFAULT",                 RenderingHints.VALUE_COLOR_RENDER_DEFAULT);
        hintsStringToValue.put("VALUE_COLOR_RENDER_QUALITY",                 RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        hintsStringToValue.put("VALUE_COLOR_RENDER_SPEED",                   RenderingHints.VALUE_COLOR_RENDER_SPEED);
        hintsStringToValue.put("VALUE_DITHER_DEFAULT",                       RenderingHints.VALUE_DITHER_DEFAULT);
        hintsStringToValue.put("VALUE_DITHER_DISABLE",                       RenderingHints.VALUE_DITHER_DISABLE);
        hintsStringToValue.put("VALUE_DITHER_ENABLE",                        RenderingHints.VALUE_DITHER_ENABLE);
        hintsStringToValue.put("VALUE_FRACTIONALMETRICS_DEFAULT",            RenderingHints.VALUE_FRACTIONALMETRICS_DEFAULT);
        hintsStringToValue.put("VALUE_FRACTIONALMETRICS_OFF",                RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        hintsStringToValue.put("VALUE_FRACTIONALMETRICS_ON",                 RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        hintsStringToValue.put("VALUE_INTERPOLATION_BICUBIC",                RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        hintsStringToValue.put("VALUE_INTERPOLATION_BILINEAR",               RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        hintsStringToValue.put("VALUE_INTERPOLATION_NEAREST_NEIGHBOR",       RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        hintsStringToValue.put("VALUE_RENDER_DEFAULT",                       RenderingHints.VALUE_RENDER_DEFAULT);
        hintsStringToValue.put("VALUE_RENDER_QUALITY",                       RenderingHints.VALUE_RENDER_QUALITY);
        hintsStringToValue.put("VALUE_RENDER_SPEED",                         RenderingHints.VALUE_RENDER_SPEED);
        hintsStringToValue.put("VALUE_STROKE_DEFAULT",                       RenderingHints.VALUE_STROKE_DEFAULT);
        hintsStringToValue.put("VALUE_STROKE_NORMALIZE",                     RenderingHints.VALUE_STROKE_NORMALIZE);
        hintsStringToValue.put("VALUE_STROKE_PURE",                          RenderingHints.VALUE_STROKE_PURE);
        hintsStringToValue.put("VALUE_TEXT_ANTIALIAS_DEFAULT",               RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT);
        hintsStringToValue.put("VALUE_TEXT_ANTIALIAS_GASP",                  RenderingHints.VALUE_TEXT_ANTIALIAS_GASP);
        hintsStringToValue.put("VALUE_TEXT_ANTIALIAS_LCD_HBGR",              RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HBGR);
        hintsStringToValue.put("VALUE_TEXT_ANTIALIAS_LCD_HRGB",              RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
        hintsStringToValue.put("VALUE_TEXT_ANTIALIAS_LCD_VBGR",              RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_VBGR);
        hintsStringToValue.put("VALUE_TEXT_ANTIALIAS_LCD_VRGB",              RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_VRGB);
        hintsStringToValue.put("VALUE_TEXT_ANTIALIAS_OFF",                   RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        hintsStringToValue.put("VALUE_TEXT_ANTIALIAS_ON",                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    /**
     * Imports rendering hints from guest format to host format.
     * @param  renderingHintsGuestFormat array of {key name, value} pairs
     * @return java.awt.RenderingHints
     */
    public static RenderingHints newRenderingHintsFromGuest(final Object[][] renderingHintsGuestFormat)
    {
        // A null array yields null rather than an empty RenderingHints, and callers must handle
        // that.
        if (renderingHintsGuestFormat == null) {
            return null;
        }

        // A null initial map gives an empty RenderingHints that the loop fills.
        final RenderingHints hostRenderingHints = new RenderingHints(null);

        for (int i = 0; i < renderingHintsGuestFormat.length; ++i) {

            final Object[] guest = renderingHintsGuestFormat[i];
            // Null pairs are skipped without logging, unlike pairs with unknown names.
            if (guest == null) {
                continue;
            }

            // Each non-null pair must have at least two elements or indexing throws
            // ArrayIndexOutOfBoundsException; a key that is not a String resolves to null.
            final java.awt.RenderingHints.Key hostKey = getKey(guest[0]);
            final Object hostValue = getValue(guest[1]);

            // Whether the value suits the key is left to RenderingHints.put, which throws
            // IllegalArgumentException on a mismatch, e.g. {"KEY_ANTIALIASING", 5} resolves both
            // sides but is rejected at put.
            if (hostKey == null || hostValue == null) {   // no check if valid for platform
                logUnknownHint(guest[0], guest[1]);
                continue;
            }

            // A key repeated later in the array replaces the earlier value, so the last pair for a
            // key wins.
            hostRenderingHints.put(hostKey, hostValue);
        }

        return hostRenderingHints;
    }

    /**
     * Exports rendering hints from host format(java.awt.RenderingHints) to guest format.
     * Only valid hints are exported.
     * @param hostRenderingHints
     * @return guest representation
     */
    public static Object[][] getRenderingHints(final RenderingHints hostRenderingHints)
    {
        final Object[][] guestRenderingHints;

        if (hostRenderingHints == null) {
            return null;
        }

        // Sized before filtering, so the array can be longer than the number of exported pairs.
        guestRenderingHints = new Object[hostRenderingHints.size()][];

        // Order follows the key-set iteration of the RenderingHints map, so guest pairs come out
        // in no fixed order.
        Iterator iter = hostRenderingHints.keySet().iterator();
        // Accepted hints are packed from index 0 upward, so a reader can stop at the first null
        // entry.
        int guestIndex = 0;
        while (iter.hasNext()) {

            final Object key = iter.next();
            final Object value = hostRenderingHints.get(key);

            // For example KEY_TEXT_LCD_CONTRAST with Integer 140 becomes {"KEY_TEXT_LCD_CONTRAST",
            // 140}, and KEY_RENDERING with VALUE_RENDER_SPEED becomes {"KEY_RENDERING",
            // "VALUE_RENDER_SPEED"}.
            if (isValidKeyAndValue(key, value)) {
                guestRenderingHints[guestIndex] = new Object[]{getKeyForGuest(key), getValueForGuest(value)};
                guestIndex++;
            } else {
                // skipped hints leave extra nulls at the end of guestRenderingHints
                logUnknownHint(key, value);
            }
        }

        return guestRenderingHints;
    }

    /**
     * Accepts a pair only when the key is one of the ten mapped keys and the value either has a
     * name in hintsValueToString or is an Integer under KEY_TEXT_LCD_CONTRAST; getRenderingHints
     * relies on this to never emit a null name.
     */
    static boolean isValidKeyAndValue(final Object key, final Object value) {

        // The cast to Key below depends on this instanceof check.
        if (value == null || !(key instanceof Key)) {
            return false;
        }

        // The cast selects the Key overload of getKeyForGuest at compile time.
        final String hintKey = getKeyForGuest((Key) key); // null if not supported
        if (hintKey == null) {
            return false;
        }

        final Object hintValue = getValueForGuest(value); // only string value or special int for KEY_TEXT_LCD_CONTRAST

        // note, won't check if hintValue is valid in the context of specified key
        if (hintValue instanceof String) {
            return true;
        } else
        if (hintValue instanceof Integer &&
                hintKey.equals("KEY_TEXT_LCD_CONTRAST") ) {
            // Integers are accepted only for the contrast key: KEY_ANTIALIASING with Integer 1
            // falls through to false.
            return true;
        }

        // Reached also when the value object is unmapped, since getValueForGuest then returns
        // null.
        return false;
    }


    /**
     * Gives access to FontRenderContext attributes not exposed publicly.
     */
    static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {

        /**
         * Reads the context's transform field itself, so the caller gets the object the context
         * holds rather than one built by getTransform.
         */
        static final AffineTransform getTx(final FontRenderContext fontRenderingContext) {
            return fontRenderingContext.tx;
        }
    }

    /**
     * The argument must be a FontRenderContext or the cast throws ClassCastException; null passes
     * the cast and fails on the field read in getTx.
     */
    public static Object getAffineTransform(Object hostFontRenderContext)
    {
        final FontRenderContext frc = (FontRenderContext)hostFontRenderContext;
        return PrivilegedAccessor.getTx(frc);
    }

    public static Object getAntiAliasingHint(Object hostFontRenderContext)
    {
        final FontRenderContext frc = (FontRenderContext)hostFontRenderContext;

        // FontRenderContext returns a text antialiasing value object, which is converted to its
        // constant name, e.g. VALUE_TEXT_ANTIALIAS_ON becomes "VALUE_TEXT_ANTIALIAS_ON".
        final Object hintValue = frc.getAntiAliasingHint();
        return getValueForGuest(hintValue);
    }

    public static Object getFractionalMetricsHint(Object hostFontRenderContext)
    {
        final FontRenderContext frc = (FontRenderContext)hostFontRenderContext;

        // Same conversion for the fractional metrics value; an object missing from
        // hintsValueToString yields null.
        final Object hintValue = frc.getFractionalMetricsHint();
        return getValueForGuest(hintValue);
    }

    // can return null
    static String getKeyForGuest(final Object key) {
        // Non-null arguments that are not a Key throw ClassCastException here; null casts fine and
        // looks up as an absent key.
        return getKeyForGuest((Key)key);
    }
    static String getKeyForGuest(final Key key) {    // null if not supported
        // Returns null for any key outside the ten mapped ones.
        return hintsKeyToString.get(key);
    }
    static Object getValueForGuest(final Object value) {
        // Integers are tested first because the contrast values have no names and must pass
        // through as numbers.
        if (value instanceof Integer) {
            return value;
        } else if (value != null) {
            // Any object missing from the map, including values of unmapped keys, gives null.
            return hintsValueToString.get(value);
        } else {
            return null;
        }
    }

    // can return null
    static Key getKey(final String keyName) {
        // Null is rejected here before the map lookup.
        if (keyName != null) {
            return hintsStringToKey.get(keyName);
        }
        return null;
    }
    /**
     * Overload used by newRenderingHintsFromGuest; a name that is not a String, such as Integer 3,
     * gives null and the pair is logged and dropped.
     */
    static Key getKey(final Object keyName) {
        if (keyName instanceof String) {
            return getKey((String)keyName);
        }
        return null;
    }
    /**
     * Inverse of getValueForGuest: "VALUE_DITHER_ENABLE" gives RenderingHints.VALUE_DITHER_ENABLE,
     * Integer 100 gives 100, and an unknown string or any other type gives null.
     */
    static Object getValue(final Object valueForGuest) {
        if (valueForGuest instanceof String) {
            return hintsStringToValue.get((String)valueForGuest);
        } else if (valueForGuest instanceof Integer) {
            return valueForGuest;
        }
        return null;
    }

    /**
     * Logs an unsupported hint when debugging is enabled.
     * @param key
     * @param value
     */
    static void logUnknownHint(final Object key, final Object value) {
        // The message is only built when debugging, so no string concatenation happens otherwise;
        // printing the classes tells apart, say, the string "1" from the Integer 1.
        if (IS_DEBUG) {
            VMLog.debug(LOG_CATEGORY,
                    "unsupported key or value hint in host, key=" + key + ", key.class=" + (key != null ? key.getClass() : "null")
                            + ", value=" + value + ", value.class=" + (value != null ? value.getClass() : "null"));
        }
    }
}
