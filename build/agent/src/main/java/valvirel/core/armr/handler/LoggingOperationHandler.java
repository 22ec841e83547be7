/*
 * Applies a rule whose executions must be logged: each check builds a rule-execution event
 * carrying the rule's default message for the payload, adds the payload's extensions and then the
 * caller's, commits the event, and returns the allow or deny result fixed at construction.
 */
package valvirel.core.armr.handler;

import renlera.api.core.ArmrActionableRule;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefEventLimits;
import valvirel.core.logging.ExtensionContainer;

final class LoggingOperationHandler<R extends ArmrActionableRule, P> extends OperationHandler<P>
{
	private final R rule;
	private final ArmrLogger logger;
	private final CefPayloadHandler<R, P> cefPayloadHandler;
	/**
	 * Fixed for the handler's lifetime, so the event is logged whether access is allowed or
	 * denied.
	 */
	private final boolean checkResult;

	LoggingOperationHandler(
			final R rule,
			final ArmrLogger logger,
			final CefPayloadHandler<R, P> cefPayloadHandler,
			final boolean checkResult)
	{
		this.rule = rule;
		this.logger = logger;
		this.cefPayloadHandler = cefPayloadHandler;
		this.checkResult = checkResult;
	}

	@Override
	public boolean checkAccess(final P payload, final ExtensionContainer cefExtensions)
	{
		// Whether the rule is above its event limit is passed along when the event is built.
		final CefEvent event = this.logger.buildRuleExecutionEvent(
				this.rule, this.cefPayloadHandler.getDefaultMessage(this.rule, payload), CefEventLimits.isAboveLimit(this.rule));
		this.cefPayloadHandler.addPayloadExtensions(event, payload);
		cefExtensions.writeTo(event);
		event.commit();
		return this.checkResult;
	}

	@Override
	public CachedOperatonHandler cacheFor(final P payload)
	{
		return new CachedLoggingOperationHandler<R, P>(payload, this);
	}
}
