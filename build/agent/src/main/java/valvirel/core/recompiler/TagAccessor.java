package valvirel.core.recompiler;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import valvirel.core.utils.UnsafeUtils;

/**
 * Reads the tag field that MethodHookConsumer injects into hooked classes. A tagged object gets its
 * Tag on first request; the field is filled atomically, so racing callers see the same Tag.
 */
public final class TagAccessor
{
	/** Internal names of the classes that received the tag field. */
	private static final Set<String> TAGGED_CLASSES =
		java.util.Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	/** Offset of the tag field per tagged class. */
	private static final ConcurrentHashMap<Class<?>, Long> TAG_FIELD_OFFSETS =
		new ConcurrentHashMap<Class<?>, Long>();

	private TagAccessor()
	{
	}

	/** Records that the class of the given internal name declares the injected tag field. */
	public static void tagClass(final String internalClassName)
	{
		TAGGED_CLASSES.add(internalClassName);
	}

	/**
	 * Returns the tag of the object, creating it on first use; null when the object is null or its
	 * class and superclasses carry no tag field.
	 */
	public static Tag getTag(final Object reference)
	{
		if (reference == null)
			return null;

		for (Class<?> clazz = reference.getClass(); clazz != null; clazz = clazz.getSuperclass())
		{
			if (TAGGED_CLASSES.contains(clazz.getName().replace('.', '/')))
			{
				final long offset = getTagFieldOffset(clazz);
				if (offset == UnsafeUtils.INVALID_FIELD_OFFSET)
					return null;

				final Object tag = UnsafeUtils.getObject(reference, offset);
				if (tag != null)
					return (Tag) tag;

				final Tag newTag = new Tag();
				if (UnsafeUtils.compareAndSwapObject(reference, offset, null, newTag))
					return newTag;
				return (Tag) UnsafeUtils.getObject(reference, offset);
			}
		}
		return null;
	}

	private static long getTagFieldOffset(final Class<?> clazz)
	{
		Long offset = TAG_FIELD_OFFSETS.get(clazz);
		if (offset == null)
		{
			long found = UnsafeUtils.INVALID_FIELD_OFFSET;
			final String name = MethodHookConsumer.TAG_FIELD.getName();
			for (final Field field : clazz.getDeclaredFields())
			{
				if (field.getName().equals(name))
				{
					found = UnsafeUtils.objectFieldOffset(field);
					break;
				}
			}
			offset = Long.valueOf(found);
			TAG_FIELD_OFFSETS.put(clazz, offset);
		}
		return offset.longValue();
	}
}
