package valvirel.host.awt;

import java.awt.Graphics2D;
import java.awt.font.GlyphVector;
import java.awt.geom.Path2D;

import valvirel.host.awt.font.GlyphVectorBackend;

/**
 * The host Graphics2D behind a guest Graphics2D, with the graphics environment of the image it
 * draws on.
 */
public class Graphics2DBackend {

    /** Host clip shapes of this class are rebuilt as guest Path2D.Double shapes. */
    public static final Class Path2D_Double_class = Path2D.Double.class;

    private final Graphics2D hostGraphics;
    private final GraphicsEnvironmentBackend envBackend;

    Graphics2DBackend(Graphics2D hostGraphics, GraphicsEnvironmentBackend envBackend) {
        this.hostGraphics = hostGraphics;
        this.envBackend = envBackend;
    }

    public Object getHostGraphics2D() {
        return hostGraphics;
    }

    public void drawGlyphVector(GlyphVectorBackend vector, float x, float y) {
        hostGraphics.drawGlyphVector((GlyphVector) vector.getHostVector(), x, y);
    }
}
