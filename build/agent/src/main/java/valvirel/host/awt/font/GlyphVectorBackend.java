/*
 * Wraps an AWT GlyphVector so that callers outside the AWT types can build, query and edit it
 * through plain Object values. Each static factory builds a new java.awt.Font from name, style and
 * size, casts the Object render context to FontRenderContext, asks the font for a vector and hands
 * it to make, which wraps the vector or passes null through. Instance methods forward to the one
 * wrapped vector and return its AWT results typed as Object, and the two setters first unwrap a
 * Pair's valueRef. The static GlyphJustificationInfo_* and GlyphMetrics_* methods read single
 * values off host objects the caller already holds, with no wrapper.
 */
package valvirel.host.awt.font;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphJustificationInfo;
import java.awt.font.GlyphMetrics;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.text.CharacterIterator;

import valvirel.core.cache.Pair;
import valvirel.core.utils.FieldAccess;

public final class GlyphVectorBackend {

    /**
     * A fresh Font is built on every call, so nothing is cached between factory calls; frc must be
     * a FontRenderContext or the cast throws ClassCastException.
     */
    public static GlyphVectorBackend createGlyphVector(
            String name, int style, int size, Object frc, String value) {
        GlyphVector vector =
                new Font(name, style, size).createGlyphVector(
                        (FontRenderContext) frc, value);
        return make(vector);
    }

    public static GlyphVectorBackend createGlyphVector(
            String name, int style, int size, Object frc, char[] value) {
        GlyphVector vector =
                new Font(name, style, size).createGlyphVector(
                        (FontRenderContext) frc, value);
        return make(vector);
    }

    /**
     * doesn't use backend object as <tt>iterator</tt> parameter!!!
     */
    static GlyphVectorBackend createGlyphVector(
            String name, int style, int size, Object frc,
            CharacterIterator iterator) {
        GlyphVector vector =
                new Font(name, style, size).createGlyphVector(
                        (FontRenderContext) frc, iterator);
        return make(vector);
    }

    public static GlyphVectorBackend createGlyphVector(
            String name, int style, int size, Object frc, int[] value) {
        GlyphVector vector =
                new Font(name, style, size).createGlyphVector(
                        (FontRenderContext) frc, value);
        return make(vector);
    }

    /**
     * Unlike the create variants, this runs full text layout over value[start, limit) with the
     * given layout flags (for example Font.LAYOUT_RIGHT_TO_LEFT), so glyph order and positions can
     * differ from the char order.
     */
    public static GlyphVectorBackend layoutGlyphVector(
            String name, int style, int size, Object frc, char[] value,
            int start, int limit, int flags) {
        GlyphVector vector =
                new Font(name, style, size).layoutGlyphVector(
                        (FontRenderContext) frc, value, start, limit, flags);
        return make(vector);
    }

    /**
     * A null vector yields null rather than a wrapper around null, so instances built through the
     * factories always hold a vector.
     */
    private static GlyphVectorBackend make(GlyphVector vector) {
        if (vector == null) {
            return null;
        }
        return new GlyphVectorBackend(vector);
    }

    //GlyphJustificationInfo_*
    public static float GlyphJustificationInfo_weight(Object hostInfo) {
        return ((GlyphJustificationInfo) hostInfo).weight;
    }

    public static boolean GlyphJustificationInfo_growAbsorb(Object hostInfo) {
        return ((GlyphJustificationInfo) hostInfo).growAbsorb;
    }

    public static int GlyphJustificationInfo_growPriority(Object hostInfo) {
        return ((GlyphJustificationInfo) hostInfo).growPriority;
    }

    public static float GlyphJustificationInfo_growLeftLimit(Object hostInfo) {
        return ((GlyphJustificationInfo) hostInfo).growLeftLimit;
    }

    public static float GlyphJustificationInfo_growRightLimit(Object hostInfo) {
        return ((GlyphJustificationInfo) hostInfo).growRightLimit;
    }

    public static boolean GlyphJustificationInfo_shrinkAbsorb(Object hostInfo) {
        return ((GlyphJustificationInfo) hostInfo).shrinkAbsorb;
    }

    public static int GlyphJustificationInfo_shrinkPriority(Object hostInfo) {
        return ((GlyphJustificationInfo) hostInfo).shrinkPriority;
    }

    public static float GlyphJustificationInfo_shrinkLeftLimit(Object hostInfo) {
        return ((GlyphJustificationInfo) hostInfo).shrinkLeftLimit;
    }

    public static float GlyphJustificationInfo_shrinkRightLimit(Object hostInfo) {
        return ((GlyphJustificationInfo) hostInfo).shrinkRightLimit;
    }

    //GlyphMetrics_*
    private static FieldAccess horizontalAccess =
            new FieldAccess("java/awt/font/GlyphMetrics.horizontal");

    /**
     * GlyphMetrics has no public getter for its orientation, so the field named by the descriptor
     * is read through one static FieldAccess shared by every call.
     */
    public static boolean GlyphMetrics_getHorizontal(Object hostMetrics) {
        return horizontalAccess.getBoolean(hostMetrics);
    }

