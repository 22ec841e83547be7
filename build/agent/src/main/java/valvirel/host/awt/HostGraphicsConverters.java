/*
 * Converts between raw values and java.awt geometry, color, paint, stroke and font objects, in
 * both directions. The new... factories either build a fresh object or, given a non-null Pair,
 * overwrite the fields of the object in its valueRef and return that same instance. The is...
 * predicates test a host object's type, and the readers then pull its coordinates, path arrays,
 * matrix entries or packed color back out as primitives or arrays. Fields that AWT keeps
 * non-public go through the nested PrivilegedAccessor. Each reader casts its argument, so it must
 * get the type its matching predicate checks for, or it throws ClassCastException.
 */
package valvirel.host.awt;

import sylara.unsafe.Inaccessible;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.SystemColor;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

import valvirel.core.cache.Pair;
import valvirel.core.config.VMLog;
import valvirel.core.utils.FieldAccess;
import valvirel.host.BootstrapClassLoader;

import sun.font.DelegatingShape;

/**
 * Every member is static, and the only mutable static is the DelegatingShape field handle, built
 * the first time it is needed.
 */
@Inaccessible
public final class HostGraphicsConverters {

	/**
	 * Packed ARGB values with alpha 0xFF that equal the matching java.awt.Color constants;
	 * newColor switches on them so that, for example, 0xFFFF0000 yields the shared Color.RED
	 * instead of a new object.
	 */
	public final static int COLOR_BLACK = 0xFF000000;
	public final static int COLOR_BLUE = 0xFF0000FF;
	public final static int COLOR_GREEN = 0xFF00FF00;
	public final static int COLOR_CYAN = 0xFF00FFFF;
	public final static int COLOR_DARK_GRAY = 0xFF404040;
	public final static int COLOR_GRAY = 0xFF808080;
	public final static int COLOR_LIGHT_GRAY = 0xFFC0C0C0;
	public final static int COLOR_RED = 0xFFFF0000;
	public final static int COLOR_MAGENTA = 0xFFFF00FF;
	public final static int COLOR_PINK = 0xFFFFAFAF;
	public final static int COLOR_ORANGE = 0xFFFFC800;
	public final static int COLOR_YELLOW = 0xFFFFFF00;
	public final static int COLOR_WHITE = 0xFFFFFFFF;

	/**
	 * A class loaded by the JVM's bootstrap loader reports a null loader, and null is never an
	 * instance of anything, so such classes give false; only classes whose loader is a
	 * BootstrapClassLoader instance give true.
	 */
	public static final boolean isBootstrapClass(Class toCheck) {
		return toCheck.getClassLoader() instanceof BootstrapClassLoader;
	}

	/**
	 * With a non-null cached Pair, the Polygon in its valueRef is reused. The given arrays are
	 * stored by reference, so later writes to them show through, and invalidate() drops the bounds
	 * Polygon computed from the old vertices. Without a cache, the Polygon constructor copies the
	 * first numpoints entries instead. A reused object changes for every holder of it, in this and
	 * in every cached branch below.
	 */
	public static final Object newPolygon(Pair cached, int[] xpoints, int[] ypoints, int numpoints) {
		if (cached != null) {
			Polygon p = (Polygon) cached.valueRef;
			p.xpoints = xpoints;
			p.ypoints = ypoints;
			p.npoints = numpoints;
			p.invalidate();
			return p;
		} else {
			return new Polygon(xpoints, ypoints, numpoints);
		}
	}

	/**
	 * The cached valueRef must already be a Rectangle, or the cast throws ClassCastException; the
	 * four public fields are all the state that needs rewriting.
	 */
	public static final Object newRectangle(Pair cached, int x, int y, int width, int height) {
		if (cached != null) {
			Rectangle r = (Rectangle) cached.valueRef;
			r.x = x;
			r.y = y;
			r.width = width;
			r.height = height;
			return r;
		} else {
			return new Rectangle(x, y, width, height);
		}
	}

	private static final Object newRectangle2D_Float(Pair cached, float x, float y, float width, float height) {
		if (cached != null) {
			Rectangle2D.Float r = (Rectangle2D.Float) cached.valueRef;
			r.x = x;
			r.y = y;
			r.width = width;
			r.height = height;
			return r;
		} else {
			return new Rectangle2D.Float(x, y, width, height);
		}
	}

