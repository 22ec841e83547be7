package obnonex.controller;

import obnonex.events.HostEvents;
import obnonex.safezone.Logger;

/**
 * The node's standing with the console as last reported. Status texts of the console:
 * "REGISTERED" (waiting to be assigned to an application), "ASSIGNED", "REFRESH_REQUIRED" (the
 * rules changed) and "DELETED". A deleted or forbidden node stops collecting events.
 */
final class InternalNodeStatus {

    static final String REGISTERED = "REGISTERED";
    static final String ASSIGNED = "ASSIGNED";
    static final String REFRESH_REQUIRED = "REFRESH_REQUIRED";
    static final String DELETED = "DELETED";

    private enum State {
        UNKNOWN, REGISTRATION_REQUIRED, UNAUTHORIZED, REGISTERED, ASSIGNED, REFRESH_REQUIRED, DELETED
    }

    private final Logger logger;
    private final HostEvents hostEvents;
    private volatile State state = State.UNKNOWN;

    InternalNodeStatus(Logger logger, HostEvents hostEvents) {
        this.logger = logger;
        this.hostEvents = hostEvents;
    }

    void onSuccessfulRegistration() {
        setState(State.REGISTERED);
    }

    void onNodeStatusResponseNotFound() {
        setState(State.REGISTRATION_REQUIRED);
    }

    void onNodeStatusResponseUnAuthorized() {
        setState(State.UNAUTHORIZED);
    }

    void onNodeStatusResponseForbidden() {
        setState(State.DELETED);
    }

    /**
     * An unknown status text leaves the state as it was.
     */
    void received(String nodeStatus) {
        if (REGISTERED.equals(nodeStatus)) {
            setState(State.REGISTERED);
        } else if (ASSIGNED.equals(nodeStatus)) {
            setState(State.ASSIGNED);
        } else if (REFRESH_REQUIRED.equals(nodeStatus)) {
            setState(State.REFRESH_REQUIRED);
        } else if (DELETED.equals(nodeStatus)) {
            setState(State.DELETED);
        } else {
            logger.debug("Unknown node status: " + nodeStatus);
        }
    }

    boolean isRegistrationRequired() {
        return state == State.REGISTRATION_REQUIRED;
    }

    boolean isUnAuthorized() {
        return state == State.UNAUTHORIZED;
    }

    boolean isNodeAssignedToApplication() {
        return state == State.ASSIGNED || state == State.REFRESH_REQUIRED;
    }

    boolean isConfigurationRefreshRequired() {
        return state == State.REFRESH_REQUIRED;
    }

    boolean isNodeDeleted() {
        return state == State.DELETED;
    }

    private void setState(State newState) {
        if (state != newState) {
            logger.debug("Node status " + state + " -> " + newState);
        }
        state = newState;
        if (newState == State.DELETED) {
            hostEvents.stopCollecting();
        }
    }
}
