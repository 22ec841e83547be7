package valvirel.core.logging;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.HashSet;
import java.util.Map;

import valvirel.core.utils.AgentInstantiationError;
import valvirel.core.utils.ReflectionUtils;

/**
 * A list of extension keys and values used in our application.
 *
 */
public final class Extensions {

    private Extensions() {
        // Throws even when reached through reflection, so the class stays a holder of constants.
        throw new AgentInstantiationError("Class should not be instantiated");
    }

    /**
     * List of extensions not required by McSaas.
     */
    public static final HashSet<String> EXTENSIONS_NOT_REQUIRED_BY_MC_SAAS = new HashSet<>();

    static {
        // Same literal as EVENT_TRIGGERED_TIME. The two are written separately, so they must be
        // changed together.
        EXTENSIONS_NOT_REQUIRED_BY_MC_SAAS.add("rt");
    }

    /**
     * <p>
     * Annotation used to tag Strings as extension keys; reserved keys
     * should not be used in our security events
     * </p>
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD})
    @interface ExtensionKey {

        // Both annotations are kept at runtime because the reserved set below is built by
        // reflection. A bare ExtensionKey counts as an ordinary key.
        boolean reserved() default false;
    }

    /**
     * <p>
     * Annotation used to tag Strings to indicate that is a extension value that can be
     * set everywhere
     * </p>
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD})
    @interface ExtensionValue {
    }

    /**
     * The name of the agent
     */
    @ExtensionKey(reserved = true)
    public static final String AGENT_NAME = "agentName";

    @ExtensionKey
    public static final String ACTION = "act";
    @ExtensionKey
    public static final String MESSAGE = "msg";
    @ExtensionKey
    public static final String OUTCOME = "outcome";

    /**
     * Values for OUTCOME. ExtensionValue marks strings that may be used as a value with any key.
     */
    @ExtensionValue
    public static final String SUCCESS = "success";

    @ExtensionValue
    public static final String FAILURE = "failure";


    /** The event type. */
    @ExtensionKey(reserved = true)
    public static final String EVENT_TYPE = "eventType";

    /**
     * The rule type
     */
    @ExtensionKey(reserved = true)
    public static final String RULE_TYPE = "ruleType";

    /**
     * Identifier for the security feature
     */
    @ExtensionKey(reserved = true)
    public static final String SECURITY_FEATURE = "securityFeature";

    /**
     * The attribute name
     */
    @ExtensionKey
    public static final String ATTRIBUTE = "attribute";

    /**
     * String for digesting an executed command
     */
    @ExtensionKey
    public static final String COMMAND_LINE = "commandLine";

    /**
     * The class name
     */
    @ExtensionKey
    public static final String CLASS_NAME = "className";

    /**
     * String with the Database Vendor information
     */
    @ExtensionKey
    public static final String DATABASE_VENDOR = "databaseVendor";

    /**
     * String with hostname as addressable.
     */
    @ExtensionKey
    public static final String HOSTNAME = "hostname";

    /**
     * String with path on regular filesystem.
     */
    @ExtensionKey
    public static final String PATH = "path";

    /**
     * The local ip address.
     */
    @ExtensionKey
    public static final String LOCAL_IP_ADDRESS = "localIpAddress";

    /**
     * String with local hostname as addressable.
     */
    @ExtensionKey
    public static final String LOCAL_NAME = "localName";

    /**
     * The local port.
     */
    @ExtensionKey
    public static final String LOCAL_PORT = "localPort";

    /**
     * The remote ip address.
     */
    @ExtensionKey
    public static final String REMOTE_IP_ADDRESS = "remoteIpAddress";

    /**
     * The remote port
     */
    @ExtensionKey
    public static final String REMOTE_PORT = "remotePort";

    /**
     * The supported protocols
     */
    @ExtensionKey
    public static final String SUPPORTED_PROTOCOLS = "supportedProtocols";

    /**
     * String identifying the message being typically passed in JDBC, HTTP url, etc
     */
    @ExtensionKey
    public static final String PAYLOAD = "payload";

    /**
     * String for denominating the motive to execute another action (ie sink filter
     * triggered/blocked data dissemination)
     */
    @ExtensionKey
    public static final String REASON = "reason";


    /**
     * String denominating query to be submitted to database.
     */
    @ExtensionKey
    public static final String SQL = "sql";

