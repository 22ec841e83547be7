package renlera.api.marshal;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.core.ArmrActionableRule;

/**
 * A rule on deserialization (Java or XML) and external XML entities.
 */
public interface ArmrMarshal extends ArmrActionableRule {

    ArmrBoolean onRemoteCodeExecution();

    ArmrBoolean onDenialOfService();

    /**
     * The deserialization kinds as constants, such as "java"; may be empty.
     */
    ArmrList getArmrDeserializeTypes();

    /**
     * The XXE settings, or null when the rule has none.
     */
    ExternalXmlEntityConfig getExternalXmlEntityConfig();
}
