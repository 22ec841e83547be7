/*
 * Hooks annotated for java.awt.Font methods, which answer each call from a host-side
 * FontBackendJava4 kept in the font's Tag.reference. The backend is stored by the constructor exit
 * hooks, or built lazily from the font's private name, style and size fields when a tag has none.
 * Fonts produced by derive, create and decode hooks are built as ordinary guest Fonts, and their
 * tag is then overwritten with the backend that produced them. Attribute maps go to the host as
 * Object[][] name/value rows and come back through a TextAttribute table built by reflection. Line
 * metrics are constructor-less Font$FontLineMetrics objects whose tag holds the host metrics read
 * by the getter hooks at the end.
 */
package valvirel.handle.awt;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.AttributedCharacterIterator;
import java.text.CharacterIterator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import valvirel.core.cache.Pair;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.VMLog;
import valvirel.core.recompiler.ExitHookFor;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.ArraysUtils;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.UnsafeUtils;
import valvirel.handle.lang.ClassHandle;
import valvirel.host.awt.font.FontBackendJava4;

/**
 * The only instance method is the lookupFont override; all hooks are static and receive the guest
 * Tag of the object they act on.
 */
final public class FontHooksJava4 extends LookupFontJava4
{
	/**
	 * Read the guest Font's own private fields; used only when a tag has no backend yet and one
	 * must be built from them.
	 */
	private static final FieldAccess NAME = new FieldAccess("java/awt/Font.name");
	private static final FieldAccess STYLE = new FieldAccess("java/awt/Font.style");
	private static final FieldAccess SIZE = new FieldAccess("java/awt/Font.size");


	/**
	 * One instance is built while the class initializes and is kept in no field here, so it only
	 * takes effect through the superclass constructor.
	 */
	static
	{
		new FontHooksJava4();
	}


	/**
	 * Pairs the guest font with the backend's host font, creating and caching the backend first if
	 * the tag has none.
	 */
	@Override
	public Pair lookupFont(Font font)
	{
		return new Pair(font, getBackend(font).getHostFont());
	}


	static FontBackendJava4 getBackend(Font font)
	{
		return getBackend(TagAccessor.getTag(font), font);
	}


	/**
	 * The backend is built at most once per tag while the tag keeps it: the first call stores it
	 * in tag.reference and later calls reuse it. A Font whose constructor exit hook never ran, for
	 * example one named "Dialog" with style 1 and size 12 set only in its fields, gets a backend
	 * built from exactly those three values.
	 */
	private static FontBackendJava4 getBackend(Tag tag, Font font)
	{
		FontBackendJava4 backend = (FontBackendJava4) tag.reference;

		if(backend == null)
		{
			backend = FontBackendJava4.newFont(NAME.getString(font), STYLE.getInt(font), SIZE.getInt(font));

			tag.reference = backend;
		}

		return backend;
	}
	

	/**
	 * The body is empty, so a call to the guest initializeFont does no work.
	 */
	@MethodHookFor(override = false, method = "java/awt/Font.initializeFont(Ljava/util/Hashtable;)V")
	public static void initializeFont(Tag tag, Object thisRef, Object hashTable)
	{
		// font state is kept in the backend, so the guest initialization is skipped
	}


	/**
	 * Runs after the guest constructor returns and replaces whatever the tag held, so the new font
	 * always starts with a fresh backend for its name, style and size.
	 */
	@ExitHookFor(method = "java/awt/Font.<init>(Ljava/lang/String;II)V")
	public static void init(Tag tag, Font font, String name, int style, int size)
	{
		FontBackendJava4 backend = FontBackendJava4.newFont(name, style, size);

		tag.reference = backend;
	}


	/**
	 * Turns a guest attribute map into one [key, value] row per entry; a null map gives null and
	 * an empty map gives a zero-length array. Attribute keys become their toString() name and
	 * their values pass through TextLayoutHooks.toHostAttributeValue, while other keys and their
	 * values are kept unchanged. A map with two entries yields a 2x2 array in the map's iteration
	 * order.
	 */
	private static Object[][] fromMap(Map map)
	{
		Object[][] raw = null;

		if(map != null)
		{
			raw = new Object[map.size()][2];

			Iterator iterator = map.keySet().iterator();

			for(int index = 0; iterator.hasNext(); index++)
			{
				Object attr = iterator.next();
				Object value = map.get(attr);

				if(attr instanceof AttributedCharacterIterator.Attribute)
				{
					value = TextLayoutHooks.toHostAttributeValue((AttributedCharacterIterator.Attribute) attr, value);

					attr = attr.toString();
				}

				raw[index][0] = attr;
				raw[index][1] = value;
			}
		}

		return raw;
	}


