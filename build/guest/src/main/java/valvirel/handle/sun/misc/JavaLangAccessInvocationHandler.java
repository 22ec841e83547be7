package valvirel.handle.sun.misc;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Answers the calls on the guest's JavaLangAccess proxy with the JavaLangAccessHooks method of the
 * same name, which takes a leading unused receiver followed by the call's arguments.
 */
@Inaccessible
final class JavaLangAccessInvocationHandler implements InvocationHandler {

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// equals, hashCode and toString of the proxy are those of this handler.
		if (method.getDeclaringClass() == Object.class) {
			if (method.getName().equals("equals")) {
				return Boolean.valueOf(proxy == args[0]);
			}
			return method.invoke(this, args);
		}

		final int count = (args == null) ? 0 : args.length;
		final Object[] hookArgs = new Object[count + 1];
		if (count > 0) {
			System.arraycopy(args, 0, hookArgs, 1, count);
		}

		final Method[] hooks = JavaLangAccessHooks.class.getMethods();
		for (int i = 0; i < hooks.length; i++) {
			final Method hook = hooks[i];
			if (hook.getName().equals(method.getName()) && hook.getParameterTypes().length == count + 1) {
				try {
					return hook.invoke(null, hookArgs);
				}
				catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}
		}
		throw new UnsupportedOperationException("JavaLangAccess." + method.getName());
	}
}
