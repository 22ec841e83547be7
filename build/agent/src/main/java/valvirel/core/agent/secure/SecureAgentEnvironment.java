/*
 * Builds the security agent's environment on top of AgentEnvironment by deciding which method
 * consumers and trampoline hooks get installed, module by module, from the SecureModules switches.
 * init prepares object-header hashcode access and, when TAINT is enabled, the tainting engine, and
 * only then runs the superclass init. The taintTrampolineImpl field is set by initTaintingEngine
 * and later read by addTaintingTrampolines and by both isTrampolineClass overloads, which treat a
 * null field as "no tainted classes". The file also supplies the rule factory, forwards
 * taint-source switches to TaintBackend only when TAINT is enabled, and filters which socket rules
 * the agent accepts.
 */
package valvirel.core.agent.secure;

import renlera.api.core.ArmrActionAttribute;
import renlera.api.core.ArmrActionWithAttribute;
import renlera.api.core.ArmrRule;
import renlera.api.socket.ArmrSocket;

import java.lang.instrument.Instrumentation;
import java.util.EnumSet;

import valvirel.core.agent.AgentEnvironment;
import valvirel.core.agent.ReflectConsumer;
import valvirel.core.agent.ReflectTrampolineImpl;
import valvirel.core.apip.spring.boot.discovery.SpringBootApplicationStartTrampolineImpl;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.deserial.DeserialConsumer;
import valvirel.core.deserial.DeserialTrampolineImpl;
import valvirel.core.deserial.XmlDecoderTrampolineImpl;
import valvirel.core.dns.CommonDNSLookupTrampolineImpl;
import valvirel.core.env.TrampolineLoader;
import valvirel.core.file.FileConstructorConsumer;
import valvirel.core.file.FileTrampolineImpl;
import valvirel.core.jaf.RuleFactory;
import valvirel.core.network.NetworkTrampolineImpl;
import valvirel.core.recompiler.ClassConsumer;
import valvirel.core.recompiler.Consumer;
import valvirel.core.recompiler.FieldConsumer;
import valvirel.core.recompiler.InvokeHookConsumer;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.recompiler.MethodHookConsumer;
import valvirel.core.recompiler.StringConcatFactoryConsumer;
import valvirel.core.recompiler.UncatchableThrowablesConsumer;
import valvirel.core.servlet.CommonServletTrampolineImpl;
import valvirel.core.servlet.SanitizationTrampolineImpl;
import valvirel.core.servlet.WeblogicJspWriterTrampolineImpl;
import valvirel.core.servlet.WeblogicServletOutputStreamTrampolineImpl;
import valvirel.core.sql.CommonSQLTrampolineImpl;
import valvirel.core.tainting.CommonStringBufferTrampolineImpl;
import valvirel.core.tainting.CommonStringBuilderTrampolineImpl;
import valvirel.core.tainting.CommonStringConcatFactoryTrampoline;
import valvirel.core.tainting.CommonStringConstructorTrampolineImpl;
import valvirel.core.tainting.CommonStringTrampolineImpl;
import valvirel.core.tainting.JDKTaintPropagationTrampolineImpl;
import valvirel.core.tainting.StringConstructorConsumer;
import valvirel.core.tainting.TaintBackend;
import valvirel.core.tainting.TaintDebugger;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.TaintTrampolineImpl;
import valvirel.core.tainting.TestStringBufferTrampolineImpl;
import valvirel.core.tainting.TestStringBuilderTrampolineImpl;
import valvirel.core.tainting.TestStringConcatFactoryTrampolineImpl;
import valvirel.core.tainting.TestStringTrampolineImpl;
import valvirel.core.tainting.URLCoderTrampolineImpl;
import valvirel.core.tainting.hashcode.ObjectHeaderHashcodeAccess;
import valvirel.core.xml.XmlParserTrampolineImpl;

/**
 * The Secure Agent Environment.
 * 
 */
