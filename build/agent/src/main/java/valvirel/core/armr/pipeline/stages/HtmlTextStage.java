/*
 * Validation stage for strings that passes non-null text containing no '<', and reports the
 * HTML_TEXT matcher name as its description.
 */
package valvirel.core.armr.pipeline.stages;

import renlera.api.http.matchers.ArmrPatternMatcher;

import sylara.unsafe.Inaccessible;

import valvirel.core.armr.pipeline.PipelineAction;
import valvirel.core.armr.pipeline.PipelineStage;

@Inaccessible
public class HtmlTextStage extends PipelineStage<String> {

	private static final String NOT_ALLOWED_SEQ = "<";
	

	public HtmlTextStage(String targetName, PipelineAction<String> action) {
		super(targetName, action);
	}

	@Override
	public String correct(String data) {
		return "";
	}

	@Override
	public final boolean isValid(String data) {
		// Only '<' is tested, so '>' and '&' pass; "a > b" is valid while "a < b" is not.
		return data != null && !data.contains(NOT_ALLOWED_SEQ);
	}

	@Override
	public String getValidationDescription() {
		return ArmrPatternMatcher.HTML_TEXT.getName().toString();
	}

}