	public static final Object newRectangle2D_Double(Pair cached, double x, double y, double width, double height) {
		if (cached != null) {
			Rectangle2D.Double r = (Rectangle2D.Double) cached.valueRef;
			r.x = x;
			r.y = y;
			r.width = width;
			r.height = height;
			return r;
		} else {
			return new Rectangle2D.Double(x, y, width, height);
		}
	}

	public static final Object newLine2D_Double(Pair cached, double x1, double y1, double x2, double y2) {
		if (cached != null) {
			Line2D.Double line = (Line2D.Double) cached.valueRef;
			line.x1 = x1;
			line.y1 = y1;
			line.x2 = x2;
			line.y2 = y2;
			return line;
		} else {
			return new Line2D.Double(x1, y1, x2, y2);
		}
	}

	/**
	 * Arguments follow CubicCurve2D order: start point, first control point, second control point,
	 * end point. The cached branch writes the same eight fields the constructor sets.
	 */
	public static final Object newCubicCurve2D_Double(
			Pair cached,
			double x1, double y1,
			double ctrlx1, double ctrly1,
			double ctrlx2, double ctrly2,
			double x2, double y2)
	{
		if (cached != null) {
			CubicCurve2D.Double c = (CubicCurve2D.Double) cached.valueRef;
			c.x1 = x1;
			c.y1 = y1;
			c.ctrlx1 = ctrlx1;
			c.ctrly1 = ctrly1;
			c.ctrlx2 = ctrlx2;
			c.ctrly2 = ctrly2;
			c.x2 = x2;
			c.y2 = y2;
			return c;
		} else {
			return new CubicCurve2D.Double(x1, y1, ctrlx1, ctrly1, ctrlx2, ctrly2, x2, y2);
		}
	}

	public static final Object newQuadCurve2D_Double(
			Pair cached,
			double x1, double y1,
			double ctrlx, double ctrly,
			double x2, double y2)
	{
		if (cached != null) {
			QuadCurve2D.Double q = (QuadCurve2D.Double) cached.valueRef;
			q.x1 = x1;
			q.y1 = y1;
			q.ctrlx = ctrlx;
			q.ctrly = ctrly;
			q.x2 = x2;
			q.y2 = y2;
			return q;
		} else {
			return new QuadCurve2D.Double(x1, y1, ctrlx, ctrly, x2, y2);
		}
	}

	/**
	 * Both branches end in initGeneralPath, so new GeneralPath(0, 0) is only a shell whose rule
	 * and capacity are replaced at once. numTypes and numCoords say how many entries of pointTypes
	 * and floatCoords are in use. The arrays are kept by reference rather than copied, and the
	 * counts are not checked against the array lengths.
	 */
	public static final Object newGeneralPath(
			Pair cached,
			byte[] pointTypes,
			int numTypes,
			int numCoords,
			int windingRule,
			float[] floatCoords)
	{
		GeneralPath p;
		if (cached != null) {
			p = (GeneralPath) cached.valueRef;
		} else {
			p = new GeneralPath(0, 0);
		}
		PrivilegedAccessor.initGeneralPath(p, pointTypes, numTypes, numCoords, windingRule, floatCoords);
		return p;
	}

	/**
	 * Same steps as newGeneralPath for a plain Path2D.Float; the initPoint overload is picked by
	 * the static type Path2D.Float.
	 */
	public static final Object newPath2D_Float(
			Pair cached,
			byte[] pointTypes,
			int numTypes,
			int numCoords,
			int windingRule,
			float[] floatCoords)
	{
		Path2D.Float p;
		if (cached != null) {
			p = (Path2D.Float) cached.valueRef;
		} else {
			p = new Path2D.Float(0, 0);
		}
		PrivilegedAccessor.initPoint(p, pointTypes, numTypes, numCoords, windingRule, floatCoords);
		return p;
	}

