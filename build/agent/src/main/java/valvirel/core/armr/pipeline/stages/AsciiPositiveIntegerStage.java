/*
 * Validation stage for strings that must be signed-integer text with no minus sign anywhere. Its
 * correct method rebuilds the input one character at a time into a string made only of digits.
 */
package valvirel.core.armr.pipeline.stages;

import renlera.api.http.matchers.ArmrPatternMatcher;

import sylara.unsafe.Inaccessible;

import valvirel.core.armr.pipeline.PipelineAction;
import valvirel.core.armr.pipeline.PipelineStage;
import valvirel.core.utils.StringUtils;

@Inaccessible
public class AsciiPositiveIntegerStage extends PipelineStage<String> {

    public AsciiPositiveIntegerStage(String targetName, PipelineAction<String> action){
        super(targetName, action);
    }

    @Override
    public String correct(String data) {
        if (data == null) {
            return null;
        }
        // Each '+' and '-' is dropped and every other non-digit becomes '0', so "+1a-2" gives
        // "102". Character.isDigit also passes Unicode digits outside 0-9.
        int length = data.length();
        StringBuilder resultBuilder = new StringBuilder(length);

        for (int i = 0; i < length; ++i) {
            char ch = data.charAt(i);
            if (ch == '+' || ch == '-') {
                continue;
            }
            if (Character.isDigit(ch)) {
                resultBuilder.append(ch);
            } else {
                resultBuilder.append('0');
            }
        }
        return resultBuilder.toString();
    }

    @Override
    public final boolean isValid(String data) {
        if (data == null) {
            return false;
        }
        if (!StringUtils.isSignedInteger(data)) {
            return false;
        }
        // Once the integer check passes, any '-' rejects the value; '+' is not tested here.
        return !data.contains("-");
    }

    @Override
    public String getValidationDescription() {
        return ArmrPatternMatcher.INTEGER_POSITIVE.getName().toString();
    }

}
