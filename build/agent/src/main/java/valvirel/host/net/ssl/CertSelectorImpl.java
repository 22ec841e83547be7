/*
 * Exposes an accessor that matches raw bytes as a JDK CertSelector: each certificate is turned
 * into Java-serialized bytes by HostSerialUtils, and the accessor decides the match from those
 * bytes.
 */
package valvirel.host.net.ssl;

import java.security.cert.CertSelector;
import java.security.cert.Certificate;

public class CertSelectorImpl implements CertSelector
{
    private final CertSelectorAccessor accessor;

    public static abstract class CertSelectorAccessor
    {
        private CertSelectorImpl impl;
        
        @Override
        public abstract Object clone();
        public abstract boolean match(byte[] c);


        /**
         * Creates the selector lazily and hands back the same instance on every later call for
         * this accessor.
         */
        final CertSelectorImpl getBackend()
        {
            if (impl == null)
            {
                impl = new CertSelectorImpl(this);
            }
            return impl;
        }
    }

    CertSelectorImpl(CertSelectorAccessor selectorAccessor)
    {
        accessor = selectorAccessor;
    }
    
    /**
     * Wraps the accessor's clone in a new selector rather than reusing this one.
     */
    @Override
    public Object clone()
    {
        return new CertSelectorImpl((CertSelectorAccessor)accessor.clone());
    }

    @Override
    public boolean match(Certificate cert)
    {
        return accessor.match(HostSerialUtils.toBytes(cert));
    }
}
