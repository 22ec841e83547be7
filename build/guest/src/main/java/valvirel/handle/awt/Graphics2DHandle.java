package valvirel.handle.awt;

import sylara.unsafe.Inaccessible;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.VMLog;
import valvirel.core.env.ProGuardNames;
import valvirel.core.utils.ConstructorAccess;
import valvirel.host.awt.Graphics2DBackend;
import valvirel.host.awt.HostGraphicsConverters;
import valvirel.host.jvc.BootInfo;

import sun.font.FontDesignMetrics;

/**
 * Guest Graphics2D that draws into a host Graphics2D through its backend. Guest shapes, paints,
 * fonts, strokes and transforms go to the host through the converters; colors go as ARGB values.
 * The guest objects set on it are kept, so the getters hand back what the guest set; a handle
 * made by create starts with its parent's.
 */
@Inaccessible
public class Graphics2DHandle extends Graphics2D
{
    Graphics2DBackend __attached_backend;

    // Guest state; null until set or first read back from the host.
    private Color color;
    private Color background;
    private Paint paint;
    private Font font;
    private Stroke stroke;
    private Composite composite;

    @Inaccessible
    protected Graphics2DHandle(Graphics2DBackend backend, Graphics2DHandle parent)
    {
        this.__attached_backend = backend;
        if (parent != null)
        {
            color = parent.color;
            background = parent.background;
            paint = parent.paint;
            font = parent.font;
            stroke = parent.stroke;
            composite = parent.composite;
        }
    }

    private static ConstructorAccess java6PlusConstructor;

    /**
     * On Java 6+ the handle is a Graphics2DHandleJava6Plus, reached by name so that older JREs
     * never load it.
     */
    static Graphics2DHandle newHandle(Graphics2DBackend backend, Graphics2DHandle parent)
    {
        if (BootInfo.getJRE().isJava6Plus())
        {
            if (java6PlusConstructor == null)
            {
                java6PlusConstructor = new ConstructorAccess(BuiltInSelfTest.AWT,
                        ProGuardNames.valvirel_handle_awt_Graphics2DHandleJava6Plus.replace('.', '/') + ".<init>(L"
                        + ProGuardNames.valvirel_host_awt_Graphics2DBackend.replace('.', '/') + ";L"
                        + ProGuardNames.valvirel_handle_awt_Graphics2DHandle.replace('.', '/') + ";)V");
            }
            return (Graphics2DHandle) java6PlusConstructor.newInstance(backend, parent);
        }
        return new Graphics2DHandle(backend, parent);
    }

    /**
     * Rebuilds a host clip that is not a Rectangle or Rectangle2D as a guest shape.
     */
    protected Shape getClipSupplement(Class cClass, Object hostClip)
    {
        return GuestGraphicsConverters.makeShape(hostClip);
    }

    @Override
    public Graphics create()
    {
        return newHandle(__attached_backend.create(), this);
    }

    @Override
    public void dispose()
    {
        __attached_backend.dispose();
    }

    //<editor-fold defaultstate="collapsed" desc="State">
    @Override
    public Color getColor()
    {
        if (color == null)
        {
            color = new Color(__attached_backend.getColor(), true);
        }
        return color;
    }

    @Override
    public void setColor(Color c)
    {
        if (c == null)
        {
            return;
        }
        __attached_backend.setColor(c.getRGB());
        color = c;
        paint = c;
    }

    @Override
    public Paint getPaint()
    {
        return paint != null ? paint : getColor();
    }

    /**
     * A Color is set as the color; any other paint goes to the host through the converters.
     */
    @Override
    public void setPaint(Paint p)
    {
        if (p instanceof Color)
        {
            setColor((Color) p);
        }
        else if (p != null)
        {
            __attached_backend.setPaint(GuestGraphicsConverters.lookupPaint(p).valueRef);
            paint = p;
        }
    }

    @Override
    public Color getBackground()
    {
        if (background == null)
        {
            background = new Color(__attached_backend.getBackground(), true);
        }
        return background;
    }

    @Override
    public void setBackground(Color c)
    {
        if (c == null)
        {
            return;
        }
        __attached_backend.setBackground(c.getRGB());
        background = c;
    }

    @Override
    public Font getFont()
    {
        if (font == null)
        {
            font = new Font(__attached_backend.getFontName(), __attached_backend.getFontStyle(),
                    __attached_backend.getFontSize());
        }
        return font;
    }

