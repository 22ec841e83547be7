package valvirel.core.recompiler;

import sylara.unsafe.Inaccessible;

import java.util.ArrayList;

/**
 * Hook applied at call sites; action descriptors are rejected at construction.
 */
@Inaccessible
public class CallerHook extends Hook
{
	private ArrayList<String> rejectList;

	CallerHook(final String hookClass, final String hookMethod, final String hookDescriptor)
	{
		super(hookClass, hookMethod, hookDescriptor);
		if (isActionDescriptor(hookDescriptor)) {
			throw RecompilerError.unsupportedOperation();
		}
	}

	void rejectCaller(String callerPrefix)
	{
		// store the prefix in internal class name format
		callerPrefix = callerPrefix.replace('.', '/');
		if (rejectList == null) {
			rejectList = new ArrayList<String>(4);
		}
		if (!rejectList.contains(callerPrefix)) {
			rejectList.add(callerPrefix);
		}
	}

	boolean acceptCaller(final String callerClass)
	{
		// don't accept hooks for methods in the same class as the hook
		if (getHookClass().equals(callerClass)) {
			return false;
		}
		// A null caller is never rejected by the list.
		if (rejectList != null && callerClass != null) {
			final int len = rejectList.size();
			for (int i = 0; i < len; i++) {
				final String rejectPrefix = rejectList.get(i);
				// prefix check used to consider inner classes also
				if (callerClass.startsWith(rejectPrefix)) {
					return false;
				}
			}
			return true;
		}
		return true;
	}

	@Override
	protected boolean isCompatibleActionDescriptor(final String descriptor)
	{
		return descriptor.endsWith(ActionHook.ACTION_RETURN);
	}
}
