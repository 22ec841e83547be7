/*
 * Maps redirect hosts to wrapped HTTP open-redirect rules and tracks the taint sources those rules
 * declare. addRule files a rule under each host it lists, or under the ANY_HOST key when it lists
 * none. getRuleWrapper looks up a host and falls back to that catch-all entry. commit switches
 * tainting on for the collected sources only when at least one rule was stored, and clear switches
 * them off before emptying both collections.
 */
package valvirel.core.armr.http;

import renlera.api.ArmrList;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.core.ArmrRuleType;
import renlera.api.http.ArmrHttp;
import renlera.java.ArmrPrimitives;

import sylara.unsafe.Inaccessible;

import java.util.HashSet;

import valvirel.core.Messages;
import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrTaintedRuleStorage;
import valvirel.core.cache.FqdnLookupTable;
import valvirel.core.env.Environment;
import valvirel.core.utils.ObjectsUtils;

@Inaccessible
public class OpenRedirectStorage extends ArmrTaintedRuleStorage<ArmrHttp> {

    /**
     * Key for the single rule that lists no hosts; getRuleWrapper returns its entry whenever no
     * host-specific rule matches.
     */
    private static final String ANY_HOST  = "";

    private final FqdnLookupTable<OpenRedirectRuleWrapper> domainRules = new FqdnLookupTable<>();

    public OpenRedirectStorage(final ArmrLogger logger) {
        super(logger);
    }

    public OpenRedirectRuleWrapper getRuleWrapper(final String redirectLocation) {
        OpenRedirectRuleWrapper matchingRule = domainRules.get(redirectLocation);
        if (matchingRule != null) {
            return matchingRule;
        }
        // Returns null when neither the host nor the catch-all key has a rule.
        return domainRules.get(ANY_HOST);
    }

    @Override
    public boolean isEmpty() {
        return domainRules.isEmpty();
    }

    @Override
    public boolean addRule(final ArmrHttp rule) {
        ArmrList hosts = rule.getOpenRedirectConfiguration().getHosts();

        if (ArmrPrimitives.toJavaBoolean(hosts.isEmpty())) {

            // only one rule without any hosts is allowed
            if (domainRules.get("") != null) {
                logger.logRuleLinkError(rule, "Rule duplicate, only one Redirect rule is allowed");
                return false;
            }
            domainRules.put(ANY_HOST, new OpenRedirectRuleWrapper(logger, rule));

        } else {
            ArmrObjectIterator hostsIterator = hosts.getObjectIterator();
            // All hosts are checked before any is stored, so a rule that repeats an already stored
            // host is rejected with nothing added; the set also collapses hosts listed twice in
            // the same rule.
            HashSet<String> hostnames = new HashSet<>();

            while (ArmrPrimitives.toJavaBoolean(hostsIterator.hasNext())) {
                String host = hostsIterator.next().toString();
                if (domainRules.get(host) != null) {
                    logger.logRuleLinkError(rule, Messages.RulesValidation.duplicateOpenRedirectRule(host));
                    return false;
                }
                hostnames.add(host);
            }

            for (String host : hostnames) {
                // Each host gets its own wrapper around the same rule.
                domainRules.put(host, new OpenRedirectRuleWrapper(logger, rule));
            }
        }

        // Reached only when the rule was stored, so rejected rules contribute no taint sources.
        configuredTaintSources.addAll(ArmrRuleReader.createTaintSources(rule.getDataInputs()));

        return true;
    }

    @Override
    public ArmrRuleType getRuleType() {
        return ArmrRuleType.HTTP;
    }

    @Override
    public void clear() {
        Environment.getEnvironment().setTaintingDisabled(configuredTaintSources);
        configuredTaintSources.clear();
        domainRules.clear();
    }

    @Override
    public boolean commit() {
        if (isEmpty()) {
            // Without rules the collected taint sources stay disabled and commit reports failure.
            return false;
        }
        Environment.getEnvironment().setTaintingEnabled(configuredTaintSources);
        return true;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (! (other instanceof OpenRedirectStorage)) {
            return false;
        }
        OpenRedirectStorage otherStorage = (OpenRedirectStorage) other;
        return ObjectsUtils.equals(domainRules, otherStorage.domainRules);
    }

    @Override
    public int hashCode() {
        return ObjectsUtils.hash(domainRules);
    }
}
