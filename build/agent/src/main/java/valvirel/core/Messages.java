/*
 * Holds the agent's user-facing message text: fixed strings as constants, and static methods that
 * splice a caller's value into fixed text. Nested classes group messages by area, such as rule
 * validation, XML entity limits, SQL, DNS, file system, HTTP and access protection. Nothing keeps
 * state and no instance can be made. Most methods build text by concatenation, so a null argument
 * shows up as "null"; the SQL vendor and file system methods dereference their argument instead.
 */
package valvirel.core;

import renlera.api.ArmrString;
import renlera.api.filesystem.ArmrFileSystemOperation;

/**
 * Class for storing messages (updating messages and looking up messages from
 * system	components).
 */
public final class Messages {
	public static final String OCEANIC = "Oceanic";
	public static final String AGENT_NAME = "Bluefield Agent";
	/**
	 * Appended to several error messages so each ends with the same support request.
	 */
	public static final String PLEASE_CONTACT =
	    "Please contact the Bluefield Support team for assistance.";
	/**
	 * Package-private alias of the agent name.
	 */
	static final String OPTIONS_TABLE_PREFIX = AGENT_NAME;
	/**
	 * Built by concatenating compile-time constants, so this and the other joined messages are
	 * constants themselves.
	 */
	public static final String JVM_DEFECT =
        "This Java VM is affected by a significant defect. " + PLEASE_CONTACT;
    public static final String RULES_AUTORELOAD_NOT_SUPPORTED =
        "Property \"oceanic.rules.autoreload=true\" is not supported in this configuration.";
    public static final String ERROR_INITIALIZING_COMPILER =
        "Unexpected error while initializing agent compiler. Agent compiler may not be available.";

    public static final String SYSTEM_COMPILER_NOT_FOUND =
        "System compiler not found. Using agent compiler.";

    public static final String COMPILER_RECOMENDATION =
        "Using system compiler. Agent compiler is recommended.";

    public static final String SUPPORT_BUT_DYNATRACE_NOT_DETECTED =
        "Property \"oceanic.SupportDynatrace=true\" but Dynatrace Agent is not detected.";

    public static final String DYNATRACE_DETECTED_BUT_NOT_SUPPORTED =
        "Dynatrace Agent detected. Property \"oceanic.SupportDynatrace=true\" must be set when Dynatrace Agent is used.";
    /**
     * Same wording as TAINTING_SELF_TEST_FAILURE except for a comma instead of a period before the
     * support request.
     */
    public static final String MODULE_SUPPORT_FAILURE =
            "Bluefield Agent failed to verify the current JVM configuration, " + PLEASE_CONTACT;
    public static final String ELEVATE_JDK6_FAILURE = "invalid call, Elevate Agent is not supported on Java6 or lower";

    public static final String INVALID_CONFIGURATION =
            "Bluefield Agent failed to initialize the current JVM configuration. " + PLEASE_CONTACT;

    public static final String STRING_COMPRESSION_ENABLED =
            "This Java VM has String compression enabled. " + PLEASE_CONTACT;

    public static final String TAINTING_SELF_TEST_FAILURE =
            "Bluefield Agent failed to verify the current JVM configuration. " + PLEASE_CONTACT;
    public static final String UNEXPECTED_TO_STRING_METHOD =
            "Kernel class detected with unexpected toString() method. " + PLEASE_CONTACT;

    /**
     * Unlike most messages here, these two header-detection strings are short fragments without
     * the support request.
     */
    public static final String OBJECT_HEADER_ACCESS_FAILED = "header auto-detection FAILED";
    public static final String OBJECT_HEADER_ACCESS_DISABLED = "header error; fast header access will be DISABLED";

    /**
     * Only static members exist, so instantiation is blocked.
     */
    private Messages() {}

