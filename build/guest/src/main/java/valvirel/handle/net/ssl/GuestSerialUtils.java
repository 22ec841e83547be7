package valvirel.handle.net.ssl;

import sylara.unsafe.Inaccessible;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.security.auth.x500.X500Principal;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.UnsafeUtils;
import valvirel.host.net.ssl.HostSerialUtils;
import valvirel.host.net.ssl.KeyStruct;

/**
 * Guest side of HostSerialUtils: turns guest certificates, principals and keys into the byte forms
 * the host reads (Java serialization; public keys as a KeyStruct) and back, and turns host SSL
 * exceptions into the guest's own.
 */
@Inaccessible
public class GuestSerialUtils
{
    private static Object readObject(final byte[] data)
    {
        if (data == null)
            return null;
        try
        {
            return new ObjectInputStream(new ByteArrayInputStream(data)).readObject();
        }
        catch (Exception failed)
        {
            BuiltInSelfTest.CRYPTO.failIfEnabled(failed);
            throw new UnsupportedOperationException("Guest unmarshal error");
        }
    }

    private static byte[] writeObject(final Serializable obj)
    {
        if (obj == null)
            return null;
        try
        {
            final ByteArrayOutputStream bout = new ByteArrayOutputStream(256);
            final ObjectOutputStream out = new ObjectOutputStream(bout);
            out.writeObject(obj);
            out.flush();
            return bout.toByteArray();
        }
        catch (Exception failed)
        {
            BuiltInSelfTest.CRYPTO.failIfEnabled(failed);
            throw new UnsupportedOperationException("Guest marshal error");
        }
    }

    /**
     * Throws the exception the guest should see: a host SSL exception becomes the guest's SSL
     * exception of the same kind and message, anything else is thrown as it is. Declared to return
     * an exception so callers can write "throw throwAsGuest(e)"; it never returns.
     */
    public static RuntimeException throwAsGuest(final Exception error)
    {
        final String message = error.getMessage();
        Exception guest = error;
        if (HostSerialUtils.isSSLHandshakeException(error))
            guest = new SSLHandshakeException(message);
        else if (HostSerialUtils.isSSLKeyException(error))
            guest = new SSLKeyException(message);
        else if (HostSerialUtils.isSSLPeerUnverifiedException(error))
            guest = new SSLPeerUnverifiedException(message);
        else if (HostSerialUtils.isSSLProtocolException(error))
            guest = new SSLProtocolException(message);
        else if (HostSerialUtils.isSSLException(error))
            guest = new SSLException(message);
        UnsafeUtils.throwException(guest);
        return null;
    }

    public static byte[] toBytes(final Certificate cert)
    {
        return writeObject(cert);
    }

    public static byte[][] toBytes(final X509Certificate[] chain)
    {
        if (chain == null)
            return null;
        final byte[][] data = new byte[chain.length][];
        for (int i = 0; i < chain.length; ++i)
            data[i] = toBytes(chain[i]);
        return data;
    }

    public static byte[] toBytes(final X500Principal principal)
    {
        return writeObject(principal);
    }

    /**
     * A public key crosses as its X.509 encoding with its algorithm (KeyStruct type 1).
     */
    public static KeyStruct toBytes(final PublicKey key)
    {
        if (key == null)
            return null;
        final KeyStruct struct = new KeyStruct();
        struct.type = 1;
        struct.algorithm = key.getAlgorithm();
        struct.encoded = key.getEncoded();
        return struct;
    }

    public static Certificate toCertificate(final byte[] bytes)
    {
        return (Certificate) readObject(bytes);
    }

    public static Certificate[] toCertificates(final byte[][] bytes)
    {
        if (bytes == null)
            return null;
        // An X509Certificate array unless some entry is another kind of certificate.
        Certificate[] certs = new X509Certificate[bytes.length];
        for (int i = 0; i < bytes.length; ++i)
        {
            final Certificate cert = toCertificate(bytes[i]);
            if (cert != null && certs instanceof X509Certificate[] && !(cert instanceof X509Certificate))
            {
                final Certificate[] plain = new Certificate[bytes.length];
                System.arraycopy(certs, 0, plain, 0, i);
                certs = plain;
            }
            certs[i] = cert;
        }
        return certs;
    }

    public static X509Certificate[] toX509Certificates(final byte[][] chain)
    {
        if (chain == null)
            return null;
        final X509Certificate[] certs = new X509Certificate[chain.length];
        for (int i = 0; i < chain.length; ++i)
            certs[i] = (X509Certificate) readObject(chain[i]);
        return certs;
    }

    /**
     * The host sends the legacy chain as the certificates' encodings.
     */
    public static javax.security.cert.X509Certificate[] toJavaxX509Certificates(final byte[][] chain)
    {
        if (chain == null)
            return null;
        final javax.security.cert.X509Certificate[] certs = new javax.security.cert.X509Certificate[chain.length];
        try
        {
            for (int i = 0; i < chain.length; ++i)
                certs[i] = chain[i] == null ? null : javax.security.cert.X509Certificate.getInstance(chain[i]);
        }
        catch (javax.security.cert.CertificateException failed)
        {
            BuiltInSelfTest.CRYPTO.failIfEnabled(failed);
            return null;
        }
        return certs;
    }

    public static Principal toPrincipal(final byte[] bytes)
    {
        return (Principal) readObject(bytes);
    }
}
