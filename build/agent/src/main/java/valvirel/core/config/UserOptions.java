/*
 * Declares the agent's configuration keys as public string constants, each paired with a FlagInfo
 * annotation that records its value type (STRING, BOOLEAN or INT), an optional value text, and a
 * FlagFeature group such as JVM, SECURITY, TAINTING, LAUNCHER or PORTAL. The class has no methods
 * and no mutable state; other code names a key through these constants. Each key is a static final
 * String with a literal initializer, so Java inlines its text into every class that names it at
 * compile time. Changing a key's text therefore means recompiling all of those classes.
 */
package valvirel.core.config;

public final class UserOptions {

	/**
	 * Every key string in the class begins with this text, whatever casing style the rest of the
	 * key uses; compare oceanic.jvm.name with oceanic.NoVerify. The only constants without
	 * FlagInfo are this prefix and AGENT_ENVIRONMENT_SECURE, and neither is itself a key.
	 */
	public static final String OCEANIC_PREFIX = "oceanic.";
	@Deprecated
	@FlagInfo(type=FlagValueType.STRING, feature=FlagFeature.JVM)
	public static final String JVM_NAME = "oceanic.jvm.name";
	@Deprecated
	@FlagInfo(type=FlagValueType.BOOLEAN, value="false", feature=FlagFeature.JVM)
	public static final String AUTO_GENERATE_NAME = "oceanic.jvm.autoname";
	@Deprecated
	@FlagInfo(type=FlagValueType.STRING, value = "jvc-1", feature=FlagFeature.JVM)
	public static final String JVC_NAME = "oceanic.jvc.name";
	@Deprecated
	@FlagInfo(type=FlagValueType.BOOLEAN, value="false", feature=FlagFeature.JVM)
	public static final String JVC_AUTONAME = "oceanic.jvc.autoname";
	/**
	 * The key text is JVC_AUTONAME's key with .prefix appended, so oceanic.jvc.autoname is a
	 * leading substring of this key; code that tells the two apart has to compare whole keys, not
	 * starting text.
	 */
	@Deprecated
	@FlagInfo(type=FlagValueType.STRING, feature=FlagFeature.JVM)
	public static final String JVC_AUTONAME_PREFIX = "oceanic.jvc.autoname.prefix";
	/**
	 * Unlike the deprecated naming keys above, AGENT_NAME is not deprecated and sets its value
	 * attribute explicitly.
	 */
	@FlagInfo(type=FlagValueType.STRING, value = "", feature=FlagFeature.JVM)
	public static final String AGENT_NAME = "oceanic.agent.name";

	/**
	 * Feature groups are interleaved rather than kept in blocks: this SECURITY key sits among JVM
	 * keys, so finding every key of one group means filtering on FlagFeature, not reading a run of
	 * lines.
	 */
	@FlagInfo(type=FlagValueType.BOOLEAN, value="false", feature=FlagFeature.SECURITY)
	public static final String APPLY_INTERNAL_PATCHES= "oceanic.ApplyInternalPatches";

