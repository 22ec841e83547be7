/*
 * Validation stage for strings that rejects null and any value holding a single quote, and names
 * the HTML_NO_SINGLE_QUOTES matcher as its description. The correct method turns a failing value
 * into one that passes isValid by entity-encoding every quote.
 */
package valvirel.core.armr.pipeline.stages;

import renlera.api.http.matchers.ArmrPatternMatcher;

import sylara.unsafe.Inaccessible;

import valvirel.core.armr.pipeline.PipelineAction;
import valvirel.core.armr.pipeline.PipelineStage;

@Inaccessible
public class HtmlNoSingleQuotesStage extends PipelineStage<String> {

	private static final String NOT_ALLOWED_SEQ = "'";
	/**
	 * The replacement holds no single quote, so a corrected value always passes isValid.
	 */
	private static final String SAFE_SEQ = "&#39;";

	public HtmlNoSingleQuotesStage(String targetName, PipelineAction<String> action) {
		super(targetName, action);
	}

	@Override
	public String correct(String data) {
		if (data == null) {
			return null;
		}
		// Replaces each single quote with its HTML entity, so it's becomes it&#39;s. Null stays null.
		return data.replace(NOT_ALLOWED_SEQ, SAFE_SEQ);
	}

	@Override
	public final boolean isValid(String data) {
		// Empty input is valid; only null or a quote anywhere fails.
		return data != null && !data.contains(NOT_ALLOWED_SEQ);
	}

	@Override
	public String getValidationDescription() {
		return ArmrPatternMatcher.HTML_NO_SINGLE_QUOTES.getName().toString();
	}

}
