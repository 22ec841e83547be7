package valvirel.core.config;

/**
 * Tells the agent core which server the agent reports to. The agent works with the web portal
 * when the portal's access or secret key is set, and with a management console otherwise (the
 * same choice that the start-up's controller daemon makes).
 */
public final class ControllerModeChecker
{
	private ControllerModeChecker()
	{
	}

	/**
	 * @return true when the agent talks to the web portal, false for a management console
	 */
	public static boolean isPortal()
	{
		return Flag.isSpecifiedByUser(UserOptions.AWS_ACCESS_KEY)
			|| Flag.isSpecifiedByUser(UserOptions.AWS_SECRET_KEY);
	}
}
