/*
 * Connects the agent to its controller: it registers the node, polls node status, downloads the
 * security rules file and sends buffered host events. Each status poll builds a request carrying
 * the fingerprints, event buffer usage, last event write status and rules checksum, then feeds the
 * response into InternalNodeStatus and updates agent name, API version, event batch size and API
 * discovery state. The public query methods read flags from that shared InternalNodeStatus, so
 * their answers reflect the most recent poll. Node credentials start from the constructor, can be
 * completed from the instance properties file and are replaced on registration. In portal mode an
 * SSL failure during registration or the hostname-aware status check retries against alternative
 * hosts of the cloud API.
 */
package obnonex.controller;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLException;

import obnonex.AgentName;
import obnonex.Messages;
import obnonex.Product;
import obnonex.apip.ApiDiscoveryAndDeliveryStatus;
import obnonex.apip.ApiDiscoveryTransport;
import obnonex.apip.SimpleDiscoveryRequestStatus;
import obnonex.configuration.RuleConfigurationChangeNotifier;
import obnonex.connectivity.AlternativeHostnameIterator;
import obnonex.connectivity.BasicAuthentication;
import obnonex.connectivity.ElasticsearchTransporter;
import obnonex.connectivity.EventsTransporter;
import obnonex.connectivity.HttpDestinationImpl;
import obnonex.connectivity.MessageTransporter;
import obnonex.connectivity.api.SecurityEventFormats;
import obnonex.connectivity.event.ElasticsearchEventSender;
import obnonex.connectivity.event.EventSender;
import obnonex.connectivity.event.JsonEventSender;
import obnonex.controller.messages.EventWriteStatus;
import obnonex.controller.messages.NodeFingerprint;
import obnonex.controller.messages.NodeStatusRequestMessage;
import obnonex.controller.messages.NodeStatusRequestMessageFormat;
import obnonex.controller.messages.NodeStatusResponseMessage;
import obnonex.controller.messages.RegisterNodeRequestMessage;
import obnonex.controller.messages.RegisterNodeRequestMessageV1;
import obnonex.controller.messages.RegisterNodeResponseMessage;
import obnonex.controller.messages.RequestMessage;
import obnonex.controller.messages.UnderstandsResponse;
import obnonex.events.EventBufferUsage;
import obnonex.events.EventsDispatcher;
import obnonex.events.HostEvents;
import obnonex.localfs.ChecksumUtils;
import obnonex.localfs.ConfigurationFiles;
import obnonex.localfs.FileOperations;
import obnonex.localfs.LocalPropertyFilesEditor;
import obnonex.safezone.Configuration;
import obnonex.safezone.Logger;
import obnonex.utils.StringUtils;

/**
 * This type is a general purpose communications connector that enables an Oceanic Agent to register with a Controller,
 * retrieve its status and security rules, and send events.
 */
public class Controller implements ApiDiscoveryTransport {

    public static final String PROPERTY_NODE_ID = "NodeId";
    public static final String PROPERTY_NODE_PASSWORD = "NodePassword";
    /**
     * Prefixed forms of the node credential keys, giving "oceanic.NodeId" and
     * "oceanic.NodePassword".
     */
    public static final String OBNONEX_PROPERTY_NODE_ID = "oceanic" + '.' + PROPERTY_NODE_ID;
    public static final String OBNONEX_PROPERTY_NODE_PASSWORD = "oceanic" + '.' + PROPERTY_NODE_PASSWORD;

    static final String PROPERTY_CONTROLLER_UNAVAILABLE_ACTION = "ControllerUnavailableAction";
    public static final String PROPERTY_CONTROLLER_KEY = "ControllerKey";
    public static final String PROPERTY_CONTROLLER_SSL_VALIDATION = "ControllerSSLCertificateValidation";
    static final String PROPERTY_CONTROLLER_ORG_ID = "OrgId";
    public static final String DEFAULT_CONTROLLER_RELAY_PORT = "48080";
    public static final String PROPERTY_CONTROLLER_RELAY_DAEMON = "ControllerRelayDaemon";
    public static final String DEFAULT_ELASTICSEARCH_RELAY_PORT = "49200";