	/**
	 * Same replacement as the name/style/size constructor hook, but the backend is built from the
	 * converted attribute rows.
	 */
	@ExitHookFor(method = "java/awt/Font.<init>(Ljava/util/Map;)V")
	public static void init(Tag tag, Font font, Map attributes)
	{
		FontBackendJava4 backend = FontBackendJava4.newFont(fromMap(attributes));

		tag.reference = backend;
	}


	@MethodHookFor(method = "java/awt/Font.getItalicAngle()F")
	public static float getItalicAngle(Tag tag, Font font)
	{
		return getBackend(tag, font).getItalicAngle();
	}


	@MethodHookFor(method = "java/awt/Font.getSize2D()F")
	public static float getSize2D(Tag tag, Font font)
	{
		return getBackend(tag, font).getSize2D();
	}


	@MethodHookFor(method = "java/awt/Font.getMissingGlyphCode()I")
	public static int getMissingGlyphCode(Tag tag, Font font)
	{
		return getBackend(tag, font).getMissingGlyphCode();
	}


	@MethodHookFor(method = "java/awt/Font.getNumGlyphs()I")
	public static int getNumGlyphs(Tag tag, Font font)
	{
		return getBackend(tag, font).getNumGlyphs();
	}


	@MethodHookFor(method = "java/awt/Font.getSize()I")
	public static int getSize(Tag tag, Font font)
	{
		return getBackend(tag, font).getSize();
	}


	@MethodHookFor(method = "java/awt/Font.getStyle()I")
	public static int getStyle(Tag tag, Font font)
	{
		return getBackend(tag, font).getStyle();
	}


	/**
	 * The hash code comes from the backend, matching equalsImpl below, which also compares
	 * backends.
	 */
	@MethodHookFor(method = "java/awt/Font.hashCode()I")
	public static int hashCodeImpl(Tag tag, Font font)
	{
		return getBackend(tag, font).hashCodeImpl();
	}


	/**
	 * The body is empty; the backend is left in the tag and nothing is freed here.
	 */
	@MethodHookFor(method = "java/awt/Font.finalize()V")
	public static void finalize(Tag tag, Font font)
	{
		// nothing to release on the guest side
	}


	@MethodHookFor(method = "java/awt/Font.hasUniformLineMetrics()Z")
	public static boolean hasUniformLineMetrics(Tag tag, Font font)
	{
		return getBackend(tag, font).hasUniformLineMetrics();
	}


	@MethodHookFor(method = "java/awt/Font.isBold()Z")
	public static boolean isBold(Tag tag, Font font)
	{
		return getBackend(tag, font).isBold();
	}


	@MethodHookFor(method = "java/awt/Font.isItalic()Z")
	public static boolean isItalic(Tag tag, Font font)
	{
		return getBackend(tag, font).isItalic();
	}


	@MethodHookFor(method = "java/awt/Font.isPlain()Z")
	public static boolean isPlain(Tag tag, Font font)
	{
		return getBackend(tag, font).isPlain();
	}


	@MethodHookFor(method = "java/awt/Font.isTransformed()Z")
	public static boolean isTransformed(Tag tag, Font font)
	{
		return getBackend(tag, font).isTransformed();
	}


	@MethodHookFor(method = "java/awt/Font.getBaselineFor(C)B")
	public static byte getBaselineFor(Tag tag, Font font, char c)
	{
		return getBackend(tag, font).getBaselineFor(c);
	}


	@MethodHookFor(method = "java/awt/Font.canDisplay(C)Z")
	public static boolean canDisplay(Tag tag, Font font, char c)
	{
		return getBackend(tag, font).canDisplay(c);
	}


	/**
	 * Indices are passed through unchanged, so the result uses the caller's array positions.
	 */
	@MethodHookFor(method = "java/awt/Font.canDisplayUpTo([CII)I")
	public static int canDisplayUpTo(Tag tag, Font font, char chars[], int begin, int end)
	{
		return getBackend(tag, font).canDisplayUpTo(chars, begin, end);
	}


	/**
	 * Every derive, create and decode hook follows this order: build the backend, construct a
	 * guest Font from its name, style and integer size, then overwrite that Font's tag.
	 * Construction runs the exit hook, which stores a fresh backend; the overwrite must come
	 * afterwards or the derived backend would be lost. For deriveFont(14.5f) the guest Font gets
	 * size 14 from getSize(), while the fractional size stays only in the derived backend that
	 * getSize2D reads.
	 */
	@MethodHookFor(method = "java/awt/Font.deriveFont(F)Ljava/awt/Font;")
	public static Font deriveFont(Tag tag, Font font, float size)
	{
		FontBackendJava4 backend = getBackend(tag, font).deriveFont(size);
		if(backend == null) return null;
		Font newFont = new Font(backend.getName(), backend.getStyle(), backend.getSize());

		TagAccessor.getTag(newFont).reference = backend;

		return newFont;
	}


