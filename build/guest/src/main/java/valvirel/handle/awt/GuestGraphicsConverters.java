package valvirel.handle.awt;

import sylara.unsafe.Inaccessible;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.SystemColor;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import valvirel.core.cache.Pair;
import valvirel.core.cache.PairCache;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.ProGuardNames;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.ConstructorAccess;
import valvirel.host.awt.HostGraphicsConverters;
import valvirel.host.awt.font.FontBackendJava4;
import valvirel.host.jvc.BootInfo;

import sun.font.DelegatingShape;

/**
 * Guest side of HostGraphicsConverters. Methods named lookup give the host twin of a guest shape,
 * paint, font, stroke, transform or point as a Pair of guest and host object; methods named make
 * build a new guest object from a host one, and methods named update refill a given guest object
 * from a host one. Host twins of tagged guest objects are kept in the environment's shape and paint
 * caches, and the guest object's tag holds the index of its pair. The JRE-specific shape and paint
 * types are handled by the Java5Plus and Java6Plus subclasses, one instance of which is picked for
 * the running JRE.
 */
@Inaccessible
public class GuestGraphicsConverters {

	/**
	 * Stands for a null guest object; its valueRef is null, so the host receives null.
	 */
	protected static final Pair nullPair = new Pair();

	/**
	 * Host twins of guest shapes, points and transforms, shared with the guest font classes.
	 */
	public static final PairCache shapeCache;

	/**
	 * Host twins of guest paints and strokes.
	 */
	private static final PairCache paintCache;

	/**
	 * The converters of the running JRE, which supply the version-specific shape and paint types.
	 */
	private static final GuestGraphicsConverters INSTANCE;

	private static final Class
	Line2D_Float_class               = Line2D.Float.class,
	Line2D_Double_class              = Line2D.Double.class,
	CubicCurve2D_Float_class         = CubicCurve2D.Float.class,
	CubicCurve2D_Double_class        = CubicCurve2D.Double.class,
	QuadCurve2D_Float_class          = QuadCurve2D.Float.class,
	QuadCurve2D_Double_class         = QuadCurve2D.Double.class,
	RoundRectangle2D_Float_class     = RoundRectangle2D.Float.class,
	RoundRectangle2D_Double_class    = RoundRectangle2D.Double.class,
	Arc2D_Float_class                = Arc2D.Float.class,
	Arc2D_Double_class               = Arc2D.Double.class,
	Ellipse2D_Float_class            = Ellipse2D.Float.class,
	Ellipse2D_Double_class           = Ellipse2D.Double.class,
	GeneralPath_class                = GeneralPath.class,
	Polygon_class                    = Polygon.class,
	Area_class                       = Area.class,
	GradientPaint_class              = GradientPaint.class,
	TexturePaint_class               = TexturePaint.class;

	/**
	 * The system colours in the order of SystemColor's index constants, DESKTOP to INFO_TEXT, which
	 * is the numbering HostGraphicsConverters.newSystemColor takes.
	 */
	private static final SystemColor[] SYSTEM_COLORS = {
		SystemColor.desktop, SystemColor.activeCaption, SystemColor.activeCaptionText,
		SystemColor.activeCaptionBorder, SystemColor.inactiveCaption, SystemColor.inactiveCaptionText,
		SystemColor.inactiveCaptionBorder, SystemColor.window, SystemColor.windowBorder,
		SystemColor.windowText, SystemColor.menu, SystemColor.menuText, SystemColor.text,
		SystemColor.textText, SystemColor.textHighlight, SystemColor.textHighlightText,
		SystemColor.textInactiveText, SystemColor.control, SystemColor.controlText,
		SystemColor.controlHighlight, SystemColor.controlLtHighlight, SystemColor.controlShadow,
		SystemColor.controlDkShadow, SystemColor.scrollbar, SystemColor.info, SystemColor.infoText
	};

	/** Number of coordinates of each PathIterator segment type, SEG_MOVETO to SEG_CLOSE. */
	private static final int[] SEGMENT_COORDS = { 2, 2, 4, 6, 0 };

