package valvirel.core.servlet;

import sylara.unsafe.Inaccessible;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import valvirel.core.access.HttpSessionAccess;
import valvirel.core.access.ServletRequestAccess;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.jaf.session.SessionBackend;

/**
 * A session handle object associated to a given {@link javax.servlet.http.HttpSession} which allows
 * decisions, such as session ID regeneration, to be taken upon a single session instance.
 */
@Inaccessible
class SessionHandle {

    /**
     * The backend is read once when the handle is built. A later change in
     * SessionBackend.getBackend() is not seen by an existing handle.
     */
    private SessionBackend attachedBackend = SessionBackend.getBackend();

    /**
     * Creates a new session handle.
     */
    public SessionHandle() {
        //Does nothing
    }

    /**
     * Gets whether the rule feature is enabled
     *
     * @return true or false
     */
    public boolean isRuleEnabled() {
        return attachedBackend.isRuleEnabled();
    }

    /**
     * The check and the regeneration run under this handle's monitor, so two threads sharing one
     * handle cannot both pass the check and regenerate twice. regenerateSessionId takes the same
     * monitor again, which Java allows.
     */
    synchronized void regenerateSessionID(Object httpServletRequest) {
        if (!isRuleEnabled()) {
            return;
        }

        if (!isSessionIDRegenerationAllowed(httpServletRequest)) {
            return;
        }

        regenerateSessionId(httpServletRequest);
    }

    /**
     * Regeneration is allowed only when a session already exists, a user principal is present, and
     * the marker attribute is absent or holds a value other than the regenerated marker. Any
     * failed lookup answers false.
     */
    boolean isSessionIDRegenerationAllowed(Object httpServletRequest) {

        Object httpSession = null;
        try {
            httpSession = ServletRequestAccess.get().getSessionOrNull(httpServletRequest, false);
        } catch (Throwable t) {
            if (BuiltInSelfTest.SERVLET.isEnabled()) {
                BuiltInSelfTest.SERVLET.fail(t);
            }

            return false; // Do nothing as the call failed
        }

        if (httpSession == null) {
            return false;
        }

        Object userPrincipal = ServletRequestAccess.get().getUserPrincipalOrNull(httpServletRequest);

        if (userPrincipal == null) {
            return false;
        }

        String hasSIDbeenRegenerated;
        try {
            hasSIDbeenRegenerated = (String) HttpSessionAccess.get()
                .getAttribute(httpSession, SessionBackend.getSessionIdRegeneratedAttributeName());
        } catch (IllegalStateException ise) {
            return false; //The session is no longer valid - aborting ...
        }

        if (hasSIDbeenRegenerated == null) {
            return true;
        } else {
            return !hasSIDbeenRegenerated
                .equals(SessionBackend.getSessionIdRegeneratedAttributeValue());
        }
    }

    /**
     * Regenerates the current session ID, making a best effort to copy all the attributes to the new session.
     *
     * @param httpServletRequest
     *     the current request the session is attached to
     */
    public synchronized void regenerateSessionId(Object httpServletRequest) {

        Object httpSession = null;
        try {
            httpSession = ServletRequestAccess.get().getSessionOrNull(httpServletRequest, false);
        } catch (Throwable t) {
            if (BuiltInSelfTest.SERVLET.isEnabled()) {
                BuiltInSelfTest.SERVLET.fail(t);
            }

            return; // Do nothing as the call failed
        }

        if (httpSession == null) {
            return;
        }

        // copy all params to a map
        HashMap<String, Object> tempMap = copySessionAttributesToNewMap(httpSession);

        // invalidate the current session
        HttpSessionAccess.get().invalidate(httpSession);

        // get the new sessionID
        try {
            // Attributes were copied before invalidate because an invalidated session cannot be
            // read. Passing true creates the replacement. If this call fails, the copied
            // attributes are dropped and the request keeps no session.
            httpSession = ServletRequestAccess.get().getSessionOrNull(httpServletRequest, true);
        } catch (Throwable t) {
            if (BuiltInSelfTest.SERVLET.isEnabled()) {
                BuiltInSelfTest.SERVLET.fail(t);
            }

            return; // Do nothing as the call failed
        }

        addMapToSession(tempMap, httpSession);

        // mark the session as regenerated.
        setSessionFixationAttributeFlag(httpSession);
    }

    @SuppressWarnings("unchecked")
    void setSessionFixationAttributeFlag(Object httpSession) {

        // This marker is what isSessionIDRegenerationAllowed tests, so each session is regenerated
        // at most once.
        HttpSessionAccess.get().setAttribute(
            httpSession, SessionBackend.getSessionIdRegeneratedAttributeName(),
            SessionBackend.getSessionIdRegeneratedAttributeValue());
    }

    @SuppressWarnings("unchecked")
    HashMap<String, Object> copySessionAttributesToNewMap(Object httpSession) {

        HashMap<String, Object> tempMap = new HashMap<String, Object>();

        if (httpSession == null) {
            return tempMap;
        }

        Enumeration<String> attributeNames = HttpSessionAccess.get()
            .getAttributeNames(httpSession);

        while (attributeNames.hasMoreElements()) {

            final String attributeName = attributeNames.nextElement();
            final Object attributeValue = HttpSessionAccess.get()
                .getAttribute(httpSession, attributeName);

            // An attribute removed between enumeration and lookup is stored with a null value.
            tempMap.put(attributeName, attributeValue);
        }

        return tempMap;
    }

    @SuppressWarnings("unchecked")
    void addMapToSession(Map<String, Object> map, Object httpSession) {
        // An empty map or a null session leaves the target untouched.
        if (map == null || map.isEmpty() || httpSession == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            HttpSessionAccess.get().setAttribute(httpSession, entry.getKey(), entry.getValue());
        }
    }
}