	@MethodHookFor(method = "java/awt/Font.deriveFont(I)Ljava/awt/Font;")
	public static Font deriveFont(Tag tag, Font font, int style)
	{
		FontBackendJava4 backend = getBackend(tag, font).deriveFont(style);
		if(backend == null) return null;
		Font newFont = new Font(backend.getName(), backend.getStyle(), backend.getSize());

		TagAccessor.getTag(newFont).reference = backend;

		return newFont;
	}


	@MethodHookFor(method = "java/awt/Font.deriveFont(IF)Ljava/awt/Font;")
	public static Font deriveFont(Tag tag, Font font, int style, float size)
	{
		FontBackendJava4 backend = getBackend(tag, font).deriveFont(style, size);
		if(backend == null) return null;
		Font newFont = new Font(backend.getName(), backend.getStyle(), backend.getSize());

		TagAccessor.getTag(newFont).reference = backend;

		return newFont;
	}


	/**
	 * The host transform object is rebuilt as a guest AffineTransform on each call.
	 */
	@MethodHookFor(method = "java/awt/Font.getTransform()Ljava/awt/geom/AffineTransform;")
	public static AffineTransform getTransform(Tag tag, Font font)
	{
		Object hostTransform = getBackend(tag, font).getTransform();

		return GuestGraphicsConverters.makeAffineTransform(hostTransform);
	}


	/**
	 * Only the other font's existing backend is read; none is created for it, so a Font whose tag
	 * is still empty compares unequal even when its fields match. Null or non-Font arguments
	 * return false.
	 */
	@MethodHookFor(method = "java/awt/Font.equals(Ljava/lang/Object;)Z")
	public static boolean equalsImpl(Tag tag, Font font, Object other)
	{
		if(other instanceof Font)
		{
			FontBackendJava4 backend = (FontBackendJava4) TagAccessor.getTag(other).reference;

			if(backend != null)
			{
				return getBackend(tag, font).equalsImpl(backend);
			}
		}

		return false;
	}


	@MethodHookFor(method = "java/awt/Font.getFamily()Ljava/lang/String;")
	public static String getFamily(Tag tag, Font font)
	{
		return getBackend(tag, font).getFamily();
	}


	/**
	 * Gives the same answer as getFamily.
	 */
	@MethodHookFor(method = "java/awt/Font.getFamily_NoClientCode()Ljava/lang/String;")
	public static String getFamily_NoClientCode(Tag tag, Font font)
	{
		return getFamily(tag, font);
	}


	@MethodHookFor(method = "java/awt/Font.getFontName()Ljava/lang/String;")
	public static String getFontName(Tag tag, Font font)
	{
		return getBackend(tag, font).getFontName();
	}


	@MethodHookFor(method = "java/awt/Font.getName()Ljava/lang/String;")
	public static String getName(Tag tag, Font font)
	{
		return getBackend(tag, font).getName();
	}


	@MethodHookFor(method = "java/awt/Font.getPSName()Ljava/lang/String;")
	public static String getPSName(Tag tag, Font font)
	{
		return getBackend(tag, font).getPSName();
	}


	@MethodHookFor(method = "java/awt/Font.toString()Ljava/lang/String;")
	public static String toStringImpl(Tag tag, Font font)
	{
		return getBackend(tag, font).toStringImpl();
	}


	@MethodHookFor(method = "java/awt/Font.canDisplayUpTo(Ljava/lang/String;)I")
	public static int canDisplayUpTo(Tag tag, Font font, String text)
	{
		return getBackend(tag, font).canDisplayUpTo(text);
	}


	/**
	 * Built once on first use by initAttributeSingletons and shared by all fonts.
	 */
	private static AttributedCharacterIterator.Attribute attributeSingletons[];


