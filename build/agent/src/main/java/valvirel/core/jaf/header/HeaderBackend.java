package valvirel.core.jaf.header;

import sylara.unsafe.Inaccessible;

import valvirel.core.jaf.HeaderRule;
import valvirel.core.jaf.HeaderRuleSet;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;

/**
 * Gives the servlet side the active security response header rules (the headers to set on every
 * HTTP response).
 */
@Inaccessible
public final class HeaderBackend {

    /**
     * @return true if there is some header rule
     */
    public boolean isRuleEnabled() {
        return !getRuleSet().isEmpty();
    }

    public HeaderRule[] getRulesArray() {
        return getRuleSet().getRulesArray();
    }

    private static HeaderRuleSet getRuleSet() {
        return (HeaderRuleSet) RuleSet.getRuleSet(RuleType.HEADER_SERVLET);
    }
}
