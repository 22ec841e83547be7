/*
 * Holds a replacement for one local variable slot, or for many slots at once, and returns it
 * through typed replace calls that otherwise pass the given value back. Three modes share the
 * fields. In primitive mode replacedObject is a ValueInfo tag and replacedPrimitive holds the raw
 * bits. In object mode the OBJECT ordinal sits in replacedPrimitive. In compound mode
 * replacedObject is an Object[] indexed by slot and the COMPOUND ordinal marks it. Each set call
 * overwrites the mode. A query whose type differs from the current mode falls through to the
 * compound lookup, which throws unless the action is compound.
 */
package valvirel.core.recompiler;

import sylara.unsafe.Inaccessible;

import valvirel.core.env.KeepClassMember;

@Inaccessible
public class LocalVariableAction extends Action
{
	// Local variable indices must fit into a char
	private static final int INVALID_LOCAL_VARIABLE_MASK = 0xFFFF0000;
	
	/**
	 * Either a ValueInfo tag naming the stored primitive type, the replacement object itself, or
	 * the compound Object[]; the primitive replace overloads compare it by identity against their
	 * own tag.
	 */
	private Object replacedObject;
	/**
	 * Raw bits of the stored primitive, or the OBJECT or COMPOUND ordinal acting as a mode marker.
	 */
	private long replacedPrimitive;
	/**
	 * Slot targeted in primitive and object modes; compound mode sets it to 0 and never reads it.
	 */
	private char replacedVariable;
	
	public LocalVariableAction(int localVariable, boolean value)
	{
		set(localVariable, value);
	}
	
	public LocalVariableAction(int localVariable, char value)
	{
		set(localVariable, value);
	}
	
	public LocalVariableAction(int localVariable, byte value)
	{
		set(localVariable, value);
	}
	
	public LocalVariableAction(int localVariable, short value)
	{
		set(localVariable, value);
	}
	
	public LocalVariableAction(int localVariable, int value)
	{
		set(localVariable, value);
	}
	
	public LocalVariableAction(int localVariable, float value)
	{
		set(localVariable, value);
	}
	
	public LocalVariableAction(int localVariable, long value)
	{
		set(localVariable, value);
	}
	
	public LocalVariableAction(int localVariable, double value)
	{
		set(localVariable, value);
	}
	
	public LocalVariableAction(int localVariable, Object value)
	{
		set(localVariable, value);
	}
	
	public LocalVariableAction(Object[] values)
	{
		set(values);
	}
	
	public void set(int localVariable, boolean value)
	{
		// Booleans are stored as 1 or 0, and replace(int, boolean) reports true only when the
		// stored bits equal 1.
		replacedObject = ValueInfo.BOOLEAN;
		replacedPrimitive = value ? 1L : 0;
		if((localVariable & INVALID_LOCAL_VARIABLE_MASK) == 0)
			replacedVariable = (char)localVariable;
		else
			throw RecompilerError.unsupportedOperation();
	}

	public void set(int localVariable, char value)
	{
		replacedObject = ValueInfo.CHAR;
		replacedPrimitive = value;
		if((localVariable & INVALID_LOCAL_VARIABLE_MASK) == 0)
			replacedVariable = (char)localVariable;
		else
			throw RecompilerError.unsupportedOperation();
	}

	public void set(int localVariable, byte value)
	{
		replacedObject = ValueInfo.BYTE;
		// The byte is sign-extended into the long, so -1 is stored as all ones; the (byte)(int)
		// cast in replace drops the extra bits and yields -1 again.
		replacedPrimitive = value;
		if((localVariable & INVALID_LOCAL_VARIABLE_MASK) == 0)
			replacedVariable = (char)localVariable;
		else
			throw RecompilerError.unsupportedOperation();
	}

	public void set(int localVariable, short value)
	{
		replacedObject = ValueInfo.SHORT;
		replacedPrimitive = value;
		if((localVariable & INVALID_LOCAL_VARIABLE_MASK) == 0)
			replacedVariable = (char)localVariable;
		else
			throw RecompilerError.unsupportedOperation();
	}

	public void set(int localVariable, int value)
	{
		replacedObject = ValueInfo.INT;
		replacedPrimitive = value;
		if((localVariable & INVALID_LOCAL_VARIABLE_MASK) == 0)
			replacedVariable = (char)localVariable;
		else
			throw RecompilerError.unsupportedOperation();
	}

	public void set(int localVariable, float value)
	{
		replacedObject = ValueInfo.FLOAT;
		// The int bits are sign-extended into the long; replace narrows back to int before
		// Float.intBitsToFloat, so the upper bits never matter.
		replacedPrimitive = Float.floatToRawIntBits(value);
		if((localVariable & INVALID_LOCAL_VARIABLE_MASK) == 0)
			replacedVariable = (char)localVariable;
		else
			throw RecompilerError.unsupportedOperation();
	}

