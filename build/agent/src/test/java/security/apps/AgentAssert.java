package security.apps;

import java.lang.reflect.Field;

/**
 * Fails an assertion of the agent: calls VMLog.__assert(false, the argument) of the agent that
 * protects this JVM (through the loader of its jars), then prints "went on".
 */
public class AgentAssert {
    public static void main(String[] args) throws Exception {
        Field loader = Class.forName("obnonex.safezone.Loader").getDeclaredField("agentLoader");
        loader.setAccessible(true);
        Class<?> log = Class.forName("valvirel.core.config.VMLog", true, (ClassLoader) loader.get(null));
        log.getMethod("__assert", boolean.class, String.class).invoke(null, false, args[0]);
        System.out.println("went on");
    }
}
