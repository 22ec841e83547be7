/*
 * Stores one event's extensions in a HashMap, where a repeated key overwrites the old value, and
 * exports them as key/value pairs for remote loggers.
 */
package valvirel.core.logging;

import sylara.unsafe.Inaccessible;

import java.util.HashMap;
import java.util.Map;

@Inaccessible
class CefExtensions
{

    private final HashMap<String, String> extensions = new HashMap<String, String>();


    void put(String key, String value)
    {
        extensions.put(key, value);
    }

    Map<String, String> getExtensions()
    {
        return extensions;
    }

    String[][] getMcExtensions()
    {
        // Sized for every entry, then trimmed to the pairs kept when
        // Extensions.isNotRequiredByMcSaas skips some; for example, 5 entries with 2 skipped yield
        // 3 pairs.
        String[][] result = new String[extensions.size()][];
        int i = 0;
        for (Map.Entry<String, String> extension : extensions.entrySet())
        {
            if (Extensions.isNotRequiredByMcSaas(extension.getKey()))
            {
                continue;
            }
            String[] pair = new String[2];
            pair[0] = extension.getKey();
            pair[1] = extension.getValue();
            result[i++] = pair;
        }
        if (i == extensions.size())
        {
            return result;
        }
        String[][] shorterResult = new String[i][2];
        System.arraycopy(result, 0, shorterResult, 0, i);
        return shorterResult;
    }

}
