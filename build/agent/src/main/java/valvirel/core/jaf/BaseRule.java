/*
 * Holds the state shared by runtime rules: the configured parameter, the Action, the source ARMR
 * rule and a logging flag. It turns rule matches into CEF events, and a per-rule limiter marks
 * events once they pass a limit. The allow/deny answer comes from the Action. Equality and hashing
 * use the ARMR rule, the parameter and the action together.
 */
package valvirel.core.jaf;

import renlera.api.core.ArmrActionableRule;
import renlera.api.filesystem.ArmrFileSystem;
import renlera.api.http.ArmrHttp;
import renlera.api.http.ArmrHttpFeaturePattern;
import renlera.api.library.ArmrLibrary;
import renlera.api.process.ArmrProcess;

import sylara.unsafe.Inaccessible;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefEventLimiter;
import valvirel.core.logging.CefEventType;
import valvirel.core.logging.CefSeverity;
import valvirel.core.utils.ObjectsUtils;

/**
 * Base class of runtime security rules.
 */
@Inaccessible
public abstract class BaseRule implements Rule
{
	private static final ArmrLogger ARMR_LOGGER = new ArmrLogger();
	/**
	 * Each rule instance gets its own limiter, so the event limits are tracked per rule.
	 */
	private final CefEventLimiter cefEventLimiter = CefEventLimiter.makeInstance(ARMR_LOGGER, this);
	protected final String parameter;
	private final Action action;
	/**
	 * Not final because ArmrRuleToLegacyRule clears it on XSS exclusion allow rules after
	 * construction; its initial value comes from the ARMR rule.
	 */
	protected boolean shouldLog;
	private final String armrRuleName;
	private final ArmrActionableRule armrActionableRule;

	protected BaseRule(final String configuredParameter, final Action action, final ArmrActionableRule armrRule)
	{
		this.parameter = configuredParameter;
		this.action = action;
		// armrRule must be non-null, because its name is read here.
		this.armrRuleName = armrRule.getRuleName().toString();
		this.armrActionableRule = armrRule;
		this.shouldLog = ArmrRuleReader.shouldLog(this.armrActionableRule);
	}

	protected String getArmrRuleName()
	{
		return this.armrRuleName;
	}

	@Override
	public boolean isAllowed()
	{
		// ALLOW and DETECT return true, while DENY and PROTECT return false.
		return this.action.isAllowed();
	}

	public static String getCefLogMessage(final Action action, final String failingCondition)
	{
		// Action DENY with condition "../a" gives "DENY [../a]".
		return String.format("%s [%s]", action, failingCondition);
	}


	@Override
	public String getParameter()
	{
		return parameter;
	}


	@Override
	public Action getAction()
	{
		return action;
	}

	public ArmrActionableRule getArmrActionableRule()
	{
		return this.armrActionableRule;
	}

	protected final CefEvent makeCefEvent(final String failingCondition)
	{
		// The limiter's current state is passed into the event. File-system, library and process
		// rules also record the condition as "path", and HTTP XSS rules record it as "payload".
		final CefEvent event = ARMR_LOGGER.buildRuleExecutionEvent(this.armrActionableRule,
				getCefLogMessage(this.action, failingCondition), this.cefEventLimiter.isAboveLimit());

		if (this.armrActionableRule instanceof ArmrFileSystem
				|| this.armrActionableRule instanceof ArmrLibrary
				|| this.armrActionableRule instanceof ArmrProcess)
		{
			event.addExtension("path", failingCondition);
		}
		if (this.armrActionableRule instanceof ArmrHttp
				&& ArmrHttpFeaturePattern.XSS.equals(((ArmrHttp) this.armrActionableRule).getSecurityFeature()))
		{
			event.addExtension("payload", failingCondition);
		}

		return event;
	}


	@Override
	public void logEvent(final String failingCondition)
	{
		// Only match events honour the flag; logRuleLifecycleEvent always commits.
		if (!this.shouldLog)
		{
			// logging is disabled for this rule
			return;
		}

		final CefEvent event = makeCefEvent(failingCondition);
		event.commit();
	}

	@Override
	public void logRuleLifecycleEvent(final CefEventType cefEventType)
	{
		// Lifecycle events are always committed with LOW severity and a success outcome.
		final CefEvent event = new CefEvent(this.armrActionableRule, cefEventType, CefSeverity.LOW, false);
		ArmrLogger.outcomeSuccess(event);
		event.commit();
	}


	@Override
	public String toString()
	{
		return new StringBuilder(60).append("Parameter[").append(parameter).append("] Action[").append(action)
				.append("]").toString();
	}


	@Override
	public boolean equals(final Object other)
	{
		if (this == other)
		{
			return true;
		}
		if (!(other instanceof BaseRule))
		{
			return false;
		}

		final BaseRule otherRule = (BaseRule) other;
		// The rule name, logging flag and limiter are not compared, so two rules of different
		// subclasses with equal ARMR rule, parameter and action are equal. hashCode uses the same
		// three fields, which keeps it consistent with equals.
		return ObjectsUtils.equals(this.armrActionableRule, otherRule.armrActionableRule)
				&& ObjectsUtils.equals(this.parameter, otherRule.parameter)
				&& ObjectsUtils.equals(this.action, otherRule.action);
	}


	@Override
	public int hashCode()
	{
		return ObjectsUtils.hash(this.armrActionableRule, this.parameter, this.action);
	}
}
