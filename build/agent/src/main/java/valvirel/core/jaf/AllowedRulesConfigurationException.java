/*
 * A subtype of InvalidRulesConfigurationException that carries only a message.
 */
package valvirel.core.jaf;

public class AllowedRulesConfigurationException extends InvalidRulesConfigurationException
{
	public AllowedRulesConfigurationException(final String message)
	{
		super(message);
	}
}
