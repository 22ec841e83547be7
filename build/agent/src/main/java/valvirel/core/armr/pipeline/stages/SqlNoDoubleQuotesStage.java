/*
 * Validation stage for strings that passes any non-null value without a double quote character,
 * and reports the SQL_NO_DOUBLE_QUOTES matcher name as its description.
 */
package valvirel.core.armr.pipeline.stages;

import renlera.api.http.matchers.ArmrPatternMatcher;

import sylara.unsafe.Inaccessible;

import valvirel.core.armr.pipeline.PipelineAction;
import valvirel.core.armr.pipeline.PipelineStage;

@Inaccessible
public class SqlNoDoubleQuotesStage extends PipelineStage<String> {

    private static final String NOT_ALLOWED_SEQ = "\"";

    public SqlNoDoubleQuotesStage(String targetName, PipelineAction<String> action) {
        super(targetName, action);
    }

    @Override
    public String correct(String data) {
        return "";
    }

    @Override
    public final boolean isValid(String data) {
        // The empty string passes; only null or a '"' anywhere fails.
        return data != null && !data.contains(NOT_ALLOWED_SEQ);
    }

    @Override
    public String getValidationDescription() {
        return ArmrPatternMatcher.SQL_NO_DOUBLE_QUOTES.getName().toString();
    }

}
