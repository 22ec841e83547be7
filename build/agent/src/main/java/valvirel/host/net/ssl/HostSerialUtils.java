/*
 * Converts security objects to and from byte arrays and key structs for the host side of the SSL
 * layer. Certificates and principals travel as Java object serialization, written by writeObject
 * into a buffer sized by the largest earlier result and read back by readObject through
 * HostObjectInputStream, which resolves classes through the system class loader;
 * javax.security.cert certificates use their encoded form instead. Keys are rebuilt from a
 * KeyStruct's type, algorithm and encoded fields with KeyFactory or SecretKeyFactory. Failures go
 * to the self-test check first; reads then hand an IOException to UnsafeUtils.throwException,
 * writes throw UnsupportedOperationException, and the other conversions return null.
 */
package valvirel.host.net.ssl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.security.KeyFactory;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.security.auth.x500.X500Principal;
import javax.security.cert.X509Certificate;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.UnsafeUtils;

public class HostSerialUtils
{
    /**
     * Compared by exact runtime class name, so a subclass or a class in another package with the
     * same simple name does not match.
     */
    private static final String[] FAKE_TEST_OBJECT_TYPES = {
        "javasoft.sqe.tests.api.java.security.cert.StubX509Certificate",
        "javasoft.sqe.tests.api.java.security.cert.StubCertificate",
        "javasoft.sqe.tests.api.java.security.cert.PKIXParameters.StubCS",
        "javasoft.sqe.tests.api.java.security.KeyStore.aliasesTests$SKeyStore",
        "javasoft.sqe.tests.api.java.security.KeyStore.certificateTests$SKeyStore",
        "javasoft.sqe.tests.api.java.security.KeyStore.tigerTests$SKeyStore",
        "javasoft.sqe.tests.api.java.security.KeyStore.keyTests$SKeyStore",
        "javasoft.sqe.tests.api.java.security.KeyStore.miscTests$SKeyStore",
        "javasoft.sqe.tests.api.java.security.KeyStore.MyProvider"};

    /**
     * Starting capacity for writeObject's buffer, raised to the largest serialized size seen and
     * never lowered: after a 1200-byte certificate, every later buffer starts at 1200 bytes
     * instead of 256.
     */
    private static int largestWriteSize = 256;


    /**
     * These checks follow the JDK hierarchy, where the handshake, key, peer-unverified and
     * protocol exceptions all extend SSLException, so an SSLHandshakeException answers true here
     * and in isSSLException; callers wanting the most specific kind must test the subclasses
     * first.
     */
    public static boolean isSSLHandshakeException(Exception error)
    {
        return error instanceof SSLHandshakeException;
    }


    public static boolean isSSLKeyException(Exception error)
    {
        return error instanceof SSLKeyException;
    }


    public static boolean isSSLPeerUnverifiedException(Exception error)
    {
        return error instanceof SSLPeerUnverifiedException;
    }


    public static boolean isSSLProtocolException(Exception error)
    {
        return error instanceof SSLProtocolException;
    }


    public static boolean isSSLException(Exception error)
    {
        return error instanceof SSLException;
    }


