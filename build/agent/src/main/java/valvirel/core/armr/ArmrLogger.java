/*
 * Builds CEF events for the ARMR rule lifecycle (load, unload, link, unlink, execution) and for
 * the engine itself, tagging them with extensions such as "outcome", "reason", "msg" and "act".
 * The logRule* and logEngineEvent methods commit before returning, whereas
 * buildRuleExecutionEvent, syntaxErrorEngineEvent and newEngineEvent return uncommitted events
 * that the caller must commit after adding any further extensions.
 */
package valvirel.core.armr;

import renlera.api.ArmrBoolean;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrRule;

import valvirel.core.env.Environment;
import valvirel.core.env.JarManifestHelper;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefEventType;
import valvirel.core.logging.CefLogUtils;
import valvirel.core.logging.CefSeverity;

/**
 * Simplifies logging of ARMR rule and engine events.
 */
public class ArmrLogger {

    public static final String DEFAULT_APP_VENDOR = "Example Vendor Agent";
    private static final String ARMR_ENGINE_LABEL = "Engine";

    public void logRuleLoad(final ArmrRule rule) {

        // Successful load, unload, link and unlink events are LOW severity with outcome success;
        // the last constructor argument is false everywhere except execution events, which pass
        // isAboveLimit through.
        final CefEvent cefEvent = new CefEvent(rule, CefEventType.LOAD_RULE, CefSeverity.LOW, false);
        outcomeSuccess(cefEvent);

        cefEvent.commit();
    }

    public void logRuleUnload(final ArmrRule rule) {

        final CefEvent cefEvent = new CefEvent(rule, CefEventType.UNLOAD_RULE, CefSeverity.LOW, false);
        outcomeSuccess(cefEvent);

        cefEvent.commit();
    }

    public void logRuleLinkError(final ArmrRule rule, final String reason) {

        final CefEvent cefEvent = new CefEvent(rule, CefEventType.LINK_RULE, CefSeverity.VERY_HIGH, false);
        outcomeFailure(cefEvent);
        cefEvent.addExtension("reason", reason);

        cefEvent.commit();
    }

    public void logRuleLinkFailureActionStacktraceNotAllowed(final ArmrActionableRule rule) {

        // Goes through logRuleLinkError, so it produces a VERY_HIGH failure event with this fixed
        // reason.
        logRuleLinkError(rule, "rule action stacktrace attribute is not allowed");
    }

    public void logRuleLinkSkipped(final ArmrRule rule, final String message) {

        final CefEvent cefEvent = new CefEvent(rule, CefEventType.LINK_RULE, CefSeverity.LOW, false);
        // No "outcome" extension is set here; the reason is the literal "skipped" and the caller's
        // text goes in "msg".
        cefEvent.addExtension("msg", message);
        cefEvent.addExtension("reason", "skipped");

        cefEvent.commit();
    }

    public void logRuleLink(final ArmrRule rule) {

        final CefEvent cefEvent = new CefEvent(rule, CefEventType.LINK_RULE, CefSeverity.LOW, false);
        outcomeSuccess(cefEvent);

        cefEvent.commit();
    }

    public void logRuleUnlinkFailure(final ArmrRule rule, final String message) {

        // The helper returns the event uncommitted, so commit happens here; unlink failures are
        // always VERY_HIGH, while execution failures take the caller's severity.
        newRuleFailureEvent(rule, CefEventType.UNLINK_RULE, message, CefSeverity.VERY_HIGH).commit();
    }

    public void logRuleUnlink(final ArmrRule rule) {

        final CefEvent cefEvent = new CefEvent(rule, CefEventType.UNLINK_RULE, CefSeverity.LOW, false);
        outcomeSuccess(cefEvent);

        cefEvent.commit();
    }

    public void logRuleExecutionFailure(final ArmrRule rule, final String logMessage, final CefSeverity severity) {

        newRuleFailureEvent(rule, CefEventType.EXECUTE_RULE, logMessage, severity).commit();
    }

    public CefEvent buildRuleExecutionEvent(final ArmrActionableRule rule, final String defaultMessage, final boolean isAboveLimit) {

        // The action's severity is rendered as text and parsed by CefSeverity.fromString, so its
        // textual name selects the CEF severity.
        final CefEvent event = new CefEvent(rule, CefEventType.EXECUTE_RULE,
                CefSeverity.fromString(rule.getAction().getSeverity().toString()), isAboveLimit);

        final ArmrAction action = rule.getAction();
        event.addExtension("act", action.getActionType().getName().toString());
        event.addExtension("msg", getRuleMessageOrDefault(action, defaultMessage));

        // A stacktrace is attached only when the action's stacktrace attribute is present and
        // equals "full" ignoring case, whereas HTTP metadata is written for every execution event.
        if (ArmrRuleReader.isStacktraceFull(rule)) {
            CefLogUtils.addStacktrace(event);
        }
        CefLogUtils.writeHttpMetadataExtensions(event);

        return event;
    }

    public static void outcomeSuccess(final CefEvent cefEvent) {

        cefEvent.addExtension("outcome", "success");
    }

    public static void outcomeFailure(final CefEvent cefEvent) {

        cefEvent.addExtension("outcome", "failure");
    }

    private CefEvent newRuleFailureEvent(final ArmrRule rule, final CefEventType event, final String message, final CefSeverity severity) {

        final CefEvent cefEvent = new CefEvent(rule, event, severity, false);
        outcomeFailure(cefEvent);
        cefEvent.addExtension("reason", message);

        return cefEvent;
    }

    private static String getRuleMessageOrDefault(final ArmrAction action, final String defaultMessage) {

        // isEmpty returns an ArmrBoolean compared by identity with ArmrBoolean.TRUE; for example,
        // an empty log message with defaultMessage "blocked" yields "blocked".
        if (action.getLogMessage().isEmpty() == ArmrBoolean.TRUE) {
            return defaultMessage;
        }
        return action.getLogMessage().toString();
    }

    public static CefEvent syntaxErrorEngineEvent(String message, String reason) {
        final CefEvent cefEvent = newEngineEvent(CefEventType.SYNTAX_ERROR, CefSeverity.VERY_HIGH);
        cefEvent.addExtension("msg", message);
        cefEvent.addExtension("reason", reason);
        return cefEvent;
    }

    public void logEngineEvent(final CefEventType event, final CefSeverity cefSeverity, final String message) {

        final CefEvent cefEvent = newEngineEvent(event, cefSeverity);

        cefEvent.addExtension("msg", message);

        cefEvent.commit();
    }

    public static CefEvent newEngineEvent(final CefEventType event, final CefSeverity cefSeverity) {

        // Having no rule, an engine event is identified by the environment's agent label, the jar
        // manifest's implementation version and the fixed "Engine" label.
        return new CefEvent(
                Environment.getEnvironment().getAgentLabel(),
                JarManifestHelper.getImplementationVersion(),
                ARMR_ENGINE_LABEL,
                event,
                cefSeverity
        );
    }
}
