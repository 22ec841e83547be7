/*
 * For the Java 7 and 8 JREs, rewrites calls to ReflectHelperStubs.checkAccess into
 * AccessibleObject's own checkAccess on impl. That method is not public there, so it is reached
 * through the nested PrivilegedAccessor. Any IllegalAccessException it throws passes straight back
 * to the caller of the stub.
 */
package valvirel.handle.lang.reflect;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.AccessibleObject;

import valvirel.core.recompiler.InvokeHookFor;
import valvirel.core.recompiler.JREInfo;

@Inaccessible
public class ReflectHelperHooksJava7Plus {
    @InvokeHookFor(
        method = "valvirel/handle/lang/reflect/ReflectHelperStubs.checkAccess" +
            "(Ljava/lang/reflect/AccessibleObject;Ljava/lang/Class;Ljava/lang/Class;Ljava/lang/Object;I)V",
        jre = { JREInfo.ANY_7, JREInfo.ANY_8 }
    )
    public static void checkAccessJava7Plus(AccessibleObject impl,
                                            Class currentClass,
                                            Class memberClass,
                                            Object target,
                                            int modifiers)
        throws IllegalAccessException {
        PrivilegedAccessor.checkAccess(impl, currentClass, memberClass, target, modifiers);
    }

    @Inaccessible
    public static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
        public static void checkAccess(AccessibleObject impl,
                                       Class currentClass,
                                       Class memberClass,
                                       Object target,
                                       int modifiers)
            throws IllegalAccessException {
            // Unlike the older-JRE hook, this one calls a method on impl itself, so impl must not
            // be null here.
            impl.checkAccess(currentClass, memberClass, target, modifiers);
        }
    }
}
