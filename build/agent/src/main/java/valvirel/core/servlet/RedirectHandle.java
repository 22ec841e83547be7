/*
 * Decides whether a redirect location should be blocked for the current request and, if so,
 * answers the response with a 403 error. The local address, local name and server name all come
 * from the current thread's servlet service event, and the backend makes the decision.
 */
package valvirel.core.servlet;

import sylara.unsafe.Inaccessible;

import java.io.IOException;

import valvirel.core.access.ServletResponseAccess;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.jaf.redirect.RedirectBackend;

@Inaccessible
public class RedirectHandle {
    private static final int HTTP_ERROR_CODE = 403;

    private static final String HTTP_ERROR_MESSAGE = "HTTP redirect operation is not allowed";

    private final RedirectBackend attachedBackend;

    public RedirectHandle() {
        attachedBackend = new RedirectBackend();
    }

    RedirectHandle(RedirectBackend backend) {
        attachedBackend = backend;
    }

    public boolean isRuleEnabled() {
        return attachedBackend.isRuleEnabled();
    }

    /**
     * Returns false without asking the backend when both the local address and the server name are
     * null; the local name may still be null. Once the backend flags the location the method
     * returns true, even if sendError failed.
     */
    boolean isRedirectAttack(
            Object httpServletResponse,
            String location) {
        String localIpAddress = getLocalIPAddressFromRequest();
        String serverName = getServerNameFromRequest();
        if (localIpAddress == null && serverName == null) {
            return false;
        }

        String localName = getLocalName();
        if (attachedBackend.isRedirectAttack(location, localIpAddress, localName, serverName)) {
            try {
                ServletResponseAccess.get().sendError(
                    httpServletResponse,
                    HTTP_ERROR_CODE,
                    HTTP_ERROR_MESSAGE);
            } catch (IOException ioe) {
              //No check is needed if something goes wrong
            }
            return true;
        }
        return false;
    }

    /**
     * Each getter looks up the current event again rather than caching it across calls.
     */
    String getServerNameFromRequest() {
        ThreadEvent event = ServletServiceEvent.getCurrentEvent();
        return ServletServiceEvent.getCurrentServerName(event);
    }

    String getLocalIPAddressFromRequest() {
        ThreadEvent event = ServletServiceEvent.getCurrentEvent();
        return ServletServiceEvent.getCurrentRequestLocalAddress(event);
    }

    String getLocalName() {
        ThreadEvent event = ServletServiceEvent.getCurrentEvent();
        return ServletServiceEvent.getCurrentLocalName(event);
    }
}
