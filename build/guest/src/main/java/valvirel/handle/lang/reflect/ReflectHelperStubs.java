/*
 * Declares the checkAccess signature that callers compile against. KeepClass and KeepClassMember
 * keep it present so that the JRE-specific InvokeHookFor methods have a call target to rewrite.
 */
package valvirel.handle.lang.reflect;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.AccessibleObject;

import valvirel.core.env.KeepClass;
import valvirel.core.env.KeepClassMember;

@Inaccessible
@KeepClass
public class ReflectHelperStubs {
    @KeepClassMember
    public static void checkAccess(AccessibleObject impl,
                                   Class currentClass,
                                   Class memberClass,
                                   Object target,
                                   int modifiers)
        throws IllegalAccessException {
        /* serve as method stub in ReplicaLand */
    }
}
