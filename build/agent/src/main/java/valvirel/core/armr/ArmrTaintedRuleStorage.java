package valvirel.core.armr;

import renlera.api.ArmrBoolean;
import renlera.api.core.ArmrActionableRule;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;

import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefEventLimits;
import valvirel.core.logging.CefLogUtils;
import valvirel.core.logging.ExtensionContainer;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintDescription;
import valvirel.core.tainting.TaintSource;
import valvirel.core.utils.StringUtils;

/**
 * Abstract base class for rule storages that support tainting by untrusted input data.<br>
 * T - generic type parameter - type of rule kept in storage
 */
public abstract class ArmrTaintedRuleStorage<T extends ArmrActionableRule> extends ArmrBoundedRuleStorage<T> {

    protected final EnumSet<TaintSource> configuredTaintSources = EnumSet.noneOf(TaintSource.class);

    protected ArmrTaintedRuleStorage(ArmrLogger logger) {
        super(logger);
    }

    /**
     * Logs the rule execution event with associated CEF extensions and provided taint data,
     * unless the rule's action disables logging
     *
     * @param rule rule that triggers the event
     * @param failingCondition a human readable failing condition
     * @param cefExtensions additional CEF extensions specific to the log event source
     * @param taintData array of taint data written as additional extensions
     */
    public final void logEvent(T rule, String failingCondition, ExtensionContainer cefExtensions, TaintData[] taintData) {
        // Only an explicit FALSE suppresses logging; any other value logs the event.
        if (rule.getAction().shouldLog() == ArmrBoolean.FALSE) {
            return;
        }

        CefEvent event = logger.buildRuleExecutionEvent(rule, failingCondition, CefEventLimits.isAboveLimit(rule));
        // Source extensions are written before taint extensions, so a taint extension that clashes
        // with one of them is renamed instead of overwriting it.
        cefExtensions.writeTo(event);
        buildExtensionsFrom(taintData).writeTo(event);
        event.commit();
    }

    private static void addExtensionToMap(HashMap<String, LinkedHashSet<String>> extensions,
            String extension, String value) {
        // Null values are dropped. The set removes duplicate values and keeps them in first-seen
        // order.
        if (value == null) {
            return;
        }
        LinkedHashSet<String> values = extensions.get(extension);

        if (values == null) {
            values = new LinkedHashSet<String>(1);
            extensions.put(extension, values);
        }
        values.add(value);
    }

    public static ExtensionContainer buildExtensionsFrom(TaintData[] taintData) {
        if (taintData == null || taintData.length == 0) {
            return ExtensionContainer.EMPTY;
        }

        final HashMap<String, LinkedHashSet<String>> cefExtensions = new HashMap<String, LinkedHashSet<String>>();

        for (TaintData nextData : taintData) {
            // Null entries are skipped; if every entry is null, the container writes nothing.
            if (nextData == null) {
                continue;
            }
            addExtensionToMap(cefExtensions, "taintSource", nextData.source.name());
            TaintDescription taintDescription = nextData.taintDescription;
            for (String extensionName : taintDescription.getExtensions().keySet()) {
                addExtensionToMap(cefExtensions, extensionName,
                        taintDescription.getExtensions().get(extensionName));
            }
        }

        return new ExtensionContainer() {
            @Override
            public void writeTo(CefEvent event) {
                for (String extensionName : cefExtensions.keySet()) {
                    // Encoding works on a copy, so the map stays unchanged and writeTo can run
                    // more than once. Values for one name are joined with commas, e.g. "a", "b",
                    // "a" becomes "a,b".
                    ArrayList<String> extensionValues = new ArrayList<String>(cefExtensions.get(extensionName));
                    for (int i = 0; i < extensionValues.size(); ++i) {
                        extensionValues.set(i, CefLogUtils.encodeSpecialCharacters(extensionValues.get(i)));
                    }
                    String extensionValue = StringUtils.join(extensionValues, ",");
                    // an existing extension with a different value is kept; the taint one gets a "taintData" prefix
                    if (event.getExtensions().containsKey(extensionName)
                            && !event.getExtensions().get(extensionName).equals(extensionValue)) {
                        // For example, a clashing "taintSource" is written as
                        // "taintDataTaintSource". The name must be non-empty here, or setCharAt
                        // throws.
                        StringBuilder b = new StringBuilder(extensionName);
                        b.setCharAt(0, Character.toUpperCase(b.charAt(0)));
                        extensionName = b.insert(0, "taintData").toString();
                    }
                    event.addExtension(extensionName, extensionValue);
                }
            }
        };
    }
}
