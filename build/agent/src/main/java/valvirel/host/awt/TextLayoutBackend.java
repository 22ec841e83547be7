/*
 * Gives guest code access to host text layout: a static part builds attributed strings, font
 * render contexts and hit infos, and an instance part wraps one host TextLayout and forwards
 * measurement, caret, hit-testing and highlighting calls to it. Host objects cross the boundary
 * typed as Object and are cast back here, so a wrong type fails with ClassCastException at the
 * call. Text attributes travel by name and are mapped back to the JDK constants through a table
 * filled when the class loads. Results that are layouts come back wrapped in new backends; other
 * results are returned as raw host objects.
 */
package valvirel.host.awt;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.font.FontRenderContext;
import java.awt.font.GraphicAttribute;
import java.awt.font.LayoutPath;
import java.awt.font.NumericShaper;
import java.awt.font.TextAttribute;
import java.awt.font.TextHitInfo;
import java.awt.font.TextLayout;
import java.awt.font.TransformAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.HashMap;

import valvirel.core.cache.Pair;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.VMLog;
import valvirel.core.utils.MethodAccess;

@SuppressWarnings({"UnusedDeclaration"})
public final class TextLayoutBackend
{
    // Maps each attribute's toString() text to its constant; TextAttribute inherits
    // Attribute.toString, so FAMILY is keyed as "java.awt.font.TextAttribute(family)" and guest
    // names must use that form.
    private static final HashMap<String, TextAttribute> TEXT_ATTRIBUTES = new HashMap<String, TextAttribute>();
    static
    {
        try
        {
            Field[] fields = TextAttribute.class.getDeclaredFields();
            for(Field field : fields)
            {
                // Only public static fields of type TextAttribute are taken, which skips the
                // class's private static bookkeeping fields and its instance fields.
                if(Modifier.isStatic(field.getModifiers()) && Modifier.isPublic(field.getModifiers()))
                {
                    if(field.getType() == TextAttribute.class)
                    {
                        TextAttribute attr = (TextAttribute) field.get(null); // valid if field is public static
                        TEXT_ATTRIBUTES.put(attr.toString(), attr);
                    }
                }
            }
        }
        catch (Exception failed)
        {
            VMLog.__assert(false, failed);
            // Any reflection failure aborts class initialisation, so the class cannot be used at
            // all without a complete attribute table.
            throw new InternalError(failed.getMessage());
        }
    }

    public static Object getAttributedCharacterIterator(Object hostString)
    {
        // Anything other than a host AttributedString, including null, yields null; the self-test
        // is told about it only when it is enabled.
        if (hostString instanceof AttributedString)
        {
            return ((AttributedString)hostString).getIterator();
        }
        else
        {
            if(BuiltInSelfTest.AWT.isEnabled())
            {
                BuiltInSelfTest.AWT.fail("AttributedString type is invalid '" + hostString + "'");
            }
            return null;
        }
    }

    public static Object newTextHitInfo(int index, boolean edge)
    {
        // true selects the leading edge: index 3 with edge true gives the leading edge of
        // character 3, with edge false its trailing edge.
        if(edge)
        {
            return TextHitInfo.leading(index);
        }
        else
        {
            return TextHitInfo.trailing(index);
        }
    }

    public static boolean isLeadingEdge(Object hostInfo)
    {
        return ((TextHitInfo)hostInfo).isLeadingEdge();
    }

    public static int getCharIndex(Object hostInfo)
    {
        return ((TextHitInfo)hostInfo).getCharIndex();
    }

    // Returns null for a name that is not in the table, for instance one not built from a
    // TextAttribute constant's toString().
    public static TextAttribute toTextAttribute(String attrString)
    {
        return TEXT_ATTRIBUTES.get(attrString);
    }

