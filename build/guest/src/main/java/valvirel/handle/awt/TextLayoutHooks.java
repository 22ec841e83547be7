/*
 * Implements the guest java.awt.font.TextLayout by forwarding its methods to a host-side
 * TextLayoutBackend, with each guest layout's Tag holding that backend in its reference field. The
 * constructor hooks check their arguments the way TextLayout does, convert the guest string, font,
 * attributed text and FontRenderContext into host objects, and store the new backend in the tag.
 * Every other hook reads the backend back through getBackend, converts hits, rectangles,
 * transforms and points to host values, calls the backend, and turns the host results back into
 * guest shapes, hits or rectangles. A constructor hook, make or makeNew must therefore set the
 * tag's backend before any other hook runs on that layout.
 */
package valvirel.handle.awt;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.font.TextHitInfo;
import java.awt.font.TextLayout;
import java.awt.font.TextLayout.CaretPolicy;
import java.awt.font.TransformAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.CharacterIterator;
import java.util.Iterator;
import java.util.Map;

import valvirel.core.cache.Pair;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.utils.FieldAccess;
import valvirel.handle.lang.ClassHandle;
import valvirel.host.awt.HostGraphicsConverters;
import valvirel.host.awt.TextLayoutBackend;

import sun.font.DelegatingShape;

import static valvirel.core.config.BuiltInSelfTest.AWT;
import static valvirel.core.config.VMLog.__assert;
import static valvirel.core.recompiler.TagAccessor.getTag;
import static valvirel.core.utils.UnsafeUtils.allocateInstance;
import static valvirel.handle.awt.GuestGraphicsConverters.lookupAffineTransform;
import static valvirel.handle.awt.GuestGraphicsConverters.lookupRectangle2D;
import static valvirel.handle.awt.GuestGraphicsConverters.makePath2D;
import static valvirel.handle.awt.GuestGraphicsConverters.makeRectangle2D;
import static valvirel.host.jvc.BootInfo.getJRE;

public final class TextLayoutHooks
{
    /**
     * Handles to TextAttribute constants that some class libraries may lack; each use checks
     * isSupported() before getObject(null) reads the static field, so a missing constant is
     * skipped instead of being compared.
     */
    private static final FieldAccess<TextAttribute> KERNING = new FieldAccess(AWT, "java/awt/font/TextAttribute" + ".KERNING");
    private static final FieldAccess<TextAttribute> LIGATURES = new FieldAccess(AWT, "java/awt/font/TextAttribute" + ".LIGATURES");
    private static final FieldAccess<TextAttribute> TRACKING = new FieldAccess(AWT, "java/awt/font/TextAttribute" + ".TRACKING");

    /**
     * Converts the guest text into a host attributed string and then asks the backend for that
     * string's iterator; null text gives null.
     */
    static Object toHostAttributedCharacterIterator(AttributedCharacterIterator text)
    {
        Object hostString = toHostAttributedString(text);

        if(hostString == null)
            return null;

        return TextLayoutBackend.getAttributedCharacterIterator(hostString);
    }

    /**
     * Rebuilds the guest iterator as a host attributed string: first the characters, then every
     * run of every attribute key. Host offsets are relative to the begin index, so a run from 6 to
     * 8 in an iterator that begins at 5 lands at 1 to 3. The iterator's position is changed and is
     * left inside the last run visited.
     */
    static Object toHostAttributedString(AttributedCharacterIterator text)
    {
        if(text == null)
            return null;

        int start = text.getBeginIndex();
        int limit = text.getEndIndex();
        // Character count of the range; an empty range gives a zero-length array and a host string
        // with no attributes.
        int len = limit - start;

        // The index is moved to the begin index before reading. After the loop it sits at the end,
        // so the first() at 77 puts it back; the runs of each attribute are then read one by one
        // from the begin index.
        text.first();
        char[] chars = new char[len];

        for(int n = 0, c = text.first(); c != CharacterIterator.DONE; c = text.next())
            chars[n++] = (char) c;

        text.first();

        // The host string holds only the characters; attributes are added range by range below.
        Object hostAttrString = TextLayoutBackend.newAttributedString(new String(chars));

        // For each key the inner loop walks the runs from the begin index, jumping straight to
        // each run's limit so no run is read twice.
        for(Iterator<AttributedCharacterIterator.Attribute> attrs = text.getAllAttributeKeys().iterator(); attrs.hasNext(); )
        {
            AttributedCharacterIterator.Attribute attr = attrs.next();

            for(int pos = start; pos < limit; )
            {
                // getRunStart and getRunLimit work from the current index, so the index has to be
                // set before each run is queried.
                text.setIndex(pos);
                int subStart = text.getRunStart(attr);
                int subLimit = text.getRunLimit(attr);
                Object value = text.getAttribute(attr);

                // Runs where the attribute is absent (null) are skipped. The converted value goes
                // to the host as returned, even when toHostAttributeValue yields null for an
                // unsupported attribute or a value of the wrong type.
                if(value != null)
                    TextLayoutBackend.addAttribute(hostAttrString, subStart - start, subLimit - start, attr.toString(), toHostAttributeValue(attr, value));

                // Moving to the run limit makes the loop go forward by a whole run each time and
                // end at the range limit.
                pos = subLimit;
            }
        }

        return hostAttrString;
    }

