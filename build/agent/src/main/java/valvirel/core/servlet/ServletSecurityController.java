/*
 * Applies a matched rule's action to the HTTP response of the current servlet event. An action
 * carrying an HTTP_RESPONSE target and NEW_RESPONSE attribute sends an error status read from the
 * rule's config. An action of any other type closes the response output to cut off the client.
 * I/O, illegal-state and other failures are logged, not thrown, so the caller carries on.
 */
package valvirel.core.servlet;

import renlera.api.ArmrNamedValue;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.core.ArmrActionAttribute;
import renlera.api.core.ArmrActionTarget;
import renlera.api.core.ArmrActionWithAttribute;
import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrObjectIterator;
import renlera.java.ArmrPrimitives;

import java.io.IOException;
import java.io.OutputStream;

import valvirel.core.access.ServletResponseAccess;
import valvirel.core.access.WriterAccess;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;

public class ServletSecurityController {
    public static void applyAction(ArmrActionableRule rule) {
        ThreadEvent event = ServletServiceEvent.getCurrentEvent();
        Object response = ServletServiceEvent.getCurrentServletResponse(event);

        //cannot block a request at this point
        if (response == null || rule == null) {
            return;
        }

        try {
            // An attribute action with a different target or attribute does nothing; only actions
            // without an attribute lead to a disconnect.
            if (rule.getAction() instanceof ArmrActionWithAttribute) {
                ArmrActionWithAttribute actionWithAttribute = (ArmrActionWithAttribute) rule.getAction();
                if (actionWithAttribute.getTarget() == ArmrActionTarget.HTTP_RESPONSE &&
                        actionWithAttribute.getAttribute() == ArmrActionAttribute.NEW_RESPONSE) {
                    sendHttpError(response, actionWithAttribute, "Access denied to the resource");
                }
            } else
                disconnect(response);

        } catch (IOException ignore) {
            VMLog.info(LogCategory.HTTP, ignore);
        } catch (IllegalStateException ise) {
            // has the response been committed?
            VMLog.warn(LogCategory.HTTP, "Has the response been committed? " +
                    "Someone could have committed the response in a finally block...", ise);
        } catch (Throwable t) {
            // This also catches a NumberFormatException from a non-numeric status code in
            // sendHttpError.
            VMLog.warn(LogCategory.HTTP, "Unexpected error occurred", t);
        }
    }

    private static void disconnect(Object response) throws IOException {
        // the following code is here to cause a disconnection in the current client
        try {
            // The stream is tried first. A response that already handed out its writer throws
            // IllegalStateException here, so the writer is closed instead. An IOException from
            // closing is swallowed.
            OutputStream os = ServletResponseAccess.get().getOutputStream(response);
            os.close();
        } catch (IOException ignore) {
        } catch (IllegalStateException ex) {
            Object writer = ServletResponseAccess.get().getWriter(response);
            WriterAccess.get().close(writer);
        }
    }

    private static void sendHttpError(Object response, ArmrActionWithAttribute action, String message)
            throws IOException {
        // Scans the config entries for the one named by CODE_KEY and parses its value as the
        // status. For example, a value of "403" sends error 403 with the message. If no entry
        // matches, nothing is sent.
        ArmrObjectIterator it = action.getConfigMap().getObjectIterator();
        while (ArmrPrimitives.toJavaBoolean(it.hasNext())) {
            ArmrNamedValue nameValue = (ArmrNamedValue) it.next();
            if (ArmrGeneralConstants.CODE_KEY.toString().equals(nameValue.getName().toString())) {
                ServletResponseAccess.get().sendError(response,
                        Integer.parseInt(nameValue.getArmrObject().toString()), message);
                return;
            }
        }
    }

}
