package valvirel.host.net.ssl;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertSelector;
import java.security.cert.CertStore;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Wraps host PKIXParameters (or PKIXBuilderParameters) that mirror a guest parameters object. Every
 * setter receives the guest's argument in its crossing form and applies it to the host object.
 */
public final class PKIXParametersBackend {
    private final PKIXParameters parameters;

    private PKIXParametersBackend(PKIXParameters parameters) {
        this.parameters = parameters;
    }

    private static KeyStore toKeyStore(SSLKeyStoreBackend keyStore) {
        return (keyStore != null) ? keyStore.getKeyStore() : null;
    }

    /**
     * A null array gives null, which the host parameters reject as the guest's would.
     */
    private static Set<TrustAnchor> toAnchors(TrustAnchorBackend[] anchors) {
        if (anchors == null) {
            return null;
        }
        Set<TrustAnchor> set = new HashSet<TrustAnchor>();
        for (TrustAnchorBackend next : anchors) {
            set.add((next != null) ? next.anchor : null);
        }
        return set;
    }

    private static CertSelector toSelector(CertSelectorImpl.CertSelectorAccessor selector) {
        return (selector != null) ? selector.getBackend() : null;
    }

    /** @see java.security.cert.PKIXParameters#PKIXParameters(java.security.KeyStore) */
    public static PKIXParametersBackend init(SSLKeyStoreBackend keyStore)
            throws KeyStoreException, InvalidAlgorithmParameterException {
        return new PKIXParametersBackend(new PKIXParameters(toKeyStore(keyStore)));
    }

    /** @see java.security.cert.PKIXParameters#PKIXParameters(java.util.Set) */
    public static PKIXParametersBackend init(TrustAnchorBackend[] anchors)
            throws InvalidAlgorithmParameterException {
        return new PKIXParametersBackend(new PKIXParameters(toAnchors(anchors)));
    }

    /** @see java.security.cert.PKIXBuilderParameters#PKIXBuilderParameters(java.security.KeyStore, java.security.cert.CertSelector) */
    public static PKIXParametersBackend initBuilder(SSLKeyStoreBackend keyStore,
                                                    CertSelectorImpl.CertSelectorAccessor selector)
            throws KeyStoreException, InvalidAlgorithmParameterException {
        return new PKIXParametersBackend(
                new PKIXBuilderParameters(toKeyStore(keyStore), toSelector(selector)));
    }

    /** @see java.security.cert.PKIXBuilderParameters#PKIXBuilderParameters(java.util.Set, java.security.cert.CertSelector) */
    public static PKIXParametersBackend initBuilder(TrustAnchorBackend[] anchors,
                                                    CertSelectorImpl.CertSelectorAccessor selector)
            throws InvalidAlgorithmParameterException {
        return new PKIXParametersBackend(
                new PKIXBuilderParameters(toAnchors(anchors), toSelector(selector)));
    }

    public void addCertPathChecker(PKIXCertPathCheckerImpl.PKIXCertPathCheckerAccessor checker) {
        parameters.addCertPathChecker((checker != null) ? checker.getBackend() : null);
    }

    public void addCertStore(CertStoreBackend store) {
        parameters.addCertStore((store != null) ? store.getStore() : null);
    }

    public void setAnyPolicyInhibited(boolean val) {
        parameters.setAnyPolicyInhibited(val);
    }

    /**
     * A null array clears the checkers, as a null list does on the guest.
     */
    public void setCertPathCheckers(PKIXCertPathCheckerImpl.PKIXCertPathCheckerAccessor[] checkers) {
        List<PKIXCertPathChecker> list = null;
        if (checkers != null) {
            list = new ArrayList<PKIXCertPathChecker>(checkers.length);
            for (PKIXCertPathCheckerImpl.PKIXCertPathCheckerAccessor next : checkers) {
                list.add((next != null) ? next.getBackend() : null);
            }
        }
        parameters.setCertPathCheckers(list);
    }

    public void setCertStores(CertStoreBackend[] stores) {
        List<CertStore> list = null;
        if (stores != null) {
            list = new ArrayList<CertStore>(stores.length);
            for (CertStoreBackend next : stores) {
                list.add((next != null) ? next.getStore() : null);
            }
        }
        parameters.setCertStores(list);
    }

    /**
     * -1 stands for a null date, meaning the current time.
     */
    public void setDate(long time) {
        parameters.setDate((time != -1L) ? new Date(time) : null);
    }

    public void setExplicitPolicyRequired(boolean val) {
        parameters.setExplicitPolicyRequired(val);
    }

    public void setInitialPolicies(String[] policies) {
        Set<String> set = null;
        if (policies != null) {
            set = new HashSet<String>(Arrays.asList(policies));
        }
        parameters.setInitialPolicies(set);
    }

    public void setPolicyMappingInhibited(boolean val) {
        parameters.setPolicyMappingInhibited(val);
    }

    public void setPolicyQualifiersRejected(boolean val) {
        parameters.setPolicyQualifiersRejected(val);
    }

    public void setRevocationEnabled(boolean val) {
        parameters.setRevocationEnabled(val);
    }

    public void setSigProvider(String sigProvider) {
        parameters.setSigProvider(sigProvider);
    }

    public void setTargetCertConstraints(CertSelectorImpl.CertSelectorAccessor selector) {
        parameters.setTargetCertConstraints(toSelector(selector));
    }

    public void setTrustAnchors(TrustAnchorBackend[] anchors) throws InvalidAlgorithmParameterException {
        parameters.setTrustAnchors(toAnchors(anchors));
    }

    /**
     * Only a backend made by initBuilder holds builder parameters; the guest calls this only for
     * those.
     */
    public void setMaxPathLength(int maxPathLength) {
        ((PKIXBuilderParameters) parameters).setMaxPathLength(maxPathLength);
    }
}
