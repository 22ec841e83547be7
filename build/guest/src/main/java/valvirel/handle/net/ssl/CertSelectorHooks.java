/*
 * Wraps a guest CertSelector in a CertSelectorImpl.CertSelectorAccessor. Certificates that arrive
 * as byte arrays are turned back into Certificate objects and matched by the wrapped selector.
 */
package valvirel.handle.net.ssl;

import java.security.cert.CertSelector;

import valvirel.host.net.ssl.CertSelectorImpl;

public class CertSelectorHooks
{
    public static class CertSelectorAccessorImpl extends CertSelectorImpl.CertSelectorAccessor
    {
        private final CertSelector selector;

        CertSelectorAccessorImpl(CertSelector s)
        {
            selector = s;
        }

        @Override
        public Object clone()
        {
            // The clone wraps its own clone of the selector, not the same selector instance.
            CertSelector copy = (CertSelector)selector.clone();
            return new CertSelectorAccessorImpl(copy);
        }

        public boolean match(byte[] cert)
        {
            return selector.match(GuestSerialUtils.toCertificate(cert));
        }
    }

    //
    // accessors
    //

    public static CertSelectorImpl.CertSelectorAccessor getAccessor(CertSelector selector)
    {
        // A null selector gives a null accessor, not a wrapper around null.
        if (selector == null)
            return null;

        return new CertSelectorAccessorImpl(selector);
    }
}