    private final Logger logger;
    private final Product product;
    private final ApplicationFingerprint applicationFingerprint;
    private final NodeFingerprint nodeFingerprint;
    /**
     * Set while refreshConfiguration downloads rules; a call that finds it already set returns
     * without downloading.
     */
    private final AtomicBoolean isRulesDownloadInProgress = new AtomicBoolean(false);
    private final ConfigurationFiles configurationFiles;
    private final MessageTransporter transporter;
    private final EventsTransporter eventsTransporter;
    /**
     * Null until initializeEventsDispatcher runs on the first sendHostEvents call, so event batch
     * sizes in earlier status responses are not applied.
     */
    private EventsDispatcher eventsDispatcher;
    /**
     * Not final: replaced by checkPersistedCredentialsAreUsed and by a successful register call.
     */
    private NodeCredentials nodeCredentials;
    private final InternalNodeStatus internalNodeStatus;
    private final HostEvents hostEvents;
    private final SimpleDiscoveryRequestStatus apiDiscoveryStatus;
    private final ApiDiscoveryAndDeliveryStatus apiDiscoveryAndDeliveryStatus;
    /**
     * Sent with each status request, so the controller sees the outcome last reported through
     * setEventWriteStatus.
     */
    private EventWriteStatus lastEventWriteStatus = EventWriteStatus.NONE;
    private final ControllerMode controllerMode;
    private final RuleConfigurationChangeNotifier ruleChangeNotifier;

    Controller(Logger logger, Product product, ControllerMode controllerMode, ApplicationFingerprint applicationFingerprint,
               NodeFingerprint nodeFingerprint, ConfigurationFiles configurationFiles,
               NodeCredentials nodeCredentials, MessageTransporter transporter, EventsTransporter eventsTransporter,
               HostEvents hostEvents, SimpleDiscoveryRequestStatus apiDiscoveryStatus,
               ApiDiscoveryAndDeliveryStatus apiDiscoveryAndDeliveryStatus, RuleConfigurationChangeNotifier ruleChangeNotifier) {
        this.logger = logger;
        this.product = product;
        this.controllerMode = controllerMode;
        this.applicationFingerprint = applicationFingerprint;
        this.nodeFingerprint = nodeFingerprint;
        this.configurationFiles = configurationFiles;
        this.nodeCredentials = nodeCredentials;
        this.transporter = transporter;
        this.eventsTransporter = eventsTransporter;
        this.hostEvents = hostEvents;
        this.apiDiscoveryStatus = apiDiscoveryStatus;
        this.apiDiscoveryAndDeliveryStatus = apiDiscoveryAndDeliveryStatus;
        // Built here rather than passed in, so every status flag this class reads comes from
        // responses handled by checkNodeStatus0 and from register.
        this.internalNodeStatus = new InternalNodeStatus(logger, hostEvents);
        this.ruleChangeNotifier = ruleChangeNotifier;
    }

    /**
     * Without a valid node id it returns true without contacting the controller; otherwise a
     * minimal status request, with alternative-host retry in portal mode, decides.
     */
    public boolean isRegistrationRequired() throws ControllerException {
        if (nodeCredentials.isNodeIdValid()) {
            checkNodeStatusWithOptionalChangeOfHostname(null,
                    NodeStatusRequestMessageFormat.MINIMAL,
                    EventBufferUsage.none());
            return internalNodeStatus.isRegistrationRequired();
        }
        return true;
    }

    /**
     * Valid in-memory credentials are kept as they are; otherwise invalid parts are filled in from
     * the instance properties file.
     */
    void checkPersistedCredentialsAreUsed() {
        if (nodeCredentials.areValid()) {
            logger.debug("Initial nodeCredentials are valid for NodeId: " + nodeCredentials.getId());
            return;
        }
        nodeCredentials = getPersistedCredentials();
    }

