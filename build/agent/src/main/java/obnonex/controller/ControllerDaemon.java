package obnonex.controller;

import java.io.File;
import java.io.IOException;

import obnonex.Messages;
import obnonex.Product;
import obnonex.apip.ApiDiscoveryAndDeliveryStatus;
import obnonex.apip.SimpleDiscoveryRequestStatus;
import obnonex.configuration.RuleConfigurationFile;
import obnonex.connectivity.ElasticsearchCredentials;
import obnonex.connectivity.HttpConnection;
import obnonex.connectivity.HttpDestinationImpl;
import obnonex.connectivity.Relay;
import obnonex.connectivity.RemoteApi;
import obnonex.connectivity.aws.AwsKeys;
import obnonex.connectivity.mc.MCRemoteApi;
import obnonex.connectivity.portal.PortalRemoteApi;
import obnonex.controller.messages.EventWriteStatus;
import obnonex.controller.messages.NodeFingerprint;
import obnonex.controller.messages.NodeStatusRequestMessageFormat;
import obnonex.events.HostEvents;
import obnonex.localfs.ConfigurationFiles;
import obnonex.properties.ObnonexProperties;
import obnonex.safezone.Configuration;
import obnonex.safezone.Logger;

/**
 * Creates the {@link Controller} from the settings and runs it on a daemon thread: register when
 * needed, wait to be assigned to an application, then every ten seconds report the status,
 * download new rules when told to and deliver the buffered security events. With the portal the
 * settings oceanic.accessKey and oceanic.secretKey are given; with a management console
 * oceanic.ControllerHost (and the Elasticsearch settings for the events). Without either, or with
 * ControllerPresent=false, nothing is started and events only go to the log file or syslog.
 */
public final class ControllerDaemon implements Runnable {

    /**
     * With ControllerUnavailableAction=exit, a server that cannot be reached on the first contact
     * stops the JVM instead of being tried again later.
     */
    private static final String UNAVAILABLE_ACTION_EXIT = "exit";

    private final Logger logger;
    private final Controller controller;
    private final ControllerMode controllerMode;
    private final ConfigurationFiles configurationFiles;
    private final String controllerUrl;

    private ControllerDaemon(Logger logger, Controller controller, ControllerMode controllerMode,
                             ConfigurationFiles configurationFiles, String controllerUrl) {
        this.logger = logger;
        this.controller = controller;
        this.controllerMode = controllerMode;
        this.configurationFiles = configurationFiles;
        this.controllerUrl = controllerUrl;
    }

    /** Called by the start-up loader before the agent starts: a failure is logged, not thrown. */
    public static void start() {
        final Logger logger = Logger.getInstance();
        try {
            startIfConfigured(logger, Product.getCurrentlyRunning(
                    Configuration.OBNONEX_PROPERTIES.getObnonexProperty("AgentEnvironment")));
        } catch (ControllerException | NumberFormatException failed) {
            logger.severe(failed.getMessage());
        }
    }

