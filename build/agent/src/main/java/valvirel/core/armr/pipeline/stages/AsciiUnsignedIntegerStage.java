/*
 * Validation stage for strings that accepts only text which StringUtils.isUnsignedInteger
 * recognizes, and reports the INTEGER_UNSIGNED matcher name as its description.
 */
package valvirel.core.armr.pipeline.stages;

import renlera.api.http.matchers.ArmrPatternMatcher;

import sylara.unsafe.Inaccessible;

import valvirel.core.armr.pipeline.PipelineAction;
import valvirel.core.armr.pipeline.PipelineStage;
import valvirel.core.utils.StringUtils;

@Inaccessible
public class AsciiUnsignedIntegerStage extends PipelineStage<String> {

	public AsciiUnsignedIntegerStage(String targetName, PipelineAction<String> action) {
		super(targetName, action);
	}

	@Override
	public String correct(String data) {
		return "";
	}

	@Override
	public final boolean isValid(String data) {
		// Null fails before the helper is reached, because the && short-circuits.
		return data != null && StringUtils.isUnsignedInteger(data);
	}

	@Override
	public String getValidationDescription() {
		return ArmrPatternMatcher.INTEGER_UNSIGNED.getName().toString();
	}

}