    @Override
    public void setFont(Font f)
    {
        if (f == null)
        {
            return;
        }
        __attached_backend.setFont(GuestGraphicsConverters.lookupFont(f).valueRef);
        font = f;
    }

    @Override
    public FontMetrics getFontMetrics(Font f)
    {
        return FontDesignMetrics.getMetrics(f, getFontRenderContext());
    }

    @Override
    public FontRenderContext getFontRenderContext()
    {
        return GuestRenderingHintsHelpers.newFontRenderContext(__attached_backend.getFontRenderContext());
    }

    @Override
    public Stroke getStroke()
    {
        if (stroke == null)
        {
            stroke = new BasicStroke();
        }
        return stroke;
    }

    /**
     * Only a BasicStroke reaches the host.
     */
    @Override
    public void setStroke(Stroke s)
    {
        if (s == null)
        {
            throw new IllegalArgumentException("null Stroke");
        }
        if (!(s instanceof BasicStroke))
        {
            VMLog.__assert(false, "not implemented yet");
            return;
        }
        __attached_backend.setStroke(GuestGraphicsConverters.lookupBasicStroke((BasicStroke) s).valueRef);
        stroke = s;
    }

    @Override
    public Composite getComposite()
    {
        return composite != null ? composite : AlphaComposite.SrcOver;
    }

    /**
     * Only an AlphaComposite reaches the host, as its rule and alpha.
     */
    @Override
    public void setComposite(Composite comp)
    {
        if (comp == null)
        {
            throw new IllegalArgumentException("null Composite");
        }
        if (!(comp instanceof AlphaComposite))
        {
            VMLog.__assert(false, "not implemented yet");
            return;
        }
        AlphaComposite alpha = (AlphaComposite) comp;
        __attached_backend.setComposite(alpha.getRule(), alpha.getAlpha());
        composite = comp;
    }

    @Override
    public void setPaintMode()
    {
        setComposite(AlphaComposite.SrcOver);
    }

    @Override
    public void setXORMode(Color c1)
    {
        VMLog.__assert(false, "not implemented yet");
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Rendering hints">
    @Override
    public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue)
    {
        if (!GuestRenderingHintsHelpers.isValidKeyAndValue(hintKey, hintValue))
        {
            GuestRenderingHintsHelpers.logUnknownHint(hintKey, hintValue);
            return;
        }
        __attached_backend.addRenderingHints(new Object[][] {
                { GuestRenderingHintsHelpers.getKeyForHost(hintKey), GuestRenderingHintsHelpers.getValueForHost(hintValue) } });
    }

    @Override
    public Object getRenderingHint(RenderingHints.Key hintKey)
    {
        return getRenderingHints().get(hintKey);
    }

    @Override
    public void setRenderingHints(Map hints)
    {
        __attached_backend.setRenderingHints(toHostHints(hints));
    }

    @Override
    public void addRenderingHints(Map hints)
    {
        __attached_backend.addRenderingHints(toHostHints(hints));
    }

    @Override
    public RenderingHints getRenderingHints()
    {
        return GuestRenderingHintsHelpers.newRenderingHintsFromHost(__attached_backend.getRenderingHints());
    }