    /**
     * Starts the controller thread when a portal or console is configured.
     *
     * @return the running controller, or null when none is configured
     */
    public static Controller startIfConfigured(Logger logger, Product product) throws ControllerException {
        final boolean portal = Configuration.OBNONEX_PROPERTIES.isSpecifiedByUser("oceanic.accessKey")
                || Configuration.OBNONEX_PROPERTIES.isSpecifiedByUser("oceanic.secretKey");
        if (!Configuration.OBNONEX_PROPERTIES.getObnonexBooleanOrTrue("ControllerPresent")
                || !(portal || HttpDestinationImpl.CONTROLLER.isConfigured())) {
            return null;
        }

        final String orgId = Configuration.OBNONEX_PROPERTIES.getObnonexProperty(Controller.PROPERTY_CONTROLLER_ORG_ID);
        final ControllerMode controllerMode;
        final RemoteApi remoteApi;
        if (portal) {
            final String accessKey = Configuration.OBNONEX_PROPERTIES.getObnonexProperty("accessKey");
            final String secretKey = Configuration.OBNONEX_PROPERTIES.getObnonexProperty("secretKey");
            if (accessKey == null) {
                throw new ControllerException(Messages.AWS_ACCESS_KEY_IS_MANDATORY);
            }
            if (secretKey == null) {
                throw new ControllerException(Messages.AWS_SECRET_KEY_IS_MANDATORY);
            }
            controllerMode = new ControllerMode(true, orgId, ControllerApi.V1);
            if (Configuration.OBNONEX_PROPERTIES.getObnonexProperty(ObnonexProperties.PROPERTY_TRUST_STORE) != null) {
                logger.warning(Messages.CUSTOM_TRUST_STORE_NOT_SUPPORTED);
            }
            final HttpConnection connection = new HttpConnection(HttpDestinationImpl.CLOUD_API);
            remoteApi = PortalRemoteApi.makeApi(logger, connection, connection, orgId,
                    controllerMode.controllerLabel(), new AwsKeys(accessKey, secretKey));
        } else {
            controllerMode = new ControllerMode(false, orgId, ControllerApi.LEGACY_UNVERSIONED);
            // With ElasticsearchPresent=false the events go nowhere but the log file or syslog.
            final boolean elasticsearch = Configuration.OBNONEX_PROPERTIES.getObnonexBooleanOrTrue("ElasticsearchPresent");
            if (!elasticsearch) {
                HostEvents.getInstance().stopCollecting();
            } else if (!HttpDestinationImpl.ELASTICSEARCH.isConfigured()) {
                logger.warning(Messages.elasticSearchNotConfigured());
            }
            remoteApi = MCRemoteApi.makeApi(logger,
                    new HttpConnection(HttpDestinationImpl.CONTROLLER, Relay.port(logger, HttpDestinationImpl.CONTROLLER,
                            "ControllerRelay", "ControllerRelayPort", Controller.DEFAULT_CONTROLLER_RELAY_PORT,
                            Messages.WARN_IGNORING_MC_RELAY)),
                    new HttpConnection(HttpDestinationImpl.ELASTICSEARCH, !elasticsearch ? 0 : Relay.port(logger,
                            HttpDestinationImpl.ELASTICSEARCH, "ElasticsearchRelay", "ElasticsearchRelayPort",
                            Controller.DEFAULT_ELASTICSEARCH_RELAY_PORT, Messages.WARN_IGNORING_ES_RELAY)),
                    new ElasticsearchCredentials(
                            Configuration.OBNONEX_PROPERTIES.getObnonexProperty("ElasticsearchUsername"),
                            Configuration.OBNONEX_PROPERTIES.getObnonexProperty("ElasticsearchPassword")),
                    controllerMode.controllerLabel());
        }
        logger.config(Messages.selectedControllerApi(controllerMode, controllerMode.getControllerApi()));

        final String oceanicHome = Configuration.OBNONEX_PROPERTIES.getObnonexProperty("OceanicHome");
        final ConfigurationFiles configurationFiles = new ConfigurationFiles(
                oceanicHome == null ? null : new File(oceanicHome),
                Configuration.OBNONEX_PROPERTIES.getObnonexProperty("OceanicProperties"),
                Configuration.OBNONEX_PROPERTIES.getObnonexProperty("rules.local"));
        // The agent core reads its rules from where the downloads go.
        System.setProperty("oceanic.rules.local", configurationFiles.rulesFileCanonicalPath());

        final ApiDiscoveryAndDeliveryStatus apiDiscoveryAndDeliveryStatus = ApiDiscoveryAndDeliveryStatus.getInstance();
        final Controller controller = new Controller(logger, product, controllerMode,
                new ApplicationFingerprint(AgentNamer.makeAgentName()),
                new NodeFingerprint(logger),
                configurationFiles,
                new NodeCredentials(
                        Configuration.OBNONEX_PROPERTIES.getObnonexProperty(Controller.PROPERTY_NODE_ID),
                        Configuration.OBNONEX_PROPERTIES.getObnonexProperty(Controller.PROPERTY_NODE_PASSWORD)),
                remoteApi.getMessageTransporter(),
                remoteApi.getEventsTransporter(),
                HostEvents.getInstance(),
                SimpleDiscoveryRequestStatus.getInstance(),
                apiDiscoveryAndDeliveryStatus,
                RuleConfigurationFile.getInstance());
        apiDiscoveryAndDeliveryStatus.setTransport(controller);

        final Thread thread = new Thread(new ControllerDaemon(logger, controller, controllerMode, configurationFiles,
                remoteApi.getMessageTransporter().getHttpConnectionUrl()), "Oceanic Controller");
        thread.setDaemon(true);
        thread.start();
        return controller;
    }

