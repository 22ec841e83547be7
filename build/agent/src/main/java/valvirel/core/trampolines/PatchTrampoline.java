/*
 * Public static forwarders hand every call to one subclass instance held in the static impl field,
 * which each constructor sets. The operations cover running a patch entry with a long reason code,
 * creating and ending frame objects, saving and restoring typed values by slot number, reading
 * typed return values, inference queries over a frame, and matching a Throwable against a message.
 * Frames travel as plain Object values, so the forwarders check no types and leave the meaning of
 * every argument to the implementation. Static callers need only the class name, with no instance
 * to hand.
 */
package valvirel.core.trampolines;

import valvirel.core.env.KeepClassMember;

/**
 * Each operation is a protected abstract Impl method paired with a public static forwarder of the
 * same parameters. Adding an operation needs both halves.
 */
public abstract class PatchTrampoline extends BootstrapTrampoline
{
	/**
	 * Unlike the NetworkTrampoline constructor, which sets its target only while none is set, this
	 * one overwrites impl with no null check.
	 */
	protected PatchTrampoline()
	{
		// Every construction replaces the target, so the last instance constructed handles every
		// call below.
		impl = this;
	}

	/**
	 * Because this declares Throwable, any exception from the implementation reaches the caller of
	 * run unwrapped.
	 */
	protected abstract Object runImpl(Object patchEntry, long interruptReason)
		throws Throwable;

	@KeepClassMember
	public static Object run(Object patchEntry, long interruptReason)
		throws Throwable
	{
		// interruptReason passes through as a full long, and the Object result returns as is, null
		// included.
		return impl.runImpl(patchEntry, interruptReason);
	}

	/**
	 * The counts are not checked here, so zero or negative values reach the implementation
	 * unchanged.
	 */
	protected abstract Object allocFrameImpl(int variables, int operands);

	@KeepClassMember
	public static Object allocFrame(int variables, int operands)
	{
		// Whatever object allocFrameImpl returns is the value later passed as the variables
		// argument of the save, restore, return and inference forwarders.
		return impl.allocFrameImpl(variables, operands);
	}

	/**
	 * Ends the use of a frame: afterwards a patch that kept it can read nothing from it.
	 */
	protected abstract void deallocFrameImpl(Object variables);

	@KeepClassMember
	public static void deallocFrame(Object variables)
	{
		// The frame reaches deallocFrameImpl unchanged, so a null or foreign object is the
		// implementation's concern.
		impl.deallocFrameImpl(variables);
	}

	/**
	 * There is one save variant per primitive type plus one for references, so values pass without
	 * boxing. Each returns whatever the implementation returns.
	 */
	protected abstract Object saveBooleanImpl(boolean value, Object variables, int slotno);

	@KeepClassMember
	public static Object saveBoolean(boolean value, Object variables, int slotno)
	{
		return impl.saveBooleanImpl(value, variables, slotno);
	}

	/**
	 * byte, short and char each have their own variant, not a widened int one, so the method
	 * called decides which Impl receives the value and its exact type.
	 */
	protected abstract Object saveByteImpl(byte value, Object variables, int slotno);

	@KeepClassMember
	public static Object saveByte(byte value, Object variables, int slotno)
	{
		return impl.saveByteImpl(value, variables, slotno);
	}

	protected abstract Object saveShortImpl(short value, Object variables, int slotno);

	@KeepClassMember
	public static Object saveShort(short value, Object variables, int slotno)
	{
		return impl.saveShortImpl(value, variables, slotno);
	}

	protected abstract Object saveCharImpl(char value, Object variables, int slotno);

	@KeepClassMember
	public static Object saveChar(char value, Object variables, int slotno)
	{
		return impl.saveCharImpl(value, variables, slotno);
	}

	protected abstract Object saveIntImpl(int value, Object variables, int slotno);

	@KeepClassMember
	public static Object saveInt(int value, Object variables, int slotno)
	{
		return impl.saveIntImpl(value, variables, slotno);
	}

