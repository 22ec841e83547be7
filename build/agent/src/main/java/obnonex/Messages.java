/*
 * Central catalogue of the user-facing text the agent prints. Fixed errors, warnings and labels
 * are constant strings, and static builders splice a caller's value into a fixed sentence. Many
 * constants are built by concatenating earlier ones, so AGENT_NAME must stay declared above
 * anything that uses it. Builders that take a ControllerModeChecker pick the destination name
 * through label or controllerLabel. Only static members and a private constructor exist, so the
 * class is never instantiated.
 */
package obnonex;

import java.io.File;

import obnonex.connectivity.HttpDestinationImpl;
import obnonex.controller.ControllerApi;
import obnonex.controller.ControllerModeChecker;

public final class Messages {

  public static final String AGENT_NAME = "Northwind Connect for Java";
  public static final String PLEASE_CONTACT =
      "Please contact the Northwind Systems Support team for assistance.";
  /**
   * The prefixes are formed once at class initialisation from AGENT_NAME, so changing the name
   * changes every derived message.
   */
  public static final String ERROR_PREFIX = AGENT_NAME + " error: ";
  public static final String WARNING_PREFIX = AGENT_NAME + " warning: ";
  static final String OPTIONS_TABLE_PREFIX = AGENT_NAME;
  public static final String DEBUG_PREFIX = "DEBUG exception: ";
  public static final String ENABLE_SHOW_START = "Enable ShowStart=true for more details.";
  public static final String OBNONEX_ACTIVATION = "Activating " + AGENT_NAME + ".";
  /**
   * These two are package-private and are read by Container, one when a second loader is
   * constructed and one when the agent is attached after startup.
   */
  static final String AGENT_INTIALIZED_EXCEPTION = AGENT_NAME + " already initialized.";
  static final String UNSUPPORTED_STARTUP_ORDER_EXCEPTION =
      AGENT_NAME + " must be loaded at JVM startup.";

  public static final String WEB_INFO_PREFIX = "See http://www.northwind.example/ for more details";
  public static final String OBNONEX_ERROR_PREFIX = "Northwind Connect for Java error: ";
  public static final String OBNONEX_WARNING_PREFIX = "Northwind Connect for Java warning: ";

  /**
   * Reused by OCEANIC_HOME_IS_NOT_DEFINED_EXCEPTION and invalidOceanicHomeException, so their text
   * follows this key name.
   */
  public static final String OCEANIC_HOME = "OceanicHome";
  /**
   * The key appears twice: once quoted on its own, and once appended to the "oceanic." property
   * prefix.
   */
  public static final String OCEANIC_HOME_IS_NOT_DEFINED_EXCEPTION =
      "\"" + OCEANIC_HOME + "\" is not defined, please define " + "a \""
          + "oceanic."
          + OCEANIC_HOME + "\" property.";

  public static final String LINKAGE_ERROR_CLASSES_NOT_LOADING_FROM_OBNONEX_JAR = AGENT_NAME
      + " classes not loading from \"connect.jar\".";
  public static final String OBNONEX_JAR_MUST_BE_FIRST_EXCEPTION =
      "\"connect.jar\" must be the first Java Agent in the JVM command line.";

  public static final String LEGACY_LAUNCH_MODE_WARNING =
      AGENT_NAME + " is using legacy launch mode. Advanced launch mode is recommended.";

  public static final String LABEL_CONTROLLER = "Controller";
  /**
   * This label is private, so code outside the class reaches it only through label,
   * instanceNeedAcknowledge or the relay warnings.
   */
  private static final String LABEL_MANAGEMENT_CONSOLE = "Portal";
  public static final String LABEL_ELASTICSEARCH = "Elasticsearch";
  public static final String LABEL_WEB_PORTAL = "Web Portal";
  /**
   * The sentence is assembled from AGENT_NAME and LABEL_WEB_PORTAL, so renaming either changes it.
   */
  public static final String JDK_7_MINUS_TLS_V_1_2_ENFORCED =
      AGENT_NAME + " connections to " + LABEL_WEB_PORTAL + " will utilize TLSv1.2";
  public static final String TLS_V_1_2_NOT_SUPPORTED = "This JDK does not support TLSv1.2";

  public static final String NEW_INSTANCE_APPLIER_RULES =
      AGENT_NAME + " info: Security Rules received and applied.";
  public static final String FILE_LOGGER_OUTPUT_MISCONFIGURED =
      "There is a problem with the path specified in property \""
          + "oceanic.debug."
          + "transport.file\"";
  public static final String WARN_IGNORING_MC_RELAY =
      "Ignoring option 'ControllerRelay'. Connection to " + LABEL_MANAGEMENT_CONSOLE
          + " is not secure. There is no need to use Relay.";
  public static final String WARN_IGNORING_ES_RELAY =
      "Ignoring option 'ElasticsearchRelay'. Connection to " + LABEL_ELASTICSEARCH
          + " is not secure. There is no need to use Relay.";
  public static final String WARN_RELAY_ALREADY_RUNNING = "Relay is already running.";

