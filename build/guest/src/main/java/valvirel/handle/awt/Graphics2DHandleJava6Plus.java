/*
 * Extends Graphics2DHandle with clip and glyph-vector handling that relies on Path2D and on the
 * host glyph vectors carried by GlyphVectorHooks.
 */
package valvirel.handle.awt;

import sylara.unsafe.Inaccessible;

import java.awt.Shape;
import java.awt.font.GlyphVector;
import java.awt.geom.Path2D;

import valvirel.core.config.VMLog;
import valvirel.host.awt.Graphics2DBackend;

public class Graphics2DHandleJava6Plus extends Graphics2DHandle
{

    @Inaccessible
    protected Graphics2DHandleJava6Plus(Graphics2DBackend backend, Graphics2DHandle parent)
    {
        super(backend, parent);
    }

    @Override
    protected Shape getClipSupplement(Class cClass, Object hostClip)
    {
        // A host clip whose class is the host Path2D.Double is copied into a fresh guest
        // Path2D.Double by updatePath2D_Double; any other class is reported through VMLog.__assert
        // and yields null.
        if (cClass == Graphics2DBackend.Path2D_Double_class)
        {
            return GuestGraphicsConvertersJava6Plus.
                    updatePath2D_Double(true, new Path2D.Double(), hostClip);
        }

        VMLog.__assert(false, "unknown type=" + cClass);
        return null;
    }

    @Override
    public void drawGlyphVector(GlyphVector v, float x, float y)
    {
        // Only a GlyphVectorHooks carries a host glyph vector, so only such vectors can be drawn
        // through the attached backend.
        if (v instanceof GlyphVectorHooks)
        {
            //cast 'v' to our guest object and call backend version of this method
            //no wrapping or unwrapping here
            this.__attached_backend.drawGlyphVector(((GlyphVectorHooks) v).backend, x, y);
        }
        else
        {
            VMLog.__assert(false, "not implemented yet");
        }
    }
}
