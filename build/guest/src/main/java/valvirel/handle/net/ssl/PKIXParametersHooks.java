/*
 * Mirrors java.security.cert PKIXParameters and PKIXBuilderParameters objects into host-side
 * PKIXParametersBackend instances. The constructor hooks build a backend from a key store or a set
 * of trust anchors, plus a target selector for builder parameters, and store it in the object's
 * Tag. Each setter hook reads that backend back through getBackend and forwards its argument in
 * host form. Trust anchors, cert stores and selectors are converted through the sibling hook
 * classes, checkers through PKIXCertPathCheckerAccessorImpl, dates into millisecond longs and
 * policy sets into arrays. The static initializer refuses to load the class unless
 * TLSUpgradeBackend.isTLSUpgrade() and BootInfo.getJRE().isJava6Minus() both hold.
 */
package valvirel.handle.net.ssl;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertSelector;
import java.security.cert.CertStore;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.ExitHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.host.jaf.tlsupgrade.TLSUpgradeBackend;
import valvirel.host.jvc.BootInfo;
import valvirel.host.net.ssl.CertStoreBackend;
import valvirel.host.net.ssl.HostSerialUtils;
import valvirel.host.net.ssl.PKIXCertPathCheckerImpl;
import valvirel.host.net.ssl.PKIXParametersBackend;

public class PKIXParametersHooks {

    static {
        // If either check is false, class loading fails with UnsupportedOperationException, after
        // the failure has been passed to BuiltInSelfTest.CRYPTO.failIfEnabled.
        if ((!TLSUpgradeBackend.isTLSUpgrade()) || (!BootInfo.getJRE().isJava6Minus())) {
            BuiltInSelfTest.CRYPTO.failIfEnabled("TLSUpgrade must be enabled");
            throw new UnsupportedOperationException("TLSUpgrade must be enabled");
        }
    }

    /**
     * Returns the backend a constructor hook stored in the tag. A null tag is an error, but a null
     * reference is returned as is, and every setter hook in this class then does nothing. The cast
     * fails if the tag holds any other kind of object.
     */
    private static PKIXParametersBackend getBackend(Tag tag) {
        if (tag == null) {
            BuiltInSelfTest.CRYPTO.failIfEnabled("missing tag");
            throw new UnsupportedOperationException("missing tag");
        }

        return (PKIXParametersBackend) tag.reference;
    }

    @ExitHookFor(method = "java/security/cert/PKIXParameters.<init>(Ljava/security/KeyStore;)V")
    public static void init(Tag tag, PKIXParameters ref, KeyStore keyStore) throws KeyStoreException, InvalidAlgorithmParameterException {
        // PKIXBuilderParameters constructors chain to this PKIXParameters constructor, so this
        // hook also runs for builder instances. It leaves them alone so that the tag ends up
        // holding the builder backend made by initBuilder.
        if (ref instanceof PKIXBuilderParameters) {
            return; // do nothing, let initBuilder do the job
        }

        // The guest key store is replaced by its host backend from SSLKeyStoreHooks. The new
        // backend overwrites whatever the tag held, and all later setter hooks on this object use
        // it.
        PKIXParametersBackend backend = PKIXParametersBackend.init(SSLKeyStoreHooks.getBackend(keyStore));
        tag.reference = backend;
    }

    @ExitHookFor(method = "java/security/cert/PKIXParameters.<init>(Ljava/util/Set;)V")
    public static void init(Tag tag, PKIXParameters ref, Set<TrustAnchor> anchors) throws InvalidAlgorithmParameterException {
        if (ref instanceof PKIXBuilderParameters) {
            return; // do nothing, let initBuilder do the job
        }

        // Same as the key store variant, but the backend is seeded with the host forms of the
        // given trust anchors from TrustAnchorHooks.
        PKIXParametersBackend backend = PKIXParametersBackend.init(TrustAnchorHooks.getBackends(anchors));
        tag.reference = backend;
    }

