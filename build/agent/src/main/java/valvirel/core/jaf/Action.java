/*
 * Defines the possible outcomes of a runtime rule; DENY and PROTECT block, ALLOW and DETECT let
 * execution continue, and ARMR rule actions map onto these values.
 */
package valvirel.core.jaf;

import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrActionType;

import sylara.unsafe.Inaccessible;

/**
 * Security decisions taken by runtime rules.
 */
@Inaccessible
public enum Action
{
	DENY(false), PROTECT(false), ALLOW(true), DETECT(true);

	private final boolean isAllowed;

	Action(final boolean allowed)
	{
		this.isAllowed = allowed;
	}

	public boolean isAllowed()
	{
		return this.isAllowed;
	}

	/**
	 * ARMR PROTECT becomes DENY, so no ARMR action type produces PROTECT. Any type other than
	 * PROTECT, ALLOW or DETECT throws IllegalArgumentException.
	 */
	public static Action fromArmrAction(final ArmrAction armrAction)
	{
		final ArmrActionType armrActionType = armrAction.getActionType();
		switch (armrActionType)
		{
			case PROTECT:
				return DENY;
			case ALLOW:
				return ALLOW;
			case DETECT:
				return DETECT;
			default:
				throw new IllegalArgumentException("Unsupported ArmrActionType " + armrActionType.toString());
		}
	}
}