	/**
	 * Host attribute names are matched by toString() against the static fields declared in
	 * AttributedCharacterIterator.Attribute and TextAttribute. Names with no match are dropped, and the array is
	 * trimmed to the matches. Example: 3 names with 2 matches give an array of length 2.
	 */
	@MethodHookFor(method = "java/awt/Font.getAvailableAttributes()[Ljava/text/AttributedCharacterIterator$Attribute;")
	public static AttributedCharacterIterator.Attribute[] getAvailableAttributes(Tag tag, Font font)
	{
		String attrNames[] = getBackend(tag, font).getAvailableAttributes();

		if(attrNames == null)
		{
			return null;
		}

		// The cache must be filled before the matching loop, which reads its length.
		if(attributeSingletons == null) initAttributeSingletons();

		AttributedCharacterIterator.Attribute attrs[] = new AttributedCharacterIterator.Attribute[attrNames.length];

		int kept = 0;

		for(int i = 0; i < attrNames.length; i++)
		{
			String name = attrNames[i];

			// Linear scan per name; the break keeps only the first match, so a name appearing
			// twice among the singletons is added once per occurrence in attrNames, not twice.
			for(int j = 0; j < attributeSingletons.length; j++)
			{
				AttributedCharacterIterator.Attribute attr = attributeSingletons[j];

				if(name.equals(attr.toString()))
				{
					attrs[kept++] = attr;

					break;
				}
			}
		}

		// Unmatched names leave trailing nulls, so the array is cut to the matched count, keeping
		// the host's order.
		if(kept < attrs.length)
		{
			attrs = ArraysUtils.copyOf(attrs, kept);
		}

		return attrs;
	}


	/**
	 * Collects the public static fields typed as AttributedCharacterIterator.Attribute in that
	 * class, such as LANGUAGE and READING, then adds every TextAttribute constant. A field whose
	 * read throws is skipped silently and the rest are still kept.
	 */
	private static void initAttributeSingletons()
	{
		ArrayList singletons = new ArrayList();

		Field fields[] = AttributedCharacterIterator.Attribute.class.getDeclaredFields();

		for(Field field : fields)
		{
			if(Modifier.isStatic(field.getModifiers())
			&& Modifier.isPublic(field.getModifiers())
			&& field.getType() == AttributedCharacterIterator.Attribute.class)
			{
				try
				{
					field.setAccessible(true);

					singletons.add(field.get(null));
				}
				catch(Throwable ignored)
				{

				}
			}
		}

		// The TextAttribute constants are the ones getAttributes already collects.
		if(TEXT_ATTRIBUTES == null) initTextAttributes();

		// The TextAttribute entries follow HashMap iteration order, which is unspecified.
		singletons.addAll(TEXT_ATTRIBUTES.values());

		attributeSingletons = (AttributedCharacterIterator.Attribute[]) singletons.toArray(new AttributedCharacterIterator.Attribute[0]);
	}


	/**
	 * Copies the iterator's full range into a zero-based array, shifts begin and end down by the
	 * iterator's begin index, and shifts the result back up unless it is negative. With an
	 * iterator over 5..10, begin 6 and end 9 become 1 and 4; a backend answer of 2 becomes 7.
	 * Walking with first() and next() leaves the iterator at its end index.
	 */
	@MethodHookFor(method = "java/awt/Font.canDisplayUpTo(Ljava/text/CharacterIterator;II)I")
	public static int canDisplayUpTo(Tag tag, Font font, CharacterIterator text, int begin, int end)
	{
		int start = text.getBeginIndex();
		int limit = text.getEndIndex();

		int len = limit - start;
		char chars[] = new char[len];

		for(int n = 0, c = text.first(); c != CharacterIterator.DONE; c = text.next())
		{
			chars[n++] = (char) c;
		}

		int index = getBackend(tag, font).canDisplayUpTo(chars, begin - start, end - start);

		return index < 0 ? index : index + start;
	}


	/**
	 * Maps each TextAttribute's toString() name to the constant; published only after it is fully
	 * built, and volatile so other threads see the complete map.
	 */
	private static volatile HashMap<String, TextAttribute> TEXT_ATTRIBUTES;

	/**
	 * Host rows are [name, value]; names with no TextAttribute and values that fail
	 * toGuestAttributeValue are dropped. Three rows where one name is unknown and one value has
	 * the wrong type yield a map with one entry.
	 */
	@MethodHookFor(method = "java/awt/Font.getAttributes()Ljava/util/Map;")
	public static Map getAttributes(Tag tag, Font font)
	{
		Object rawMap[][] = getBackend(tag, font).getAttributes();

		if(rawMap == null)
		{
			return null;
		}

		if(TEXT_ATTRIBUTES == null) initTextAttributes();

		HashMap map = new HashMap();

		for(int i = 0; i < rawMap.length; i++)
		{
			TextAttribute attr = TEXT_ATTRIBUTES.get(rawMap[i][0]);

			if(attr != null)
			{
				Object value = toGuestAttributeValue(attr, rawMap[i][1]);

				if(value != null)
				{
					map.put(attr, value);
				}
			}
		}

		return map;
	}


