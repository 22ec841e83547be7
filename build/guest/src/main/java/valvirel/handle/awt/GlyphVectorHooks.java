/*
 * Presents a host glyph vector to guest code as a java.awt.font.GlyphVector. make wraps a
 * GlyphVectorBackend together with the guest Font and FontRenderContext; the font and render
 * context are answered locally, and every other query or mutation is forwarded to the backend.
 * Host results such as rectangles, shapes, points and transforms are rebuilt as guest AWT objects
 * through GuestGraphicsConverters, and guest arguments going the other way are converted to host
 * form first. GlyphMetrics and GlyphJustificationInfo are assembled field by field from static
 * accessors on GlyphVectorBackend.
 */
package valvirel.handle.awt;

import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphJustificationInfo;
import java.awt.font.GlyphMetrics;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import valvirel.core.env.KeepClass;
import valvirel.core.env.KeepClassMember;
import valvirel.host.awt.font.GlyphVectorBackend;

@KeepClass
public final class GlyphVectorHooks extends GlyphVector
{
    /**
     * The guest font and render context are stored as given and returned unchanged by getFont and
     * getFontRenderContext; neither is ever passed to the backend.
     */
    private Font font;
    private FontRenderContext frc;
    /**
     * Package-visible so Graphics2DHandleJava6Plus can hand the host glyph vector straight to its
     * drawing backend; non-null for every instance, since make is the only caller of the private
     * constructor.
     */
    GlyphVectorBackend backend;

    /**
     * Returns null instead of a wrapper when there is no backend, which is why the forwarding
     * methods below need no null checks of their own.
     */
    public static GlyphVector make(Font font, FontRenderContext frc, GlyphVectorBackend backend) {
        if(backend == null) return null;
        return new GlyphVectorHooks(font, frc, backend);
    }

    private GlyphVectorHooks(Font font, FontRenderContext frc, GlyphVectorBackend backend)
    {
        this.font = font;
        this.frc = frc;
        this.backend = backend;
    }

    @KeepClassMember
    @Override
    public Font getFont()
    {
        return font;
    }

    @KeepClassMember
    public FontRenderContext getFontRenderContext()
    {
        return frc;
    }


    @KeepClassMember
    public void performDefaultLayout()
    {
        backend.performDefaultLayout();
    }

    @KeepClassMember
    public int getNumGlyphs()
    {
        return backend.getNumGlyphs();
    }

    @KeepClassMember
    public int getGlyphCode(int glyphIndex)
    {
        return backend.getGlyphCode(glyphIndex);
    }
    
    @KeepClassMember
    public int[] getGlyphCodes(int beginGlyphIndex, int numEntries, int[] codes)
    {
        // The caller's array goes to the backend as is, and whatever the backend returns is handed
        // back without copying or conversion.
        return backend.getGlyphCodes(beginGlyphIndex, numEntries, codes);
    }

    @KeepClassMember
    public int getGlyphCharIndex(int glyphIndex)
    {
        return backend.getGlyphCharIndex(glyphIndex);
    }

    @KeepClassMember
    public int[] getGlyphCharIndices(int beginGlyphIndex, int numEntries, int[] charIndices)
    {
        return backend.getGlyphCharIndices(beginGlyphIndex, numEntries, charIndices);
    }

    @KeepClassMember
    public Rectangle2D getLogicalBounds()
    {
        // The backend yields an untyped host rectangle, and makeRectangle2D turns it into the
        // guest Rectangle2D the GlyphVector contract expects.
        Object hostRec = backend.getLogicalBounds();
        return GuestGraphicsConverters.makeRectangle2D(hostRec);
    }

    @KeepClassMember
    public Rectangle2D getVisualBounds()
    {
        Object hostRec = backend.getVisualBounds();
        return GuestGraphicsConverters.makeRectangle2D(hostRec);
    }

    @KeepClassMember
    public Rectangle getPixelBounds(FontRenderContext renderContext, float x, float y)
    {
        // The render context argument, unlike the stored frc, is converted to its host form
        // through TextLayoutHooks before the call; x and y cross unchanged.
        Object hostRec = backend.getPixelBounds(TextLayoutHooks.toHostFontRenderContext(renderContext), x, y);
        return GuestGraphicsConverters.makeRectangle(hostRec);
    }

    @KeepClassMember
    public Shape getOutline()
    {
        Object hostShape = backend.getOutline();
        return GuestGraphicsConverters.makeShape(hostShape);
    }

    @KeepClassMember
    public Shape getOutline(float x, float y)
    {
        Object hostShape = backend.getOutline(x, y);
        return GuestGraphicsConverters.makeShape(hostShape);
    }

    @KeepClassMember
    public Shape getGlyphOutline(int glyphIndex)
    {
        Object hostShape = backend.getGlyphOutline(glyphIndex);
        return GuestGraphicsConverters.makeShape(hostShape);
    }

    @KeepClassMember
    public Shape getGlyphOutline(int glyphIndex, float x, float y)
    {
        Object hostShape = backend.getGlyphOutline(glyphIndex, x, y);
        return GuestGraphicsConverters.makeShape(hostShape);
    }

