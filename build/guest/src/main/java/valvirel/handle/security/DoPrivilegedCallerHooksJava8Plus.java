/*
 * Adds the same caller-recording wrappers for the doPrivileged and doPrivilegedWithCombiner
 * overloads that take a Permission array, limited to Java 8 runtimes by the jre attribute. Each
 * one pushes an action-and-caller event through DoPrivilegedCallerHooks.startEvent, forwards its
 * arguments unchanged to the matching AccessController method, and pops the event in a finally
 * block, so DoPrivilegedCallerHooks.getDoPrivilegedCallerClass also finds callers of these
 * overloads.
 */
package valvirel.handle.security;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.Permission;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import valvirel.core.cache.ThreadStackEvent;
import valvirel.core.recompiler.CallerHookFor;
import valvirel.core.recompiler.JREInfo;

public final class DoPrivilegedCallerHooksJava8Plus {

    @CallerHookFor(method = "java/security/AccessController.doPrivileged(Ljava/security/PrivilegedAction;Ljava/security/AccessControlContext;[Ljava/security/Permission;)Ljava/lang/Object;",
                   jre = JREInfo.ANY_8)
    public static <T> T doPrivileged( final PrivilegedAction<T> action, AccessControlContext context, Permission[] perms, Class caller ) {

        // Null when privileged actions are accelerated; endEvent accepts that and does nothing.
        ThreadStackEvent event = DoPrivilegedCallerHooks.startEvent( action, caller );

        try {

            return AccessController.doPrivileged( action, context, perms );
        }
        finally {

            // Must run on both return and throw, or the stale pair would stay on top of this
            // thread's stack for later lookups.
            DoPrivilegedCallerHooks.endEvent( event );
        }
    }

    @CallerHookFor(method = "java/security/AccessController.doPrivilegedWithCombiner(Ljava/security/PrivilegedAction;Ljava/security/AccessControlContext;[Ljava/security/Permission;)Ljava/lang/Object;",
                   jre = JREInfo.ANY_8)
    public static <T> T doPrivilegedWithCombiner( final PrivilegedAction<T> action, AccessControlContext context, Permission[] perms, Class caller ) {

        ThreadStackEvent event = DoPrivilegedCallerHooks.startEvent( action, caller );

        try {

            // Differs from doPrivileged only in the AccessController method it forwards to; event
            // handling is identical.
            return AccessController.doPrivilegedWithCombiner( action, context, perms );
        }
        finally {

            DoPrivilegedCallerHooks.endEvent( event );
        }
    }

    @CallerHookFor(method = "java/security/AccessController.doPrivileged(Ljava/security/PrivilegedExceptionAction;Ljava/security/AccessControlContext;[Ljava/security/Permission;)Ljava/lang/Object;",
                   jre = JREInfo.ANY_8)
    public static <T> T doPrivileged( final PrivilegedExceptionAction<T> action, AccessControlContext context, Permission[] perms, Class caller ) throws PrivilegedActionException {

        ThreadStackEvent event = DoPrivilegedCallerHooks.startEvent( action, caller );

        try {

            // A PrivilegedActionException from the action propagates unchanged, after the finally
            // block has popped the event.
            return AccessController.doPrivileged( action, context, perms );
        }
        finally {

            DoPrivilegedCallerHooks.endEvent( event );
        }
    }

    @CallerHookFor(method = "java/security/AccessController.doPrivilegedWithCombiner(Ljava/security/PrivilegedExceptionAction;Ljava/security/AccessControlContext;[Ljava/security/Permission;)Ljava/lang/Object;",
                   jre = JREInfo.ANY_8)
    public static <T> T doPrivilegedWithCombiner( final PrivilegedExceptionAction<T> action, AccessControlContext context, Permission[] perms, Class caller ) throws PrivilegedActionException {

        ThreadStackEvent event = DoPrivilegedCallerHooks.startEvent( action, caller );

        try {

            // As with the PrivilegedAction form, the pair stays on the stack for exactly the
            // duration of this call.
            return AccessController.doPrivilegedWithCombiner( action, context, perms );
        }
        finally {

            DoPrivilegedCallerHooks.endEvent( event );
        }
    }
}