	/**
	 * Keys follow no single casing style: this one is lowercase with underscores while
	 * PRINT_FLAGS_FINAL below is CamelCase, so copy the key text from the constant instead of
	 * deriving it from the constant name.
	 */
	@FlagInfo(type=FlagValueType.BOOLEAN, value="false", feature=FlagFeature.JVM)
	public static final String PRINT_STDIO_TO_HOST = "oceanic.print_stdio_to_host";
	/**
	 * Unlike its neighbours this key is package-private, so only code in valvirel.core.config can
	 * refer to it by name.
	 */
	@FlagInfo(type=FlagValueType.BOOLEAN, value="false", feature=FlagFeature.JVM)
	static final String PRINT_FLAGS_FINAL = "oceanic.PrintFlagsFinal";
	/**
	 * RUN_SHUTDOWN_HOOKS_ON_EXIT and RUN_FINALIZERS_ON_EXIT two keys down are independent keys,
	 * with value texts true and false respectively.
	 */
	@FlagInfo(type=FlagValueType.BOOLEAN, value="true", feature=FlagFeature.JVM)
	public static final String RUN_SHUTDOWN_HOOKS_ON_EXIT = "oceanic.run_shutdown_hooks_on_exit";
	@FlagInfo(type=FlagValueType.BOOLEAN, value="true", feature=FlagFeature.JVM)
	public static final String ALLOC_UTF16_STRINGS = "oceanic.AllocUTF16Strings";
	@FlagInfo(type=FlagValueType.BOOLEAN, value="false", feature=FlagFeature.JVM)
	public static final String RUN_FINALIZERS_ON_EXIT = "oceanic.run_finalizers_on_exit";
	@FlagInfo(type=FlagValueType.BOOLEAN, value="true", feature=FlagFeature.JVM)
	public static final String USE_VM_SIGNATURE_ATTRIBUTES= "oceanic.UseVMSignatureAttributes";
	@FlagInfo(type=FlagValueType.BOOLEAN, value="true", feature=FlagFeature.JVM)
	public static final String USE_VM_TYPE_ANNOTATIONS_ATTRIBUTES = "oceanic.UseVMTypeAnnotationsAttributes";
	@FlagInfo(type=FlagValueType.BOOLEAN, value="false", feature=FlagFeature.JVM)
	public static final String VERBOSE_STACK_TRACE= "oceanic.VerboseStackTrace";
	@FlagInfo(type=FlagValueType.BOOLEAN, value="true", feature=FlagFeature.JVM)
	public static final String NO_VERIFY = "oceanic.NoVerify";
	@FlagInfo(type=FlagValueType.BOOLEAN, value="false", feature=FlagFeature.JVM)
	public static final String VERIFY_CLASS_FILE_VERSION = "oceanic.VerifyClassFileVersion";
	@FlagInfo(type=FlagValueType.BOOLEAN, value="true", feature=FlagFeature.JVM)
	public static final String USE_NSLR = "oceanic.UseNSLR";
	@FlagInfo(type=FlagValueType.INT, value="96", feature=FlagFeature.JVM)
	public static final String NSLR_BITS = "oceanic.NSLRBits";
	@FlagInfo(type=FlagValueType.INT, value="49150", feature=FlagFeature.JVM)
	public static final String COMPACT_CONSTANT_POOL_THRESHOLD = "oceanic.CompactConstantPoolThreshold";
	@FlagInfo(type=FlagValueType.BOOLEAN, value="false", feature=FlagFeature.JVM)
	public static final String USE_DELEGATED_ACCESSORS = "oceanic.UseDelegatedAccessors";
	@FlagInfo(type=FlagValueType.BOOLEAN, value="true", feature=FlagFeature.JVM)
	public static final String USE_SHARED_SECRETS_FOR_STACK_TRACES = "oceanic.UseSharedSecretsForStackTraces";
	@FlagInfo(type=FlagValueType.BOOLEAN, value="false", feature=FlagFeature.JVM)
	public static final String DECODE_UNKNOWN_VM_EXCEPTIONS = "oceanic.DecodeUnknownVMExceptions";
	@FlagInfo(type=FlagValueType.BOOLEAN, value="false", feature=FlagFeature.JVM)
	public static final String ALLOW_STRING_REFLECTION = "oceanic.AllowStringReflection";
	
	/**
	 * The value text is a comma-separated list with no spaces, here two names; neither of them
	 * appears in the EMULATE_JRE_NATIVE_LIBRARIES list below.
	 */
	@FlagInfo(type=FlagValueType.STRING, value="j2ucrypto,j2pkcs11", feature=FlagFeature.JVM)
	public static final String LOAD_JRE_NATIVE_LIBRARIES = "oceanic.LoadJRENativeLibraries";
	/**
	 * Fifteen comma-separated names with no spaces make up this value, from cmm to sunmscapi;
	 * feature is written before value here, which annotation syntax allows in any order.
	 */
	@FlagInfo(type=FlagValueType.STRING, feature=FlagFeature.JVM, value= "cmm,awt,fontmanager,management,net,nio,unpack,jaas_unix,jpeg,rmi,lcms,dcpr,zip,w2k_lsa_auth,sunmscapi")
	public static final String EMULATE_JRE_NATIVE_LIBRARIES = "oceanic.EmulateJRENativeLibraries";
	@FlagInfo(type=FlagValueType.BOOLEAN, value="false", feature=FlagFeature.JVM)
	public static final String JNI_MODE = "oceanic.jnimode";
	
	/**
	 * This is the only key filed under FlagFeature.GUEST, so a filter on that group yields just
	 * this one flag.
	 */
	@FlagInfo(type=FlagValueType.BOOLEAN, value="false", feature=FlagFeature.GUEST)
	public static final String USE_ACC_IS_AUTHORIZED = "oceanic.UseACCIsAuthorized";
	@FlagInfo(type=FlagValueType.BOOLEAN, value="false", feature=FlagFeature.JVM)
	public static final String COMPILE_ALL_CLASSES = "oceanic.CompileAllClasses";
	@FlagInfo(type=FlagValueType.BOOLEAN, value="false", feature=FlagFeature.JVM)
	public static final String USE_SYSTEM_COMPILER = "oceanic.UseSystemCompiler";
	@FlagInfo(type=FlagValueType.BOOLEAN, value="false", feature=FlagFeature.JVM)
	public static final String PREFER_RETRANSFORM_CLASSES = "oceanic.PreferRetransformClasses";
	@FlagInfo(type=FlagValueType.BOOLEAN, value="false", feature=FlagFeature.JVM)
	public static final String USE_CLASS_FOR_NAME_INITIALIZE = "oceanic.UseClassForNameInitialize" ;
	@FlagInfo(type=FlagValueType.BOOLEAN, value="true", feature=FlagFeature.SECURITY)
	public static final String VIRTUALIZE_RT_JAR_MANIFEST = "oceanic.VirtualizeRTJarManifest";
	@FlagInfo(type=FlagValueType.BOOLEAN, value="true", feature=FlagFeature.JVM)
	public static final String HIDE_OBNONEX_CLASS_PATH = "oceanic.HideObnonexClassPath";