    private static void checkAttributeValueForBIST(TextAttribute attr, Object value)
    {
        if(value == null)
        {
            return;
        }

        if(attr == TextAttribute.FAMILY)
        {
            checkTypeForBIST(attr, value, String.class);
        }
        else if(attr == TextAttribute.WEIGHT ||
                attr == TextAttribute.WIDTH ||
                attr == TextAttribute.POSTURE ||
                attr == TextAttribute.SIZE ||
                attr == TextAttribute.JUSTIFICATION ||
                attr == TextAttribute.TRACKING)
        {
            checkTypeForBIST(attr, value, Number.class);
        }
        else if(attr == TextAttribute.TRANSFORM)
        {
            checkTypeForBIST(attr, value, TransformAttribute.class);
        }
        else if(attr == TextAttribute.SUPERSCRIPT ||
                attr == TextAttribute.UNDERLINE ||
                attr == TextAttribute.BIDI_EMBEDDING ||
                attr == TextAttribute.INPUT_METHOD_UNDERLINE ||
                attr == TextAttribute.KERNING ||
                attr == TextAttribute.LIGATURES)
        {
            checkTypeForBIST(attr, value, Integer.class);
        }
        else if(attr == TextAttribute.FONT)
        {
            checkTypeForBIST(attr, value, Font.class);
        }
        else if(attr == TextAttribute.CHAR_REPLACEMENT)
        {
            checkTypeForBIST(attr, value, GraphicAttribute.class);
        }
        else if(attr == TextAttribute.FOREGROUND ||
                attr == TextAttribute.BACKGROUND)
        {
            checkTypeForBIST(attr, value, Paint.class);
        }
        else if(attr == TextAttribute.STRIKETHROUGH ||
                attr == TextAttribute.RUN_DIRECTION ||
                attr == TextAttribute.SWAP_COLORS)
        {
            checkTypeForBIST(attr, value, Boolean.class);
        }
        else if(attr == TextAttribute.INPUT_METHOD_HIGHLIGHT)
        {
            VMLog.__assert(false, "not done yet");
        }
        else if(attr == TextAttribute.NUMERIC_SHAPING)
        {
            checkTypeForBIST(attr, value, NumericShaper.class);
        }
        else
        {
            VMLog.__assert(false, "Unsupported text attribute");
        }
    }

    private static void checkTypeForBIST(TextAttribute attr, Object value, Class type)
    {
        if(value != null && !type.isAssignableFrom(value.getClass()))
        {
            VMLog.__assert(false, "Unsupported text attribute");
        }
    }

    // Reflective handles used because TextLayout does not make these methods publicly callable:
    // clone() comes from Object and handleJustify is internal to TextLayout.
    private static MethodAccess cloneAccess;
    private static MethodAccess handleJustifyAccess;

    static
    {
        cloneAccess = new MethodAccess("java/lang/Object.clone()Ljava/lang/Object;");
        handleJustifyAccess = new MethodAccess("java/awt/font/TextLayout.handleJustify(F)V");
    }

    // The one host layout every instance method reads; it is final, so a backend never switches
    // layouts.
    private final TextLayout hostLayout;

    public TextLayoutBackend(TextLayout layout)
    {
        hostLayout = layout;
    }

    public static Object newAttributedString(String text)
    {
        return new AttributedString(text);
    }

    public static void addAttribute(Object hostAttributedString, int attrStart, int attrEnd, String attrString, Object hostValue)
    {
        TextAttribute attr = toTextAttribute(attrString);
        // Names the table does not know are dropped silently; for known ones AttributedString
        // still throws IllegalArgumentException when the range is empty or lies outside the text.
        if(attr != null)
        {
            ((AttributedString)hostAttributedString).addAttribute(attr, hostValue, attrStart, attrEnd);
        }
    }

    public static Object newFontRenderContext(Object hostTransform, boolean antiAliased, boolean useFractions)
    {
        return new FontRenderContext((AffineTransform)hostTransform, antiAliased, useFractions);
    }

    public static TextLayoutBackend newInstance(String string, Object hostFont, Object hostFRC)
    {
        TextLayout hostLayout = new TextLayout(string, (Font)hostFont, (FontRenderContext)hostFRC);
        return new TextLayoutBackend(hostLayout);
    }

    public static TextLayoutBackend newInstance(Object hostAttributedString, Object hostFRC)
    {
        AttributedString string = (AttributedString)hostAttributedString;
        AttributedCharacterIterator iterator = string.getIterator();
        // The layout is built from a fresh iterator over the whole string, so attributes added
        // before this call are included.
        TextLayout hostLayout = new TextLayout(iterator, (FontRenderContext)hostFRC);
        return new TextLayoutBackend(hostLayout);
    }

    public static TextLayoutBackend newInstance(String string, Object attributes, Pair transformPair, boolean antiAliased, boolean usesFractions)
    {
        VMLog.__assert(false, "not done yet");
        return null;
    }

