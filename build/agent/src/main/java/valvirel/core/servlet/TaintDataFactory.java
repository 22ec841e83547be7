package valvirel.core.servlet;

import sylara.unsafe.Inaccessible;

import valvirel.core.cache.ThreadEvent;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintDescription;
import valvirel.core.tainting.TaintSource;

/**
 * Creates the runtime taint metadata for the servlet request currently being serviced.
 */
@Inaccessible
public final class TaintDataFactory {

    /**
     * Only this exact string, compared with equals, lets a stored description be reused.
     */
    public static final String UNKNOWN_SESSION_ID = "Unknown";

    /**
     * Creates an appropriate TaintData object for the servlet request currently being
     * serviced by the calling thread.
     *
     * @return a TaintData instance, which describes both the source, and the description of
     *     the current servlet request.
     */
    public static TaintData createTaintDataForCurrentServletRequest() {

        // When metadata is disabled, the current event is never consulted.
        if (TaintData.IS_DISABLED_TAINT_METADATA) {
            return createTaintDataNoMetadata();
        } else {
            return createTaintDataImpl();
        }
    }

    private static TaintData createTaintDataNoMetadata()
    {
        return new TaintData(TaintSource.SERVLET, TaintDescription.DISABLED_DESCRIPTION);
    }

    private static TaintData createTaintDataImpl() {
        ThreadEvent event = ServletServiceEvent.getCurrentEvent();

        if (event == null) {
            // No servlet service call is in progress on this thread
            return new TaintData(TaintSource.SERVLET, TaintDescription.UNAVAILABLE_REQUEST_DESCIPTION);
        }

        boolean isHttpServletRequest =
            ServletServiceEvent.isHttpServletRequest(event);

        TaintSource source = isHttpServletRequest
            ? TaintSource.HTTP_SERVLET
            : TaintSource.SERVLET;

        TaintDescription taintDescription = ServletServiceEvent.getTaintDesciption(event);

        // The stored description is reused only while the session ID is unknown;
        // otherwise it is rebuilt from the current event
        if (taintDescription != null) {
            String sessionId = ServletServiceEvent.getCurrentHttpSessionID(event);
            // A null session ID does not match this constant, so a missing ID also forces the
            // description to be rebuilt.
            if (UNKNOWN_SESSION_ID.equals(sessionId)) {
                return new TaintData(source, taintDescription);
            }
        }

        try {
            taintDescription = isHttpServletRequest
                ? TaintDescription.fromServletThreadEvent(event)
                : TaintDescription
                .fromKeyValuePair("remoteIpAddress",
                                  ServletServiceEvent.getCurrentRequestRemoteIpAddress(event));

        } catch (Throwable t) {
            if (BuiltInSelfTest.SERVLET.isEnabled()) {
                BuiltInSelfTest.SERVLET.fail(t);
            }

            // On failure the source drops to plain SERVLET even for HTTP requests. The fallback
            // description is stored below like any other.
            taintDescription = TaintDescription.UNAVAILABLE_REQUEST_DESCIPTION;
            source = TaintSource.SERVLET;
        }

        // The description is stored so that later calls on the same event can reuse it while the
        // session ID stays unknown.
        ServletServiceEvent.setTaintDescription(event, taintDescription);

        return new TaintData(source, taintDescription);
    }
}
