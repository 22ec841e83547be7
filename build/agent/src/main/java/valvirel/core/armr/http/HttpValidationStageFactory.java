/*
 * Turns an HTTP rule's input-validation settings into an ordered array of pipeline stages that all
 * share one action built from the rule's validation type. The built-in matchers are read through a
 * single iterator, and the first matcher decides how the rest are handled. HTTP method matchers
 * collapse into one stage that accepts any of the listed verbs, while each pattern matcher becomes
 * its own dedicated stage. When the rule carries a regex, a regex stage is appended after the
 * built-in stages, so matcher stages always come before the regex stage.
 */
package valvirel.core.armr.http;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.http.ArmrHttp;
import renlera.api.http.matchers.ArmrHttpMethodMatcher;
import renlera.api.http.matchers.ArmrPatternMatcher;
import renlera.java.ArmrPrimitives;

import sylara.unsafe.Inaccessible;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.pipeline.PipelineAction;
import valvirel.core.armr.pipeline.PipelineStage;
import valvirel.core.armr.pipeline.actions.ActionFactory;
import valvirel.core.armr.pipeline.stages.AlphanumericStage;
import valvirel.core.armr.pipeline.stages.AsciiIntegerStage;
import valvirel.core.armr.pipeline.stages.AsciiPositiveIntegerStage;
import valvirel.core.armr.pipeline.stages.AsciiUnsignedIntegerStage;
import valvirel.core.armr.pipeline.stages.HtmlNoDoubleQuotesStage;
import valvirel.core.armr.pipeline.stages.HtmlNoSingleQuotesStage;
import valvirel.core.armr.pipeline.stages.HtmlTextStage;
import valvirel.core.armr.pipeline.stages.HtmlUnquotedAttributeStage;
import valvirel.core.armr.pipeline.stages.OneOfStringsStage;
import valvirel.core.armr.pipeline.stages.RegexStage;
import valvirel.core.armr.pipeline.stages.SqlNoDoubleQuotesStage;
import valvirel.core.armr.pipeline.stages.SqlNoSingleQuotesStage;
import valvirel.core.config.DebugOptions;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;

@Inaccessible
final class HttpValidationStageFactory {

    // ========================================================================
    // CONSTANTS
    // ========================================================================

    private static final boolean IS_DEBUG = DebugOptions.isDebug();

    // ========================================================================
    // PUBLIC API
    // ========================================================================

    static PipelineStage[] createValidationStages(ArmrHttp httpRule, String targetName, ArmrLogger logger) {
        if (IS_DEBUG) VMLog.debug(LogCategory.HTTP_INPUT, "about to create validation stage for " + httpRule);
        // One action instance is shared by every stage built for this target, so all of them act
        // and report the same way on failure.
        final PipelineAction<String> pipelineAction =
                ActionFactory.create(HttpArmrRuleReader.getValidationType(httpRule), httpRule, targetName, logger);
        // The returned list is always a fresh ArrayList, which is why the regex stage can be
        // appended to it.
        final List<PipelineStage> stages =
                createFromBuiltInMatchers(
                        httpRule.getInputValidation().getBuiltInMatchers(), targetName, pipelineAction);
        // hasRegexPattern returns an ArmrBoolean, which is compared by identity with
        // ArmrBoolean.TRUE rather than converted to a Java boolean.
        if (httpRule.getInputValidation().hasRegexPattern() == ArmrBoolean.TRUE) {
            stages.add(
                    new RegexStage(
                            targetName, pipelineAction,
                            httpRule.getInputValidation().getRegexPattern().toString()));
        }
        if (IS_DEBUG) VMLog.debug(LogCategory.HTTP_INPUT, "created validation stages with " + stages.size() + " elements");

        // Yields an empty array when the rule has neither built-in matchers nor a regex pattern.
        return stages.toArray(new PipelineStage[0]);
    }

    // ========================================================================
    // PRIVATE API
    // ========================================================================

