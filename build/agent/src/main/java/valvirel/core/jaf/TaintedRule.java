/*
 * Base for rules that carry a set of taint sources parsed from the rule parameter. The constructor
 * turns the parameter's source list into TaintSource values and rejects unknown names and repeats.
 * RuleSet reads getTaintSources to enable or disable tainting when a ruleset is activated or
 * deactivated. logEvent adds the taint data to the rule's CEF event.
 */
package valvirel.core.jaf;

import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.core.ArmrActionableRule;

import sylara.unsafe.Inaccessible;

import java.util.EnumSet;
import java.util.List;

import valvirel.core.armr.ArmrTaintedRuleStorage;
import valvirel.core.logging.CefEvent;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintSource;

/**
 * Rules that act upon taint data extend this class.
 */
@Inaccessible
public abstract class TaintedRule extends BaseRule {
    private final EnumSet<TaintSource> taintSources;

    public TaintedRule(
            final String configuredParameter,
            Action action,
            ArmrActionableRule armrRule) throws InvalidRuleException {
        super(configuredParameter, action, armrRule);

        // Uses the inherited parameter field, so it has to run after the super call.
        this.taintSources = makeSourcesFromParameter(parameter);
    }

    /* One TaintedRule can have several valid sources, e.g. HTTP, database or deserialization.
     * When the parameter names no source, the default sources are used.
     */
    public EnumSet<TaintSource> getTaintSources() {
        return taintSources;
    }

    private static EnumSet<TaintSource> makeSourcesFromParameter(String parameter) throws InvalidRuleException {
        TaintedRuleParameterParser parser = new TaintedRuleParameterParser(parameter);
        List<String> parameterSources = null;
        try {
            parameterSources = parser.getList(ParameterType.TAINT_SOURCE);
        } catch (TaintedRuleParameterParser.MalformedDataException e) {
            throw new InvalidRuleParameterException(parameter, e);
        }

        final EnumSet<TaintSource> sources = EnumSet.noneOf(TaintSource.class);
        for (String source : parameterSources) {
            EnumSet<TaintSource> newSources = createTaintSources(source);
            // Example: for "http" listed twice, the second call returns SERVLET, HTTP_SERVLET and
            // HTTP_COOKIE, all already present, so the rule is rejected.
            if (sources.containsAll(newSources)) {
                throw new InvalidRuleException(
                        "invalid rule parameter: taint source " + source + " was defined more than once");
            }
            sources.addAll(newSources);
        }

        // An empty source list falls back to DEFAULT_SOURCES.
        return sources.isEmpty() ? TaintSource.DEFAULT_SOURCES : sources;
    }

    public static EnumSet<TaintSource> createTaintSources(String source) throws InvalidRuleException {
        // Names are matched with case-sensitive equals against the ARMR constants. HTTP expands to
        // three sources and deserialization to two.
        if (ArmrGeneralConstants.HTTP_KEY.toString().equals(source)) {
            return EnumSet.of(TaintSource.SERVLET, TaintSource.HTTP_SERVLET, TaintSource.HTTP_COOKIE);
        } else if (ArmrGeneralConstants.DATABASE_KEY.toString().equals(source)) {
            return EnumSet.of(TaintSource.DATABASE);
        } else if (ArmrGeneralConstants.DESERIALIZATION_KEY.toString().equals(source)) {
            return EnumSet.of(TaintSource.JAVA_DESERIALIZATION, TaintSource.XML_DESERIALIZATION);
        } else {
            throw new InvalidRuleException("invalid source: " + source + " specified for rule parameter");
        }
    }

    public final void logEvent(String failingCondition, TaintData[] taintData) {
        // shouldLog is inherited; when it is false, no CEF event is built.
        if (!shouldLog) {
            return;
        }

        final CefEvent event = makeCefEvent(failingCondition);
        ArmrTaintedRuleStorage.buildExtensionsFrom(taintData).writeTo(event);
        event.commit();
    }
}