	/**
	 * Two threads may both build the table; each builds the same contents from TextAttribute, so
	 * either assignment is usable. A reflection failure is asserted and then raised as
	 * InternalError, leaving the field null.
	 */
	private static void initTextAttributes()
	{
		HashMap<String, TextAttribute> textAttributes = new HashMap<String, TextAttribute>();

		try
		{
			Field fields[] = TextAttribute.class.getDeclaredFields();

			for(Field field : fields)
			{
				if(Modifier.isStatic(field.getModifiers())
				&& Modifier.isPublic(field.getModifiers())
				&& field.getType() == TextAttribute.class)
				{
					TextAttribute attr = (TextAttribute) field.get(null);

					textAttributes.put(attr.toString(), attr);
				}
			}

			// Assigned only after the loop so readers never observe a partly filled map.
			TEXT_ATTRIBUTES = textAttributes;
		}
		catch(Exception failed)
		{
			VMLog.__assert(false, failed);

			throw new InternalError(failed.getMessage());
		}
	}


	/**
	 * Matches the attribute by identity and returns the value only if it has the expected type,
	 * otherwise null. A WEIGHT given as Float passes the Number check; a WEIGHT given as a String
	 * returns null and is dropped by getAttributes.
	 */
	public static Object toGuestAttributeValue(Object attr, Object value)
	{
		if(value == null)
		{
			return null;
		}

		if(attr == TextAttribute.FAMILY)
		{
			return checkAttributeValue(value, String.class);
		}

		if(attr == TextAttribute.WEIGHT
		|| attr == TextAttribute.WIDTH
		|| attr == TextAttribute.POSTURE
		|| attr == TextAttribute.SIZE
		|| attr == TextAttribute.JUSTIFICATION)
		{
			return checkAttributeValue(value, Number.class);
		}

		if(attr == TextAttribute.SUPERSCRIPT
		|| attr == TextAttribute.UNDERLINE
		|| attr == TextAttribute.BIDI_EMBEDDING
		|| attr == TextAttribute.INPUT_METHOD_UNDERLINE)
		{
			return checkAttributeValue(value, Integer.class);
		}

		// The value must be a host FontBackendJava4. The new guest Font's tag is not overwritten,
		// so it uses the backend its constructor hook builds from name, style and size alone.
		if(attr == TextAttribute.FONT)
		{
			FontBackendJava4 backend = (FontBackendJava4) checkAttributeValue(value, FontBackendJava4.class);

			if(backend == null) return null;

			return new Font(backend.getName(), backend.getStyle(), backend.getSize());
		}


		if(attr == TextAttribute.CHAR_REPLACEMENT)
		{
			VMLog.__assert(false, "not done yet");
		}
		else if(attr == TextAttribute.STRIKETHROUGH
		||	attr == TextAttribute.RUN_DIRECTION
		||	attr == TextAttribute.SWAP_COLORS)
		{
			return checkAttributeValue(value, Boolean.class);
		}
		else if(attr == TextAttribute.NUMERIC_SHAPING)
		{
			VMLog.__assert(false, "not done yet");
		}
		else if(attr == TextAttribute.INPUT_METHOD_HIGHLIGHT)
		{
			VMLog.__assert(false, "not done yet");
		}
		else if(ClassHandle.getClassLoaderSafe(attr.getClass()) == null
				&& BuiltInSelfTest.AWT.isEnabled())
		{
			BuiltInSelfTest.AWT.fail("Unsupported text attribute '" + attr + "' loaded by '" + attr.getClass().getClassLoader() + "' with value '" + value + "' loaded by '" + value.getClass().getClassLoader() + "'");
		}

		return null;
	}

	/**
	 * Accepts subclasses as well, so an Integer passes a Number check; null input or a mismatched
	 * type gives null.
	 */
	private static Object checkAttributeValue(Object value, Class checkFor)
	{
		if(value != null && checkFor.isAssignableFrom(value.getClass()))
		{
			return value;
		}

		return null;
	}


	/**
	 * The guest transform is looked up as its host counterpart before the backend derives from it;
	 * the construct-then-retag order matches the other derive hooks.
	 */
	@MethodHookFor(method = "java/awt/Font.deriveFont(ILjava/awt/geom/AffineTransform;)Ljava/awt/Font;")
	public static Font deriveFont(Tag tag, Font font, int style, AffineTransform transform)
	{
		FontBackendJava4 backend = getBackend(tag, font).deriveFont(style,
		GuestGraphicsConverters.lookupAffineTransform(transform, true));

		if(backend == null) return null;
		
		Font newFont = new Font(backend.getName(), backend.getStyle(), backend.getSize());

		TagAccessor.getTag(newFont).reference = backend;

		return newFont;
	}


