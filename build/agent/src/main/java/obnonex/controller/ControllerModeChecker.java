package obnonex.controller;

/**
 * Read-only view of the controller mode, for messages.
 */
public interface ControllerModeChecker {

    /**
     * True when the agent talks to the web portal, false for a management console.
     */
    boolean isPortal();

    /**
     * The name of the server for messages.
     */
    String controllerLabel();
}
