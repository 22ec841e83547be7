package valvirel.core.armr;

import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrActionableRule;

import valvirel.core.logging.CefSeverity;

/**
 * Ways of choosing one rule when several rules apply to the same operation.
 */
public enum ArmrRulePriority {

    /**
     * The most restrictive action wins (PROTECT, then DETECT, then ALLOW); between equal actions
     * the higher severity wins.
     */
    ACTION_AND_SEVERITY {
        @Override
        public boolean hasHigherPriority(ArmrActionableRule current, ArmrActionableRule candidate) {
            final int byAction = restrictiveness(candidate) - restrictiveness(current);
            if (byAction != 0) {
                return byAction > 0;
            }
            return severity(candidate).ordinal() > severity(current).ordinal();
        }
    },

    /**
     * An ALLOW rule wins over any other; otherwise the most restrictive action wins, as in
     * ACTION_AND_SEVERITY.
     */
    ALLOW_OR_MOST_RESTRICTIVE {
        @Override
        public boolean hasHigherPriority(ArmrActionableRule current, ArmrActionableRule candidate) {
            final boolean currentAllows = ArmrRuleReader.isAllowed(current);
            final boolean candidateAllows = ArmrRuleReader.isAllowed(candidate);
            if (currentAllows || candidateAllows) {
                return candidateAllows && !currentAllows;
            }
            return ACTION_AND_SEVERITY.hasHigherPriority(current, candidate);
        }
    };

    /**
     * @param current   the rule chosen so far
     * @param candidate another rule for the same operation
     * @return true if candidate should replace current; on equal priority the current rule stays
     */
    public abstract boolean hasHigherPriority(ArmrActionableRule current, ArmrActionableRule candidate);

    private static int restrictiveness(final ArmrActionableRule rule) {
        final ArmrActionType type = ArmrRuleReader.getArmrActionType(rule);
        if (ArmrActionType.PROTECT.equals(type)) {
            return 2;
        }
        if (ArmrActionType.DETECT.equals(type)) {
            return 1;
        }
        return 0;
    }

    private static CefSeverity severity(final ArmrActionableRule rule) {
        return CefSeverity.fromString(String.valueOf(rule.getAction().getSeverity()));
    }
}