	@MethodHookFor(method = "java/awt/Font.deriveFont(Ljava/awt/geom/AffineTransform;)Ljava/awt/Font;")
	public static Font deriveFont(Tag tag, Font font, AffineTransform transform)
	{
		FontBackendJava4 backend = getBackend(tag, font).deriveFont(
		GuestGraphicsConverters.lookupAffineTransform(transform, true));

		if(backend == null) return null;
		
		Font newFont = new Font(backend.getName(), backend.getStyle(), backend.getSize());

		TagAccessor.getTag(newFont).reference = backend;

		return newFont;
	}


	/**
	 * The Class argument is not used; the stream is handed to the backend, and its IOException or
	 * FontFormatException reaches the caller unchanged.
	 */
	@MethodHookFor(method = "java/awt/Font.createFont(ILjava/io/InputStream;)Ljava/awt/Font;")
	public static Font createFont(Tag tag, Class ignore, int fontFormat, InputStream stream) throws IOException, FontFormatException
	{
		FontBackendJava4 backend = FontBackendJava4.createFont(fontFormat, stream);

		if(backend == null) return null;

		Font newFont = new Font(backend.getName(), backend.getStyle(), backend.getSize());

		TagAccessor.getTag(newFont).reference = backend;

		return newFont;
	}


	@MethodHookFor(method = "java/awt/Font.decode(Ljava/lang/String;)Ljava/awt/Font;")
	public static Font decode(Tag tag, Class ignore, String name)
	{
		FontBackendJava4 backend = FontBackendJava4.decode(name);

		if(backend == null) return null;

		Font newFont = new Font(backend.getName(), backend.getStyle(), backend.getSize());

		TagAccessor.getTag(newFont).reference = backend;

		return newFont;
	}


	/**
	 * A null fallback means an unset property makes this return null.
	 */
	@MethodHookFor(method = "java/awt/Font.getFont(Ljava/lang/String;)Ljava/awt/Font;")
	public static Font getFont(Tag tag, Class ignore, String name)
	{
		return getFont(tag, ignore, name, null);
	}


	@MethodHookFor(method = "java/awt/Font.deriveFont(Ljava/util/Map;)Ljava/awt/Font;")
	public static Font deriveFont(Tag tag, Font font, Map attributes)
	{
		FontBackendJava4 backend = getBackend(tag, font).deriveFont(fromMap(attributes));

		if(backend == null) return null;

		Font newFont = new Font(backend.getName(), backend.getStyle(), backend.getSize());

		TagAccessor.getTag(newFont).reference = backend;

		return newFont;
	}


	@MethodHookFor(method = "java/awt/Font.getFont(Ljava/util/Map;)Ljava/awt/Font;")
	public static Font getFont(Tag tag, Class ignore, Map attributes)
	{
		BuiltInSelfTest.AWT.failIfEnabled("not done yet");

		return null;
	}


	/**
	 * The guest render context is converted for the host, and the host metrics are wrapped by
	 * newLineMetrics.
	 */
	@MethodHookFor(method = "java/awt/Font.getLineMetrics([CIILjava/awt/font/FontRenderContext;)Ljava/awt/font/LineMetrics;")
	public static LineMetrics getLineMetrics(Tag tag, Font font, char chars[], int begin, int end, FontRenderContext context)
	{
		Object hostMetrics = getBackend(tag, font).getLineMetrics(chars, begin ,end, TextLayoutHooks.toHostFontRenderContext(context));

		return newLineMetrics(hostMetrics);
	}


	@MethodHookFor(method = "java/awt/Font.getMaxCharBounds(Ljava/awt/font/FontRenderContext;)Ljava/awt/geom/Rectangle2D;")
	public static Rectangle2D getMaxCharBounds(Tag tag, Font font, FontRenderContext context)
	{
		Object hostRec = getBackend(tag, font).getMaxCharBounds(TextLayoutHooks.toHostFontRenderContext(context));

		return GuestGraphicsConverters.makeRectangle2D(hostRec);
	}


	@MethodHookFor(method = "java/awt/Font.getStringBounds([CIILjava/awt/font/FontRenderContext;)Ljava/awt/geom/Rectangle2D;")
	public static Rectangle2D getStringBounds(Tag tag, Font font, char chars[], int begin, int end, FontRenderContext context)
	{
		Object hostRec = getBackend(tag, font).getStringBounds(chars, begin, end, TextLayoutHooks.toHostFontRenderContext(context));

		return GuestGraphicsConverters.makeRectangle2D(hostRec);
	}


