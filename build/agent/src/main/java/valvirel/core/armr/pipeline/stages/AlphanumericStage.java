package valvirel.core.armr.pipeline.stages;

import renlera.api.http.matchers.ArmrPatternMatcher;

import sylara.unsafe.Inaccessible;

import valvirel.core.armr.pipeline.PipelineAction;
import valvirel.core.armr.pipeline.PipelineStage;

/**
 * Accepts strings made only of ASCII letters and digits. The empty string is valid; null is not.
 */
@Inaccessible
public class AlphanumericStage extends PipelineStage<String> {

	public AlphanumericStage(String targetName, PipelineAction<String> action) {
		super(targetName, action);
	}

	/**
	 * Drops every character that is not an ASCII letter or digit; null becomes the empty string.
	 */
	@Override
	public String correct(String data) {
		if (data == null) {
			return "";
		}
		StringBuilder corrected = new StringBuilder(data.length());
		for (int i = 0; i < data.length(); i++) {
			char c = data.charAt(i);
			if (isAlphanumeric(c)) {
				corrected.append(c);
			}
		}
		return corrected.toString();
	}

	@Override
	public final boolean isValid(String data) {
		if (data == null) {
			return false;
		}
		for (int i = 0; i < data.length(); i++) {
			if (!isAlphanumeric(data.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	private static boolean isAlphanumeric(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
	}

	@Override
	public String getValidationDescription() {
		return ArmrPatternMatcher.ALPHANUMERIC.getName().toString();
	}

}