	@FlagInfo(type=FlagValueType.BOOLEAN, value="false",feature=FlagFeature.DYNATRACE)
	public static final String SUPPORT_DYNATRACE = "oceanic.SupportDynatrace";
	@FlagInfo(type=FlagValueType.BOOLEAN, value="true", feature=FlagFeature.DYNATRACE)
	public static final String HIDE_DYNATRACE_WARNINGS = "oceanic.HideDynatraceWarnings";
	@FlagInfo(type=FlagValueType.BOOLEAN, value="false", feature=FlagFeature.DYNATRACE)
	public static final String LOG_DYNATRACE = "oceanic.LogDynatrace";
	@FlagInfo(type=FlagValueType.BOOLEAN, value="false", feature=FlagFeature.DYNATRACE)
	public static final String USE_DYNATRACE_PRELOADING = "oceanic.UseDynatracePreloading";
	@FlagInfo(type=FlagValueType.BOOLEAN, value="false", feature=FlagFeature.JVM)
	public static final String IGNORE_FATAL_JVM_BUGS = "oceanic.IgnoreFatalJVMBugs";

	@FlagInfo(type=FlagValueType.BOOLEAN, value="true", feature=FlagFeature.JVM)
	public static final String ACCELERATE_CLASS_FOR_NAME = "oceanic.AccelerateClassForName";
	@FlagInfo(type=FlagValueType.BOOLEAN, value="true", feature=FlagFeature.JVM)
	public static final String ACCELERATE_READ_OBJECTS = "oceanic.AccelerateReadObjects";
	@FlagInfo(type=FlagValueType.BOOLEAN, value="false", feature=FlagFeature.JVM)
	public static final String ACCELERATE_PRIVILEGED_ACTIONS = "oceanic.AcceleratePrivilegedActions";
	@FlagInfo(type=FlagValueType.STRING, feature=FlagFeature.JVM)
	public static final String STACKLESS_EXCEPTIONS = "oceanic.StacklessExceptions";
	@FlagInfo(type=FlagValueType.INT, value="1000", feature=FlagFeature.JVM)
	public static final String ZIP_ENTRY_CACHE_THRESHOLD = "oceanic.ZipEntryCacheThreshold";
	/**
	 * The value is the four-letter text null, not a Java null, since annotation members cannot
	 * hold null; CONSOLE_LOG and BUILT_IN_PROFILER use the same text, so code reading value has to
	 * recognise that text itself if it is to mean absent.
	 */
	@FlagInfo(type=FlagValueType.STRING, value="null", feature=FlagFeature.JVM)
	public static final String LATEST_USER_DEFINED_LOADER_DEFAULT = "oceanic.LatestUserDefinedLoaderDefault";
	@FlagInfo(type=FlagValueType.BOOLEAN, value="false", feature=FlagFeature.JVM)
	public static final String STRIP_STACKMAP_TABLES_FROM_JAVA6 = "oceanic.StripStackMapTablesFromJava6";
	@FlagInfo(type=FlagValueType.BOOLEAN, value="true", feature=FlagFeature.JVM)
	public static final String COMPILE_NULL_CHECKS = "oceanic.CompileNullChecks";
	/**
	 * The key text, oceanic.ES1226List, shares nothing with the constant name, so search
	 * configuration by that exact text. Its value is a single slash-separated entry with no
	 * commas.
	 */
	@FlagInfo(type=FlagValueType.STRING, feature=FlagFeature.JVM, value="jsp_servlet/_portlets/_iitourdetail/__viewtourdetails")
	public static final String NULL_CHECK_EXCLUDED_METHODS = "oceanic.ES1226List";
	@FlagInfo(type=FlagValueType.BOOLEAN, value="false", feature=FlagFeature.JVM)
	public static final String COMPILE_OVERSIZED_METHODS = "oceanic.CompileOversizedMethods";
	@FlagInfo(type=FlagValueType.STRING, feature=FlagFeature.LAUNCHER)
	public static final String VERBOSE_CLASS_LOADING = "oceanic.VerboseClassLoading";
	@FlagInfo(type=FlagValueType.BOOLEAN, value="false", feature=FlagFeature.JVM)
	public static final String ENABLE_PARALLEL_STARTUP_FOR_RENSERVER = "oceanic.EnableParallelStartupForRENServer";
	@FlagInfo(type=FlagValueType.BOOLEAN, value="false", feature=FlagFeature.JVM)
	public static final String LOCK_AGENT_STARTUP = "oceanic.LockAgentStartup";
	@FlagInfo(type=FlagValueType.BOOLEAN, value="false", feature=FlagFeature.JVM)
	public static final String DETECT_FAST_OBJECT_HEADER_ACCESS = "oceanic.DetectFastObjectHeaderAccess";
	@FlagInfo(type=FlagValueType.BOOLEAN, value="true", feature=FlagFeature.JVM)
	public static final String USE_FAST_OBJECT_HEADER_ACCESS = "oceanic.UseFastObjectHeaderAccess";
	@FlagInfo(type=FlagValueType.BOOLEAN, value="true", feature=FlagFeature.TAINTING)
	public static final String USE_OBJECT_HEADER_TRACING = "oceanic.UseObjectHeaderTracing";
	@FlagInfo(type=FlagValueType.BOOLEAN, value="true", feature=FlagFeature.TAINTING)
	public static final String USE_ATOMIC_TRACING = "oceanic.UseAtomicTracing";
	/**
	 * USE_WEAK_TRACING is one of four BOOLEAN keys with no value attribute, along with
	 * USE_TRACE_COLLECTOR, TAINT_HASHED_STRINGS and CONTINUOUS_TAINTING; all four take FlagInfo's
	 * declared default for value rather than an explicit true or false.
	 */
	@FlagInfo(type=FlagValueType.BOOLEAN, feature=FlagFeature.TAINTING)
	public static final String USE_WEAK_TRACING = "oceanic.UseWeakTracing";
	@FlagInfo(type=FlagValueType.BOOLEAN, feature=FlagFeature.TAINTING)
	public static final String USE_TRACE_COLLECTOR = "oceanic.UseTraceCollector";
	@FlagInfo(type=FlagValueType.BOOLEAN, value="true", feature=FlagFeature.TAINTING)
	public static final String RUN_TRACE_COMPACTION = "oceanic.RunTraceCompaction";
	@FlagInfo(type=FlagValueType.BOOLEAN, value="true", feature=FlagFeature.TAINTING)
	public static final String RUN_TRACE_COLLECTOR_AFTER_SYSTEM_COLLECTOR = "oceanic.RunTraceCollectorAfterSystemCollector";
	@FlagInfo(type=FlagValueType.BOOLEAN, value="false", feature=FlagFeature.TAINTING)
	public static final String LOG_TRACE_COLLECTOR = "oceanic.LogTraceCollector";
	@FlagInfo(type=FlagValueType.INT, value="10000", feature=FlagFeature.SECURITY)
	public static final String TRACE_COLLECTOR_INTERVAL = "oceanic.TraceCollectorInterval";
	@FlagInfo(type=FlagValueType.INT, value="2048", feature=FlagFeature.TAINTING)
	public static final String TRACE_COLLECTOR_YIELD = "oceanic.TraceCollectorYield";
	@FlagInfo(type=FlagValueType.INT, value="0", feature=FlagFeature.TAINTING)
	public static final String TRACE_COLLECTOR_YIELD_INTERVAL = "oceanic.TraceCollectorYieldInterval";
	@FlagInfo(type=FlagValueType.BOOLEAN, value="false", feature=FlagFeature.JVM)
	public static final String TRACE_MODULE_SUPPORT = "oceanic.TraceModuleSupport";