	/**
	 * The Locale is passed as its three component strings rather than as an object.
	 */
	@MethodHookFor(method = "java/awt/Font.getFamily(Ljava/util/Locale;)Ljava/lang/String;")
	public static String getFamily(Tag tag, Font font, Locale locale)
	{
		return getBackend(tag, font).getFamily(locale.getLanguage(), locale.getCountry(), locale.getVariant());
	}


	@MethodHookFor(method = "java/awt/Font.getFontName(Ljava/util/Locale;)Ljava/lang/String;")
	public static String getFontName(Tag tag, Font font, Locale locale)
	{
		return getBackend(tag, font).getFontName(locale.getLanguage(), locale.getCountry(), locale.getVariant());
	}


	/**
	 * A SecurityException while reading the property is treated like an unset property, so the
	 * fallback is returned. A set property's value string goes to decode, which may itself return
	 * null.
	 */
	@MethodHookFor(method = "java/awt/Font.getFont(Ljava/lang/String;Ljava/awt/Font;)Ljava/awt/Font;")
	public static Font getFont(Tag tag, Class ignore, String propertyName, Font fallback)
	{
		String value = null;

		try
		{
			value = System.getProperty(propertyName);
		}
		catch(SecurityException ignored)
		{

		}

		if(value == null)
		{
			return fallback;
		}

		return decode(tag, ignore, value);
	}


	@MethodHookFor(method = "java/awt/Font.getLineMetrics(Ljava/lang/String;IILjava/awt/font/FontRenderContext;)Ljava/awt/font/LineMetrics;")
	public static LineMetrics getLineMetrics(Tag tag, Font font, String text, int begin, int end, FontRenderContext context)
	{
		Object hostMetrics = getBackend(tag, font).getLineMetrics(text, begin, end, TextLayoutHooks.toHostFontRenderContext(context));

		return newLineMetrics(hostMetrics);
	}


	@MethodHookFor(method = "java/awt/Font.getLineMetrics(Ljava/lang/String;Ljava/awt/font/FontRenderContext;)Ljava/awt/font/LineMetrics;")
	public static LineMetrics getLineMetrics(Tag tag, Font font, String text, FontRenderContext context)
	{
		Object hostMetrics = getBackend(tag, font).getLineMetrics(text, TextLayoutHooks.toHostFontRenderContext(context));

		return newLineMetrics(hostMetrics);
	}


	/**
	 * Same copy and index shift as canDisplayUpTo with an iterator, but the metrics need no index
	 * mapped back.
	 */
	@MethodHookFor(method = "java/awt/Font.getLineMetrics(Ljava/text/CharacterIterator;IILjava/awt/font/FontRenderContext;)Ljava/awt/font/LineMetrics;")
	public static LineMetrics getLineMetrics(Tag tag, Font font, CharacterIterator text, int begin, int end, FontRenderContext context)
	{
		int start = text.getBeginIndex();
		int limit = text.getEndIndex();

		int len = limit - start;
		char chars[] = new char[len];

		for(int n = 0, c = text.first(); c != CharacterIterator.DONE; c = text.next())
		{
			chars[n++] = (char) c;
		}

		Object hostMetrics = getBackend(tag, font).getLineMetrics(chars, begin - start, end - start, TextLayoutHooks.toHostFontRenderContext(context));

		return newLineMetrics(hostMetrics); 
	}


	@MethodHookFor(method = "java/awt/Font.getStringBounds(Ljava/lang/String;IILjava/awt/font/FontRenderContext;)Ljava/awt/geom/Rectangle2D;")
	public static Rectangle2D getStringBounds(Tag tag, Font font, String text, int begin, int end, FontRenderContext context)
	{
		Object hostRec = getBackend(tag, font).getStringBounds(text, begin, end, TextLayoutHooks.toHostFontRenderContext(context));

		return GuestGraphicsConverters.makeRectangle2D(hostRec);
	}


	@MethodHookFor(method = "java/awt/Font.getStringBounds(Ljava/lang/String;Ljava/awt/font/FontRenderContext;)Ljava/awt/geom/Rectangle2D;")
	public static Rectangle2D getStringBounds(Tag tag, Font font, String text, FontRenderContext context)
	{
		Object hostRec = getBackend(tag, font).getStringBounds(text, TextLayoutHooks.toHostFontRenderContext(context));

		return GuestGraphicsConverters.makeRectangle2D(hostRec);
	}


