package valvirel.handle.net.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;

import javax.crypto.SecretKey;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.ExitHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.host.jaf.tlsupgrade.TLSUpgradeBackend;
import valvirel.host.jvc.BootInfo;
import valvirel.host.net.ssl.HostSerialUtils;
import valvirel.host.net.ssl.KeyStruct;
import valvirel.host.net.ssl.SSLKeyStoreBackend;

/**
 * Exit hooks that mirror guest KeyStore objects into host SSLKeyStoreBackend instances. The
 * getInstance hooks store the backend in the store's tag, and load and the entry setters pass the
 * same data on to it.
 */
public class SSLKeyStoreHooks {

    static {
        // Loading this class fails unless TLS upgrade is on and the JRE is Java 6 or older.
        if ((!TLSUpgradeBackend.isTLSUpgrade()) || (!BootInfo.getJRE().isJava6Minus())) {
            BuiltInSelfTest.CRYPTO.failIfEnabled("TLSUpgrade must be enabled");
            throw new UnsupportedOperationException("TLSUpgrade must be enabled");
        }
    }

    private static Tag getTag(KeyStore keyStore) {
        Tag tag = TagAccessor.getTag(keyStore);
        if (tag == null) {
            BuiltInSelfTest.CRYPTO.failIfEnabled("missing tag");
            throw new UnsupportedOperationException("missing tag");
        }
        return tag;
    }

    /**
     * A null store gives null, and so does a store whose getInstance hook made no backend.
     */
    static SSLKeyStoreBackend getBackend(KeyStore keyStore) {
        if (keyStore == null) {
            return null;
        }
        return (SSLKeyStoreBackend) getTag(keyStore).reference;
    }

    /**
     * A missing tag throws. A tag with no backend returns null, and the hooks below then skip the
     * call.
     */
    private static SSLKeyStoreBackend getBackend(Tag tag) {
        if (tag == null) {
            BuiltInSelfTest.CRYPTO.failIfEnabled("missing tag");
            throw new UnsupportedOperationException("missing tag");
        }
        return (SSLKeyStoreBackend) tag.reference;
    }

    /**
     * A key crosses as its encoding with its algorithm: type 1 for a public (X.509), 2 for a
     * private (PKCS#8) and 3 for a secret key. Any other key gets type 0, which the host rejects.
     */
    static KeyStruct toKeyStruct(Key key) {
        if (key == null) {
            return null;
        }
        KeyStruct struct = new KeyStruct();
        if (key instanceof PublicKey) {
            struct.type = 1;
        }
        else if (key instanceof PrivateKey) {
            struct.type = 2;
        }
        else if (key instanceof SecretKey) {
            struct.type = 3;
        }
        struct.algorithm = key.getAlgorithm();
        struct.encoded = key.getEncoded();
        return struct;
    }

    private static byte[][] toBytes(Certificate[] chain) {
        if (chain == null) {
            return null;
        }
        byte[][] data = new byte[chain.length][];
        for (int i = 0; i < chain.length; i++) {
            data[i] = GuestSerialUtils.toBytes(chain[i]);
        }
        return data;
    }

    @ExitHookFor(method = "java/security/KeyStore.getInstance(Ljava/lang/String;)Ljava/security/KeyStore;")
    public static KeyStore getInstance(Tag nullTag, Class ignore, String type, KeyStore result)
            throws KeyStoreException
    {
        if (result != null) {
            getTag(result).reference = SSLKeyStoreBackend.getInstanceBackend(type);
        }
        return result;
    }

    @ExitHookFor(method = "java/security/KeyStore.getInstance(Ljava/lang/String;Ljava/lang/String;)Ljava/security/KeyStore;")
    public static KeyStore getInstance(Tag nullTag, Class ignore, String type, String provider, KeyStore result)
            throws KeyStoreException, NoSuchProviderException
    {
        if (result != null) {
            getTag(result).reference = SSLKeyStoreBackend.getInstance(type, provider);
        }
        return result;
    }

    @ExitHookFor(method = "java/security/KeyStore.getInstance(Ljava/lang/String;Ljava/security/Provider;)Ljava/security/KeyStore;")
    public static KeyStore getInstance(Tag nullTag, Class ignore, String type, Provider provider, KeyStore result)
            throws KeyStoreException, NoSuchProviderException
    {
        // A fake test provider exists only in the guest, so its stores get no backend. Otherwise
        // only the provider's name reaches the host.
        if (result != null && !HostSerialUtils.isFakeTestObject(provider)) {
            getTag(result).reference = SSLKeyStoreBackend.getInstance(type, provider.getName());
        }
        return result;
    }

    /**
     * The guest has already read the stream, so the host store is initialised empty and then gets
     * the guest's trusted certificate entries, the entries that PKIX parameters read. Key entries
     * reach the host only through setKeyEntry.
     */
    @ExitHookFor(method = "java/security/KeyStore.load(Ljava/io/InputStream;[C)V")
    public static void load(Tag tag, KeyStore ref, InputStream stream, char[] password)
            throws IOException, NoSuchAlgorithmException, CertificateException
    {
        SSLKeyStoreBackend backend = getBackend(tag);
        if (backend == null) {
            return;
        }

        backend.load(null, password);
        try {
            Enumeration<String> aliases = ref.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (ref.isCertificateEntry(alias)) {
                    backend.setCertificateEntry(alias, GuestSerialUtils.toBytes(ref.getCertificate(alias)));
                }
            }
        }
        catch (KeyStoreException failed) {
            BuiltInSelfTest.CRYPTO.failIfEnabled(failed);
            throw new IOException(failed.getMessage());
        }
    }

    @ExitHookFor(method = "java/security/KeyStore.setCertificateEntry(Ljava/lang/String;Ljava/security/cert/Certificate;)V")
    public static void setCertificateEntry(Tag tag, KeyStore ref, String alias, Certificate cert)
            throws KeyStoreException
    {
        SSLKeyStoreBackend backend = getBackend(tag);
        if (backend != null) {
            backend.setCertificateEntry(alias, GuestSerialUtils.toBytes(cert));
        }
    }

    @ExitHookFor(method = "java/security/KeyStore.setKeyEntry(Ljava/lang/String;Ljava/security/Key;[C[Ljava/security/cert/Certificate;)V")
    public static void setKeyEntry(Tag tag, KeyStore ref, String alias, Key key, char[] password, Certificate[] chain)
            throws KeyStoreException
    {
        SSLKeyStoreBackend backend = getBackend(tag);
        if (backend != null) {
            backend.setKeyEntry(alias, toKeyStruct(key), password, toBytes(chain));
        }
    }

    @ExitHookFor(method = "java/security/KeyStore.setKeyEntry(Ljava/lang/String;[B[Ljava/security/cert/Certificate;)V")
    public static void setKeyEntry(Tag tag, KeyStore ref, String alias, byte[] key, Certificate[] chain)
            throws KeyStoreException
    {
        SSLKeyStoreBackend backend = getBackend(tag);
        if (backend != null) {
            backend.setKeyEntry(alias, key, toBytes(chain));
        }
    }

}
