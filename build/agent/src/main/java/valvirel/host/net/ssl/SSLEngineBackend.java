/*
 * Wraps a host SSLEngine so callers that work with ByteBufferBackend, SSLEngineResultBackend and
 * SSLSessionBackend can drive it. Buffers are unwrapped to their ByteBuffers, each wrap or unwrap
 * result is wrapped again, and handshake status is passed on as an int ordinal. Session wrappers
 * are cached by the identity of the host session in lastHostSession, so repeated getSession calls
 * return the same SSLSessionBackend while the engine keeps one session. Other calls forward to the
 * engine unchanged, and construction logs the engine's supported protocol list through
 * TLSUpgradeBackend.
 */
package valvirel.host.net.ssl;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.AlgorithmConstraints;
import java.util.Arrays;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;

import valvirel.core.cache.Pair;
import valvirel.host.jaf.tlsupgrade.TLSUpgradeBackend;
import valvirel.host.nio.ByteBufferBackend;

@Inaccessible
public class SSLEngineBackend
{
    /**
     * Engine that every method forwards to; it is set once in the constructor and never replaced.
     */
    private final SSLEngine hostSSLEngine;
    /**
     * Last host session seen by getSession, paired with its wrapper; it is null until the first
     * call and holds one pair at a time.
     */
    private Pair<SSLSession, SSLSessionBackend> lastHostSession;
    public Pair lastGuestSession;

    public SSLEngineBackend(SSLEngine hostSSLEngine)
    {
        this.hostSSLEngine = hostSSLEngine;
        // Arrays.toString renders the protocols as one string such as "[TLSv1.2, TLSv1.3]" before
        // it is logged.
        TLSUpgradeBackend.getInstance().logSecurityEvent(0, Arrays.toString(hostSSLEngine.getSupportedProtocols()));
    }

    /**
     * Returns the engine itself, typed as Object.
     */
    public Object getHostRef()
    { return this.hostSSLEngine; }

    public String getPeerHost()
    { return this.hostSSLEngine.getPeerHost(); }

    public int getPeerPort()
    { return this.hostSSLEngine.getPeerPort(); }

    /**
     * Builds a parallel array in which element i is the ByteBuffer of bs[i], so length and order
     * match the input; a null array gives null, and a null element throws NullPointerException.
     */
    private static ByteBuffer[] getByteBuffers(ByteBufferBackend[] bs)
    {
        if(bs == null)
        { return null; }
        else
        {
            ByteBuffer[] raw = new ByteBuffer[bs.length];
            for(int i = 0; i < bs.length; i++)
            { raw[i] = bs[i].getByteBuffer(); }
            return raw;
        }
    }

    /**
     * Passes null on unchanged, so the engine's own argument check decides how a missing buffer is
     * reported.
     */
    public static ByteBuffer getByteBuffer(ByteBufferBackend b)
    {
        if(b != null)
        { return b.getByteBuffer(); }
        else
        { return null; }
    }

    public SSLEngineResultBackend wrap(ByteBufferBackend bins, ByteBufferBackend bout)
    throws IOException
    {
        SSLEngineResult r = this.hostSSLEngine.wrap(getByteBuffer(bins), getByteBuffer(bout));
        return new SSLEngineResultBackend(r);
    }

    public SSLEngineResultBackend wrap(ByteBufferBackend[] bins, ByteBufferBackend bout)
    throws IOException
    {
        SSLEngineResult r = this.hostSSLEngine.wrap(getByteBuffers(bins), getByteBuffer(bout));
        return new SSLEngineResultBackend(r);
    }

    /**
     * offset and count index into bins; getByteBuffers keeps each buffer at the same position, so
     * they apply unchanged to the host array, e.g. offset 1 and count 2 cover bins[1] and bins[2].
     */
    public SSLEngineResultBackend wrap(ByteBufferBackend[] bins, int offset, int count, ByteBufferBackend bout)
    throws IOException
    {
        SSLEngineResult r = this.hostSSLEngine.wrap(getByteBuffers(bins), offset, count, getByteBuffer(bout));
        return new SSLEngineResultBackend(r);
    }

    public SSLEngineResultBackend unwrap(ByteBufferBackend bins, ByteBufferBackend bout)
    throws IOException
    {
        SSLEngineResult r = this.hostSSLEngine.unwrap(getByteBuffer(bins), getByteBuffer(bout));
        return new SSLEngineResultBackend(r);
    }

    public SSLEngineResultBackend unwrap(ByteBufferBackend bins, ByteBufferBackend[] bout)
    throws IOException
    {
        SSLEngineResult r = this.hostSSLEngine.unwrap(getByteBuffer(bins), getByteBuffers(bout));
        return new SSLEngineResultBackend(r);
    }

