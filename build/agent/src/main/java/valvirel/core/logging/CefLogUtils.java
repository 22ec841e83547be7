/*
 * Helpers that enrich a CefEvent with the HTTP request details of the current thread's servlet
 * event or with the caller's stack trace. A CSV-style quoting routine for values is included as
 * well.
 */
package valvirel.core.logging;

import valvirel.core.cache.ThreadEvent;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.jaf.TraceLogThrowable;
import valvirel.core.servlet.ServletServiceEvent;
import valvirel.core.utils.StringUtils;

public final class CefLogUtils
{

    private static final String STACKTRACE_DELIMITER = "\n";

    public static void writeHttpMetadataExtensions(CefEvent event)
    {
        try
        {
            ThreadEvent threadEvent = ServletServiceEvent.getCurrentEvent();
            // Outside a servlet request there is no event and nothing is added. Each addExtension
            // below drops null values and redacted names.
            if (threadEvent == null)
            {
                return;
            }

            event.addExtension("httpRequestUri", ServletServiceEvent.getHttpRequestURI(threadEvent));
            event.addExtension("internalHttpRequestUri", ServletServiceEvent.getCurrentHttpRequestURI(threadEvent));
            event.addExtension("httpRequestMethod", ServletServiceEvent.getHttpRequestMethod(threadEvent));
            event.addExtension("remoteIpAddress", ServletServiceEvent.getCurrentRequestRemoteIpAddress(threadEvent));
            event.addExtension("httpRemoteUser", ServletServiceEvent.getCurrentRequestRemoteUser(threadEvent));

            String sessionId = ServletServiceEvent.getCurrentHttpSessionID(threadEvent);
            // The value "Unknown" is treated as no session, so no httpSessionId is written in that
            // case.
            if (!"Unknown".equals(sessionId))
            {
                event.addExtension("httpSessionId", sessionId);
            }

            String cookiesCsv = ServletServiceEvent.getHttpCookiesCsv(threadEvent);
            if (cookiesCsv != null && cookiesCsv.length() != 0)
            {
                event.addExtension("httpCookies", cookiesCsv);
            }
        }
        catch (Throwable t)
        {
            // Any failure is logged and swallowed so the event can still be committed. Extensions
            // added before the failure stay on the event.
            VMLog.error(LogCategory.HTTP, "Failed to write HTTP metadata extensions", t);
        }
    }

    /**
     * Wraps the value in double quotes when it contains a quote, comma or line feed, and doubles
     * any inner quotes: a"b becomes "a""b" and x,y becomes "x,y".
     */
    public static String encodeSpecialCharacters(String value)
    {
        boolean addDoubleQuotes = false;
        if (value.contains("\""))
        {
            value = value.replace("\"", "\"\"");
            addDoubleQuotes = true;
        }

        addDoubleQuotes |= value.contains(",");
        addDoubleQuotes |= value.contains("\n");

        return addDoubleQuotes ? '"' + value + '"' : value;
    }

    public static void addStacktrace(CefEvent event)
    {
        StackTraceElement[] stack = new TraceLogThrowable().getStackTrace();
        // Frames are joined by line feeds, which writeCEFExtValue later escapes as \n. Redaction
        // can drop the whole stacktrace extension.
        event.addExtension("stacktrace", StringUtils.join(stack, STACKTRACE_DELIMITER));
    }

}
