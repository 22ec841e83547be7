package valvirel.core.armr.http;

import renlera.api.http.ArmrHttp;

import valvirel.core.Messages;
import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrSingleRuleStorage;

/**
 * Holds the one HTTP session-fixation rule: while it is present, the session id is regenerated on
 * authentication.
 */
final class AuthenticateStorage extends ArmrSingleRuleStorage<ArmrHttp> {

    AuthenticateStorage(ArmrLogger logger) {
        super(logger);
    }

    @Override
    protected String ruleDuplicateMessage() {
        return Messages.RulesValidation.DUPLICATE_HTTP_SESSION;
    }
}
