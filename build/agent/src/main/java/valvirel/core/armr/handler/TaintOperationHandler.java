package valvirel.core.armr.handler;

import renlera.api.core.ArmrDataInputsRule;

import java.util.EnumSet;

import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrTaintedRuleStorage;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.ExtensionContainer;
import valvirel.core.tainting.TaintBackend;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintSource;

/**
 * A container class for {@link OperationHandler}s that only act on tainted
 * data in a limited number of cases (where the taint is loggable).
 *
 * @param <P>
 *            The payload type used in the operation.
 */
public final class TaintOperationHandler<P>
{
	/**
	 * Runs baseOperation only when the payload carries taint from one of this rule's sources.
	 */
	private final OperationHandler<P> baseOperation;
	private final EnumSet<TaintSource> taintSources;
	private final TaintStringExtractor<P> taintExtractor;

	/**
	 * Creates an instance for a rule based on its taint sources.
	 *
	 * @param rule
	 *            A data input rule.
	 * @param baseOperation
	 *            The operation handler to call when the rule applies.
	 */
	public static TaintOperationHandler<String> create(final ArmrDataInputsRule rule,
			final OperationHandler<String> baseOperation)
	{
		// The taint sources come from the rule's data inputs. The payload string itself is what
		// gets looked up for taint.
		return new TaintOperationHandler<String>(baseOperation, ArmrRuleReader.createTaintSources(rule.getDataInputs()),
			IDENTITY_EXTRACTOR);
	}

	/**
	 * Creates an instance for a rule based on its taint sources, using a custom taint string calculation method.
	 *
	 * @param rule
	 *            A data input rule.
	 * @param baseOperation
	 *            The operation handler to call when the rule applies.
	 * @param taintExtractor
	 *            A extractor for the taint string that will be checked.
	 */
	public static <C> TaintOperationHandler<C> create(final ArmrDataInputsRule rule,
			final OperationHandler<C> baseOperation, final TaintStringExtractor<C> taintExtractor)
	{
		return new TaintOperationHandler<C>(baseOperation, ArmrRuleReader.createTaintSources(rule.getDataInputs()),
			taintExtractor);
	}

	private TaintOperationHandler(final OperationHandler<P> baseOperation,
			final EnumSet<TaintSource> taintSources,
			final TaintStringExtractor<P> taintExtractor)
	{
		this.baseOperation = baseOperation;
		this.taintSources = taintSources;
		this.taintExtractor = taintExtractor;
	}

	/**
	 * Checks whether an operation is allowed under the rules and registered taints. Returns
	 * {@link Outcome#NO_APPLICABLE_TAINT} if there is no applicable taint.
	 * 
	 * @return an {@link Outcome}
	 */
	public Outcome checkAccess(final P payload, final ExtensionContainer cefExtensions)
	{
		// Taint is looked up by the extracted primary string. A null result means the string has
		// no taint data.
		final TaintData[] taintData = TaintBackend.getTaintData(this.taintExtractor.getPrimaryString(payload));
		// Without a matching source the base operation is never called, so nothing is logged and
		// NO_APPLICABLE_TAINT is returned.
		if (taintData != null && TaintData.hasAnyOfTaintSouces(taintData, this.taintSources))
		{ // we have tainted data that has loggable indicators
			// filter out extraneous ones (if any)
			final TaintData[] loggableTaintData = TaintData.filterBySources(taintData, this.taintSources);
			final ExtensionContainer taintExtensions = ArmrTaintedRuleStorage.buildExtensionsFrom(loggableTaintData);
			// Wraps the caller's extensions so they are written first and the taint extensions
			// after them, on the same event.
			final boolean isAllowed = this.baseOperation.checkAccess(payload, new ExtensionContainer()
			{
				@Override
				public void writeTo(final CefEvent event)
				{
					cefExtensions.writeTo(event);
					taintExtensions.writeTo(event);
				}
			});

			// A denial from the base operation becomes PROTECT.
			return isAllowed ? Outcome.ALLOW : Outcome.PROTECT;
		}

		return Outcome.NO_APPLICABLE_TAINT;
	}

	/**
	 * Returns a cached variant of this check operation that has been primed with the given payload. This cache object
	 * can then be used to efficiently make further checks without needing the payload. May return null if the taint is
	 * not applicable.
	 * 
	 * @return the cached check operation, or null if not applicable.
	 */
	public CachedOperatonHandler cacheFor(final P payload)
	{
		// Uses the same applicability test as checkAccess.
		final TaintData[] taintData = TaintBackend.getTaintData(this.taintExtractor.getPrimaryString(payload));
		if (taintData != null && TaintData.hasAnyOfTaintSouces(taintData, this.taintSources))
			return this.baseOperation.cacheFor(payload);

		// Callers must handle null, which means the rule does not apply to this payload.
		return null;
	}

	/**
	 * @return all the taint sources used by this operation handler.
	 */
	public EnumSet<TaintSource> getTaintSources()
	{
		// Returns the field itself rather than a copy, so changes affect this handler.
		return this.taintSources;
	}

	public static interface TaintStringExtractor<PAYLOAD>
	{
		String getPrimaryString(PAYLOAD payload);
	}

	/**
	 * An enumeration about possible outcome types after checking an operation.
	 */
	public enum Outcome
	{
		ALLOW, PROTECT, NO_APPLICABLE_TAINT
	}

	/**
	 * For String payloads the payload itself is the taint string.
	 */
	public static final TaintStringExtractor<String> IDENTITY_EXTRACTOR = new TaintStringExtractor<String>()
	{
		@Override
		public String getPrimaryString(final String payload)
		{
			return payload;
		}
	};
}