    /**
     * The hints in the host's name form; hints the host has no form for are logged and left out.
     */
    private static Object[][] toHostHints(Map hints)
    {
        ArrayList rows = new ArrayList(hints.size());
        Iterator iter = hints.entrySet().iterator();
        while (iter.hasNext())
        {
            Map.Entry entry = (Map.Entry) iter.next();
            Object key = entry.getKey();
            Object value = entry.getValue();
            if (GuestRenderingHintsHelpers.isValidKeyAndValue(key, value))
            {
                rows.add(new Object[] { GuestRenderingHintsHelpers.getKeyForHost(key), GuestRenderingHintsHelpers.getValueForHost(value) });
            }
            else
            {
                GuestRenderingHintsHelpers.logUnknownHint(key, value);
            }
        }
        return (Object[][]) rows.toArray(new Object[rows.size()][]);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Transform">
    @Override
    public void translate(int x, int y)
    {
        __attached_backend.translate(x, y);
    }

    @Override
    public void translate(double tx, double ty)
    {
        __attached_backend.translate(tx, ty);
    }

    @Override
    public void rotate(double theta)
    {
        __attached_backend.rotate(theta);
    }

    @Override
    public void rotate(double theta, double x, double y)
    {
        __attached_backend.rotate(theta, x, y);
    }

    @Override
    public void scale(double sx, double sy)
    {
        __attached_backend.scale(sx, sy);
    }

    @Override
    public void shear(double shx, double shy)
    {
        __attached_backend.shear(shx, shy);
    }

    @Override
    public void transform(AffineTransform tx)
    {
        __attached_backend.transform(GuestGraphicsConverters.lookupAffineTransform(tx, true).valueRef);
    }

    @Override
    public void setTransform(AffineTransform tx)
    {
        __attached_backend.setTransform(GuestGraphicsConverters.lookupAffineTransform(tx, true).valueRef);
    }

    @Override
    public AffineTransform getTransform()
    {
        return GuestGraphicsConverters.makeAffineTransform(__attached_backend.getTransform());
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Clip">
    /**
     * A host Rectangle or Rectangle2D clip comes back through the converters; any other clip
     * class is left to getClipSupplement.
     */
    @Override
    public Shape getClip()
    {
        Object hostClip = __attached_backend.getClip();
        if (hostClip == null)
        {
            return null;
        }
        if (HostGraphicsConverters.isRectangle(hostClip))
        {
            return GuestGraphicsConverters.makeRectangle(hostClip);
        }
        if (HostGraphicsConverters.isRectangle2D(hostClip))
        {
            return GuestGraphicsConverters.makeShape(hostClip);
        }
        return getClipSupplement(__attached_backend.getClipClass(), hostClip);
    }

    @Override
    public Rectangle getClipBounds()
    {
        Object hostBounds = __attached_backend.getClipBounds();
        return hostBounds != null ? GuestGraphicsConverters.makeRectangle(hostBounds) : null;
    }

    @Override
    public void setClip(Shape clip)
    {
        __attached_backend.setClip(clip != null ? GuestGraphicsConverters.lookupShape(clip, true).valueRef : null);
    }

    @Override
    public void setClip(int x, int y, int width, int height)
    {
        __attached_backend.setClip(x, y, width, height);
    }

    @Override
    public void clip(Shape s)
    {
        __attached_backend.clip(s != null ? GuestGraphicsConverters.lookupShape(s, true).valueRef : null);
    }

    @Override
    public void clipRect(int x, int y, int width, int height)
    {
        __attached_backend.clipRect(x, y, width, height);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Shapes">
    @Override
    public void draw(Shape s)
    {
        __attached_backend.draw(GuestGraphicsConverters.lookupShape(s, true).valueRef);
    }

    @Override
    public void fill(Shape s)
    {
        __attached_backend.fill(GuestGraphicsConverters.lookupShape(s, true).valueRef);
    }

    /**
     * Tested on the guest: the shape, stroked when onStroke is set, is taken to device space and
     * intersected with the rectangle.
     */
    @Override
    public boolean hit(Rectangle rect, Shape s, boolean onStroke)
    {
        if (onStroke)
        {
            s = getStroke().createStrokedShape(s);
        }
        s = getTransform().createTransformedShape(s);
        return s.intersects(rect);
    }

    @Override
    public void copyArea(int x, int y, int width, int height, int dx, int dy)
    {
        __attached_backend.copyArea(x, y, width, height, dx, dy);
    }

    @Override
    public void drawLine(int x1, int y1, int x2, int y2)
    {
        __attached_backend.drawLine(x1, y1, x2, y2);
    }

    @Override
    public void fillRect(int x, int y, int width, int height)
    {
        __attached_backend.fillRect(x, y, width, height);
    }

    @Override
    public void clearRect(int x, int y, int width, int height)
    {
        __attached_backend.clearRect(x, y, width, height);
    }

    @Override
    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
    {
        __attached_backend.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    @Override
    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
    {
        __attached_backend.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    @Override
    public void drawOval(int x, int y, int width, int height)
    {
        __attached_backend.drawOval(x, y, width, height);
    }

    @Override
    public void fillOval(int x, int y, int width, int height)
    {
        __attached_backend.fillOval(x, y, width, height);
    }

    @Override
    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle)
    {
        __attached_backend.drawArc(x, y, width, height, startAngle, arcAngle);
    }

    @Override
    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle)
    {
        __attached_backend.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    @Override
    public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints)
    {
        __attached_backend.drawPolyline(xPoints, yPoints, nPoints);
    }

    @Override
    public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints)
    {
        __attached_backend.drawPolygon(xPoints, yPoints, nPoints);
    }

    @Override
    public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints)
    {
        __attached_backend.fillPolygon(xPoints, yPoints, nPoints);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Text">
    @Override
    public void drawString(String str, int x, int y)
    {
        drawString(str, (float) x, (float) y);
    }

    @Override
    public void drawString(String str, float x, float y)
    {
        if (str == null)
        {
            throw new NullPointerException("String is null");
        }
        __attached_backend.drawString(str, x, y);
    }

    @Override
    public void drawString(AttributedCharacterIterator iterator, int x, int y)
    {
        drawString(iterator, (float) x, (float) y);
    }

    /**
     * Laid out by a guest TextLayout, which draws straight into this handle's backend.
     */
    @Override
    public void drawString(AttributedCharacterIterator iterator, float x, float y)
    {
        if (iterator == null)
        {
            throw new NullPointerException("AttributedCharacterIterator is null");
        }
        if (iterator.getBeginIndex() == iterator.getEndIndex())
        {
            return;
        }
        new TextLayout(iterator, getFontRenderContext()).draw(this, x, y);
    }

    /**
     * Fills the outline of the glyphs at the given position.
     */
    @Override
    public void drawGlyphVector(GlyphVector g, float x, float y)
    {
        fill(g.getOutline(x, y));
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Images">
    /**
     * Draws images that have a host counterpart; for any other image nothing is drawn and false
     * is returned. Host images are complete, so the observer is never called.
     */
    private boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2,
            int sx1, int sy1, int sx2, int sy2, Color bgcolor)
    {
        if (img == null)
        {
            return true;
        }
        Object hostImage = GuestImageConverters.lookupImage(img);
        if (hostImage == null)
        {
            return false;
        }
        return __attached_backend.drawImage(hostImage, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2,
                bgcolor != null, bgcolor != null ? bgcolor.getRGB() : 0);
    }

    private boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor)
    {
        if (img == null)
        {
            return true;
        }
        int w = img.getWidth(null);
        int h = img.getHeight(null);
        if (w < 0 || h < 0)
        {
            return false;
        }
        return drawImage(img, x, y, x + width, y + height, 0, 0, w, h, bgcolor);
    }

    @Override
    public boolean drawImage(Image img, int x, int y, ImageObserver observer)
    {
        return drawImage(img, x, y, null, observer);
    }

    @Override
    public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer)
    {
        if (img == null)
        {
            return true;
        }
        return drawImage(img, x, y, img.getWidth(null), img.getHeight(null), bgcolor);
    }