  public static final String ENCRYPTION_OPERATION_IS_NOT_POSSIBLE =
      "Encryption operation is not " + "possible. (Bad input or parameters)";
  public static final String CUSTOM_TRUST_STORE_NOT_SUPPORTED =
      AGENT_NAME + " custom trust store is not supported for connections to " + LABEL_WEB_PORTAL
          + ".";
  public static final String AWS_ACCESS_KEY_IS_MANDATORY =
      "When using " + LABEL_WEB_PORTAL + " flag " + "oceanic." + "accessKey is mandatory.";
  public static final String AWS_SECRET_KEY_IS_MANDATORY =
      "When using " + LABEL_WEB_PORTAL + " flag " + "oceanic." + "secretKey is mandatory.";
  public static final String UNABLE_TO_SET_CONFIG_FILES_EXCEPTION_MESSAGE =
      AGENT_NAME + " was unable to correctly set the configuration files.";
  public static final String FAILED_GET_JVM_ARGUMENTS = "Failed to get JVM arguments";

  private Messages() {}

  /**
   * Portal mode yields LABEL_WEB_PORTAL and any other mode yields the private console label. Most
   * mode-dependent builders below route through here.
   */
  public static String label(ControllerModeChecker controllerMode) {
    return controllerMode.isPortal() ? LABEL_WEB_PORTAL : LABEL_MANAGEMENT_CONSOLE;
  }

  public static String notSpecifiedOption(final String propertyName) {
    return "Startup option \"" + propertyName
        + "\" was not provided. This configuration is most likely invalid.";
  }

  /**
   * The label is resolved on every call, so the text follows whatever isPortal reports at that
   * moment.
   */
  public static String newInstanceMessage(ControllerModeChecker controllerMode) {
    return "Northwind Connect for Java info: New Instance detected. Registering with "
        + label(controllerMode) + " ...";
  }

  public static String newInstanceAwaitingRules(ControllerModeChecker controllerMode) {
    return "Northwind Connect for Java info: Instance awaiting configuration update from "
        + label(controllerMode) + ".";
  }

  public static String controllerUnavailableRetry(ControllerModeChecker controllerMode) {
    return "Northwind Connect for Java info: " + label(controllerMode)
        + " is unavailable at present. Instance will try to reconnect later.";
  }

  /**
   * The label comes from the ELASTICSEARCH destination constant rather than LABEL_ELASTICSEARCH,
   * so the two texts are not tied together.
   */
  public static String elasticSearchNotConfigured() {
    return HttpDestinationImpl.ELASTICSEARCH.getLabel() + " is not configured.";
  }

  /**
   * Resolves the mode label first and then delegates, so both overloads produce the same sentence.
   */
  public static final String handshakeExceptionMessage(ControllerModeChecker controllerMode) {
    return handshakeExceptionMessage(label(controllerMode));
  }

  /**
   * Builds the sentence from any label string; the checker overload feeds it
   * label(controllerMode).
   */
  public static final String handshakeExceptionMessage(String controllerModeLabel) {
    return new StringBuilder().append("Northwind Connect for Java is unable to contact ")
        .append(controllerModeLabel).append(".")
        .append(
            " This might be caused by an old Java version lacking required encryption algorithm.")
        .toString();
  }

  public static String startingProduct(Product product) {
    return "Starting " + AGENT_NAME;
  }

  public static final String encryptionOperationFailed(final String details) {
    return "Encryption operation failed. " + details;
  }

  public static String invalidObnonexHomeException(final File obnonexPath) {
    return "Invalid \"OceanicHome\"=" + obnonexPath
        + "\". Property value must be a readable directory.";
  }

  /**
   * Quotes the key taken from OCEANIC_HOME, whereas invalidObnonexHomeException writes the key as
   * a literal.
   */
  public static String invalidOceanicHomeException(final File obnonexPath) {
    return "Invalid \"" + OCEANIC_HOME + "\"=" + obnonexPath
        + "\". Property value must be a readable directory.";
  }

  public static String obnonexFileNotFound(final File obnonexAgentFile) {
    return "\"" + obnonexAgentFile + "\" does not exist, or cannot be read.";
  }

  /**
   * The number is printed as given: 6 gives "Unsupported Java version 6." followed by the list of
   * supported versions.
   */
  public static String unsupportedJavaVersion(int javaVersion) {
    return "Unsupported Java version " + javaVersion + ". " + "Northwind Connect for Java" + " requires Java SE 7, 8, 11 or later.";
  }

  public static String unknownJavaVersion(String versionString) {
    return "Unknown Java version \"" + versionString + "\".";
  }

  public static String connectionNotConfiguredCorrectly(String connection) {
    return "\"" + connection + "\"" + " is not configured correctly."
        + " Connection will not be secure despite having custom trust store defined.";
  }

