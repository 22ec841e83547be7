package valvirel.handle.net.ssl;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

import valvirel.core.cache.Pair;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.ProGuardNames;
import valvirel.core.utils.ConstructorAccess;
import valvirel.handle.nio.BufferHooks;
import valvirel.host.jvc.BootInfo;
import valvirel.host.net.ssl.SSLEngineBackend;
import valvirel.host.net.ssl.SSLEngineResultBackend;
import valvirel.host.net.ssl.SSLSessionBackend;
import valvirel.host.nio.ByteBufferBackend;

/**
 * The guest SSLEngine of a host engine: every call goes to the SSLEngineBackend, with the guest
 * byte buffers passed as their host buffer backends. The SSLContext is kept for the session
 * contexts of the sessions it hands out.
 */
@Inaccessible
public class SSLEngineImplJava5Plus extends SSLEngine {
    /**
     * Class name in internal form, for the constructor descriptor built below.
     */
    private static final String SSL_ENGINE_JAVA6PLUS = ProGuardNames.valvirel_handle_net_ssl_SSLEngineImplJava6Plus.replace('.', '/');

    /**
     * Java 6+ instantiates the subclass so the SSLParameters accessors reach the host; Java 5 gets
     * this class itself. Both constructors take (SSLEngineBackend, SSLContext).
     */
    private static final ConstructorAccess<SSLEngineImplJava5Plus> SSL_ENGINE_CONSTRUCTOR = new ConstructorAccess<SSLEngineImplJava5Plus>(
            BuiltInSelfTest.CRYPTO,
            (BootInfo.getJRE().isJava6Plus() ? SSL_ENGINE_JAVA6PLUS : SSLEngineImplJava5Plus.class.getName().replace('.', '/'))
                    + ".<init>(L" + SSLEngineBackend.class.getName().replace('.', '/') + ";Ljavax/net/ssl/SSLContext;)V");

    private final SSLEngineBackend backend;
    private final SSLContext context;

    SSLEngineImplJava5Plus(SSLEngineBackend backend, SSLContext context) {
        super(backend.getPeerHost(), backend.getPeerPort());
        this.backend = backend;
        this.context = context;
    }

    static SSLEngineImplJava5Plus newEngine(SSLEngineBackend backend, SSLContext context) {
        return SSL_ENGINE_CONSTRUCTOR.newInstance(new Object[] { backend, context });
    }

    SSLEngineBackend getBackend() {
        return backend;
    }

    /**
     * A null buffer stays null, so the host engine decides how to reject it.
     */
    private static ByteBufferBackend toBackend(ByteBuffer buffer) {
        return (buffer != null) ? (ByteBufferBackend) BufferHooks.getBufferBackend(buffer) : null;
    }

    private static ByteBufferBackend[] toBackends(ByteBuffer[] buffers) {
        if (buffers == null) {
            return null;
        }
        ByteBufferBackend[] backends = new ByteBufferBackend[buffers.length];
        for (int i = 0; i < buffers.length; i++) {
            backends[i] = toBackend(buffers[i]);
        }
        return backends;
    }

    /**
     * The statuses come by name, so they map onto the guest enums whatever their order.
     */
    private static SSLEngineResult toResult(SSLEngineResultBackend result) {
        return new SSLEngineResult(SSLEngineResult.Status.valueOf(result.getStatus()),
                SSLEngineResult.HandshakeStatus.valueOf(result.getHandshakeStatus()),
                result.bytesConsumed(), result.bytesProduced());
    }

    /**
     * The backend declares IOException; anything but an SSLException is reported as one.
     */
    private static SSLException toSSLException(IOException failed) {
        if (failed instanceof SSLException) {
            return (SSLException) failed;
        }
        return new SSLException(failed.getMessage(), failed);
    }

    public SSLEngineResult wrap(ByteBuffer[] srcs, int offset, int length, ByteBuffer dst) throws SSLException {
        try {
            return toResult(backend.wrap(toBackends(srcs), offset, length, toBackend(dst)));
        } catch (IOException failed) {
            throw toSSLException(failed);
        }
    }

    public SSLEngineResult unwrap(ByteBuffer src, ByteBuffer[] dsts, int offset, int length) throws SSLException {
        try {
            return toResult(backend.unwrap(toBackend(src), toBackends(dsts), offset, length));
        } catch (IOException failed) {
            throw toSSLException(failed);
        }
    }

    public Runnable getDelegatedTask() {
        return backend.getDelegatedTask();
    }

    public void closeInbound() throws SSLException {
        try {
            backend.closeInbound();
        } catch (IOException failed) {
            throw toSSLException(failed);
        }
    }

    public boolean isInboundDone() {
        return backend.isInboundDone();
    }

    public void closeOutbound() {
        backend.closeOutbound();
    }

    public boolean isOutboundDone() {
        return backend.isOutboundDone();
    }

    public String[] getSupportedCipherSuites() {
        return backend.getSupportedCipherSuites();
    }

    public String[] getEnabledCipherSuites() {
        return backend.getEnabledCipherSuites();
    }

    public void setEnabledCipherSuites(String[] suites) {
        backend.setEnabledCipherSuites(suites);
    }

    public String[] getSupportedProtocols() {
        return backend.getSupportedProtocols();
    }

    public String[] getEnabledProtocols() {
        return backend.getEnabledProtocols();
    }

    public void setEnabledProtocols(String[] protocols) {
        backend.setEnabledProtocols(protocols);
    }

    /**
     * Caches one (host session, guest handle) pair in the backend's lastGuestSession, so repeated
     * calls return the same SSLSessionHandle while the host session stays the same.
     */
    public SSLSession getSession() {
        SSLSessionBackend session = backend.getSession();
        if (session == null) {
            return null;
        }
        Pair last = backend.lastGuestSession;
        if ((last != null) && (last.keyRef == session)) {
            return (SSLSession) last.valueRef;
        }
        // The session context follows the current client mode.
        SSLSessionContext sessionContext = getUseClientMode()
                ? context.getClientSessionContext() : context.getServerSessionContext();
        SSLSessionHandle handle = new SSLSessionHandle(session, sessionContext);
        backend.lastGuestSession = new Pair(session, handle);
        return handle;
    }

    public void beginHandshake() throws SSLException {
        try {
            backend.beginHandshake();
        } catch (IOException failed) {
            throw toSSLException(failed);
        }
    }

    /**
     * The backend gives the host status's position, which the guest enum shares.
     */
    public SSLEngineResult.HandshakeStatus getHandshakeStatus() {
        return SSLEngineResult.HandshakeStatus.values()[backend.getHandshakeStatus()];
    }

    public void setUseClientMode(boolean mode) {
        backend.setUseClientMode(mode);
    }

    public boolean getUseClientMode() {
        return backend.getUseClientMode();
    }

    public void setNeedClientAuth(boolean need) {
        backend.setNeedClientAuth(need);
    }

    public boolean getNeedClientAuth() {
        return backend.getNeedClientAuth();
    }

    public void setWantClientAuth(boolean want) {
        backend.setWantClientAuth(want);
    }

    public boolean getWantClientAuth() {
        return backend.getWantClientAuth();
    }

    public void setEnableSessionCreation(boolean flag) {
        backend.setEnableSessionCreation(flag);
    }

    public boolean getEnableSessionCreation() {
        return backend.getEnableSessionCreation();
    }
}