    /**
     * As with wrap, offset and count select output buffers by their positions in bout, which
     * getByteBuffers preserves.
     */
    public SSLEngineResultBackend unwrap(ByteBufferBackend bins, ByteBufferBackend[] bout, int offset, int count)
    throws IOException
    {
        SSLEngineResult r = this.hostSSLEngine.unwrap(getByteBuffer(bins), getByteBuffers(bout), offset, count);
        return new SSLEngineResultBackend(r);
    }

    /**
     * Returns null when the engine has no pending task; pending tasks must be run before the
     * handshake can move past NEED_TASK.
     */
    public Runnable getDelegatedTask()
    {
        return this.hostSSLEngine.getDelegatedTask();
    }

    public void closeInbound()
    throws IOException
    { this.hostSSLEngine.closeInbound(); }

    public boolean isInboundDone()
    { return this.hostSSLEngine.isInboundDone(); }

    public void closeOutbound()
    { this.hostSSLEngine.closeOutbound(); }

    public boolean isOutboundDone()
    { return this.hostSSLEngine.isOutboundDone(); }

    public String[] getSupportedCipherSuites()
    { return this.hostSSLEngine.getSupportedCipherSuites(); }

    public String[] getEnabledCipherSuites()
    { return this.hostSSLEngine.getEnabledCipherSuites(); }

    public void setEnabledCipherSuites(String[] suites)
    { this.hostSSLEngine.setEnabledCipherSuites(suites); }

    public String[] getSupportedProtocols()
    { return this.hostSSLEngine.getSupportedProtocols(); }

    public String[] getEnabledProtocols()
    { return this.hostSSLEngine.getEnabledProtocols(); }

    public void setEnabledProtocols(String[] protocols)
    { this.hostSSLEngine.setEnabledProtocols(protocols); }

    public SSLSessionBackend getSession()
    {
        SSLSession raw = this.hostSSLEngine.getSession();
        if(raw == null)
        { return null; }
        else
        {
            // reuse the wrapper while the host session stays the same
            Pair<SSLSession, SSLSessionBackend> last = this.lastHostSession;
            // Uses identity (==), not equals, so any new host session object, even an equal one,
            // gets a fresh wrapper; reading the field once into last keeps the check and the
            // returned value on the same pair.
            if(last != null && last.keyRef == raw)
            { return last.valueRef; }
            else
            {
                SSLSessionBackend backend = new SSLSessionBackend(raw);
                this.lastHostSession = new Pair<SSLSession, SSLSessionBackend>(raw, backend);
                return backend;
            }
        }
    }

    public void beginHandshake()
    throws IOException
    { this.hostSSLEngine.beginHandshake(); }

    /**
     * Returns the position of the status in the host HandshakeStatus enum, e.g. NOT_HANDSHAKING
     * gives 0 and NEED_TASK gives 2, so the receiver must decode with the same declaration order.
     */
    public int getHandshakeStatus()
    { return this.hostSSLEngine.getHandshakeStatus().ordinal(); }

    public void setUseClientMode(boolean b)
    { this.hostSSLEngine.setUseClientMode(b); }

    public boolean getUseClientMode()
    { return this.hostSSLEngine.getUseClientMode(); }

    public void setNeedClientAuth(boolean b)
    { this.hostSSLEngine.setNeedClientAuth(b); }

    public boolean getNeedClientAuth()
    { return this.hostSSLEngine.getNeedClientAuth(); }

    public void setWantClientAuth(boolean b)
    { this.hostSSLEngine.setWantClientAuth(b); }

    public boolean getWantClientAuth()
    { return this.hostSSLEngine.getWantClientAuth(); }

    public void setEnableSessionCreation(boolean b)
    { this.hostSSLEngine.setEnableSessionCreation(b); }

    public boolean getEnableSessionCreation()
    { return this.hostSSLEngine.getEnableSessionCreation(); }

    /**
     * Builds a new wrapper on each call around whatever getSSLParameters returns.
     */
    public SSLParametersBackend getSSLParametersBackend()
    { return new SSLParametersBackend(this.hostSSLEngine.getSSLParameters()); }

    public void setSSLParameters(String[] cipherSuites, String[] protocols, boolean wantClientAuth, boolean needClientAuth, String endpointIdentificationAlgorithm, Object algorithmConstraints)
    {
        // With needClientAuth and wantClientAuth both true, the engine ends with need true and
        // want false; with both false, both flags end false.
        SSLParameters p = new SSLParameters(cipherSuites, protocols);
        // Each setter clears the other flag, so only the one that is set is applied.
        if (needClientAuth)
        { p.setNeedClientAuth(true); }
        else
        { p.setWantClientAuth(wantClientAuth); }
        p.setEndpointIdentificationAlgorithm(endpointIdentificationAlgorithm);
        // A non-null argument of any other type throws ClassCastException here, before the engine
        // is touched; null passes the cast.
        p.setAlgorithmConstraints((AlgorithmConstraints) algorithmConstraints);
        // All settings in p reach the engine in this one call.
        this.hostSSLEngine.setSSLParameters(p);
    }

}