	/**
	 * Double counterpart: the coordinates arrive as a double array and go into doubleCoords, so
	 * numCoords counts entries of that array.
	 */
	public static final Object newPath2D_Double(
			Pair cached,
			byte[] pointTypes,
			int numTypes,
			int numCoords,
			int windingRule,
			double[] doubleCoords)
	{
		Path2D.Double p;
		if (cached != null) {
			p = (Path2D.Double) cached.valueRef;
		} else {
			p = new Path2D.Double(0, 0);
		}
		PrivilegedAccessor.initPoint(p, pointTypes, numTypes, numCoords, windingRule, doubleCoords);
		return p;
	}

	/**
	 * The cached branch maps the camel-case parameters onto RoundRectangle2D.Double's lowercase
	 * public fields arcwidth and archeight.
	 */
	public static final Object newRoundRectangle2D_Double(
			Pair cached,
			double x, double y,
			double width, double height,
			double arcWidth, double arcHeight)
	{
		if (cached != null) {
			RoundRectangle2D.Double d = (RoundRectangle2D.Double) cached.valueRef;
			d.x = x;
			d.y = y;
			d.width = width;
			d.height = height;
			d.arcwidth = arcWidth;
			d.archeight = arcHeight;
			return d;
		} else {
			return new RoundRectangle2D.Double(x, y, width, height, arcWidth, arcHeight);
		}
	}

	/**
	 * Bounds, start and extent are public fields and are written directly. The arc type is not
	 * public, so it goes through setType. The constructor branch sets the type through Arc2D's own
	 * setter, which accepts only OPEN, CHORD or PIE.
	 */
	public static final Object newArc2D_Double(
			Pair cached,
			double x, double y,
			double width, double height,
			double start, double extent, int type)
	{
		if (cached != null) {
			Arc2D.Double arc = (Arc2D.Double) cached.valueRef;
			arc.x = x;
			arc.y = y;
			arc.width = width;
			arc.height = height;
			arc.start = start;
			arc.extent = extent;
			PrivilegedAccessor.setType(arc, type);
			return arc;
		} else {
			return new Arc2D.Double(x, y, width, height, start, extent, type);
		}
	}

	public static final Object newEllipse2D_Double(Pair cached, double x, double y, double width, double height) {
		if (cached != null) {
			Ellipse2D.Double e = (Ellipse2D.Double) cached.valueRef;
			e.x = x;
			e.y = y;
			e.width = width;
			e.height = height;
			return e;
		} else {
			return new Ellipse2D.Double(x, y, width, height);
		}
	}

	public static final Object newPoint2D_Double(Pair cached, double x, double y) {
		if (cached != null) {
			Point2D.Double p = (Point2D.Double) cached.valueRef;
			p.x = x;
			p.y = y;
			return p;
		} else {
			return new Point2D.Double(x, y);
		}
	}

	public static final Object newPoint2D_Float(Pair cached, float x, float y) {
		if (cached != null) {
			Point2D.Float p = (Point2D.Float) cached.valueRef;
			p.x = x;
			p.y = y;
			return p;
		} else {
			return new Point2D.Float(x, y);
		}
	}

	/**
	 * Builds a new stroke on every call. BasicStroke's constructor throws IllegalArgumentException
	 * for invalid arguments, such as a negative width.
	 */
	public static final Object newBasicStroke(float width, int cap, int join, float miterlimit, float[] dash, float dash_phase) {
		return new BasicStroke(width, cap, join, miterlimit, dash, dash_phase);
	}

	/**
	 * Exact ARGB matches return the shared Color constants, so a comparison such as result ==
	 * Color.RED holds. Any other value goes to new Color(value, true), which keeps the top byte as
	 * alpha: 0x80FF0000 is not in the table and becomes red with alpha 0x80.
	 */
	public static final Object newColor(int value) {
		switch (value) {
			case COLOR_BLACK:
				return Color.BLACK;
			case COLOR_BLUE:
				return Color.BLUE;
			case COLOR_GREEN:
				return Color.GREEN;
			case COLOR_CYAN:
				return Color.CYAN;
			case COLOR_DARK_GRAY:
				return Color.DARK_GRAY;
			case COLOR_GRAY:
				return Color.GRAY;
			case COLOR_LIGHT_GRAY:
				return Color.LIGHT_GRAY;
			case COLOR_RED:
				return Color.RED;
			case COLOR_MAGENTA:
				return Color.MAGENTA;
			case COLOR_PINK:
				return Color.PINK;
			case COLOR_ORANGE:
				return Color.ORANGE;
			case COLOR_YELLOW:
				return Color.YELLOW;
			case COLOR_WHITE:
				return Color.WHITE;
			default:
				return new Color(value, true);
		}
	}

