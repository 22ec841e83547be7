package valvirel.handle.access;

import java.util.Locale;

import valvirel.core.access.LocaleAccess;

/**
 * Gives the core the guest's default locale, read from the guest's own Locale class.
 */
public class GuestLocaleAccess extends LocaleAccess {

    @Override
    public Object getDefault() {
        // Read on every call, so a later Locale.setDefault in the guest is seen.
        return Locale.getDefault();
    }

}
