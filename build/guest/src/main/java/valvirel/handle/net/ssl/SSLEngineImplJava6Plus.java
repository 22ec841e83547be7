package valvirel.handle.net.ssl;

import sylara.unsafe.Inaccessible;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import valvirel.host.net.ssl.SSLEngineBackend;
import valvirel.host.net.ssl.SSLParametersBackend;

/**
 * Used instead of SSLEngineImplJava5Plus on Java 6+ runtimes: the SSLParameters accessors that
 * Java 6 introduced read and set the host engine's parameters.
 */
@Inaccessible
public class SSLEngineImplJava6Plus extends SSLEngineImplJava5Plus {

    SSLEngineImplJava6Plus(SSLEngineBackend backend, SSLContext context) {
        super(backend, context);
    }

    /**
     * A new guest SSLParameters on every call; of the client authentication flags, the one that
     * is set wins, as each setter clears the other.
     */
    public SSLParameters getSSLParameters() {
        SSLParametersBackend hostParameters = getBackend().getSSLParametersBackend();
        SSLParameters parameters = new SSLParameters(hostParameters.getCipherSuites(), hostParameters.getProtocols());
        if (hostParameters.getNeedClientAuth()) {
            parameters.setNeedClientAuth(true);
        } else {
            parameters.setWantClientAuth(hostParameters.getWantClientAuth());
        }
        return parameters;
    }

    /**
     * Only the cipher suites, protocols and client authentication flags of Java 6 reach the host.
     */
    public void setSSLParameters(SSLParameters parameters) {
        getBackend().setSSLParameters(parameters.getCipherSuites(), parameters.getProtocols(),
                parameters.getWantClientAuth(), parameters.getNeedClientAuth(), null, null);
    }
}
