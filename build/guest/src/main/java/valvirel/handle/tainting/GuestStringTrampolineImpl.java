/*
 * Guest version of the string trampoline: getBytes calls and case conversion go to
 * StringHooksForLunicore. Strings that are not tainted, or a null locale, take the plain
 * conversion. Tainted strings go through the tainted helpers. There, when USE_HOST_CASE_CONVERSION
 * is set and the length is unchanged, the inherited copy is applied from the source to the result.
 * Otherwise the guest path runs the same conversion without that copy.
 */
package valvirel.handle.tainting;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Locale;

import valvirel.core.tainting.CommonStringTrampolineImpl;
import valvirel.core.tainting.TaintBackend;
import valvirel.handle.lang.StringHooksForLunicore;

public final class GuestStringTrampolineImpl extends CommonStringTrampolineImpl {

    /**
     * Package-private and not final, so other code in this package can switch it at run time. When
     * false, both tainted helpers skip the copy step and always take the guest path.
     */
    static boolean USE_HOST_CASE_CONVERSION = true;

    @Override protected byte[] RI_getBytes(String string) throws UnsupportedEncodingException {

        return StringHooksForLunicore.getBytes(string);
    }

    @Override protected byte[] RI_getBytes(String string, String charsetName)
            throws UnsupportedEncodingException {

        return StringHooksForLunicore.getBytes(string, charsetName);
    }

    @Override protected byte[] RI_getBytes(String string, Object charset) {

        return StringHooksForLunicore.getBytes(string, (Charset) charset);
    }

    @Override protected final String toLowerCaseImpl(String string, Object rawLocale) {

        final Locale locale = (Locale) rawLocale;
        // The ternary binds looser than ||, so this reads as (isNotTainted || locale == null) ?
        // plain conversion : tainted path, and the tainted helper is only reached with a non-null
        // locale.
        return TaintBackend.isNotTainted(string) ||
                locale == null ? StringHooksForLunicore.RI_toLowerCase(string, locale) :
                toLowerCaseTainted(string, locale);
    }

    @Override protected final String toUpperCaseImpl(String string, Object rawLocale) {

        final Locale locale = (Locale) rawLocale;
        return TaintBackend.isNotTainted(string) ||
                locale == null ? StringHooksForLunicore.RI_toUpperCase(string, locale) :
                toUpperCaseTainted(string, locale);
    }

    @Override protected final String toLowerCaseImpl(String string) {

        // Locale.getDefault() is read on each call, so a change to the default locale affects the
        // next conversion.
        return toLowerCaseImpl(string, Locale.getDefault());
    }

    @Override protected final String toUpperCaseImpl(String string) {

        return toUpperCaseImpl(string, Locale.getDefault());
    }

    private static String toLowerCaseTainted(String string, Locale locale) {

        if (string != null && locale != null) {
            if (USE_HOST_CASE_CONVERSION) {
                final String result = StringHooksForLunicore.RI_toLowerCase(string, locale);
                final int stringLength;
                // The copy is only made when lengths match, since it covers the same range
                // 0..length in both strings. For example "straße" upper-cased gives "STRASSE",
                // lengths 6 and 7, so it falls through to the guest path and returns with no copy.
                // For an empty string the copy is skipped and the empty result is returned.
                if ((stringLength = string.length()) == result.length()) {
                    if (stringLength > 0) {
                        copy(string, 0, stringLength, result);
                    }
                    return result;
                }
            }
            return toLowerCaseInGuest(string, locale);
        }
        // Reached when string or locale is null; the conversion then runs with a null locale and
        // without the copy step.
        return StringHooksForLunicore.RI_toLowerCase(string, null);
    }

    private static String toLowerCaseInGuest(String string, Locale locale) {

        return StringHooksForLunicore.RI_toLowerCase(string, locale);
    }

    private static String toUpperCaseTainted(String string, Locale locale) {

        if (string != null && locale != null) {
            if (USE_HOST_CASE_CONVERSION) {
                final String result = StringHooksForLunicore.RI_toUpperCase(string, locale);
                final int stringLength;
                if ((stringLength = string.length()) == result.length()) {
                    if (stringLength > 0) {
                        // Same length rule as in toLowerCaseTainted.
                        copy(string, 0, stringLength, result);
                    }
                    return result;
                }
            }
            return toUpperCaseInGuest(string, locale);
        }
        return StringHooksForLunicore.RI_toUpperCase(string, null);
    }

    private static String toUpperCaseInGuest(String string, Locale locale) {

        return StringHooksForLunicore.RI_toUpperCase(string, locale);
    }
}
