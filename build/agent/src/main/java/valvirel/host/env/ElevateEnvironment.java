/*
 * Sets up the host-side Environment for the agent and then serves as it. init must run first: it
 * records the Instrumentation handle, installs the class loader, name-encoding and native agent
 * supports, builds the capabilities, and creates and installs the environment. It then loads the
 * compiler, the recompiler and the firewall with its rules. The instance methods answer core
 * queries mostly by forwarding to host classes such as BootstrapClassLoader, HostThread,
 * TaintBackend and BootInfo. The Instrumentation, the boot flag, the firewall and the host jar
 * name are static, so every instance shares them.
 */
package valvirel.host.env;

import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrRuleType;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.util.EnumSet;
import java.util.Map;

import valvirel.core.ai.AgentInterface;
import valvirel.core.ai.ReflectiveAgentInterfaceSpi;
import valvirel.core.armr.ArmrCapabilities;
import valvirel.core.armr.ArmrBoundedRuleStorage;
import valvirel.core.armr.ArmrRuleStorage;
import valvirel.core.armr.ArmrRules;
import valvirel.core.armr.patch.ARMRClassLoader;
import valvirel.core.armr.patch.JavacFileManager;
import valvirel.core.armr.patch.PatchTrampolineImpl;
import valvirel.core.cache.ThreadState;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.dynatrace.DynatraceBackendWrapper;
import valvirel.core.env.ClassLoaderReference;
import valvirel.core.env.ClassLoaderSupport;
import valvirel.core.env.Environment;
import valvirel.core.env.JavacCompilerLoader;
import valvirel.core.env.JdkModuleClassTransformer;
import valvirel.core.env.KeepClassMember;
import valvirel.core.env.NSLRSupport;
import valvirel.core.env.NativeAgentSupport;
import valvirel.core.env.TrampolineLoader;
import valvirel.core.exception.UncatchableThrowablesTrampolineImpl;
import valvirel.core.jaf.Category;
import valvirel.core.jaf.JavaApplicationFirewall;
import valvirel.core.jaf.RuleFactory;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;
import valvirel.core.jaf.sql.SQLIBackend;
import valvirel.core.recompiler.ActionTrampolineImpl;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.Recompiler;
import valvirel.core.recompiler.TagTrampolineImpl;
import valvirel.core.tainting.TaintBackend;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.hashcode.ObjectHeaderHashcodeAccess;
import valvirel.core.utils.PathNormalizer;
import valvirel.host.BootstrapClassLoader;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.HostThread;
import valvirel.host.cartridges.RuntimeEnvironment;
import valvirel.host.dynatrace.HostDynatraceBackendWrapper;
import valvirel.host.jvc.BootInfo;
import valvirel.host.jvc.Container;
import valvirel.host.zones.recompiler.GuestRecompiler;

public final class ElevateEnvironment extends Environment
{
    /**
     * Set by init and returned by getInstrumentation; it stays null until init runs.
     */
    private static Instrumentation instrumentationAPI;

    /**
     * Latches to true once isBootedSlow sees a booted container and is never reset, so after that
     * isBooted no longer does the container check.
     */
    private static boolean booted = false;

    /**
     * Created near the end of init from the installed environment and the capabilities; getJaf
     * returns null before that.
     */
    private static JavaApplicationFirewall jaf;

    /**
     * Read once when the class loads; if either flag is true, shouldCompileHooks returns true
     * without looking at any rules.
     */
    @KeepClassMember
    private static final boolean COMPILE_INACTIVE_HOOKS =
        Flag.getBoolean("oceanic.rules.autoreload") || Flag.getBoolean("oceanic.CompileInactiveHooks");

    /**
     * Holds only the file name of the jar containing this class, with no directory;
     * getAgentJarFile joins it to the configured home directory.
     */
    private static final String HOST_JAR_FILE;

