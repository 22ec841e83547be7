/*
 * Forwards the method, receiver and argument array to a subclass's invokeImpl, which is stored
 * once in a static field.
 */
package valvirel.core.trampolines;

import java.lang.reflect.Method;

import valvirel.core.env.KeepClassMember;

public abstract class ReflectTrampoline extends BootstrapTrampoline
{
	protected ReflectTrampoline()
	{
		if (impl == null)
			impl = this;
	}

	protected abstract Object invokeImpl(Method method, Object thisRef, Object[] args)
		throws Exception;

	@KeepClassMember
	public static Object invoke(Method method, Object thisRef, Object[] args)
		throws Exception
	{
		// There is no null check, and any exception from invokeImpl propagates to the caller
		// unchanged.
		return impl.invokeImpl(method, thisRef, args);
	}

	private static ReflectTrampoline impl;

}
