/*
 * Wraps a java.awt.Font so callers can reach font queries, derivation and metrics through plain
 * types. Transforms arrive in Pair holders, render contexts and line metrics travel as Object,
 * locales as three strings, and attribute maps as arrays of name/value rows. Each derived,
 * decoded, looked-up or created Font is rewrapped by newBackend, which turns a null Font into a
 * null backend instead of wrapping null. toMap and getAttributes convert between row arrays and
 * Font attribute maps. The static LineMetrics getters take the Object returned by getLineMetrics
 * and cast it back.
 */
package valvirel.host.awt.font;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GraphicsEnvironment;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.io.InputStream;
import java.text.AttributedCharacterIterator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import valvirel.core.cache.Pair;
import valvirel.host.awt.TextLayoutBackend;

public final class FontBackendJava4 {
    /**
     * The wrapped font is fixed at construction and never replaced, so each derive call yields a
     * new backend and leaves this one unchanged.
     */
    private final Font font;

    /**
     * Shared by the derive, decode, lookup and create paths and by getAttributes. The newFont
     * factories skip it because a constructor result is never null.
     */
    private static FontBackendJava4 newBackend(Font newFont) {
        return null != newFont ? new FontBackendJava4(newFont) : null;
    }

    private FontBackendJava4(Font font) {
        this.font = font;
    }

    public Object getHostFont() {
        return font;
    }

    public static FontBackendJava4 newFont(String name, int style, int size) {
        return new FontBackendJava4(new Font(name, style, size));
    }

    /**
     * Each row is a two-element array: index 0 holds the attribute and index 1 its value, and a
     * row needs a non-null key because its toString() is called. The key's name goes through
     * TextLayoutBackend.toTextAttribute; a non-null result replaces the key, otherwise the raw key
     * is kept. A row whose key prints as a recognized attribute name therefore becomes a
     * TextAttribute entry, while an unrecognized key stays as given. A null input returns null,
     * and a later row with the same key overwrites an earlier one.
     */
    private static Map toMap(Object[][] rawMap) {
        Map map = null;
        if (null != rawMap) {
            map = new HashMap();
            for (int i = 0; i < rawMap.length; i++) {
                Object rawAttr = rawMap[i][0];
                Object value = rawMap[i][1];
                AttributedCharacterIterator.Attribute attr =
                    TextLayoutBackend.toTextAttribute(rawAttr.toString());
                if (null != attr) {
                    rawAttr = attr;
                }
                map.put(rawAttr, value);
            }
        }
        return map;
    }

    public static FontBackendJava4 newFont(Object[][] rawMap) {
        return new FontBackendJava4(new Font(toMap(rawMap)));
    }

    public float getItalicAngle() {
        return font.getItalicAngle();
    }

    public float getSize2D() {
        return font.getSize2D();
    }

    public int getMissingGlyphCode() {
        return font.getMissingGlyphCode();
    }

    public int getNumGlyphs() {
        return font.getNumGlyphs();
    }

    public int getSize() {
        return font.getSize();
    }

    public int getStyle() {
        return font.getStyle();
    }

    public int hashCodeImpl() {
        return font.hashCode();
    }

    public boolean hasUniformLineMetrics() {
        return font.hasUniformLineMetrics();
    }

    public boolean isBold() {
        return font.isBold();
    }

    public boolean isItalic() {
        return font.isItalic();
    }

    public boolean isPlain() {
        return font.isPlain();
    }

    public boolean isTransformed() {
        return font.isTransformed();
    }

    public byte getBaselineFor(char c) {
        return font.getBaselineFor(c);
    }

    public boolean canDisplay(char c) {
        return font.canDisplay(c);
    }

    public int canDisplayUpTo(char[] text, int start, int limit) {
        return font.canDisplayUpTo(text, start, limit);
    }

    public FontBackendJava4 deriveFont(float size) {
        Font newFont = font.deriveFont(size);
        return newBackend(newFont);
    }

    public FontBackendJava4 deriveFont(int style) {
        Font newFont = font.deriveFont(style);
        return newBackend(newFont);
    }

    public FontBackendJava4 deriveFont(int style, float size) {
        Font newFont = font.deriveFont(style, size);
        return newBackend(newFont);
    }

    public Object getTransform() {
        return font.getTransform();
    }

    public boolean equalsImpl(FontBackendJava4 other) {
        // other must be non-null; its font field is read directly.
        return font.equals(other.font);
    }

    public String getFamily() {
        return font.getFamily();
    }

    public String getFontName() {
        return font.getFontName();
    }

    public String getName() {
        return font.getName();
    }

    public String getPSName() {
        return font.getPSName();
    }

    public String toStringImpl() {
        return font.toString();
    }

    public int canDisplayUpTo(String str) {
        return font.canDisplayUpTo(str);
    }

    /**
     * Converts each attribute to its toString() form so callers receive plain names. A null array
     * from the font returns null.
     */
    public String[] getAvailableAttributes() {
        AttributedCharacterIterator.Attribute[] attrs =
            font.getAvailableAttributes();
        if (null == attrs) {
            return null;
        }
        String[] attrNames = new String[attrs.length];
        for (int i = 0; i < attrs.length; i++) {
            attrNames[i] = attrs[i].toString();
        }
        return attrNames;
    }

