package valvirel.core.armr.http;

import renlera.api.http.ArmrHttp;

import sylara.unsafe.Inaccessible;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.pipeline.PipelineStage;

/**
 * Creates InputValidationTargets from an HTTP ARMR rule.
 */
@Inaccessible
final class HttpInputValidationTargetFactory {
	/**
	 * Creates InputValidationTargets from an HTTP ARMR rule
	 * @param httpRule the httpRule with the input validation configuration
	 * @param logger the logger
	 * @return an array of InputValidationTargets according to the httpRule
	 */
	@SuppressWarnings({"ConstantConditions"})
	static InputValidationTarget[] createTargets(ArmrHttp httpRule, ArmrLogger logger) {
		String[] targetNames = HttpArmrRuleReader.getTargetNames(httpRule);

		if(targetNames == null || targetNames.length == 0) { // in case all targets should be validated, so in case when a targetName which should be
			// assigned to each stage, doesn't exist
			String validationType = HttpArmrRuleReader.getValidationType(httpRule).toString();
			targetNames = new String[] {validationType};
		}

		String[] uris = HttpArmrRuleReader.getUris(httpRule);
		// One target per path and name pair, filled path by path. For example, 2 paths and 3 names
		// give 6 targets.
		int totalValidationTargets = uris.length * targetNames.length;
		InputValidationTarget[] validationTargets = new InputValidationTarget[totalValidationTargets];
		int i = 0;

		for(String uri : uris) {
			// A null path or name discards every target built so far. The empty array then makes
			// addRule return false.
			if(uri == null) {
				logger.logRuleLinkError(httpRule, "Unable to add ARMR Http rule, 'path' can not be null");
				return InputValidationTarget.EMPTY_ARRAY;
			}

			for(String targetName : targetNames) {
				if(targetName == null) {
					logger.logRuleLinkError(httpRule, "Unable to add ARMR Http rule, 'targetName' can not be null");
					return InputValidationTarget.EMPTY_ARRAY;
				}

				PipelineStage[] stages = HttpValidationStageFactory.createValidationStages(httpRule, targetName, logger);
				validationTargets[i++] = createTarget(uri, targetName, stages);
			}
		}

		return validationTargets;
	}

	private static InputValidationTarget createTarget(String uri, String name, PipelineStage[] stages) {
		InputValidationTarget target = new InputValidationTarget(uri, name);
		target.addValidationStages(stages);

		return target;
	}
}