    public static float GlyphMetrics_getAdvanceX(Object hostMetrics) {
        return ((GlyphMetrics) hostMetrics).getAdvanceX();
    }

    public static float GlyphMetrics_getAdvanceY(Object hostMetrics) {
        return ((GlyphMetrics) hostMetrics).getAdvanceY();
    }

    public static Object GlyphMetrics_getBounds(Object hostMetrics) {
        return ((GlyphMetrics) hostMetrics).getBounds2D();
    }

    /**
     * getType returns the GlyphMetrics flag constants (STANDARD 0, LIGATURE 1, COMBINING 2,
     * COMPONENT 3, plus WHITESPACE 4), which fit in the low bits, so narrowing to byte keeps them:
     * COMBINING | WHITESPACE = 2 | 4 = 6 stays 6.
     */
    public static byte GlyphMetrics_getType(Object hostMetrics) {
        return (byte) ((GlyphMetrics) hostMetrics).getType();
    }

    /**
     * The wrapped host vector, set once in the constructor and handed out as is by getHostVector.
     */
    private GlyphVector vector;

    public Object getHostVector() {
        return vector;
    }

    /**
     * Package-private; stores v as given with no null check, unlike make.
     */
    GlyphVectorBackend(GlyphVector v) {
        this.vector = v;
    }

    public void performDefaultLayout() {
        vector.performDefaultLayout();
    }

    public int getNumGlyphs() {
        return vector.getNumGlyphs();
    }

    public int getGlyphCode(int glyphIndex) {
        return vector.getGlyphCode(glyphIndex);
    }

    /**
     * Follows the GlyphVector contract: codes is filled and returned when non-null, otherwise a
     * new array of numEntries is returned; the char-index array works the same way, and the
     * position array holds two floats per glyph.
     */
    public int[] getGlyphCodes(int beginGlyphIndex, int numEntries, int[] codes) {
        return vector.getGlyphCodes(beginGlyphIndex, numEntries, codes);
    }

    public int getGlyphCharIndex(int glyphIndex) {
        return vector.getGlyphCharIndex(glyphIndex);
    }

    public int[] getGlyphCharIndices(int beginGlyphIndex, int numEntries, int[] charIndices) {
        return vector.getGlyphCharIndices(beginGlyphIndex, numEntries, charIndices);
    }

    public Object getLogicalBounds() {
        return vector.getLogicalBounds();
    }

    public Object getVisualBounds() {
        return vector.getVisualBounds();
    }

    public Object getPixelBounds(Object frc, float x, float y) {
        return vector.getPixelBounds((FontRenderContext) frc, x, y);
    }

    public Object getOutline() {
        return vector.getOutline();
    }

    public Object getOutline(float x, float y) {
        return vector.getOutline(x, y);
    }

    public Object getGlyphOutline(int glyphIndex) {
        return vector.getGlyphOutline(glyphIndex);
    }

    public Object getGlyphOutline(int glyphIndex, float x, float y) {
        return vector.getGlyphOutline(glyphIndex, x, y);
    }

    public Object getGlyphPosition(int glyphIndex) {
        return vector.getGlyphPosition(glyphIndex);
    }

    /**
     * Only the Pair's valueRef is read, and it must hold a Point2D; setGlyphTransform follows the
     * same pattern with an AffineTransform.
     */
    public void setGlyphPosition(int glyphIndex, Pair point) {
        vector.setGlyphPosition(glyphIndex, (Point2D) point.valueRef);
    }

    public Object getGlyphTransform(int glyphIndex) {
        return vector.getGlyphTransform(glyphIndex);
    }

    public void setGlyphTransform(int glyphIndex, Pair transform) {
        vector.setGlyphTransform(glyphIndex, (AffineTransform) transform.valueRef);
    }

    public int getLayoutFlags() {
        return vector.getLayoutFlags();
    }

    public float[] getGlyphPositions(int beginGlyphIndex, int numEntries, float[] positions) {
        return vector.getGlyphPositions(beginGlyphIndex, numEntries, positions);
    }

    public Object getGlyphLogicalBounds(int glyphIndex) {
        return vector.getGlyphLogicalBounds(glyphIndex);
    }

    public Object getGlyphVisualBounds(int glyphIndex) {
        return vector.getGlyphVisualBounds(glyphIndex);
    }

    public Object getGlyphPixelBounds(int glyphIndex, Object frc, float x, float y) {
        return vector.getGlyphPixelBounds(glyphIndex, (FontRenderContext) frc, x, y);
    }

    public Object getGlyphMetrics(int glyphIndex) {
        return vector.getGlyphMetrics(glyphIndex);
    }

    public Object getGlyphJustificationInfo(int glyphIndex) {
        return vector.getGlyphJustificationInfo(glyphIndex);
    }

    /**
     * Compares the wrapped vectors with GlyphVector.equals; other must be non-null, and because
     * this overload takes a GlyphVectorBackend it is chosen only where the argument's static type
     * is GlyphVectorBackend.
     */
    public boolean equals(GlyphVectorBackend other) {
        return vector.equals(other.vector);
    }


}