    @Override
    public void run() {
        controller.checkPersistedCredentialsAreUsed();
        boolean assigned = false;
        boolean contacted = false;
        boolean registering = false;
        // The last message shown, so a repeating one is shown once.
        String shown = null;
        while (!Thread.currentThread().isInterrupted()) {
            try {
                if (!assigned) {
                    if (controller.isRegistrationRequired()) {
                        if (!registering) {
                            logger.info(Messages.newInstanceMessage(controllerMode));
                            registering = true;
                        }
                        controller.register();
                        controller.saveCredentials();
                        logger.info(Messages.newInstanceId(controller.getNodeId()));
                    }
                    assigned = controller.isNodeAssignedToApplication();
                    if (!assigned) {
                        shown = show(false, Messages.instanceNeedAcknowledge(controllerMode, controllerUrl), shown);
                    } else if (!controller.isConfigurationRefreshRequired() && !configurationFiles.getRulesFile().exists()) {
                        logger.info(Messages.newInstanceAwaitingRules(controllerMode));
                    }
                } else {
                    controller.checkNodeStatus(null, NodeStatusRequestMessageFormat.MINIMAL, controller.getEventsBufferUsage());
                }
                contacted = true;

                if (controller.isNodeDeleted()) {
                    logger.warning(Messages.registrationWasNotCompletedExceptionMessage(controllerMode));
                    return;
                }
                if (assigned) {
                    if (controller.isConfigurationRefreshRequired()) {
                        controller.refreshConfiguration();
                        logger.info(Messages.NEW_INSTANCE_APPLIER_RULES);
                    }
                    sendEvents();
                    shown = null;
                }
            } catch (ControllerException problem) {
                logger.debug(problem.getMessage());
                // The next round checks registration and assignment again.
                assigned = false;
                if (!contacted && UNAVAILABLE_ACTION_EXIT.equalsIgnoreCase(Configuration.OBNONEX_PROPERTIES
                        .getObnonexProperty(Controller.PROPERTY_CONTROLLER_UNAVAILABLE_ACTION))) {
                    logger.severe(problem.getMessage());
                    System.exit(1);
                }
                shown = problem.getCause() instanceof IOException
                        ? show(false, Messages.controllerUnavailableRetry(controllerMode), shown)
                        : show(true, problem.getMessage(), shown);
            }
            controller.sleep();
        }
    }

    private void sendEvents() throws ControllerException {
        final int waiting = controller.getEventsBufferUsage().getUsed();
        if (waiting == 0) {
            return;
        }
        try {
            controller.sendHostEvents();
            controller.setEventWriteStatus(EventWriteStatus.SUCCESS);
        } catch (IOException failed) {
            controller.setEventWriteStatus(EventWriteStatus.FAILURE);
            logger.debug("Unable to deliver " + waiting + " security events: " + failed.getMessage());
        }
    }

    /**
     * Logs the message unless it was the last one shown, and gives it back.
     */
    private String show(boolean warning, String message, String lastShown) {
        if (!message.equals(lastShown)) {
            if (warning) {
                logger.warning(message);
            } else {
                logger.info(message);
            }
        }
        return message;
    }
}