    /**
     * Must be called with the JVM's Instrumentation before the other members are used. No step
     * catches exceptions, so a failure in any step propagates to the caller and the installations
     * made by earlier steps stay in place.
     */
    public static ElevateEnvironment init(Instrumentation api)
        throws Exception
    {
        instrumentationAPI = api;

        ClassLoaderSupport.install(new HostClassLoaderSupport());
        HostSpecificLoader.bootup();
        // As in agent mode: the JDK's modules are opened to the agent, then the trampolines go into
        // the bootstrap loader before the environment registers their hooks.
        JdkModuleClassTransformer.transformOnce(api);
        TrampolineLoader.bootup("core.jar");
        NSLRSupport.install(new HostNSLRSupport());

        // The reflective fallback is used only when no interface provider has been installed
        // already.
        if(!AgentInterface.hasSpiInstalled())
            AgentInterface.setFallbackSpi(ReflectiveAgentInterfaceSpi.getObnonexAgentSpi());

        final ArmrCapabilities armrCapabilities = setUpArmrCapabilities();
        setUpPortalLogging();

        final ElevateEnvironment environment = new ElevateEnvironment();
        // Hashcode access is configured from the application JRE reported by BootInfo (through
        // getApplicationJRE) before Environment.install publishes the environment.
        ObjectHeaderHashcodeAccess.initialize(environment.getApplicationJRE(), Flag.getBoolean("oceanic.UseObjectHeaderTracing"));
        Environment.install(environment);

        JavacCompilerLoader.loadJavaCompiler(api);

        NativeAgentSupport.install(new HostNativeAgentSupport());
        Recompiler.install(new GuestRecompiler(api));
        // The firewall gets the environment just built and the capabilities from
        // setUpArmrCapabilities, and its rules are loaded before init returns.
        jaf = new JavaApplicationFirewall(environment, armrCapabilities);
        loadRulesAndConfigureReload(jaf);

        return environment;
    }

    /**
     * Every construction registers the patch, action and tag trampoline hooks; the
     * uncatchable-throwable hook is added only when SQLIBackend enables it.
     */
    public ElevateEnvironment()
    {
        TrampolineLoader.addRecompilerHooks(new PatchTrampolineImpl());
        TrampolineLoader.addRecompilerHooks(new ActionTrampolineImpl());
        TrampolineLoader.addRecompilerHooks(new TagTrampolineImpl());

        if(SQLIBackend.IS_UNCATCHABLE_THROWABLE_ENABLED)
            TrampolineLoader.addRecompilerHooks(new UncatchableThrowablesTrampolineImpl());
    }

    @Override
    public ARMRClassLoader newARMRClassLoader(ClassLoaderReference parent, Map<String, JavacFileManager.GeneratedClassBuffer> classes)
    {
        return new HostARMRClassLoader(parent, classes);
    }

    /**
     * A null loader makes Class.forName use the bootstrap loader, and false skips static
     * initialisation of the loaded class.
     */
    @Override
    public Class loadObnonexClass(String name)
        throws ClassNotFoundException
    {
        return Class.forName(name, false, null);
    }

    @Override
    public boolean isObnonexClass(Class clazz)
    {
        return BootstrapClassLoader.isObnonexClass(clazz.getName());
    }

    /**
     * The loader argument is ignored; only the slash-separated name decides the answer.
     */
    @Override
    public boolean isObnonexClass(ClassLoader loader, String slashName)
    {
        return BootstrapClassLoader.isObnonexSlashPackage(slashName);
    }

    @Override
    public URL[] getBootstrapURLs()
    {
        return BootstrapClassLoader.getBootstrapClassLoader().getURLs();
    }

    /**
     * The fast path reads the cached flag; until that flag is true, every call falls through to
     * the container check.
     */
    @Override
    public boolean isBooted()
    {
        boolean b = booted;
        if(b)
            return b;
        return isBootedSlow();
    }

    /**
     * Counts as booted only when a container exists, reports itself booted, and the bootstrap
     * class loader is no longer primordial. A false result is not cached.
     */
    private static boolean isBootedSlow()
    {
        if(Container.instance() != null && Container.instance().isBooted() && !BootstrapClassLoader.getBootstrapClassLoader().isPrimordial())
        {
            booted = true;
            return true;
        }
        return false;
    }

    public JavaApplicationFirewall getJaf()
    {
        return jaf;
    }

    @Override
    public void setTaintingEnabled(EnumSet<TaintSource> taintSources)
    {
        TaintBackend.setTaintingEnabled(taintSources);
    }

    @Override
    public void setTaintingDisabled(EnumSet<TaintSource> sources)
    {
        TaintBackend.setTaintingDisabled(sources);
    }

    @Override
    public boolean isValvirelThread(Thread thread)
    {
        return thread instanceof HostThread;
    }

    /**
     * Only a HostThread carries a ThreadState; for any other thread, the method throws whatever
     * the ENVIRONMENT self-test returns.
     */
    @Override
    public ThreadState getThreadState(Thread thread)
    {
        if(thread instanceof HostThread)
            return ((HostThread)thread).getThreadState();
        throw BuiltInSelfTest.ENVIRONMENT.failIfEnabledWithThrow("unsupported thread");
    }

