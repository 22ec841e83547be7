/*
 * Validation stage for strings that accepts values fully matching a regular expression compiled
 * once in the constructor, and describes itself by that pattern.
 */
package valvirel.core.armr.pipeline.stages;

import sylara.unsafe.Inaccessible;

import java.util.regex.Pattern;

import valvirel.core.armr.pipeline.PipelineAction;
import valvirel.core.armr.pipeline.PipelineStage;

@Inaccessible
public class RegexStage extends PipelineStage<String> {

    private final Pattern pattern;

    public RegexStage(String targetName, PipelineAction<String> action, String regex) {
        super(targetName, action);
        // An invalid expression throws PatternSyntaxException here, so a bad regex fails
        // construction, not validation.
        this.pattern = Pattern.compile(regex);
    }

    @Override
    public final String correct(String data) {
        return "";
    }

    @Override
    public final boolean isValid(String data) {
        // matches needs the whole string to match: pattern "a+" accepts "aaa" but not "aab".
        return data != null && pattern.matcher(data).matches();
    }

    @Override
    public String getValidationDescription() {
        return "Regex:" + pattern.pattern();
    }

}
