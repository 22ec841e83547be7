/*
 * Stores values per access type on a chain of Tag objects: each TagAccess instance finds its own
 * tag by comparing a tag's accessType with itself. Reads walk the chain without adding, while
 * writes claim an unowned start tag or append a new tag, using compare-and-swap on Tag field
 * offsets found at class initialization instead of locks. All primitive types share one long field
 * per tag, with float and double kept as raw bits. The Object-keyed methods first fetch the
 * object's start tag through TagAccessor and then defer to the Tag-keyed ones.
 */
package valvirel.core.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.ClassLoaderReference;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;

public final class TagAccess<V> extends TypeAccess
{
    //.................................................................................................

    private static final long ACCESS_TYPE_OFFSET;
    private static final long NEXT_TAG_OFFSET;
    private static final long REFERENCE_OFFSET;
    private static final long VALUE_OFFSET;

    //.................................................................................................

    static
    {
        // Fields are identified by type, not name: the TagAccess field is the owner, the Tag field
        // the next link, the Object field the reference and the long field the value. An offset
        // stays 0 if no such field is found, and a second instance field of the same type would
        // overwrite the first.
        long accessTypeOffset = 0l, nextTagOffset = 0l, referenceOffset = 0l, valueOffset = 0l;
        try 
        {
            Field[] fields = Tag.class.getDeclaredFields();
            for (Field field : fields)
            {
                // Static fields have no instance offset and are skipped.
                if (!Modifier.isStatic(field.getModifiers()))
                {
                    Class fieldType = field.getType();
                    long offset = UnsafeUtils.objectFieldOffset(field);
                    if (fieldType == TagAccess.class)
                        accessTypeOffset = offset;
                    else if (fieldType == Tag.class)
                        nextTagOffset = offset;
                    else if (fieldType == Object.class)
                        referenceOffset = offset;
                    else if (fieldType == long.class)
                        valueOffset = offset;
                }
            }
        }
        catch (Exception failed)
        {
            // Offsets found before the failure keep their values; the rest stay zero.
            BuiltInSelfTest.REFLECTION.fail(failed);
        }
        ACCESS_TYPE_OFFSET = accessTypeOffset;
        NEXT_TAG_OFFSET = nextTagOffset;
        REFERENCE_OFFSET = referenceOffset;
        VALUE_OFFSET = valueOffset;
    }

    //.................................................................................................

    public TagAccess()
    {
        // The default self-test is TAINTING and the default value type Object; only the type's
        // name is passed to TypeAccess.
        this(BuiltInSelfTest.TAINTING, Object.class);
    }

    
    public TagAccess(Class valueType)
    {
        this(BuiltInSelfTest.TAINTING, valueType);
    }

    
    public TagAccess(BuiltInSelfTest bist)
    {
        this(bist, Object.class);
    }

    
    public TagAccess(BuiltInSelfTest bist, Class valueType)
    {
        super(bist, valueType.getName());
    }

    
    public TagAccess(BuiltInSelfTest bist, ClassLoaderReference loader, String type)
    {
        super(bist, loader, type);
    }

    
    public TagAccess(BuiltInSelfTest bist, String type)
    {
        super(bist, type);
    }

    //.................................................................................................

    @Override
    public boolean isSupported()
    {
        // Reports support regardless of which constructor built the instance.
        return true;
    }

    //.................................................................................................

    public V getReference(Tag tag)
    {
        // look up the tag of this access type without adding one
        tag = getTag(tag, false);
        // No tag for this access type yields null; a null start tag makes getTag throw.
        return tag != null ? (V)tag.reference : null;
    }
    /**
     * Note that a tag for this access type is added to the chain if none exists yet.
     */
    public void setReference(Tag tag, V reference)
    {
        getTag(tag, true).reference = reference;
    }
    /**
     * Note that a tag for this access type is added to the chain if none exists yet.
     */
    public void setReference(Object taggedObject, V object)
    {
        // A missing start tag is reported by getTag(Object), and the null that then reaches
        // getTag(Tag, boolean) ends in a thrown exception.
        setReference(getTag(taggedObject), object);
    }
    