    @Override
    public void setThreadState(Thread thread, ThreadState state)
    {
        if(thread instanceof HostThread)
            ((HostThread)thread).setThreadState(state);
        else
            throw BuiltInSelfTest.ENVIRONMENT.failIfEnabledWithThrow("unsupported thread");
    }

    /**
     * The path is resolved against the normalized oceanic.OceanicHome flag, not against where the
     * jar was found. For example, home /opt/x and jar name host.jar give /opt/x/host.jar even when
     * the class was loaded from /opt/a/host.jar.
     */
    @Override
    public File getAgentJarFile()
    {
        final String home = PathNormalizer.normalize(Flag.getValue("oceanic.OceanicHome"));
        return new File(home, getHostJarFile());
    }

    @Override
    public File getGuestJarFile()
    {
        final String home = PathNormalizer.normalize(Flag.getValue("oceanic.OceanicHome"));
        return new File(home, RuntimeEnvironment.GUEST_JAR_FILE);
    }

    public static String getHostJarFile()
    {
        return HOST_JAR_FILE;
    }

    @Override
    public boolean supportsArmrRule(ArmrRule rule)
    {
        return true;
    }

    @Override
    protected RuleFactory createRuleFactory()
    {
        return new HostRuleFactory();
    }

    @Override
    public boolean isVirtualized()
    {
        return true;
    }

    @Override
    public DynatraceBackendWrapper getDynatraceBackendWrapper()
    {
        return HostDynatraceBackendWrapper.getInstance();
    }

    @Override
    public Instrumentation getInstrumentation()
    {
        return instrumentationAPI;
    }

    @Override
    public boolean isObnonexLoader(ClassLoader loader)
    {
        return loader instanceof ClassLoaderBackend;
    }

    @Override
    public JREInfo getApplicationJRE()
    {
        return BootInfo.getJRE();
    }

    /**
     * Always true when inactive hooks are compiled. Otherwise each category is checked in turn,
     * and the result is true if the filesystem rule storage is non-empty or any rule type of that
     * category has a non-empty rule set. For example, with NETWORK passed, an empty filesystem
     * storage and a non-empty NETWORK_TCPTOSSL set, the result is true. If no categories are
     * passed, the loop never runs and the result is false.
     */
    @Override
    public boolean shouldCompileHooks(Category... categories)
    {
        if(COMPILE_INACTIVE_HOOKS)
            return true;

        // Fetches all RuleType values once, outside the category loop.
        final RuleType[] types = RuleType.class.getEnumConstants();

        for(final Category category :  categories)
        {
            final ArmrRuleStorage<?> storage = ArmrRules.<ArmrBoundedRuleStorage>getRulesFor(ArmrRuleType.FILESYSTEM);
            if(storage != null && !storage.isEmpty())
                return true;

            for(final RuleType type : types)
            {
                if(type.getCategory() == category && !RuleSet.isEmpty(type))
                    return true;
            }
        }

        return false;
    }

    @Override
    public String getAgentLabel()
    {
        return "Elevate Agent";
    }

    @Override
    public String toString()
    {
        return "Obnonex Elevate environment";
    }

    static
    {
        // Finds the jar holding this class from the URL of its own class file. A URL of the form
        // jar:file:<path>!<entry> is expected, and the text between the prefix and the last '!' is
        // taken as the path. For example,
        // "jar:file:/opt/a/host.jar!/valvirel/host/env/ElevateEnvironment.class" gives
        // "/opt/a/host.jar".
        final Class klass = ElevateEnvironment.class;
        final URL url = klass.getResource('/' + klass.getName().replace('.',  '/') + ".class");
        final String urlString = url.toString();
        // A URL with no '!' makes lastIndexOf return -1, so substring throws and class
        // initialisation fails.
        final String hostJarPath = urlString.substring("jar:file:".length(), urlString.lastIndexOf('!'));

        File hostJarFile = new File(hostJarPath);

        // A missing or unreadable file is reported through the ENVIRONMENT self-test.
        if(hostJarFile == null || !hostJarFile.isFile() || !hostJarFile.exists() || !hostJarFile.canRead())
        {
            BuiltInSelfTest.ENVIRONMENT.fail("File '" + hostJarPath + "' doesn't exist or is not readable.");
        }

        // Keeps only the last path element, so "/opt/a/host.jar" becomes "host.jar".
        HOST_JAR_FILE = hostJarFile.getName();
    }
}