public class SecureAgentEnvironment extends AgentEnvironment
{
	/**
	 * Read once when the class initializes; when true, SecureModules.TAINT.isEnabled() returns
	 * false whatever oceanic.DisableModules says, so every TAINT-gated step below is skipped.
	 */
	static final boolean ENABLE_RENSERVER_TEMP_WORKAROUND = Flag.getBoolean("oceanic.EnableParallelStartupForRENServer");

	
	/**
	 * Only hands the instrumentation to the superclass; all setup happens later in init.
	 */
	public SecureAgentEnvironment(java.lang.instrument.Instrumentation api){
		super(api);
	}

	
	/**
	 * The order matters: hashcode access is configured first, then tainting, and only then
	 * super.init(), so the tainting field is already set before anything the superclass init
	 * triggers.
	 */
	protected void init() throws Exception
	{
		ObjectHeaderHashcodeAccess.initialize(getApplicationJRE(), Flag.getBoolean("oceanic.UseFastObjectHeaderAccess"));
		if (SecureModules.TAINT.isEnabled()) {
			initTaintingEngine();
		}
		super.init();
	}

	
	/**
	 * Stores the engine created from the instrumentation in taintTrampolineImpl, which
	 * addTaintingTrampolines registers later. Missing backend support ends init with the throwable
	 * returned by the ENVIRONMENT self-test. Any Throwable from the self-tests goes to the
	 * TAINTING self-test instead of propagating out of here.
	 */
	private void initTaintingEngine() throws Exception {
		taintTrampolineImpl = TaintTrampolineImpl.initialize(this.getInstrumentation());
		if (!TaintBackend.isTaintingSupported()) {
			throw BuiltInSelfTest.ENVIRONMENT.failIfEnabledWithThrow("Memory tracing is not supported");
		}
		try {
			TaintTrampolineImpl.IMPL.runSelfTests();
		} catch (Throwable t) {
			BuiltInSelfTest.TAINTING.fail(t);
		}

		// The test trampolines are built only in taint-debug mode and are not kept in any field
		// here. The concat-factory one needs Java 9+, where StringConcatFactory exists.
		if (TaintDebugger.TEST_TAINTING) {
			new TestStringTrampolineImpl();
			new TestStringBufferTrampolineImpl();
			new TestStringBuilderTrampolineImpl();
			if (JREInfo.getHostInfo().isJava9Plus()) {
				new TestStringConcatFactoryTrampolineImpl();
			}
		}
	}

	/** {@inheritDoc} */
	protected ClassConsumer[] getClassConsumers() {
		// An empty array, so this environment contributes no class consumers.
		return new ClassConsumer[] {};
	}

	/** {@inheritDoc} */
	protected FieldConsumer[] getFieldConsumers() {
		// An empty array, so no field consumers are contributed either.
		return new FieldConsumer[] {};
	}

	/** {@inheritDoc} */
	protected MethodConsumer[] getMethodConsumers() {
		// The array always has eleven slots; a slot is null whenever its getter's module is
		// disabled, or on a pre-9 JRE for the first slot.
		return new MethodConsumer[] { // StringConcatFactoryConsumer should be the first consumer.
				getStringConcatFactoryConsumer(),
				getLoadClassConsumer(),
				getLatestUserDefinedLoaderConsumer(),
				getPatchRuleConsumer(),
				getUncatchableThrowablesConsumer(),
				getMethodHookConsumer(),
				getInvokeHookConsumer(),
				getStringConstructorConsumer(),
				getFileConstructorConsumer(),
				getDeserialConsumer(),
				getReflectConsumer() };
	}

	
	/**
	 * Keeps the superclass consumer only while LOAD_CLASS_HOOKS is enabled; otherwise it yields
	 * null.
	 */
	protected MethodConsumer getLoadClassConsumer() {
		if (SecureModules.LOAD_CLASS_HOOKS.isEnabled()) {
			return super.getLoadClassConsumer();
		}
		return null;
	}

	
	/**
	 * Same gating as above, under LATEST_USER_DEFINED_LOADER_HOOKS.
	 */
	protected MethodConsumer getLatestUserDefinedLoaderConsumer() {
		if (SecureModules.LATEST_USER_DEFINED_LOADER_HOOKS.isEnabled()) {
			return super.getLatestUserDefinedLoaderConsumer();
		}
		return null;
	}

	
	/**
	 * Same gating as above, under PATCHING_HOOKS.
	 */
	protected MethodConsumer getPatchRuleConsumer() {
		if (SecureModules.PATCHING_HOOKS.isEnabled()) {
			return super.getPatchRuleConsumer();
		}
		return null;
	}

	
	/**
	 * Each private getter from here on loads its consumer through Consumer.load by class and casts
	 * it to MethodConsumer, or returns null when its switch is off.
	 */
	private MethodConsumer getUncatchableThrowablesConsumer() {
		if (SecureModules.UNCATCHABLETHROWABLE_HOOKS.isEnabled()) {
			return (MethodConsumer) Consumer.load(UncatchableThrowablesConsumer.class);
		}
		return null;
	}

	
	/**
	 * Gated on the JRE version rather than on a module, because invokedynamic string concatenation
	 * through StringConcatFactory exists only from Java 9.
	 */
	private MethodConsumer getStringConcatFactoryConsumer() {
		if (JREInfo.getHostInfo().isJava9Plus()) {
			return (MethodConsumer) Consumer.load(StringConcatFactoryConsumer.class);
		}
		return null;
	}

	
	private MethodConsumer getMethodHookConsumer() {
		if (SecureModules.METHOD_HOOKS.isEnabled()) {
			return (MethodConsumer) Consumer.load(MethodHookConsumer.class);
		}
		return null;
	}

	
	private MethodConsumer getInvokeHookConsumer() {
		if (SecureModules.INVOKE_HOOKS.isEnabled()) {
			return (MethodConsumer) Consumer.load(InvokeHookConsumer.class);
		}
		return null;
	}

	
	/**
	 * Tied to TAINT, so it also disappears when the startup workaround flag forces TAINT off.
	 */
	private MethodConsumer getStringConstructorConsumer() {
		if (SecureModules.TAINT.isEnabled()) {
			return (MethodConsumer) Consumer.load(StringConstructorConsumer.class);
		}
		return null;
	}

	
	private MethodConsumer getFileConstructorConsumer() {
		if (SecureModules.FILE.isEnabled()) {
			return (MethodConsumer) Consumer.load(FileConstructorConsumer.class);
		}
		return null;
	}

	
	private MethodConsumer getDeserialConsumer() {
		if (SecureModules.DESERIAL.isEnabled()) {
			return (MethodConsumer) Consumer.load(DeserialConsumer.class);
		}
		return null;
	}

	
	private MethodConsumer getReflectConsumer() {
		if (SecureModules.REFLECT.isEnabled()) {
			return (MethodConsumer) Consumer.load(ReflectConsumer.class);
		}
		return null;
	}

