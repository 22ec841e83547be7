package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

import java.util.Map;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;

/**
 * Answers the natives that java.lang.ProcessEnvironment reads the environment from when it
 * initializes, so System.getenv and ProcessBuilder.environment of the guest see the host
 * environment as SystemHooks.getenv gives it.
 */
@Inaccessible
public final class ProcessEnvironmentHooks {

    private ProcessEnvironmentHooks() {
    }

    /**
     * Unix form: names and values in turn, each encoded in the default charset, e.g. {PATH=/bin}
     * gives ["PATH", "/bin"] as bytes. ProcessEnvironment decodes them the same way.
     */
    @MethodHookFor(override = false
        , method = "java/lang/ProcessEnvironment.environ()[[B"
        , jre = { JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 }
        , os = { OSInfo.LINUX, OSInfo.SOLARIS }
    )
    public static byte[][] environ(Tag tag, Class<?> ignore) {
        Map<String, String> env = SystemHooks.getenv();
        byte[][] environ = new byte[env.size() * 2][];
        int i = 0;
        for (Map.Entry<String, String> entry : env.entrySet()) {
            environ[i++] = entry.getKey().getBytes();
            environ[i++] = entry.getValue().getBytes();
        }
        return environ;
    }

    /**
     * Windows form: one NAME=VALUE entry after the other, each ended by a NUL character, e.g.
     * "PATH=C:\bin\0TEMP=C:\tmp\0".
     */
    @MethodHookFor(override = false
        , method = "java/lang/ProcessEnvironment.environmentBlock()Ljava/lang/String;"
        , jre = { JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 }
        , os = { OSInfo.WINDOWS }
    )
    public static String environmentBlock(Tag tag, Class<?> ignore) {
        StringBuilder block = new StringBuilder();
        for (Map.Entry<String, String> entry : SystemHooks.getenv().entrySet()) {
            block.append(entry.getKey()).append('=').append(entry.getValue()).append('\u0000');
        }
        return block.toString();
    }
}