    /**
     * Adapts a guest PKIXCertPathChecker to the host accessor type, so the host-side validation
     * can call back into guest code. Each method delegates to the wrapped checker. A
     * CertPathValidatorException is wrapped in PKIXCertPathCheckerImpl.WrapperException so it can
     * cross the accessor interface.
     */
    static public class PKIXCertPathCheckerAccessorImpl extends PKIXCertPathCheckerImpl.PKIXCertPathCheckerAccessor {

        final private PKIXCertPathChecker checker;

        PKIXCertPathCheckerAccessorImpl(PKIXCertPathChecker delegate) {
            this.checker = delegate;
        }

        public void init(boolean forward) throws PKIXCertPathCheckerImpl.WrapperException {
            try {
                checker.init(forward);
            }
            catch (CertPathValidatorException failed) {
                throw new PKIXCertPathCheckerImpl.WrapperException(failed);
            }
        }

        public boolean isForwardCheckingSupported() {
            return checker.isForwardCheckingSupported();
        }

        /**
         * A null extension set stays null rather than becoming an empty array. Otherwise the set
         * is copied into a new String array in the set's iteration order.
         */
        public String[] getSupportedExtensions() {
            Set<String> set = checker.getSupportedExtensions();
            if (set == null ) {
                return null;
            }
            return set.toArray(new String[0]);
        }

        /**
         * The host hands over the certificate as encoded bytes and the unresolved extensions as an
         * array. GuestSerialUtils rebuilds the bytes into a guest certificate, and the array is
         * copied into an ArrayList in the same order. A null array is passed on as a null
         * collection.
         */
        public void check(byte[] certificate, String[] collection)
                throws PKIXCertPathCheckerImpl.WrapperException
        {
            try {
                Collection<String> colls = null;
                if (collection != null) {
                    colls = new ArrayList<String>();
                    for (String next : collection) {
                        colls.add(next);
                    }
                }
                checker.check(GuestSerialUtils.toCertificate(certificate), colls);
            }
            catch (CertPathValidatorException failed) {
                throw new PKIXCertPathCheckerImpl.WrapperException(failed);
            }
        }

        @Override
        public Object clone() {
            // Clones the delegate and wraps the copy, so the clone wraps its own checker object
            // instead of sharing the original one.
            PKIXCertPathChecker copy = (PKIXCertPathChecker) checker.clone();
            return new PKIXCertPathCheckerAccessorImpl(copy);
        }

    }

    @ExitHookFor(method = "java/security/cert/PKIXParameters.addCertPathChecker(Ljava/security/cert/PKIXCertPathChecker;)V")
    public static void addCertPathChecker(Tag tag, PKIXParameters ref, PKIXCertPathChecker checker) {
        // Each added checker gets a fresh wrapper. This hook does not look for duplicates, so
        // adding the same checker twice sends two wrappers to the backend.
        PKIXParametersBackend paramBackend = getBackend(tag);
        if (paramBackend != null) {
            paramBackend.addCertPathChecker(new PKIXCertPathCheckerAccessorImpl(checker));
        }
    }

    @ExitHookFor(method = "java/security/cert/PKIXParameters.addCertStore(Ljava/security/cert/CertStore;)V")
    public static void addCertStore(Tag tag, PKIXParameters ref, CertStore certStore) {
        // Cert stores that HostSerialUtils marks as fake test objects are ignored before the
        // backend is even looked up.
        if (HostSerialUtils.isFakeTestObject(certStore)) return;

        PKIXParametersBackend paramBackend = getBackend(tag);
        if (paramBackend != null) {
            CertStoreBackend storeBackend = CertStoreHooks.getBackend(certStore);
            paramBackend.addCertStore(storeBackend);
        }
    }

    @ExitHookFor(method = "java/security/cert/PKIXParameters.setAnyPolicyInhibited(Z)V")
    public static void setAnyPolicyInhibited(Tag tag, PKIXParameters ref, boolean val) {
        PKIXParametersBackend paramBackend = getBackend(tag);
        if (paramBackend != null) {
            paramBackend.setAnyPolicyInhibited(val);
        }
    }