    /**
     * Maps one guest attribute value to the value handed to the host. Plain values (String,
     * Number, Integer, Boolean) are passed on as the same object after a type check. Transforms,
     * fonts and paints are converted through GuestGraphicsConverters, and the host counterpart is
     * taken from valueRef. A value of the wrong type gives null; for example, SIZE with a String
     * value falls through checkAttributeValue to null.
     */
    public static Object toHostAttributeValue(AttributedCharacterIterator.Attribute attr, Object value)
    {
        if(value == null)
            return null;

        // Attributes are compared by identity with the TextAttribute constants, not with equals.
        if(attr == TextAttribute.FAMILY)
            return checkAttributeValue(value, String.class);
        else if(attr == TextAttribute.WEIGHT ||
            attr == TextAttribute.WIDTH ||
            attr == TextAttribute.POSTURE ||
            attr == TextAttribute.SIZE ||
            attr == TextAttribute.JUSTIFICATION ||
            (TRACKING.isSupported() && attr == TRACKING.getObject(null)))
            return checkAttributeValue(value, Number.class);
        else if(attr == TextAttribute.TRANSFORM)
        {
            TransformAttribute transAttr = (TransformAttribute) checkAttributeValue(value, TransformAttribute.class);

            if(transAttr == null)
                return null;

            // Only the AffineTransform inside the TransformAttribute is converted, and the host
            // transform object is returned.
            return GuestGraphicsConverters.lookupAffineTransform(transAttr.getTransform(), true).valueRef;
        }
        else if(attr == TextAttribute.SUPERSCRIPT ||
            attr == TextAttribute.UNDERLINE ||
            attr == TextAttribute.BIDI_EMBEDDING ||
            attr == TextAttribute.INPUT_METHOD_UNDERLINE ||
            (KERNING.isSupported() && attr == KERNING.getObject(null)) ||
            (LIGATURES.isSupported() && attr == LIGATURES.getObject(null)))
            return checkAttributeValue(value, Integer.class);
        else if(attr == TextAttribute.FONT)
        {
            Font font = (Font) checkAttributeValue(value, Font.class);

            if(font == null)
                return null;

            // The host font comes from the converter's lookup of the guest font.
            return GuestGraphicsConverters.lookupFont(font).valueRef;
        }
        else if(attr == TextAttribute.CHAR_REPLACEMENT)
        {
            __assert(false, "not done yet");
            return null;
        }
        else if(attr == TextAttribute.FOREGROUND ||
            attr == TextAttribute.BACKGROUND)
        {
            Paint paint = (Paint) checkAttributeValue(value, Paint.class);

            if(paint == null)
                return null;

            // FOREGROUND and BACKGROUND share the paint conversion; a non-Paint value gives null.
            return GuestGraphicsConverters.lookupPaint(paint).valueRef;
        }
        else if(attr == TextAttribute.STRIKETHROUGH ||
            attr == TextAttribute.RUN_DIRECTION ||
            attr == TextAttribute.SWAP_COLORS)
            return checkAttributeValue(value, Boolean.class);
        else if(attr == TextAttribute.NUMERIC_SHAPING)
        {
            __assert(false, "not done yet");
            return null;
        }
        else if(attr == TextAttribute.INPUT_METHOD_HIGHLIGHT)
        {
            __assert(false, "not done yet");
            return null;
        }

        // An attribute that matches none of the branches above is reported only when
        // getClassLoaderSafe yields null for its class and the AWT self-test is enabled; in every
        // case the method returns null.
        if(ClassHandle.getClassLoaderSafe(attr.getClass()) == null && AWT.isEnabled())
            AWT.fail("Unsupported text attribute '" + attr + "' loaded by '" + attr.getClass().getClassLoader() + "' " +
                "with value '" + value + "' loaded by '" + value.getClass().getClassLoader() + "'");

        return null;
    }

    /**
     * Accepts subclasses of checkFor: an Integer passes a Number check, but a Double fails an
     * Integer check and yields null.
     */
    private static Object checkAttributeValue(Object value, Class checkFor)
    {
        return (value == null || !checkFor.isAssignableFrom(value.getClass())) ? null : value;
    }

