/*
 * Deserialization hardening rule that reports a denied operation as an IOException and writes CEF
 * events about deserialization limits and method calls. The byte and invocation limits are read
 * from DeserialAccessController once, when the class initializes, and are kept as strings for the
 * event fields. Each log method does nothing while shouldLog is off.
 */
package valvirel.core.jaf.deserial;

import renlera.api.core.ArmrActionableRule;

import sylara.unsafe.Inaccessible;

import java.io.IOException;

import valvirel.core.jaf.Action;
import valvirel.core.jaf.BaseRule;
import valvirel.core.logging.CefEvent;
import valvirel.core.utils.UnsafeUtils;

@Inaccessible
public class DeserialRule extends BaseRule {

    private static final String JAVA_IO_OBJECT_INPUT_STREAM_SYMBOL      = "java.io.ObjectInputStream.read()";

    /**
     * This is computed once at class initialization, so every logged event carries the limit that
     * was read at that time.
     */
    private static final String MAX_INVOCATIONS_LIMIT = Integer.toString(DeserialAccessController.getMaxInvocationsLimit());

    private static final String MAX_BYTES_LIMIT = Long.toString(DeserialAccessController.getMaxBytesLimit());

    public DeserialRule(String newParameter, Action newAction, ArmrActionableRule rule) {
        super(newParameter, newAction, rule);
    }

    /** Throws an IOException when the rule does not allow the operation */
    @Override
    public boolean isAllowed() {
        // A denial is signalled through the IOException passed to UnsafeUtils.throwException
        // rather than through the return value. The return value is true on the allowed path.
        if (!super.isAllowed()) {
            UnsafeUtils.throwException(new IOException());
        }

        return true;
    }

    void logMaxBytesReadEvent(long bytesRead) {
        if (!shouldLog) {
            return;
        }

        // The fixed ObjectInputStream read symbol serves both as the event symbol and as its
        // methodName. The bytes actually read are logged next to the configured byte limit.
        CefEvent event = makeCefEvent(JAVA_IO_OBJECT_INPUT_STREAM_SYMBOL);
        event.addExtension("bytesLimit", MAX_BYTES_LIMIT);
        event.addExtension("methodName", JAVA_IO_OBJECT_INPUT_STREAM_SYMBOL);
        event.addExtension("bytesRead", Long.toString(bytesRead));
        event.commit();
    }

    void logInvocationsLimitEvent(String methodName) {
        if (!shouldLog) {
            return;
        }

        // The event is identified by the method that went over the call count. It is tagged with a
        // CWE-400 reason and the configured invocation limit.
        CefEvent event = makeCefEvent(methodName);
        event.addExtension("reason", "CWE-400: Uncontrolled CPU consumption via API abuse");
        event.addExtension("limit", MAX_INVOCATIONS_LIMIT);
        event.addExtension("methodName", methodName);
        event.commit();
    }

    void logMethodInvocationEvent(String methodName) {
        if (!shouldLog) {
            return;
        }

        CefEvent event = makeCefEvent(methodName);
        event.addExtension("methodName", methodName);
        event.commit();
    }
}
