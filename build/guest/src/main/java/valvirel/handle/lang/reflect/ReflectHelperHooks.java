/*
 * For the JREs listed in jre, turns each call to ReflectHelperStubs.checkAccess into
 * sun.reflect.Reflection.ensureMemberAccess, which throws IllegalAccessException when currentClass
 * may not reach the member.
 */
package valvirel.handle.lang.reflect;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.AccessibleObject;

import valvirel.core.recompiler.InvokeHookFor;
import valvirel.core.recompiler.JREInfo;

import sun.reflect.Reflection;

@Inaccessible
public class ReflectHelperHooks {
    @InvokeHookFor(
        method = "valvirel/handle/lang/reflect/ReflectHelperStubs.checkAccess" +
            "(Ljava/lang/reflect/AccessibleObject;Ljava/lang/Class;Ljava/lang/Class;Ljava/lang/Object;I)V",
        jre = { JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6 }
    )
    public static void checkAccessJava6MinusField(AccessibleObject impl,
                                                  Class currentClass,
                                                  Class memberClass,
                                                  Object target,
                                                  int modifiers)
        throws IllegalAccessException {
        // The AccessibleObject argument is not used on these JREs, and the check depends only on
        // the two classes, the target and the modifiers.
        Reflection.ensureMemberAccess(currentClass, memberClass, target, modifiers);
    }
}
