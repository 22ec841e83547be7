package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.env.KeepClassMember;
import valvirel.host.ClassLoaderProxy;
import valvirel.host.jvc.BootInfo;

import sun.instrument.InstrumentationImpl;

/**
 * The guest's -javaagent support on Java 5 and later. parseJavaAgentCommands reads each agent
 * jar's manifest at boot (as the JVM does when it loads its agents) and adds its Boot-Class-Path;
 * loadAndStartAgents puts the agent jars on the system class path and calls each premain before
 * the application's main. Classes defined afterwards pass through the agents' transformers.
 */
@Inaccessible
public final class JavaAgentImplJava5Plus extends JavaAgentImpl {

    private static final String JAVA_AGENT_OPTION = "-javaagent:";

    /**
     * The agents in command-line order; filled by parseJavaAgentCommands and read-only afterwards.
     */
    private static AgentInfo[] agents = new AgentInfo[0];

    private static final IdentityHashMap<InstrumentationImpl, AgentInfo> INFOS =
            new IdentityHashMap<InstrumentationImpl, AgentInfo>();

    /**
     * Where addToClassPath puts a jar.
     */
    public static enum AppendJarTo {
        BOOTSTRAP_CLASS_LOADER,
        /** The system class loader's appendToClassPathForInstrumentation(String) method. */
        APPEND_TO_CLASS_PATH_FOR_INSTRUMENTATION_METHOD
    }

    /**
     * One -javaagent and its Instrumentation: the manifest's capabilities, and the transformer
     * flags that the InstrumentationImpl reports through the hooks.
     */
    public static final class AgentInfo {
        final String jarPath;
        final String premainClass;
        final String options;
        final InstrumentationImpl instrumentation;
        public final boolean canRedefine;
        public final boolean canRetransform;
        public volatile boolean hasTransformers;
        public volatile boolean hasRetransformableTransformers;

        AgentInfo(String jarPath, String premainClass, String options, boolean canRedefine,
                  boolean canRetransform, boolean canSetNativeMethodPrefix) {
            this.jarPath = jarPath;
            this.premainClass = premainClass;
            this.options = options;
            this.canRedefine = canRedefine;
            this.canRetransform = canRetransform;
            this.instrumentation = JavaAgentHooksJava5Plus.newInstrumentationImpl(0, canRedefine,
                    canSetNativeMethodPrefix);
        }
    }

    private JavaAgentImplJava5Plus() {
    }

    public static AgentInfo getAgentInfo(InstrumentationImpl impl) {
        synchronized (INFOS) {
            return INFOS.get(impl);
        }
    }

    /**
     * The options before the main class name are scanned as the launcher does: the value after
     * -cp/-classpath is skipped. "-javaagent:a.jar=opts" names the jar a.jar with the options
     * "opts". A jar that can't be read or has no Premain-Class fails the start.
     */
    @KeepClassMember
    public static void parseJavaAgentCommands(String[] args) throws Exception {
        ArrayList<AgentInfo> parsed = new ArrayList<AgentInfo>();
        for (int i = 0; i < args.length; i++) {
            String arg = args[i].trim();
            if (!arg.startsWith("-")) {
                break;
            }
            if (arg.equals("-cp") || arg.equals("-classpath")) {
                i++;
            } else if (arg.startsWith(JAVA_AGENT_OPTION)) {
                String command = arg.substring(JAVA_AGENT_OPTION.length());
                int eq = command.indexOf('=');
                String jarPath = eq < 0 ? command : command.substring(0, eq);
                String options = eq < 0 ? null : command.substring(eq + 1);
                parsed.add(readAgent(jarPath, options));
            }
        }
        agents = parsed.toArray(new AgentInfo[parsed.size()]);
    }

    private static AgentInfo readAgent(String jarPath, String options) throws Exception {
        Manifest manifest = null;
        try {
            JarFile jar = new JarFile(jarPath);
            try {
                manifest = jar.getManifest();
            } finally {
                jar.close();
            }
        } catch (Exception failed) {
            VMLog.warn(LogCategory.JAVA_AGENT, failed);
        }
        if (manifest == null) {
            throw new Error("Error opening zip file or JAR manifest missing : " + jarPath);
        }
        Attributes attributes = manifest.getMainAttributes();
        String premainClass = attributes.getValue("Premain-Class");
        if (premainClass == null) {
            throw new Error("Failed to find Premain-Class manifest attribute in " + jarPath);
        }
        // Relative Boot-Class-Path entries are resolved against the agent jar's directory.
        String bootClassPath = attributes.getValue("Boot-Class-Path");
        if (bootClassPath != null) {
            File jarDir = new File(jarPath).getAbsoluteFile().getParentFile();
            for (StringTokenizer entries = new StringTokenizer(bootClassPath); entries.hasMoreTokens();) {
                File entry = new File(entries.nextToken());
                if (!entry.isAbsolute()) {
                    entry = new File(jarDir, entry.getPath());
                }
                addToClassPath(entry.getPath(), true, AppendJarTo.BOOTSTRAP_CLASS_LOADER);
            }
        }
        AgentInfo info = new AgentInfo(jarPath, premainClass.trim(), options,
                "true".equalsIgnoreCase(trim(attributes.getValue("Can-Redefine-Classes"))),
                "true".equalsIgnoreCase(trim(attributes.getValue("Can-Retransform-Classes"))),
                "true".equalsIgnoreCase(trim(attributes.getValue("Can-Set-Native-Method-Prefix"))));
        synchronized (INFOS) {
            INFOS.put(info.instrumentation, info);
        }
        return info;
    }

