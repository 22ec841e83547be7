package obnonex.controller;

import obnonex.Messages;

/**
 * Which server the agent reports to (portal or management console), the organization it belongs
 * to, and the API version in use, which a node status may raise to version 2.
 */
public final class ControllerMode implements ControllerModeChecker {

    private final boolean portal;
    private final String orgId;
    private volatile ControllerApi controllerApi;

    public ControllerMode(boolean portal, String orgId, ControllerApi controllerApi) {
        this.portal = portal;
        this.orgId = orgId;
        this.controllerApi = controllerApi;
    }

    @Override
    public boolean isPortal() {
        return portal;
    }

    @Override
    public String controllerLabel() {
        return Messages.label(this);
    }

    public boolean hasOrgId() {
        return orgId != null && orgId.length() > 0;
    }

    public ControllerApi getControllerApi() {
        return controllerApi;
    }

    public void setControllerApi(ControllerApi controllerApi) {
        this.controllerApi = controllerApi;
    }
}
