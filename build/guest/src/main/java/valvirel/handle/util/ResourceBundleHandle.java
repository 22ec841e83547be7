/*
 * Hook for ResourceBundle.getClassContext that answers from the guest's own call stack through
 * VMStack instead of the native method, giving back a fixed three-element array.
 */
package valvirel.handle.util;

import sylara.unsafe.Inaccessible;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.handle.harmony.vm.VMStack;

@Inaccessible
public final class ResourceBundleHandle {

    @MethodHookFor(override = false,
                   method = "java/util/ResourceBundle.getClassContext()[Ljava/lang/Class;",
                   jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7},
                   os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static Class[] getClassContext(Tag tag, Class<?> ignore) {
        // Classes of the three nearest callers on the stack.
        Class c1 = VMStack.getCallerClass(1);
        Class c2 = VMStack.getCallerClass(2);
        Class c3 = VMStack.getCallerClass(3);

        // Index zero holds the nearest caller at depth one, index two the one at depth three.
        return new Class[] {c1, c2, c3};
    }
}
