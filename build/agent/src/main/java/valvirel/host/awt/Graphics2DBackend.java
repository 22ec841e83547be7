package valvirel.host.awt;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;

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

    public Graphics2DBackend create() {
        return new Graphics2DBackend((Graphics2D) hostGraphics.create(), envBackend);
    }

    public void dispose() {
        hostGraphics.dispose();
    }

    public void translate(int x, int y) {
        hostGraphics.translate(x, y);
    }

    public void translate(double tx, double ty) {
        hostGraphics.translate(tx, ty);
    }

    public void rotate(double theta) {
        hostGraphics.rotate(theta);
    }

    public void rotate(double theta, double x, double y) {
        hostGraphics.rotate(theta, x, y);
    }

    public void scale(double sx, double sy) {
        hostGraphics.scale(sx, sy);
    }

    public void shear(double shx, double shy) {
        hostGraphics.shear(shx, shy);
    }

    public void transform(Object hostTransform) {
        hostGraphics.transform((AffineTransform) hostTransform);
    }

    public void setTransform(Object hostTransform) {
        hostGraphics.setTransform((AffineTransform) hostTransform);
    }

    public Object getTransform() {
        return hostGraphics.getTransform();
    }

    /** Colors cross as ARGB values. */
    public void setColor(int argb) {
        hostGraphics.setColor(new Color(argb, true));
    }

    public int getColor() {
        return hostGraphics.getColor().getRGB();
    }

    public void setBackground(int argb) {
        hostGraphics.setBackground(new Color(argb, true));
    }

    public int getBackground() {
        return hostGraphics.getBackground().getRGB();
    }

    public void setPaint(Object hostPaint) {
        hostGraphics.setPaint((Paint) hostPaint);
    }

    public void setFont(Object hostFont) {
        hostGraphics.setFont((Font) hostFont);
    }

    public String getFontName() {
        return hostGraphics.getFont().getName();
    }

    public int getFontStyle() {
        return hostGraphics.getFont().getStyle();
    }

    public int getFontSize() {
        return hostGraphics.getFont().getSize();
    }

    public Object getFontRenderContext() {
        return hostGraphics.getFontRenderContext();
    }

    public void setStroke(Object hostStroke) {
        hostGraphics.setStroke((Stroke) hostStroke);
    }

    public void setComposite(int rule, float alpha) {
        hostGraphics.setComposite(AlphaComposite.getInstance(rule, alpha));
    }

    /** Hints cross in the name form of HostRenderingHintsHelpers. */
    public void setRenderingHints(Object[][] hints) {
        hostGraphics.setRenderingHints(HostRenderingHintsHelpers.newRenderingHintsFromGuest(hints));
    }

    public void addRenderingHints(Object[][] hints) {
        hostGraphics.addRenderingHints(HostRenderingHintsHelpers.newRenderingHintsFromGuest(hints));
    }

    public Object[][] getRenderingHints() {
        return HostRenderingHintsHelpers.getRenderingHints(hostGraphics.getRenderingHints());
    }

    public Object getClip() {
        return hostGraphics.getClip();
    }

    /** The class of the current clip, or null without a clip. */
    public Class getClipClass() {
        Shape clip = hostGraphics.getClip();
        return clip != null ? clip.getClass() : null;
    }

    public Object getClipBounds() {
        return hostGraphics.getClipBounds();
    }

    public void setClip(Object hostShape) {
        hostGraphics.setClip((Shape) hostShape);
    }

    public void setClip(int x, int y, int width, int height) {
        hostGraphics.setClip(x, y, width, height);
    }

    public void clip(Object hostShape) {
        hostGraphics.clip((Shape) hostShape);
    }

    public void clipRect(int x, int y, int width, int height) {
        hostGraphics.clipRect(x, y, width, height);
    }

    public void draw(Object hostShape) {
        hostGraphics.draw((Shape) hostShape);
    }

    public void fill(Object hostShape) {
        hostGraphics.fill((Shape) hostShape);
    }

    public void copyArea(int x, int y, int width, int height, int dx, int dy) {
        hostGraphics.copyArea(x, y, width, height, dx, dy);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        hostGraphics.drawLine(x1, y1, x2, y2);
    }

    public void fillRect(int x, int y, int width, int height) {
        hostGraphics.fillRect(x, y, width, height);
    }

    public void clearRect(int x, int y, int width, int height) {
        hostGraphics.clearRect(x, y, width, height);
    }

    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        hostGraphics.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        hostGraphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    public void drawOval(int x, int y, int width, int height) {
        hostGraphics.drawOval(x, y, width, height);
    }

    public void fillOval(int x, int y, int width, int height) {
        hostGraphics.fillOval(x, y, width, height);
    }

    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        hostGraphics.drawArc(x, y, width, height, startAngle, arcAngle);
    }

    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        hostGraphics.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
        hostGraphics.drawPolyline(xPoints, yPoints, nPoints);
    }

    public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        hostGraphics.drawPolygon(xPoints, yPoints, nPoints);
    }

    public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        hostGraphics.fillPolygon(xPoints, yPoints, nPoints);
    }

    public void drawString(String str, float x, float y) {
        hostGraphics.drawString(str, x, y);
    }

    /**
     * Draws the source area of a host image into the destination area, over an ARGB background
     * when withBackground is set.
     */
    public boolean drawImage(Object hostImage, int dx1, int dy1, int dx2, int dy2,
            int sx1, int sy1, int sx2, int sy2, boolean withBackground, int bgArgb) {
        Color bgcolor = withBackground ? new Color(bgArgb, true) : null;
        return hostGraphics.drawImage((Image) hostImage, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bgcolor, null);
    }

    public boolean drawImage(Object hostImage, Object hostTransform) {
        return hostGraphics.drawImage((Image) hostImage, (AffineTransform) hostTransform, null);
    }

    public void drawImage(Object hostImage, Object hostOp, int x, int y) {
        hostGraphics.drawImage((BufferedImage) hostImage, (BufferedImageOp) hostOp, x, y);
    }
}