    @KeepClassMember
    public Point2D getGlyphPosition(int glyphIndex)
    {
        Object hostPoint = backend.getGlyphPosition(glyphIndex);
        return GuestGraphicsConverters.makePoint2D(hostPoint);
    }

    @KeepClassMember
    public void setGlyphPosition(int glyphIndex, Point2D position)
    {
        // Here the direction reverses: the guest Point2D is looked up as a host point before being
        // forwarded, and nothing is returned.
        backend.setGlyphPosition(glyphIndex, GuestGraphicsConverters.lookupPoint2D(position, true));
    }

    @KeepClassMember
    public AffineTransform getGlyphTransform(int glyphIndex)
    {
        Object hostAT = backend.getGlyphTransform(glyphIndex);
        return GuestGraphicsConverters.makeAffineTransform(hostAT);
    }

    @KeepClassMember
    public void setGlyphTransform(int glyphIndex, AffineTransform transform)
    {
        backend.setGlyphTransform(glyphIndex, GuestGraphicsConverters.lookupAffineTransform(transform, true));
    }

    @KeepClassMember
    public int getLayoutFlags()
    {
        return backend.getLayoutFlags();
    }
    
    @KeepClassMember
    public float[] getGlyphPositions(int beginGlyphIndex, int numEntries, float[] positions)
    {
        // Positions come back as a raw float array, so no converter step is involved.
        return backend.getGlyphPositions(beginGlyphIndex, numEntries, positions);
    }

    @KeepClassMember
    public Shape getGlyphLogicalBounds(int glyphIndex)
    {
        Object hostShape = backend.getGlyphLogicalBounds(glyphIndex);
        return GuestGraphicsConverters.makeShape(hostShape);
    }

    @KeepClassMember
    public Shape getGlyphVisualBounds(int glyphIndex)
    {
        Object hostShape = backend.getGlyphVisualBounds(glyphIndex);
        return GuestGraphicsConverters.makeShape(hostShape);
    }

    @KeepClassMember
    public Rectangle getGlyphPixelBounds(int glyphIndex, FontRenderContext renderContext, float x, float y)
    {
        Object hostRec = backend.getGlyphPixelBounds(glyphIndex, TextLayoutHooks.toHostFontRenderContext(renderContext), x, y);
        return GuestGraphicsConverters.makeRectangle(hostRec);
    }

    @KeepClassMember
    public GlyphMetrics getGlyphMetrics(int glyphIndex)
    {
        Object hostMetrics = backend.getGlyphMetrics(glyphIndex);
        // A null host metrics object yields null rather than a GlyphMetrics built from missing
        // values.
        if(hostMetrics == null) return null;
        // Only the bounds need conversion to a guest Rectangle2D; the other arguments are
        // primitives read straight off the host object in the order the GlyphMetrics constructor
        // takes them: horizontal flag, advance x, advance y, bounds, type.
        Object hostRec = GlyphVectorBackend.GlyphMetrics_getBounds(hostMetrics);
        return new GlyphMetrics(
                GlyphVectorBackend.GlyphMetrics_getHorizontal(hostMetrics),
                GlyphVectorBackend.GlyphMetrics_getAdvanceX(hostMetrics),
                GlyphVectorBackend.GlyphMetrics_getAdvanceY(hostMetrics),
                GuestGraphicsConverters.makeRectangle2D(hostRec),
                GlyphVectorBackend.GlyphMetrics_getType(hostMetrics)
        );
    }

    @KeepClassMember
    public GlyphJustificationInfo getGlyphJustificationInfo(int glyphIndex)
    {
        Object hostInfo = backend.getGlyphJustificationInfo(glyphIndex);
        // Same null rule as getGlyphMetrics; the nine accessors feed the GlyphJustificationInfo
        // constructor in its declared order, weight first, then the four grow values, then the
        // four shrink values.
        if(hostInfo == null) return null;
        return new GlyphJustificationInfo(
                GlyphVectorBackend.GlyphJustificationInfo_weight(hostInfo),
                GlyphVectorBackend.GlyphJustificationInfo_growAbsorb(hostInfo),
                GlyphVectorBackend.GlyphJustificationInfo_growPriority(hostInfo),
                GlyphVectorBackend.GlyphJustificationInfo_growLeftLimit(hostInfo),
                GlyphVectorBackend.GlyphJustificationInfo_growRightLimit(hostInfo),
                GlyphVectorBackend.GlyphJustificationInfo_shrinkAbsorb(hostInfo),
                GlyphVectorBackend.GlyphJustificationInfo_shrinkPriority(hostInfo),
                GlyphVectorBackend.GlyphJustificationInfo_shrinkLeftLimit(hostInfo),
                GlyphVectorBackend.GlyphJustificationInfo_shrinkRightLimit(hostInfo)
        );
    }

    @KeepClassMember
    public boolean equals(GlyphVector v)
    {
        // Two wrappers are equal when their backends are equal, whatever their fonts or render
        // contexts; null and any other GlyphVector compare unequal.
        if(v != null && v instanceof GlyphVectorHooks)
        {
            return backend.equals(((GlyphVectorHooks)v).backend);
        }
        return false;
    }

}