	/**
	 * Error message for use if the java version is not supported by
	 * Oceanic.
	 *
	 * @param version The java version that was detected.
	 *
	 * @return Message including the supplied version.
	 */
	public static String unsupportedJavaVersion(final String version) {
		// For version "1.5" this yields: Unsupported Java version "1.5". followed by the support
		// request; quotes inside version are not escaped.
		return new StringBuilder()
		.append("Unsupported Java version \"")
		.append(version)
		.append("\". ")
		.append(PLEASE_CONTACT)
		.toString();
	}

    /**
     * Example: envFlag "x" gives Invalid agent environment "x".
     */
    public static String invalidEnvironmentFlag(final String envFlag) {
    	return "Invalid agent environment \"" + envFlag + "\".";
    }

    public static String invalidModule(final String moduleName) {
    	// The property name is fixed text; only the module name varies, quoted and unescaped.
    	return new StringBuilder()
    		.append("Invalid module \"")
    		.append(moduleName)
    		.append("\" for property \"")
    		.append("oceanic.DisableModules")
    		.append("\".")
    		.toString();
    }

    /**
     * Example: ("SomeVM", "9") gives "SomeVM version 9 is unsupported ..." and states that
     * compilation is disabled.
     */
    public static String unsupportedByArmr(String javaRuntime, String javaVersion) {
        return javaRuntime + " version " + javaVersion +
            " is unsupported by ARMR Engine. ARMR compilation is DISABLED.";
    }

    /**
     * The caller's error text follows the colon unchanged.
     */
    public static String loggingPropertiesAreInvalid(String errorMessage) {
        return "Security events logging properties are invalid: " + errorMessage;
    }

    /**
     * The field name is embedded in the report that the property is unsupported.
     */
    public static String allocUtf16StringsIsNotSupported(String field) {
    	return "Property \"oceanic.AllocUTF16Strings=true\" is not supported. Unknown field \"" + field + "\".";
    }

    /**
     * The path is quoted; the message says no security rules were loaded, whether the file is
     * missing or unreadable.
     */
    public static String localRulesFileInvalid(String path) {
        return new StringBuilder()
            .append("Bluefield Agent rules file \"")
            .append(path)
            .append("\" defined in property \"")
            .append("oceanic.rules.local")
            .append("\" does not exist or is inaccessible. No security rules were loaded.")
            .toString();
    }

    /**
     * Rule-validation messages; every duplicate message starts with RULE_DUPLICATE_MSG_PREFIX,
     * while misconfiguration and invalid-value messages do not.
     */
    public static class RulesValidation {

        private static final String RULE_DUPLICATE_MSG_PREFIX = "Rule duplicate, ";

        /**
         * Host-specific form of DUPLICATE_OPEN_REDIRECT_RULE; host h gives Rule duplicate, only
         * one Redirect rule for host 'h' is allowed.
         */
        public static String duplicateOpenRedirectRule(String host) {
            return RULE_DUPLICATE_MSG_PREFIX + "only one Redirect rule for host '" + host + "' is allowed";
        }

        public static final String DUPLICATE_OPEN_REDIRECT_RULE =
            RULE_DUPLICATE_MSG_PREFIX + "only one Redirect rule is allowed";

        public static final String DUPLICATE_TCP_TO_SSL_RULE = RULE_DUPLICATE_MSG_PREFIX +
            "only one socket tcptossl rule is allowed to be defined.";


        /**
         * The two Marshal duplicate messages differ by action: protect/detect here, allow in the
         * next one.
         */
        public static final String DUPLICATE_MARSHAL_RULE = RULE_DUPLICATE_MSG_PREFIX +
            "attempted to add another Marshal rule with an action of protect/detect";

        public static final String DUPLICATE_MARSHAL_ALLOW_RULE = RULE_DUPLICATE_MSG_PREFIX +
            "attempted to add another Marshal rule with an action of allow";

        /**
         * Misconfiguration messages name the setting that must not be combined with the rule's
         * action.
         */
        public static final String MISCONFIGURED_MARSHAL_RULE =
            "Rule misconfiguration, do not add 'uri' configuration to Marshal rule with an action of protect/detect";

        public static final String INCOMPLETE_XXE_ALLOW_RULE =
            "Rule misconfiguration, rule should define at least one 'uri' which is allowed";

