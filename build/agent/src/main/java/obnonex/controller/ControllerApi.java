package obnonex.controller;

/**
 * Versions of the console and portal API, with the routes of each. The node status lists the
 * versions a server offers; version 2 is taken up as soon as it is offered.
 */
public enum ControllerApi {
    LEGACY_UNVERSIONED("legacy API", "/api/nodes"),
    V1("API version 1", "/api/1/nodes"),
    V2("API version 2", "/api/2/nodes");

    private final String label;
    private final String nodesRoute;

    ControllerApi(String label, String nodesRoute) {
        this.label = label;
        this.nodesRoute = nodesRoute;
    }

    public String getLabel() {
        return label;
    }

    /**
     * POST: registers a new node.
     */
    public String postRegisterNodeRoute() {
        return nodesRoute;
    }

    /**
     * PUT: reports the node's status and receives the console's view of it.
     */
    public String putNodeStatusRoute(String nodeId) {
        return nodesRoute + '/' + nodeId + "/status";
    }

    /**
     * GET: downloads the node's security rules.
     */
    public String getRulesRoute(String nodeId) {
        return nodesRoute + '/' + nodeId + "/rules";
    }
}