	/**
	 * The four LAUNCHER keys from here through OCEANIC_PROPERTIES all leave value out, and
	 * SHARED_PROPERTIES right after them is filed under PORTAL instead of LAUNCHER.
	 */
	@FlagInfo(type=FlagValueType.STRING, feature=FlagFeature.LAUNCHER)
	public static final String OCEANIC_HOME = "oceanic.OceanicHome";
	
	@FlagInfo(type=FlagValueType.STRING, feature=FlagFeature.LAUNCHER)
	public static final String CONTAINER_HOME = "oceanic.ContainerHome";
	
	/**
	 * The key text is oceanic.OceanicAgent, which does not match the constant name, so search for
	 * the key text when tracing where it is set.
	 */
	@FlagInfo(type=FlagValueType.STRING, feature=FlagFeature.LAUNCHER)
	public static final String OBNONEX_AGENT = "oceanic.OceanicAgent";
	@FlagInfo(type=FlagValueType.STRING, feature=FlagFeature.LAUNCHER)
	public static final String OCEANIC_PROPERTIES = "oceanic.OceanicProperties";
	@FlagInfo(type=FlagValueType.STRING, feature=FlagFeature.PORTAL)
	public static final String SHARED_PROPERTIES = "oceanic.SharedProperties";
	@FlagInfo(type=FlagValueType.BOOLEAN, value="false", feature=FlagFeature.LAUNCHER)
	public static final String SHOW_START = "oceanic.ShowStart";
	@FlagInfo(type=FlagValueType.BOOLEAN, value="false", feature=FlagFeature.LAUNCHER)
	public static final String HIDE_START = "oceanic.HideStart";
	@FlagInfo(type=FlagValueType.STRING, feature=FlagFeature.LAUNCHER)
	public static final String ALLOW_VM_AGENTS = "oceanic.AllowVMAgents";
	@FlagInfo(type=FlagValueType.STRING, feature=FlagFeature.LAUNCHER)
	public static final String ALLOW_VM_PROPERTIES = "oceanic.AllowVMProperties";
	@FlagInfo(type=FlagValueType.STRING, feature=FlagFeature.LAUNCHER)
	public static final String ABSOLUTE_PATH_PROPERTIES = "oceanic.AbsolutePathProperties";

