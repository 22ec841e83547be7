package valvirel.core.recompiler;

import valvirel.core.trampolines.ActionTrampoline;

/**
 * Hands the calls that injected hook code makes on ActionTrampoline to the Action object that the
 * hook returned. Action.NOP is the "nothing to do" action that the trampoline filters out itself.
 */
public final class ActionTrampolineImpl extends ActionTrampoline
{
	public ActionTrampolineImpl()
	{
		super(Action.NOP);
	}

	@Override
	protected boolean isReturnImpl(final Object action)
	{
		return ((Action) action).isReturn();
	}

	@Override
	protected boolean replaceImpl(final Object action, final int localVariable, final boolean value)
	{
		return ((Action) action).replace(localVariable, value);
	}

	@Override
	protected byte replaceImpl(final Object action, final int localVariable, final byte value)
	{
		return ((Action) action).replace(localVariable, value);
	}

	@Override
	protected short replaceImpl(final Object action, final int localVariable, final short value)
	{
		return ((Action) action).replace(localVariable, value);
	}

	@Override
	protected char replaceImpl(final Object action, final int localVariable, final char value)
	{
		return ((Action) action).replace(localVariable, value);
	}

	@Override
	protected int replaceImpl(final Object action, final int localVariable, final int value)
	{
		return ((Action) action).replace(localVariable, value);
	}

	@Override
	protected float replaceImpl(final Object action, final int localVariable, final float value)
	{
		return ((Action) action).replace(localVariable, value);
	}

	@Override
	protected long replaceImpl(final Object action, final int localVariable, final long value)
	{
		return ((Action) action).replace(localVariable, value);
	}

	@Override
	protected double replaceImpl(final Object action, final int localVariable, final double value)
	{
		return ((Action) action).replace(localVariable, value);
	}

	@Override
	protected Object replaceImpl(final Object action, final int localVariable, final Object value)
	{
		return ((Action) action).replace(localVariable, value);
	}

	@Override
	protected boolean returnBooleanImpl(final Object action)
	{
		return ((Action) action).returnBoolean();
	}

	@Override
	protected byte returnByteImpl(final Object action)
	{
		return ((Action) action).returnByte();
	}

	@Override
	protected short returnShortImpl(final Object action)
	{
		return ((Action) action).returnShort();
	}

	@Override
	protected char returnCharImpl(final Object action)
	{
		return ((Action) action).returnChar();
	}

	@Override
	protected int returnIntImpl(final Object action)
	{
		return ((Action) action).returnInt();
	}

	@Override
	protected float returnFloatImpl(final Object action)
	{
		return ((Action) action).returnFloat();
	}

	@Override
	protected long returnLongImpl(final Object action)
	{
		return ((Action) action).returnLong();
	}

	@Override
	protected double returnDoubleImpl(final Object action)
	{
		return ((Action) action).returnDouble();
	}

	@Override
	protected Object returnObjectImpl(final Object action)
	{
		return ((Action) action).returnObject();
	}
}
