package valvirel.core.armr.filesystem;

import renlera.api.filesystem.ArmrFileSystem;

import valvirel.core.armr.ArmrRuleReader;

/**
 * Static helpers that read the values of filesystem rules.
 */
final class FileArmrRuleReader
{
	private FileArmrRuleReader()
	{
	}

	/**
	 * @return the file path patterns of the rule; none if the rule lists no paths
	 */
	static String[] getFilePaths(final ArmrFileSystem rule)
	{
		return ArmrRuleReader.toStringArray(rule.getPaths());
	}
}
