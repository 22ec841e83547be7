/*
 * Serves as the default action: every replace overload returns its value unchanged, isReturn
 * reports false, and every returnX accessor throws an unsupported-operation error. An instance
 * that overrides nothing therefore leaves locals as they are and never supplies a return value.
 */
package valvirel.core.recompiler;

import sylara.unsafe.Inaccessible;

import valvirel.core.env.KeepClassMember;

@Inaccessible
@SuppressWarnings ("WeakerAccess")
public class Action
{
	// NOP is null, so code that receives it has to test for null rather than call these methods.
	@KeepClassMember
	public static final Action NOP = null;

	@KeepClassMember
	public boolean isReturn()
	{
		return false;
	}

	@KeepClassMember
	public boolean replace(int localVariable, boolean value)
	{
		return value;
	}

	@KeepClassMember
	public byte replace(int localVariable, byte value)
	{
		return value;
	}

	@KeepClassMember
	public short replace(int localVariable, short value)
	{
		return value;
	}

	@KeepClassMember
	public char replace(int localVariable, char value)
	{
		return value;
	}

	@KeepClassMember
	public int replace(int localVariable, int value)
	{
		return value;
	}

	@KeepClassMember
	public float replace(int localVariable, float value)
	{
		return value;
	}

	@KeepClassMember
	public long replace(int localVariable, long value)
	{
		return value;
	}

	@KeepClassMember
	public double replace(int localVariable, double value)
	{
		return value;
	}

	@KeepClassMember
	public Object replace(int localVariable, Object value)
	{
		return value;
	}

	// With no override, any returnX call fails, since this base class holds no value to return.
	@KeepClassMember
	public boolean returnBoolean()
	{
		throw RecompilerError.unsupportedOperation();
	}

	@KeepClassMember
	public byte returnByte()
	{
		throw RecompilerError.unsupportedOperation();
	}

	@KeepClassMember
	public short returnShort()
	{
		throw RecompilerError.unsupportedOperation();
	}

	@KeepClassMember
	public char returnChar()
	{
		throw RecompilerError.unsupportedOperation();
	}

	@KeepClassMember
	public int returnInt()
	{
		throw RecompilerError.unsupportedOperation();
	}

	@KeepClassMember
	public float returnFloat()
	{
		throw RecompilerError.unsupportedOperation();
	}

	@KeepClassMember
	public long returnLong()
	{
		throw RecompilerError.unsupportedOperation();
	}

	@KeepClassMember
	public double returnDouble()
	{
		throw RecompilerError.unsupportedOperation();
	}

	@KeepClassMember
	public Object returnObject()
	{
		throw RecompilerError.unsupportedOperation();
	}
}
