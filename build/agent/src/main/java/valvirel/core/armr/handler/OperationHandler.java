package valvirel.core.armr.handler;

import renlera.api.core.ArmrActionableRule;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.logging.ExtensionContainer;

public abstract class OperationHandler<P>
{
	/**
	 * A raw type lets one instance serve every payload type. It never reads the payload.
	 */
	private static final OperationHandler DENY = new OperationHandler()
	{
		@Override
		public boolean checkAccess(final Object payload, final ExtensionContainer cefExtensions)
		{
			return false;
		}

		@Override
		public CachedOperatonHandler cacheFor(final Object payload)
		{
			return CachedOperatonHandler.DENY;
		}
	};

	private static final OperationHandler ALLOW = new OperationHandler()
	{
		@Override
		public boolean checkAccess(final Object payload, final ExtensionContainer cefExtensions)
		{
			return true;
		}

		@Override
		public CachedOperatonHandler cacheFor(final Object payload)
		{
			return CachedOperatonHandler.ALLOW;
		}
	};

	public static <R extends ArmrActionableRule, P> OperationHandler<P> createHandler(final R rule,
			final ArmrLogger logger,
			final CefPayloadHandler<R, P> cefPayloadHandler)
	{
		// Computed before the log check because both branches need it. A logging handler carries
		// the decision; otherwise a shared constant is returned and nothing is logged.
		final boolean shouldAllow = ArmrRuleReader.isAllowedOrDetect(rule);
		if (ArmrRuleReader.shouldLog(rule))
			return new LoggingOperationHandler<R, P>(rule, logger, cefPayloadHandler, shouldAllow);

		return shouldAllow ? ALLOW : DENY;
	}

	/**
	 * Returns an operation handler that always allows.
	 * 
	 * @return an allow operation handler
	 */
	public static <P> OperationHandler<P> allow()
	{
		return ALLOW;
	}

	protected OperationHandler()
	{
	}

	/**
	 * Checks if the operation is allowed using the given payload. This method may yield log messages and other
	 * side-effects.
	 * 
	 * @return whether the operation is allowed
	 */
	public abstract boolean checkAccess(P payload, ExtensionContainer cefExtensions);

	/**
	 * Returns a cached variant of this check operation that has been primed with the given payload. This cache object
	 * can then be used to efficiently make further checks without needing the payload.
	 * 
	 * @return the cached check operation
	 */
	public abstract CachedOperatonHandler cacheFor(P payload);
}
