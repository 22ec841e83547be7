/*
 * Validation stage for strings that accepts only an exact match with one of the values given at
 * construction, and describes itself by printing that list.
 */
package valvirel.core.armr.pipeline.stages;

import sylara.unsafe.Inaccessible;

import java.util.Arrays;

import valvirel.core.armr.pipeline.PipelineAction;
import valvirel.core.armr.pipeline.PipelineStage;

@Inaccessible
public class OneOfStringsStage extends PipelineStage<String> {

	/**
	 * The caller's array is stored as given, so later changes to it change what isValid accepts.
	 */
	private final String[] allowedValues;

	/**
	 * Note: null strings will be treated as valid.
	 */
	public OneOfStringsStage(String targetName, PipelineAction<String> action, String[] values){
		super(targetName, action);
		this.allowedValues = values;
	}

	@Override
	public final String correct(String data) {
		return "";
	}

	@Override
	public final boolean isValid(String data) {
		if(data == null){
			return true;
		}
		// Comparison is exact and case-sensitive; with {"on", "off"}, "On" fails.
		for (String allowed : allowedValues) {
			if (allowed.equals(data)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String getValidationDescription() {
		// Arrays.toString gives, for example, "OneOf:[on, off]".
		return "OneOf:" + Arrays.toString(allowedValues);
	}

}
