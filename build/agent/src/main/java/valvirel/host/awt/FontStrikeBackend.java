/*
 * Wraps a platform FontStrike and exposes its glyph and metrics queries as plain floats, ints,
 * longs and fixed-order arrays instead of AWT geometry objects. Each public method forwards
 * through the private nested accessor to the strike. It then unpacks the returned point or
 * rectangle, through HostGraphicsConverters or by reading its fields directly, into a new array.
 * The strike is fixed by the constructor. getOutlineBounds and getGlyphPoint also require it to be
 * a FileFontStrike.
 */
package valvirel.host.awt;

import sylara.unsafe.Inaccessible;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import valvirel.core.cache.Pair;

import sun.font.FileFontStrike;
import sun.font.FontStrike;
import sun.font.StrikeMetrics;

/**
 * Host backend wrapper for FontStrike 
 *
 */
@Inaccessible
public 
class FontStrikeBackend
{
 /**
  * Assigned only in the constructor, so every query on one wrapper hits the same strike.
  */
 private
 FontStrike platf;

 public
 FontStrikeBackend( FontStrike strike )
  {platf = strike;}

 public float
 getGlyphAdvance( int glyphCode )
  {return PrivilegedAccessor.getGlyphAdvance( platf, glyphCode );}

 /**
  * Returns array of all float fields of the host StrikeMetrics
  * (WARNING: depends on internal structure of StrikeMetrics) 
  */
 public float[]
 getFontMetricsInitParams()
  {
   StrikeMetrics hostStrikeMetrics = PrivilegedAccessor.getFontMetrics( platf );
   // The order is fixed and callers must unpack by index. Indices 0–1 hold ascent x/y, 2–3
   // descent, 4–5 baseline, 6–7 leading, and 8–9 max advance.
   return new float[]{getAscentX (hostStrikeMetrics),
                      getAscentY (hostStrikeMetrics),
                      getDescentX (hostStrikeMetrics),
                      getDescentY (hostStrikeMetrics),
                      getBaselineX (hostStrikeMetrics),
                      getBaselineY (hostStrikeMetrics),
                      getLeadingX (hostStrikeMetrics),
                      getLeadingY (hostStrikeMetrics),
                      getMaxAdvanceX (hostStrikeMetrics),
                      getMaxAdvanceY (hostStrikeMetrics)
                     };
  }

 public float[]
 getGlyphMetrics( int glyphCode )
  {
   Point2D.Float value = PrivilegedAccessor.getGlyphMetrics( platf, glyphCode );
   // Two entries: index 0 is the advance's x and index 1 its y.
   return new float[]{HostGraphicsConverters.Point2D_Float_x (value),
                      HostGraphicsConverters.Point2D_Float_y (value)
                     };
  }

 public float[]
 getGlyphOutlineBounds( int glyphCode )
  {
   Rectangle2D.Float hostRect = PrivilegedAccessor.getGlyphOutlineBounds( platf, glyphCode );
   // Four entries in the order x, y, width, height.
   return new float[]{HostGraphicsConverters.Rectangle2D_Float_x      (hostRect),
                      HostGraphicsConverters.Rectangle2D_Float_y      (hostRect),
                      HostGraphicsConverters.Rectangle2D_Float_width  (hostRect),
                      HostGraphicsConverters.Rectangle2D_Float_height (hostRect)
                     };
  }

 public int[]
 getGlyphImageBounds( int glyphCode, Pair pair )
  {
   // The strike's call returns nothing and writes its result into this fresh Rectangle. That is
   // why the array is built from it afterwards.
   Rectangle hostResult = new Rectangle();
   // pair.valueRef must hold a Point2D.Float, or the cast throws ClassCastException. It is passed
   // to the strike as the point argument.
   PrivilegedAccessor.getGlyphImageBounds( platf, glyphCode, (Point2D.Float)pair.valueRef, hostResult );
   return new int[]{HostGraphicsConverters.Rectangle_x      (hostResult),
                    HostGraphicsConverters.Rectangle_y      (hostResult),
                    HostGraphicsConverters.Rectangle_width  (hostResult),
                    HostGraphicsConverters.Rectangle_height (hostResult)
                   };
  }

 public float
 getCodePointAdvance( int cp )
  {return PrivilegedAccessor.getCodePointAdvance( platf, cp );}

 public float[]
 getCharMetrics( char ch )
  {
   Point2D.Float hostPoint = PrivilegedAccessor.getCharMetrics( platf, ch );
   return new float[]{HostGraphicsConverters.Point2D_Float_x (hostPoint),
                      HostGraphicsConverters.Point2D_Float_y (hostPoint)
                     };
  }

