package valvirel.host.net.ssl;

import javax.net.ssl.SSLEngineResult;

/**
 * The result of a host SSLEngine wrap or unwrap, with the statuses by name for the guest.
 */
public class SSLEngineResultBackend {

    private final SSLEngineResult result;

    SSLEngineResultBackend(SSLEngineResult result) {
        this.result = result;
    }

    public String getStatus() {
        return result.getStatus().name();
    }

    public String getHandshakeStatus() {
        return result.getHandshakeStatus().name();
    }

    public int bytesConsumed() {
        return result.bytesConsumed();
    }

    public int bytesProduced() {
        return result.bytesProduced();
    }
}
