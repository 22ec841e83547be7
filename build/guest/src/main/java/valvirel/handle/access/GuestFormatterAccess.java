/*
 * Wraps java.util.Formatter for Object-typed callers. It creates a formatter over an Appendable
 * with a Locale, reads back its locale, and formats with an explicit locale, each by cast and
 * delegation.
 */
package valvirel.handle.access;

import java.util.Formatter;
import java.util.Locale;

import valvirel.core.access.FormatterAccess;

@SuppressWarnings("unused")
public class GuestFormatterAccess extends FormatterAccess {

    @Override
    public Object locale(Object formatter) {
        return ((Formatter)formatter).locale();
    }

    @Override
    public Object newFormatter(Object a, Object l) {
        return new Formatter((Appendable)a, (Locale)l);
    }

    @Override
    public Object format(Object formatter, Object l, String format, Object... args) {
        // Returns the same formatter so calls can chain. A null locale means no localization is
        // applied.
        return ((Formatter)formatter).format((Locale)l, format, args);
    }

}
