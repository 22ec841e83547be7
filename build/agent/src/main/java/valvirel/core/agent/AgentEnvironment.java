/*
 * Boots the instrumentation agent and serves as the base environment for class ownership checks,
 * bootstrap paths and access helpers. start runs at most once per process under the class lock. It
 * checks flags and the JVM, strips the agent home from class paths, prepares JDK module access and
 * trampolines, and installs the recompiler. Only when the environment flag is "secure" does it
 * install a SecureAgentEnvironment, preload core packages, load firewall rules and start the
 * recompiler; any other value halts the JVM. With startup locking enabled, threads calling
 * waitForAgentStartup block until start marks the agent started and releases the lock.
 */
package valvirel.core.agent;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.util.Map;

import valvirel.core.Messages;
import valvirel.core.access.Access;
import valvirel.core.access.BodyContentAccess;
import valvirel.core.access.ByteBufferAccess;
import valvirel.core.access.ByteWriterAccess;
import valvirel.core.access.CollectionsAccess;
import valvirel.core.access.CookieAccess;
import valvirel.core.access.DNSNameServiceAccess;
import valvirel.core.access.FilterAccess;
import valvirel.core.access.FormatterAccess;
import valvirel.core.access.HttpSessionAccess;
import valvirel.core.access.InetAddressAccess;
import valvirel.core.access.InputStreamAccess;
import valvirel.core.access.IteratorAccess;
import valvirel.core.access.JspCommonExtraWriterAccess;
import valvirel.core.access.JspContextAccess;
import valvirel.core.access.JspWriterAccess;
import valvirel.core.access.LocaleAccess;
import valvirel.core.access.MapAccess;
import valvirel.core.access.MapEntryAccess;
import valvirel.core.access.PrintWriterAccess;
import valvirel.core.access.SQLExceptionAccess;
import valvirel.core.access.ServletAccess;
import valvirel.core.access.ServletRequestAccess;
import valvirel.core.access.ServletResponseAccess;
import valvirel.core.access.SqlCallableStatementAccess;
import valvirel.core.access.SqlClobAccess;
import valvirel.core.access.SqlConnectionAccess;
import valvirel.core.access.SqlDataSourceAccess;
import valvirel.core.access.SqlDatabaseMetaDataAccess;
import valvirel.core.access.SqlNClobAccess;
import valvirel.core.access.SqlPreparedStatementAccess;
import valvirel.core.access.SqlResultSetAccess;
import valvirel.core.access.SqlStatementAccess;
import valvirel.core.access.SqlXmlAccess;
import valvirel.core.access.WriterAccess;
import valvirel.core.access.XMLParserAccess;
import valvirel.core.access.agent.SQLExceptionAccessImpl;
import valvirel.core.access.agent.SqlCallableStatementAccessImpl;
import valvirel.core.access.agent.SqlClobAccessImpl;
import valvirel.core.access.agent.SqlConnectionAccessImpl;
import valvirel.core.access.agent.SqlDatabaseMetaDataAccessImpl;
import valvirel.core.access.agent.SqlPreparedStatementAccessImpl;
import valvirel.core.access.agent.SqlResultSetAccessImpl;
import valvirel.core.access.agent.SqlStatementAccessImpl;
import valvirel.core.agent.secure.SecureAgentEnvironment;
import valvirel.core.ai.AgentInterface;
import valvirel.core.ai.Capabilities;
import valvirel.core.ai.ReflectiveAgentInterfaceSpi;
import valvirel.core.ai.apip.ApiDiscoveryCallback;
import valvirel.core.ai.apip.ApiDiscoveryRequestStatus;
import valvirel.core.apip.integration.AgentDiscoveryRequestAdapter;
import valvirel.core.apip.integration.AgentDiscoveryStatusCallbackAdapter;
import valvirel.core.apip.integration.DiscoveryController;
import valvirel.core.apip.integration.DiscoveryStatusCallback;
import valvirel.core.apip.spring.boot.discovery.SpringBootApplicationContextAccess;
import valvirel.core.armr.ArmrCapabilities;
import valvirel.core.armr.patch.ARMRClassLoader;
import valvirel.core.armr.patch.JavacFileManager;
import valvirel.core.armr.patch.PatchRuleConsumer;
import valvirel.core.armr.patch.PatchTrampolineImpl;
import valvirel.core.cache.ThreadState;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.Flag;
import valvirel.core.dynatrace.DynatraceBackendWrapper;
import valvirel.core.env.ClassLoaderReference;
import valvirel.core.env.ClassLoaderSupport;
import valvirel.core.env.Environment;
import valvirel.core.env.JVMBugs;
import valvirel.core.env.JavacCompilerLoader;
import valvirel.core.env.JdkModuleClassTransformer;
import valvirel.core.env.JdkVerifyAccessTransformer;
import valvirel.core.env.ModuleSupport;
import valvirel.core.env.ModuleSupportImpl;
import valvirel.core.env.ProGuardNames;
import valvirel.core.env.ValvirelClassLoader;
import valvirel.core.env.TraceExceptions;
import valvirel.core.env.TraceExceptionsTransformer;
import valvirel.core.env.TrampolineLoader;
import valvirel.core.exception.UncatchableThrowablesTrampolineImpl;
import valvirel.core.jaf.Category;
import valvirel.core.jaf.JavaApplicationFirewall;
import valvirel.core.jaf.RulesUpdaterService;
import valvirel.core.recompiler.ActionTrampolineImpl;
import valvirel.core.recompiler.ClassConsumer;
import valvirel.core.recompiler.Consumer;
import valvirel.core.recompiler.FieldConsumer;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.recompiler.Recompiler;
import valvirel.core.recompiler.TagTrampolineImpl;
import valvirel.core.utils.Java8Access;
import valvirel.core.utils.Java9Access;
import valvirel.core.utils.PathNormalizer;

