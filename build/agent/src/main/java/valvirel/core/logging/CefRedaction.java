package valvirel.core.logging;

import valvirel.core.config.Flag;

/**
 * This class holds the logic for redacting specific sensitive information when logging attack events.
 *
 * It can have multiple CEF extensions that will then not be shown in the event.
 * The redacted extensions are read from the flag "oceanic.log.cef.redaction"; when it is empty nothing is redacted.
 */
abstract class CefRedaction {

    private static final CefRedaction NO_REDACTION = new CefRedaction() {
        @Override
        boolean isAllowed(String cefExtension) {
            return true;
        }
    };

    /**
     * Reads the flag on every call. An empty array gives the shared allow-all instance; otherwise
     * a new instance holds the configured names.
     */
    static CefRedaction getInstance() {
        String[] extensions = Flag.getArrayValue("oceanic.log.cef.redaction");
        if (extensions.length == 0) {
            return NO_REDACTION;
        } else {
            return new CefRedactionEnabled(extensions);
        }
    }

    /**
     * Tell if the supplied CEF extension is allowed to be shown when logging security events
     *
     * @param cefExtension the CEF extension under consideration
     * @return whether the extension may be shown
     */
    abstract boolean isAllowed(String cefExtension);

    /**
     * Private constructor keeps the subclasses limited to the ones nested in this file.
     */
    private CefRedaction() {
    }

    private static class CefRedactionEnabled extends CefRedaction {
        private final String[] extensions;

        private CefRedactionEnabled(String[] extensions) {
            this.extensions = extensions;
        }

        @Override
        boolean isAllowed(String cefExtension) {
            // Exact, case-sensitive, linear match against the configured names. A null argument
            // never equals a name, so it is allowed.
            for (String notAllowedExtension : extensions) {
                if (notAllowedExtension.equals(cefExtension)) {
                    return false;
                }
            }
            return true;
        }
    }
}
