/*
 * One enter hook on the static URL.setURLStreamHandlerFactory for the listed Oracle runtimes and
 * operating systems. It reports the call to DeserialHandle.checkAccess and returns Action.NOP.
 */
package valvirel.handle.net;

import sylara.unsafe.Inaccessible;

import java.net.URLStreamHandlerFactory;

import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.handle.jaf.deserial.DeserialHandle;

@Inaccessible
public final class URLHooks
{
    /**
     * Unlike the URLClassLoader hooks, this one sets no override flag. Because its target is
     * static, it receives a Class where instance hooks receive the object.
     */
    @EnterHookFor(
        method = "java/net/URL.setURLStreamHandlerFactory(Ljava/net/URLStreamHandlerFactory;)V",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.WINDOWS, OSInfo.SOLARIS })
    public static Action setURLStreamHandlerFactory(Tag tag, Class clazz, URLStreamHandlerFactory handler)
    {
        DeserialHandle.checkAccess("java.net.URL.setURLStreamHandlerFactory()");
        return Action.NOP;
    }
}
