package valvirel.core.armr;

import renlera.api.ArmrList;
import renlera.api.core.ArmrDataInputsRule;

/**
 * Static helpers for the rules that may be restricted to data from given inputs (tainted data).
 */
public final class DataInputsArmrRuleReader {

    private DataInputsArmrRuleReader() {
    }

    /**
     * A rule is tainted when it lists at least one data input: it then applies only to payloads
     * carrying taint from those inputs. Internal rules have no list (null).
     */
    public static boolean isTainted(final ArmrDataInputsRule rule) {
        final ArmrList dataInputs = rule.getDataInputs();
        return dataInputs != null && ArmrRuleReader.armrListSizeGreaterThanZero(dataInputs);
    }
}
