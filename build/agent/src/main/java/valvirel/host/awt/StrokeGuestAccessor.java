/*
 * Host-side Stroke whose outline is computed by guest code: any non-Path2D shape is first copied
 * into a Path2D.Float, and the guest's result is cast back to a host Shape.
 */
package valvirel.host.awt;

import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Path2D;

public abstract class StrokeGuestAccessor implements Stroke
{
    @Override
    public final Shape createStrokedShape(Shape shape)
    {
        if(!(shape instanceof Path2D))
        {
            shape = new Path2D.Float(shape);
        }
        Object hostShape = createStrokedShapeInGuest(shape);
        return (Shape)hostShape;
    }

    protected abstract Object createStrokedShapeInGuest(Object shape);
}