    /**
     * Merges part by part: each of id and password is replaced by the persisted value only when
     * its in-memory form is invalid, so a valid id with an invalid password yields the in-memory
     * id and the persisted password.
     */
    private NodeCredentials getPersistedCredentials() {
        String id = nodeCredentials.getId();
        String password = nodeCredentials.getPassword();
        NodeCredentials persistedCredentials = LocalPropertyFilesEditor.loadNodeCredentials(logger, configurationFiles.getInstanceObnonexPropertiesFile());
        if (!nodeCredentials.isNodeIdValid()) {
            id = persistedCredentials.getId();
        }
        if (!nodeCredentials.isPasswordValid()) {
            password = persistedCredentials.getPassword();
        }
        return new NodeCredentials(id, password);
    }

    /**
     * Uses checkNodeStatus, so no alternative-host retry here; the authorization check runs before
     * the registration check, so an unauthorized node reports invalid credentials first.
     */
    public boolean isNodeAssignedToApplication() throws ControllerException {
        checkNodeStatus(null,
                NodeStatusRequestMessageFormat.WITH_NODE_FINGERPRINT,
                EventBufferUsage.none());
        verifyNodeAuthorized();
        verifyRegistrationCompleted();

        return internalNodeStatus.isNodeAssignedToApplication();
    }

    /**
     * Sends no request; answers from the status of the last poll, and a deleted node gives false
     * instead of an exception.
     */
    public boolean isConfigurationRefreshRequired() throws ControllerException {
        if (isNodeDeleted()) {
            return false;
        }
        verifyNodeAuthorized();
        verifyRegistrationCompleted();

        return internalNodeStatus.isConfigurationRefreshRequired();
    }

    public boolean isNodeDeleted() {
        return internalNodeStatus.isNodeDeleted();
    }

    /**
     * An existing file must pass the permission check before it is written; a missing file is
     * created first, and any IOException becomes a ControllerException naming the file.
     */
    void saveCredentials() throws ControllerException {
        final File instanceObnonexPropertiesFile = configurationFiles.getInstanceObnonexPropertiesFile();
        try {
            if (instanceObnonexPropertiesFile.exists()) {
                FileOperations.verifyFilePermissions(instanceObnonexPropertiesFile);
            } else {
                //noinspection ResultOfMethodCallIgnored
                instanceObnonexPropertiesFile.createNewFile();
            }
            // Set the node id in memory as well as persisting the credentials.
            Configuration.OBNONEX_PROPERTIES.setObnonexProperty(PROPERTY_NODE_ID, nodeCredentials.getId());
            // Runs after the node id is set in the in-memory properties, so a failed save can
            // leave the id set in memory but not on disk.
            LocalPropertyFilesEditor.saveNodeCredentials(nodeCredentials, instanceObnonexPropertiesFile);
        } catch (IOException ioe) {
            throw new ControllerException("Failure while saving configuration in " + instanceObnonexPropertiesFile + ": " + ioe.getMessage(), ioe);
        }
    }

    private void verifyRegistrationCompleted() throws ControllerException {
        if (internalNodeStatus.isRegistrationRequired())
            throw new ControllerException(
                    Messages.registrationWasNotCompletedExceptionMessage(controllerMode)
            );
    }

    private void verifyNodeAuthorized() throws ControllerException {
        if (internalNodeStatus.isUnAuthorized())
            throw new ControllerException(
                    Messages.invalidCredentialsExceptionMessage(controllerMode)
            );
    }

