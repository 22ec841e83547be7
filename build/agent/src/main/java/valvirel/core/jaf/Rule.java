package valvirel.core.jaf;

import sylara.unsafe.Inaccessible;

import valvirel.core.logging.CefEventType;

/**
 * A runtime security rule of a legacy {@link RuleSet}: one configured parameter with the action to
 * take when it matches, and the CEF logging of its execution and life cycle.
 */
@Inaccessible
public interface Rule
{
	/**
	 * @return true if the action of this rule lets the operation through
	 */
	boolean isAllowed();

	/**
	 * @return the parameter (pattern, class name, header...) the rule was configured with
	 */
	String getParameter();

	Action getAction();

	/**
	 * Logs an execution event of this rule, unless logging is disabled for it.
	 *
	 * @param failingCondition a human readable failing condition
	 */
	void logEvent(String failingCondition);

	/**
	 * Logs a link, unlink or unload event of this rule.
	 */
	void logRuleLifecycleEvent(CefEventType cefEventType);
}