    public static boolean isFakeTestObject(Object obj)
    {
        if (obj != null)
        {
            String name = obj.getClass().getName();
            for (String next : FAKE_TEST_OBJECT_TYPES)
            {
                if (name.equals(next))
                {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Reads exactly one object from the start of the array and ignores any bytes after it; callers
     * cast the result, so a wrong type surfaces there as ClassCastException, outside this catch.
     */
    private static Object readObject(byte[] data)
    {
        if (data == null)
        {
            return null;
        }

        try
        {
            HostObjectInputStream in = new HostObjectInputStream(data);
            return in.readObject();
        }
        catch (Exception failed)
        {
            // Any failure, including a missing class or a corrupt stream, is reported to the
            // self-test check and then wrapped in an IOException for UnsafeUtils.throwException;
            // the return below only covers that call coming back.
            BuiltInSelfTest.CRYPTO.failIfEnabled(failed);
            IOException error = new IOException("SSL marshalling error", failed);
            UnsafeUtils.throwException(error);
            return null;
        }
    }

    /**
     * Resolves stream classes through the system class loader rather than ObjectInputStream's
     * default choice of loader, and asks Class.forName not to initialize them, so resolution alone
     * runs no static initializer.
     */
    final static class HostObjectInputStream extends ObjectInputStream
    {
        HostObjectInputStream(byte[] data)
            throws IOException
        {
            super(new ByteArrayInputStream(data));
        }


        /**
         * Sized for the nine entries below with load factor 1.0, so they fit without a resize.
         */
        private static final HashMap<String, Class<?>> primClasses = new HashMap<String, Class<?>>(9, 1.0F);
        static
        {
            primClasses.put("boolean", boolean.class);
            primClasses.put("byte", byte.class);
            primClasses.put("char", char.class);
            primClasses.put("short", short.class);
            primClasses.put("int", int.class);
            primClasses.put("long", long.class);
            primClasses.put("float", float.class);
            primClasses.put("double", double.class);
            primClasses.put("void", void.class);
        }


        @Override
        public Class<?> resolveClass(ObjectStreamClass desc)
            throws IOException, ClassNotFoundException
        {
            String name = desc.getName();
            try
            {
                return Class.forName(name, false,
                    ClassLoader.getSystemClassLoader());
            }
            catch (ClassNotFoundException ex)
            {
                // Class.forName cannot load primitive types by name, so a descriptor naming, say,
                // int reaches this map only after that lookup fails; any other unknown name
                // rethrows the original exception.
                Class<?> cl = primClasses.get(name);
                if (cl != null)
                {
                    return cl;
                }
                throw ex;
            }
        }


        /**
         * Loads each interface through the system loader and defines the proxy there, unless some
         * are non-public, in which case all non-public ones must share one loader and the proxy is
         * defined in it; two non-public interfaces from different loaders raise
         * IllegalAccessError. Rejections from Proxy.getProxyClass arrive as
         * IllegalArgumentException and are turned into ClassNotFoundException, the checked type
         * this method declares.
         */
        @Override
        public Class<?> resolveProxyClass(String[] interfaces)
            throws IOException, ClassNotFoundException
        {
            ClassLoader loader = ClassLoader.getSystemClassLoader();
            ClassLoader nonPublicLoader = null;
            boolean hasNonPublicInterface = false;
            Class<?>[] classObjs = new Class<?>[interfaces.length];
            for (int i = 0; i < interfaces.length; i++)
            {
                Class<?> cl = Class.forName(interfaces[i], false, loader);
                if ((cl.getModifiers() & Modifier.PUBLIC) == 0)
                {
                    if (hasNonPublicInterface)
                    {
                        if (nonPublicLoader != cl.getClassLoader())
                        {
                            throw new IllegalAccessError(
                                "conflicting non-public interface class loaders");
                        }
                    }
                    else
                    {
                        nonPublicLoader = cl.getClassLoader();
                        hasNonPublicInterface = true;
                    }
                }
                classObjs[i] = cl;
            }

            try
            {
                return Proxy.getProxyClass(hasNonPublicInterface ?
                    nonPublicLoader : loader, classObjs);
            }
            catch (IllegalArgumentException e)
            {
                throw new ClassNotFoundException(null, e);
            }
        }
    }


    /**
     * Returns null for null; otherwise serializes one object with a full stream header, so each
     * result can be read back on its own by readObject.
     */
    private static byte[] writeObject(Serializable obj)
    {
        if (obj == null)
        {
            return null;
        }

        try
        {
            ByteArrayOutputStream bout = new ByteArrayOutputStream(largestWriteSize);
            ObjectOutputStream out = new ObjectOutputStream(bout);
            out.writeObject(obj);
            // ObjectOutputStream buffers block data internally, so without this flush toByteArray
            // could return a truncated stream.
            out.flush();
            byte[] data = bout.toByteArray();

            if (data.length > largestWriteSize)
            {
                largestWriteSize = data.length;
            }

            return data;
        }
        catch (Exception failed)
        {
            // Any serialization failure, such as a non-serializable field, goes to the self-test
            // check and then becomes an UnsupportedOperationException.
            BuiltInSelfTest.CRYPTO.failIfEnabled(failed);
            throw new UnsupportedOperationException("Host marshal error");
        }
    }


    /**
     * Keeps length and positions: each null principal leaves a null entry at its index.
     */
    static byte[][] toBytes(java.security.Principal[] principals)
    {
        if (principals == null)
        {
            return null;
        }

        byte[][] data = new byte[principals.length][];
        for (int i = 0; i < principals.length; ++i)
        {
            data[i] = toBytes(principals[i]);
        }

        return data;
    }


    static byte[] toBytes(java.security.Principal principal)
    {
        if (principal == null)
        {
            return null;
        }


        // Only Serializable principals can be written, since the bytes are Java serialization;
        // others go to the self-test check and give null.
        if ((principal instanceof Serializable))
        {
            return writeObject((Serializable)principal);
        }

        // not supported
        BuiltInSelfTest.CRYPTO.failIfEnabled("unsupported principal type");
        return null;
    }


    /**
     * Unlike the java.security.cert overloads, this uses the certificate's own encoded form; a
     * failed encoding yields null after the self-test check.
     */
    static byte[] toBytes(javax.security.cert.X509Certificate cert)
    {
        if (cert == null)
        {
            return null;
        }

        try
        {
            return cert.getEncoded();
        }
        catch (Exception failed)
        {
            BuiltInSelfTest.CRYPTO.failIfEnabled(failed);
            return null;
        }
    }


    static byte[][] toBytes(javax.security.cert.X509Certificate[] certs)
    {
        if (certs == null)
        {
            return null;
        }

        byte[][] data = new byte[certs.length][];
        for (int i = 0; i < certs.length; ++i)
        {
            data[i] = toBytes(certs[i]);
        }

        return data;
    }


    /**
     * Each element's static type is java.security.cert.X509Certificate, so the X509Certificate
     * overload is chosen and every entry is Java-serialized, not in the encoded form the javax
     * array overload above produces.
     */
    static byte[][] toBytes(java.security.cert.X509Certificate[] chain)
    {
        if (chain == null)
        {
            return null;
        }

        byte[][] data = new byte[chain.length][];
        for (int i = 0; i < chain.length; ++i)
        {
            data[i] = toBytes(chain[i]);
        }

        return data;
    }


    /**
     * Rebuilds a key by the struct's type code as the branches below mark it: 1 decodes X.509
     * SubjectPublicKeyInfo bytes, 2 decodes PKCS#8 bytes, and 3 wraps raw bytes in a SecretKeySpec
     * for the named algorithm. Any other code, an unknown algorithm or bytes the factory rejects
     * give null after the self-test check.
     */
    static java.security.Key toKey(KeyStruct struct)
    {
        if (struct == null)
        {
            return null;
        }

        try
        {
            // public key
            if (struct.type == 1)
            {
                KeyFactory factory = KeyFactory.getInstance(struct.algorithm);
                KeySpec spec = new X509EncodedKeySpec(struct.encoded);
                return factory.generatePublic(spec);
            }
            // private key
            else if (struct.type == 2)
            {
                KeyFactory factory = KeyFactory.getInstance(struct.algorithm);
                KeySpec spec = new PKCS8EncodedKeySpec(struct.encoded);
                return factory.generatePrivate(spec);
            }
            // secret key
            else if (struct.type == 3)
            {
                SecretKeyFactory factory = SecretKeyFactory
                    .getInstance(struct.algorithm);
                KeySpec spec = new SecretKeySpec(struct.encoded, struct.algorithm);
                return factory.generateSecret(spec);
            }

            BuiltInSelfTest.CRYPTO.failIfEnabled("unsupported key type");
            return null;
        }
        catch (Exception failed)
        {
            BuiltInSelfTest.CRYPTO.failIfEnabled(failed);
            return null;
        }
    }


    /**
     * Starts with an X509Certificate[] so that a result holding only X.509 certificates can be
     * cast to X509Certificate[]. At the first certificate of another class the filled prefix moves
     * to a plain Certificate[], avoiding ArrayStoreException: with three entries where the third
     * is not X.509, slots 0 and 1 are copied at i = 2 and the rest goes into the wider array. Null
     * entries fit either array.
     */
    static java.security.cert.Certificate[] toCertificates(byte[][] bytes)
    {
        if (bytes == null)
        {
            return null;
        }

        java.security.cert.Certificate[] certs = new java.security.cert.X509Certificate[bytes.length];
        Class elemType = certs.getClass().getComponentType();

        for (int i = 0; i < certs.length; ++i)
        {
            java.security.cert.Certificate cert = toCertificate(bytes[i]);
            if (cert != null && !elemType.isAssignableFrom(cert.getClass()))
            {
                java.security.cert.Certificate[] downcast =
                    new java.security.cert.Certificate[certs.length];
                elemType = downcast.getClass().getComponentType();
                System.arraycopy(certs, 0, downcast, 0, i);
                certs = downcast;
            }

            certs[i] = cert;
        }

        return certs;
    }


    /**
     * A stream holding some other object type fails with ClassCastException here rather than
     * inside readObject.
     */
    static java.security.cert.Certificate toCertificate(byte[] bytes)
    {
        return (java.security.cert.Certificate)readObject(bytes);
    }


    static byte[] toBytes(java.security.cert.X509Certificate cert)
    {
        return writeObject(cert);
    }


    static byte[][] toBytes(java.security.cert.Certificate[] certs)
    {
        if (certs == null)
        {
            return null;
        }

        byte[][] data = new byte[certs.length][];
        for (int i = 0; i < certs.length; ++i)
        {
            data[i] = toBytes(certs[i]);
        }

        return data;
    }


    static byte[] toBytes(java.security.cert.Certificate cert)
    {
        return writeObject(cert);
    }


    /**
     * The check only reports through the self-test hook; the cast still runs, so null comes back
     * as null and a key of another kind raises ClassCastException.
     */
    static java.security.PrivateKey toPrivateKey(KeyStruct struct)
    {
        java.security.Key key = toKey(struct);
        if (!(key instanceof java.security.PrivateKey))
        {
            BuiltInSelfTest.CRYPTO.failIfEnabled("invalid key type");
        }
        return (java.security.PrivateKey)key;
    }


    static java.security.PublicKey toPublicKey(KeyStruct struct)
    {
        java.security.Key key = toKey(struct);
        if (!(key instanceof java.security.PublicKey))
        {
            BuiltInSelfTest.CRYPTO.failIfEnabled("invalid key type");
        }
        return (java.security.PublicKey)key;
    }


    static X500Principal toX500Principal(byte[] principal)
    {
        return (X500Principal)readObject(principal);
    }


    static java.security.cert.X509Certificate toX509Certificate(byte[] cert)
    {
        return (java.security.cert.X509Certificate)readObject(cert);
    }


    /**
     * Decodes each entry independently, so a null entry becomes a null certificate at the same
     * index.
     */
    static java.security.cert.X509Certificate[] toX509Certificates(byte[][] chain)
    {
        if (chain == null)
        {
            return null;
        }

        java.security.cert.X509Certificate[] certs = new java.security.cert.X509Certificate[chain.length];
        for (int i = 0; i < chain.length; ++i)
        {
            certs[i] = toX509Certificate(chain[i]);
        }

        return certs;
    }

}