    public V getReference(Object taggedObject)
    {
        return getReference(getTag(taggedObject));
    }
    
    public V getReferenceNoNull(Object taggedObject)
    {
        return getReference(getTag(taggedObject));
    }

    
    public boolean getBoolean(Tag tag)
    {
        // look up the tag of this access type without adding one
        tag = getTag(tag, false);
        // Booleans are written as 1 or 0, but any nonzero value reads as true; e.g. after
        // setInt(tag, 2) this returns true, since every type shares the one value slot.
        if (tag != null && tag.value != 0L)
            return true;
        return false;
    }

    
    public boolean getBoolean(Object taggedObject)
    {
        return getBoolean(getTag(taggedObject));
    }

    
    public void setBoolean(Tag tag, boolean value)
    {
        getTag(tag, true).value = value ? 1l : 0l;
    }

    
    public void setBoolean(Object taggedObject, boolean value)
    {
        setBoolean(getTag(taggedObject), value);
    }

    
    public byte getByte(Tag tag)
    {
        // look up the tag of this access type without adding one
        tag = getTag(tag, false);
        // Narrowing keeps only the low bits: a value of 300 written by setInt reads back as 44.
        if (tag != null)
            return (byte)tag.value;
        return (byte)0;
    }

    
    public byte getByte(Object taggedObject)
    {
        return getByte(getTag(taggedObject));
    }

    
    public void setByte(Tag tag, byte value)
    {
        getTag(tag, true).value = value;
    }

    
    public void setByte(Object taggedObject, byte value)
    {
        setByte(getTag(taggedObject), value);
    }

    
    public short getShort(Tag tag)
    {
        // look up the tag of this access type without adding one
        tag = getTag(tag, false);
        if (tag != null)
            return (short)tag.value;
        return (short)0;
    }

    
    public short getShort(Object taggedObject)
    {
        return getShort(getTag(taggedObject));
    }

    
    public void setShort(Tag tag, short value)
    {
        getTag(tag, true).value = value;
    }

    
    public void setShort(Object taggedObject, short value)
    {
        setShort(getTag(taggedObject), value);
    }

    
    public char getChar(Tag tag)
    {
        // look up the tag of this access type without adding one
        tag = getTag(tag, false);
        if (tag != null)
            return (char)tag.value;
        return (char)0;
    }

    
    public char getChar(Object taggedObject)
    {
        return getChar(getTag(taggedObject));
    }

    
    public void setChar(Tag tag, char value)
    {
        getTag(tag, true).value = value;
    }

    
    public void setChar(Object taggedObject, char value)
    {
        setChar(getTag(taggedObject), value);
    }

    
    public float getFloat(Tag tag)
    {
        // look up the tag of this access type without adding one
        tag = getTag(tag, false);
        // setFloat stores the raw int bits widened to long; casting back to int recovers exactly
        // those bits.
        if (tag != null)
            return Float.intBitsToFloat((int)tag.value);
        return 0.0f;
    }

    
    public float getFloat(Object taggedObject)
    {
        return getFloat(getTag(taggedObject));
    }

    
    public void setFloat(Tag tag, float value)
    {
        getTag(tag, true).value = Float.floatToRawIntBits(value);
    }

    
    public void setFloat(Object taggedObject, float value)
    {
        setFloat(getTag(taggedObject), value);
    }

    
    public int getInt(Tag tag)
    {
        // look up the tag of this access type without adding one
        tag = getTag(tag, false);
        if (tag != null)
            return (int)tag.value;
        return 0;
    }

    
    public int getInt(Object taggedObject)
    {
        return getInt(getTag(taggedObject));
    }

    
    public void setInt(Tag tag, int value)
    {
        getTag(tag, true).value = value;
    }

    
    public void setInt(Object taggedObject, int value) {
        setInt(getTag(taggedObject), value);
    }

    
    public double getDouble(Tag tag)
    {
        // look up the tag of this access type without adding one
        tag = getTag(tag, false);
        // Raw long bits round-trip every double, including NaN bit patterns, which
        // doubleToLongBits would collapse.
        if (tag != null)
            return Double.longBitsToDouble(tag.value);
        return 0;
    }

    
    public double getDouble(Object taggedObject)
    {
        return getDouble(getTag(taggedObject));
    }

    
    public void setDouble(Tag tag, double value)
    {
        getTag(tag, true).value = Double.doubleToRawLongBits(value);
    }

    
    public void setDouble(Object taggedObject, double value)
    {
        setDouble(getTag(taggedObject), value);
    }

