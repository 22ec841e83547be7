package obnonex.controller;

import obnonex.connectivity.BasicAuthentication;

/**
 * The node id and password the console assigned at registration; they authenticate every later
 * request. A valid id is a number, as the console assigns them.
 */
public final class NodeCredentials extends BasicAuthentication {

    private final String id;
    private final String password;

    public NodeCredentials(String id, String password) {
        super(id, password);
        this.id = id;
        this.password = password;
    }

    public String getId() {
        return id;
    }

    public String getPassword() {
        return password;
    }

    public boolean isNodeIdValid() {
        return id != null && id.matches("[0-9]+");
    }

    public boolean isPasswordValid() {
        return password != null && password.length() > 0;
    }

    public boolean areValid() {
        return isNodeIdValid() && isPasswordValid();
    }
}
