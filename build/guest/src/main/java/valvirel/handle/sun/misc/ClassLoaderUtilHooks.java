/*
 * Runs an access check as an enter hook for sun.misc.ClassLoaderUtil.releaseLoader, only on the
 * listed Oracle JREs and operating systems; the hook reads none of the loader or list arguments.
 */
package valvirel.handle.sun.misc;

import sylara.unsafe.Inaccessible;

import java.net.URLClassLoader;
import java.util.List;

import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.handle.jaf.deserial.DeserialHandle;

/**
 *
 * Method hooks for sun.misc.ClassLoaderUtil
 *
 *
 */

@Inaccessible
public final class ClassLoaderUtilHooks {

    /**
     *
     * Checks access to sun.misc.ClassLoaderUtil.releaseLoader()
     * before the original method runs.
     *
     */

    @EnterHookFor(method = "sun/misc/ClassLoaderUtil.releaseLoader(Ljava/net/URLClassLoader;Ljava/util/List;)Ljava/util/List;",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.WINDOWS, OSInfo.SOLARIS})
    public static Action releaseLoader(Tag tag, Class clazz, URLClassLoader classLoader, List url) {

        // This is the hook's only check; the dotted method label passed here names the hooked call
        // for DeserialHandle.
        DeserialHandle.checkAccess("sun.misc.ClassLoaderUtil.releaseLoader()");

        // NOP leaves the hooked method's arguments and result untouched.
        return Action.NOP;

    }

}
