package valvirel.core.agent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.ConcurrentHashMap;

import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.InvokeHook;
import valvirel.core.recompiler.InvokeHookInfo;
import valvirel.core.recompiler.MemberInfo;
import valvirel.core.recompiler.Recompiler;
import valvirel.core.recompiler.ReturnAction;
import valvirel.core.trampolines.ReflectTrampoline;
import valvirel.core.utils.MethodAccess;

/**
 * Routes reflective calls of hooked methods through their invoke hooks. Invoke hooks are placed
 * at call sites, so a call made through Method.invoke would otherwise bypass them.
 */
final public class ReflectTrampolineImpl extends ReflectTrampoline {
    /** Hook accessors by hook symbol, created on first use. */
    private static final ConcurrentHashMap<String, MethodAccess> HOOKS = new ConcurrentHashMap<String, MethodAccess>();

    /**
     * Returns a return action with the hook's result when the method has an invoke hook, and
     * Action.NOP otherwise, which lets the original Method.invoke run.
     */
    protected Object invokeImpl(Method method, Object thisRef, Object[] args) throws Exception {
        if (method == null) {
            return Action.NOP;
        }
        final InvokeHookInfo hookInfo = Recompiler.getRecompiler().getInvokeHook(method.getDeclaringClass());
        if (hookInfo == null) {
            return Action.NOP;
        }
        final InvokeHook hook = hookInfo.onInvoke(new MemberInfo(method), null);
        if (hook == null) {
            return Action.NOP;
        }
        final String symbol = hook.getHookClass() + "." + hook.getHookMethod() + hook.getHookDescriptor();
        MethodAccess access = HOOKS.get(symbol);
        if (access == null) {
            access = new MethodAccess(symbol);
            HOOKS.put(symbol, access);
        }
        if (!access.isSupported()) {
            return Action.NOP;
        }
        final int count = (args == null) ? 0 : args.length;
        // An instance method's hook takes the receiver as an extra leading parameter.
        final boolean withReceiver = !Modifier.isStatic(method.getModifiers());
        final Object[] params = new Object[withReceiver ? count + 1 : count];
        if (withReceiver) {
            params[0] = thisRef;
        }
        if (count > 0) {
            System.arraycopy(args, 0, params, withReceiver ? 1 : 0, count);
        }
        try {
            return new ReturnAction(access.invokeStatic(params));
        } catch (Throwable failed) {
            // The hook stands in for the method, so what it throws reaches the caller the way
            // Method.invoke reports the method's own exceptions.
            throw new InvocationTargetException(failed);
        }
    }
}
