/*
 * Path-traversal rule whose parameter, parsed by TaintedRuleParameterParser as a single value,
 * gives the traversal type that PathTraversalRuleSet uses as its key. The taint sources that
 * PathTraversalBackend reads come from the TaintedRule superclass.
 */
package valvirel.core.jaf.path;

import renlera.api.core.ArmrActionableRule;

import sylara.unsafe.Inaccessible;

import valvirel.core.jaf.Action;
import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.ParameterType;
import valvirel.core.jaf.TaintedRule;
import valvirel.core.jaf.TaintedRuleParameterParser;

@Inaccessible
public class PathTraversalRule extends TaintedRule {

    private final String traversalType;

    public PathTraversalRule(String newParameter, Action newAction, ArmrActionableRule rule) throws InvalidRuleException {
        super(newParameter, newAction, rule);

        // This parses the parameter field set by the superclass constructor, so it must follow the
        // super call.
        TaintedRuleParameterParser parser = new TaintedRuleParameterParser(parameter);
        traversalType = parser.getValue(ParameterType.SINGLE_VALUE);
    }

    /**
     * @return Traversal type portion of the rule parameter
     * (i.e. one of {absolute, relative})
     */
    String getTraversalType() {
        return traversalType;
    }
}
