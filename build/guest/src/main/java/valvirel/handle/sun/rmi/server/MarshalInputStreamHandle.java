/*
 * Replaces MarshalInputStream.latestUserDefinedLoader on Oracle JREs 4 to 7 with a walk over the
 * classes on the current stack. It returns the class loader of the first class whose loader is not
 * null.
 */
package valvirel.handle.sun.rmi.server;

import sylara.unsafe.Inaccessible;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.handle.harmony.vm.VMStack;
import valvirel.handle.lang.ClassHandle;

@Inaccessible
public class MarshalInputStreamHandle {

    @MethodHookFor(
            override = false,
            method = "sun/rmi/server/MarshalInputStream.latestUserDefinedLoader()Ljava/lang/ClassLoader;",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static ClassLoader latestUserDefinedLoader(Tag tag, Class<?> ignore) {
        // If the array is empty the loop does nothing and the method returns null, the same result
        // as when every class on the stack has a null loader.
        Class[] classes = VMStack.getClasses(-1, false);

        // first class on the stack with a non-null loader wins
        for (Class clazz : classes) {
            ClassLoader loader = ClassHandle.getClassLoaderSafe(clazz);
            if (loader != null) {
                return loader;
            }
        }
        return null;
    }
}