	/** {@inheritDoc} */
	public boolean isObnonexClass(ClassLoader loader, String className) {
		// True if the superclass says so or the taint engine reports the class as tainted; before
		// initTaintingEngine has run, only the superclass answer counts.
		return super.isObnonexClass(loader, className) || isTrampolineClass(loader, className);
	}

	private boolean isTrampolineClass(ClassLoader loader, String className) {
		return (taintTrampolineImpl != null && taintTrampolineImpl.isTaintedClass(loader, className));
	}
	
	/**
	 * Same rule as the loader-and-name overload, applied to an already loaded Class.
	 */
	public boolean isObnonexClass(Class clazz) {
		return super.isObnonexClass(clazz) || isTrampolineClass(clazz);
	}
	
	private boolean isTrampolineClass(Class clazz) {
		return (taintTrampolineImpl != null && taintTrampolineImpl.isTaintedClass(clazz));
	}

	/** {@inheritDoc} */
	@Override
	protected void addTrampolines() {
		// Superclass trampolines are registered first, then each enabled module's trampolines in
		// the fixed order below, with tainting first.
		super.addTrampolines();
		if (SecureModules.TAINT.isEnabled()) {
			addTaintingTrampolines();
		}
		if (SecureModules.REFLECT.isEnabled()) {
			addReflectTrampolines();
		}
		if (SecureModules.SERVLET.isEnabled()) {
			addServletTrampolines();
		}
		if (SecureModules.SQL.isEnabled()) {
			addSQLTrampolines();
		}
		if (SecureModules.FILE.isEnabled()) {
			addFileTrampolines();
		}
		if (SecureModules.DESERIAL.isEnabled()) {
			addDeserialTrampolines();
		}
		if (SecureModules.NETWORK.isEnabled()) {
			addNetworkTrampolines();
		}
		if (SecureModules.DNS.isEnabled()) {
			addDNSTrampolines();
		}
		if (SecureModules.SPRING_BOOT_APIPROTECT.isEnabled()) {
			addSpringBootTrampolines();
		}
	}

	private void addReflectTrampolines() {
		TrampolineLoader.addRecompilerHooks(new ReflectTrampolineImpl());
	}

	private void addNetworkTrampolines() {
		TrampolineLoader.addRecompilerHooks(new NetworkTrampolineImpl());
	}