    private static String trim(String value) {
        return value == null ? null : value.trim();
    }

    /**
     * Runs once the system class loader is set: every agent jar joins the system class path, the
     * transformers are hooked into class definition, and then each premain runs in command-line
     * order. An exception from a premain fails the start.
     */
    @KeepClassMember
    public static void loadAndStartAgents() throws Throwable {
        AgentInfo[] started = agents;
        if (started.length == 0) {
            return;
        }
        for (AgentInfo agent : started) {
            addToClassPath(agent.jarPath, false, AppendJarTo.APPEND_TO_CLASS_PATH_FOR_INSTRUMENTATION_METHOD);
        }
        new JavaAgentImplJava5Plus();
        JavaAgentAccessor.ACCESSOR.enableJavaAgents();
        for (AgentInfo agent : started) {
            PrivilegedAccessor.loadClassAndCallPremain(agent.instrumentation, agent.premainClass, agent.options);
        }
    }

    /**
     * With warnOnly (the manifest's Boot-Class-Path) a jar that can't be added is reported and
     * skipped, as the JVM does; otherwise (the Instrumentation methods) the failure is thrown.
     */
    public static void addToClassPath(String path, boolean warnOnly, AppendJarTo target) {
        try {
            if (target == AppendJarTo.BOOTSTRAP_CLASS_LOADER) {
                JavaAgentAccessor.ACCESSOR.addToBootstrapClassPath(path);
            } else {
                ClassLoader loader = ClassLoader.getSystemClassLoader();
                Method append = null;
                for (Class c = loader.getClass(); c != null && append == null; c = c.getSuperclass()) {
                    try {
                        append = c.getDeclaredMethod("appendToClassPathForInstrumentation", String.class);
                    } catch (NoSuchMethodException notHere) {
                        // look in the superclass
                    }
                }
                // A Java 5 system class loader lacks the method; being a URLClassLoader, it takes
                // the jar's URL directly, which is all that the Java 6 method does.
                if (append == null && loader instanceof URLClassLoader) {
                    append = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
                    append.setAccessible(true);
                    append.invoke(loader, new File(path).toURL());
                    return;
                }
                if (append == null) {
                    throw new UnsupportedOperationException(
                            "System class loader does not support adding to class path");
                }
                append.setAccessible(true);
                append.invoke(loader, path);
            }
        } catch (Exception failed) {
            Throwable cause = failed instanceof InvocationTargetException
                    ? ((InvocationTargetException) failed).getTargetException() : failed;
            if (!warnOnly) {
                ThrowableHooks.rethrowAsUncheckedException(cause);
            }
            VMLog.warn(LogCategory.JAVA_AGENT, path + " not added to class path", cause);
            System.err.println("WARNING: " + path + " not added to class path: " + cause);
        }
    }

    @Override
    protected byte[] invokeTransformClassFromGuestImpl(ClassLoader loader, Class clazz, String name,
            byte[] data, int off, int len, ProtectionDomain pd) {
        return transform(loader, clazz, name, data, off, len, pd);
    }

    /**
     * The host passes the proxy of the loader that defines the class; the bootstrap loader is given
     * to the transformers as null, as the JVM does.
     */
    @Override
    protected byte[] invokeTransformClassImpl(String name, byte[] data, int off, int len,
            ClassLoaderProxy loaderProxy) {
        ClassLoader loader = (ClassLoader) loaderProxy.getGuestClassLoader();
        if (loader == JavaAgentHooksJava5Plus.PrivilegedAccessor.getBootstrapClassLoader()) {
            loader = null;
        }
        return transform(loader, null, name, data, off, len, null);
    }

    /**
     * Each agent's transformers see the bytes left by the agent before it: first the plain ones,
     * then (Java 6 and later) the retransformable ones. Returns null when nothing changed. The
     * class name goes to the transformers in internal form ("a/b/C").
     */
    private static byte[] transform(ClassLoader loader, Class clazz, String name, byte[] data,
            int off, int len, ProtectionDomain pd) {
        byte[] current = data;
        if (off != 0 || len != data.length) {
            current = new byte[len];
            System.arraycopy(data, off, current, 0, len);
        }
        String internalName = name == null ? null : name.replace('.', '/');
        boolean changed = false;
        for (AgentInfo agent : agents) {
            if (JavaAgentHooksJava5Plus.getTransformerCount(agent.instrumentation) == 0) {
                continue;
            }
            byte[] result = JavaAgentHooksJava5Plus.transform(agent.instrumentation, loader, internalName,
                    clazz, pd, current, false);
            if (result != null) {
                current = result;
                changed = true;
            }
            if (BootInfo.getJRE().isJava6Plus()) {
                result = JavaAgentHooksJava5Plus.transform(agent.instrumentation, loader, internalName,
                        clazz, pd, current, true);
                if (result != null) {
                    current = result;
                    changed = true;
                }
            }
        }
        return changed ? current : null;
    }

    @Inaccessible
    static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
        static void loadClassAndCallPremain(InstrumentationImpl impl, String className, String options)
                throws Throwable {
            impl.loadClassAndCallPremain(className, options);
        }
    }
}
