package valvirel.host.net.ssl;

import javax.net.ssl.SSLParameters;

/**
 * The SSL parameters of a host engine or socket, read by the guest.
 */
public class SSLParametersBackend {

    private final SSLParameters parameters;

    SSLParametersBackend(SSLParameters parameters) {
        this.parameters = parameters;
    }

    public String[] getCipherSuites() {
        return parameters.getCipherSuites();
    }

    public String[] getProtocols() {
        return parameters.getProtocols();
    }

    public boolean getWantClientAuth() {
        return parameters.getWantClientAuth();
    }

    public boolean getNeedClientAuth() {
        return parameters.getNeedClientAuth();
    }
}
