/*
 * Presents two MethodHookInfo objects as one. Hook iterators yield the first's entries and then
 * the second's. Each onX lookup asks both and returns the single non-null hook, throwing
 * invalidState when both supply one. The view is read-only, so every add method throws. combine
 * builds it only when both sides are present.
 */
package valvirel.core.recompiler;

import sylara.unsafe.Inaccessible;

import java.util.Iterator;

import valvirel.core.utils.CompoundIterator;

@Inaccessible
final class CompoundMethodHookInfo extends MethodHookInfo
{
	private final MethodHookInfo firstInfo;
	private final MethodHookInfo secondInfo;

	private CompoundMethodHookInfo(final MethodHookInfo first, final MethodHookInfo second)
	{
		// "<COMPOUND>" stands in for a target class, since the hooks may come from two sources.
		super("<COMPOUND>");
		this.firstInfo = first;
		this.secondInfo = second;
	}

	@Override
	public Iterator<MemberInfo> enterHooks()
	{
		return CompoundIterator.combine(firstInfo.enterHooks(), secondInfo.enterHooks());
	}

	@Override
	public Iterator<MemberInfo> executeHooks()
	{
		return CompoundIterator.combine(firstInfo.executeHooks(), secondInfo.executeHooks());
	}

	@Override
	public void addMethodHook(@SuppressWarnings ("UnusedParameters") final MemberInfo memberInfo,
		@SuppressWarnings ("UnusedParameters") final ReturnHook hook)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void addEnterHook(@SuppressWarnings ("UnusedParameters") final MemberInfo memberInfo,
		@SuppressWarnings ("UnusedParameters") final ActionHook hook)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void addExitHook(@SuppressWarnings ("UnusedParameters") final MemberInfo memberInfo,
		@SuppressWarnings ("UnusedParameters")  final ReturnHook hook)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void addErrorHook(@SuppressWarnings ("UnusedParameters")  final MemberInfo memberInfo,
		@SuppressWarnings ("UnusedParameters")  final ReturnHook hook)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public ReturnHook onExecute(final MemberInfo memberInfo, final int accessFlags)
	{
		ReturnHook hook = firstInfo.onExecute(memberInfo, accessFlags);
		// The second source is queried even after the first finds a hook, so a duplicate
		// registration is detected instead of being shadowed.
		final ReturnHook otherHook = secondInfo.onExecute(memberInfo, accessFlags);
		if (hook == null) {
			hook = otherHook;
		}
		else if (otherHook != null) {
			// Two hooks for the same member and phase cannot both be applied, so the conflict is
			// an error rather than a choice.
			throw RecompilerError.invalidState();
		}
		return hook;
	}

	@Override
	public ActionHook onEnter(final MemberInfo memberInfo, final int accessFlags)
	{
		ActionHook hook = firstInfo.onEnter(memberInfo, accessFlags);
		final ActionHook otherHook = secondInfo.onEnter(memberInfo, accessFlags);
		if (hook == null) {
			hook = otherHook;
		}
		else if (otherHook != null) {
			throw RecompilerError.invalidState();
		}
		return hook;
	}

	@Override
	public ReturnHook onExit(final MemberInfo memberInfo, final int accessFlags)
	{
		ReturnHook hook = firstInfo.onExit(memberInfo, accessFlags);
		final ReturnHook otherHook = secondInfo.onExit(memberInfo, accessFlags);
		if (hook == null) {
			hook = otherHook;
		}
		else if (otherHook != null) {
			throw RecompilerError.invalidState();
		}
		return hook;
	}

	@Override
	public ReturnHook onError(final MemberInfo memberInfo, final int accessFlags)
	{
		ReturnHook hook = firstInfo.onError(memberInfo, accessFlags);
		final ReturnHook otherHook = secondInfo.onError(memberInfo, accessFlags);
		if (hook == null) {
			hook = otherHook;
		}
		else if (otherHook != null) {
			throw RecompilerError.invalidState();
		}
		return hook;
	}

	static MethodHookInfo combine(final MethodHookInfo first, final MethodHookInfo second)
	{
		// combine(null, b) returns b unchanged, combine(a, null) returns a, and both null gives
		// null. Only two non-null infos are wrapped, and nesting compounds extends this to more
		// sources.
		if (first == null) {
			return second;
		}
		if (second == null) {
			return first;
		}
		return new CompoundMethodHookInfo(first, second);
	}
}