	protected abstract Object saveFloatImpl(float value, Object variables, int slotno);

	@KeepClassMember
	public static Object saveFloat(float value, Object variables, int slotno)
	{
		return impl.saveFloatImpl(value, variables, slotno);
	}

	/**
	 * Nothing here ties slotno to the value's width, so whether a long or double takes one slot
	 * number or two is left to saveLongImpl and saveDoubleImpl.
	 */
	protected abstract Object saveLongImpl(long value, Object variables, int slotno);

	@KeepClassMember
	public static Object saveLong(long value, Object variables, int slotno)
	{
		return impl.saveLongImpl(value, variables, slotno);
	}

	protected abstract Object saveDoubleImpl(double value, Object variables, int slotno);

	@KeepClassMember
	public static Object saveDouble(double value, Object variables, int slotno)
	{
		return impl.saveDoubleImpl(value, variables, slotno);
	}

	/**
	 * A String goes through this reference variant, since there is no saveString; restoreString is
	 * the only read that narrows a reference to String.
	 */
	protected abstract Object saveReferenceImpl(Object value, Object variables, int slotno);

	@KeepClassMember
	public static Object saveReference(Object value, Object variables, int slotno)
	{
		return impl.saveReferenceImpl(value, variables, slotno);
	}

	/**
	 * Each restore type matches a save variant. restoreString has no matching save method and
	 * takes the value from the same slot scheme.
	 */
	protected abstract boolean restoreBooleanImpl(Object variables, int slotno);

	/**
	 * The restore forwarders return primitives directly, so values reach the caller with no
	 * unboxing or cast here.
	 */
	@KeepClassMember
	public static boolean restoreBoolean(Object variables, int slotno)
	{
		return impl.restoreBooleanImpl(variables, slotno);
	}

	/**
	 * The restore variants are declared in the order byte, char, short, unlike the save variants,
	 * but each pairs with its save method by type, not by position.
	 */
	protected abstract byte restoreByteImpl(Object variables, int slotno);

	@KeepClassMember
	public static byte restoreByte(Object variables, int slotno)
	{
		return impl.restoreByteImpl(variables, slotno);
	}

	protected abstract char restoreCharImpl(Object variables, int slotno);

	@KeepClassMember
	public static char restoreChar(Object variables, int slotno)
	{
		return impl.restoreCharImpl(variables, slotno);
	}

	protected abstract short restoreShortImpl(Object variables, int slotno);

	@KeepClassMember
	public static short restoreShort(Object variables, int slotno)
	{
		return impl.restoreShortImpl(variables, slotno);
	}

	protected abstract int restoreIntImpl(Object variables, int slotno);

	@KeepClassMember
	public static int restoreInt(Object variables, int slotno)
	{
		return impl.restoreIntImpl(variables, slotno);
	}

	protected abstract float restoreFloatImpl(Object variables, int slotno);

	@KeepClassMember
	public static float restoreFloat(Object variables, int slotno)
	{
		return impl.restoreFloatImpl(variables, slotno);
	}

	protected abstract long restoreLongImpl(Object variables, int slotno);

	@KeepClassMember
	public static long restoreLong(Object variables, int slotno)
	{
		return impl.restoreLongImpl(variables, slotno);
	}

	protected abstract double restoreDoubleImpl(Object variables, int slotno);

	@KeepClassMember
	public static double restoreDouble(Object variables, int slotno)
	{
		return impl.restoreDoubleImpl(variables, slotno);
	}

	protected abstract Object restoreReferenceImpl(Object variables, int slotno);

	@KeepClassMember
	public static Object restoreReference(Object variables, int slotno)
	{
		return impl.restoreReferenceImpl(variables, slotno);
	}

	protected abstract String restoreStringImpl(Object variables, int slotno);

	/**
	 * The forwarder adds no cast, so the String type of the result is fixed entirely by
	 * restoreStringImpl's signature.
	 */
	@KeepClassMember
	public static String restoreString(Object variables, int slotno)
	{
		return impl.restoreStringImpl(variables, slotno);
	}

