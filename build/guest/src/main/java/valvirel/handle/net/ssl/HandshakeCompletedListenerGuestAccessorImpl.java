package valvirel.handle.net.ssl;

import sylara.unsafe.Inaccessible;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;

import valvirel.host.net.ssl.HandshakeCompletedListenerGuestAccessor;
import valvirel.host.net.ssl.SSLSessionBackend;

/**
 * Hands the host's handshake-completed notice of an SSL socket to a guest listener, as an event on
 * the guest socket carrying the socket's session.
 */
@Inaccessible
final class HandshakeCompletedListenerGuestAccessorImpl extends HandshakeCompletedListenerGuestAccessor
{
    private final SSLSocketHandle socket;
    private final HandshakeCompletedListener listener;

    HandshakeCompletedListenerGuestAccessorImpl(final SSLSocketHandle socket, final HandshakeCompletedListener listener)
    {
        this.socket = socket;
        this.listener = listener;
    }

    @Override
    public void handshakeCompleted(final SSLSessionBackend session)
    {
        listener.handshakeCompleted(new HandshakeCompletedEvent(socket, socket.getSession()));
    }
}
