package valvirel.handle.sun.misc;

import sylara.unsafe.Inaccessible;

import java.net.URL;

import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.handle.jaf.deserial.DeserialHandle;

import sun.misc.URLClassPath;

/**
 *
 * Method hooks for sun.misc.URLClassPath
 *
 *
 */

@Inaccessible
public final class URLClassPathHooks {

    /**
     *
     * Checks access to sun.misc.URLClassPath.addURL()
     *
     * @param tag the tag
     * @param loader URLClassPath instance
     * @param url the url upon which this class loader looks for classes / resources
     */

    @EnterHookFor(override = true, method = "sun/misc/URLClassPath.addURL(Ljava/net/URL;)V",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.WINDOWS, OSInfo.SOLARIS})
    public static Action addURL(Tag tag, URLClassPath loader, URL url) {

        // The access check runs on entry, before addURL's own code; NOP then lets addURL continue
        // unchanged.
        DeserialHandle.checkAccess("sun.misc.URLClassPath.addURL()");

        return Action.NOP;

    }

    /**
     *
     * Checks access to sun.misc.URLClassPath.closeLoaders()
     *
     * @param tag the tag
     * @param loader URLClassPath instance
     */

    @EnterHookFor(override = true, method = "sun/misc/URLClassPath.closeLoaders()Ljava/util/List;",
            jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.WINDOWS, OSInfo.SOLARIS})
    public static Action closeLoaders(Tag tag, URLClassPath loader) {

        // Unlike addURL, which also covers Oracle 4 to 6, this hook applies only to the Oracle 7
        // and 8 entries listed in its annotation.
        DeserialHandle.checkAccess("sun.misc.URLClassPath.closeLoaders()");

        return Action.NOP;

    }

}
