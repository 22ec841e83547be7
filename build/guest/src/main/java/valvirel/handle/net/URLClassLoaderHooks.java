/*
 * Enter hooks on URLClassLoader.addURL and URLClassLoader.close, limited to the listed Oracle
 * runtimes and operating systems. Each passes its target's name to DeserialHandle.checkAccess and
 * then returns Action.NOP. Neither hook reads its tag, class loader or URL argument.
 */
package valvirel.handle.net;

import sylara.unsafe.Inaccessible;

import java.net.URL;
import java.net.URLClassLoader;

import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.handle.jaf.deserial.DeserialHandle;

@Inaccessible
public final class URLClassLoaderHooks
{
    /**
     * addURL is hooked on runtimes 4 through 8, while close below is hooked only on 7 and 8, the
     * releases in which URLClassLoader has close.
     */
    @EnterHookFor(
        override = true,
        method = "java/net/URLClassLoader.addURL(Ljava/net/URL;)V",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.WINDOWS, OSInfo.SOLARIS })
    public static Action addURL(Tag tag, URLClassLoader classLoader, URL url)
    {
        DeserialHandle.checkAccess("java.net.URLClassLoader.addURL()");
        return Action.NOP;
    }

    @EnterHookFor(
        override = true,
        method = "java/net/URLClassLoader.close()V",
        jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.WINDOWS, OSInfo.SOLARIS })
    public static Action close(Tag tag, URLClassLoader classLoader)
    {
        DeserialHandle.checkAccess("java.net.URLClassLoader.close()");
        return Action.NOP;
    }
}
