/*
 * Wraps a host KeyStore so that entries supplied as encoded bytes or a KeyStruct are converted
 * through HostSerialUtils before they are stored. Instances come from the two static factories,
 * because the constructor is private. load must run before any entry setter, because KeyStore
 * rejects entry changes with KeyStoreException until it has been loaded.
 */
package valvirel.host.net.ssl;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

@Inaccessible
public class SSLKeyStoreBackend
{
    /**
     * Exposed both as a public field and through the package-level getKeyStore.
     */
    public final KeyStore keyStore;

    private SSLKeyStoreBackend(KeyStore keyStore)
    {this.keyStore = keyStore;}

    KeyStore getKeyStore()
    {return this.keyStore;}

    public static SSLKeyStoreBackend getInstanceBackend(String type)
    throws KeyStoreException
    {
        KeyStore keyStore = KeyStore.getInstance(type);
        return new SSLKeyStoreBackend(keyStore);
    }

    public static SSLKeyStoreBackend getInstance(String type, String provider)
    throws KeyStoreException, NoSuchProviderException
    {
        KeyStore keyStore = KeyStore.getInstance(type, provider);
        return new SSLKeyStoreBackend(keyStore);
    }

    /**
     * Passing a null stream initializes an empty key store, which is then ready for the entry
     * setters below.
     */
    public void load(InputStream is, char[] password)
    throws NoSuchAlgorithmException, CertificateException, IOException
    {this.keyStore.load(is, password);}

    public void setCertificateEntry(String alias, byte[] encodedCertificate)
    throws KeyStoreException
    {
        // The certificate is decoded from bytes first, so a decoding failure occurs before the
        // store changes.
        Certificate raw = HostSerialUtils.toCertificate(encodedCertificate);
        this.keyStore.setCertificateEntry(alias, raw);
    }

    public void setKeyEntry(String alias, byte[] key, byte[][] chain)
    throws KeyStoreException
    {
        Certificate[] plainChain = HostSerialUtils.toCertificates(chain);
        // key is an already-protected key in byte form, so no password is given here.
        this.keyStore.setKeyEntry(alias, key, plainChain);
    }

    public void setKeyEntry(String alias, KeyStruct key, char[] password, byte[][] chain)
    throws KeyStoreException
    {
        // The password given here protects the stored key inside the key store.
        Key plainKey = HostSerialUtils.toKey(key);
        Certificate[] plainChain = HostSerialUtils.toCertificates(chain);
        this.keyStore.setKeyEntry(alias, plainKey, password, plainChain);
    }

}
