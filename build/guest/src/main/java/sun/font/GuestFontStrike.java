/*
 * Serves per-size glyph data by forwarding each query to the FontStrikeBackend given at
 * construction, then turning the arrays it returns into the AWT geometry objects the font code
 * expects. The float and int arrays are read by position, so the backend's element order decides
 * which value lands in which field.
 */
package sun.font;

import sylara.unsafe.Inaccessible;

import java.awt.Rectangle;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import valvirel.core.config.VMLog;
import valvirel.handle.awt.GuestGraphicsConverters;
import valvirel.host.awt.FontStrikeBackend;

@Inaccessible
public final class GuestFontStrike extends PhysicalStrike {

    /**
     * Fixed for the object's lifetime; every forwarding method calls through it, and none checks
     * it for null.
     */
    private final FontStrikeBackend attachedBackend;
    
    public GuestFontStrike(FontStrikeBackend attachedBackend)
    {
        this.attachedBackend = attachedBackend;
    }

    public int getNumGlyphs()
    {
        VMLog.__assert(false, "we can do this one");
        return -1;
    }

    public StrikeMetrics getFontMetrics()
    {
        // The ten floats go to StrikeMetrics in array order, so the array must hold at least ten
        // entries or an ArrayIndexOutOfBoundsException follows.
        float[] result = attachedBackend.getFontMetricsInitParams();
        return new StrikeMetrics(result[0], result[1], result[2], result[3], result[4],
                                 result[5], result[6], result[7], result[8], result[9]);
    }

    public void getGlyphImagePtrs(int[] glyphCodes, long[] images, int len)
    {
        VMLog.__assert(false, "would prefer not to implement this");
    }

    public long getGlyphImagePtr(int glyphCode)
    {
        VMLog.__assert(false, "would prefer not to implement this");
        return -1;
    }

    public void getGlyphImageBounds(int glyphCode, Point2D.Float pt, Rectangle result)
    {
        // Fills the caller's Rectangle in place rather than returning one; arr is read as x, y,
        // width, height.
        int[] arr = attachedBackend.getGlyphImageBounds(glyphCode,
                                                        GuestGraphicsConverters.lookupPoint2D_Float(true, pt, true));
        result.x = arr[0];
        result.y = arr[1];
        result.width = arr[2];
        result.height = arr[3];
    }

    public Point2D.Float getGlyphMetrics(int glyphcode)
    {
        float[] result = attachedBackend.getGlyphMetrics(glyphcode);
        // Only the first two floats are used, as the point's x and y.
        return new Point2D.Float(result[0], result[1]);
    }

    public Point2D.Float getCharMetrics(char ch)
    {
        float[] result = attachedBackend.getCharMetrics(ch);
        return new Point2D.Float(result[0], result[1]);
    }

    public float getGlyphAdvance(int glyphCode)
    {
        return attachedBackend.getGlyphAdvance(glyphCode);
    }

    public float getCodePointAdvance(int cp)
    {
        return attachedBackend.getCodePointAdvance(cp);
    }

    public Rectangle2D.Float getGlyphOutlineBounds(int glyphCode) {
        float[] arr = attachedBackend.getGlyphOutlineBounds(glyphCode);
        // Read in Rectangle2D.Float constructor order: x, y, width, height.
        return new Rectangle2D.Float(arr[0], arr[1], arr[2], arr[3]);
    }

    public GeneralPath getGlyphOutline(int glyphCode, float x, float y)
    {
        VMLog.__assert(false, "we can do this one");
        return null;
    }

    public GeneralPath getGlyphVectorOutline(int[] glyphs, float x, float y)
    {
        VMLog.__assert(false, "we can do this one");
        return null;
    }
}