    public Object getOutline(Object hostTransform)
    {
        return hostLayout.getOutline((AffineTransform)hostTransform);
    }

    // Keeps null results null instead of wrapping them, so callers test the backend itself for
    // null.
    private static TextLayoutBackend newBackend(TextLayout out)
    {
        if(out == null)
        {
            return null;
        }
        else
        {
            return new TextLayoutBackend(out);
        }
    }

    public TextLayoutBackend makeClone()
    {
        // Object.clone is called reflectively on the host layout, and the copy gets its own
        // backend, so the two backends are not equal by reference.
        TextLayout newImpl = (TextLayout)cloneAccess.invoke(hostLayout);
        return newBackend(newImpl);
    }

    public TextLayoutBackend getJustifiedLayout(float width)
    {
        TextLayout result = hostLayout.getJustifiedLayout(width);
        return newBackend(result);
    }

    public void handleJustify(float width)
    {
        // The width is boxed into a Float for the reflective call; it justifies this backend's own
        // layout instead of returning a new one as getJustifiedLayout does.
        handleJustifyAccess.invoke(hostLayout, new Float(width));
    }

    public byte getBaseline()
    {
        return hostLayout.getBaseline();
    }

    public float[] getBaselineOffsets()
    {
        return hostLayout.getBaselineOffsets();
    }

    public float getAdvance()
    {
        return hostLayout.getAdvance();
    }

    public float getVisibleAdvance()
    {
        return hostLayout.getVisibleAdvance();
    }

    public float getAscent()
    {
        return hostLayout.getAscent();
    }

    public float getDescent()
    {
        return hostLayout.getDescent();
    }

    public float getLeading()
    {
        return hostLayout.getLeading();
    }

    public Object getBounds()
    {
        return hostLayout.getBounds();
    }

    public Object getPixelBounds(Object frc, float x, float y)
    {
        FontRenderContext hostFrc = (FontRenderContext)frc;
        // The pixel bounds use the given render context, which may differ from the one the layout
        // was built with.
        return hostLayout.getPixelBounds(hostFrc, x, y);
    }

    public boolean isLeftToRight()
    {
        return hostLayout.isLeftToRight();
    }

    public boolean isVertical()
    {
        return hostLayout.isVertical();
    }

    public int getCharacterCount()
    {
        return hostLayout.getCharacterCount();
    }

    public float[] getCaretInfo(Object hostInfo, Pair rectangle2d)
    {
        // The overloads that take a Pair read the bounds rectangle from its valueRef field and
        // cast it to Rectangle2D; a null pair fails with NullPointerException before the layout is
        // called.
        return hostLayout.getCaretInfo((TextHitInfo)hostInfo, (Rectangle2D)rectangle2d.valueRef);
    }

    public float[] getCaretInfo(Object hostInfo)
    {
        return hostLayout.getCaretInfo((TextHitInfo) hostInfo);
    }

    public Object getNextRightHit(Object hostInfo)
    {
        return hostLayout.getNextRightHit((TextHitInfo)hostInfo);
    }

    public Object getNextRightHit(int charIndex)
    {
        return hostLayout.getNextRightHit(charIndex);
    }

    public Object getNextLeftHit(Object hostInfo)
    {
        return hostLayout.getNextLeftHit((TextHitInfo)hostInfo);
    }

    public Object getNextLeftHit(int charIndex)
    {
        return hostLayout.getNextLeftHit(charIndex);
    }

    public Object getVisualOtherHit(Object info)
    {
        return hostLayout.getVisualOtherHit((TextHitInfo)info);
    }

    public Object getCaretShape(Object info, Pair rectangle2d)
    {
        return hostLayout.getCaretShape((TextHitInfo)info, (Rectangle2D)rectangle2d.valueRef);
    }

    public Object getCaretShape(Object info)
    {
        return hostLayout.getCaretShape((TextHitInfo)info);
    }

    public byte getCharacterLevel(int charIndex)
    {
        return hostLayout.getCharacterLevel(charIndex);
    }

    public Object[] getCaretShapes(int charIndex, Pair rectangle2D)
    {
        return hostLayout.getCaretShapes(charIndex, (Rectangle2D)rectangle2D.valueRef);
    }