 public long
 getGlyphImagePtr( int glyphCode )
  {return PrivilegedAccessor.getGlyphImagePtr( platf, glyphCode );}

 /**
  * Returns nothing; the strike writes the results into the caller's result array for len entries
  * of args.
  */
 public void
 getGlyphImagePtrs( int[] args, long[] result, int len )
  {PrivilegedAccessor.getGlyphImagePtrs( platf, args, result, len );}

 /**
  * Warning: works for FileFontStrike instances only
  */
 public float[]
 getOutlineBounds( int glyphCode )
  {
   // The cast through Object throws ClassCastException if the strike is not a FileFontStrike. The
   // returned bounds are likewise cast to Rectangle2D.Float.
   Rectangle2D.Float rect = (Rectangle2D.Float)((FileFontStrike)(Object)platf).getOutlineBounds( glyphCode );
   return new float[]{rect.x, rect.y, rect.width, rect.height};
  }

 /**
  * Warning: works for FileFontStrike instances only
  */
 public float[] 
 getGlyphPoint( int glyphCode, int ptNumber )
  {
   // Same FileFontStrike requirement as getOutlineBounds, and the point comes back as [x, y].
   Point2D.Float pt = PrivilegedAccessor.getGlyphPoint( (FileFontStrike)(Object)platf, glyphCode, ptNumber );
   return new float[]{pt.x,pt.y};
  }

 /**
  * These helpers take Object and cast to StrikeMetrics, so passing anything else throws
  * ClassCastException. Each one reads a single public float field.
  */
 private static float getAscentX (final Object streakMetricsHost) {return ((StrikeMetrics)streakMetricsHost).ascentX;}
 private static float getAscentY (final Object streakMetricsHost) {return ((StrikeMetrics)streakMetricsHost).ascentY;}
 private static float getDescentX (final Object streakMetricsHost) {return ((StrikeMetrics)streakMetricsHost).descentX;}
 private static float getDescentY (final Object streakMetricsHost) {return ((StrikeMetrics)streakMetricsHost).descentY;}
 private static float getBaselineX (final Object streakMetricsHost) {return ((StrikeMetrics)streakMetricsHost).baselineX;}
 private static float getBaselineY (final Object streakMetricsHost) {return ((StrikeMetrics)streakMetricsHost).baselineY;}
 private static float getLeadingX (final Object streakMetricsHost) {return ((StrikeMetrics)streakMetricsHost).leadingX;}
 private static float getLeadingY (final Object streakMetricsHost) {return ((StrikeMetrics)streakMetricsHost).leadingY;}
 private static float getMaxAdvanceX (final Object streakMetricsHost) {return ((StrikeMetrics)streakMetricsHost).maxAdvanceX;}
 private static float getMaxAdvanceY (final Object streakMetricsHost) {return ((StrikeMetrics)streakMetricsHost).maxAdvanceY;}

 /**
  * Each method forwards exactly one call to the given strike and adds no logic of its own.
  */
 @Inaccessible
 private static 
 final
 class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor
  {
   private static
   float getGlyphAdvance( FontStrike platf, int glyphCode )
    {return platf.getGlyphAdvance( glyphCode );}

   private static
   StrikeMetrics getFontMetrics( FontStrike platf )
    {return platf.getFontMetrics();}

   private static
   Point2D.Float getGlyphMetrics( FontStrike platf, int glyphCode )
    {return platf.getGlyphMetrics( glyphCode );}

   private static
   Rectangle2D.Float getGlyphOutlineBounds( FontStrike platf, int glyphCode )
    {return platf.getGlyphOutlineBounds( glyphCode );}

   private static
   void getGlyphImageBounds( FontStrike platf, int glyphCode, Point2D.Float point, Rectangle rect )
    {platf.getGlyphImageBounds( glyphCode, point, rect );}

   private static
   float getCodePointAdvance( FontStrike platf, int cp )
    {return platf.getCodePointAdvance( cp );}

   private static
   Point2D.Float getCharMetrics( FontStrike platf, char ch )
    {return platf.getCharMetrics( ch );}

   private static
   long getGlyphImagePtr( FontStrike platf, int glyphCode )
    {return platf.getGlyphImagePtr( glyphCode );}

   private static
   void getGlyphImagePtrs( FontStrike platf, int[] args, long[] result, int len )
    {platf.getGlyphImagePtrs( args, result, len );}

   private static
   Point2D.Float getGlyphPoint( FileFontStrike platf, int glyphCode, int ptNumber )
    {return platf.getGlyphPoint( glyphCode, ptNumber );}
  }
}
