package renlera.api.core;

import renlera.api.ArmrList;
import renlera.api.ArmrString;

/**
 * What every rule of an app carries, whatever its type.
 */
public interface ArmrRule {

    ArmrRuleType getRuleType();

    ArmrString getRuleName();

    ArmrApp getApp();

    /**
     * The operating systems the rule applies to, as constants; the single constant "any" means all.
     */
    ArmrList getTargetOSList();

    /**
     * The code block of the rule, or null for rule types without one.
     */
    ArmrCode getCode();

    ArmrMetadata getMetadata();
}