    /**
     * Carries the transform, anti-aliasing flag and fractional-metrics flag over to a new host
     * context; a null context gives null, which the callers pass on to the backend unchanged.
     */
    static Object toHostFontRenderContext(FontRenderContext frc)
    {
        if(frc == null)
            return null;

        Pair transform = GuestGraphicsConverters.lookupAffineTransform(frc.getTransform(), true);
        boolean antiAliased = frc.isAntiAliased();
        boolean usesFractions = frc.usesFractionalMetrics();

        return TextLayoutBackend.newFontRenderContext(transform.valueRef, antiAliased, usesFractions);
    }

    /**
     * The guest TextLayout is allocated without running any constructor, so none of its own fields
     * are set and only the tag links it to the backend.
     */
    static TextLayout make(TextLayoutBackend backend)
    {
        TextLayout impl = (TextLayout) allocateInstance(TextLayout.class);
        Tag tag = getTag(impl);

        tag.reference = backend;

        return impl;
    }

    /**
     * Hook for the String, Font, FontRenderContext constructor. The checks run font first, then
     * null string, then empty string, so a call with both a null font and a null string reports
     * the font.
     */
    @MethodHookFor(override = false, method = "java/awt/font/TextLayout" + ".<init>" +
        "(Ljava/lang/String;Ljava/awt/Font;Ljava/awt/font/FontRenderContext;)V")
    public static void TextLayout_init(Tag tag, TextLayout thisRef, String string, Font font, FontRenderContext frc)
    {
        if(font == null)
            throw new IllegalArgumentException("Null font passed to TextLayout constructor.");

        if(string == null)
            throw new IllegalArgumentException("Null string passed to TextLayout constructor.");

        if(string.length() == 0)
            throw new IllegalArgumentException("Zero length string passed to TextLayout constructor.");

        // The guest font is turned into its host counterpart before the backend is built.
        Object hostFont = GuestGraphicsConverters.lookupFont(font).valueRef;

        TextLayoutBackend backend = TextLayoutBackend.newInstance(string, hostFont, toHostFontRenderContext(frc));

        // From here on every hook on this layout reaches the backend through this tag.
        tag.reference = backend;
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout" + ".<init>" +
        "(Ljava/text/AttributedCharacterIterator;Ljava/awt/font/FontRenderContext;)V")
    public static void TextLayout_init(Tag tag, TextLayout thisRef, AttributedCharacterIterator text, FontRenderContext frc)
    {
        // Rejects a null iterator and an empty range (begin equal to end) before any conversion
        // takes place.
        if(text == null)
            throw new IllegalArgumentException("Null iterator passed to TextLayout constructor.");

        final int startAll = text.getBeginIndex();
        final int limitAll = text.getEndIndex();

        if(startAll == limitAll)
            throw new IllegalArgumentException("Zero length iterator passed to TextLayout constructor.");

        Object hostAttrString = toHostAttributedString(text);
        // toHostAttributedString cannot return null here because the text was already checked for
        // null.
        TextLayoutBackend backend = TextLayoutBackend.newInstance(hostAttrString, toHostFontRenderContext(frc));

        tag.reference = backend;
    }