	/**
	 * The MC_ part of this constant name, and of every other MC_ constant, never appears in the
	 * key text; this key is oceanic.OrgId and MC_NODE_ID's is oceanic.NodeId.
	 */
	@FlagInfo(type=FlagValueType.STRING, feature=FlagFeature.PORTAL)
	public static final String MC_ORG_ID = "oceanic.OrgId";

	/**
	 * Only the property name lives here; the access key itself comes from configuration.
	 * AWS_SECRET_KEY, MC_NODE_PASSWORD, OBNONEX_TRUST_STORE_PASSWORD and ELASTICSEARCH_PASSWORD
	 * are likewise names only.
	 */
	@FlagInfo(type=FlagValueType.STRING, feature=FlagFeature.PORTAL)
	public static final String AWS_ACCESS_KEY = "oceanic.accessKey";
	@FlagInfo(type=FlagValueType.STRING, feature=FlagFeature.PORTAL)
	public static final String AWS_SECRET_KEY = "oceanic.secretKey";
	@FlagInfo(type=FlagValueType.STRING, feature=FlagFeature.PORTAL)
	public static final String AWS_REGION = "oceanic.region";
	
	/**
	 * This key has value true, while the unavailable-action, host, port, secure and key entries
	 * that follow are STRING keys that all omit value and so take FlagInfo's default.
	 */
	@FlagInfo(type=FlagValueType.BOOLEAN, value="true", feature=FlagFeature.PORTAL)
	public static final String MC_CONTROLLER_PRESENT = "oceanic.ControllerPresent";
	@FlagInfo(type=FlagValueType.STRING, feature=FlagFeature.PORTAL)
	public static final String MC_CONTROLLER_UNAVAILABLE_ACTION = "oceanic.ControllerUnavailableAction";
	@FlagInfo(type=FlagValueType.STRING, feature=FlagFeature.PORTAL)
	public static final String MC_CONTROLLER_HOST = "oceanic.ControllerHost";
	@FlagInfo(type=FlagValueType.STRING, feature=FlagFeature.PORTAL)
	public static final String MC_CONTROLLER_PORT = "oceanic.ControllerPort";
	@FlagInfo(type=FlagValueType.STRING, feature=FlagFeature.PORTAL)
	public static final String MC_CONTROLLER_SECURE = "oceanic.ControllerSecure";
	/**
	 * The key text spells out SSLCertificateValidation in full, longer than the constant name's
	 * SSL_CERT_VALIDATION.
	 */
	@FlagInfo(type=FlagValueType.BOOLEAN, value="true", feature=FlagFeature.PORTAL)
	public static final String MC_CONTROLLER_SSL_CERT_VALIDATION = "oceanic.ControllerSSLCertificateValidation";
	@FlagInfo(type=FlagValueType.STRING, feature=FlagFeature.PORTAL)
	public static final String MC_CONTROLLER_KEY = "oceanic.ControllerKey";
	// these are access controller related
	@FlagInfo(type=FlagValueType.BOOLEAN, value="false", feature=FlagFeature.PORTAL)
	public static final String MC_CONTROLLER_RELAY = "oceanic.ControllerRelay";
	/**
	 * The key text ends in JavaPath although the constant name ends in JAVA.
	 */
	@FlagInfo(type=FlagValueType.STRING, feature=FlagFeature.PORTAL)
	public static final String MC_CONTROLLER_RELAY_JAVA = "oceanic.ControllerRelayJavaPath";
	/**
	 * The port is declared as a STRING key whose value text is the digits 48080, and
	 * MC_ELASTICSEARCH_RELAY_PORT follows the same pattern with 49200, whereas other numeric keys
	 * such as NSLR_BITS are declared INT.
	 */
	@FlagInfo(type=FlagValueType.STRING, value="48080", feature=FlagFeature.PORTAL)
	public static final String MC_CONTROLLER_RELAY_PORT = "oceanic.ControllerRelayPort";
	@FlagInfo(type=FlagValueType.BOOLEAN, value="false", feature=FlagFeature.PORTAL)
	public static final String MC_ELASTICSEARCH_RELAY = "oceanic.ElasticsearchRelay";
	@FlagInfo(type=FlagValueType.STRING, value="49200", feature=FlagFeature.PORTAL)
	public static final String MC_ELASTICSEARCH_RELAY_PORT = "oceanic.ElasticsearchRelayPort";
	@FlagInfo(type=FlagValueType.STRING, feature=FlagFeature.PORTAL)
	public static final String MC_NODE_ID = "oceanic.NodeId";
	@FlagInfo(type=FlagValueType.STRING, feature=FlagFeature.PORTAL)
	public static final String MC_NODE_PASSWORD = "oceanic.NodePassword";
	@FlagInfo(type=FlagValueType.STRING, value = "null", feature=FlagFeature.LAUNCHER)
	public static final String CONSOLE_LOG = "oceanic.ConsoleLog";
	@FlagInfo(type=FlagValueType.STRING, feature=FlagFeature.PORTAL)
	public static final String OBNONEX_TRUST_STORE = "oceanic.trustStore";
	@FlagInfo(type=FlagValueType.STRING, feature=FlagFeature.PORTAL)
	public static final String OBNONEX_TRUST_STORE_PASSWORD = "oceanic.trustStorePassword";
	