    public Object[] getCaretShapes(int charIndex)
    {
        Object result[] = hostLayout.getCaretShapes(charIndex);
        return result;
    }

    public int[] getLogicalRangesForVisualSelection(Object info1, Object info2)
    {
        return hostLayout.getLogicalRangesForVisualSelection((TextHitInfo)info1, (TextHitInfo)info2);
    }

    public Object getVisualHighlightShape(Object info1, Object info2, Pair rectangle2d)
    {
        return hostLayout.getVisualHighlightShape((TextHitInfo)info1, (TextHitInfo)info2, (Rectangle2D)rectangle2d.valueRef);
    }

    public Object getVisualHighlightShape(Object info1, Object info2)
    {
        return hostLayout.getVisualHighlightShape((TextHitInfo)info1, (TextHitInfo)info2);
    }

    public Object getLogicalHighlightShape(int startIndex, int endIndex, Pair rectangle2d)
    {
        return hostLayout.getLogicalHighlightShape(startIndex, endIndex, (Rectangle2D)rectangle2d.valueRef);
    }

    public Object getLogicalHighlightShape(int startIndex, int endIndex)
    {
        return hostLayout.getLogicalHighlightShape(startIndex, endIndex);
    }

    public Object getBlackBoxBounds(int startIndex, int endIndex)
    {
        return hostLayout.getBlackBoxBounds(startIndex, endIndex);
    }

    public Object hitTestChar(float x, float y, Pair rectangle2d)
    {
        return hostLayout.hitTestChar(x, y, (Rectangle2D)rectangle2d.valueRef);
    }

    public Object hitTestChar(float x, float y)
    {
        return hostLayout.hitTestChar(x, y);
    }

    @Override
    public int hashCode()
    {
        // Uses the host layout's hash so that backends equal by their layouts hash the same.
        return hostLayout.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        // Two backends are equal when their host layouts are equal; any other object, including a
        // raw TextLayout, is compared against the host layout directly.
        if(obj instanceof TextLayoutBackend)
        {
            return hostLayout.equals(((TextLayoutBackend)obj).hostLayout);
        }
        else
        {
            return hostLayout.equals(obj);
        }
    }

    public boolean equals(TextLayoutBackend other)
    {
        // Typed overload that returns false for null instead of forwarding it to the host layout.
        if(other != null)
        {
            return hostLayout.equals(other.hostLayout);
        }
        return false;
    }

    @Override
    public String toString()
    {
        return hostLayout.toString();
    }

    public void drawDirectToBackend(Graphics2DBackend backend, float x, float y)
    {
        // Draws into the host Graphics2D that the backend holds, at baseline origin (x, y).
        hostLayout.draw((Graphics2D)backend.getHostGraphics2D(), x, y);
    }

    public void drawToUnknownGraphics(Object guestGraphics2D, float x, float y)
    {
        VMLog.__assert(false, "graphics type not support yet=" + guestGraphics2D.getClass());
        BuiltInSelfTest.AWT.failIfEnabled("Graphics type not supported yet=" + guestGraphics2D.getClass());
    }

    public static boolean pointToPath(Object layoutPath, Object point, Object location)
    {
        // Static helpers that work on a host LayoutPath obtained from getLayoutPath; the point
        // arguments are host Point2D objects, and the results are written into the last one.
        return ((LayoutPath)layoutPath).pointToPath((Point2D)point, (Point2D)location);
    }

    public static void pathToPoint(Object layoutPath, Object location, boolean preceding, Object point)
    {
        ((LayoutPath)layoutPath).pathToPoint((Point2D)location, preceding, (Point2D)point);
    }

    public Object getLayoutPath()
    {
        LayoutPath hostPath = hostLayout.getLayoutPath();
        return hostPath;
    }

    public void hitToPoint(Object info, Object point2D)
    {
        hostLayout.hitToPoint((TextHitInfo)info, (Point2D)point2D);
    }

    private static MethodAccess ensureCache;

    public void ensureCache()
    {
        // resolved lazily; the host method may not exist on every JDK
        if(ensureCache == null)
        {
            ensureCache = new MethodAccess(BuiltInSelfTest.AWT, "java/awt/font/TextLayout.ensureCache()V");
        }
        if(ensureCache.isSupported())
        {
            ensureCache.invoke(hostLayout);
        }
    }
}
