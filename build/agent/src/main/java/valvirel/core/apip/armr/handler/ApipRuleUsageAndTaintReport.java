package valvirel.core.apip.armr.handler;

import renlera.api.core.ArmrRule;

import java.util.EnumSet;

import valvirel.core.armr.handler.RuleUsageReport;
import valvirel.core.env.Environment;
import valvirel.core.tainting.TaintSource;

/**
 * The rule usage report of an {@link ApipOperationHandlerMaker} together with the taint sources
 * its tainted handlers need: commit logs the rules and turns tainting on for those sources, clear
 * unloads the rules and turns it off again.
 */
public final class ApipRuleUsageAndTaintReport<R extends ArmrRule> {

    private final EnumSet<TaintSource> taintSources;
    private final RuleUsageReport<R> ruleUsageReport;

    ApipRuleUsageAndTaintReport(EnumSet<TaintSource> taintSources, RuleUsageReport<R> ruleUsageReport) {
        this.taintSources = taintSources;
        this.ruleUsageReport = ruleUsageReport;
    }

    public void commit() {
        ruleUsageReport.commit();
        if (!taintSources.isEmpty()) {
            Environment.getEnvironment().setTaintingEnabled(taintSources);
        }
    }

    public void clear() {
        ruleUsageReport.clear();
        if (!taintSources.isEmpty()) {
            Environment.getEnvironment().setTaintingDisabled(taintSources);
        }
    }
}
