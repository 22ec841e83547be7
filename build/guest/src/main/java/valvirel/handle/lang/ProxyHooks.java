/*
 * Hooks into java.lang.reflect.Proxy. Calls to defineClass0 are routed to
 * ClassLoader.defineProxyClass through a PrivilegedAccessor subclass. The entry hook on
 * checkProxyAccess returns early, skipping the check, when the class found three frames up is the
 * annotation hooks class. In every other case it returns NOP and the check runs normally.
 */
package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

import valvirel.core.env.ProGuardNames;
import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.ReturnAction;
import valvirel.core.recompiler.Tag;
import valvirel.core.utils.ReflectionUtils;

@Inaccessible
public final class ProxyHooks {
    /**
     * Name of the annotation hooks class; calls coming from it skip the
     * proxy access check.
     */
    private static final String ANNOTATION_HOOKS = ProGuardNames.valvirel_handle_lang_AnnotationHooks;

    @MethodHookFor(override = false
        , method = "java/lang/reflect/Proxy.defineClass0(Ljava/lang/ClassLoader;Ljava/lang/String;[BII)Ljava/lang/Class;"
    )
    public static Class defineClass0(Tag tag, Class ignore, ClassLoader loader, String name, byte[] b, int off, int len) {
        return PrivilegedAccessor.defineProxyClass(loader, name, b, off, len);
    }

    // Skips the proxy access check when the caller is the annotation hooks class.
    @EnterHookFor(override = false
        , method = "java/lang/reflect/Proxy.checkProxyAccess(Ljava/lang/Class;Ljava/lang/ClassLoader;[Ljava/lang/Class;)V"
    )
    public static Action checkProxyAccess(Tag tag, Class ignore, Class<?> caller, ClassLoader loader, Class<?>... interfaces) {
        // This uses the stack rather than the caller argument; a null result falls through to the
        // normal check.
        Class realCaller = ReflectionUtils.getCallerClass(3);

        if (realCaller != null && realCaller.getName().equals(ANNOTATION_HOOKS)) {
            return ReturnAction.RETURN_VOID;
        }

        return Action.NOP;
    }

    @Inaccessible
    final static class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
        static Class defineProxyClass(ClassLoader loader, String name, byte[] classfile, int offset, int length) {
            // Passes the loader, name and byte range through without change.
            return ClassLoader.defineProxyClass(loader, name, classfile, offset, length);
        }
    }
}
