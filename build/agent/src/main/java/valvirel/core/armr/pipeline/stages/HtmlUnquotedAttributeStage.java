/*
 * Validation stage for strings that accepts a non-blank value containing none of the listed
 * whitespace, quote, backtick, equals or angle-bracket characters, and reports the
 * HTML_ATTRIBUTE_UNQUOTED matcher name as its description.
 */
package valvirel.core.armr.pipeline.stages;

import renlera.api.http.matchers.ArmrPatternMatcher;

import sylara.unsafe.Inaccessible;

import valvirel.core.armr.pipeline.PipelineAction;
import valvirel.core.armr.pipeline.PipelineStage;

@Inaccessible
public class HtmlUnquotedAttributeStage extends PipelineStage<String> {

    /**
     * Each entry is one character, tested with contains, so its position in the value makes no
     * difference.
     */
    private static final String[] NOT_ALLOWED_SEQS = new String[]{
            "\r", "\f", "\n", "\t", " ",
            "\r", "\f", "\n", "\t",
            "\"", "'",
            "`", "=", "<", ">"
    };

    public HtmlUnquotedAttributeStage(String targetName, PipelineAction<String> action) {
        super(targetName, action);
    }

    @Override
    public String correct(String data) {
        return "";
    }

    @Override
    public final boolean isValid(String data) {
        // trim removes characters up to U+0020 from both ends, so "" and "   " fail here before
        // the list is scanned.
        if (data == null || data.trim().length() == 0) {
            return false;
        }
        // The first listed character found ends the scan; "a=b" fails on "=".
        for (String notAllowed : NOT_ALLOWED_SEQS) {
            if (data.contains(notAllowed)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String getValidationDescription() {
        return ArmrPatternMatcher.HTML_ATTRIBUTE_UNQUOTED.getName().toString();
    }

}
