/*
 * Converts guest AWT paths and paints into host-side objects and keeps a shape cache that maps
 * each guest path to its host copy. Shape lookups arrive through the supplement hooks and go to
 * the Path2D lookups. Those lookups read the path's internal arrays through PrivilegedAccessor,
 * clone them, build a host path, and record the cache index in the path's tag. The update methods
 * run the other way, copying a host path's arrays back into a guest Path2D. Gradient paints are
 * recognised here but converted through the superclass's generic unknown-paint handling.
 */
package valvirel.handle.awt;

import sylara.unsafe.Inaccessible;

import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;

import valvirel.core.cache.Pair;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.VMLog;
import valvirel.core.recompiler.TagAccessor;
import valvirel.host.awt.HostGraphicsConverters;

import sun.font.DelegatingShape;

/**
 * Extends the Java 5 converter set with the Path2D and gradient-paint classes, relying on the
 * superclass for the shape cache, nullPair and the other conversions.
 */
@Inaccessible
public class GuestGraphicsConvertersJava6Plus
	extends GuestGraphicsConvertersJava5Plus {

	/**
	 * The classes of the guest graphics handles managed by this class set.
	 */
	private static final Class
	RadialGradientPaint_class        = RadialGradientPaint.class,
	LinearGradientPaint_class        = LinearGradientPaint.class,
	Path2D_Double_class              = Path2D.Double.class,
	Path2D_Float_class               = Path2D.Float.class;

	/**
	 * Subclasses build on this; the class itself holds no instance state beyond its superclass.
	 */
	protected GuestGraphicsConvertersJava6Plus() {}

	//<editor-fold defaultstate="collapsed" desc="java.awt.Shape Conversion & Caching">
	//<editor-fold defaultstate="collapsed" desc="Bootstrap Shape Conversion">
	/**
	 * {@inheritDoc}
	 * <br><br>In addition to superclass shape conversions, this method handles 
	 * conversion of {@link Path2D.Double}, {@link Path2D.Float}, 
	 * {@link DelegatingShape}
	 * shapes.
	 */
	@Override
	protected Pair lookupBootstrapShapeSupplement(Class sClass,
		Shape s, boolean updateHost) {

		// Matches on exact class identity, so a subclass of Path2D.Double or Path2D.Float falls
		// through to the self-test failure and the null return. Both path lookups are told the
		// type is known, so no defensive copy is made here.
		if (sClass == Path2D_Double_class)
			return lookupPath2D_Double(true, (Path2D.Double)s, updateHost);
		if (sClass == Path2D_Float_class)
			return lookupPath2D_Float(  true, (Path2D.Float)s, updateHost);

		if (sClass == DelegatingShape_class)
			return lookupDelegatingShape((DelegatingShape)s, updateHost);

		// A bootstrap shape of any class not matched above is reported only when the AWT self-test
		// is enabled; otherwise it is silently left to the caller via null.
		if (BuiltInSelfTest.AWT.isEnabled())
			BuiltInSelfTest.AWT.fail("Unknown bootstrap shape type '" + sClass + "'");
		
		// Default handling of unknown bootstrap objects
		return null;
 	}

	@Override
	protected Pair lookupUnknownShape(Shape s,
		boolean updateHost) {

		// A null shape maps to the shared null entry instead of a new cache slot.
		if (s == null)
			return nullPair;

		// Any unrecognised shape is flattened into a fresh Path2D.Double by iterating its outline,
		// and updateHost is always true, so a host path is built whatever the caller passed.
		return lookupPath2D_Double(true, new Path2D.Double(s), true);
	}
	@Override
	protected Pair lookupAreaSupplement(Area a, boolean updateHost) {

		// An Area is cached the same way as an unknown shape: copied to a Path2D.Double with the
		// host path rebuilt on every call.
		return lookupPath2D_Double(true, new Path2D.Double(a), true);
	}
	@Override
	protected Shape makePath2DSupplement(Object hostPath) {
		// The float check runs first; a host object matching neither precision yields null so the
		// caller can fall back.
		if (HostGraphicsConverters.isPath2D_Float(hostPath))
			return updatePath2D_Float( true, new Path2D.Float(), hostPath);
		if (HostGraphicsConverters.isPath2D_Double(hostPath))
			return updatePath2D_Double( true, new Path2D.Double(), hostPath);

		return null;
	}
	//</editor-fold>
	//<editor-fold defaultstate="collapsed" desc="java.awt.Paint Conversion">
	/**
	 * {@inheritDoc}
	 * <br><br>In addition to superclass paint conversions, this method handles 
	 * conversion 
	 * of {@link LinearGradientPaint} and {@link RadialGradientPaint} handles.
	 */
	@Override
	protected Pair lookupPaintSupplement(Paint p) {

		// Unlike the shape hooks, paints match by assignability, so subclasses of either gradient
		// class are routed to the gradient lookups too.
		Class pClass = p.getClass();

		if (LinearGradientPaint_class != null && 
			LinearGradientPaint_class.isAssignableFrom(pClass))
			return lookupLinearGradientPaint((LinearGradientPaint)p);
		if (RadialGradientPaint_class != null &&
			RadialGradientPaint_class.isAssignableFrom(pClass))
			return lookupRadialGradientPaint((RadialGradientPaint)p);

		// Default handling of unknown paints
		return lookupUnknownPaint(p);
 	}
	//TODO: implement lookupLinearGradientPaint
	private final static Pair lookupLinearGradientPaint(LinearGradientPaint p) {

		// Both gradient lookups currently produce the same result as any unknown paint.
		return lookupUnknownPaint(p);
 	}
	//TODO: implement lookupRadialGradientPaint
	private final static Pair lookupRadialGradientPaint(RadialGradientPaint p) {

		return lookupUnknownPaint(p);
	}
	//</editor-fold>
	//</editor-fold>
	//<editor-fold defaultstate="collapsed" desc="java.awt.Shape Update">

	public final static Path2D.Double updatePath2D_Double(boolean exactType,
		Path2D.Double p, Object hostPath) {

		// With either argument null the target is returned untouched, and null in gives null out.
		if (hostPath == null || p == null)
			return p;
		
		byte   [] pointTypes          = HostGraphicsConverters.Path2D_pointTypes(hostPath);
		int       numTypes            = HostGraphicsConverters.Path2D_numTypes(hostPath);
		int       numCoords           = HostGraphicsConverters.Path2D_numCoords(hostPath);
		int       windingRule         = HostGraphicsConverters.Path2D_windingRule(hostPath);
		double [] doubleCoords        = HostGraphicsConverters.Path2D_Double_doubleCoords(hostPath);

		// Cloning gives the guest path its own arrays, so later edits to the guest path cannot
		// change the host path's data, and the reverse.
		if (pointTypes != null) pointTypes = pointTypes.clone();
		if (doubleCoords != null) doubleCoords = doubleCoords.clone();

		// numTypes and numCoords are copied as counts of used entries, so the cloned arrays may be
		// longer than those counts without harm.
		PrivilegedAccessor.setPointTypes(p, pointTypes);
		PrivilegedAccessor.setNumTypes(p, numTypes);
		PrivilegedAccessor.setNumCoords(p, numCoords);
		PrivilegedAccessor.setWindingRule(p, windingRule);
		PrivilegedAccessor.setDoubleCoords(p, doubleCoords);
		
		if (exactType == false)
			VMLog.__assert(false, "not implemented yet");
		
		return p;
	}

	private final static Path2D.Float updatePath2D_Float(boolean exactType,
		Path2D.Float p, Object hostPath) {

		// Mirrors updatePath2D_Double but copies the float coordinate array.
		if (hostPath == null || p == null)
			return p;

		byte  [] pointTypes          = HostGraphicsConverters.Path2D_pointTypes(hostPath);
		int      numTypes            = HostGraphicsConverters.Path2D_numTypes(hostPath);
		int      numCoords           = HostGraphicsConverters.Path2D_numCoords(hostPath);
		int      windingRule         = HostGraphicsConverters.Path2D_windingRule(hostPath);
		float [] floatCoords         = HostGraphicsConverters.Path2D_Float_floatCoords(hostPath);

		if (pointTypes != null) pointTypes = pointTypes.clone();
		if (floatCoords != null) floatCoords = floatCoords.clone();

		PrivilegedAccessor.setPointTypes(p, pointTypes);
		PrivilegedAccessor.setNumTypes(p, numTypes);
		PrivilegedAccessor.setNumCoords(p, numCoords);
		PrivilegedAccessor.setWindingRule(p, windingRule);
		PrivilegedAccessor.setFloatCoords(p, floatCoords);

		if (exactType == false)
			VMLog.__assert(false, "not implemented yet");

		return p;
	}
	//</editor-fold>
	//<editor-fold defaultstate="collapsed" desc="java.awt.Shape Lookup">

	// Private methods to cache known shapes

	/**
	 * <br><br>Paths of other classes than {@link Path2D.Float} or
	 * {@link GeneralPath} are copied into a plain {@link Path2D.Float}
	 * before caching.
	 *
	 * @param knownType true if <code>p</code> actually is of the targetted 
	 *	class; otherwise, it is copied into a new path first.
	 */
	private final static Pair lookupPath2D_Float(boolean knownType,
		Path2D.Float p, boolean updateHost) {

		if (p == null)
			return nullPair;

		// Both callers in this class pass true, so this copy runs only for a caller that passes
		// false. Example: a subclass of Path2D.Float is copied into a plain Path2D.Float and the
		// host is rebuilt, while a GeneralPath is kept as it is.
		if (!knownType)
			if (Path2D.Float.class != p.getClass() && GeneralPath.class != p.getClass()) {
				knownType = true;
				p = new Path2D.Float(p);
				updateHost = true;
			}

		// The tag value stored by a previous insert is the cache index. The lookup is also given
		// the path itself, so an index that does not belong to this path can yield null.
		Pair pair = shapeCache.lookupPair((int)TagAccessor.getTag(p).value, 
			p);

		// The host path is rebuilt either when the caller asks for a refresh or when the path has
		// never been cached.
		if (updateHost || pair == null) {
			byte  [] pointTypes         = PrivilegedAccessor.getPointTypes(p);
			if (pointTypes != null) pointTypes = pointTypes.clone();
			float [] floatCoords        = PrivilegedAccessor.getFloatCoords(p);
			if (floatCoords != null) floatCoords = floatCoords.clone();

			// The existing pair, or null for a new entry, is passed with the cloned arrays and the
			// counts and winding rule read from the guest path.
			Object hostShape = HostGraphicsConverters.newPath2D_Float(pair, 
				pointTypes, PrivilegedAccessor.getNumTypes(p), PrivilegedAccessor.getNumCoords(p), PrivilegedAccessor.getWindingRule(p), floatCoords);

			if (pair == null) {
				pair = shapeCache.insert(p, hostShape);
				// Writing the index back into the tag lets the next lookup of this same object
				// find its entry directly.
				TagAccessor.getTag(p).value = pair.getIndex();
			}
		}
		return pair;
	}
	private final static Pair lookupPath2D_Double(boolean knownType,
		Path2D.Double p, boolean updateHost) {

		if (p == null)
			return nullPair;

		// Only an exact Path2D.Double is cached as it is; anything else is copied and forces a
		// host rebuild.
		if (!knownType)
			if (Path2D.Double.class != p.getClass()) {
				knownType = true;
				p = new Path2D.Double(p);
				updateHost = true;
			}

		// Same tag-indexed lookup as the float variant; a hit with updateHost false returns
		// without touching the host.
		Pair pair = shapeCache.lookupPair((int)TagAccessor.getTag(p).value, p);

		if (updateHost || pair == null) {
			byte   [] pointTypes         = PrivilegedAccessor.getPointTypes(p);
			if (pointTypes != null) pointTypes = pointTypes.clone();
            
			double [] doubleCoords       = PrivilegedAccessor.getDoubleCoords(p);
			if (doubleCoords != null) doubleCoords = doubleCoords.clone();

			// Passing the existing pair on a refresh lets the host side update that entry instead
			// of a new one being inserted.
			Object hostShape = HostGraphicsConverters.newPath2D_Double(pair, pointTypes, PrivilegedAccessor.getNumTypes(p), PrivilegedAccessor.getNumCoords(p), PrivilegedAccessor.getWindingRule(p), doubleCoords);


			if (pair == null) {
				pair = shapeCache.insert(p, hostShape);
				TagAccessor.getTag(p).value = pair.getIndex();
			}
		}
		return pair;
	}
	//</editor-fold>
	static final class PrivilegedAccessor
		extends sylara.unsafe.PrivilegedAccessor {

		//<editor-fold defaultstate="collapsed" desc="Setters">
		static void setPointTypes(Path2D p, byte[]   pointTypes) {
			// Setters and getters read and write Path2D's internal fields directly, so no copying
			// happens in them; callers clone arrays themselves where separation is needed.
			p.pointTypes = pointTypes;}
		static void setNumTypes(Path2D p, int        numTypes) {
			p.numTypes = numTypes;}
		static void setNumCoords(Path2D p, int       numCoords) {
			p.numCoords = numCoords;}
		static void setWindingRule(Path2D p, int     windingRule) {
			p.windingRule = windingRule;}
		static void setDoubleCoords(Path2D.Double p, double[] doubleCoords) {
			p.doubleCoords = doubleCoords;}
		static void setFloatCoords(Path2D.Float p,   float[] floatCoords) {
			p.floatCoords  = floatCoords;}
		//</editor-fold>
		//<editor-fold defaultstate="collapsed" desc="Getters">
		static double[] getDoubleCoords(Path2D.Double path) {
			// The returned array may be longer than getNumCoords reports; only the first numCoords
			// entries belong to the path.
			return path.doubleCoords;
		}

		static int   getNumCoords(Path2D path) {
			return path.numCoords;
		}

		static int   getWindingRule(Path2D path) {
			return path.windingRule;
		}

		static float[] getFloatCoords(Path2D.Float path) {
			return path.floatCoords;
		}

        static int getNumTypes(Path2D path) {
            return path.numTypes;
        }

        static byte[] getPointTypes(Path2D path) {
            return path.pointTypes;
        }
		//</editor-fold>
	}
}
