/*
 * Keeps header injection rules in a map from uri to rule, where the empty uri stands for a rule
 * covering every uri, and collects the taint sources of their data inputs. addRule checks every
 * uri of a rule before storing any of them, so a rule with a clashing uri leaves the map
 * unchanged. commit enables tainting for the collected sources, and clearRules disables those same
 * sources before emptying the map.
 */
package valvirel.core.armr.http;

import renlera.api.http.ArmrHttp;

import sylara.unsafe.Inaccessible;

import java.util.EnumSet;
import java.util.HashMap;

import valvirel.core.Messages;
import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrRuleStorage;
import valvirel.core.env.Environment;
import valvirel.core.tainting.TaintSource;

/**
 * Stores header injection rules keyed by uri.
 */
@Inaccessible
final class HttpInjectionStorage extends ArmrRuleStorage<ArmrHttp> {

	private static final String ALL_URIS = "";

	private final HashMap<String, ArmrHttp> headerInjectionTargets = new HashMap<>();

	/**
	 * The sources of the stored rules' inputs: only tainted characters count as injected, so
	 * commit turns tainting on for them.
	 */
	private final EnumSet<TaintSource> configuredTaintSources = EnumSet.noneOf(TaintSource.class);

	public HttpInjectionStorage(ArmrLogger logger) {
		super(logger);
	}

	@Override
	public boolean addRule(ArmrHttp httpRule) {
		// A duplicate is checked against earlier rules only, in a separate pass, so a rejected
		// rule stores nothing.
		for (String uri : HttpArmrRuleReader.getUris(httpRule)) {
			if (!validateRule(httpRule, uri)) {
				return false;
			}
		}
		for (String uri : HttpArmrRuleReader.getUris(httpRule)) {
			headerInjectionTargets.put(uri, httpRule);
		}
		// Sources add up across rules, and each source is held once.
		configuredTaintSources.addAll(ArmrRuleReader.createTaintSourcesOrEmpty(httpRule.getDataInputs()));
		return true;
	}

	@Override
	public boolean isEmpty() {
		return headerInjectionTargets.isEmpty();
	}

	private boolean validateRule(ArmrHttp httpRule, String uri) {
		if (headerInjectionTargets.containsKey(uri)) {
			logger.logRuleLinkError(httpRule,
									Messages.RulesValidation
											.duplicateInjectionRule(httpRule.getRuleName(), uri));
			return false;
		}
		return true;
	}

	ArmrHttp getRule(String uri) {
		// exact uri match first, otherwise the rule that applies to all uris
		ArmrHttp rule = headerInjectionTargets.get(uri);
		if (rule != null) {
			return rule;
		}
		// Example: with rules for "/a" and "", a lookup for "/b" gets the "" rule; with no "" rule
		// it returns null.
		return headerInjectionTargets.get(ALL_URIS);
	}

	final boolean hasHeaderInjectionRules() {
		return !headerInjectionTargets.isEmpty();
	}

	void commit() {
		if (!configuredTaintSources.isEmpty()) {
			Environment.getEnvironment().setTaintingEnabled(configuredTaintSources);
		}
	}

	void clearRules() {
		// Tainting is turned off only for the sources these rules enabled, and only when there are
		// any.
		if (!configuredTaintSources.isEmpty()) {
			Environment.getEnvironment().setTaintingDisabled(configuredTaintSources);
			configuredTaintSources.clear();
		}
		headerInjectionTargets.clear();
	}
}