    public Object[][] getAttributes() {
        Map map = font.getAttributes();
        if (null == map) {
            return null;
        }
        // A row is allocated for every key, but only TextAttribute keys are filled. A row for any
        // other key keeps both slots null, and i still advances, so row positions follow iteration
        // order. Font values are rewrapped as backends. For example, a three-key map with one
        // non-TextAttribute key yields three rows, one of them all null.
        Object[][] rawMap = new Object[map.size()][2];
        int i = 0;
        for (Iterator iterator = map.keySet().iterator(); iterator.hasNext(); i++) {
            Object attr = iterator.next();
            if (attr instanceof TextAttribute) {
                rawMap[i][0] = attr.toString();
                Object value = map.get(attr);
                if (value instanceof Font) {
                    value = newBackend((Font)value);
                }
                rawMap[i][1] = value;
            }
        }
        return rawMap;
    }

    public FontBackendJava4 deriveFont(int style, Pair hostAffine) {
        // The Pair's valueRef must hold an AffineTransform; any other value fails the cast.
        AffineTransform trans = (AffineTransform)hostAffine.valueRef;
        Font newFont = font.deriveFont(style, trans);
        return newBackend(newFont);
    }

    public FontBackendJava4 deriveFont(Pair hostAffine) {
        AffineTransform trans = (AffineTransform)hostAffine.valueRef;
        Font newFont = font.deriveFont(trans);
        return newBackend(newFont);
    }

    public static FontBackendJava4 createFont(int fontFormat, InputStream fontStream)
        throws IOException, FontFormatException
    {
        // The created font is registered with the local graphics environment before wrapping, so
        // later name lookups can find it. registerFont's boolean result is ignored.
        Font newFont = Font.createFont(fontFormat, fontStream);
        GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(newFont);
        return newBackend(newFont);
    }

    public static FontBackendJava4 decode(String str) {
        Font newFont = Font.decode(str);
        return newBackend(newFont);
    }

    public static FontBackendJava4 getFont(String name) {
        Font newFont = Font.getFont(name);
        return newBackend(newFont);
    }

    public FontBackendJava4 deriveFont(Object[][] rawMap) {
        Font newFont = font.deriveFont(toMap(rawMap));
        return newBackend(newFont);
    }

    /**
     * hostFRC must be a FontRenderContext; the resulting Rectangle2D is handed back as Object.
     */
    public Object getMaxCharBounds(Object hostFRC) {
        return font.getMaxCharBounds((FontRenderContext)hostFRC);
    }

    public Object getStringBounds(char[] text, int start, int limit, Object hostFRC) {
        return font.getStringBounds(text, start, limit, (FontRenderContext)hostFRC);
    }

    /**
     * The three strings are combined into a new Locale on each call, so callers can name a locale
     * without passing a Locale object.
     */
    public String getFamily(String language, String country, String variant) {
        return font.getFamily(new Locale(language, country, variant));
    }

    public String getFontName(String language, String country, String variant) {
        return font.getFontName(new Locale(language, country, variant));
    }

    /**
     * The LineMetrics results are passed out as Object, and the static getters at the end accept
     * them back.
     */
    public Object getLineMetrics(String str, int start, int limit, Object hostFRC) {
        return font.getLineMetrics(str, start, limit, (FontRenderContext)hostFRC);
    }

    public Object getLineMetrics(String str, Object hostFRC) {
        return font.getLineMetrics(str, (FontRenderContext)hostFRC);
    }

    public Object getLineMetrics(char[] text, int start, int limit, Object hostFRC) {
        return font.getLineMetrics(text, start, limit, (FontRenderContext)hostFRC);
    }

    public Object getStringBounds(String str, int start, int limit, Object hostFRC) {
        return font.getStringBounds(str, start, limit, (FontRenderContext)hostFRC);
    }

    public Object getStringBounds(String str, Object hostFRC) {
        return font.getStringBounds(str, (FontRenderContext)hostFRC);
    }

    /**
     * Each static getter casts its argument to LineMetrics, so it accepts only objects obtained
     * from getLineMetrics or other LineMetrics instances.
     */
    public static float getAscent(Object lm) {
        return ((LineMetrics)lm).getAscent();
    }

    public static float getDescent(Object lm) {
        return ((LineMetrics)lm).getDescent();
    }

    public static float getHeight(Object lm) {
        return ((LineMetrics)lm).getHeight();
    }

    public static float getLeading(Object lm) {
        return ((LineMetrics)lm).getLeading();
    }

    public static float getStrikethroughOffset(Object lm) {
        return ((LineMetrics)lm).getStrikethroughOffset();
    }

    public static float getStrikethroughThickness(Object lm) {
        return ((LineMetrics)lm).getStrikethroughThickness();
    }

    public static float getUnderlineOffset(Object lm) {
        return ((LineMetrics)lm).getUnderlineOffset();
    }

    public static float getUnderlineThickness(Object lm) {
        return ((LineMetrics)lm).getUnderlineThickness();
    }

    public static int getBaselineIndex(Object lm) {
        return ((LineMetrics)lm).getBaselineIndex();
    }

    public static int getNumChars(Object lm) {
        return ((LineMetrics)lm).getNumChars();
    }

    /**
     * The offsets array comes straight from the LineMetrics object. Its indices follow the Font
     * baseline constants, and getBaselineIndex names the baseline in use.
     */
    public static float[] getBaselineOffsets(Object lm) {
        return ((LineMetrics)lm).getBaselineOffsets();
    }
}