	static {
		shapeCache = GraphicsEnvironmentHandle.getGraphicsEnvironmentBackend().getShapeCache();
		paintCache = GraphicsEnvironmentHandle.getGraphicsEnvironmentBackend().getPaintCache();

		// The subclasses name types that older JREs lack, so they are reached by name only.
		String converters = null;
		if (BootInfo.getJRE().isJava6Plus())
			converters = ProGuardNames.valvirel_handle_awt_GuestGraphicsConvertersJava6Plus;
		else if (BootInfo.getJRE().isJava5Plus())
			converters = ProGuardNames.valvirel_handle_awt_GuestGraphicsConvertersJava5Plus;

		if (converters != null)
			INSTANCE = new ConstructorAccess<GuestGraphicsConverters>(BuiltInSelfTest.AWT,
				converters.replace('.', '/') + ".<init>()V").newInstance();
		else
			INSTANCE = new GuestGraphicsConverters();
	}

	protected GuestGraphicsConverters() { } // explicitly protect

	//<editor-fold defaultstate="collapsed" desc="Cache Helpers">
	/**
	 * The cached pair of a guest object, or null when it has none or its class carries no tag.
	 */
	private static Pair lookupCached(PairCache cache, Object guest) {
		Tag tag = TagAccessor.getTag(guest);
		return tag != null ? cache.lookupPair((int)tag.value, guest) : null;
	}

