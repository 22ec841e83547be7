package valvirel.handle.security;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import valvirel.core.cache.ThreadStackEvent;
import valvirel.core.recompiler.CallerHookFor;
import valvirel.core.recompiler.JREInfo;

/**
 * Same recording as DoPrivilegedCallerHooks, for the doPrivilegedWithCombiner overloads that Java 6
 * added. They share its event stack, so the cached caller lookup also covers these calls.
 */
public final class DoPrivilegedCallerHooksJava6Plus {

    @CallerHookFor(method = "java/security/AccessController.doPrivilegedWithCombiner(Ljava/security/PrivilegedAction;)Ljava/lang/Object;",
                   jre = JREInfo.ANY_6_PLUS)
    public static <T> T doPrivilegedWithCombiner( final PrivilegedAction<T> action, Class caller ) {

        ThreadStackEvent event = DoPrivilegedCallerHooks.startEvent( action, caller );

        try {

            return AccessController.doPrivilegedWithCombiner( action );
        }
        finally {

            DoPrivilegedCallerHooks.endEvent( event );
        }
    }

    @CallerHookFor(method = "java/security/AccessController.doPrivilegedWithCombiner(Ljava/security/PrivilegedExceptionAction;)Ljava/lang/Object;",
                   jre = JREInfo.ANY_6_PLUS)
    public static <T> T doPrivilegedWithCombiner( final PrivilegedExceptionAction<T> action, Class caller ) throws PrivilegedActionException {

        ThreadStackEvent event = DoPrivilegedCallerHooks.startEvent( action, caller );

        try {

            return AccessController.doPrivilegedWithCombiner( action );
        }
        finally {

            DoPrivilegedCallerHooks.endEvent( event );
        }
    }
}
