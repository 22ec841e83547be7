/*
 * Stores XSS HTML rules in three tiers, chosen by each rule's wildcard location: a map of exact
 * URI paths, a wildcard lookup table, and a single rule for all URIs. getRule tries them in that
 * order, so an exact match beats a wildcard match, which beats the catch-all; with no match and no
 * catch-all it returns null. addRule rejects a second rule for the same slot with
 * InvalidRuleExceptionLinkFailure, naming the rule already stored.
 */
package valvirel.core.jaf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import valvirel.core.Messages;
import valvirel.core.utils.ObjectsUtils;
import valvirel.core.utils.UriPathWithWildcardLookupTable;
import valvirel.core.utils.UriWildcardLocation;

public class XSSHTMLRuleSet extends RuleSet {

	private final HashMap<String, XSSHTMLRule> rules = new HashMap<String, XSSHTMLRule>();
	private final UriPathWithWildcardLookupTable<XSSHTMLRule> rulesWithWildcard =
			new UriPathWithWildcardLookupTable<XSSHTMLRule>();
	private XSSHTMLRule allUrisRule;

	@Override
	public Rule getRule(final String requestUri) {
		if(!rules.isEmpty()) {
			XSSHTMLRule rule = rules.get(requestUri);
			if(rule != null) {
				return rule;
			}
		}

		if(!rulesWithWildcard.isEmpty()) {
			XSSHTMLRule rule = rulesWithWildcard.match(requestUri);
			if(rule != null) {
				return rule;
			}
		}

		return allUrisRule;
	}

	/**
	 * Looks only at exact-path rules; wildcard and catch-all rules are not counted.
	 */
	public boolean containsRuleForUriPath(final String uriPath) {
		return rules.containsKey(uriPath);
	}

	@Override
	public void addRule(final Rule rule) throws InvalidRuleExceptionLinkFailure {
		// A rule of any other class fails this cast with ClassCastException.
		XSSHTMLRule xssRule = (XSSHTMLRule)rule;
		String uriPath = xssRule.getUriPath();

		if(xssRule.getWildcardLocation() == UriWildcardLocation.WILDCARD_ONLY) {
			if(allUrisRule != null) {
				// throwRuleDuplicate always throws, so only the first wildcard-only rule is kept.
				throwRuleDuplicate(uriPath, allUrisRule);
			}
			else {
				allUrisRule = xssRule;
			}
		}
		else if(xssRule.getWildcardLocation() == UriWildcardLocation.NONE) {
			verifyIsNotADuplicate(xssRule);
			rules.put(uriPath, xssRule);
		}
		else {
			// The table reports a clash by returning false; the existing rule is then found by
			// matching the same path so the message can name it.
			if(!rulesWithWildcard.add(uriPath, xssRule.getWildcardLocation(), xssRule)) {
				throwRuleDuplicate(uriPath, rulesWithWildcard.match(uriPath));
			}
		}
	}

	private void throwRuleDuplicate(final String parameter, final BaseRule existingRule) throws InvalidRuleExceptionLinkFailure {
		throw new InvalidRuleExceptionLinkFailure(Messages.RulesValidation.duplicateXssHtmlRule(parameter, existingRule.getArmrRuleName()));
	}

	private void verifyIsNotADuplicate(final XSSHTMLRule xssRule) throws InvalidRuleExceptionLinkFailure {
		String uriPath = xssRule.getUriPath();
		XSSHTMLRule existingRule = rules.get(uriPath);
		if(existingRule != null) {
			throwRuleDuplicate(uriPath, existingRule);
		}
	}

	@Override
	public boolean isEmpty() {
		return allUrisRule == null && rules.isEmpty() && rulesWithWildcard.isEmpty();
	}

	@Override
	public List<Rule> getAllRules() {
		if(isEmpty()) {
			return Collections.emptyList();
		}

		// The result lists the catch-all rule first, then exact-path rules, then wildcard rules;
		// the capacity is only a starting size.
		ArrayList<Rule> result = new ArrayList<Rule>(rules.size() + 1);
		if(allUrisRule != null) {
			result.add(allUrisRule);
		}
		result.addAll(rules.values());
		result.addAll(rulesWithWildcard.getAllValues());
		return result;
	}

	@Override
	public boolean equals(Object other) {
		if(this == other) {
			return true;
		}

		if(!(other instanceof XSSHTMLRuleSet)) {
			return false;
		}

		XSSHTMLRuleSet otherRuleSet = (XSSHTMLRuleSet)other;
		return ObjectsUtils.equals(allUrisRule, otherRuleSet.allUrisRule) &&
				rules.equals(otherRuleSet.rules) &&
				ObjectsUtils.equals(rulesWithWildcard, otherRuleSet.rulesWithWildcard);
	}

	@Override
	public int hashCode() {
		return ObjectsUtils.hash(allUrisRule, rules, rulesWithWildcard);
	}

	@Override
	public RuleType getRuleType() {
		return RuleType.XSS_HTML;
	}

}
