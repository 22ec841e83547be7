/*
 * Binds one payload to its owning LoggingOperationHandler, so that later checks need only CEF
 * extensions; every call repeats the owner's full check, logging included.
 */
package valvirel.core.armr.handler;

import renlera.api.core.ArmrActionableRule;

import valvirel.core.logging.ExtensionContainer;

final class CachedLoggingOperationHandler<R extends ArmrActionableRule, P> implements CachedOperatonHandler
{
	private final P payload;
	private final LoggingOperationHandler<R, P> owner;

	CachedLoggingOperationHandler(final P payload, final LoggingOperationHandler<R, P> owner)
	{
		this.payload = payload;
		this.owner = owner;
	}
	
	@Override
	public boolean checkAccess(final ExtensionContainer cefExtensions)
	{
		return this.owner.checkAccess(this.payload, cefExtensions);
	}
}
