package valvirel.core.jaf;

import sylara.unsafe.Inaccessible;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import valvirel.core.Messages;

/**
 * A set of header rules configured for a servlet. The rules are unique wrt header name. Note that all the header names
 * should be searched ignoring case.
 */
@Inaccessible
public class HeaderRuleSet extends RuleSet {

	/**
	 * Holds at most one rule per header name, compared ignoring case.
	 */
	private List<HeaderRule> headerRules = new ArrayList<HeaderRule>();

	public HeaderRuleSet() {
	}

	@Override
	public Rule getRule(String headerName) {
		// A linear scan, ignoring case, that returns the first rule with a matching name.
		for (HeaderRule headerRule : headerRules) {
			if (headerRule.getHeaderName().equalsIgnoreCase(headerName)) {
				return headerRule;
			}
		}
		return null;
	}

	@Override
	public void addRule(Rule rule) throws InvalidRuleExceptionLinkFailure {
		// A rule that is not a HeaderRule throws ClassCastException.
		final HeaderRule headerRule = (HeaderRule) rule;
		String headerName = headerRule.getHeaderName();
		// "X-A" and "x-a" count as duplicates. The second add throws and leaves the set unchanged.
		if (headerNameExists(headerName)) {
			throw new InvalidRuleExceptionLinkFailure(Messages.RulesValidation.duplicateHeaderRule(headerName));
		} else {
			headerRules.add(headerRule);
		}
	}

	@Override
	public boolean isEmpty() {
		return headerRules.isEmpty();
	}

	/**
	 * The returned list is unmodifiable to avoid side-effects.
	 *
	 * @return unmodifiable list of HeaderRule
	 */
	@Override
	public List<HeaderRule> getAllRules() {
		return Collections.unmodifiableList(headerRules);
	}

	/**
	 * @return header rules array.
	 */
	public HeaderRule[] getRulesArray() {
		// Returns a new array on each call, so changes to it do not affect the set.
		return headerRules.toArray(new HeaderRule[0]);
	}

	private boolean headerNameExists(String headerNameParameter) {
		for (HeaderRule headerRule : headerRules) {
			if (headerRule.getHeaderName().equalsIgnoreCase(headerNameParameter)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof HeaderRuleSet)) {
			return false;
		}
		HeaderRuleSet otherRuleSet = (HeaderRuleSet) other;
		// List equality depends on order: the same rules added in a different order are not equal.
		return headerRules.equals(otherRuleSet.headerRules);
	}

	@Override
	public int hashCode() {
		return headerRules.hashCode();
	}

	@Override
	public RuleType getRuleType() {
		return RuleType.HEADER_SERVLET;
	}
}
