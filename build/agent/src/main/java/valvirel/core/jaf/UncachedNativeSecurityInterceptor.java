/*
 * Checks srcPath against the LIBRARY rule storage from ArmrRules; when no such storage is
 * registered, every path is allowed.
 */
package valvirel.core.jaf;

import renlera.api.core.ArmrRuleType;

import valvirel.core.armr.ArmrRules;
import valvirel.core.armr.library.LibraryRuleStorage;

public abstract class UncachedNativeSecurityInterceptor {

	public static boolean isAllowed(final String srcPath) {
		final LibraryRuleStorage ruleStorage = (LibraryRuleStorage)ArmrRules.getRulesFor(ArmrRuleType.LIBRARY);
		if(ruleStorage == null) {
			return true;
		}

		return ruleStorage.checkAccess(srcPath);
	}

}