    /**
     * the stacktrace  of the problem
     */
    @ExtensionKey
    public static final String STACKTRACE = "stacktrace";

    /**
     * A more generic label with possibly varying metadata (urlPath, targetIp, node etc.)
     */
    @ExtensionKey
    public static final String TAINT_DATA_DESCRIPTION = "taintData";

    /***
     * The location where the taint data was read from.
     */
    @ExtensionKey
    public static final String TAINT_SOURCE = "taintSource";

    /**
     * The limit on the number of bytes.
     */
    @ExtensionKey
    public static final String BYTES_LIMIT = "bytesLimit";

    /**
     * The number of bytes read.
     */
    @ExtensionKey
    public static final String BYTES_READ = "bytesRead";

    /***
     * The Flag limit set for the agent
     */
    @ExtensionKey
    public static final String LIMIT = "limit";

    /**
     * Name of a method on an object.
     */
    @ExtensionKey
    public static final String METHOD_NAME = "methodName";

    /**
     * Default timestamp of event triggered
     */
    @ExtensionKey(reserved = true)
    public static final String EVENT_TRIGGERED_TIME = "rt";

    /**
     * The device hostname.
     */
    @ExtensionKey(reserved = true)
    public static final String DEVICE_HOSTNAME = "dvchost";

    /**
     * The process ID.
     */
    @ExtensionKey(reserved = true)
    public static final String PROCESS_ID = "procid";

    /**
     * The node name or ID.
     */
    @ExtensionKey(reserved = true)
    public static final String NODE_ID = "nodeid";

    /**
     * The validation rule.
     */
    @ExtensionKey
    public static final String VALIDATION_RULE = "validationRule";

    /**
     * String field with additional information
     */
    @ExtensionKey
    public static final String VALUE = "value";


    /**
     * The keys from here on carry no description and are ordinary, non-reserved keys.
     */
    @ExtensionKey
    public static final String REDIRECT_LOCATION = "redirectLocation";

    @ExtensionKey
    public static final String SERVER_NAME = "serverName";

    @ExtensionKey
    public static final String COMPONENT_TYPE = "componentType";

    @ExtensionKey
    public static final String COMPONENT_NAME = "componentName";

    @ExtensionKey
    public static final String COMPONENT_VALUE = "componentValue";

    @ExtensionKey
    public static final String HTTP_REQUEST_URI = "httpRequestUri";

    @ExtensionKey
    public static final String HTTP_REQUEST_URI_INTERNAL = "internalHttpRequestUri";

    @ExtensionKey
    public static final String HTTP_REQUEST_METHOD = "httpRequestMethod";

    @ExtensionKey
    public static final String HTTP_SESSION_ID = "httpSessionId";

    @ExtensionKey
    public static final String HTTP_REMOTE_USER = "httpRemoteUser";

    @ExtensionKey
    public static final String HTTP_COOKIES = "httpCookies";

    @ExtensionKey
    public static final String HTTP_HEADERS_ORIGIN = "httpHeadersOrigin";

    @ExtensionKey
    public static final String HTTP_HEADERS_TARGET = "httpHeadersTarget";

    @ExtensionKey
    public static final String HTTP_HEADER_NAME = "httpHeaderName";

    /**
     * Reserved, so it ends up in RESERVED_EXTENSION_KEYS when the class loads.
     */
    @ExtensionKey(reserved = true)
    public static final String APP_VERSION = "appVersion";

    /**
     * Must be declared above the static block that fills it. Static initializers run in textual
     * order, so moving it below would leave it null when the block runs.
     */
    public static final HashSet<String> RESERVED_EXTENSION_KEYS = new HashSet<>();

    static {
        // Only fields annotated with ExtensionKey and reserved = true are added. A new reserved
        // key needs the annotation, not a manual entry.
        Map<String, ExtensionKey> allExtensionKeys =
                ReflectionUtils.getAnnotatedConstantFields(ExtensionKey.class, Extensions.class);

        for (String extensionKey : allExtensionKeys.keySet()) {
            if (allExtensionKeys.get(extensionKey).reserved()) {
                RESERVED_EXTENSION_KEYS.add(extensionKey);
            }
        }
    }

    /**
     * Exact, case-sensitive lookup. A null key returns false.
     */
    public static boolean isNotRequiredByMcSaas(String key) {
        return EXTENSIONS_NOT_REQUIRED_BY_MC_SAAS.contains(key);
    }
}
