package renlera.api.marshal;

import renlera.api.ArmrInteger;
import renlera.api.ArmrList;

/**
 * The external XML entity (XXE) settings of a marshal rule. A limit of 0 is not set.
 */
public final class ExternalXmlEntityConfig {

    private final ArmrList uris;
    private final ArmrInteger referenceLimit;
    private final ArmrInteger referenceExpansionLimit;

    public ExternalXmlEntityConfig(ArmrList uris, ArmrInteger referenceLimit, ArmrInteger referenceExpansionLimit) {
        this.uris = uris;
        this.referenceLimit = referenceLimit;
        this.referenceExpansionLimit = referenceExpansionLimit;
    }

    /**
     * The URIs of external entities that are allowed, as strings.
     */
    public ArmrList getUris() {
        return uris;
    }

    public ArmrInteger getReferenceLimit() {
        return referenceLimit;
    }

    public ArmrInteger getReferenceExpansionLimit() {
        return referenceExpansionLimit;
    }

    @Override
    public String toString() {
        return "xxe uris=" + uris + " reference-limit=" + referenceLimit
                + " reference-expansion-limit=" + referenceExpansionLimit;
    }
}