	/**
	 * Indices 0x00 through 0x19 select the 26 SystemColor constants in the order listed. Anything
	 * else reaches the default branch, which reports through VMLog.__assert and returns null if
	 * that call returns.
	 */
	public static final Object newSystemColor(int value) {
		switch (value) {
			case 0x00:
				return SystemColor.desktop;
			case 0x01:
				return SystemColor.activeCaption;
			case 0x02:
				return SystemColor.activeCaptionText;
			case 0x03:
				return SystemColor.activeCaptionBorder;
			case 0x04:
				return SystemColor.inactiveCaption;
			case 0x05:
				return SystemColor.inactiveCaptionText;
			case 0x06:
				return SystemColor.inactiveCaptionBorder;
			case 0x07:
				return SystemColor.window;
			case 0x08:
				return SystemColor.windowBorder;
			case 0x09:
				return SystemColor.windowText;
			case 0x0A:
				return SystemColor.menu;
			case 0x0B:
				return SystemColor.menuText;
			case 0x0C:
				return SystemColor.text;
			case 0x0D:
				return SystemColor.textText;
			case 0x0E:
				return SystemColor.textHighlight;
			case 0x0F:
				return SystemColor.textHighlightText;
			case 0x10:
				return SystemColor.textInactiveText;
			case 0x11:
				return SystemColor.control;
			case 0x12:
				return SystemColor.controlText;
			case 0x13:
				return SystemColor.controlHighlight;
			case 0x14:
				return SystemColor.controlLtHighlight;
			case 0x15:
				return SystemColor.controlShadow;
			case 0x16:
				return SystemColor.controlDkShadow;
			case 0x17:
				return SystemColor.scrollbar;
			case 0x18:
				return SystemColor.info;
			case 0x19:
				return SystemColor.infoText;
			default:
				VMLog.__assert(false, "should not happen");
				return null;
		}
	}

	/**
	 * The host arguments must be a Point2D, a Color, a Point2D and a Color, in that order; each is
	 * cast, so a wrong type throws ClassCastException.
	 */
	public static final Object newGradientPaint(Object hostPoint1, Object hostColor1, Object hostPoint2, Object hostColor2, boolean cyclic) {
		return new GradientPaint((Point2D) hostPoint1, (Color) hostColor1, (Point2D) hostPoint2, (Color) hostColor2, cyclic);
	}

	/**
	 * The image is scaled to the anchor rectangle at (x, y), of size w by h in user space, and
	 * repeated from there.
	 */
	public static final Object newTexturePaint(Object hostBufferedImage, double x, double y, double w, double h) {
		TexturePaint hostPaint = new TexturePaint((BufferedImage) hostBufferedImage, new Rectangle2D.Double(x, y, w, h));
		return hostPaint;
	}

	/**
	 * Wraps any host Shape in the JDK's sun.font.DelegatingShape; getDelegatedShape undoes this.
	 */
	public static Object newDelegatingShape(Object hostShape) {
		return new DelegatingShape((Shape) hostShape);
	}

	/**
	 * Handle for DelegatingShape's delegate field. It stays null until getDelegatedShape first
	 * meets a DelegatingShape, then is reused.
	 */
	private static FieldAccess delegate;

	/**
	 * Unwraps one level: a DelegatingShape is replaced by the object in its delegate field. Any
	 * other shape, including null, is returned unchanged.
	 */
	public static Object getDelegatedShape(Object shape) {
		if (shape instanceof DelegatingShape) {
			if (delegate == null) {
				delegate = new FieldAccess("sun/font/DelegatingShape.delegate");
			}
			shape = delegate.getObject(shape);
		}
		return shape;
	}

	public static final boolean isDelegatingShape(Object shape) {
		return shape instanceof DelegatingShape;
	}