	@FlagInfo(type=FlagValueType.BOOLEAN, value="true", feature=FlagFeature.PORTAL)
	public static final String ELASTICSEARCH_PRESENT = "oceanic.ElasticsearchPresent";
	// These are access elasticsearch related
	@FlagInfo(type=FlagValueType.STRING, value="8443", feature=FlagFeature.PORTAL)
	public static final String ELASTICSEARCH_HOST = "oceanic.ElasticsearchHost";
	@FlagInfo(type=FlagValueType.STRING, value="9200", feature=FlagFeature.PORTAL)
	public static final String ELASTICSEARCH_PORT = "oceanic.ElasticsearchPort";
	@FlagInfo(type=FlagValueType.BOOLEAN, value="false", feature=FlagFeature.PORTAL)
	public static final String ELASTICSEARCH_SECURE = "oceanic.ElasticsearchSecure";
	@FlagInfo(type=FlagValueType.STRING, feature=FlagFeature.PORTAL)
	public static final String ELASTICSEARCH_INDEX = "oceanic.ElasticsearchIndex";
	/**
	 * Deprecated like the naming keys at the top; the username and password keys declared next are
	 * separate keys in the same PORTAL group and are not marked deprecated.
	 */
	@Deprecated
	@FlagInfo(type=FlagValueType.STRING, feature=FlagFeature.PORTAL)
	public static final String ELASTICSEARCH_KEY = "oceanic.ElasticsearchKey";
	@FlagInfo(type=FlagValueType.STRING, feature=FlagFeature.PORTAL)
	public static final String ELASTICSEARCH_USERNAME = "oceanic.ElasticsearchUsername";
	@FlagInfo(type=FlagValueType.STRING, feature=FlagFeature.PORTAL)
	public static final String ELASTICSEARCH_PASSWORD = "oceanic.ElasticsearchPassword";


	/**
	 * MAX_EVENTS_PER_RULE and MAX_EVENTS_DELAY are INT keys with value text 0, and they are the
	 * only INT keys in the PORTAL group.
	 */
	@FlagInfo(type=FlagValueType.INT, value = "0", feature=FlagFeature.PORTAL)
	public static final String MAX_EVENTS_PER_RULE = "oceanic.MaxEventsPerRule";
	@FlagInfo(type=FlagValueType.INT, value = "0", feature=FlagFeature.PORTAL)
	public static final String MAX_EVENTS_DELAY = "oceanic.MaxEventsDelay";
	@FlagInfo(type=FlagValueType.STRING, value = "null", feature=FlagFeature.LAUNCHER)
	public static final String BUILT_IN_PROFILER = "oceanic.BuiltInProfiler";
	@FlagInfo(type=FlagValueType.BOOLEAN, value="true", feature=FlagFeature.LAUNCHER)
	public static final String PROBE_JAVA_VM = "oceanic.ProbeJavaVM";

	/**
	 * A value rather than a key: it carries no FlagInfo and is used as the value attribute of
	 * AGENT_ENVIRONMENT's FlagInfo below. Annotation attributes must be constant expressions, so
	 * this field must stay static final with a literal initializer, and editing its text changes
	 * that annotation's value as well.
	 */
	public static final String AGENT_ENVIRONMENT_SECURE = "secure";
	// Product Mode
	@FlagInfo(type=FlagValueType.STRING, value=AGENT_ENVIRONMENT_SECURE, feature=FlagFeature.LAUNCHER)
	public static final String AGENT_ENVIRONMENT = "oceanic.AgentEnvironment";

