package renlera.api.http;

import renlera.api.ArmrList;
import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrDataInputsRule;

/**
 * A rule on HTTP requests and responses. The settings that do not belong to the rule's security
 * feature are null.
 */
public interface ArmrHttp extends ArmrActionableRule, ArmrDataInputsRule {

    ArmrHttpFeaturePattern getSecurityFeature();

    /**
     * The URI paths as strings; empty for every URI.
     */
    ArmrList getUriValues();

    ArmrHttpInjectionType getInjectionType();

    ArmrCsrf getCsrfConfiguration();

    ArmrXss getXssConfiguration();

    ArmrInputValidation getInputValidation();

    ArmrOpenRedirect getOpenRedirectConfiguration();
}
