/*
 * Validation stage for strings that accepts only text which StringUtils.isSignedInteger
 * recognizes, and reports the INTEGER matcher name as its description.
 */
package valvirel.core.armr.pipeline.stages;

import renlera.api.http.matchers.ArmrPatternMatcher;

import sylara.unsafe.Inaccessible;

import valvirel.core.armr.pipeline.PipelineAction;
import valvirel.core.armr.pipeline.PipelineStage;
import valvirel.core.utils.StringUtils;

@Inaccessible
public class AsciiIntegerStage extends PipelineStage<String> {

	public AsciiIntegerStage(String targetName, PipelineAction<String> action) {
		super(targetName, action);
	}

	@Override
	public String correct(String data) {
		return "";
	}

	@Override
	public final boolean isValid(String data) {
		// Null is rejected before the integer check, so the helper is never called with null.
		return data != null && StringUtils.isSignedInteger(data);
	}

	@Override
	public String getValidationDescription(){
		return ArmrPatternMatcher.INTEGER.getName().toString();
	}

}