	/**
	 * These type tests overlap. GeneralPath extends Path2D.Float and Rectangle extends
	 * Rectangle2D, so isPath2D_Float is also true for a GeneralPath and isRectangle2D for a
	 * Rectangle. Callers that need the exact type must try the narrower test first.
	 */
	public static final boolean isPath2D(Object shape) {
		return shape instanceof Path2D;
	}

	public static final boolean isPath2D_Float(Object shape) {
		return shape instanceof Path2D.Float;
	}

	public static final boolean isPath2D_Double(Object shape) {
		return shape instanceof Path2D.Double;
	}

	public static final boolean isRectangle(Object shape) {
		return shape instanceof Rectangle;
	}

	public static final boolean isRectangle2D(Object shape) {
		return shape instanceof Rectangle2D;
	}

	public static final boolean isGeneralPath(Object shape) {
		return shape instanceof GeneralPath;
	}

	/**
	 * Integer readers for java.awt.Rectangle; a Rectangle2D.Double or Rectangle2D.Float passed
	 * here throws ClassCastException.
	 */
	public static final int Rectangle_x(Object hostClip) {
		return ((Rectangle) hostClip).x;
	}

	public static final int Rectangle_y(Object hostClip) {
		return ((Rectangle) hostClip).y;
	}

	public static final int Rectangle_width(Object hostClip) {
		return ((Rectangle) hostClip).width;
	}

	public static final int Rectangle_height(Object hostClip) {
		return ((Rectangle) hostClip).height;
	}

	private static final Rectangle2D.Double DUMMY_RECTANGLE2D_DOUBLE = new Rectangle2D.Double(1, 1, 1, 1);

	/**
	 * A java.awt.Rectangle is a Rectangle2D but neither a Rectangle2D.Double nor a
	 * Rectangle2D.Float, so both of these tests give false for it.
	 */
	public static boolean isRectangle2D_Double(Object host) {
		return host instanceof Rectangle2D.Double;
	}

	public static boolean isRectangle2D_Float(Object host) {
		return host instanceof Rectangle2D.Float;
	}

	/**
	 * Field readers for Rectangle2D.Double, valid only after isRectangle2D_Double returned true;
	 * the Float readers below pair with isRectangle2D_Float the same way.
	 */
	public static final double Rectangle2D_Double_x(Object hostClip) {
		return ((Rectangle2D.Double) hostClip).x;
	}

	public static final double Rectangle2D_Double_y(Object hostClip) {
		return ((Rectangle2D.Double) hostClip).y;
	}

	public static final double Rectangle2D_Double_width(Object hostClip) {
		return ((Rectangle2D.Double) hostClip).width;
	}

	public static final double Rectangle2D_Double_height(Object hostClip) {
		return ((Rectangle2D.Double) hostClip).height;
	}

	public static final float Rectangle2D_Float_x(Object hostClip) {
		return ((Rectangle2D.Float) hostClip).x;
	}

	public static final float Rectangle2D_Float_y(Object hostClip) {
		return ((Rectangle2D.Float) hostClip).y;
	}

	public static final float Rectangle2D_Float_width(Object hostClip) {
		return ((Rectangle2D.Float) hostClip).width;
	}

	public static final float Rectangle2D_Float_height(Object hostClip) {
		return ((Rectangle2D.Float) hostClip).height;
	}

	/**
	 * Point extends Point2D but not Point2D.Float or Point2D.Double, so an integer Point passes
	 * only isPoint.
	 */
	public static final boolean isPoint(Object hostShape) {
		return hostShape instanceof Point;
	}

	public static final boolean isPoint2D_Float(Object hostShape) {
		return hostShape instanceof Point2D.Float;
	}

	public static final boolean isPoint2D_Double(Object hostShape) {
		return hostShape instanceof Point2D.Double;
	}

	/**
	 * The Float readers need an exact Point2D.Float. The general Point2D_x and Point2D_y below go
	 * through getX and getY, so they accept Point, Point2D.Float and Point2D.Double alike and
	 * return double.
	 */
	public static final float Point2D_Float_x(Object hostShape) {
		return ((Point2D.Float) hostShape).x;
	}