public abstract class AgentEnvironment extends Environment
{
	/**
	 * The same name is passed to TrampolineLoader.bootup and DependencyLoader.init, and
	 * getAgentJarFile resolves it under the oceanic.OceanicHome directory.
	 */
	private static final String CORE_JAR_FILENAME = "core.jar";
	/**
	 * Read once at class initialization; when false, the lock, unlock and wait methods do nothing.
	 */
	private static final boolean LOCK_AGENT_STARTUP = Flag.getBoolean("oceanic.LockAgentStartup");
	/**
	 * The thread running start while locking is enabled; unlockAgentStartupIfEnabled clears it,
	 * which ends the waiters' loops.
	 */
	private static Thread startupThread;
	/**
	 * Monitor that waiters block on; it is never reset, so after startup it stays non-null and
	 * waiters find a null startupThread and return at once.
	 */
	private static Object startupLock;
	/**
	 * Set only at the end of the secure startup branch and reported by isBooted.
	 */
	private static boolean started;
	/**
	 * Set on entry to start, so a second call returns at once, even if the first call threw part
	 * way.
	 */
	private static boolean starting;
	
	private static void checkJVM(Instrumentation api)
	{
		// Check the JRE version:
		final JREInfo jreVersion = JREInfo.getHostInfo();
		// Both JREInfo tests must pass; the error message quotes the java.specification.version
		// system property rather than a JREInfo value.
		if (!jreVersion.isJava5Plus() || !jreVersion.isJava17Minus())
		{
			throw new UnsupportedOperationException(Messages.unsupportedJavaVersion(System.getProperty("java.specification.version")));
		}

		// Apply JVM bug workarounds:
		if (JVMBugs.hasFatalBugs() && !Flag.getBoolean("oceanic.IgnoreFatalJVMBugs"))
		{
			throw new UnsupportedOperationException("This Java VM is affected by a significant defect. " +
				"Please contact the Contoso Support team for assistance.");
		}
		// Workarounds are applied only after both checks pass, so a rejected JVM is never patched.
		JVMBugs.applyWorkarounds(api);
	}

