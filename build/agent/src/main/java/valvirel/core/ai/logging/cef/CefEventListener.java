package valvirel.core.ai.logging.cef;

/**
 * Capability that takes the agent's events in CEF form.
 */
public interface CefEventListener {

    void cefEvent(String message, String agentId, String[] headers, String[][] extensions);
}
