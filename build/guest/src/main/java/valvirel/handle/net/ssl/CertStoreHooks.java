/*
 * Exit hooks on the three CertStore.getInstance overloads build a CertStoreBackend from the
 * returned store's type, parameters and provider, and attach it to the store's Tag through
 * tag.reference. getBackend and getBackends read that reference back, so a store must pass through
 * one of these hooks before it can be resolved. Collection parameters are handed over as an
 * accessor on the live collection, which converts certificates to bytes and wraps CRLs so
 * revocation checks call back into the guest CRL.
 */
package valvirel.handle.net.ssl;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.cert.CRL;
import java.security.cert.CertStore;
import java.security.cert.CertStoreParameters;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.LDAPCertStoreParameters;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.ExitHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.host.jaf.tlsupgrade.TLSUpgradeBackend;
import valvirel.host.jvc.BootInfo;
import valvirel.host.net.ssl.CertStoreBackend;
import valvirel.host.net.ssl.CertStoreCollectionImpl;

public class CertStoreHooks
{
    static {
        // Both conditions must hold: TLSUpgrade on and a runtime reported as Java 6 or older. If
        // either fails, class initialization throws, so the first use of the class raises
        // ExceptionInInitializerError and later uses raise NoClassDefFoundError.
        if (!TLSUpgradeBackend.isTLSUpgrade() || !BootInfo.getJRE().isJava6Minus()) {
            BuiltInSelfTest.CRYPTO.failIfEnabled("TLSUpgrade must be enabled");
            throw new UnsupportedOperationException("TLSUpgrade must be enabled");
        }
    }

    /**
     * Returns the backend that a getInstance hook stored in the store's tag. A null store gives
     * null, and a store without a tag makes getTag throw instead of returning null.
     */
    static CertStoreBackend getBackend (CertStore store)
    {
        if (store == null)
            return null;

        return (CertStoreBackend) getTag(store).reference;
    }

    static CertStoreBackend[] getBackends(List<CertStore> stores)
    {
        if (stores == null)
            return null;

        // One slot per list entry, in list order. A null entry maps to a null slot, so [storeA,
        // null] gives [backendA, null].
        CertStoreBackend[] backends = new CertStoreBackend[stores.size()];
        for (int i = 0; i < backends.length; i++) {
            backends[i] = getBackend(stores.get(i));
        }

        return backends;
    }

    @SuppressWarnings("unchecked")
    private static Tag getTag(CertStore store)
    {
        Tag tag = TagAccessor.getTag(store);
        // A missing tag is an error: BuiltInSelfTest.CRYPTO.failIfEnabled is called first, then
        // UnsupportedOperationException is thrown to every caller, including the hooks below.
        if (tag == null) {
            BuiltInSelfTest.CRYPTO.failIfEnabled("missing tag");
            throw new UnsupportedOperationException("missing tag");
        }

        return tag;
    }

    private static CertStoreBackend.Parameter[] asParameters(Collection collection)
    {
        // The array is sized from size() before iterating, and the loop stops at whichever runs
        // out first, the iterator or the array. A collection whose size and contents disagree
        // therefore cannot write past the end.
        CertStoreBackend.Parameter[] rawParams = new CertStoreBackend.Parameter[collection.size()];

        Iterator iter = collection.iterator();
        for (int i = 0; iter.hasNext() && i < rawParams.length; i++) {
            Object value = iter.next();
            // Entries that are neither Certificate nor CRL leave their slot null, so [cert, "x",
            // crl] gives [CERTIFICATE, null, CRL]. Certificates are converted to bytes by
            // GuestSerialUtils, while CRLs stay as live objects behind an accessor.
            if (value instanceof Certificate) {
                rawParams[i] = new CertStoreBackend.Parameter(
                    CertStoreBackend.ParameterType.CERTIFICATE, GuestSerialUtils.toBytes((Certificate)value));
            }
            else if (value instanceof CRL) {
                rawParams[i] = new CertStoreBackend.Parameter(
                    CertStoreBackend.ParameterType.CRL, new CRLAccessorImpl((CRL)value));
            }
        }

        return rawParams;
    }

    //
    // accessor implementations
    //

    final static class CRLAccessorImpl extends CertStoreBackend.CRLAccessor
    {
        private final CRL crl;

        CRLAccessorImpl(CRL c)
        {
            // c must not be null, since its type is read for the superclass before the field is
            // set.
            super(c.getType());
            crl = c;
        }

        public boolean isRevoked(byte[] bytes)
        {
            // The check runs on the guest CRL after GuestSerialUtils rebuilds a Certificate from
            // the bytes passed in.
            return crl.isRevoked(GuestSerialUtils.toCertificate(bytes));
        }

        @Override
        public String toString()
        {
            return crl.toString();
        }
    }