    @ExitHookFor(method = "java/security/cert/PKIXParameters.setCertPathCheckers(Ljava/util/List;)V")
    public static void setCertPathCheckers(Tag tag, PKIXParameters ref,
                                           List<PKIXCertPathChecker> checkers)
    {
        // A null list is passed on as a null array. Otherwise the array is sized from
        // checkers.size() and filled in iteration order; for example, a list [a, b] becomes
        // [wrapper(a), wrapper(b)].
        PKIXCertPathCheckerImpl.PKIXCertPathCheckerAccessor[] impls = null;
        if (checkers != null) {
            impls = new PKIXCertPathCheckerImpl.PKIXCertPathCheckerAccessor[checkers.size()];
            Iterator<PKIXCertPathChecker> iterator = checkers.iterator();
            for (int i = 0; i< impls.length ; i++) {
                PKIXCertPathChecker next = iterator.next();
                impls[i] = new PKIXCertPathCheckerAccessorImpl(next);
            }
        }

        PKIXParametersBackend paramBackend = getBackend(tag);
        if (paramBackend != null) {
            paramBackend.setCertPathCheckers(impls);
        }
    }

    @ExitHookFor(method = "java/security/cert/PKIXParameters.setCertStores(Ljava/util/List;)V")
    public static void setCertStores(Tag tag, PKIXParameters ref,
                                     java.util.List<CertStore> stores)
    {
        // If even one store in the list is a fake test object, the whole call is skipped, so none
        // of the other stores reach the backend either.
        if (isFakeTestObject(stores)) return;

        PKIXParametersBackend paramBackend = getBackend(tag);
        if (paramBackend != null) {
            CertStoreBackend[] storeBackends = CertStoreHooks.getBackends(stores);
            paramBackend.setCertStores(storeBackends);
        }
    }

    /**
     * Returns true at the first fake store found. A null or empty list gives false, so
     * setCertStores still forwards it.
     */
    private static boolean isFakeTestObject(List<CertStore> stores) {
        if (stores == null) return false;

        for (CertStore store : stores) {
            if (HostSerialUtils.isFakeTestObject(store)) {
                return true;
            }
        }
        return false;
    }

    @ExitHookFor(method = "java/security/cert/PKIXParameters.setDate(Ljava/util/Date;)V")
    public static void setDate(Tag tag, PKIXParameters ref, Date date) {
        // The backend takes epoch milliseconds, with -1 passed for a null date; for example, new
        // Date(1000L) is forwarded as 1000.
        long time = (date != null) ? date.getTime() : -1L;

        PKIXParametersBackend paramBackend = getBackend(tag);
        if (paramBackend != null) {
            paramBackend.setDate(time);
        }
    }

    @ExitHookFor(method = "java/security/cert/PKIXParameters.setExplicitPolicyRequired(Z)V")
    public static void setExplicitPolicyRequired(Tag tag, PKIXParameters ref, boolean val) {
        PKIXParametersBackend paramBackend = getBackend(tag);
        if (paramBackend != null) {
            paramBackend.setExplicitPolicyRequired(val);
        }
    }

    @ExitHookFor(method = "java/security/cert/PKIXParameters.setInitialPolicies(Ljava/util/Set;)V")
    public static void setInitialPolicies(Tag tag, PKIXParameters ref, Set<String> policies) {
        // The policy identifiers are copied into an array in the set's iteration order; a null set
        // stays null.
        String[] strings = (policies != null) ? policies.toArray(new String[0]) : null;

        PKIXParametersBackend paramBackend = getBackend(tag);
        if (paramBackend != null) {
            paramBackend.setInitialPolicies(strings);
        }
    }

    @ExitHookFor(method = "java/security/cert/PKIXParameters.setPolicyMappingInhibited(Z)V")
    public static void setPolicyMappingInhibited(Tag tag, PKIXParameters ref, boolean val) {
        PKIXParametersBackend paramBackend = getBackend(tag);
        if (paramBackend != null) {
            paramBackend.setPolicyMappingInhibited(val);
        }
    }