	@MethodHookFor(method = "java/awt/Font.getStringBounds(Ljava/text/CharacterIterator;IILjava/awt/font/FontRenderContext;)Ljava/awt/geom/Rectangle2D;")
	public static Rectangle2D getStringBounds(Tag tag, Font font, CharacterIterator text, int begin, int end, FontRenderContext context)
	{
		int start = text.getBeginIndex();
		int limit = text.getEndIndex();

		int len = limit - start;
		char chars[] = new char[len];

		for(int n = 0, c = text.first(); c != CharacterIterator.DONE; c = text.next())
		{
			chars[n++] = (char) c;
		}

		Object hostRec = getBackend(tag, font).getStringBounds(chars, begin - start, end - start, TextLayoutHooks.toHostFontRenderContext(context));

		return GuestGraphicsConverters.makeRectangle2D(hostRec);
	}

	/**
	 * Resolved once on first use, then reused for every wrapper.
	 */
	private static Class lineMetricsImpl;

	/**
	 * Loads Font$FontLineMetrics through the bootstrap loader without initializing it, then
	 * allocates an instance without running any constructor, so its fields stay at default values.
	 * Every getter hook below reads the host object from the tag instead. Null host metrics give
	 * null; a missing class raises UnsupportedOperationException.
	 */
	private static LineMetrics newLineMetrics(Object hostMetrics)
	{
		if(hostMetrics == null) return null;

		if(lineMetricsImpl == null)
		{
			try
			{
				lineMetricsImpl = Class.forName("java.awt.Font$FontLineMetrics",
						false, null /* null class loader means bootstrap class loader */);
			}
			catch(ClassNotFoundException missing)
			{
				throw new UnsupportedOperationException(missing);
			}
		}

		LineMetrics lm = (LineMetrics) UnsafeUtils.allocateInstance(lineMetricsImpl);
		TagAccessor.getTag(lm).reference = hostMetrics;

		return lm;
	}

	/**
	 * Each metrics getter ignores the guest object's fields and reads the host metrics stored in
	 * its tag by newLineMetrics.
	 */
	@MethodHookFor(method = "java/awt/Font$FontLineMetrics.getAscent()F")
	public static float getAscent(Tag tag, LineMetrics lm)
	{
		return FontBackendJava4.getAscent(tag.reference);
	}

	@MethodHookFor(method = "java/awt/Font$FontLineMetrics.getDescent()F")
	public static float getDescent(Tag tag, LineMetrics lm)
	{
		return FontBackendJava4.getDescent(tag.reference);
	}

	@MethodHookFor(method = "java/awt/Font$FontLineMetrics.getHeight()F")
	public static float getHeight(Tag tag, LineMetrics lm)
	{
		return FontBackendJava4.getHeight(tag.reference);
	}

	@MethodHookFor(method = "java/awt/Font$FontLineMetrics.getLeading()F")
	public static float getLeading(Tag tag, LineMetrics lm)
	{
		return FontBackendJava4.getLeading(tag.reference);
	}

	@MethodHookFor(method = "java/awt/Font$FontLineMetrics.getStrikethroughOffset()F")
	public static float getStrikethroughOffset(Tag tag, LineMetrics lm)
	{
		return FontBackendJava4.getStrikethroughOffset(tag.reference);
	}

	@MethodHookFor(method = "java/awt/Font$FontLineMetrics.getStrikethroughThickness()F")
	public static float getStrikethroughThickness(Tag tag, LineMetrics lm)
	{
		return FontBackendJava4.getStrikethroughThickness(tag.reference);
	}

	@MethodHookFor(method = "java/awt/Font$FontLineMetrics.getUnderlineOffset()F")
	public static float getUnderlineOffset(Tag tag, LineMetrics lm)
	{
		return FontBackendJava4.getUnderlineOffset(tag.reference);
	}

	@MethodHookFor(method = "java/awt/Font$FontLineMetrics.getUnderlineThickness()F")
	public static float getUnderlineThickness(Tag tag, LineMetrics lm)
	{
		return FontBackendJava4.getUnderlineThickness(tag.reference);
	}

	/**
	 * Integer and array results come from the host metrics as well, through the same tag.
	 */
	@MethodHookFor(method = "java/awt/Font$FontLineMetrics.getBaselineIndex()I")
	public static int getBaselineIndex(Tag tag, LineMetrics lm)
	{
		return FontBackendJava4.getBaselineIndex(tag.reference);
	}

	@MethodHookFor(method = "java/awt/Font$FontLineMetrics.getNumChars()I")
	public static int getNumChars(Tag tag, LineMetrics lm)
	{
		return FontBackendJava4.getNumChars(tag.reference);
	}

	@MethodHookFor(method = "java/awt/Font$FontLineMetrics.getBaselineOffsets()[F")
	public static float[] getBaselineOffsets(Tag tag, LineMetrics lm)
	{
		return FontBackendJava4.getBaselineOffsets(tag.reference);
	}
}
