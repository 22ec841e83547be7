package valvirel.core.armr.handler;

import renlera.api.core.ArmrActionableRule;

import valvirel.core.logging.CefEvent;

/**
 * Describes one checked payload in the CEF event that a rule execution logs: the message of the
 * event and the extensions that carry the payload.
 *
 * @param <R> type of the rule
 * @param <P> type of the payload checked against the rule
 */
public interface CefPayloadHandler<R extends ArmrActionableRule, P>
{
	String getDefaultMessage(R rule, P payload);

	void addPayloadExtensions(CefEvent event, P payload);
}
