/*
 * Exposes a host SSLSession as plain values for callers. Simple attributes pass straight through.
 * Principals and certificates are turned into byte arrays by HostSerialUtils, one byte array per
 * certificate for chains. Instances are created within this package, e.g. by
 * SSLEngineBackend.getSession, which reuses one wrapper per host session.
 */
package valvirel.host.net.ssl;

import sylara.unsafe.Inaccessible;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

@Inaccessible
public class SSLSessionBackend
{
    /**
     * Host session that every method reads from.
     */
    private final SSLSession session;

    SSLSessionBackend(SSLSession sess)
    {session = sess;}

    public byte[] getId()
    {return session.getId();}

    public boolean isValid()
    {return session.isValid();}

    /**
     * Invalidating affects the host session itself, so other holders of the same session see it
     * too.
     */
    public void invalidate()
    {session.invalidate();}

    /**
     * Returns the host session's own hashCode, not this wrapper's.
     */
    public int getHashCode()
    {return session.hashCode();}

    /**
     * Times are milliseconds since the epoch, as SSLSession reports them.
     */
    public long getLastAccessedTime()
    {return session.getLastAccessedTime();}

    public long getCreationTime()
    {return session.getCreationTime();}

    public String getCipherSuite()
    {return session.getCipherSuite();}

    public int getApplicationBufferSize()
    {return session.getApplicationBufferSize();}

    public int getPacketBufferSize()
    {return session.getPacketBufferSize();}

    public String getPeerHost()
    {return session.getPeerHost();}

    public int getPeerPort()
    {return session.getPeerPort();}

    public String getProtocol()
    {return session.getProtocol();}

    public String getToString()
    {return session.toString();}

    /**
     * Throws SSLPeerUnverifiedException before any serialization when the peer's identity has not
     * been verified.
     */
    public byte[] getPeerPrincipal()
    throws SSLPeerUnverifiedException
    {return HostSerialUtils.toBytes(session.getPeerPrincipal());}

    public byte[] getLocalPrincipal()
    {return HostSerialUtils.toBytes(session.getLocalPrincipal());}

    /**
     * Each certificate in the chain becomes one byte array, in the order the host session returns
     * them.
     */
    public byte[][] getPeerCertificateChain()
    throws SSLPeerUnverifiedException
    {return HostSerialUtils.toBytes(session.getPeerCertificateChain());}

    public byte[][] getPeerCertificates()
    throws SSLPeerUnverifiedException
    {return HostSerialUtils.toBytes(session.getPeerCertificates());}

    /**
     * The local certificates are converted the same way as the peer certificates.
     */
    public byte[][] getLocalCertificates()
    {return HostSerialUtils.toBytes(session.getLocalCertificates());}

    public String[] getValueNames()
    {return session.getValueNames();}
}
