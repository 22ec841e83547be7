/*
 * Wraps each AccessController.doPrivileged call so that, while the action runs, the current
 * thread's event stack holds a pair of the action and the class passed in as its caller.
 * getDoPrivilegedCallerClass reads that pair back when asked about the same action object, and
 * otherwise asks SunReflectionBackend to find the caller on the stack. Each wrapper pushes before
 * delegating and pops in a finally block, so nested calls stack up and unwind in order even when
 * the action throws. When DoPrivilegedHooks.ACCELERATE_PRIVILEGED_ACTIONS is set, nothing is
 * pushed and every lookup takes the slow path.
 */
package valvirel.handle.security;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import valvirel.core.cache.ThreadStackEvent;
import valvirel.core.cache.ThreadEventStack;
import valvirel.core.recompiler.CallerHookFor;
import valvirel.host.lang.reflect.SunReflectionBackend;

public final class DoPrivilegedCallerHooks {

    /**
     * Per-thread stack whose events carry an Object[] of {action, caller}, built only by
     * startEvent since the field is private.
     */
    private static final ThreadEventStack DO_PRIV_EVENTS = new ThreadEventStack();

    /**
     * Only the innermost event is compared, by identity, so an action belonging to an outer
     * doPrivileged, or a thread with no event, falls through to the slow lookup.
     */
    static Class getDoPrivilegedCallerClass( Object action ) {

        ThreadStackEvent        event       = DO_PRIV_EVENTS.currentEvent();
        // Null when no wrapped doPrivileged is in progress on this thread, which skips the quick
        // check.
        Object[]            eventValue  = event != null ? (Object[])event.value : null;

        /** Quick check of the caller cached on top of the private events stack for this action. */
        if( eventValue != null && eventValue[ 0 ] == action ) {

            return (Class)eventValue[ 1 ];
        }

        /**
         * No cached caller for this action, so asks the reflection backend to find it on the stack.
         */
        return getPrivilegedCallerClassSlow();
    }

    private static Class getPrivilegedCallerClassSlow() {
        return SunReflectionBackend.getDoPrivilegedCallerClass( AccessController.class, DoPrivilegedCallerHooks.class );
    }

    /**
     * Returns null when acceleration is on; endEvent then skips the pop, so that null is never
     * dereferenced.
     */
    static ThreadStackEvent startEvent( Object action, Class caller ) {

        return ! DoPrivilegedHooks.ACCELERATE_PRIVILEGED_ACTIONS ? DO_PRIV_EVENTS.startEvent( new Object[] { action, caller } ) : null;
    }

    static void endEvent( ThreadStackEvent event ) {

        if( ! DoPrivilegedHooks.ACCELERATE_PRIVILEGED_ACTIONS ) {

            event.endEvent();
        }
    }

    @CallerHookFor(method = "java/security/AccessController.doPrivileged(Ljava/security/PrivilegedAction;)Ljava/lang/Object;")
    public static <T> T doPrivileged( final PrivilegedAction<T> action, Class caller ) {

        ThreadStackEvent    event       = startEvent( action, caller );

        try {

            // The event is pushed before this call so that code inside the action asking for its
            // caller finds the pair on top of the stack.
            return AccessController.doPrivileged( action );
        }
        finally {

            // Runs on both return and throw; without it a finished action's pair would stay on top
            // and hide the events of later calls.
            endEvent( event );
        }
    }

    @CallerHookFor(method = "java/security/AccessController.doPrivileged(Ljava/security/PrivilegedAction;Ljava/security/AccessControlContext;)Ljava/lang/Object;")
    public static <T> T doPrivileged( final PrivilegedAction<T> action, AccessControlContext context, Class caller ) {

        ThreadStackEvent    event       = startEvent( action, caller );

        try {

            return AccessController.doPrivileged( action, context );
        }
        finally {

            endEvent( event );
        }
    }

    @CallerHookFor(method = "java/security/AccessController.doPrivileged(Ljava/security/PrivilegedExceptionAction;)Ljava/lang/Object;")
    public static <T> T doPrivileged( final PrivilegedExceptionAction<T> action, Class caller ) throws PrivilegedActionException {

        ThreadStackEvent    event       = startEvent( action, caller );

        try {

            return AccessController.doPrivileged( action );
        }
        finally {

            endEvent( event );
        }
    }

    @CallerHookFor(method = "java/security/AccessController.doPrivileged(Ljava/security/PrivilegedExceptionAction;Ljava/security/AccessControlContext;)Ljava/lang/Object;")
    public static <T> T doPrivileged( final PrivilegedExceptionAction<T> action, AccessControlContext context, Class caller ) throws PrivilegedActionException {

        ThreadStackEvent    event       = startEvent( action, caller );

        try {

            return AccessController.doPrivileged( action, context );
        }
        finally {

            endEvent( event );
        }
    }
}