    //.................................................................................................
    // lockless
    //.................................................................................................

    private Tag getTag(Tag startTag, boolean addIfNone)
    {
        // Fast path when the start tag already belongs to this access type; a null start tag
        // always ends in a thrown exception.
        if (startTag != null)
        {
            if (startTag.accessType == this)
                return startTag;
            return getTagSlow(startTag, addIfNone);
        }
        throw failNoTagWithThrow();
    }
    /**
     * Walks the tag chain for the tag of this access type, adding one at the end if asked.
     */
    private Tag getTagSlow(Tag startTag, boolean addIfNone) 
    {
        // lastTag tracks the end of the chain so addTag can append without walking it again.
        Tag lastTag = startTag;
        Tag tag = startTag.nextTag;
        while (tag != null)
        {
            if (tag.accessType == this)
                return tag;
            lastTag = tag;
            tag = tag.nextTag;
        }
        return addIfNone ? addTag(startTag, lastTag) : null;
    }
    /**
     * Claims the start tag if it has no access type yet, otherwise appends a new tag.
     */
    private Tag addTag(Tag startTag, Tag endTag)
    {
        // The start tag is claimed only when it is the whole chain and unowned; the CAS from null
        // lets one claimant win, and a loser falls through and appends.
        if (startTag == endTag && startTag.accessType == null &&
            UnsafeUtils.compareAndSwapObject(startTag, ACCESS_TYPE_OFFSET, null, this))
        {
            return startTag;
        }
        Tag newTag = new Tag();
        // The owner is set before the tag is linked in, so a walker that reaches the new tag can
        // match it.
        newTag.accessType = this;
        // CAS the set next tag
        while (!UnsafeUtils.compareAndSwapObject(endTag,
                                                 NEXT_TAG_OFFSET,
                                                 null,
                                                 newTag))
        {
            // A failed CAS means another tag was linked after endTag; the loop moves to it and
            // retries, so the new tag always lands at the current tail.
            endTag = endTag.nextTag;
        }
        return newTag;
    }

    //.................................................................................................

    private void failNoTag()
    {
        bistType.fail("Attempt to retrieve tag reference/value from null tag");
    }

    private UnsupportedOperationException failNoTagWithThrow()
    {
        return bistType.failWithThrow("Attempt to retrieve tag reference/value from null tag");
    }

    //.................................................................................................

    public Tag getTagOrNull(Object reference)
    {
        // Returns null when the object carries no tag.
        return TagAccessor.getTag(reference);
    }

    
    public Tag getTag(Object reference)
    {
        Tag tag = getTagOrNull(reference);
        if (tag == null)
            failNoTag();
        return tag;
    }

    
    public boolean compareAndSetObject(Tag tag, Object beforeRef, Object afterRef)
    {
        if (tag == null)
            failNoTag();
        // Swaps on the tag passed in directly, without searching the chain for this access type's
        // tag.
        return UnsafeUtils.compareAndSwapObject(tag, REFERENCE_OFFSET, beforeRef, afterRef);
    }

    
    public boolean compareAndSetLong(Tag tag, long beforeValue, long afterValue)
    {
        if (tag == null)
            failNoTag();
        // Like compareAndSetObject, this swaps the value field of the given tag itself, with no
        // chain search.
        return UnsafeUtils.compareAndSwapLong(tag, VALUE_OFFSET, beforeValue, afterValue);
    }
    //.................................................................................................

}
