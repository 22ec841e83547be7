/*
 * Supplies a replacement body for DriverManager.getCallerClassLoader under the JREInfo entries
 * ORACLE_4 to ORACLE_7, answering with the class loader of a class found further up the call
 * stack.
 */
package valvirel.handle.sql;

import sylara.unsafe.Inaccessible;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;

import sun.reflect.Reflection;

@Inaccessible
public class DriverManagerHandle {
    @MethodHookFor(
            override = false,
            method = "java/sql/DriverManager.getCallerClassLoader()Ljava/lang/ClassLoader;",
            jre = {
                    JREInfo.ORACLE_4,
                    JREInfo.ORACLE_5,
                    JREInfo.ORACLE_6,

                    JREInfo.ORACLE_7
            },
            os = {
                    OSInfo.LINUX,
                    OSInfo.SOLARIS,
                    OSInfo.WINDOWS
            }
    )
    public static ClassLoader getCallerClassLoader(Tag tag, Class<?> ignore) {
        // In Reflection's numbering, 0 is Reflection itself and 1 is this hook, so depth 3 skips
        // the hook's direct caller.
        Class<?> clazz = Reflection.getCallerClass(3);
        if (clazz != null) {
            return clazz.getClassLoader();
        } else {
            // Null when no class sits at that depth; getClassLoader also gives null for bootstrap
            // classes.
            return null;
        }
    }
}