	public void set(int localVariable, long value)
	{
		replacedObject = ValueInfo.LONG;
		replacedPrimitive = value;
		if((localVariable & INVALID_LOCAL_VARIABLE_MASK) == 0)
			replacedVariable = (char)localVariable;
		else
			throw RecompilerError.unsupportedOperation();
	}

	public void set(int localVariable, double value)
	{
		replacedObject = ValueInfo.DOUBLE;
		replacedPrimitive = Double.doubleToRawLongBits(value);
		if((localVariable & INVALID_LOCAL_VARIABLE_MASK) == 0)
			replacedVariable = (char)localVariable;
		else
			throw RecompilerError.unsupportedOperation();
	}

	public void set(int localVariable, Object value)
	{
		// An instance whose class is exactly ValueInfo cannot be stored, because replace(int,
		// Object) treats such a value in replacedObject as a primitive tag; null is allowed and
		// becomes a null replacement.
		if(value != null && value.getClass() == ValueInfo.class)
			throw RecompilerError.unsupportedOperation();
		replacedObject = value;
		replacedPrimitive = ValueInfo.OBJECT.ordinal();
		if((localVariable & INVALID_LOCAL_VARIABLE_MASK) != 0)
			throw RecompilerError.unsupportedOperation();
		replacedVariable = (char)localVariable;
	}

	public void set(Object... values)
	{
		if(values.length < 0)
			throw RecompilerError.unsupportedOperation();
		// The array is kept by reference, not copied, so later writes to it change what replace
		// returns; element i replaces slot i and must be boxed in the exact wrapper type of the
		// query that reads it.
		replacedObject = values;
		replacedPrimitive = ValueInfo.COMPOUND.ordinal();
		replacedVariable = (char)0;
	}
	
	/**
	 * Returns a ValueInfo tag in primitive mode, the object in object mode, or the array in
	 * compound mode.
	 */
	public Object values()
	{
		return replacedObject;
	}
	
	private final Object replaceFromMany(int localVariable)
	{
		// The instanceof test is needed because in primitive mode a stored value equal to the
		// COMPOUND ordinal would pass the first test. Slots at or past the array length yield SKIP
		// so the caller keeps its value, e.g. a two-element array queried for slot 2.
		if(replacedPrimitive == ValueInfo.COMPOUND.ordinal() && replacedObject instanceof Object[])
		{
			Object[] replacedValues = (Object[])replacedObject;
			if(localVariable < replacedValues.length)
				return replacedValues[localVariable];
			return ValueInfo.SKIP;
		}
		else
			throw RecompilerError.unsupportedOperation();
	}
	
	@Override
	@KeepClassMember
	public boolean replace(int localVariable, boolean value)
	{
		// Single-boolean mode answers only for its own slot and leaves other slots as given; every
		// other mode goes to the compound lookup.
		if(replacedObject == ValueInfo.BOOLEAN)
			return replacedVariable == localVariable ? replacedPrimitive == 1L : value;
		else
			return replaceFromMany(localVariable, value);
	}

	private final boolean replaceFromMany(int localVariable, boolean value)
	{
		Object replacedValue = replaceFromMany(localVariable);
		// Only a Boolean element replaces the value; null or another wrapper type in that position
		// throws.
		if(replacedValue instanceof Boolean)
			return ((Boolean)replacedValue).booleanValue();
		else if(replacedValue == ValueInfo.SKIP)
			return value;
		else
			throw RecompilerError.unsupportedOperation();
	}
	
	@Override
	@KeepClassMember
	public byte replace(int localVariable, byte value)
	{
		if(replacedObject == ValueInfo.BYTE)
			return replacedVariable == localVariable ? (byte)(int)replacedPrimitive : value;
		else
			return replaceFromMany(localVariable, value);
	}

	private final byte replaceFromMany(int localVariable, byte value)
	{
		Object replacedValue = replaceFromMany(localVariable);
		// No conversion happens: an Integer 5 at this index makes a byte query throw, since only a
		// Byte is accepted.
		if(replacedValue instanceof Byte)
			return ((Byte)replacedValue).byteValue();
		else if(replacedValue == ValueInfo.SKIP)
			return value;
		else
			throw RecompilerError.unsupportedOperation();
	}
	
	@Override
	@KeepClassMember
	public short replace(int localVariable, short value)
	{
		if(replacedObject == ValueInfo.SHORT)
			return replacedVariable == localVariable ? (short)(int)replacedPrimitive : value;
		else
			return replaceFromMany(localVariable, value);
	}