	// Logging configurations
	@FlagInfo(type=FlagValueType.STRING, value = "LOCAL", feature=FlagFeature.SECURITY)
	public static final String LOG_PROPERTY_LOG_MODE = "oceanic.log.mode";
	/**
	 * The logging keys share the dotted oceanic.log. namespace in lowercase, except
	 * DOMAIN_NAME_HOST, whose key ends in CamelCase DomainNameHost; all of them are SECURITY keys.
	 */
	@FlagInfo(type=FlagValueType.STRING, feature=FlagFeature.SECURITY)
	public static final String LOG_PROPERTY_REMOTE_HOST = "oceanic.log.host";
	
	/**
	 * Deprecated and outside the oceanic.log. namespace: its key is oceanic.rules.log, which
	 * starts with oceanic.rules. like LOCAL_RULES_FILE_PATH, RULES_DIR and the autoreload keys.
	 */
	@Deprecated
	@FlagInfo(type=FlagValueType.STRING, feature=FlagFeature.SECURITY)
	public static final String RULES_LOG_PATH = "oceanic.rules.log";

	/**
	 * oceanic.log.file is a leading substring of the maxsize, maxindex and rotatedaily keys after
	 * it, so these four keys can only be told apart by comparing whole key text.
	 */
	@FlagInfo(type=FlagValueType.STRING, feature=FlagFeature.SECURITY)
	public static final String LOG_PROPERTY_FILE_NAME = "oceanic.log.file";
	@FlagInfo(type=FlagValueType.INT, value = "10MB", feature=FlagFeature.SECURITY)
	public static final String LOG_PROPERTY_MAX_FILE_SIZE_BYTES = "oceanic.log.file.maxsize";
	@FlagInfo(type=FlagValueType.INT, value = "1", feature=FlagFeature.SECURITY)
	public static final String LOG_PROPERTY_MAX_BACKUP_INDEX = "oceanic.log.file.maxindex";
	@FlagInfo(type=FlagValueType.BOOLEAN, value = "false", feature=FlagFeature.SECURITY)
	public static final String LOG_PROPERTY_ROTATE_DAILY = "oceanic.log.file.rotatedaily";
	@FlagInfo(type=FlagValueType.STRING, value = "", feature=FlagFeature.SECURITY)
	public static final String CEF_REDACTION = "oceanic.log.cef.redaction";
	@FlagInfo(type=FlagValueType.STRING, feature=FlagFeature.SECURITY)
	public static final String DOMAIN_NAME_HOST = "oceanic.log.DomainNameHost";
	/**
	 * Five SECURITY BOOLEAN keys live under oceanic.unsafe., all with value false and lowercase
	 * underscore names, unlike the CamelCase keys around them.
	 */
	@FlagInfo(type=FlagValueType.BOOLEAN, value = "false", feature=FlagFeature.SECURITY)
	public static final String UNSAFE_DISABLE_ZEROING_ON_ALLOC = "oceanic.unsafe.disable_zeroing_on_alloc";
	@FlagInfo(type=FlagValueType.BOOLEAN, value = "false", feature=FlagFeature.SECURITY)
	public static final String UNSAFE_DISABLE_ZEROING_ON_FREE = "oceanic.unsafe.disable_zeroing_on_free";
	@FlagInfo(type=FlagValueType.BOOLEAN, value = "false", feature=FlagFeature.SECURITY)
	public static final String UNSAFE_ENABLE_ADDRESS_OBFUSCATION = "oceanic.unsafe.enable_address_obfuscation";
	@FlagInfo(type=FlagValueType.BOOLEAN, value = "false", feature=FlagFeature.SECURITY)
	public static final String UNSAFE_ENABLE_PROTECTED_UNSAFE = "oceanic.unsafe.enable_protected_unsafe";
	@FlagInfo(type=FlagValueType.BOOLEAN, value = "false", feature=FlagFeature.SECURITY)
	public static final String UNSAFE_ERROR_ON_ILLEGAL_ACCESS = "oceanic.unsafe.error_on_illegal_access";
	@FlagInfo(type=FlagValueType.STRING, feature=FlagFeature.SECURITY)
	public static final String LOCAL_RULES_FILE_PATH = "oceanic.rules.local";
	@FlagInfo(type=FlagValueType.STRING, feature=FlagFeature.SECURITY)
	public static final String RULES_DIR = "oceanic.rules.dir";
	/**
	 * oceanic.rules.autoreload is likewise a leading substring of the interval key below, whose
	 * INT value text is 5.
	 */
	@FlagInfo(type=FlagValueType.BOOLEAN, value="false", feature=FlagFeature.SECURITY)
	public static final String RULES_AUTORELOAD_ENABLED = "oceanic.rules.autoreload";
	@FlagInfo(type=FlagValueType.INT, value="5", feature=FlagFeature.SECURITY)
	public static final String RULES_AUTORELOAD_INTERVAL = "oceanic.rules.autoreload.interval";
	@FlagInfo(type=FlagValueType.BOOLEAN, value="true", feature=FlagFeature.SECURITY)
	public static final String FAST_STRING_LEXING = "oceanic.FastStringLexing";
	/**
	 * The key text adds Html to what the constant name says: oceanic.HtmlLexerByteEncoding.
	 */
	@FlagInfo(type=FlagValueType.STRING, feature=FlagFeature.SECURITY)
	public static final String LEXER_BYTE_ENCODING = "oceanic.HtmlLexerByteEncoding";
	/**
	 * The constant says OVERRIDE but the key text says Disable: oceanic.DisableSecurityManager is
	 * the text that configuration must set.
	 */
	@FlagInfo(type=FlagValueType.BOOLEAN, value="false", feature=FlagFeature.SECURITY)
	public static final String OVERRIDE_SECURITY_MANAGER = "oceanic.DisableSecurityManager";
	@FlagInfo(type=FlagValueType.STRING, value="", feature=FlagFeature.SECURITY)
	public static final String SESSION_COOKIE_NAME = "oceanic.SessionCookieName";

