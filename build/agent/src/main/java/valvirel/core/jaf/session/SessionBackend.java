package valvirel.core.jaf.session;

import renlera.api.core.ArmrRuleType;

import valvirel.core.armr.ArmrRules;
import valvirel.core.armr.http.HttpRuleStorage;

public class SessionBackend {

    /**
     * Each call returns a fresh instance; the class has no instance state.
     */
    public static SessionBackend getBackend() {
        return new SessionBackend();
    }

    /**
     * The attribute name and value must match between the code that sets the request attribute and
     * the code that reads it.
     */
    private static final String SESSION_ID_REGENERATED_ATTRIBUTE_NAME = "_OBNONEX_SESSION_ID_REGENERATED";

    private static final String SESSION_ID_REGENERATED_ATTRIBUTE_VALUE = "TRUE";

    /**
     * @return true if there is some insufficient session authentication rule
     */
    public boolean isRuleEnabled() {
        final HttpRuleStorage httpRuleStorage = (HttpRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.HTTP);
        // Null storage means no HTTP rules, which disables the check.
        return httpRuleStorage != null && httpRuleStorage.hasAuthenticateSessionRule();
    }

    /**
     * Get the name of the request attribute used to indicate that the session id has been regenerated.
     * @return the name of the request attribute used to indicate that the session id has been regenerated.
     */
    public static String getSessionIdRegeneratedAttributeName() {
        return SESSION_ID_REGENERATED_ATTRIBUTE_NAME;
    }

    /**
     * Get the value of the request attribute used to indicate that the session id has been regenerated.
     * @return the value of the request attribute used to indicate that the session id has been regenerated.
     */
    public static String getSessionIdRegeneratedAttributeValue() {
        return SESSION_ID_REGENERATED_ATTRIBUTE_VALUE;
    }

}