	private final short replaceFromMany(int localVariable, short value)
	{
		Object replacedValue = replaceFromMany(localVariable);
		if(replacedValue instanceof Short)
			return ((Short)replacedValue).shortValue();
		else if(replacedValue == ValueInfo.SKIP)
			return value;
		else
			throw RecompilerError.unsupportedOperation();
	}
	
	@Override
	@KeepClassMember
	public char replace(int localVariable, char value)
	{
		if(replacedObject == ValueInfo.CHAR)
			return replacedVariable == localVariable ? (char)(int)replacedPrimitive : value;
		else
			return replaceFromMany(localVariable, value);
	}
	
	private final char replaceFromMany(int localVariable, char value)
	{
		Object replacedValue = replaceFromMany(localVariable);
		if(replacedValue instanceof Character)
			return ((Character)replacedValue).charValue();
		else if(replacedValue == ValueInfo.SKIP)
			return value;
		else
			throw RecompilerError.unsupportedOperation();
	}
	
	@Override
	@KeepClassMember
	public int replace(int localVariable, int value)
	{
		// Example: after set(3, 7), replace(3, 0) returns 7 and replace(4, 9) returns 9;
		// replace(3, 2L) picks the long overload, finds INT rather than LONG and throws in the
		// compound lookup.
		if(replacedObject == ValueInfo.INT)
			return replacedVariable == localVariable ? (int)replacedPrimitive : value;
		else
			return replaceFromMany(localVariable, value);
	}
	
	private final int replaceFromMany(int localVariable, int value)
	{
		Object replacedValue = replaceFromMany(localVariable);
		if(replacedValue instanceof Integer)
			return ((Integer)replacedValue).intValue();
		else if(replacedValue == ValueInfo.SKIP)
			return value;
		else
			throw RecompilerError.unsupportedOperation();
	}
	
	@Override
	@KeepClassMember
	public float replace(int localVariable, float value)
	{
		if(replacedObject == ValueInfo.FLOAT)
			return replacedVariable == localVariable ? Float.intBitsToFloat((int)replacedPrimitive) : value;
		else
			return replaceFromMany(localVariable, value);
	}
	
	private final float replaceFromMany(int localVariable, float value)
	{
		Object replacedValue = replaceFromMany(localVariable);
		if(replacedValue instanceof Float)
			return ((Float)replacedValue).floatValue();
		else if(replacedValue == ValueInfo.SKIP)
			return value;
		else
			throw RecompilerError.unsupportedOperation();
	}
	
	@Override
	@KeepClassMember
	public long replace(int localVariable, long value)
	{
		if(replacedObject == ValueInfo.LONG)
			return replacedVariable == localVariable ? replacedPrimitive : value;
		else
			return replaceFromMany(localVariable, value);
	}
	
	private final long replaceFromMany(int localVariable, long value)
	{
		Object replacedValue = replaceFromMany(localVariable);
		if(replacedValue instanceof Long)
			return ((Long)replacedValue).longValue();
		else if(replacedValue == ValueInfo.SKIP)
			return value;
		else
			throw RecompilerError.unsupportedOperation();
	}
	
	@Override
	@KeepClassMember
	public double replace(int localVariable, double value)
	{
		if(replacedObject == ValueInfo.DOUBLE)
			return replacedVariable == localVariable ? Double.longBitsToDouble(replacedPrimitive) : value;
		else
			return replaceFromMany(localVariable, value);
	}
	
	private final double replaceFromMany(int localVariable, double value)
	{
		Object replacedValue = replaceFromMany(localVariable);
		if(replacedValue instanceof Double)
			return ((Double)replacedValue).doubleValue();
		else if(replacedValue == ValueInfo.SKIP)
			return value;
		else
			throw RecompilerError.unsupportedOperation();
	}
	
	@Override
	@KeepClassMember
	public Object replace(int localVariable, Object value)
	{
		// The OBJECT ordinal alone could be a primitive value that happens to match, so
		// replacedObject must also not be a ValueInfo tag; a stored null passes and is returned
		// for the matching slot.
		if(replacedPrimitive == ValueInfo.OBJECT.ordinal())
		{
			Object replaced = replacedObject;
			if(replaced == null || replaced.getClass() != ValueInfo.class)
				return replacedVariable == localVariable ? replaced : value;
		}
		return replaceFromMany(localVariable, value);
	}
	
	private final Object replaceFromMany(int localVariable, Object value)
	{
		Object replacedValue = replaceFromMany(localVariable);
		// Any compound element, including null or a boxed primitive, is returned as it is; SKIP
		// keeps the original value.
		return replacedValue == ValueInfo.SKIP ? value : replacedValue;
	}
}
