/*
 * Exposes a sun.font PhysicalFont's names, style, rank and per-glyph data to callers outside
 * sun.font. Construction passes the host font and its root Font to Font2DBackend and keeps a typed
 * reference for the accessors here. Each public method forwards through the nested
 * PrivilegedAccessor, which reaches PhysicalFont members directly. Scaler-context handles and
 * glyph codes pass through unchanged, and results come back as Object or primitives.
 */
package valvirel.host.awt.font;

import sylara.unsafe.Inaccessible;

import java.awt.Font;
import java.awt.geom.Point2D;

import sun.font.PhysicalFont;

@Inaccessible
public final class PhysicalFontBackend extends Font2DBackend {

    /**
     * The same object as the hostFont given to the superclass, kept with its PhysicalFont type so
     * the accessor calls need no cast.
     */
    PhysicalFont physicalFont;

    PhysicalFontBackend(PhysicalFont hostFont, Font rootFont) {
        super(hostFont, rootFont);
        this.physicalFont = hostFont;
    }

    public String getFamilyName() {
        return PrivilegedAccessor.getFamilyName(physicalFont);
    }

    public String getFullName() {
        return PrivilegedAccessor.getFullName(physicalFont);
    }

    public int getStyle() {
        return PrivilegedAccessor.getStyle(physicalFont);
    }

    public int getFontRank() {
        return PrivilegedAccessor.getFontRank(physicalFont);
    }

    public float getGlyphAdvance(long scalerContext, int glyphCode) {
        return PrivilegedAccessor.getGlyphAdvance(
                physicalFont, scalerContext, glyphCode);
    }

    /**
     * Returns nothing: the font writes the glyph's metrics into hostShape, which must be a
     * Point2D.Float, and the caller reads the result from that object afterwards.
     */
    public void getGlyphMetrics(long scalerContext, int glyphCode, Object hostShape) {
        PrivilegedAccessor.getGlyphMetrics(
                physicalFont, scalerContext, glyphCode, (Point2D.Float) hostShape);
    }

    /**
     * The long result is a raw handle to the glyph image, returned unchanged, just as
     * scalerContext is passed through as a raw long.
     */
    public long getGlyphImage(long scalerContext, int glyphCode) {
        return PrivilegedAccessor.getGlyphImage(
                physicalFont, scalerContext, glyphCode);
    }

    public Object getGlyphOutlineBounds(long scalerContext, int glyphCode) {
        return PrivilegedAccessor.getGlyphOutlineBounds(
                physicalFont, scalerContext, glyphCode);
    }

    public Object getGlyphOutline(
            long scalerContext, int glyphCode, float x, float y) {
        return PrivilegedAccessor.getGlyphOutline(
                physicalFont, scalerContext, glyphCode, x, y);
    }

    /**
     * numGlyphs gives how many entries of glyphCodes are outlined, and x and y place the combined
     * outline.
     */
    public Object getGlyphVectorOutline(long scalerContext, int[] glyphCodes,
                                        int numGlyphs, float x, float y) {
        return PrivilegedAccessor.getGlyphVectorOutline(
                physicalFont, scalerContext, glyphCodes, numGlyphs, x, y);
    }

    /**
     * Gathers every direct use of PhysicalFont members into one nested class extending
     * sylara.unsafe.PrivilegedAccessor; each method is a single field read or call, with no checks
     * or caching.
     */
    static final class PrivilegedAccessor
            extends sylara.unsafe.PrivilegedAccessor {

        static int getFontRank(PhysicalFont font) {
            return font.fontRank;
        }

        static int getStyle(PhysicalFont font) {
            return font.style;
        }

        static String getFullName(PhysicalFont font) {
            return font.fullName;
        }

        static String getFamilyName(PhysicalFont font) {
            return font.familyName;
        }

        static void getGlyphMetrics(PhysicalFont font, long scalerContext,
                                    int glyphCode, Point2D.Float hostShape) {
            font.getGlyphMetrics(scalerContext, glyphCode, hostShape);
        }

        static Object getGlyphVectorOutline(PhysicalFont font, long scalerContext,
                                            int[] glyphCodes, int numGlyphs,
                                            float x, float y) {
            return font.getGlyphVectorOutline(scalerContext, glyphCodes, numGlyphs, x, y);
        }

        static Object getGlyphOutlineBounds(PhysicalFont font, long scalerContext,
                                            int glyphCode) {
            return font.getGlyphOutlineBounds(scalerContext, glyphCode);
        }

        static Object getGlyphOutline(PhysicalFont font, long scalerContext,
                                      int glyphCode, float x, float y) {
            return font.getGlyphOutline(scalerContext, glyphCode, x, y);
        }

        static long getGlyphImage(PhysicalFont font, long scalerContext, int glyphCode) {
            return font.getGlyphImage(scalerContext, glyphCode);
        }

        static float getGlyphAdvance(PhysicalFont font, long scalerContext, int glyphCode) {
            return font.getGlyphAdvance(scalerContext, glyphCode);
        }

    }


}