    final static class CollectionAccessorImpl
        extends CertStoreCollectionImpl.CollectionAccessor
    {
        /**
         * The collection is kept by reference, so size, isEmpty and toArray see it as it is at
         * each call, and toArray converts it afresh every time.
         */
        private final Collection collection;

        CollectionAccessorImpl(Collection c)
        {
            collection = c;
        }

        public int size()
        {
            return collection.size();
        }

        public boolean isEmpty()
        {
            return collection.isEmpty();
        }

        public CertStoreBackend.Parameter[] toArray()
        {
            return CertStoreHooks.asParameters(collection);
        }
    }

    private static CertStoreCollectionImpl.CollectionAccessor getAccessor(
        CollectionCertStoreParameters params)
    {
        if (params == null) {
            return null;
        }

        return new CollectionAccessorImpl(params.getCollection());
    }

    //
    // hooks
    //

    @ExitHookFor(
        method = "java/security/cert/CertStore.getInstance(Ljava/lang/String;Ljava/security/cert/CertStoreParameters;)Ljava/security/cert/CertStore;")
    public static CertStore getInstance(Tag nullTag, Class ignore,
        String type, CertStoreParameters params, CertStore result)
        throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException
    {
        // An exit hook receives the factory's result. When that result is null, nothing is
        // attached and null is returned as is.
        if (result != null) {
            Tag tag = getTag(result);
            CertStoreBackend backend = null;

            // Null parameters are checked first. LDAP parameters pass their server name and port,
            // and collection parameters pass a live accessor. Any other parameter type falls back
            // to the null-parameter backend after failIfEnabled is called.
            if (params == null) {
                backend = CertStoreBackend.getInstanceNull(type);
            }
            else if (params instanceof LDAPCertStoreParameters) {
                LDAPCertStoreParameters ldap = (LDAPCertStoreParameters) params;
                backend = CertStoreBackend.getInstanceLDAP(type, ldap.getServerName(), ldap.getPort());
            }
            else if (params instanceof CollectionCertStoreParameters) {
                backend = CertStoreBackend.getInstanceCollection(type, getAccessor((CollectionCertStoreParameters) params));
            }
            else {
                BuiltInSelfTest.CRYPTO.failIfEnabled("unknown CertStoreParameters type");
                backend = CertStoreBackend.getInstanceNull(type);
            }

            // getBackend reads this assignment back; the store itself is returned unchanged.
            tag.reference = backend;
        }
        return result;
    }

    @ExitHookFor(
        method = "java/security/cert/CertStore.getInstance(Ljava/lang/String;Ljava/security/cert/CertStoreParameters;Ljava/security/Provider;)Ljava/security/cert/CertStore;")
    public static CertStore getInstance(Tag nullTag, Class ignore,
        String type, CertStoreParameters params, Provider provider, CertStore result)
        throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException
    {
        if (result != null) {

            // Only the provider's name reaches the backend, and a null Provider gives a null name.
            String providerName = (provider != null) ? provider.getName() : null;

            Tag tag = getTag(result);
            CertStoreBackend backend = null;

            if (params == null) {
                backend = CertStoreBackend.getInstanceNull(type, providerName);
            }
            else if (params instanceof LDAPCertStoreParameters) {
                LDAPCertStoreParameters ldap = (LDAPCertStoreParameters) params;
                backend = CertStoreBackend.getInstanceLDAP(type, ldap.getServerName(), ldap.getPort(), providerName);
            }
            else if (params instanceof CollectionCertStoreParameters) {
                backend = CertStoreBackend.getInstanceCollection(type, getAccessor((CollectionCertStoreParameters) params), providerName);
            }
            else {
                BuiltInSelfTest.CRYPTO.failIfEnabled("unknown CertStoreParameters type");
                backend = CertStoreBackend.getInstanceNull(type, providerName);
            }

            tag.reference = backend;
        }
        return result;
    }

    @ExitHookFor(
        method = "java/security/cert/CertStore.getInstance(Ljava/lang/String;Ljava/security/cert/CertStoreParameters;Ljava/lang/String;)Ljava/security/cert/CertStore;")
    public static CertStore getInstance(Tag nullTag, Class ignore,
        String type, CertStoreParameters params, String provider, CertStore result)
        throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException
    {
        if (result != null) {
            Tag tag = getTag(result);
            CertStoreBackend backend = null;

            // The same dispatch as the two overloads above, with the provider name passed straight
            // through, null included.
            if (params == null) {
                backend = CertStoreBackend.getInstanceNull(type, provider);
            }
            else if (params instanceof LDAPCertStoreParameters) {
                LDAPCertStoreParameters ldap = (LDAPCertStoreParameters) params;
                backend = CertStoreBackend.getInstanceLDAP(type, ldap.getServerName(), ldap.getPort(), provider);
            }
            else if (params instanceof CollectionCertStoreParameters) {
                backend = CertStoreBackend.getInstanceCollection(type, getAccessor((CollectionCertStoreParameters) params), provider);
            }
            else {
                BuiltInSelfTest.CRYPTO.failIfEnabled("unknown CertStoreParameters type");
                backend = CertStoreBackend.getInstanceNull(type, provider);
            }

            tag.reference = backend;
        }
        return result;
    }
}
