/*
 * Forwards to java.util.Formatter on Object-typed arguments, casting each one to its real type.
 */
package valvirel.core.access;

import java.util.Formatter;
import java.util.Locale;

public class FormatterAccess extends Access {
    private static FormatterAccess access;

    public static void install(FormatterAccess impl) {
        checkInstall(access, impl);
        access = impl;
    }

    public static FormatterAccess get() {
        return access;
    }
    
    public Object locale(Object formatter) {
        return ((Formatter)formatter).locale();
    }

    public Object newFormatter(Object appendable, Object locale) {
        return new Formatter((Appendable)appendable, (Locale) locale);
    }    
    
    public Object format(Object formatter, Object locale, String string, Object ... args) {
        // Returns the formatter itself, as Formatter.format does; a null locale means no
        // localization for this call.
        return ((Formatter)formatter).format((Locale)locale, string, args);
    }
}
