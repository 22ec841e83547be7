/*
 * Test string trampoline whose four case-conversion methods call the matching
 * StringHooksForLunicore methods. The two-argument forms first check that the parameter is null or
 * a Locale, and report any other type through TaintDebugger.testFailed.
 */
package valvirel.handle.tainting;

import java.util.Locale;

import valvirel.core.tainting.TaintDebugger;
import valvirel.core.tainting.TestStringTrampolineImpl;
import valvirel.handle.lang.StringHooksForLunicore;

/**
 * Test string trampoline that delegates case conversion to the guest string hooks.
 */
public final class GuestTestStringTrampolineImpl extends TestStringTrampolineImpl {

    @Override protected String RI_toLowerCase(String string) {

        return StringHooksForLunicore.RI_toLowerCase(string);
    }

    @Override protected String RI_toUpperCase(String string) {

        return StringHooksForLunicore.RI_toUpperCase(string);
    }

    @Override protected String RI_toLowerCase(String string, Object param) {

        // A null param passes the check and reaches the hook as a null Locale. Any other type is
        // reported first, and if testFailed returns, the (Locale) cast below throws
        // ClassCastException.
        if (param != null && !(param instanceof Locale)) {
            invalidLocale(param);
        }
        return StringHooksForLunicore.RI_toLowerCase(string, (Locale) param);
    }

    @Override protected String RI_toUpperCase(String string, Object param) {

        if (param != null && !(param instanceof Locale)) {
            invalidLocale(param);
        }
        return StringHooksForLunicore.RI_toUpperCase(string, (Locale) param);
    }

    private static void invalidLocale(Object rawLocale) {

        // The message names the parameter's runtime class, so the report shows what was passed
        // instead of a Locale.
        TaintDebugger.testFailed("param is not an instanceof j.u.Locale; is of type '"
                + (rawLocale != null ? rawLocale.getClass() : null) + "'");
    }
}
