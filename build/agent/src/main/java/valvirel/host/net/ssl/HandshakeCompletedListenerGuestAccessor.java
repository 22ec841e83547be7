package valvirel.host.net.ssl;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;

/**
 * Implemented by the guest class library: a guest HandshakeCompletedListener. Its host listener
 * is made once, so adding and removing it match.
 */
public abstract class HandshakeCompletedListenerGuestAccessor {

    private final HandshakeCompletedListener hostListener = new HandshakeCompletedListener() {
        @Override
        public void handshakeCompleted(HandshakeCompletedEvent event) {
            HandshakeCompletedListenerGuestAccessor.this.handshakeCompleted(new SSLSessionBackend(event.getSession()));
        }
    };

    protected HandshakeCompletedListenerGuestAccessor() {
    }

    HandshakeCompletedListener getHostListener() {
        return hostListener;
    }

    /** Called when the handshake of the socket has completed, with its session. */
    protected abstract void handshakeCompleted(SSLSessionBackend session);
}