    private static List<PipelineStage> createFromBuiltInMatchers(
            ArmrList builtInMatchers, String targetName, PipelineAction<String> action
    ){
        // An empty matcher list yields no stages. An unsupported first matcher is logged and also
        // yields no stages.
        final ArrayList<PipelineStage> stages = new ArrayList<PipelineStage>();
        final ArmrObjectIterator it = builtInMatchers.getObjectIterator();
        List<PipelineStage> results;
        // Only the first matcher's type is inspected, and the chosen helper consumes the rest of
        // the iterator. For example, [GET, POST] method matchers become one stage with
        // ["GET","POST"], while [ALPHANUMERIC, INTEGER] become two stages in that order.
        if (ArmrPrimitives.toJavaBoolean(it.hasNext())) {
            ArmrObject matcher = it.next();
            if (matcher instanceof ArmrHttpMethodMatcher) {
                results = createFromHttpMethodMatcher(it, matcher, targetName, action);
                stages.addAll(results);

            } else if (matcher instanceof ArmrPatternMatcher) {
                results = createFromPatterMatcher(it, matcher, targetName, action);
                stages.addAll(results);
            } else {
                VMLog.error(LogCategory.HTTP_INPUT, "matcher \"" + matcher + "\" unsupported");
            }
        }

        return stages;
    }

    private static List<PipelineStage> createFromPatterMatcher(
            ArmrObjectIterator it, ArmrObject matcher, String targetName, PipelineAction<String> action
    ){
        final ArrayList<PipelineStage> stages = new ArrayList<PipelineStage>();
        // A do-while is used because the first matcher was already taken from the iterator by the
        // caller.
        do {
            // Matchers are compared by identity with the ArmrPatternMatcher constants, one stage
            // per matcher in list order.
            if (matcher == ArmrPatternMatcher.ALPHANUMERIC) {
                stages.add(new AlphanumericStage(targetName, action));
            } else if (matcher == ArmrPatternMatcher.INTEGER) {
                stages.add(new AsciiIntegerStage(targetName, action));
            } else if (matcher == ArmrPatternMatcher.INTEGER_POSITIVE) {
                stages.add(new AsciiPositiveIntegerStage(targetName, action));
            } else if (matcher == ArmrPatternMatcher.INTEGER_UNSIGNED) {
                stages.add(new AsciiUnsignedIntegerStage(targetName, action));
            } else if (matcher == ArmrPatternMatcher.HTML_ATTRIBUTE_UNQUOTED) {
                stages.add(new HtmlUnquotedAttributeStage(targetName, action));
            } else if (matcher == ArmrPatternMatcher.HTML_TEXT) {
                stages.add(new HtmlTextStage(targetName, action));
            } else if (matcher == ArmrPatternMatcher.HTML_NO_SINGLE_QUOTES) {
                stages.add(new HtmlNoSingleQuotesStage(targetName, action));
            } else if (matcher == ArmrPatternMatcher.HTML_NO_DOUBLE_QUOTES) {
                stages.add(new HtmlNoDoubleQuotesStage(targetName, action));
            } else if (matcher == ArmrPatternMatcher.SQL_NO_SINGLE_QUOTES) {
                stages.add(new SqlNoSingleQuotesStage(targetName, action));
            } else if (matcher == ArmrPatternMatcher.SQL_NO_DOUBLE_QUOTES) {
                stages.add(new SqlNoDoubleQuotesStage(targetName, action));
            } else {
                // One unknown pattern discards every stage built so far for this rule, so the rule
                // ends up with no built-in stages.
                VMLog.error(LogCategory.HTTP_INPUT, "ArmrPatternMatcher \"" + matcher + "\" not implemented yet");
                return Collections.emptyList();
            }
        } while (ArmrPrimitives.toJavaBoolean(it.hasNext()) && ((matcher = it.next()) != null));
        return stages;
    }

    private static List<PipelineStage> createFromHttpMethodMatcher(
            ArmrObjectIterator it, ArmrObject matcher, String targetName, PipelineAction<String> action
    ){
        // Unlike the other debug messages here, this one is not gated by IS_DEBUG.
        VMLog.debug(LogCategory.HTTP_INPUT, "creating 'one of' pipeline stage from http method matchers");
        ArrayList<String> verbs = new ArrayList<String>();
        do {
            // In method mode, any non-method matcher is logged and skipped while the remaining
            // verbs are still collected.
            if (!(matcher instanceof ArmrHttpMethodMatcher)) {
                VMLog.error(LogCategory.HTTP_INPUT, "matcher discarded - matchers should all be of type ArmrHttpMethodMatcher");
            } else {
                final ArmrHttpMethodMatcher armrHttpMethodMatcher = (ArmrHttpMethodMatcher) matcher;
                verbs.add(armrHttpMethodMatcher.getName().toString());
            }
        } while (ArmrPrimitives.toJavaBoolean(it.hasNext()) && ((matcher = it.next()) != null));

        // All collected verbs go into one stage. An empty verbs array is possible when every
        // matcher after the first was discarded and the first was too.
        return Collections.<PipelineStage>singletonList(
                new OneOfStringsStage(targetName, action, verbs.toArray(new String[0])));
    }
}