    /**
     * Builds the registration request for the current API, sends it unauthenticated, and on
     * success replaces the credentials and marks registration done in InternalNodeStatus.
     */
    void register() throws ControllerException {
        try {
            // For ControllerApi.V2 the RegisterNodeRequestMessageV1 type is sent; for every other
            // API the RegisterNodeRequestMessage type is sent.
            RequestMessage requestMessage =
                    ControllerApi.V2.equals(getControllerApi())
                            ? new RegisterNodeRequestMessageV1(product, applicationFingerprint, nodeFingerprint)
                            : new RegisterNodeRequestMessage(product, applicationFingerprint, nodeFingerprint);
            logger.debug("register() = " + requestMessage);

            RegisterNodeResponseMessage registrationResponse = null;
            try {
                registrationResponse =
                        transporter.registerNode(BasicAuthentication.AGENT_NOT_REGISTERED, getControllerApi(), requestMessage);
            } catch (SSLException sslException) {
                // Outside portal mode the SSL failure is rethrown and, being an IOException, is
                // wrapped by the outer catch.
                if (!controllerMode.isPortal()) {
                    throw sslException;
                }
                // Retry the registration against alternative hostnames of the cloud API.
                AlternativeHostnameIterator alternativeHostNames = new AlternativeHostnameIterator(HttpDestinationImpl.CLOUD_API.getHost());
                while (alternativeHostNames.hasNext()) {
                    // Changes the host of the shared CLOUD_API destination, so later requests keep
                    // using whichever alternative host was set last, whether or not it worked.
                    HttpDestinationImpl.CLOUD_API.setDifferentHost(alternativeHostNames.next());
                    try {
                        registrationResponse =
                                transporter.registerNode(BasicAuthentication.AGENT_NOT_REGISTERED, getControllerApi(), requestMessage);
                        // A null response moves on to the next alternative host, as do SSL and
                        // other I/O failures.
                        if (registrationResponse != null) {
                            break;
                        }
                    } catch (SSLException ignore) {

                    } catch (IOException ignore) {

                    }
                }
                // All alternatives were tried without a response, so registration fails with a
                // message naming the controller.
                if (registrationResponse == null) {
                    throw new ControllerException("Failure while trying to register an Agent with " + controllerMode.controllerLabel() + ".");
                }
            }

            // A response without a node id is reported as an unreachable controller, with the
            // connection URL in the message.
            if (!registrationResponse.isNodeIdSet()) {
                throw new ControllerException(
                        Messages.controllerUnreachableExceptionMessage(controllerMode,
                                transporter.getHttpConnectionUrl())
                );
            }
            nodeCredentials =
                    new NodeCredentials(registrationResponse.getNodeIdString(), registrationResponse.getPassword());

            // Updates the shared status only after the new credentials are in place; saving them
            // to disk is left to saveCredentials.
            internalNodeStatus.onSuccessfulRegistration();
        } catch (IOException ioe) {
            throw new ControllerException("Failure while trying to register an Agent: " + ioe.getMessage(), ioe);
        }
    }

    /**
     * Same status check as checkNodeStatus, but in portal mode an SSL failure retries on each
     * alternative cloud API host and returns on the first success.
     */
    private void checkNodeStatusWithOptionalChangeOfHostname(UnderstandsResponse<NodeStatusResponseMessage> optionalDaemon,
                                                             NodeStatusRequestMessageFormat messageFormat,
                                                             EventBufferUsage eventBufferUsage)
            throws ControllerException {
        try {
            checkNodeStatus0(optionalDaemon, messageFormat, eventBufferUsage);
        } catch (SSLException sslException) {
            if (controllerMode.isPortal()) {
                AlternativeHostnameIterator alternativeHostNames = new AlternativeHostnameIterator(HttpDestinationImpl.CLOUD_API.getHost());
                while (alternativeHostNames.hasNext()) {
                    HttpDestinationImpl.CLOUD_API.setDifferentHost(alternativeHostNames.next());
                    try {
                        checkNodeStatus0(optionalDaemon, messageFormat, eventBufferUsage);
                        return;
                    } catch (SSLException ignore) {

                    } catch (IOException ignore) {

                    }
                }
                // Only reached when every alternative host failed; the original SSL error is not
                // attached.
                throw new ControllerException("Failure while retrieving Instance status from " + controllerMode.controllerLabel() + ".");
            }
            // Outside portal mode the SSL failure is wrapped with its message and cause.
            throw new ControllerException("Failure while retrieving Instance status from " + controllerMode.controllerLabel() + ": " + sslException.getMessage(), sslException);
        } catch (IOException ioe) {
            throw new ControllerException("Failure while retrieving Instance status from " + controllerMode.controllerLabel() + ": " + ioe.getMessage(), ioe);
        }
    }