	/**
	 * Keeps the given pair when the host factory refilled its host object. Otherwise the new host
	 * object is paired with the guest and, for a tagged guest, cached with the tag pointing at it.
	 */
	private static Pair cachePair(PairCache cache, Object guest, Pair pair, Object host) {
		if (pair != null && pair.valueRef == host)
			return pair;
		Tag tag = TagAccessor.getTag(guest);
		if (tag == null)
			return new Pair(guest, host);
		pair = cache.insert(guest, host);
		tag.value = pair.getIndex();
		return pair;
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="java.awt.Shape Lookup">
	/**
	 * Rectangles always get a host rectangle. Other shapes of the JRE's own classes get a host
	 * shape of the same kind; any other shape, and a JRE shape this JRE's converters do not know,
	 * gets a host copy of its outline.
	 */
	public static Pair lookupShape(Shape s, boolean updateHost) {
		if (s == null)
			return nullPair;
		if (s instanceof Rectangle2D)
			return lookupRectangle2D((Rectangle2D)s, updateHost);

		Class sClass = s.getClass();
		Pair pair = null;
		if (HostGraphicsConverters.isBootstrapClass(sClass))
			pair = lookupBootstrapShape(sClass, s, updateHost);
		if (pair == null)
			pair = INSTANCE.lookupUnknownShape(s, updateHost);
		return pair;
	}

	private static Pair lookupBootstrapShape(Class sClass, Shape s, boolean updateHost) {
		if (sClass == Line2D_Float_class || sClass == Line2D_Double_class) {
			Line2D l = (Line2D)s;
			Pair pair = lookupCached(shapeCache, s);
			if (updateHost || pair == null)
				pair = cachePair(shapeCache, s, pair, HostGraphicsConverters.newLine2D_Double(pair,
					l.getX1(), l.getY1(), l.getX2(), l.getY2()));
			return pair;
		}
		if (sClass == CubicCurve2D_Float_class || sClass == CubicCurve2D_Double_class) {
			CubicCurve2D c = (CubicCurve2D)s;
			Pair pair = lookupCached(shapeCache, s);
			if (updateHost || pair == null)
				pair = cachePair(shapeCache, s, pair, HostGraphicsConverters.newCubicCurve2D_Double(pair,
					c.getX1(), c.getY1(), c.getCtrlX1(), c.getCtrlY1(),
					c.getCtrlX2(), c.getCtrlY2(), c.getX2(), c.getY2()));
			return pair;
		}
		if (sClass == QuadCurve2D_Float_class || sClass == QuadCurve2D_Double_class) {
			QuadCurve2D q = (QuadCurve2D)s;
			Pair pair = lookupCached(shapeCache, s);
			if (updateHost || pair == null)
				pair = cachePair(shapeCache, s, pair, HostGraphicsConverters.newQuadCurve2D_Double(pair,
					q.getX1(), q.getY1(), q.getCtrlX(), q.getCtrlY(), q.getX2(), q.getY2()));
			return pair;
		}
		if (sClass == RoundRectangle2D_Float_class || sClass == RoundRectangle2D_Double_class) {
			RoundRectangle2D r = (RoundRectangle2D)s;
			Pair pair = lookupCached(shapeCache, s);
			if (updateHost || pair == null)
				pair = cachePair(shapeCache, s, pair, HostGraphicsConverters.newRoundRectangle2D_Double(pair,
					r.getX(), r.getY(), r.getWidth(), r.getHeight(), r.getArcWidth(), r.getArcHeight()));
			return pair;
		}
		if (sClass == Arc2D_Float_class || sClass == Arc2D_Double_class) {
			Arc2D a = (Arc2D)s;
			Pair pair = lookupCached(shapeCache, s);
			if (updateHost || pair == null)
				pair = cachePair(shapeCache, s, pair, HostGraphicsConverters.newArc2D_Double(pair,
					a.getX(), a.getY(), a.getWidth(), a.getHeight(),
					a.getAngleStart(), a.getAngleExtent(), a.getArcType()));
			return pair;
		}
		if (sClass == Ellipse2D_Float_class || sClass == Ellipse2D_Double_class) {
			Ellipse2D e = (Ellipse2D)s;
			Pair pair = lookupCached(shapeCache, s);
			if (updateHost || pair == null)
				pair = cachePair(shapeCache, s, pair, HostGraphicsConverters.newEllipse2D_Double(pair,
					e.getX(), e.getY(), e.getWidth(), e.getHeight()));
			return pair;
		}
		if (sClass == Polygon_class) {
			Polygon p = (Polygon)s;
			Pair pair = lookupCached(shapeCache, s);
			if (updateHost || pair == null) {
				// Copies, so that later edits of the guest polygon never reach the host one.
				int[] xpoints = p.xpoints != null ? p.xpoints.clone() : null;
				int[] ypoints = p.ypoints != null ? p.ypoints.clone() : null;
				pair = cachePair(shapeCache, s, pair,
					HostGraphicsConverters.newPolygon(pair, xpoints, ypoints, p.npoints));
			}
			return pair;
		}
		if (sClass == GeneralPath_class)
			return lookupGeneralPath((GeneralPath)s, updateHost);
		if (sClass == Area_class)
			return INSTANCE.lookupAreaSupplement((Area)s, updateHost);

		return INSTANCE.lookupBootstrapShapeSupplement(sClass, s, updateHost);
	}

	/**
	 * The JRE shape types beyond those of Java 4. None are known here: the self-test is told and
	 * null is returned, so the shape's outline is copied instead.
	 */
	protected Pair lookupBootstrapShapeSupplement(Class sClass, Shape s, boolean updateHost) {
		if (BuiltInSelfTest.AWT.isEnabled())
			BuiltInSelfTest.AWT.fail("Unknown bootstrap shape type '" + sClass + "'");
		return null;
	}

	/**
	 * Any other shape is copied into a new GeneralPath of its outline, cached with the host always
	 * updated.
	 */
	protected Pair lookupUnknownShape(Shape s, boolean updateHost) {
		if (s == null)
			return nullPair;
		return lookupGeneralPath(new GeneralPath(s), true);
	}

	/**
	 * An Area goes to the host as a GeneralPath copy of its outline.
	 */
	protected Pair lookupAreaSupplement(Area a, boolean updateHost) {
		return lookupGeneralPath(new GeneralPath(a), true);
	}

	/**
	 * The path is read through its PathIterator, which every JRE's GeneralPath offers, and handed
	 * to the host as fresh arrays.
	 */
	private static Pair lookupGeneralPath(GeneralPath p, boolean updateHost) {
		Pair pair = lookupCached(shapeCache, p);
		if (updateHost || pair == null) {
			byte[] pointTypes = new byte[16];
			float[] floatCoords = new float[32];
			float[] segment = new float[6];
			int numTypes = 0, numCoords = 0;
			for (PathIterator it = p.getPathIterator(null); !it.isDone(); it.next()) {
				int type = it.currentSegment(segment);
				int count = SEGMENT_COORDS[type];
				if (numTypes == pointTypes.length) {
					byte[] grown = new byte[numTypes * 2];
					System.arraycopy(pointTypes, 0, grown, 0, numTypes);
					pointTypes = grown;
				}
				if (numCoords + count > floatCoords.length) {
					float[] grown = new float[floatCoords.length * 2];
					System.arraycopy(floatCoords, 0, grown, 0, numCoords);
					floatCoords = grown;
				}
				pointTypes[numTypes++] = (byte)type;
				System.arraycopy(segment, 0, floatCoords, numCoords, count);
				numCoords += count;
			}
			pair = cachePair(shapeCache, p, pair, HostGraphicsConverters.newGeneralPath(pair,
				pointTypes, numTypes, numCoords, p.getWindingRule(), floatCoords));
		}
		return pair;
	}

	/**
	 * A Rectangle gets a host Rectangle, any other rectangle a host Rectangle2D.Double.
	 */
	public static Pair lookupRectangle2D(Rectangle2D r, boolean updateHost) {
		if (r == null)
			return nullPair;
		Pair pair = lookupCached(shapeCache, r);
		// The guest font classes cache glyph bounds with a host Rectangle2D.Float twin, which the
		// factory below cannot refill, so such a pair is replaced.
		if (pair != null && !(r instanceof Rectangle)
				&& !HostGraphicsConverters.isRectangle2D_Double(pair.valueRef))
			pair = null;
		if (updateHost || pair == null) {
			Object host;
			if (r instanceof Rectangle) {
				Rectangle i = (Rectangle)r;
				host = HostGraphicsConverters.newRectangle(pair, i.x, i.y, i.width, i.height);
			} else {
				host = HostGraphicsConverters.newRectangle2D_Double(pair,
					r.getX(), r.getY(), r.getWidth(), r.getHeight());
			}
			pair = cachePair(shapeCache, r, pair, host);
		}
		return pair;
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="java.awt.Shape Conversion">
	/**
	 * Rectangles and paths are rebuilt as guest shapes, and a host DelegatingShape as a guest one
	 * around its converted delegate. Any other host shape cannot be read and yields null.
	 */
	public static Shape makeShape(Object hostShape) {
		if (hostShape == null)
			return null;
		if (BootInfo.getJRE().isJava5Plus() && HostGraphicsConverters.isDelegatingShape(hostShape)) {
			Shape delegate = makeShape(HostGraphicsConverters.getDelegatedShape(hostShape));
			return delegate != null ? new DelegatingShape(delegate) : null;
		}
		if (HostGraphicsConverters.isRectangle2D(hostShape))
			return makeRectangle2D(hostShape);
		if (HostGraphicsConverters.isPath2D(hostShape))
			return makePath2D(hostShape);

		BuiltInSelfTest.AWT.failIfEnabled("Unknown host shape '" + hostShape.getClass() + "'");
		return null;
	}

	/**
	 * A host GeneralPath becomes a guest GeneralPath; other host paths are left to this JRE's
	 * converters.
	 */
	public static Shape makePath2D(Object hostPath) {
		if (hostPath == null)
			return null;
		if (HostGraphicsConverters.isGeneralPath(hostPath))
			return updateGeneralPath(new GeneralPath(), hostPath);
		return INSTANCE.makePath2DSupplement(hostPath);
	}

	/**
	 * JREs without Path2D get any host path as a GeneralPath.
	 */
	protected Shape makePath2DSupplement(Object hostPath) {
		return updateGeneralPath(new GeneralPath(), hostPath);
	}

	/**
	 * Host Rectangle, Rectangle2D.Float and Rectangle2D.Double become guest objects of the same
	 * class; any other host rectangle cannot be read and yields null.
	 */
	public static Rectangle2D makeRectangle2D(Object hostRec) {
		if (hostRec == null)
			return null;
		if (HostGraphicsConverters.isRectangle(hostRec))
			return makeRectangle(hostRec);
		if (HostGraphicsConverters.isRectangle2D_Float(hostRec))
			return updateRectangle2D_Float(true, new Rectangle2D.Float(), hostRec);
		if (HostGraphicsConverters.isRectangle2D_Double(hostRec))
			return new Rectangle2D.Double(
				HostGraphicsConverters.Rectangle2D_Double_x(hostRec),
				HostGraphicsConverters.Rectangle2D_Double_y(hostRec),
				HostGraphicsConverters.Rectangle2D_Double_width(hostRec),
				HostGraphicsConverters.Rectangle2D_Double_height(hostRec));

		BuiltInSelfTest.AWT.failIfEnabled("Unknown host rectangle '" + hostRec.getClass() + "'");
		return null;
	}

	/**
	 * A host rectangle of another class gives the integer bounds of its guest copy.
	 */
	public static Rectangle makeRectangle(Object hostRec) {
		if (hostRec == null)
			return null;
		if (HostGraphicsConverters.isRectangle(hostRec))
			return new Rectangle(
				HostGraphicsConverters.Rectangle_x(hostRec),
				HostGraphicsConverters.Rectangle_y(hostRec),
				HostGraphicsConverters.Rectangle_width(hostRec),
				HostGraphicsConverters.Rectangle_height(hostRec));
		Rectangle2D rec = makeRectangle2D(hostRec);
		return rec != null ? rec.getBounds() : null;
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="java.awt.Shape Update">
	/**
	 * The path is rebuilt through GeneralPath's own methods, which every JRE offers, from the
	 * segments of the host path, float or double. Null arguments leave p unchanged.
	 */
	public static GeneralPath updateGeneralPath(GeneralPath p, Object hostPath) {
		if (hostPath == null || p == null)
			return p;

		byte[] pointTypes = HostGraphicsConverters.Path2D_pointTypes(hostPath);
		int numTypes = HostGraphicsConverters.Path2D_numTypes(hostPath);
		float[] floatCoords = null;
		double[] doubleCoords = null;
		if (HostGraphicsConverters.isPath2D_Float(hostPath))
			floatCoords = HostGraphicsConverters.Path2D_Float_floatCoords(hostPath);
		else
			doubleCoords = HostGraphicsConverters.Path2D_Double_doubleCoords(hostPath);

		p.reset();
		p.setWindingRule(HostGraphicsConverters.Path2D_windingRule(hostPath));
		float[] c = new float[6];
		for (int i = 0, next = 0; i < numTypes; i++) {
			int type = pointTypes[i];
			int count = SEGMENT_COORDS[type];
			for (int k = 0; k < count; k++, next++)
				c[k] = floatCoords != null ? floatCoords[next] : (float)doubleCoords[next];
			switch (type) {
				case PathIterator.SEG_MOVETO:
					p.moveTo(c[0], c[1]);
					break;
				case PathIterator.SEG_LINETO:
					p.lineTo(c[0], c[1]);
					break;
				case PathIterator.SEG_QUADTO:
					p.quadTo(c[0], c[1], c[2], c[3]);
					break;
				case PathIterator.SEG_CUBICTO:
					p.curveTo(c[0], c[1], c[2], c[3], c[4], c[5]);
					break;
				default:
					p.closePath();
			}
		}
		return p;
	}

	/**
	 * The host rectangle must be a Rectangle2D.Float. With exactType the fields are written
	 * directly; otherwise through setRect, so a subclass sees the change.
	 */
	public static Rectangle2D.Float updateRectangle2D_Float(boolean exactType, Rectangle2D.Float r,
		Object hostRec) {
		if (hostRec == null || r == null)
			return r;
		float x = HostGraphicsConverters.Rectangle2D_Float_x(hostRec);
		float y = HostGraphicsConverters.Rectangle2D_Float_y(hostRec);
		float width = HostGraphicsConverters.Rectangle2D_Float_width(hostRec);
		float height = HostGraphicsConverters.Rectangle2D_Float_height(hostRec);
		if (exactType) {
			r.x = x;
			r.y = y;
			r.width = width;
			r.height = height;
		} else {
			r.setRect(x, y, width, height);
		}
		return r;
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="java.awt.geom.Point2D Conversion">
	/**
	 * A Point2D.Float gets a host Point2D.Float, any other point a host Point2D.Double.
	 */
	public static Pair lookupPoint2D(Point2D p, boolean updateHost) {
		if (p == null)
			return nullPair;
		if (p instanceof Point2D.Float)
			return lookupPoint2D_Float(p.getClass() == Point2D.Float.class, (Point2D.Float)p, updateHost);
		Pair pair = lookupCached(shapeCache, p);
		if (updateHost || pair == null)
			pair = cachePair(shapeCache, p, pair,
				HostGraphicsConverters.newPoint2D_Double(pair, p.getX(), p.getY()));
		return pair;
	}

	/**
	 * @param exactType true if <code>p</code> is a plain Point2D.Float, whose fields can be read
	 *	directly; otherwise its getters are used.
	 */
	public static Pair lookupPoint2D_Float(boolean exactType, Point2D.Float p, boolean updateHost) {
		if (p == null)
			return nullPair;
		Pair pair = lookupCached(shapeCache, p);
		if (updateHost || pair == null) {
			float x = exactType ? p.x : (float)p.getX();
			float y = exactType ? p.y : (float)p.getY();
			pair = cachePair(shapeCache, p, pair, HostGraphicsConverters.newPoint2D_Float(pair, x, y));
		}
		return pair;
	}

	/**
	 * A host Point becomes a guest Point, a host Point2D.Float a guest Point2D.Float and any other
	 * host point a guest Point2D.Double.
	 */
	public static Point2D makePoint2D(Object hostPoint) {
		if (hostPoint == null)
			return null;
		if (HostGraphicsConverters.isPoint(hostPoint))
			return new Point((int)HostGraphicsConverters.Point2D_x(hostPoint),
				(int)HostGraphicsConverters.Point2D_y(hostPoint));
		if (HostGraphicsConverters.isPoint2D_Float(hostPoint))
			return new Point2D.Float(HostGraphicsConverters.Point2D_Float_x(hostPoint),
				HostGraphicsConverters.Point2D_Float_y(hostPoint));
		return new Point2D.Double(HostGraphicsConverters.Point2D_x(hostPoint),
			HostGraphicsConverters.Point2D_y(hostPoint));
	}

	/**
	 * Null arguments leave p unchanged.
	 */
	public static Point2D updatePoint2D(Point2D p, Object hostPoint) {
		if (hostPoint == null || p == null)
			return p;
		p.setLocation(HostGraphicsConverters.Point2D_x(hostPoint), HostGraphicsConverters.Point2D_y(hostPoint));
		return p;
	}

	/**
	 * With exactType the fields are written directly; otherwise through setLocation, so a subclass
	 * sees the change.
	 */
	public static Point2D.Float updatePoint2D_Float(boolean exactType, Point2D.Float p, Object hostPoint) {
		if (hostPoint == null || p == null)
			return p;
		float x = (float)HostGraphicsConverters.Point2D_x(hostPoint);
		float y = (float)HostGraphicsConverters.Point2D_y(hostPoint);
		if (exactType) {
			p.x = x;
			p.y = y;
		} else {
			p.setLocation(x, y);
		}
		return p;
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="java.awt.geom.AffineTransform Conversion">
	public static Pair lookupAffineTransform(AffineTransform t, boolean updateHost) {
		if (t == null)
			return nullPair;
		Pair pair = lookupCached(shapeCache, t);
		if (updateHost || pair == null) {
			double[] m = new double[6];
			t.getMatrix(m);
			pair = cachePair(shapeCache, t, pair,
				HostGraphicsConverters.newAffineTransform(pair, m[0], m[1], m[2], m[3], m[4], m[5]));
		}
		return pair;
	}

	public static AffineTransform makeAffineTransform(Object hostTransform) {
		if (hostTransform == null)
			return null;
		return updateAffineTransform(true, new AffineTransform(), hostTransform);
	}

	/**
	 * With exactType the matrix and the host's cached classification are copied as stored;
	 * otherwise the matrix goes through setTransform, so a subclass sees the change. Null
	 * arguments leave t unchanged.
	 */
	public static AffineTransform updateAffineTransform(boolean exactType, AffineTransform t,
		Object hostTransform) {
		if (hostTransform == null || t == null)
			return t;
		double m00 = HostGraphicsConverters.AffineTransform_m00(hostTransform);
		double m10 = HostGraphicsConverters.AffineTransform_m10(hostTransform);
		double m01 = HostGraphicsConverters.AffineTransform_m01(hostTransform);
		double m11 = HostGraphicsConverters.AffineTransform_m11(hostTransform);
		double m02 = HostGraphicsConverters.AffineTransform_m02(hostTransform);
		double m12 = HostGraphicsConverters.AffineTransform_m12(hostTransform);
		if (exactType) {
			PrivilegedAccessor.setMatrix(t, m00, m10, m01, m11, m02, m12,
				HostGraphicsConverters.AffineTransform_state(hostTransform),
				HostGraphicsConverters.AffineTransform_type(hostTransform));
		} else {
			t.setTransform(m00, m10, m01, m11, m02, m12);
		}
		return t;
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="java.awt.Paint, Stroke and Font Conversion">
	/**
	 * Colours, system colours, gradient and texture paints get host twins; other paints are left
	 * to this JRE's converters. Paints are immutable, so a cached twin is never refreshed.
	 */
	public static Pair lookupPaint(Paint p) {
		if (p == null)
			return nullPair;
		Pair pair = lookupCached(paintCache, p);
		if (pair != null)
			return pair;

		Object host;
		Class pClass = p.getClass();
		if (p instanceof SystemColor) {
			host = null;
			for (int i = 0; i < SYSTEM_COLORS.length; i++)
				if (SYSTEM_COLORS[i] == p)
					host = HostGraphicsConverters.newSystemColor(i);
			// A system colour made elsewhere goes by its value, as a plain colour does.
			if (host == null)
				host = HostGraphicsConverters.newColor(((Color)p).getRGB());
		} else if (p instanceof Color) {
			host = HostGraphicsConverters.newColor(((Color)p).getRGB());
		} else if (pClass == GradientPaint_class) {
			GradientPaint g = (GradientPaint)p;
			Point2D p1 = g.getPoint1(), p2 = g.getPoint2();
			host = HostGraphicsConverters.newGradientPaint(
				HostGraphicsConverters.newPoint2D_Double(null, p1.getX(), p1.getY()),
				lookupPaint(g.getColor1()).valueRef,
				HostGraphicsConverters.newPoint2D_Double(null, p2.getX(), p2.getY()),
				lookupPaint(g.getColor2()).valueRef,
				g.isCyclic());
		} else if (pClass == TexturePaint_class) {
			TexturePaint t = (TexturePaint)p;
			Rectangle2D anchor = t.getAnchorRect();
			host = HostGraphicsConverters.newTexturePaint(
				GuestImageConverters.lookupBufferedImage(t.getImage()),
				anchor.getX(), anchor.getY(), anchor.getWidth(), anchor.getHeight());
		} else {
			return INSTANCE.lookupPaintSupplement(p);
		}
		return cachePair(paintCache, p, null, host);
	}

	/**
	 * The JRE paint types beyond those of Java 4; none are known here.
	 */
	protected Pair lookupPaintSupplement(Paint p) {
		return lookupUnknownPaint(p);
	}

	/**
	 * A paint the host cannot rebuild is reported to the self-test and sent as null, which leaves
	 * the host graphics' paint as it was.
	 */
	protected static Pair lookupUnknownPaint(Paint p) {
		if (p != null)
			BuiltInSelfTest.AWT.failIfEnabled("Unsupported paint type '" + p.getClass() + "'");
		return nullPair;
	}

	/**
	 * Strokes are immutable, so a cached twin is never refreshed.
	 */
	public static Pair lookupBasicStroke(BasicStroke s) {
		if (s == null)
			return nullPair;
		Pair pair = lookupCached(paintCache, s);
		if (pair == null)
			pair = cachePair(paintCache, s, null, HostGraphicsConverters.newBasicStroke(s.getLineWidth(),
				s.getEndCap(), s.getLineJoin(), s.getMiterLimit(), s.getDashArray(), s.getDashPhase()));
		return pair;
	}

	/**
	 * On Java 4 the font hooks keep the host font in a backend in the font's tag, and that font is
	 * used. Otherwise a host font of the same name, style and size is made.
	 */
	public static Pair lookupFont(Font font) {
		if (font == null)
			return nullPair;
		Tag tag = TagAccessor.getTag(font);
		if (tag != null && tag.reference instanceof FontBackendJava4)
			return new Pair(font, ((FontBackendJava4)tag.reference).getHostFont());
		return new Pair(font, HostGraphicsConverters.newFont(font.getClass() != Font.class,
			font.getName(), font.getStyle(), font.getSize()));
	}
	//</editor-fold>

	/**
	 * Writes the non-public matrix fields of AffineTransform.
	 */
	private static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {

		static void setMatrix(AffineTransform t, double m00, double m10, double m01, double m11,
			double m02, double m12, int state, int type) {
			t.m00 = m00;
			t.m10 = m10;
			t.m01 = m01;
			t.m11 = m11;
			t.m02 = m02;
			t.m12 = m12;
			t.state = state;
			t.type = type;
		}
	}
}