        public static final String MISCONFIGURED_LIMITS_MARSHAL_RULE =
            "Rule misconfiguration, do not add 'reference-limit' or 'reference-expansion-limit' configuration to Marshal rule with an action of allow";

        public static final String DUPLICATE_HTTP_SESSION = RULE_DUPLICATE_MSG_PREFIX +
            "only one http-session rule is allowed";

        public static final String DUPLICATE_HTTP_CSRF =
            RULE_DUPLICATE_MSG_PREFIX + "attempt to add an HTTP CSRF source origin validation rule";

        public static final String DUPLICATE_HTTP_CSRF_STP = RULE_DUPLICATE_MSG_PREFIX +
            "only one http rule configuring CSRF STP is allowed";

        public static final String DUPLICATE_SANITIZATION_RULE =
                RULE_DUPLICATE_MSG_PREFIX + "attempt to add second Sanitization rule";
        /**
         * One message covers both failed-attempt and successful-attempt duplicates.
         */
        public static final String DUPLICATE_SQLI_RULE = RULE_DUPLICATE_MSG_PREFIX + "duplicate failed-attempt or successful-attempt rule detected";

        public static final String IPV6_NOT_SUPPORTED_IN_DNS = "IPv6 addresses are not supported yet in ARMR DNS rules";

        public static final String ARMR_DNS_ALLOW_RULE_DOES_NOT_SUPPORT_TAINT_SOURCES =
                "Invalid ARMR DNS rule configuration, input is not supported when action is ALLOW.";

        /**
         * Host and path are appended after the colon as given, without quoting.
         */
        public static String httpCsrfInvalidHost(String host) {
            return "invalid host in the HTTP CSRF source origin validation rule: " + host;
        }

        public static String httpCsrfInvalidPath(String uriPath) {
            return "invalid path in the HTTP CSRF Same Origin validation rule: " + uriPath;
        }

        public static String duplicatePathTraversal(String traversalType) {
            return RULE_DUPLICATE_MSG_PREFIX + "only one '" + traversalType + "' PathTraversal rule is allowed";
        }

        /**
         * ruleName is converted by string concatenation, that is through its toString(), or to
         * "null" when absent.
         */
        public static String duplicateInjectionRule(ArmrString ruleName, String uri) {
            return RULE_DUPLICATE_MSG_PREFIX + "HTTP injection rule (" + ruleName + ") with URI: " + uri;
        }

        public static String duplicateHeaderRule(String headerName) {
            return RULE_DUPLICATE_MSG_PREFIX + "only one HEADER rule is allowed for the header name: '" + headerName + "'";
        }

        /**
         * Example: ("q", "R1") gives ... XSS rule is allowed with the parameter: q. The same path
         * was already defined in R1.
         */
        public static String duplicateXssHtmlRule(String parameter, String existingRuleName) {
            return RULE_DUPLICATE_MSG_PREFIX + "only one XSS rule is allowed with the parameter: " + parameter +
                ". The same path was already defined in " + existingRuleName;
        }

        public static String duplicateDeserialRule(String parameter) {
            return RULE_DUPLICATE_MSG_PREFIX + "only one Deserial rule is allowed with the parameter: " + parameter;
        }

        /**
         * This DNS message has no duplicate prefix; the hostname is single-quoted.
         */
        public static String invalidDnsLookupHostname(String parameter) {
            return "invalid DNS lookup hostname: '" + parameter + "'";
        }

        public static String duplicateDnsLookupRule(String parameter) {
            return RULE_DUPLICATE_MSG_PREFIX + "duplicated parameter: '" + parameter + "'";
        }

        /**
         * A null port appears as "(null)" in the text; otherwise its decimal value does.
         */
        public static String duplicateTlsUpgrade(Integer port) {
            return RULE_DUPLICATE_MSG_PREFIX + "Only one TLS upgrade rule with the same port number (" + port +
                ") is allowed to be defined.";
        }

    }

    /**
     * Fixed verdict texts for a payload that was judged malicious or could not be classified.
     */
    public static class Sanitization {