    @Override
    public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer)
    {
        return drawImage(img, x, y, width, height, (Color) null);
    }

    @Override
    public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer)
    {
        return drawImage(img, x, y, width, height, bgcolor);
    }

    @Override
    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2,
            int sx1, int sy1, int sx2, int sy2, ImageObserver observer)
    {
        return drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, (Color) null);
    }

    @Override
    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2,
            int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer)
    {
        return drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bgcolor);
    }

    /**
     * A null transform draws the image untransformed.
     */
    @Override
    public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs)
    {
        if (img == null)
        {
            return true;
        }
        Object hostImage = GuestImageConverters.lookupImage(img);
        if (hostImage == null)
        {
            return false;
        }
        if (xform == null)
        {
            xform = new AffineTransform();
        }
        return __attached_backend.drawImage(hostImage, GuestGraphicsConverters.lookupAffineTransform(xform, true).valueRef);
    }

    /**
     * An op the host has no counterpart for is applied on the guest first, and its result drawn.
     */
    @Override
    public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y)
    {
        if (img == null)
        {
            return;
        }
        Object hostOp = GuestImageConverters.offloadBufferedImageOp(op);
        if (op != null && hostOp == null)
        {
            img = op.filter(img, null);
        }
        Object hostImage = GuestImageConverters.lookupImage(img);
        if (hostImage != null)
        {
            __attached_backend.drawImage(hostImage, hostOp, x, y);
        }
    }

    /**
     * Only a BufferedImage is drawn.
     */
    @Override
    public void drawRenderedImage(RenderedImage img, AffineTransform xform)
    {
        if (img instanceof BufferedImage)
        {
            drawImage((BufferedImage) img, xform, null);
        }
        else if (img != null)
        {
            VMLog.__assert(false, "not implemented yet");
        }
    }

    @Override
    public void drawRenderableImage(RenderableImage img, AffineTransform xform)
    {
        VMLog.__assert(false, "not implemented yet");
    }
    //</editor-fold>

    @Override
    public GraphicsConfiguration getDeviceConfiguration()
    {
        VMLog.__assert(false, "not implemented yet");
        return null;
    }
}
