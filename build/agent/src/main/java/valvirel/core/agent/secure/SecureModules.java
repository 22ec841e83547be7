/*
 * Holds one on/off switch per agent module, all on by default. The static initializer can turn
 * switches off from the comma-separated oceanic.DisableModules flag before any caller reads them.
 * SecureAgentEnvironment consults isEnabled to decide which consumers and trampolines to install.
 */
package valvirel.core.agent.secure;

import valvirel.core.Messages;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.Flag;
import valvirel.core.config.FlagValueType;
import valvirel.core.config.OptionsTableBuffer;

public enum SecureModules
{
	TAINT,
	FILE,
	DESERIAL,
	DNS,
	REFLECT,
	SERVLET,
	SQL,
	NETWORK,
	METHOD_HOOKS,
	INVOKE_HOOKS,
	LATEST_USER_DEFINED_LOADER_HOOKS,
	LOAD_CLASS_HOOKS,
	PATCHING_HOOKS,
	UNCATCHABLETHROWABLE_HOOKS,
	SPRING_BOOT_APIPROTECT,
	;

	static {
		// The value is upper-cased so names match case-insensitively; a null or empty value leaves
		// every module enabled and logs no table.
		String disabledModules = Flag.getValue("oceanic.DisableModules");
		if (disabledModules != null && disabledModules.length() > 0)
		{
			configure(disabledModules.toUpperCase());
		}
	}

	private static void configure(String disabledModules)
	{
		// Items are not trimmed. "taint, file" becomes "TAINT" and " FILE", so the second item
		// fails valueOf and only logs a warning. "ALL" turns off every module.
		String[] disabled = disabledModules.split(",");

		for (String item : disabled)
		{
			if (item.equals("ALL"))
			{
				for (SecureModules type : SecureModules.values())
				{
					type.enabled = false;
				}
			}
			else
			{
				try
				{
					SecureModules type = SecureModules.valueOf(item);
					type.enabled = false;
				}
				catch (IllegalArgumentException e)
				{
					ConsoleLogger.warning(Messages.invalidModule(item));
				}
			}
		}

		// The settings table is logged only when the flag was non-empty.
		showSettings();
	}

	private static final void showSettings()
	{
		OptionsTableBuffer table = new OptionsTableBuffer("oceanic.DisableModules Flags");
		for (SecureModules type : SecureModules.values())
		{
			// Each row is named after the lower-cased constant, e.g. "taint", and shows its
			// current enabled value.
			String flagName = type.toString().toLowerCase();
			String flagValue = String.valueOf(type.enabled);
			table.addOptionTableInfo(FlagValueType.BOOLEAN, flagName, flagValue, "trampolines,hooks");
		}
		table.logInfo();
	}


	private boolean enabled = true;

	/**
	 * TAINT reports false while SecureAgentEnvironment's workaround flag is true, even if the flag
	 * left it enabled.
	 */
	public boolean isEnabled() {
		if (this == TAINT && SecureAgentEnvironment.ENABLE_RENSERVER_TEMP_WORKAROUND){
			return false;
		}
		return this.enabled;
	  }
}
