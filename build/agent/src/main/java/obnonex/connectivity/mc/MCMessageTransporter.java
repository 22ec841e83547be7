package obnonex.connectivity.mc;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import obnonex.connectivity.BasicAuthentication;
import obnonex.connectivity.CommonHttpHeaders;
import obnonex.connectivity.HttpConnection;
import obnonex.connectivity.HttpRequestMethod;
import obnonex.connectivity.MessageTransporter;
import obnonex.connectivity.api.FileDownloadHandler;
import obnonex.connectivity.api.NodeStatusResponseHandlers;
import obnonex.connectivity.api.RegisterNodeResponseHandlers;
import obnonex.connectivity.http.HttpTransport;
import obnonex.controller.ControllerApi;
import obnonex.controller.messages.NodeStatusRequestMessage;
import obnonex.controller.messages.NodeStatusResponseMessage;
import obnonex.controller.messages.RegisterNodeResponseMessage;
import obnonex.controller.messages.RequestMessage;

/**
 * Node registration, status reporting and rules download against the management console. Routes
 * come from the given ControllerApi version, and each call sends the caller's credentials as
 * basic authentication.
 */
public class MCMessageTransporter implements MessageTransporter {
    private final HttpConnection httpConnection;
    private final HttpTransport httpTransport;

    public MCMessageTransporter(HttpConnection httpConnection, HttpTransport httpTransport) {
        this.httpConnection = httpConnection;
        this.httpTransport = httpTransport;
    }

    @Override
    public NodeStatusResponseMessage requestNodeStatus(BasicAuthentication basicAuthorization,
                                                       ControllerApi apiVersion,
                                                       String nodeId,
                                                       NodeStatusRequestMessage request) throws IOException {
        final URL endpointUrl = httpConnection.absoluteURL(apiVersion.putNodeStatusRoute(nodeId));
        final Map<String, String> headers = CommonHttpHeaders.makeHttpHeaders(request.getMediaType());
        return httpTransport.send(basicAuthorization,
                HttpRequestMethod.PUT,
                endpointUrl,
                headers,
                request.getBytes(),
                NodeStatusResponseHandlers.DEFAULT_RESPONSE_HANDLER);
    }

    @Override
    public RegisterNodeResponseMessage registerNode(BasicAuthentication basicAuthorization,
                                                    ControllerApi apiVersion,
                                                    RequestMessage request) throws IOException {
        final URL endpointUrl = httpConnection.absoluteURL(apiVersion.postRegisterNodeRoute());
        final Map<String, String> headers = CommonHttpHeaders.makeHttpHeaders(request.getMediaType());
        return httpTransport.send(basicAuthorization,
                HttpRequestMethod.POST,
                endpointUrl,
                headers,
                request.getBytes(),
                RegisterNodeResponseHandlers.DEFAULT_RESPONSE_HANDLER);
    }

    @Override
    public void fetchRulesToFile(BasicAuthentication basicAuthentication,
                                 ControllerApi apiVersion,
                                 String nodeId,
                                 File target) throws IOException {
        final URL endpointUrl = httpConnection.absoluteURL(apiVersion.getRulesRoute(nodeId));
        final Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", "application/octet-stream");
        httpTransport.query(basicAuthentication,
                HttpRequestMethod.GET,
                endpointUrl,
                headers,
                new FileDownloadHandler(target));
    }

    @Override
    public String getHttpConnectionUrl() {
        return httpConnection.getUrl();
    }
}