    /**
     * Status check without alternative-host retry; every I/O failure, SSL included, becomes a
     * ControllerException.
     */
    void checkNodeStatus(UnderstandsResponse<NodeStatusResponseMessage> optionalDaemon,
                         NodeStatusRequestMessageFormat messageFormat,
                         EventBufferUsage eventBufferUsage)
            throws ControllerException {
        try {
            checkNodeStatus0(optionalDaemon, messageFormat, eventBufferUsage);
        } catch (IOException ioe) {
            throw new ControllerException("Failure while retrieving Instance status: " + ioe.getMessage(), ioe);
        }
    }

    /**
     * Sends one status request and records its outcome; the checks for not found, unauthorized and
     * forbidden are tried in that order, and only a response that is none of these passes its node
     * status on.
     */
    private void checkNodeStatus0(UnderstandsResponse<NodeStatusResponseMessage> optionalDaemon,
                                  NodeStatusRequestMessageFormat messageFormat,
                                  EventBufferUsage eventBufferUsage) throws IOException {

        // Request status
        final NodeStatusResponseMessage nodeStatusResponseMessage = requestNodeStatus(optionalDaemon, messageFormat, eventBufferUsage);

        // Update the internal node status of this Controller
        if (nodeStatusResponseMessage.isNotFound()) {
            internalNodeStatus.onNodeStatusResponseNotFound();
        } else if (nodeStatusResponseMessage.isUnAuthorized()) {
            internalNodeStatus.onNodeStatusResponseUnAuthorized();
        } else if (nodeStatusResponseMessage.isForbidden()) {
            internalNodeStatus.onNodeStatusResponseForbidden();
        } else {
            internalNodeStatus.received(nodeStatusResponseMessage.getNodeStatus());
        }

        // Configure this agent's properties
        configureAgentName(nodeStatusResponseMessage);
        configureApiVersions(nodeStatusResponseMessage);
        configureEventsDispatcher(nodeStatusResponseMessage);
        configureApiDiscovery(nodeStatusResponseMessage);
    }

    void refreshConfiguration() throws ControllerException {
        // Without a valid node id there is no rules route, so nothing is downloaded.
        if (!nodeCredentials.isNodeIdValid())
            return;

        refreshConfiguration(getControllerApi().getRulesRoute(nodeCredentials.getId()));
    }

    private void initializeEventsDispatcher() throws ControllerException {
        // Created once; the sender is picked from the controller mode at first use and is not
        // rebuilt if the API changes later.
        if (eventsDispatcher != null) return;

        final String indexName =
                ElasticsearchTransporter.getValidIndexName(
                        Configuration.OBNONEX_PROPERTIES.getObnonexProperty("ElasticsearchIndex"),
                        controllerMode);

        // The legacy unversioned API uses the Elasticsearch sender with the legacy format;
        // otherwise a mode with an org id uses the JSON sender and any other mode the
        // Elasticsearch sender with the V1 format.
        EventSender eventSender =
                ControllerApi.LEGACY_UNVERSIONED.equals(controllerMode.getControllerApi()) ?
                        new ElasticsearchEventSender(eventsTransporter, logger, indexName, SecurityEventFormats.LEGACY_FORMAT) :
                        controllerMode.hasOrgId() ? new JsonEventSender(eventsTransporter, logger) :
                                new ElasticsearchEventSender(eventsTransporter, logger, indexName, SecurityEventFormats.V1);
        this.eventsDispatcher = new EventsDispatcher(eventSender, hostEvents);
    }