	/**
	 * Returns at once if locking is disabled, if start has not yet created the lock, or if the
	 * caller is the startup thread itself, so code run by start can call this without deadlocking;
	 * an interrupt does not end the wait.
	 */
	public static void waitForAgentStartup()
	{
		if (LOCK_AGENT_STARTUP)
		{
			// Copied into a local so the monitor entered below is the same object that was
			// null-checked.
			final Object lock = startupLock;
			if (lock != null)
			{
				final Thread currentThread = Thread.currentThread();
				synchronized (lock)
				{
					// startupThread is re-read on each pass, inside the monitor that
					// unlockAgentStartupIfEnabled also holds when clearing it.
					for (Thread startThread = startupThread; // double checked locking
						 startThread != null && startThread != currentThread;
						 startThread = startupThread)
					{
						try
						{
							// The timed wait makes the loop recheck at least every 100 ms rather
							// than relying only on notifyAll.
							lock.wait(100);
						}
						catch (InterruptedException ex)
						{
							// no action necessary
						}
					}
				}
			}
		}
	}

	/**
	 * Precondition: nothing has started and no lock exists yet; any leftover state is reported as
	 * invalid to the environment self-test.
	 */
	private static synchronized void lockAgentStartupIfEnabled()
	{
		if (LOCK_AGENT_STARTUP)
		{
			if (started || startupThread != null || startupLock != null)
			{
				BuiltInSelfTest.ENVIRONMENT.fail("invalid state");
			}
			// Both fields are set under the class lock, so a waiter that sees the lock also finds
			// the startup thread recorded.
			startupThread = Thread.currentThread();
			startupLock = new Object();
		}
	}
	
	/**
	 * Requires started to be true, so it must run after start sets that flag.
	 */
	private static synchronized void unlockAgentStartupIfEnabled()
	{
		if (LOCK_AGENT_STARTUP)
		{
			if (!started || startupThread == null || startupLock == null)
			{
				BuiltInSelfTest.ENVIRONMENT.fail("invalid state");
			}
			// notifyAll must be called while holding the lock's monitor, or Java throws
			// IllegalMonitorStateException.
			synchronized (startupLock)
			{
				startupThread = null;
				startupLock.notifyAll();
			}
		}
	}
	
	public static synchronized void start(Instrumentation api) throws Exception
	{
		// Because start is synchronized on the class, a concurrent caller blocks until the first
		// call finishes or fails, then sees starting and returns.
		if (starting)
		{
			return;
		}
		starting = true;
		// Locking comes before every check, so threads calling waitForAgentStartup during the
		// later steps block.
		lockAgentStartupIfEnabled();
		
		Flag.checkFlags();
		BuiltInSelfTest.configure();
		checkJVM(api);
		
		// This call triggers ClassPathSanitizer's static check of oceanic.OceanicHome if it has
		// not yet run; an invalid home aborts start with an InternalError.
		ClassPathSanitizer.stripObnonexFromClassPaths();

		// Perform some JRE bootstrap tasks:
		JdkModuleClassTransformer.transformOnce(api);
		TrampolineLoader.bootup(CORE_JAR_FILENAME);
		ModuleSupport.install(new ModuleSupportImpl());
		// Only Java 9 and later have modules, so only there are the listed JRE packages passed to
		// addOpensForJRE.
		if (JREInfo.getHostInfo().isJava9Plus())
		{
			ModuleSupport.addOpensForJRE("java.lang", "java.lang.instrument", "jdk.internal.misc",
				"sun.invoke.util", "sun.reflect.misc", "sun.net.dns");
		}
		JdkVerifyAccessTransformer.install(api);
		ClassLoaderSupport.install(new AgentClassLoaderSupport());
		if (TraceExceptions.ENABLED)
		{
			TraceExceptionsTransformer.initialize(api);
		}
		JavacCompilerLoader.loadJavaCompiler(api);

		// Create and install a Recompiler "booter":
		final AgentRecompiler recompiler = new AgentRecompiler(api);
		// The recompiler is installed here but started only at the end of the secure branch, once
		// the secure environment exists to be passed to it.
		Recompiler.install(recompiler);

		// Initialize agent interface:
		if (!AgentInterface.hasSpiInstalled())
		{
			// A fallback SPI is set only when no SPI is installed.
			AgentInterface.setFallbackSpi(ReflectiveAgentInterfaceSpi.getObnonexAgentSpi());
		}
		// Computed before the environment branch because the firewall constructor below takes it.
		final ArmrCapabilities armrCapabilities = setUpArmrCapabilities();

		// Install Portal integration for diagnostic messages:
		setUpPortalLogging();

		// Install and initialize the secure Environment:
		final String envFlag = Flag.getValue("oceanic.AgentEnvironment");
		// Compared ignoring case; any other value, including a null returned for an unset flag,
		// leads to the severe log and halt.
		if ("secure".equalsIgnoreCase(envFlag))
		{
			// Currently consists only of API discovery setup, which does nothing unless both
			// discovery capabilities are present.
			AgentEnvironment.configureSecureAgentCommunication();
			final AgentEnvironment agentEnv = new SecureAgentEnvironment(api);
			Environment.install(agentEnv);

			// init must precede the loads because it sets the jar name they read.
			DependencyLoader.init(CORE_JAR_FILENAME);
			DependencyLoader.loadRecursive(ProGuardNames.SYLARA_UNSAFE_PACKAGE);
			DependencyLoader.loadRecursive(ProGuardNames.RENLERA_PACKAGE);
			DependencyLoader.loadRecursive(ProGuardNames.VALVIREL_CORE_PACKAGE);

			final JavaApplicationFirewall jaf = new JavaApplicationFirewall(agentEnv, armrCapabilities);
			loadRulesAndConfigureReload(jaf);
			// A failure to create or start the updater is caught and only warned about; startup
			// continues with the rules loaded above.
			if (Flag.getBoolean("oceanic.rules.autoreload"))
			{
				try
				{
					final RulesUpdaterService rulesUpdaterService = new RulesUpdaterService(jaf);
					rulesUpdaterService.start();
				}
				catch (Throwable failed)
				{
					ConsoleLogger.warning("Property \"oceanic.rules.autoreload=true\" is not supported in this configuration.");
				}
			}
			recompiler.start(agentEnv);
			
			// The order below matters: started must be true before unlocking, or
			// unlockAgentStartupIfEnabled reports an invalid state.
			Access.checkAllInstalled();
			started = true;
			unlockAgentStartupIfEnabled();
		}
		else
		{
			ConsoleLogger.severe(Messages.invalidEnvironmentFlag(envFlag));
			// halt ends the JVM with status 1 without running shutdown hooks.
			Runtime.getRuntime().halt(1);
		}
	}

