/*
 * Stands in as a Graphics2D that draws nothing: each rendering call instead writes a trace line to
 * the console backend, so every AWT operation made against it shows up in the output. Nearly every
 * override calls printCaller and then returns a neutral value. Void methods do nothing, boolean
 * methods report false and object getters return null. No state is kept, so setters never affect
 * later getters and calls may come in any order. The one exception is drawImage with an
 * AffineTransform, which prints a fixed marker instead of a stack frame.
 */
package valvirel.host.awt;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.Map;

import valvirel.host.io.ConsoleBackend;

/**
 * Custom Graphics2D class to trace call stack
 */
public final class HostToGuestTextGraphics extends Graphics2D {
    /**
     * Reads the current thread's stack and prints one frame from it. In the usual layout, frame 0
     * is getStackTrace, frame 1 is this method and frame 2 is the Graphics override that called
     * it. So a call to drawLine prints a line holding the drawLine frame, which names the
     * rendering operation that was invoked.
     */
    private static void printCaller() {
        final StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        if (trace.length >= 2) {
            ConsoleBackend.out_println("::: GRAPHICS -- " + trace[2]);
        } else {
            // Printed when fewer than two frames come back from getStackTrace.
            ConsoleBackend.out_println("::: GRAPHICS -- unknown");
        }
    }
    // Graphics methods
    @Override public void draw3DRect(int x, int y, int width, int height, boolean raised) {printCaller();}
    @Override public void fill3DRect(int x, int y, int width, int height, boolean raised) {printCaller();}

