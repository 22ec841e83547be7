package renlera.api.http;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;

/**
 * The settings of an open redirect rule: the hosts redirects may go to.
 */
public final class ArmrOpenRedirect {

    private final ArmrList hosts;
    private final ArmrBoolean excludeSubdomains;

    public ArmrOpenRedirect(ArmrList hosts, ArmrBoolean excludeSubdomains) {
        this.hosts = hosts;
        this.excludeSubdomains = excludeSubdomains;
    }

    /**
     * The host names as strings; empty for a rule about every host.
     */
    public ArmrList getHosts() {
        return hosts;
    }

    public ArmrBoolean shouldExcludeSubdomains() {
        return excludeSubdomains;
    }

    @Override
    public String toString() {
        return "redirect " + hosts + (excludeSubdomains == ArmrBoolean.TRUE ? " exclude-subdomains" : "");
    }
}