	/**
	 * Prefixes that mark agent classes; a prefix matches only as the whole first package segment.
	 */
	private static final String[] OBNONEX_PACKAGES = {"obnonex", "valvirel", "renlera"};

	@Override
	public boolean isObnonexClass(ClassLoader loader, String dotOrSlashName)
	{
		// The loader test short-circuits, so any class from an agent loader counts whatever its
		// name; with a null name only the loader decides.
		if (isObnonexLoader(loader))
		{
			return true;
		}
		if (dotOrSlashName != null)
		{
			for (final String check : OBNONEX_PACKAGES)
			{
				// The prefix must be followed by '.' or '/'. For example "valvirel/core/X"
				// matches, but "replicodes.X" and a bare "valvirel" do not.
				if (dotOrSlashName.startsWith(check) && dotOrSlashName.length() > check.length())
				{
					final char packageChar = dotOrSlashName.charAt(check.length());
					if (packageChar == '.' || packageChar == '/')
					{
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * agentLoader is the loader of the runtime subclass, for example SecureAgentEnvironment, not
	 * necessarily of AgentEnvironment itself.
	 */
	protected AgentEnvironment(Instrumentation inst)
	{
		this.instrumentationAPI = inst;
		this.agentLoader = getClass().getClassLoader();
	}

	@Override
	protected void init() throws Exception
	{
		super.init();
		installAccessImpls();
	}

	/**
	 * One implementation is installed per access type; the SQL types other than data source, NClob
	 * and XML get agent Impl subclasses, the rest use their base classes.
	 */
	private void installAccessImpls()
	{
		InetAddressAccess.install(new InetAddressAccess());
		SQLExceptionAccess.install(new SQLExceptionAccessImpl());
		SqlCallableStatementAccess.install(new SqlCallableStatementAccessImpl());
		SqlClobAccess.install(new SqlClobAccessImpl());
		SqlConnectionAccess.install(new SqlConnectionAccessImpl());
		SqlDatabaseMetaDataAccess.install(new SqlDatabaseMetaDataAccessImpl());
		SqlPreparedStatementAccess.install(new SqlPreparedStatementAccessImpl());
		SqlResultSetAccess.install(new SqlResultSetAccessImpl());
		SqlStatementAccess.install(new SqlStatementAccessImpl());
		SqlDataSourceAccess.install(new SqlDataSourceAccess());
		SqlNClobAccess.install(new SqlNClobAccess());
		SqlXmlAccess.install(new SqlXmlAccess());
		DNSNameServiceAccess.install(new DNSNameServiceAccess());
		MapAccess.install(new MapAccess());
		CollectionsAccess.install(new CollectionsAccess());
		IteratorAccess.install(new IteratorAccess());
		MapEntryAccess.install(new MapEntryAccess());
		ByteBufferAccess.install(new ByteBufferAccess());
		ByteWriterAccess.install(new ByteWriterAccess());
		FormatterAccess.install(new FormatterAccess());
		JspCommonExtraWriterAccess.install(new JspCommonExtraWriterAccess());
		JspWriterAccess.install(new JspWriterAccess());
		LocaleAccess.install(new LocaleAccess());
		PrintWriterAccess.install(new PrintWriterAccess());
		WriterAccess.install(new WriterAccess());
		BodyContentAccess.install(new BodyContentAccess());
		CookieAccess.install(new CookieAccess());
		FilterAccess.install(new FilterAccess());
		HttpSessionAccess.install(new HttpSessionAccess());
		JspContextAccess.install(new JspContextAccess());
		ServletAccess.install(new ServletAccess());
		ServletRequestAccess.install(new ServletRequestAccess());
		ServletResponseAccess.install(new ServletResponseAccess());
		InputStreamAccess.install(new InputStreamAccess());
		XMLParserAccess.install(new XMLParserAccess());
	}
	
	protected abstract ClassConsumer[] getClassConsumers();
	protected abstract FieldConsumer[] getFieldConsumers();
	protected abstract MethodConsumer[] getMethodConsumers();

	@Override
	public ARMRClassLoader newARMRClassLoader(ClassLoaderReference parent,
		Map<String, JavacFileManager.GeneratedClassBuffer> classes)
	{
		return new ARMRClassLoader(parent, classes);
	}

	@Override
	public Class loadObnonexClass(String name) throws ClassNotFoundException
	{
		// initialize=false means static initializers do not run here; the loader is
		// AgentEnvironment's, which can differ from agentLoader for a subclass.
		return Class.forName(name, false, AgentEnvironment.class.getClassLoader());
	}

	@Override
	public boolean isObnonexClass(Class clazz)
	{
		// A null class is reported as not belonging to the agent rather than raising an exception.
		if (clazz == null)
		{
			return false;
		}
		else
		{
			return isObnonexClass(clazz.getClassLoader(), clazz.getName());
		}
	}



	///////////////////////////////////////////////////////////////////////////
	// Bootstrap path encapsulation

	private URL[] bootstrapPath;

	@Override
	public URL[]  getBootstrapURLs()
	{
		// The first call computes the path; later calls return the cached array itself, so all
		// callers share one array.
		if (bootstrapPath == null)
		{
			initBootstrapPath();
		}

		return bootstrapPath;
	}

	private synchronized void initBootstrapPath()
	{
		// The choice follows getApplicationJRE, which here is the host JRE.
		if (getApplicationJRE().isJava9Plus())
            {this.bootstrapPath = Java9Access.getBootstrapURLs();}
		else
            {this.bootstrapPath = Java8Access.getBootstrapURLs();}
	}

	///////////////////////////////////////////////////////////////////////////
	// Misc

	@Override
	public boolean isBooted()
	{
		return started;
	}
	
	@Override
	public boolean shouldCompileHooks(Category...categories)
	{
		// Hooks are compiled for every category set, including an empty one.
		return true;
	}
	
	@Override
	public File getAgentJarFile()
	{
		// Unlike ClassPathSanitizer, the home path is only normalized, not made canonical.
		final String oceanicHome = PathNormalizer.normalize(Flag.getValue("oceanic.OceanicHome"));
		return new File(oceanicHome, CORE_JAR_FILENAME);
	}

	@Override
	public File getGuestJarFile()
	{
		return null;
	}

	// Cached instrumentation API:
	private final Instrumentation instrumentationAPI;

	@Override
	public Instrumentation getInstrumentation()
	{
		return instrumentationAPI;
	}
	
	// Cached class loader of all agent classes:
	private final ClassLoader agentLoader;

	@Override
	public boolean isVirtualized()
	{
		return false;
	}

	@Override
	public boolean isValvirelThread(Thread thread)
	{
		return false; 
	}

	@Override
	public ThreadState getThreadState(Thread thread)
	{
		// Always ends in a throw; the thrown value comes from failIfEnabledWithThrow.
		throw BuiltInSelfTest.ENVIRONMENT.failIfEnabledWithThrow("ThreadState is not supported");
	}

	@Override
	public void setThreadState(Thread thread, ThreadState state)
	{
		// Same as getThreadState: setting a state always ends in a throw.
		throw BuiltInSelfTest.ENVIRONMENT.failIfEnabledWithThrow("ThreadState is not supported");
	}
	
	// JRE info
	@Override
	public JREInfo getApplicationJRE()
	{
		return JREInfo.getHostInfo();
	}

	@Override
	public DynatraceBackendWrapper getDynatraceBackendWrapper()
	{
		// No backend is used; the wrapper's no-backend constant is returned.
		return DynatraceBackendWrapper.NO_DYNATRACE_BACKEND;
	}

	
	// Generic trampoline and consumer access:
	
	protected MethodConsumer getLoadClassConsumer()
	{
		// Consumer.load supplies the instance; the cast fails with ClassCastException if it is not
		// a MethodConsumer.
		return (MethodConsumer) Consumer.load(LoadClassConsumer.class);
	}
	
	protected MethodConsumer getLatestUserDefinedLoaderConsumer()
	{
		return (MethodConsumer) Consumer.load(LatestUserDefinedLoaderConsumer.class);
	}
	
	protected MethodConsumer getPatchRuleConsumer()
	{
		return (MethodConsumer) Consumer.load(PatchRuleConsumer.class);
	}

	/**
	 * Registers the recompiler hooks: class loading and URL lookup first, then the patch rule,
	 * action, tag, throwable and java.lang trampolines.
	 */
	protected void addTrampolines()
	{
		TrampolineLoader.addRecompilerHooks(new LoadClassTrampolineImpl());
		TrampolineLoader.addRecompilerHooks(new LatestUserDefinedLoaderTrampolineImpl());
		TrampolineLoader.addRecompilerHooks(new GetURLsTrampolineImpl());

		// Patch rules:
		TrampolineLoader.addRecompilerHooks(new PatchTrampolineImpl());
		TrampolineLoader.addRecompilerHooks(new ActionTrampolineImpl());
		TrampolineLoader.addRecompilerHooks(new TagTrampolineImpl());
		TrampolineLoader.addRecompilerHooks(new UncatchableThrowablesTrampolineImpl());
		TrampolineLoader.addRecompilerHooks(new valvirel.core.java.lang.JavaLangTrampolineImpl());
	}
	
	@Override
	public boolean isObnonexLoader(ClassLoader loader)
	{
		// Agent classes are those loaded by this class's own loader or by any
		// ValvirelClassLoader.
		return loader == agentLoader || loader instanceof ValvirelClassLoader;
	}

	private static void configureSecureAgentCommunication()
	{
		AgentEnvironment.configureApiDiscovery();
	}

	private static void configureApiDiscovery()
	{
		// Both capabilities are needed; if either is missing, nothing is installed and no error is
		// raised.
		final ApiDiscoveryCallback apiDiscovery =
			AgentInterface.getCapability(Capabilities.APIP_API_DISCOVERY_CALLBACK);
		final ApiDiscoveryRequestStatus apiRequest =
			AgentInterface.getCapability(Capabilities.APIP_API_DISCOVERY_REQUEST_STATUS);
		if (apiDiscovery != null && apiRequest != null)
		{
			final AgentDiscoveryRequestAdapter discoveryRequest = new AgentDiscoveryRequestAdapter(apiRequest);
			final DiscoveryStatusCallback discoveryCallback =
				new AgentDiscoveryStatusCallbackAdapter(apiDiscovery, discoveryRequest);
			DiscoveryController.install(discoveryRequest, discoveryCallback, SpringBootApplicationContextAccess.PROVIDER);
		}
	}
}
