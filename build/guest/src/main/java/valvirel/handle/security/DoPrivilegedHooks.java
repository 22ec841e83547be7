package valvirel.handle.security;

import sylara.unsafe.Inaccessible;

import java.security.AccessControlContext;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import valvirel.core.cache.ThreadStackEvent;
import valvirel.core.cache.ThreadEventStack;
import valvirel.core.config.Flag;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;

/**
 * Hooks for the native doPrivileged methods of the guest AccessController. The action runs with a
 * privileged frame recorded for the thread; AccessControllerHooks finds the frame on the stack by
 * this class, directly followed by AccessController, and ends its walk at the caller.
 */
@Inaccessible
public final class DoPrivilegedHooks {

    /**
     * When set, the doPrivileged caller hooks push no caller events and callers are always found
     * on the stack.
     */
    static final boolean ACCELERATE_PRIVILEGED_ACTIONS = Flag.getBoolean("oceanic.AcceleratePrivilegedActions");

    /**
     * The context passed to each running doPrivileged call of the thread (null for none), innermost
     * first.
     */
    private static final ThreadEventStack PRIVILEGED_CONTEXTS = new ThreadEventStack();

    private DoPrivilegedHooks() {
    }

    /**
     * The context of the innermost running doPrivileged call of the thread, or null.
     */
    static AccessControlContext getPrivilegedContext() {
        ThreadStackEvent event = PRIVILEGED_CONTEXTS.currentEvent();
        return event != null ? (AccessControlContext) event.value : null;
    }

    @MethodHookFor(method = "java/security/AccessController.doPrivileged(Ljava/security/PrivilegedAction;)Ljava/lang/Object;")
    public static Object doPrivileged(Tag tag, Class ignore, PrivilegedAction action) {
        return run(action, null);
    }

    @MethodHookFor(method = "java/security/AccessController.doPrivileged(Ljava/security/PrivilegedAction;Ljava/security/AccessControlContext;)Ljava/lang/Object;")
    public static Object doPrivileged(Tag tag, Class ignore, PrivilegedAction action, AccessControlContext context) {
        return run(action, context);
    }

    @MethodHookFor(method = "java/security/AccessController.doPrivileged(Ljava/security/PrivilegedExceptionAction;)Ljava/lang/Object;")
    public static Object doPrivileged(Tag tag, Class ignore, PrivilegedExceptionAction action)
            throws PrivilegedActionException {
        return run(action, null);
    }

    @MethodHookFor(method = "java/security/AccessController.doPrivileged(Ljava/security/PrivilegedExceptionAction;Ljava/security/AccessControlContext;)Ljava/lang/Object;")
    public static Object doPrivileged(Tag tag, Class ignore, PrivilegedExceptionAction action, AccessControlContext context)
            throws PrivilegedActionException {
        return run(action, context);
    }

    private static Object run(PrivilegedAction action, AccessControlContext context) {
        if (action == null) {
            throw new NullPointerException();
        }
        ThreadStackEvent event = PRIVILEGED_CONTEXTS.startEvent(context);
        try {
            return action.run();
        } finally {
            event.endEvent();
        }
    }

    /**
     * Checked exceptions of the action come out wrapped in a PrivilegedActionException; unchecked
     * ones and errors pass through as they are.
     */
    private static Object run(PrivilegedExceptionAction action, AccessControlContext context)
            throws PrivilegedActionException {
        if (action == null) {
            throw new NullPointerException();
        }
        ThreadStackEvent event = PRIVILEGED_CONTEXTS.startEvent(context);
        try {
            return action.run();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new PrivilegedActionException(e);
        } finally {
            event.endEvent();
        }
    }
}
