package valvirel.core.recompiler;

import sylara.unsafe.Inaccessible;

import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.Type;

/**
 * Caller hooks for one target class, keyed by member.
 */
@Inaccessible
public class CallerHookInfo extends HookInfo
{
	private ConcurrentHashMap<MemberInfo, CallerHook> callerHooks;

	public CallerHookInfo(final String targetClass)
	{
		super(targetClass);
	}

	/**
	 * make sure that hook descriptor is compatible with field/method descriptor
	 */
	private void checkCompatibleDescriptors(final String targetDesc, final Hook hook)
	{
		if (!(hook instanceof CallerHook)) {
			throw RecompilerError.unsupportedOperation();
		}
		final String hookDesc = hook.getHookDescriptor();
		Type[] targetTypes, hookTypes;
		try {
			targetTypes = Type.getArgumentTypes(targetDesc);
			hookTypes = Type.getArgumentTypes(hookDesc);
		} catch (final Exception failed) {
			throw RecompilerError.unsupportedOperation("Invalid caller-hook, one of '" + targetDesc + "' and '" +
				hookDesc + "' is invalid");
		}
		// first arg of hook can be the instance for a non-static method/field
		// last arg is the class of the caller
		final int extraParams = hookTypes.length - targetTypes.length;
		if (extraParams == 2) {
			final int sort = hookTypes[0].getSort();
			if (sort != Type.OBJECT && sort != Type.ARRAY) {
				throw RecompilerError.unsupportedOperation();
			}
		}
		else if (extraParams != 1) {
			throw RecompilerError.unsupportedOperation(targetDesc + ", hook=" + hook);
		}
		// check the last caller class reference
		final String callerClassRef = hookTypes[hookTypes.length - 1].getInternalName();
		if (!"java/lang/Class".equals(callerClassRef)) {
			throw RecompilerError.unsupportedOperation("Invalid caller class reference '" + callerClassRef + "'");
		}
		// for hook parameters and return types, one of the following should hold
		// (i) they are equal (ii) t1 is Object/array and t2 is Object
		final int firstParam = extraParams == 2 ? 1 : 0;
		for (int i = 0; i < targetTypes.length; i++) {
			checkCompatible(targetTypes[i], hookTypes[i + firstParam]);
		}
		// The direction is reversed here: the hook's return value must fit the target's return
		// type.
		checkCompatible(Type.getReturnType(hookDesc), Type.getReturnType(targetDesc));
	}

	private void checkCompatible(final Type fromType, final Type toType)
	{
		final int fromSort = fromType.getSort();
		final int toSort = toType.getSort();
		// Only sorts are compared, so any two object types pass, e.g. String against Integer.
		if (fromSort == toSort) {
			return;
		}
		if (toSort == Type.OBJECT && (fromSort == Type.OBJECT || fromSort == Type.ARRAY)) {
			return;
		}
		throw RecompilerError.unsupportedOperation();
	}

	/**
	 * Synchronized so the duplicate check and the put happen together; a second hook for the same
	 * member is an error.
	 */
	private synchronized void addHook(final ConcurrentHashMap<MemberInfo, CallerHook> hooks, final MemberInfo memberInfo,
		final CallerHook hook)
	{
		if (hooks.get(memberInfo) != null) {
			// overrides not supported for caller hooks
			throw RecompilerError.invalidState();
		}
		checkCompatibleDescriptors(memberInfo.getDescriptor(), hook);
		hooks.put(memberInfo.clone(), hook);
	}

	public synchronized void addCallerHook(final MemberInfo memberInfo, final CallerHook hook)
	{
		if (callerHooks == null) {
			callerHooks = new ConcurrentHashMap<MemberInfo, CallerHook>();
		}
		addHook(callerHooks, memberInfo, hook);
	}

	public CallerHook onInvoke(final MemberInfo memberInfo, final String callerClass)
	{
		CallerHook hook;

		if (callerHooks != null) {
			hook = callerHooks.get(memberInfo);
			// A hook that rejects the caller yields null, as if no hook existed.
			if (hook != null && hook.acceptCaller(callerClass)) {
				return hook;
			}
		}
		return null;
	}
}
