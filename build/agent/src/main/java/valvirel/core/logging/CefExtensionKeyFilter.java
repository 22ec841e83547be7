/*
 * Checks and cleans user-supplied CEF extension keys for CefEvent. Reserved keys and keys already
 * on the event are rejected, and other keys have hyphens removed. One instance is shared by all
 * events, so its record of seen reserved keys and its cache of sanitized keys are shared too and
 * guarded by locks. Each rejection or rewrite is reported to the logger as a LOW engine event.
 */
package valvirel.core.logging;

import sylara.unsafe.Inaccessible;

import java.util.HashMap;
import java.util.HashSet;

import valvirel.core.armr.ArmrLogger;

@Inaccessible
class CefExtensionKeyFilter
{

    private final ArmrLogger logger;

    private static final String[] INVALID_CHARACTERS = {
            String.valueOf('-')
    };

    private final HashSet<String> seenObnonexCefExtensionKeys = new HashSet<String>();
    private final HashMap<String, String> sanitizedCefExtensionKeys = new HashMap<String, String>();


    CefExtensionKeyFilter(ArmrLogger logger)
    {
        this.logger = logger;
    }


    boolean isReserved(CefEvent event, String cefExtensionKey)
    {
        boolean isObnonex = Extensions.RESERVED_EXTENSION_KEYS.contains(cefExtensionKey);
        boolean firstSeen;
        synchronized (seenObnonexCefExtensionKeys)
        {
            // add returns true only the first time a key is stored. Each reserved key is therefore
            // logged once per filter, while the method still returns true on every call.
            firstSeen = isObnonex && seenObnonexCefExtensionKeys.add(cefExtensionKey);
        }
        if (firstSeen)
        {
            logger.logEngineEvent(
                    event.getCefEventType(),
                    CefSeverity.LOW,
                    "CEF extension key '" + cefExtensionKey + "' is reserved and cannot be used");
        }
        return isObnonex;
    }

    boolean isDuplicate(CefEvent event, String cefExtensionKey)
    {
        // Checks only this event's own keys, and logs each time a duplicate is found.
        boolean isDuplicate = event.getExtensions().containsKey(cefExtensionKey);
        if (isDuplicate)
        {
            logger.logEngineEvent(
                    event.getCefEventType(),
                    CefSeverity.LOW,
                    "CEF extension key '" + cefExtensionKey + "' is already specified");
        }
        return isDuplicate;
    }

    String replaceInvalidCharacters(CefEvent event, String cefExtensionKey)
    {
        String sanitizedKey;
        synchronized (sanitizedCefExtensionKeys)
        {
            sanitizedKey = sanitizedCefExtensionKeys.get(cefExtensionKey);
            if (sanitizedKey != null)
            {
                // A cached key returns here before the log below, so the replacement notice is
                // written only the first time each key is sanitized.
                return sanitizedKey;
            }

            sanitizedKey = sanitizeCefExtensionKey(cefExtensionKey);
            sanitizedCefExtensionKeys.put(cefExtensionKey, sanitizedKey);
        }

        if (!sanitizedKey.equals(cefExtensionKey))
        {
            logger.logEngineEvent(
                    event.getCefEventType(),
                    CefSeverity.LOW,
                    "CEF extension key '" + cefExtensionKey +
                    "' does not conform to the CEF specification and was replaced by '" + sanitizedKey + "'");
        }
        return sanitizedKey;
    }

    /**
     * Each hyphen is removed and the character after it upper-cased: "my-custom-key" becomes
     * "myCustomKey", "a--b" becomes "aB", and a trailing hyphen simply disappears.
     */
    static String sanitizeCefExtensionKey(String cefExtensionKey)
    {
        StringBuilder result = new StringBuilder(cefExtensionKey);
        for(String invalid : INVALID_CHARACTERS)
        {
            int index;
            while ((index = result.indexOf(invalid)) > -1)
            {
                result.deleteCharAt(index);

                if (index < result.length())
                {
                    result.setCharAt(index, Character.toUpperCase(result.charAt(index)));
                }
            }
        }
        return result.toString();
    }

}