  /**
   * args is inserted by plain concatenation, so a null argument prints as "null".
   */
  public static String warnRentryToMain(final String args) {
    return "Reentry to main with args: " + args;
  }

  /**
   * Concatenation uses the exception's toString, so the exception class name appears before its
   * message.
   */
  public static String warnConsoleLogInitialization(final Exception exception) {
    return "Console log file initialization failed: " + exception;
  }

  public static String warnIgnoringArgument(final String arg) {
    return "Ignoring option \"" + arg + "\". Host options must come before obnonex.Container.";
  }

  public static String newInstanceId(final String nodeId) {
    return "Northwind Connect for Java info: Registration successful. Assigned Instance id: " + nodeId
        + ".";
  }

  /**
   * Portal mode sends the user to the web portal and ignores controllerUrl. Any other mode names
   * the private console label followed by the URL.
   */
  public static String instanceNeedAcknowledge(ControllerModeChecker controllerMode, final String controllerUrl) {
    return controllerMode.isPortal()
        ? "Northwind Connect for Java info: Instance awaiting authorization. Visit " + LABEL_WEB_PORTAL
            + "."
        : "Northwind Connect for Java info: Instance awaiting authorization. Visit "
            + LABEL_MANAGEMENT_CONSOLE + " at " + controllerUrl + " ...";
  }

  /**
   * Uses getMessage, which can be null and then prints as "null".
   */
  public static String warnFailedToGetPid(final Exception exception) {
    return "Failed to get PID for log file(s), setting it to -1. " + exception.getMessage();
  }

  public static String warnAllowingHostJavaAgent(final String javaagentCommand) {
    return "Allowing host javaagent: " + javaagentCommand;
  }

  public static String warnAllowingHostProperty(final String property) {
    return "Allowing host property " + property;
  }

  public static String warnIgnoringAdvancedLaunchModeOption(final String command) {
    return "Ignoring option that requires advanced launch mode: " + command;
  }

  public static String warnTransformingCommand(final String command, final String patchedCommand) {
    return "Transforming command argument " + command + " to " + patchedCommand;
  }

  /**
   * Shows the old and the rewritten java.class.path values side by side, both in -D form.
   */
  public static String warnTransformingJavaClassPath(final String value,
      final String cleanedClassPathAsString) {
    return new StringBuilder().append("Transforming guest property -Djava.class.path=")
        .append(value).append(" to ").append("-Djava.class.path=").append(cleanedClassPathAsString)
        .toString();
  }

  public static String transportDebugSessionStarted(String pid) {
    return "New transport debug session started for PID: " + pid;
  }

  public static String elasticsearchConnectivityTestFailed(final String details) {
    return "Connectivity test to Elasticsearch failed. " + details;
  }

  public static String eventsConnectivityTestFailed(final String details) {
    return "Connectivity test failed. " + details;
  }

  public static String invalidCharacterInIndexName(final String elasticIndexOptional) {
    return "Configured elasticsearch index name '" + elasticIndexOptional
        + "' contains invalid characters";
  }

  /**
   * Joins the mode label with the API's own label.
   */
  public static String selectedControllerApi(ControllerModeChecker controllerMode, final ControllerApi controllerApi) {
    return "Configured " + label(controllerMode) + " in " + controllerApi.getLabel();
  }

  public static String unusedProperty(final String flag) {
    return AGENT_NAME + " property '" + flag
        + "' is specified, but not required in this configuration.";
  }

  /**
   * Uses the checker's controllerLabel rather than label, so this wording follows that method
   * instead of the two labels above.
   */
  public static String registrationWasNotCompletedExceptionMessage(ControllerModeChecker controllerMode) {
    return AGENT_NAME + " registration was not completed on the " + controllerMode.controllerLabel();
  }

  public static String invalidCredentialsExceptionMessage(ControllerModeChecker controllerMode) {
    return "Invalid credentials. " + controllerMode.controllerLabel()
        + " was unable to authorize this Instance";
  }

  /**
   * The URL is appended unchanged after the checker's controllerLabel.
   */
  public static String controllerUnreachableExceptionMessage(ControllerModeChecker controllerMode,
      String httpConnectionUrl) {
    return controllerMode.controllerLabel() + " unreachable at " + httpConnectionUrl;
  }

  /**
   * Joins FAILED_GET_JVM_ARGUMENTS and the exception message with a colon.
   */
  public static String failedToGetVMArguments(Exception exception) {
    return Messages.FAILED_GET_JVM_ARGUMENTS + ": " + exception.getMessage();
  }

  /**
   * The property name here is a literal and is not tied to any constant.
   */
  public static String invalidObnonexPropertiesFile(String path) {
    return new StringBuilder().append(AGENT_NAME).append(" properties file \"").append(path)
        .append("\" defined by property \"").append("OceanicProperties")
        .append("\" does not exist or is inaccessible.").toString();
  }
}
