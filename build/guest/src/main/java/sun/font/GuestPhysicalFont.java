/*
 * Presents a host font to the guest font system by copying its names, style and rank once and
 * forwarding glyph queries to a PhysicalFontBackend. Outline and outline-bounds queries return
 * host shape references, which become guest Rectangle2D.Float or GeneralPath objects through the
 * shared shape cache in GuestGraphicsConverters. Each of the three outline methods has a static
 * miss counter that decides whether the cache is used, and a per-font index used as the lookup
 * hint. On a miss, a new guest shape is registered in both directions before it is filled from the
 * host shape.
 */
package sun.font;

import sylara.unsafe.Inaccessible;

import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import valvirel.core.cache.Pair;
import valvirel.core.cache.PairCache;
import valvirel.core.config.VMLog;
import valvirel.core.recompiler.TagAccessor;
import valvirel.handle.awt.CharToGlyphMapperHooks;
import valvirel.handle.awt.GuestGraphicsConverters;
import valvirel.host.awt.font.PhysicalFontBackend;

public final class GuestPhysicalFont extends PhysicalFont {

   /*
    * The following fields belong to a simple caching scheme for the guest-side
    * shapes created from host outlines, based on the shared shape cache.
    */

    //special mode handling:
    //- missedXXX:  counts consecutive cache misses; once the threshold is
    //              reached, the cache gets bypassed. A hit resets the counter.
    //- cachedXXX:  index of the most recently inserted cache entry, used as
    //              lookup hint.

    @Inaccessible
    private static int missedCachedOutlineBounds = 0;
    /**
     * Each miss counter is static, so misses on any GuestPhysicalFont count toward the bypass for
     * every font. Once a counter reaches the threshold, the bypass branch never changes it, so it
     * stays there.
     */
    @Inaccessible
    private static int missedCachedOutline = 0;
    @Inaccessible
    private static int missedCachedVectorOutline = 0;
    /**
     * Example: four misses in a row raise a counter from 0 to 4, after which every call builds a
     * fresh shape. Three misses followed by a hit bring it back to 0.
     */
    @Inaccessible
    private static final int CACHE_MISS_THRESHOLD = 4;

    @Inaccessible
    PhysicalFontBackend __attached_backend;

    /**
     * Per-font hints: each holds the cache index of the host-keyed entry inserted on this font's
     * last miss, and starts at 0.
     */
    @Inaccessible
    private int cachedOutlineBounds;
    @Inaccessible
    private int cachedOutline;
    @Inaccessible
    private int cachedVectorOutline;

    @Inaccessible
    public  GuestPhysicalFont (PhysicalFontBackend attachedBackend)
    {
        // The four PhysicalFont fields below are copied once here, so later changes on the backend
        // side are not reflected in them.
        this.__attached_backend = attachedBackend;
        //initialize super-fields
        familyName = attachedBackend.getFamilyName();
        fullName = attachedBackend.getFullName();
        style = attachedBackend.getStyle();
        fontRank = attachedBackend.getFontRank();
    }
    //remotized concretions

    public CharToGlyphMapper getMapper() {
        // The backend mapper is wrapped through CharToGlyphMapperHooks.makeHandle on each call;
        // this class keeps no reference to it.
        return CharToGlyphMapperHooks.makeHandle(__attached_backend.getMapper());
    }

    public FontStrike createStrike(FontStrikeDesc desc)
    {
        VMLog.__assert(false, "not implemented yet");
        return null;
    }

    public StrikeMetrics getFontMetrics(long pScalerContext) {
        VMLog.__assert(false, "not implemented yet");
        return null;
    }

    public float getGlyphAdvance(long pScalerContext, int glyphCode)
    {
        return __attached_backend.getGlyphAdvance(pScalerContext, glyphCode);
    }

    public void getGlyphMetrics(long pScalerContext, int glyphCode, Point2D.Float metrics)
    {
        // The backend receives the lookup entry's valueRef rather than metrics. The update after
        // the call brings its values into the caller's metrics, so these three steps must stay in
        // this order.
        Object pt = GuestGraphicsConverters.lookupPoint2D_Float(true, metrics, false).valueRef;
        __attached_backend.getGlyphMetrics(pScalerContext, glyphCode, pt);
        GuestGraphicsConverters.updatePoint2D_Float(true, metrics, pt);
    }

    public long getGlyphImage(long pScalerContext, int glyphCode)
    {
        return __attached_backend.getGlyphImage(pScalerContext, glyphCode);
    }

