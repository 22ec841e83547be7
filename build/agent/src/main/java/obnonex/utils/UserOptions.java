/*
 * Defines the string keys that name the agent's user-settable options, as constants only, with no
 * logic or state. The keys fall into groups: agent naming, cloud access keys and region, the APIP
 * folder and discovery delay, and connection settings for a controller and an Elasticsearch
 * endpoint. Keys in the first groups carry an "oceanic." prefix, while the controller and
 * Elasticsearch keys are bare capitalized names.
 */
package obnonex.utils;

@SuppressWarnings({"unused", "WeakerAccess", "SpellCheckingInspection"})
public class UserOptions {
	/**
	 * The set of user-definable properties for the agent.
	 */

	public static final String HOST_UNIT_TESTS_RUN_AND_EXIT = "oceanic.debug.unittest";

	// If set, used by agent to get a name
	public static final String AGENT_NAME = "oceanic.agent.name";

	// These five naming keys are deprecated, and AGENT_NAME is the only naming key here that is
	// not.
	@Deprecated
	public static final String JVM_NAME = "oceanic.jvm.name";
	@Deprecated
	public static final String AUTO_GENERATE_NAME = "oceanic.jvm.autoname";
	@Deprecated
	public static final String JVC_NAME = "oceanic.jvc.name";
	@Deprecated
	public static final String JVC_AUTONAME = "oceanic.jvc.autoname";
	@Deprecated
	public static final String JVC_AUTONAME_PREFIX = "oceanic.autoname.prefix";

	public static final String AGENT_ENVIRONMENT = "oceanic.AgentEnvironment";

	// Access key, secret key and region are three separate keys, so each can be set on its own.
	public static final String AWS_ACCESS_KEY = "oceanic.accessKey";
	public static final String AWS_SECRET_KEY = "oceanic.secretKey";
	public static final String AWS_REGION = "oceanic.region";

	public static final String APIP_FOLDER = "oceanic.apip.folder";
	public static final String APIP_DISCOVERY_DELAY = "oceanic.apip.discovery.delay";

	// Both services follow one pattern: a Present flag, a Secure flag, host and port, then relay
	// host and port. Only the controller adds a relay Java path.
	public static final String PROPERTY_CONTROLLER_PRESENT = "ControllerPresent";
	public static final String PROPERTY_CONTROLLER_SECURE = "ControllerSecure";
	public static final String PROPERTY_CONTROLLER_HOST = "ControllerHost";
	public static final String PROPERTY_CONTROLLER_PORT = "ControllerPort";
	public static final String PROPERTY_CONTROLLER_RELAY = "ControllerRelay";
	public static final String PROPERTY_CONTROLLER_RELAY_PORT = "ControllerRelayPort";
	public static final String PROPERTY_CONTROLLER_RELAY_JAVA_PATH = "ControllerRelayJavaPath";

	public static final String PROPERTY_ELASTICSEARCH_PRESENT = "ElasticsearchPresent";
	public static final String PROPERTY_ELASTICSEARCH_SECURE = "ElasticsearchSecure";
	public static final String PROPERTY_ELASTICSEARCH_HOST = "ElasticsearchHost";
	public static final String PROPERTY_ELASTICSEARCH_PORT = "ElasticsearchPort";
	public static final String PROPERTY_ELASTICSEARCH_INDEX = "ElasticsearchIndex";

	public static final String PROPERTY_ELASTICSEARCH_RELAY = "ElasticsearchRelay";
	public static final String PROPERTY_ELASTICSEARCH_RELAY_PORT = "ElasticsearchRelayPort";

	// This single deprecated key sits beside the separate username and password keys below.
	@Deprecated
	public static final String PROPERTY_ELASTICSEARCH_KEY = "ElasticsearchKey";

	public static final String PROPERTY_ELASTICSEARCH_USERNAME = "ElasticsearchUsername";
	public static final String PROPERTY_ELASTICSEARCH_PASSWORD = "ElasticsearchPassword";

}