	private void addDeserialTrampolines() {
		TrampolineLoader.addRecompilerHooks(new DeserialTrampolineImpl());
		TrampolineLoader.addRecompilerHooks(new XmlDecoderTrampolineImpl());
	}

	private void addFileTrampolines() {
		TrampolineLoader.addRecompilerHooks(new FileTrampolineImpl());
	}

	private void addSQLTrampolines() {
		TrampolineLoader.addRecompilerHooks(new CommonSQLTrampolineImpl());
	}

	/**
	 * Five hook sets are registered under the single SERVLET switch, including the XML parser
	 * hooks.
	 */
	private void addServletTrampolines() {
		TrampolineLoader.addRecompilerHooks(new CommonServletTrampolineImpl());
		TrampolineLoader.addRecompilerHooks(new WeblogicServletOutputStreamTrampolineImpl());
		TrampolineLoader.addRecompilerHooks(new WeblogicJspWriterTrampolineImpl());
		TrampolineLoader.addRecompilerHooks(new SanitizationTrampolineImpl());
		TrampolineLoader.addRecompilerHooks(new XmlParserTrampolineImpl());
	}

	private void addDNSTrampolines() {
		TrampolineLoader.addRecompilerHooks(new CommonDNSLookupTrampolineImpl());
	}
	
	private void addSpringBootTrampolines() {
		TrampolineLoader.addRecompilerHooks(new SpringBootApplicationStartTrampolineImpl());
	}

	private TaintTrampolineImpl taintTrampolineImpl;

	/**
	 * Registers the engine instance built in initTaintingEngine rather than a new one, then the
	 * string and propagation hooks. The concat-factory hook is added only on Java 9+.
	 */
	private void addTaintingTrampolines() {
		TrampolineLoader.addRecompilerHooks(taintTrampolineImpl);
		TrampolineLoader.addRecompilerHooks(new CommonStringTrampolineImpl());
		TrampolineLoader.addRecompilerHooks(new CommonStringBufferTrampolineImpl());
		TrampolineLoader.addRecompilerHooks(new CommonStringBuilderTrampolineImpl());
		TrampolineLoader.addRecompilerHooks(new CommonStringConstructorTrampolineImpl());
		TrampolineLoader.addRecompilerHooks(new JDKTaintPropagationTrampolineImpl());
		TrampolineLoader.addRecompilerHooks(new URLCoderTrampolineImpl());
		if (JREInfo.getHostInfo().isJava9Plus()) {
			TrampolineLoader.addRecompilerHooks(new CommonStringConcatFactoryTrampoline());
		}
	}

	/** {@inheritDoc} */
	protected RuleFactory createRuleFactory() {
		// Hands rule creation to SecureAgentRuleFactory, which supports only the rule types it
		// switches on.
		return new SecureAgentRuleFactory();
	}

	/** {@inheritDoc} */
	@Override
	public void setTaintingEnabled(EnumSet<TaintSource> sources) {
		// Does nothing when TAINT is disabled, so source switches cannot reach the backend in that
		// state.
		if (SecureModules.TAINT.isEnabled()) {
			TaintBackend.setTaintingEnabled(sources);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void setTaintingDisabled(EnumSet<TaintSource> sources) {
		// Like setTaintingEnabled, this is a no-op unless TAINT is enabled.
		if (SecureModules.TAINT.isEnabled()) {
			TaintBackend.setTaintingDisabled(sources);
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean supportsArmrRule(ArmrRule rule)
	{
		// Rejects only socket rules whose action carries an attribute of UPGRADE_TLS or SECURE.
		// For example, a socket rule with a SECURE action returns false, while a socket rule with
		// a plain action, or any non-socket rule, returns true.
		if (rule instanceof ArmrSocket && ((ArmrSocket)rule).getAction() instanceof ArmrActionWithAttribute)
		{
			ArmrActionWithAttribute actionWithAttribute = (ArmrActionWithAttribute) ((ArmrSocket)rule).getAction();
			return actionWithAttribute.getAttribute() != ArmrActionAttribute.UPGRADE_TLS
					&& actionWithAttribute.getAttribute() != ArmrActionAttribute.SECURE;
		}
		else
		{
			return true;
		}
	}

	
	/**
	 * A fixed label, independent of which modules are enabled.
	 */
	public String getAgentLabel() {
		return "Secure Agent";
	}

	
	public String toString() {
		return "Rimini Connect for Java Secure Agent";
	}

}