    public Rectangle2D.Float getGlyphOutlineBounds(long pScalerContext, int glyphCode)
    {
        //host and guest shapes are registered with each other in the shape cache,
        //and the guest shape's tag points back to its entry.

        Object shRef = __attached_backend.getGlyphOutlineBounds(pScalerContext, glyphCode);
        int missedCount = missedCachedOutlineBounds;
        if ( missedCount < CACHE_MISS_THRESHOLD )
        {
            PairCache cache = GuestGraphicsConverters.shapeCache;
            // The key is shRef; cachedOutlineBounds only supplies the hint. Example: a font's
            // first call misses with hint 0 and stores the index of its new (shRef, result) entry,
            // which the next call passes as the hint.
            Pair entry = cache.lookupPair(cachedOutlineBounds, shRef);
            Rectangle2D.Float result;
            if (entry != null) {
                result = (Rectangle2D.Float) entry.valueRef;
                // Writes only when the counter is nonzero, so a run of hits makes no stores to the
                // shared static.
                if ( missedCount > 0 ) missedCachedOutlineBounds = 0;
            }
            else {
                missedCachedOutlineBounds = missedCount + 1;
                result = new Rectangle2D.Float();
                // The hint keeps the host-keyed entry's index because later lookups search by
                // shRef; the reverse entry made next is the one stored in the rectangle's tag.
                entry = cache.insert(shRef, result);
                cachedOutlineBounds = entry.getIndex();
                entry = cache.insert(result, shRef);
                TagAccessor.getTag(result).reference = entry;
            }
            // This runs on hits too, so a hit returns the same instance an earlier call returned,
            // with its values rewritten from shRef.
            GuestGraphicsConverters.updateRectangle2D_Float(true, result, shRef);
            return result;
        }
        else
        {
            // Past the threshold nothing is inserted or tagged; each call gets a new rectangle
            // that is only filled from shRef.
            Rectangle2D.Float result = new Rectangle2D.Float();
            GuestGraphicsConverters.updateRectangle2D_Float(true, result, shRef);
            return result;
        }
    }

    public GeneralPath getGlyphOutline(long pScalerContext,
                                int glyphCode, float x, float y)
    {
        Object shRef = __attached_backend.getGlyphOutline(pScalerContext, glyphCode, x, y);
        //same caching scheme as getGlyphOutlineBounds
        int missedCount = missedCachedOutline;
        if ( missedCount < CACHE_MISS_THRESHOLD )
        {
            PairCache cache = GuestGraphicsConverters.shapeCache;
            Pair entry = cache.lookupPair(cachedOutline, shRef);
            GeneralPath result;
            if (entry != null) {
                result = (GeneralPath) entry.valueRef;
                if ( missedCount > 0 ) missedCachedOutline = 0;
            }
            else {
                missedCachedOutline = missedCount + 1;
                result = new GeneralPath();
                entry = cache.insert(shRef, result);
                cachedOutline = entry.getIndex();
                entry = cache.insert(result, shRef);
                TagAccessor.getTag(result).reference = entry;
            }
            // On every call, hit or miss, the path is updated from shRef, so a hit hands back a
            // previously returned GeneralPath with its contents updated.
            GuestGraphicsConverters.updateGeneralPath(result, shRef);
            return result;
        }
        else
        {
            GeneralPath result = new GeneralPath();
            GuestGraphicsConverters.updateGeneralPath(result, shRef);
            return result;
        }
    }

    public GeneralPath getGlyphVectorOutline(long pScalerContext,
                              int[] glyphs, int numGlyphs, float x, float y)
    {
        // The glyph array, count and origin go to the backend unchanged; this method reads none of
        // them itself.
        Object shRef = __attached_backend.getGlyphVectorOutline(pScalerContext,
                                                             glyphs, numGlyphs,
                                                             x, y);
        //same caching scheme as getGlyphOutlineBounds
        int missedCount = missedCachedVectorOutline;
        // This counter is separate from the single-glyph one, so misses here never push
        // getGlyphOutline into bypass mode.
        if ( missedCount < CACHE_MISS_THRESHOLD )
        {
            PairCache cache = GuestGraphicsConverters.shapeCache;
            Pair entry = cache.lookupPair(cachedVectorOutline, shRef);
            GeneralPath result;
            if (entry != null) {
                result = (GeneralPath) entry.valueRef;
                if ( missedCount > 0 ) missedCachedVectorOutline = 0;
            }
            else {
                missedCachedVectorOutline = missedCount + 1;
                result = new GeneralPath();
                entry = cache.insert(shRef, result);
                cachedVectorOutline = entry.getIndex();
                entry = cache.insert(result, shRef);
                TagAccessor.getTag(result).reference = entry;
            }
            GuestGraphicsConverters.updateGeneralPath(result, shRef);
            return result;
        }
        else
        {
            GeneralPath result = new GeneralPath();
            GuestGraphicsConverters.updateGeneralPath(result, shRef);
            return result;
        }
    }
}
