/*
 * Builds JDK CertStore instances of three kinds, backed by a host-side collection, by an LDAP
 * server, or by no parameters, and wraps each in a CertStoreBackend whose store the package reads
 * through getStore. For the collection kind, CertStoreCollectionImpl draws Parameter entries from
 * the host's accessor, and each Parameter turns into a JDK object on demand: certificate bytes are
 * deserialized through HostSerialUtils and CRL accessors are wrapped in CRLImpl. CRLImpl passes
 * revocation checks back to its accessor with the certificate in Java-serialized form.
 */
package valvirel.host.net.ssl;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CRL;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.LDAPCertStoreParameters;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.host.net.ssl.CertStoreCollectionImpl.CollectionAccessor;

public final class CertStoreBackend
{

    public static enum ParameterType
    {
        CERTIFICATE, CRL
    }


    /**
     * Pairs a type tag with an untyped value; the value's runtime class must agree with the tag
     * for get to produce anything.
     */
    public static final class Parameter
    {
        private final ParameterType type;
        private final Object value;


        public Parameter(ParameterType parameterType, Object parameterValue)
        {
            type = parameterType;
            value = parameterValue;
        }


        /**
         * Builds a new object on every call, so two calls on the same CRL parameter give two
         * distinct CRLImpl wrappers around one accessor. A mismatched pair, such as CERTIFICATE
         * holding a CRLAccessor, goes to the self-test check and otherwise yields null, which the
         * collection's iterator and toArray skip.
         */
        public Object get()
        {
            if (type == ParameterType.CERTIFICATE && value instanceof byte[])
            {
                return HostSerialUtils
                    .toCertificate(((byte[])value));
            }
            else if (type == ParameterType.CRL && value instanceof CRLAccessor)
            {
                return new CRLImpl((CRLAccessor)value);
            }

            BuiltInSelfTest.CRYPTO.failIfEnabled(
                "unknown type; only Certificate and CRL supported");
            return null;
        }
    }


    public static abstract class CRLAccessor
    {
        /**
         * The CRL type name that CRLImpl hands to the CRL superclass.
         */
        final String type;


        protected CRLAccessor(String t)
        {
            type = t;
        }


        /**
         * Receives the certificate as produced by HostSerialUtils.toBytes(Certificate), that is,
         * Java object serialization rather than the certificate's encoded form.
         */
        public abstract boolean isRevoked(byte[] cert);

        @Override
        public abstract String toString();
    }


    public static final class CRLImpl extends CRL
    {
        private final CRLAccessor accessor;


        CRLImpl(CRLAccessor crlAccessor)
        {
            super(crlAccessor.type);
            accessor = crlAccessor;
        }


        @Override
        public boolean isRevoked(Certificate cert)
        {
            return accessor.isRevoked(HostSerialUtils.toBytes(cert));
        }


        @Override
        public String toString()
        {
            return accessor.toString();
        }
    }

    private final CertStore store;


    CertStoreBackend(CertStore certStore)
    {
        store = certStore;
    }


    CertStore getStore()
    {
        return store;
    }


    /**
     * Returns null instead of wrapping a null store.
     */
    private static CertStoreBackend newBackend(CertStore store)
    {
        if (store == null)
        {
            return null;
        }

        return new CertStoreBackend(store);
    }


    private static CertStoreCollectionImpl asCollection(CollectionAccessor accessor)
    {
        if (accessor == null)
        {
            return null;
        }
        return new CertStoreCollectionImpl(accessor);
    }


    /**
     * The collection parameter holds only the accessor's decoded entries; in the second overload
     * the provider argument names a registered security provider, and an unknown name raises
     * NoSuchProviderException.
     */
    public static CertStoreBackend getInstanceCollection(
        String type, CollectionAccessor accessor)
        throws InvalidAlgorithmParameterException, NoSuchAlgorithmException,
        NoSuchProviderException
    {
        CertStore store = CertStore.getInstance(
            type, new CollectionCertStoreParameters(
                asCollection(accessor)));
        return newBackend(store);
    }


    public static CertStoreBackend getInstanceCollection(
        String type, CollectionAccessor accessor, String provider)
        throws InvalidAlgorithmParameterException, NoSuchAlgorithmException,
        NoSuchProviderException
    {
        CertStore store = CertStore.getInstance(
            type, new CollectionCertStoreParameters(
                asCollection(accessor)), provider);
        return newBackend(store);
    }


    /**
     * Hands serverName and port to LDAPCertStoreParameters; this method itself only passes them
     * on.
     */
    public static CertStoreBackend getInstanceLDAP(String type,
                                                   String serverName, int port)
        throws InvalidAlgorithmParameterException, NoSuchAlgorithmException,
        NoSuchProviderException
    {
        CertStore store = CertStore.getInstance(
            type, new LDAPCertStoreParameters(serverName, port));
        return newBackend(store);
    }


    public static CertStoreBackend getInstanceLDAP(String type,
                                                   String serverName, int port, String provider)
        throws InvalidAlgorithmParameterException, NoSuchAlgorithmException,
        NoSuchProviderException
    {
        CertStore store = CertStore.getInstance(
            type, new LDAPCertStoreParameters(serverName, port), provider);
        return newBackend(store);
    }


    /**
     * Passes null as the parameters; a CertStore type that requires parameters rejects this with
     * InvalidAlgorithmParameterException.
     */
    public static CertStoreBackend getInstanceNull(String type)
        throws InvalidAlgorithmParameterException, NoSuchAlgorithmException,
        NoSuchProviderException
    {
        CertStore store = CertStore.getInstance(type, null);
        return newBackend(store);
    }


    public static CertStoreBackend getInstanceNull(String type, String provider)
        throws InvalidAlgorithmParameterException, NoSuchAlgorithmException,
        NoSuchProviderException
    {
        CertStore store = CertStore.getInstance(type, null, provider);
        return newBackend(store);
    }
}
