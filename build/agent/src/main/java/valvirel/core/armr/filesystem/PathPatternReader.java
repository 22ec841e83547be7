package valvirel.core.armr.filesystem;

import renlera.api.core.ArmrActionableRule;

/**
 * Reads the path patterns (file paths, executables) that a rule applies to, for the lookup tree of
 * {@link FilesystemRulesWithAPIProtect}.
 *
 * @param <T> type of the rule
 */
public interface PathPatternReader<T extends ArmrActionableRule>
{
	String[] getPathPatterns(T rule);
}
