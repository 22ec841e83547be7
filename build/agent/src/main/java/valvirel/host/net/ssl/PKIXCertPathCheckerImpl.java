package valvirel.host.net.ssl;

import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.PKIXCertPathChecker;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * PKIX certificate path checker as a backend for a delegation to a guest implementation instance.
 */
public class PKIXCertPathCheckerImpl extends PKIXCertPathChecker {
    private final PKIXCertPathCheckerAccessor accessor;

    /**
     * Carries a guest CertPathValidatorException across to the host, which rethrows it as its own
     * CertPathValidatorException with the same message.
     */
    public static class WrapperException extends Exception {
        private static final long serialVersionUID = 1L;

        public WrapperException(Exception failed) {
            super(failed.getMessage());
        }
    }

    /** Guest extends this for an intrinsified method implementation. */
    public abstract static class PKIXCertPathCheckerAccessor {
        private PKIXCertPathCheckerImpl backend;

        public abstract void init(boolean forward) throws WrapperException;
        public abstract boolean isForwardCheckingSupported();
        public abstract String[] getSupportedExtensions();
        public abstract void check(byte[] certificate, String[] unresolvedCritExts) throws WrapperException;

        @Override
        public abstract Object clone();

        /**
         * Creates one backend per accessor on first use and reuses it, as TrustManagerAccessor
         * does.
         */
        PKIXCertPathCheckerImpl getBackend() {
            if (backend == null) {
                backend = new PKIXCertPathCheckerImpl(this);
            }
            return backend;
        }
    }

    PKIXCertPathCheckerImpl(PKIXCertPathCheckerAccessor accessor) {
        this.accessor = accessor;
    }

    @Override
    public void init(boolean forward) throws CertPathValidatorException {
        try {
            accessor.init(forward);
        }
        catch (WrapperException failed) {
            throw new CertPathValidatorException(failed.getMessage());
        }
    }

    @Override
    public boolean isForwardCheckingSupported() {
        return accessor.isForwardCheckingSupported();
    }

    @Override
    public Set<String> getSupportedExtensions() {
        // A null array from the guest means the checker names no extensions.
        String[] extensions = accessor.getSupportedExtensions();
        if (extensions == null) {
            return null;
        }
        return Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(extensions)));
    }

    @Override
    public void check(Certificate cert, Collection<String> unresolvedCritExts) throws CertPathValidatorException {
        // The certificate crosses as bytes and the extensions as a copy, so the guest checker
        // works on its own collection; the extensions it supports are then removed here as resolved.
        String[] extensions = null;
        if (unresolvedCritExts != null) {
            extensions = unresolvedCritExts.toArray(new String[0]);
        }
        try {
            accessor.check(HostSerialUtils.toBytes(cert), extensions);
        }
        catch (WrapperException failed) {
            throw new CertPathValidatorException(failed.getMessage());
        }
        Set<String> supported = getSupportedExtensions();
        if (unresolvedCritExts != null && supported != null) {
            unresolvedCritExts.removeAll(supported);
        }
    }

    @Override
    public Object clone() {
        // The copy wraps the accessor's clone, so it holds a clone of the guest checker.
        return new PKIXCertPathCheckerImpl((PKIXCertPathCheckerAccessor) accessor.clone());
    }
}