        public static final String DEFAULT_SANITIZATION_MESSAGE = "A payload has been classified as malicious";

        public static final String UNDETERMINED_MESSAGE = "A payload could not be classified";
    }

    /**
     * XML entity messages; limits are passed as the configured strings, while measured counts and
     * lengths are longs.
     */
    public static class Xxe {

        public static String xmlIsUsingExternalSource(String source) {
            return "The XML is using an external source: " + source;
        }

        public static String xmlHasCircularReference(String entityName) {
            return "The XML has a circular reference: '" + entityName + "'";
        }

        /**
         * Example: ("e", 12, "10") gives The XML entity 'e' is referenced: 12 time(s) in the XML
         * DTD. The rule is configured with a reference limit of: 10
         */
        public static String referenceLimit(String entityName, long arc, String ruleRefLimit) {
            return "The XML entity '" + entityName + "' is referenced: " + arc +
                " time(s) in the XML DTD. The rule is configured with a reference limit of: " + ruleRefLimit;
        }

        /**
         * Reports the expanded string length against the configured expansion limit, e.g. length
         * 5000 with limit "1000".
         */
        public static String referenceExpansionLimit(String entityName, long stringLength,
                                                     String ruleExpansionLimit) {
            return "The XML entity '" + entityName + "' expands to a string of length: " +
                stringLength + ". The rule is configured with an expansion limit of: " + ruleExpansionLimit;
        }

        /**
         * Body-level counterpart of referenceLimit, without an entity name.
         */
        public static String bodyReferenceLimit(long arc, String ruleRefLimit) {
            return "The XML body is using entity references '" + arc +
                " time(s). The rule is configured with a reference limit of: " + ruleRefLimit;
        }
    }

    public static class Sqli {
        public static final String EXCEPTION_MESSAGE =
            "Attempted to execute a query with one or more bad parameters.";

        /**
         * Each double quote in productName is escaped with a backslash, so my"db becomes my\"db; a
         * null productName throws NullPointerException.
         */
        public static String getUnknownDatabaseVendorLogMessage(final String productName) {
            return "Unsupported database type "+productName.replace("\"", "\\\"");
        }
    }

    public static final class Dns {
        /**
         * Hostname "h" gives DNS lookup of h.
         */
        public static String lookupOf(String hostname) {
            return "DNS lookup of " + hostname;
        }
    }

    public static final class Filesystem {
        /**
         * Uses name() of the operation, so a constant named READ gives READ operation; a null
         * argument throws NullPointerException.
         */
        public static String operation(final ArmrFileSystemOperation armrFileSystemOperation) {
            return armrFileSystemOperation.name() + " operation";
        }
    }

    public static final class Http {

        /**
         * The redirect target follows the fixed text unchanged.
         */
        public static String openRedirectTo(String redirectLocation) {
            return "redirect to " + redirectLocation;
        }
    }

    /**
     * Fixed protection texts for denied access and for a missing or mismatched source origin.
     */
    public static final class Protect {
        public static final String ACCESS_DENIED = "Access denied to the resource";
        public static final String CSRF_SAME_ORIGIN_MISMATCH = "Source origin does not match target origin";
        public static final String CSRF_SAME_ORIGIN_MISSING_SOURCE = "Missing source origin";
    }

    /**
     * Flag and value are joined with '=', so ("a.b", "1") ends with a.b=1.
     */
    public static String unrecognizedObnonexFlag(String flag, String value){
        return "Unrecognized Bluefield Agent flag: " + flag + "=" + value;
    }

    /**
     * Same layout as the unrecognized-flag message, marked as deprecated instead.
     */
    public static String deprecatedObnonexFlag(String flag, String value){
        return "Deprecated Bluefield Agent flag: " + flag + "=" + value;
    }

    /**
     * The code is single-quoted, e.g. "x" gives Activated 'x' taint store.
     */
    public static String activatedTaintStore(String taintstoreCode) {
        return "Activated '" + taintstoreCode + "' taint store.";
    }

}
