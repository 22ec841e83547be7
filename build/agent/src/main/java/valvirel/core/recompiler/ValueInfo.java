package valvirel.core.recompiler;

import org.objectweb.asm.Type;

/**
 * Kind of a value handed between injected code and hooks. The primitive kinds tag slots and
 * return values whose bits are kept apart from their object reference; OBJECT marks a reference,
 * COMPOUND an array of values, SKIP "store nothing" and ERROR a raised Throwable. The constants
 * have no bodies, so each one's class is ValueInfo itself, which the readers test for.
 */
public enum ValueInfo
{
	VOID,
	BOOLEAN,
	CHAR,
	BYTE,
	SHORT,
	INT,
	FLOAT,
	LONG,
	DOUBLE,
	OBJECT,
	COMPOUND,
	SKIP,
	ERROR;

	/** The class of every constant, for readers that tell tags from stored objects. */
	public static final Class<ValueInfo> TYPE = ValueInfo.class;

	/** Returns the kind of the given ASM type; arrays are objects. */
	public static ValueInfo getInfo(final Type type)
	{
		switch (type.getSort())
		{
		case Type.VOID:
			return VOID;
		case Type.BOOLEAN:
			return BOOLEAN;
		case Type.CHAR:
			return CHAR;
		case Type.BYTE:
			return BYTE;
		case Type.SHORT:
			return SHORT;
		case Type.INT:
			return INT;
		case Type.FLOAT:
			return FLOAT;
		case Type.LONG:
			return LONG;
		case Type.DOUBLE:
			return DOUBLE;
		default:
			return OBJECT;
		}
	}
}