    // Graphics2D methods
    @Override public void draw(Shape shape) {printCaller();}
    /**
     * Unlike the other overrides, this does not call printCaller. It writes only a fixed marker
     * line, so the trace does not show which frame reached it. The false result tells the caller
     * the image was not completely drawn.
     */
    @Override public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) {
        ConsoleBackend.out_println(":::     ");
        return false;
    }
    /**
     * Both the image and the filter op are ignored; nothing is drawn at x, y.
     */
    @Override public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
        printCaller();
    }
    /**
     * Rendered and renderable images are logged but never drawn, and their transforms are not
     * applied.
     */
    @Override public void drawRenderedImage(RenderedImage img, AffineTransform xform) {printCaller();}
    @Override public void drawRenderableImage(RenderableImage img, AffineTransform xform) {printCaller();}
    /**
     * The string overloads never render text. Only the frame is printed, not the string or its
     * position.
     */
    @Override public void drawString(String str, int x, int y) {printCaller();}
    @Override public void drawString(String str, float x, float y) {printCaller();}
    @Override public void drawString(AttributedCharacterIterator iterator, int x, int y) {printCaller();}
    @Override public void drawString(AttributedCharacterIterator iterator, float x, float y) {printCaller();}
    @Override public void drawGlyphVector(GlyphVector g, float x, float y) {printCaller();}
    /**
     * Filling a shape records nothing about the shape itself.
     */
    @Override public void fill(Shape s) {printCaller();}
    /**
     * Always reports false, so hit-testing against this context never finds an intersection,
     * whatever rect and shape are given.
     */
    @Override public boolean hit(Rectangle rect, Shape s, boolean onStroke) {
        printCaller();
        return false;
    }
    /**
     * There is no device behind this context, so the configuration is null and callers that query
     * it must handle null.
     */
    @Override public GraphicsConfiguration getDeviceConfiguration() {
        printCaller();
        return null;
    }
    /**
     * The setters for composite, paint, stroke and hints store nothing. A following getter still
     * returns null rather than the value just set.
     */
    @Override public void setComposite(Composite comp) {printCaller();}
    @Override public void setPaint(Paint paint) {printCaller();}
    @Override public void setStroke(Stroke s) {printCaller();}
    @Override public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) {printCaller();}
    /**
     * Returns null for every key because hints are never stored.
     */
    @Override public Object getRenderingHint(RenderingHints.Key hintKey) {
        printCaller();
        return null;
    }
    @Override public void setRenderingHints(Map<?, ?> hints) {printCaller();}
    @Override public void addRenderingHints(Map<?, ?> hints) {printCaller();}
    /**
     * There is no hint table to hand back, so the caller gets null rather than an empty
     * RenderingHints.
     */
    @Override public RenderingHints getRenderingHints() {
        printCaller();
        return null;
    }
    /**
     * Transform calls are only logged. The coordinate space never moves, and getTransform still
     * returns null afterwards.
     */
    @Override public void translate(int x, int y) {printCaller();}
    @Override public void translate(double tx, double ty) {printCaller();}
    @Override public void rotate(double theta) {printCaller();}
    @Override public void rotate(double theta, double x, double y) {printCaller();}
    @Override public void scale(double sx, double sy) {printCaller();}
    @Override public void shear(double shx, double shy) {printCaller();}
    @Override public void transform(AffineTransform Tx) {printCaller();}
    @Override public void setTransform(AffineTransform Tx) {printCaller();}
    @Override public AffineTransform getTransform() {
        printCaller();
        return null;
    }
    @Override public Paint getPaint() {
        printCaller();
        return null;
    }
    @Override public Composite getComposite() {
        printCaller();
        return null;
    }
    /**
     * The background colour is not kept, so clearRect and getBackground are unaffected by it.
     */
    @Override public void setBackground(Color color) {printCaller();}
    @Override public Color getBackground() {
        printCaller();
        return null;
    }
    @Override public Stroke getStroke() {
        printCaller();
        return null;
    }
    /**
     * Clipping narrows nothing; getClip and getClipBounds keep returning null.
     */
    @Override public void clip(Shape s) {printCaller();}
    /**
     * Null here leaves text measuring through this context without a render context.
     */
    @Override public FontRenderContext getFontRenderContext() {
        printCaller();
        return null;
    }

    // Graphics methods
    @Override public Graphics create() {
        // No derived context is made; the caller receives null instead of a new Graphics object.
        // The same holds for the bounded overload below.
        printCaller();
        return null;
    }
    @Override public Graphics create(int x, int y, int width, int height) {
        printCaller();
        return null;
    }
    @Override public Color getColor() {
        printCaller();
        return null;
    }
    @Override public void setColor(Color c) {printCaller();}
    /**
     * Neither paint mode nor XOR mode is remembered, since there is no pixel output for them to
     * affect.
     */
    @Override public void setPaintMode() {printCaller();}
    @Override public void setXORMode(Color c1) {printCaller();}
    @Override public Font getFont() {
        printCaller();
        return null;
    }
    @Override public void setFont(Font font) {printCaller();}
    /**
     * Both font-metrics getters return null, so layout code cannot measure text through this
     * context.
     */
    @Override public FontMetrics getFontMetrics() {
        printCaller();
        return null;
    }
    @Override public FontMetrics getFontMetrics(Font f) {
        printCaller();
        return null;
    }
    @Override public Rectangle getClipBounds() {
        printCaller();
        return null;
    }
    @Override public void clipRect(int x, int y, int width, int height) {printCaller();}
    @Override public void setClip(int x, int y, int width, int height) {printCaller();}
    @Override public Shape getClip() {
        printCaller();
        return null;
    }
    @Override public void setClip(Shape clip) {printCaller();}
    @Override public void copyArea(int x, int y, int width, int height, int dx, int dy) {printCaller();}
    /**
     * The primitive drawing and filling calls below only log their frame. Coordinates, sizes, arcs
     * and point arrays are ignored without any range checks.
     */
    @Override public void drawLine(int x1, int y1, int x2, int y2) {printCaller();}
    @Override public void fillRect(int x, int y, int width, int height) {printCaller();}
    @Override public void drawRect(int x, int y, int width, int height) {printCaller();}
    @Override public void clearRect(int x, int y, int width, int height) {printCaller();}
    @Override public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {printCaller();}
    @Override public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {printCaller();}
    @Override public void drawOval(int x, int y, int width, int height) {printCaller();}
    @Override public void fillOval(int x, int y, int width, int height) {printCaller();}
    @Override public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {printCaller();}
    @Override public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {printCaller();}
    @Override public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {printCaller();}
    @Override public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {printCaller();}
    @Override public void drawPolygon(Polygon p) {printCaller();}
    @Override public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {printCaller();}
    @Override public void fillPolygon(Polygon p) {printCaller();}
    @Override public void drawChars(char[] data, int offset, int length, int x, int y) {printCaller();}
    @Override public void drawBytes(byte[] data, int offset, int length, int x, int y) {printCaller();}
    /**
     * Each drawImage overload returns false, which under the ImageObserver contract means the
     * image is not yet fully drawn. The observer passed in is never called.
     */
    @Override public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
        printCaller();
        return false;
    }
    @Override public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) {
        printCaller();
        return false;
    }
    @Override public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer) {
        printCaller();
        return false;
    }
    @Override public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer) {
        printCaller();
        return false;
    }
    @Override public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer) {
        printCaller();
        return false;
    }
    @Override public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer) {
        printCaller();
        return false;
    }
    /**
     * Nothing is held, so dispose releases nothing. finalize likewise only logs, so collecting
     * this object may add a trace line.
     */
    @Override public void dispose() {printCaller();}
    @Override public void finalize() {printCaller();}
    /**
     * Also logs its frame and returns null rather than a description, so turning this object into
     * a string adds a trace line.
     */
    @Override public String toString() {
        printCaller();
        return null;
    }
    @Override public Rectangle getClipRect() {
        printCaller();
        return null;
    }
    /**
     * Reports false, so a caller that tests the clip first sees every rectangle as outside it.
     */
    @Override public boolean hitClip(int x, int y, int width, int height) {
        printCaller();
        return false;
    }
    /**
     * Ignores the passed rectangle and returns null rather than filling it in.
     */
    @Override public Rectangle getClipBounds(Rectangle r) {
        printCaller();
        return null;
    }
}