	public static final float Point2D_Float_y(Object hostShape) {
		return ((Point2D.Float) hostShape).y;
	}

	public static final double Point2D_x(Object hostShape) {
		return ((Point2D) hostShape).getX();
	}

	public static final double Point2D_y(Object hostShape) {
		return ((Point2D) hostShape).getY();
	}

	/**
	 * These return the path's internal arrays themselves, not copies. The arrays can be longer
	 * than what is in use, so only the first numTypes types and numCoords coordinates mean
	 * anything.
	 */
	public static final byte[] Path2D_pointTypes(Object hostPath) {
		return PrivilegedAccessor.getPointTypes((Path2D) hostPath);
	}

	public static final int Path2D_numTypes(Object hostPath) {
		return PrivilegedAccessor.getNumTypes((Path2D) hostPath);
	}

	public static final int Path2D_numCoords(Object hostPath) {
		return PrivilegedAccessor.getNumCoords((Path2D) hostPath);
	}

	public static final int Path2D_windingRule(Object hostPath) {
		return PrivilegedAccessor.getWindingRule((Path2D) hostPath);
	}

	/**
	 * Throws ClassCastException for a Path2D.Float, including a GeneralPath, whose coordinates
	 * come from Path2D_Float_floatCoords instead.
	 */
	public static final double[] Path2D_Double_doubleCoords(Object hostPath) {
		return PrivilegedAccessor.getDoubleCoords((Path2D.Double) hostPath);
	}

	public static final float[] Path2D_Float_floatCoords(Object hostPath) {
		return PrivilegedAccessor.getFloatCoords((Path2D.Float) hostPath);
	}

	public static final int Dimension_width(Object hostDim) {
		return ((Dimension) hostDim).width;
	}
	public static final int Dimension_height(Object hostDim) {
		return ((Dimension) hostDim).height;
	}

	/**
	 * Both Pairs must hold their host object in valueRef: a BasicStroke in stroke and a Shape in
	 * shape. The result is a new Shape that outlines shape as drawn with that stroke.
	 */
	public static Object createStrokedShape(Pair stroke, Pair shape) {
		return ((BasicStroke)stroke.valueRef).createStrokedShape((Shape)shape.valueRef);
	}

	public static final boolean isAffineTransform(Object host) {
		return host instanceof AffineTransform;
	}

	/**
	 * m00, m10, m01 and m11 are the linear part of the matrix and m02, m12 its translation, the
	 * same order newAffineTransform takes.
	 */
	public static final double AffineTransform_m00(Object hostT) {
		return PrivilegedAccessor.getM00((AffineTransform) hostT);
	}

	public static final double AffineTransform_m10(Object hostT) {
		return PrivilegedAccessor.getM10((AffineTransform) hostT);
	}

	public static final double AffineTransform_m01(Object hostT) {
		return PrivilegedAccessor.getM01((AffineTransform) hostT);
	}

	public static final double AffineTransform_m11(Object hostT) {
		return PrivilegedAccessor.getM11((AffineTransform) hostT);
	}

	public static final double AffineTransform_m02(Object hostT) {
		return PrivilegedAccessor.getM02((AffineTransform) hostT);
	}

	public static final double AffineTransform_m12(Object hostT) {
		return PrivilegedAccessor.getM12((AffineTransform) hostT);
	}

	/**
	 * state and type are AffineTransform's internal flag fields, returned as stored with no
	 * recomputation.
	 */
	public static final int AffineTransform_state(Object hostT) {
		return PrivilegedAccessor.getState((AffineTransform) hostT);
	}

	public static final int AffineTransform_type(Object hostT) {
		return PrivilegedAccessor.getType((AffineTransform) hostT);
	}

	/**
	 * The argument order m00, m10, m01, m11, m02, m12 is the order the AffineTransform constructor
	 * takes. A new transform is built on every call, whatever cached holds.
	 */
	public static final Object newAffineTransform(Pair cached, double m00, double m10, double m01, double m11, double m02, double m12) {
		return new AffineTransform(m00, m10, m01, m11, m02, m12);
	}

