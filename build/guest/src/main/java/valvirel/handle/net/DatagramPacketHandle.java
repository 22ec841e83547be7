/*
 * Method hooks, with `override = false`, for the no-argument `DatagramPacket.init` and
 * `DatagramPacket.setup` methods. Both bodies are empty, so when these hooks run they do nothing.
 * The `Class` parameter is named `ignore` and is not read.
 */
package valvirel.handle.net;

import sylara.unsafe.Inaccessible;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;

/**
 * Both hooks target the same JRE and OS lists as the `Authenticator` hooks.
 */
@Inaccessible
public final class DatagramPacketHandle {

    /** @see java.net.DatagramPacket#init() */
    @MethodHookFor(
        override = false,
        method = "java/net/DatagramPacket.init()V",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static void init(Tag tag, Class<?> ignore) {
    }

    /** @see java.net.DatagramPacket#setup() */
    @MethodHookFor(
        override = false,
        method = "java/net/DatagramPacket.setup()V",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static void setup(Tag tag, Class<?> ignore) {
    }
    
}
