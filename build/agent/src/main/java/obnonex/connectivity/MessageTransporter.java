package obnonex.connectivity;

import java.io.File;
import java.io.IOException;

import obnonex.controller.ControllerApi;
import obnonex.controller.messages.NodeStatusRequestMessage;
import obnonex.controller.messages.NodeStatusResponseMessage;
import obnonex.controller.messages.RegisterNodeResponseMessage;
import obnonex.controller.messages.RequestMessage;

/**
 * Node registration, status reporting and rules download against the console or the portal.
 */
public interface MessageTransporter {

    NodeStatusResponseMessage requestNodeStatus(BasicAuthentication basicAuthorization, ControllerApi apiVersion,
                                                String nodeId, NodeStatusRequestMessage request) throws IOException;

    RegisterNodeResponseMessage registerNode(BasicAuthentication basicAuthorization, ControllerApi apiVersion,
                                             RequestMessage request) throws IOException;

    /**
     * Downloads the node's security rules into the target file.
     */
    void fetchRulesToFile(BasicAuthentication basicAuthentication, ControllerApi apiVersion, String nodeId,
                          File target) throws IOException;

    /**
     * The base URL of the server, for messages.
     */
    String getHttpConnectionUrl();
}