	/**
	 * Returns the packed ARGB int stored in the Color. newColor accepts that int back, so a plain
	 * Color can travel as a single int.
	 */
	public static final int Color_value(Object hostColor) {
		return PrivilegedAccessor.getValue((Color) hostColor);
	}

	/**
	 * SystemColor is a Color subclass, so a SystemColor also passes any Color check; this test
	 * separates the two.
	 */
	public static final boolean SystemColor_instanceof(Object hostColor) {
		return hostColor instanceof SystemColor;
	}

	/**
	 * Creates a plain java.awt.Font from the name, style and point size on every call.
	 */
	public static Object newFont(boolean subclass, String name, int style, int size) {
		return new Font(name, style, size);
	}

	/**
	 * Reads and writes non-public fields of AWT geometry, color and paint classes.
	 */
	@Inaccessible
	static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {

		/**
		 * Overwrites all five path fields in place, so the path takes the given arrays by
		 * reference together with their counts and winding rule.
		 */
		static void initGeneralPath(
				GeneralPath p,
				byte[] pointTypes,
				int numTypes,
				int numCoords,
				int windingRule,
				float[] floatCoords)
		{
			p.pointTypes = pointTypes;
			p.numTypes = numTypes;
			p.numCoords = numCoords;
			p.windingRule = windingRule;
			p.floatCoords = floatCoords;
		}

		/**
		 * The two initPoint overloads are chosen by the path's static type: the Float one fills
		 * floatCoords and the Double one fills doubleCoords.
		 */
		static void initPoint(
				Path2D.Float p,
				byte[] pointTypes,
				int numTypes,
				int numCoords,
				int windingRule,
				float[] floatCoords)
		{
			p.pointTypes = pointTypes;
			p.numTypes = numTypes;
			p.numCoords = numCoords;
			p.windingRule = windingRule;
			p.floatCoords = floatCoords;
		}

		static void initPoint(
				Path2D.Double p,
				byte[] pointTypes,
				int numTypes,
				int numCoords,
				int windingRule,
				double[] doubleCoords)
		{
			p.pointTypes = pointTypes;
			p.numTypes = numTypes;
			p.numCoords = numCoords;
			p.windingRule = windingRule;
			p.doubleCoords = doubleCoords;
		}

		/**
		 * Writes the arc type field directly.
		 */
		static void setType(Arc2D.Double arc, int type) {
			arc.type = type;
		}

		/**
		 * These getters return the live field values and arrays; nothing is copied.
		 */
		static byte[] getPointTypes(Path2D hostPath) {
			return hostPath.pointTypes;
		}

		static int getNumTypes(Path2D hostPath) {
			return hostPath.numTypes;
		}

		static int getNumCoords(Path2D hostPath) {
			return hostPath.numCoords;
		}

		static int getWindingRule(Path2D hostPath) {
			return hostPath.windingRule;
		}

		static double[] getDoubleCoords(Path2D.Double hostPath) {
			return hostPath.doubleCoords;
		}

		static float[] getFloatCoords(Path2D.Float hostPath) {
			return hostPath.floatCoords;
		}

		static double getM00(AffineTransform hostT) {
			return hostT.m00;
		}

		static double getM10(AffineTransform hostT) {
			return hostT.m10;
		}

		static double getM01(AffineTransform hostT) {
			return hostT.m01;
		}

		static double getM11(AffineTransform hostT) {
			return hostT.m11;
		}

		static double getM02(AffineTransform hostT) {
			return hostT.m02;
		}

		static double getM12(AffineTransform hostT) {
			return hostT.m12;
		}

		static int getState(AffineTransform hostT) {
			return hostT.state;
		}

		static int getType(AffineTransform hostT) {
			return hostT.type;
		}

		/**
		 * value holds the color as one packed ARGB int.
		 */
		static int getValue(Color hostColor) {
			return hostColor.value;
		}

		static void setTx(TexturePaint p, double tx) {
			p.tx = tx;
		}

		static void setTy(TexturePaint p, double ty) {
			p.ty = ty;
		}

		static void setSx(TexturePaint p, double sx) {
			p.sx = sx;
		}

		static void setSy(TexturePaint p, double sy) {
			p.sy = sy;
		}
	}
}