    void sendHostEvents() throws IOException, ControllerException {
        // A node reported as deleted sends nothing and does not create the dispatcher.
        if (isNodeDeleted()) return;
        initializeEventsDispatcher();
        eventsDispatcher.sendSecurityEvents(nodeCredentials.getId());
    }

    public EventBufferUsage getEventsBufferUsage() {
        return hostEvents.getEventsBufferUsage();
    }

    public String getNodeId() {
        return nodeCredentials.getId();
    }

    public void setEventWriteStatus(EventWriteStatus newStatus) {
        lastEventWriteStatus = newStatus;
    }

    /**
     * Common delay of ten seconds.
     */
    void sleep() {
        try {
            Thread.sleep(10_000L);
        } catch (InterruptedException ie) {
            // Restores the interrupt flag so the caller can see that the wait was cut short.
            Thread.currentThread().interrupt();
        }
    }

    public ControllerModeChecker getControllerModeCheck() {
        return controllerMode;
    }

    public ControllerApi getControllerApi() {
        return controllerMode.getControllerApi();
    }

    @Override
    public void sendApiDiscoveryRequest(String message) throws IOException {
        eventsTransporter.sendApiDiscoveryMessage(message);
    }

    private void configureAgentName(NodeStatusResponseMessage nodeStatusResponseMessage) {
        // A blank name in the response leaves the current agent name unchanged.
        if (!StringUtils.isBlank(nodeStatusResponseMessage.getName())) {
            AgentName.setName(nodeStatusResponseMessage.getName());
        }
    }

    void testEventConnectivity() throws ControllerException {
        try {
            eventsTransporter.testConnectivity();
        } catch (IOException problem) {
            throw new ControllerException(Messages.eventsConnectivityTestFailed(problem.getMessage()));
        }
    }

    private void configureApiVersions(NodeStatusResponseMessage nodeStatusResponseMessage) {
        // Once ControllerAPI.V2 has been established, it can no longer be set to version 1
        if (ControllerApi.V2.equals(getControllerApi())) {
            return;
        }

        for (Long version : nodeStatusResponseMessage.getApiVersions()) {
            if (version == 2) {
                controllerMode.setControllerApi(ControllerApi.V2);
                break;
            }
        }
    }

    private void configureEventsDispatcher(NodeStatusResponseMessage nodeStatusResponseMessage) {
        if (eventsDispatcher == null) {
            return;
        }
        // A response without a batch size keeps the dispatcher's current value.
        if (nodeStatusResponseMessage.getEventsBatchSize() != null) {
            eventsDispatcher.setEventsBatchSize(nodeStatusResponseMessage.getEventsBatchSize());
        }
    }

    private void configureApiDiscovery(NodeStatusResponseMessage nodeStatusResponseMessage) {
        if (apiDiscoveryStatus == null) {
            return;
        }
        // Overwritten on each response, so the controller can turn discovery on or off from one
        // poll to the next.
        apiDiscoveryStatus.setShouldDiscover(nodeStatusResponseMessage.isTriggerApiDiscovery());
        apiDiscoveryStatus.setNodeId(nodeCredentials.getId());
    }

    private NodeStatusResponseMessage requestNodeStatus(UnderstandsResponse<NodeStatusResponseMessage> optionalDaemon,
                                                        NodeStatusRequestMessageFormat messageFormat,
                                                        EventBufferUsage eventBufferUsage) throws IOException {
        // The request is built against the current API, which the previous response may have
        // changed.
        final NodeStatusRequestMessage requestMessage = createNodeStatusRequestMessage(configurationFiles.getRulesFile(), messageFormat, eventBufferUsage);
        final NodeStatusResponseMessage statusResponse = transporter.requestNodeStatus(nodeCredentials, getControllerApi(), nodeCredentials.getId(), requestMessage);

        if (optionalDaemon != null) {
            // The optional daemon sees each response before the status is updated from it.
            optionalDaemon.consider(statusResponse);
        }

        logger.debug("ManagementConsole.requestNodeStatus() status=" + statusResponse);
        return statusResponse;
    }