    /**
     * Hook for the String, Map, FontRenderContext constructor. The map is only checked for null;
     * the layout is built from the bare string, and when the AWT self-test is enabled it reports
     * that the map's attributes were dropped.
     */
    @MethodHookFor(override = false, method = "java/awt/font/TextLayout" + ".<init>" +
        "(Ljava/lang/String;Ljava/util/Map;Ljava/awt/font/FontRenderContext;)V")
    public static void TextLayout_init(Tag tag, TextLayout thisRef, String string, Map attributes, FontRenderContext frc)
    {
        if(string == null)
            throw new IllegalArgumentException("Null string passed to TextLayout constructor.");

        if(attributes == null)
            throw new IllegalArgumentException("Null map passed to TextLayout constructor.");

        if(string.length() == 0)
            throw new IllegalArgumentException("Zero length string passed to TextLayout constructor.");

        // A fresh AttributedString with no attributes gives an iterator that begins at 0, which
        // passes on to the iterator constructor hook.
        TextLayout_init(tag, thisRef, new AttributedString(string).getIterator(), frc);

        if(BuiltInSelfTest.AWT.isEnabled())
            BuiltInSelfTest.AWT.fail("Map of AttributedCharacterIterator.Attributes ignored");
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout" + ".<init>" +
        "(Ljava/awt/font/TextLine;B[F[F)V")
    public static void TextLayout_init(Tag tag, TextLayout thisRef, Object line, byte baseline, float[] xPositions, float[] yPositions)
    {
        __assert(false, "not done yet");
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout" + ".ensureCache()V")
    public static void ensureCache(Tag tag, TextLayout impl)
    {
        // Only forwards to the backend; the guest object holds no cache of its own.
        TextLayoutBackend backend = (TextLayoutBackend) tag.reference;

        backend.ensureCache();
    }

    /**
     * Shared check for hit arguments: null throws, and the insertion index must lie from 0 to the
     * character count inclusive. For a layout of 4 characters, indices 0 to 4 pass and 5 throws.
     */
    private static void checkTextHit(Tag tag, TextLayout layout, TextHitInfo hit)
    {
        if(hit == null)
            throw new IllegalArgumentException("TextHitInfo is null.");

        if(hit.getInsertionIndex() < 0 || hit.getInsertionIndex() > getCharacterCount(tag, layout))
            throw new IllegalArgumentException("TextHitInfo is out of range");
    }

    // Unguarded
    static TextLayoutBackend getBackend(Tag tag)
    {
        // Callers rely on a constructor hook, make or makeNew having stored a backend; otherwise
        // this returns null and the call made on it throws NullPointerException.
        return (TextLayoutBackend) tag.reference;
    }

    // Unguarded
    private static void setBackend(Tag tag, TextLayoutBackend backend)
    {
        tag.reference = backend;
    }

    /**
     * Wraps a backend in a new guest TextLayout allocated the same way as in make, without running
     * a constructor.
     */
    private static TextLayout makeNew(TextLayoutBackend newBackend)
    {
        Object newImpl = allocateInstance(TextLayout.class);
        Tag newTag = getTag(newImpl);

        newTag.reference = newBackend;

        return (TextLayout) newImpl;
    }

    @MethodHookFor(override = true, method = "java/awt/font/TextLayout" + ".clone()Ljava/lang/Object;")
    public static Object clone(Tag tag, TextLayout thisRef)
    {
        // The clone wraps the backend returned by makeClone, not the original backend.
        return makeNew(getBackend(tag).makeClone());
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout" + ".getJustifiedLayout(F)Ljava/awt/font/TextLayout;")
    public static TextLayout getJustifiedLayout(Tag tag, TextLayout thisRef, float width)
    {
        TextLayoutBackend newBackend = getBackend(tag).getJustifiedLayout(width);

        // When the backend hands back itself, the same guest object is returned, so no two guest
        // layouts end up sharing one backend.
        if(newBackend == getBackend(tag))
            return thisRef;

        return makeNew(newBackend);
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout" + ".handleJustify(F)V")
    public static void handleJustify(Tag tag, TextLayout thisRef, float width)
    {
        getBackend(tag).handleJustify(width);
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout" + ".getBaseline()B")
    public static byte getBaseline(Tag tag, TextLayout thisRef)
    {
        return getBackend(tag).getBaseline();
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout" + ".getBaselineOffsets()[F")
    public static float[] getBaselineOffsets(Tag tag, TextLayout thisRef)
    {
        return getBackend(tag).getBaselineOffsets();
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout" + ".getAdvance()F")
    public static float getAdvance(Tag tag, TextLayout thisRef)
    {
        return getBackend(tag).getAdvance();
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout" + ".getVisibleAdvance()F")
    public static float getVisibleAdvance(Tag tag, TextLayout thisRef)
    {
        return getBackend(tag).getVisibleAdvance();
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout" + ".getAscent()F")
    public static float getAscent(Tag tag, TextLayout thisRef)
    {
        return getBackend(tag).getAscent();
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout" + ".getDescent()F")
    public static float getDescent(Tag tag, TextLayout thisRef)
    {
        return getBackend(tag).getDescent();
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout" + ".getLeading()F")
    public static float getLeading(Tag tag, TextLayout thisRef)
    {
        return getBackend(tag).getLeading();
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout" + ".getBounds()Ljava/awt/geom/Rectangle2D;")
    public static Rectangle2D getBounds(Tag tag, TextLayout thisRef)
    {
        Object hostRectangle = getBackend(tag).getBounds();

        // The host rectangle is copied into a new guest Rectangle2D.
        return GuestGraphicsConverters.makeRectangle2D(hostRectangle);
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout" + ".getPixelBounds(Ljava/awt/font/FontRenderContext;FF)Ljava/awt/Rectangle;")
    public static Rectangle getPixelBounds(Tag tag, TextLayout thisRef, FontRenderContext frc, float x, float y)
    {
        // A null context goes to the backend as null, because toHostFontRenderContext returns null
        // for it.
        Object hostRect = getBackend(tag).getPixelBounds(toHostFontRenderContext(frc), x, y);

        // The host result is converted into a guest java.awt.Rectangle.
        return GuestGraphicsConverters.makeRectangle(hostRect);
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout" + ".isLeftToRight()Z")
    public static boolean isLeftToRight(Tag tag, TextLayout thisRef)
    {
        return getBackend(tag).isLeftToRight();
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout" + ".isVertical()Z")
    public static boolean isVertical(Tag tag, TextLayout thisRef)
    {
        return getBackend(tag).isVertical();
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout" + ".getCharacterCount()I")
    public static int getCharacterCount(Tag tag, TextLayout thisRef)
    {
        return getBackend(tag).getCharacterCount();
    }

    /**
     * Copies the character index and the edge. A guest trailing hit at index 3 becomes a host hit
     * with index 3 and leading false, and toGuestTextHitInfo rebuilds it with
     * TextHitInfo.trailing(3).
     */
    public static Object toHostTextHitInfo(TextHitInfo info)
    {
        if(info == null)
            return null;

        return TextLayoutBackend.newTextHitInfo(info.getCharIndex(), info.isLeadingEdge());
    }

    /**
     * Rebuilds the guest hit through the leading and trailing factories, so the insertion index
     * follows from the index and edge alone.
     */
    public static TextHitInfo toGuestTextHitInfo(Object hostInfo)
    {
        if(hostInfo == null)
            return null;

        if(TextLayoutBackend.isLeadingEdge(hostInfo))
            return TextHitInfo.leading(TextLayoutBackend.getCharIndex(hostInfo));

        return TextHitInfo.trailing(TextLayoutBackend.getCharIndex(hostInfo));
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout" + ".getCaretInfo(Ljava/awt/font/TextHitInfo;Ljava/awt/geom/Rectangle2D;)[F")
    public static float[] getCaretInfo(Tag tag, TextLayout thisRef, TextHitInfo hit, Rectangle2D rec)
    {
        checkTextHit(tag, thisRef, hit);
        return getBackend(tag).getCaretInfo(toHostTextHitInfo(hit), lookupRectangle2D(rec, true));
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout" + ".getCaretInfo(Ljava/awt/font/TextHitInfo;)[F")
    public static float[] getCaretInfo(Tag tag, TextLayout thisRef, TextHitInfo info)
    {
        checkTextHit(tag, thisRef, info);
        return getBackend(tag).getCaretInfo(toHostTextHitInfo(info));
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout" + ".getNextRightHit(Ljava/awt/font/TextHitInfo;)Ljava/awt/font/TextHitInfo;")
    public static TextHitInfo getNextRightHit(Tag tag, TextLayout thisRef, TextHitInfo info)
    {
        checkTextHit(tag, thisRef, info);

        Object hostInfo = getBackend(tag).getNextRightHit(toHostTextHitInfo(info));

        return toGuestTextHitInfo(hostInfo);
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout" + ".getNextRightHit(ILjava/awt/font/TextLayout$CaretPolicy;)Ljava/awt/font/TextHitInfo;")
    public static TextHitInfo getNextRightHit(Tag tag, TextLayout thisRef, int offset, CaretPolicy policy)
    {
        // The offset may range from 0 to the character count inclusive. The policy is only checked
        // for null; the result comes from the offset-only overload.
        if(offset < 0 || offset > getCharacterCount(tag, thisRef))
            throw new IllegalArgumentException("Offset out of bounds in TextLayout.getNextRightHit()");

        if(policy == null)
            throw new IllegalArgumentException("Null CaretPolicy passed to TextLayout.getNextRightHit()");

        return getNextRightHit(tag, thisRef, offset);
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout" + ".getNextRightHit(I)Ljava/awt/font/TextHitInfo;")
    public static TextHitInfo getNextRightHit(Tag tag, TextLayout thisRef, int offset)
    {
        // Offsets go to the backend without a range check in this overload.
        return toGuestTextHitInfo(getBackend(tag).getNextRightHit(offset));
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout" + ".getNextLeftHit(Ljava/awt/font/TextHitInfo;)Ljava/awt/font/TextHitInfo;")
    public static TextHitInfo getNextLeftHit(Tag tag, TextLayout thisRef, TextHitInfo info)
    {
        checkTextHit(tag, thisRef, info);

        Object hostInfo = getBackend(tag).getNextLeftHit(toHostTextHitInfo(info));

        return toGuestTextHitInfo(hostInfo);
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout" + ".getNextLeftHit(ILjava/awt/font/TextLayout$CaretPolicy;)Ljava/awt/font/TextHitInfo;")
    public static TextHitInfo getNextLeftHit(Tag tag, TextLayout thisRef, int offset, CaretPolicy policy)
    {
        // The checks run in the opposite order to getNextRightHit, so a null policy is reported
        // before a bad offset.
        if(policy == null)
            throw new IllegalArgumentException("Null CaretPolicy passed to TextLayout.getNextLeftHit()");

        if(offset < 0 || offset > getCharacterCount(tag, thisRef))
            throw new IllegalArgumentException("Offset out of bounds in TextLayout.getNextLeftHit()");

        return getNextLeftHit(tag, thisRef, offset);
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout" + ".getNextLeftHit(I)Ljava/awt/font/TextHitInfo;")
    public static TextHitInfo getNextLeftHit(Tag tag, TextLayout thisRef, int offset)
    {
        return toGuestTextHitInfo(getBackend(tag).getNextLeftHit(offset));
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout" + ".getVisualOtherHit(Ljava/awt/font/TextHitInfo;)Ljava/awt/font/TextHitInfo;")
    public static TextHitInfo getVisualOtherHit(Tag tag, TextLayout thisRef, TextHitInfo info)
    {
        checkTextHit(tag, thisRef, info);

        Object hostInfo = getBackend(tag).getVisualOtherHit(toHostTextHitInfo(info));

        return toGuestTextHitInfo(hostInfo);
    }

    /**
     * Converts a host shape to a guest shape. On Java 5 and later, a host DelegatingShape is first
     * unwrapped, its inner shape is converted, and the result is wrapped in a new guest
     * DelegatingShape. The inner shape is tested as a Rectangle2D before a Path2D.
     */
    public static Shape toGuestShape(Object hostShape)
    {
        if(hostShape == null)
            return null;

        boolean makeDelegatingShape = false;

        if(getJRE().isJava5Plus() && HostGraphicsConverters.isDelegatingShape(hostShape))
        {
            makeDelegatingShape = true;
            hostShape = HostGraphicsConverters.getDelegatedShape(hostShape);
        }

        Shape guestShape = null;

        if(HostGraphicsConverters.isRectangle2D(hostShape))
            guestShape = makeRectangle2D(hostShape);
        else if(HostGraphicsConverters.isPath2D(hostShape))
            guestShape = makePath2D(hostShape);
        else
        {
            // Any other host shape kind is reported when the self-test is enabled, and null is
            // returned instead of a shape.
            AWT.failIfEnabled("Unknown host shape '" + hostShape.getClass() + "'");
            return null;
        }

        // Wraps the result only when the host shape was unwrapped above, so a plain host shape
        // stays a plain guest shape.
        if(getJRE().isJava5Plus() && makeDelegatingShape)
            guestShape = new DelegatingShape(guestShape);

        return guestShape;
    }

    /**
     * Converts element by element; a null array gives null, and a null element becomes null
     * because toGuestShape returns null for it.
     */
    public static Shape[] toGuestShapes(Object[] hostShapes)
    {
        if(hostShapes == null)
            return null;

        Shape[] shapes = new Shape[hostShapes.length];

        for(int i = 0; i < shapes.length; i++)
            shapes[i] = toGuestShape(hostShapes[i]);

        return shapes;
    }


    @MethodHookFor(override = false, method = "java/awt/font/TextLayout" + ".getCaretShape(Ljava/awt/font/TextHitInfo;Ljava/awt/geom/Rectangle2D;)Ljava/awt/Shape;")
    public static Shape getCaretShape(Tag tag, TextLayout thisRef, TextHitInfo info, Rectangle2D rec)
    {
        checkTextHit(tag, thisRef, info);

        // A null rectangle is checked only after the hit has passed its own check.
        if(rec == null)
            throw new IllegalArgumentException("Null Rectangle2D passed to TextLayout.getCaret()");

        Object hostShape = getBackend(tag).getCaretShape(toHostTextHitInfo(info), lookupRectangle2D(rec, true));

        return toGuestShape(hostShape);
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout" + ".getCaretShape(Ljava/awt/font/TextHitInfo;)Ljava/awt/Shape;")
    public static Shape getCaretShape(Tag tag, TextLayout thisRef, TextHitInfo info)
    {
        checkTextHit(tag, thisRef, info);

        Object hostShape = getBackend(tag).getCaretShape(toHostTextHitInfo(info));

        return toGuestShape(hostShape);
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout" + ".getCharacterLevel(I)B")
    public static byte getCharacterLevel(Tag tag, TextLayout thisRef, int offset)
    {
        return getBackend(tag).getCharacterLevel(offset);
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout" + ".getCaretShapes(ILjava/awt/geom/Rectangle2D;Ljava/awt/font/TextLayout$CaretPolicy;)[Ljava/awt/Shape;")
    public static Shape[] getCaretShapes(Tag tag, TextLayout thisRef, int offset, Rectangle2D rec, CaretPolicy policy)
    {
        if(offset < 0 || offset > getCharacterCount(tag, thisRef))
            throw new IllegalArgumentException("Offset out of bounds in TextLayout.getCaretShapes()");

        if(rec == null)
            throw new IllegalArgumentException("Null Rectangle2D passed to TextLayout.getCaret()");

        // The policy is only checked for null. The call then delegates to the two-argument
        // overload, which checks the offset and rectangle again.
        if(policy == null)
            throw new IllegalArgumentException("Null CaretPolicy passed to TextLayout.getCaretShapes()");

        return getCaretShapes(tag, thisRef, offset, rec);
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout" + ".getCaretShapes(ILjava/awt/geom/Rectangle2D;)[Ljava/awt/Shape;")
    public static Shape[] getCaretShapes(Tag tag, TextLayout thisRef, int offset, Rectangle2D rec)
    {
        if(offset < 0 || offset > getCharacterCount(tag, thisRef))
            throw new IllegalArgumentException("Offset out of bounds in TextLayout.getCaretShapes()");

        if(rec == null)
            throw new IllegalArgumentException("Null Rectangle2D passed to TextLayout.getCaret()");

        // The backend returns an array of host shapes, which is converted in index order.
        Object[] shapes = getBackend(tag).getCaretShapes(offset, lookupRectangle2D(rec, true));

        return toGuestShapes(shapes);
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout" + ".getCaretShapes(I)[Ljava/awt/Shape;")
    public static Shape[] getCaretShapes(Tag tag, TextLayout thisRef, int offset)
    {
        if(offset < 0 || offset > getCharacterCount(tag, thisRef))
            throw new IllegalArgumentException("Offset out of bounds in TextLayout.getCaretShapes()");

        Object[] shapes = getBackend(tag).getCaretShapes(offset);

        return toGuestShapes(shapes);
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout" + ".getLogicalRangesForVisualSelection(Ljava/awt/font/TextHitInfo;Ljava/awt/font/TextHitInfo;)[I")
    public static int[] getLogicalRangesForVisualSelection(Tag tag, TextLayout thisRef, TextHitInfo info1, TextHitInfo info2)
    {
        // Both ends of the selection are checked before either one is converted.
        checkTextHit(tag, thisRef, info1);
        checkTextHit(tag, thisRef, info2);

        return getBackend(tag).getLogicalRangesForVisualSelection(toHostTextHitInfo(info1), toHostTextHitInfo(info2));
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout" + ".getVisualHighlightShape(Ljava/awt/font/TextHitInfo;Ljava/awt/font/TextHitInfo;Ljava/awt/geom/Rectangle2D;)Ljava/awt/Shape;")
    public static Shape getVisualHighlightShape(Tag tag, TextLayout thisRef, TextHitInfo info1, TextHitInfo info2, Rectangle2D rec)
    {
        checkTextHit(tag, thisRef, info1);
        checkTextHit(tag, thisRef, info2);

        if(rec == null)
            throw new IllegalArgumentException("Null Rectangle2D passed to TextLayout.getVisualHighlightShape()");

        Object hostShape = getBackend(tag).getVisualHighlightShape(toHostTextHitInfo(info1), toHostTextHitInfo(info2), lookupRectangle2D(rec, true));

        return toGuestShape(hostShape);
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout" + ".getVisualHighlightShape(Ljava/awt/font/TextHitInfo;Ljava/awt/font/TextHitInfo;)Ljava/awt/Shape;")
    public static Shape getVisualHighlightShape(Tag tag, TextLayout thisRef, TextHitInfo info1, TextHitInfo info2)
    {
        checkTextHit(tag, thisRef, info1);
        checkTextHit(tag, thisRef, info2);

        Object hostShape = getBackend(tag).getVisualHighlightShape(toHostTextHitInfo(info1), toHostTextHitInfo(info2));

        return toGuestShape(hostShape);
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout" + ".getLogicalHighlightShape(IILjava/awt/geom/Rectangle2D;)Ljava/awt/Shape;")
    public static Shape getLogicalHighlightShape(Tag tag, TextLayout thisRef, int start, int limit, Rectangle2D rec)
    {
        // Only the rectangle is checked; start and limit go to the backend as given.
        if(rec == null)
            throw new IllegalArgumentException("Null Rectangle2D passed to TextLayout.getLogicalHighlightShape()");

        Object hostShape = getBackend(tag).getLogicalHighlightShape(start, limit, lookupRectangle2D(rec, true));

        return toGuestShape(hostShape);
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout" + ".getLogicalHighlightShape(II)Ljava/awt/Shape;")
    public static Shape getLogicalHighlightShape(Tag tag, TextLayout thisRef, int start, int limit)
    {
        Object hostShape = getBackend(tag).getLogicalHighlightShape(start, limit);

        return toGuestShape(hostShape);
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout" + ".getBlackBoxBounds(II)Ljava/awt/Shape;")
    public static Shape getBlackBoxBounds(Tag tag, TextLayout thisRef, int start, int limit)
    {
        Object hostShape = getBackend(tag).getBlackBoxBounds(start, limit);

        return toGuestShape(hostShape);
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout" + ".hitTestChar(FFLjava/awt/geom/Rectangle2D;)Ljava/awt/font/TextHitInfo;")
    public static TextHitInfo hitTestChar(Tag tag, TextLayout thisRef, float x, float y, Rectangle2D rec)
    {
        // The rectangle is converted without a null check in this overload.
        Object hostInfo = getBackend(tag).hitTestChar(x, y, lookupRectangle2D(rec, true));

        return toGuestTextHitInfo(hostInfo);
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout" + ".hitTestChar(FF)Ljava/awt/font/TextHitInfo;")
    public static TextHitInfo hitTestChar(Tag tag, TextLayout thisRef, float x, float y)
    {
        Object hostInfo = getBackend(tag).hitTestChar(x, y);

        return toGuestTextHitInfo(hostInfo);
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout" + ".hashCode()I")
    public static int hashCode(Tag tag, TextLayout thisRef)
    {
        // hashCode and the equals hooks both defer to the backend, so two guest layouts are equal
        // exactly when their backends are.
        return getBackend(tag).hashCode();
    }

    @MethodHookFor(override = true, method = "java/awt/font/TextLayout" + ".equals(Ljava/lang/Object;)Z")
    public static boolean equals(Tag tag, TextLayout thisRef, Object obj)
    {
        // A null or non-TextLayout argument fails the instanceof test and gives false.
        if(obj instanceof TextLayout)
            return getBackend(tag).equals(getBackend(getTag(obj)));

        return false;
    }

    @MethodHookFor(override = true, method = "java/awt/font/TextLayout" + ".equals(Ljava/awt/font/TextLayout;)Z")
    public static boolean equals(Tag tag, TextLayout thisRef, TextLayout other)
    {
        // Sends the typed overload through the Object version, so a null other layout also gives
        // false.
        return equals(tag, thisRef, (Object) other);
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout" + ".toString()Ljava/lang/String;")
    public static String toString(Tag tag, TextLayout thisRef)
    {
        return getBackend(tag).toString();
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout" + ".draw(Ljava/awt/Graphics2D;FF)V")
    public static void draw(Tag tag, TextLayout thisRef, Graphics2D g, float x, float y)
    {
        if(g == null)
            throw new IllegalArgumentException("Null Graphics2D passed to TextLayout.draw()");

        // For this layer's own Graphics2DHandle, the layout is drawn straight into that handle's
        // backend; any other Graphics2D is handed to the backend to draw on through the guest
        // graphics object.
        if(g instanceof Graphics2DHandle)
            getBackend(tag).drawDirectToBackend(((Graphics2DHandle) g).__attached_backend, x, y);
        else
            getBackend(tag).drawToUnknownGraphics(g, x, y);
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout" + ".getOutline(Ljava/awt/geom/AffineTransform;)Ljava/awt/Shape;")
    public static Shape getOutline(Tag tag, TextLayout thisRef, AffineTransform transform)
    {
        TextLayoutBackend backend = getBackend(tag);
        Object hostTransform = null;

        // A null transform is passed to the backend as null rather than being converted.
        if(transform != null)
        {
            hostTransform = lookupAffineTransform(transform, true).valueRef;
        }

        Object hostShape = backend.getOutline(hostTransform);

        // The host outline is copied into a new guest GeneralPath.
        return GuestGraphicsConverters.updateGeneralPath(new GeneralPath(), hostShape);
    }

    @MethodHookFor(override = false, method = "java/awt/font/TextLayout" + ".hitToPoint(Ljava/awt/font/TextHitInfo;Ljava/awt/geom/Point2D;)V")
    public static void hitToPoint(Tag tag, TextLayout thisRef, TextHitInfo info, Point2D p)
    {
        checkTextHit(tag, thisRef, info);

        // The guest point is converted to a host point, which the backend fills in.
        Pair pointPair = GuestGraphicsConverters.lookupPoint2D(p, true);

        getBackend(tag).hitToPoint(toHostTextHitInfo(info), pointPair.valueRef);

        // Copies the host result back into the caller's point, since the method returns its result
        // through p.
        GuestGraphicsConverters.updatePoint2D(p, pointPair.valueRef);
    }
}