	/**
	 * The return variants take only the frame object and no slot number.
	 */
	protected abstract boolean returnBooleanImpl(Object variables);

	/**
	 * With no slot argument, the implementation alone decides where in the frame a return value is
	 * kept.
	 */
	@KeepClassMember
	public static boolean returnBoolean(Object variables)
	{
		return impl.returnBooleanImpl(variables);
	}

	protected abstract byte returnByteImpl(Object variables);

	@KeepClassMember
	public static byte returnByte(Object variables)
	{
		return impl.returnByteImpl(variables);
	}

	protected abstract short returnShortImpl(Object variables);

	@KeepClassMember
	public static short returnShort(Object variables)
	{
		return impl.returnShortImpl(variables);
	}

	protected abstract char returnCharImpl(Object variables);

	@KeepClassMember
	public static char returnChar(Object variables)
	{
		return impl.returnCharImpl(variables);
	}

	protected abstract int returnIntImpl(Object variables);

	@KeepClassMember
	public static int returnInt(Object variables)
	{
		return impl.returnIntImpl(variables);
	}

	protected abstract float returnFloatImpl(Object variables);

	@KeepClassMember
	public static float returnFloat(Object variables)
	{
		return impl.returnFloatImpl(variables);
	}

	protected abstract long returnLongImpl(Object variables);

	@KeepClassMember
	public static long returnLong(Object variables)
	{
		return impl.returnLongImpl(variables);
	}

	protected abstract double returnDoubleImpl(Object variables);

	@KeepClassMember
	public static double returnDouble(Object variables)
	{
		return impl.returnDoubleImpl(variables);
	}

	protected abstract Object returnReferenceImpl(Object variables);

	@KeepClassMember
	public static Object returnReference(Object variables)
	{
		return impl.returnReferenceImpl(variables);
	}

	protected abstract String returnStringImpl(Object variables);

	/**
	 * This mirrors restoreString: the only return variant whose reference result is narrowed to
	 * String by the signature.
	 */
	@KeepClassMember
	public static String returnString(Object variables)
	{
		return impl.returnStringImpl(variables);
	}

	/**
	 * None of these forwarders check impl, so any call before construction throws
	 * NullPointerException.
	 */
	protected abstract boolean isReturnedImpl(Object variables);

	@KeepClassMember
	public static boolean isReturned(Object variables)
	{
		return impl.isReturnedImpl(variables);
	}

	protected abstract Object inferVariableImpl(Object variables, int slotno);

	/**
	 * inferVariable names a slot number, while inferType names a Class, so the two queries search
	 * the frame by different keys.
	 */
	@KeepClassMember
	public static Object inferVariable(Object variables, int slotno)
	{
		return impl.inferVariableImpl(variables, slotno);
	}

	protected abstract Object inferTypeImpl(Object variables, Class type);

	/**
	 * Class is used as a raw type, so any Class object is passed through without generic checks.
	 */
	@KeepClassMember
	public static Object inferType(Object variables, Class type)
	{
		return impl.inferTypeImpl(variables, type);
	}

	protected abstract int inferenceImpl(Object variables);

	/**
	 * inference takes only the frame and returns whatever int inferenceImpl computes.
	 */
	@KeepClassMember
	public static int inference(Object variables)
	{
		return impl.inferenceImpl(variables);
	}

	protected abstract boolean isErrorImpl(Throwable error, String message);

	/**
	 * Both the Throwable and the message reach isErrorImpl unchanged, nulls included, and the
	 * answer returns as a plain boolean.
	 */
	@KeepClassMember
	public static boolean isError(Throwable error, String message)
	{
		return impl.isErrorImpl(error, message);
	}

	/**
	 * The field is private, so subclasses can change it only by construction; it stays null until
	 * the first subclass instance exists.
	 */
	private static PatchTrampoline impl;
}