    private void refreshConfiguration(String securityRulesRoute) throws ControllerException {
        // Points the oceanic.rules.local property at the rules file on every call, even when
        // another download is already in progress.
        overrideSystemProperty("oceanic.rules.local", configurationFiles.rulesFileCanonicalPath());
        // Downloaded security rules file
        if (!isRulesDownloadInProgress.getAndSet(true)) {
            try {
                File rulesFile = configurationFiles.getRulesFile();
                File tmp = new File(rulesFile.getPath() + ".tmp");
                // Rules go to a .tmp file first, so a failed download leaves the current rules
                // file in place.
                transporter.fetchRulesToFile(nodeCredentials, getControllerApi(), nodeCredentials.getId(), tmp);
                // Backs up the current rules before deleting it and moving the new file into its
                // place.
                FileOperations.makeBackup(rulesFile);
                if (rulesFile.exists() && !rulesFile.delete()) {
                    logger.severe("unable to delete existing policy file");
                    throw new IOException("unable to delete existing policy file");
                }
                if (rulesFile.exists()) {
                    logger.severe("unable to replace existing policy file");
                }
                if (!tmp.renameTo(rulesFile)) {
                    logger.severe("unable to rename existing policy file");
                    throw new IOException("unable to rename existing policy file");
                }

                // Listeners are notified only after the new file is in place; any failure skips
                // the notification.
                ruleChangeNotifier.notifyRulesChange();

            } catch (IOException ioe) {
                throw new ControllerException("Acme Agent for Java was unable to correctly set the configuration files.", ioe);
            } finally {
                // Cleared in finally so a failed download does not block later refreshes.
                isRulesDownloadInProgress.set(false);
            }
        }
    }

    private NodeStatusRequestMessage createNodeStatusRequestMessage(File rulesFile,
                                                                    NodeStatusRequestMessageFormat messageFormat,
                                                                    EventBufferUsage eventBufferUsage)
            throws IOException {

        final NodeStatusRequestMessage request =
                NodeStatusRequestMessage.create(getControllerApi(), messageFormat, product, applicationFingerprint, nodeFingerprint, eventBufferUsage, lastEventWriteStatus);

        if (rulesFile.exists()) {
            // Sends the MD5 of the local rules only when the file exists, so a first poll carries
            // no checksum.
            request.setJvcRulesMd5(ChecksumUtils.calculateMd5Checksum(rulesFile));
        }
        setApiDiscovery(request);

        logger.debug("createNodeStatusRequestMessage() = " + request);
        return request;
    }

    private void setApiDiscovery(NodeStatusRequestMessage request) {
        // Nothing is added unless discovery is wanted and a discovery and delivery status is
        // available.
        if (apiDiscoveryStatus == null || apiDiscoveryStatus.shouldDiscover() == false) return;

        if (apiDiscoveryAndDeliveryStatus == null) return;
        // Translates the local discovery state into the status strings the request carries; only
        // SUCCESS also adds the discovery timestamp.
        switch (apiDiscoveryAndDeliveryStatus.getDiscoveryStatus()) {
            case NOT_STARTED:
                request.setApiDiscoveryStatus("ACTIVATED");
                break;
            case DISCOVERY_FAILED:
                request.setApiDiscoveryStatus("DISCOVERY_FAILED");
                break;
            case DELIVERY_IN_PROGRESS:
                request.setApiDiscoveryStatus("DISCOVERY_COMPLETE");
                break;
            case DELIVERY_FAILED:
                request.setApiDiscoveryStatus("SENDING_FAILED");
                break;
            case SUCCESS:
                request.setApiDiscoveryStatus("SENDING_COMPLETE");
                request.setApiDiscoveryTimestamp(apiDiscoveryAndDeliveryStatus.getDiscoveryTimestamp());
                break;
        }
    }

    private static void overrideSystemProperty(String propertyName, String defaultValue) {
        // Sets the property unconditionally, replacing any value it already had.
        System.setProperty(propertyName, defaultValue);
    }

}