	@FlagInfo(type=FlagValueType.BOOLEAN, value="false", feature=FlagFeature.TAINTING)
	public static final String REDUCE_TAINT_METADATA = "oceanic.ReduceTaintMetadata";
	@FlagInfo(type=FlagValueType.INT, value="50000", feature=FlagFeature.TAINTING)
	public static final String MAX_TAINT_DATA_FLOWS = "oceanic.MaxTaintDataFlows";
	@FlagInfo(type=FlagValueType.INT, value="4096", feature=FlagFeature.TAINTING)
	public static final String MAX_TAINT_DATA_LENGTH = "oceanic.MaxTaintDataLength";
	@FlagInfo(type=FlagValueType.BOOLEAN, feature=FlagFeature.TAINTING)
	public static final String TAINT_HASHED_STRINGS = "oceanic.TaintHashedStrings";
	@FlagInfo(type=FlagValueType.BOOLEAN, value="false", feature=FlagFeature.TAINTING)
	public static final String USE_TAINTED_STRING_BUILDER_EXPANSION = "oceanic.UseTaintedStringBuilderExpansion";
	@FlagInfo(type=FlagValueType.BOOLEAN, value="false", feature=FlagFeature.TAINTING)
	public static final String DISABLE_XML_JSON_TAINTING = "oceanic.DisableXmlJsonTainting";
	@FlagInfo(type=FlagValueType.BOOLEAN, feature=FlagFeature.TAINTING)
	public static final String CONTINUOUS_TAINTING = "oceanic.ContinuousTainting";

	@FlagInfo(type=FlagValueType.BOOLEAN, value="false", feature=FlagFeature.SECURITY)
	public static final String COMPILE_INACTIVE_HOOKS = "oceanic.CompileInactiveHooks";

	/**
	 * The value text 16777216 is 16 × 1024 × 1024, or 2 to the 24th power, written out as plain
	 * digits.
	 */
	@FlagInfo(type=FlagValueType.INT, value = "16777216", feature=FlagFeature.SECURITY)
	public static final String DESERIAL_MAX_READ = "oceanic.DeserialMaxRead";

	@FlagInfo(type=FlagValueType.BOOLEAN, value="false", feature=FlagFeature.SECURITY)
	public static final String BUFFERLESS_LEXING = "oceanic.BufferlessLexing";

	/**
	 * The constant says ALLOWED but the key text is oceanic.AllowSQLiPayloads;
	 * ALLOWED_DESERIAL_PRIVILEGES below maps to oceanic.AllowDeserialPrivileges the same way.
	 */
	@FlagInfo(type=FlagValueType.STRING, value="", feature=FlagFeature.SECURITY)
	public static final String ALLOWED_SQLI_PAYLOADS = "oceanic.AllowSQLiPayloads";

	@FlagInfo(type=FlagValueType.STRING, value="", feature=FlagFeature.SECURITY)
	public static final String ALLOWED_DESERIAL_PRIVILEGES = "oceanic.AllowDeserialPrivileges";

	/**
	 * The last key in the class; like every key constant here, it carries FlagInfo with both type
	 * and feature set.
	 */
	@FlagInfo(type=FlagValueType.BOOLEAN, value="false", feature=FlagFeature.SECURITY)
	public static final String DISABLE_HIDDEN_EXCEPTIONS = "oceanic.DisableHiddenExceptions";

}