    @ExitHookFor(method = "java/security/cert/PKIXParameters.setPolicyQualifiersRejected(Z)V")
    public static void setPolicyQualifiersRejected(Tag tag, PKIXParameters ref, boolean val) {
        PKIXParametersBackend paramBackend = getBackend(tag);
        if (paramBackend != null) {
            paramBackend.setPolicyQualifiersRejected(val);
        }
    }

    @ExitHookFor(method = "java/security/cert/PKIXParameters.setRevocationEnabled(Z)V")
    public static void setRevocationEnabled(Tag tag, PKIXParameters ref, boolean val) {
        PKIXParametersBackend paramBackend = getBackend(tag);
        if (paramBackend != null) {
            paramBackend.setRevocationEnabled(val);
        }
    }

    @ExitHookFor(method = "java/security/cert/PKIXParameters.setSigProvider(Ljava/lang/String;)V")
    public static void setSigProvider(Tag tag, PKIXParameters ref, String sig) {
        PKIXParametersBackend paramBackend = getBackend(tag);
        if (paramBackend != null) {
            paramBackend.setSigProvider(sig);
        }
    }

    @ExitHookFor(method = "java/security/cert/PKIXParameters.setTargetCertConstraints(Ljava/security/cert/CertSelector;)V")
    public static void setTargetCertConstraints(Tag tag, PKIXParameters ref, CertSelector selector) {
        PKIXParametersBackend paramBackend = getBackend(tag);
        if (paramBackend != null) {
            // The guest selector is turned into its host accessor through CertSelectorHooks, but
            // only when a backend exists.
            paramBackend.setTargetCertConstraints(CertSelectorHooks.getAccessor(selector));
        }
    }

    @ExitHookFor(method = "java/security/cert/PKIXParameters.setTrustAnchors(Ljava/util/Set;)V")
    public static void setTrustAnchors(Tag tag, PKIXParameters ref, Set<TrustAnchor> anchors)
            throws InvalidAlgorithmParameterException
    {
        PKIXParametersBackend paramBackend = getBackend(tag);
        if (paramBackend != null) {
            // Unlike the constructor hooks, this replaces the anchors on the existing backend
            // instead of building a new one.
            paramBackend.setTrustAnchors(TrustAnchorHooks.getBackends(anchors));
        }
    }

    @ExitHookFor(method = "java/security/cert/PKIXBuilderParameters.<init>(Ljava/security/KeyStore;Ljava/security/cert/CertSelector;)V")
    public static void initBuilder(
                    Tag tag, PKIXBuilderParameters ref, KeyStore keyStore, CertSelector selector)
            throws KeyStoreException, InvalidAlgorithmParameterException
    {
        // Builder parameters get their only backend here. The key store backend and the selector
        // accessor are combined by PKIXParametersBackend.initBuilder, and the result is stored in
        // the tag for the setter hooks, including setMaxPathLength.
        PKIXParametersBackend backend = PKIXParametersBackend.initBuilder(
                SSLKeyStoreHooks.getBackend(keyStore),
                CertSelectorHooks.getAccessor(selector)
        );
        tag.reference = backend;
    }

    @ExitHookFor(method = "java/security/cert/PKIXBuilderParameters.<init>(Ljava/util/Set;Ljava/security/cert/CertSelector;)V")
    public static void initBuilder(
            Tag tag, PKIXBuilderParameters ref,
            Set<TrustAnchor> anchors, CertSelector selector)
                throws KeyStoreException, InvalidAlgorithmParameterException
    {
        // Same as the key store builder variant, but the backend starts from the host forms of the
        // given trust anchors.
        PKIXParametersBackend backend = PKIXParametersBackend.initBuilder(
                TrustAnchorHooks.getBackends(anchors),
                CertSelectorHooks.getAccessor(selector)
        );
        tag.reference = backend;
    }

    @ExitHookFor(method = "java/security/cert/PKIXBuilderParameters.setMaxPathLength(I)V")
    public static void setMaxPathLength(Tag tag, PKIXBuilderParameters ref, int length) {
        PKIXParametersBackend paramBackend = getBackend(tag);
        if (paramBackend != null) {
            paramBackend.setMaxPathLength(length);
        }
    }

}
