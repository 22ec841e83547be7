package renlera.impl.core;

import renlera.api.ArmrList;
import renlera.api.core.ArmrRuleType;
import renlera.api.http.ArmrCsrf;
import renlera.api.http.ArmrHttp;
import renlera.api.http.ArmrHttpFeaturePattern;
import renlera.api.http.ArmrHttpInjectionType;
import renlera.api.http.ArmrInputValidation;
import renlera.api.http.ArmrOpenRedirect;
import renlera.api.http.ArmrXss;

/**
 * An HTTP rule read from a rules file. Only the settings of its security feature are set.
 */
public final class ArmrHttpImpl extends ArmrRuleImpl implements ArmrHttp {

    /**
     * The HTTP settings as the reader collects them; unused ones stay null.
     */
    public static final class Settings {
        public ArmrHttpFeaturePattern feature;
        public ArmrList uris;
        public ArmrHttpInjectionType injectionType;
        public ArmrCsrf csrf;
        public ArmrXss xss;
        public ArmrInputValidation inputValidation;
        public ArmrOpenRedirect openRedirect;
    }

    private final ArmrHttpFeaturePattern feature;
    private final ArmrList uris;
    private final ArmrHttpInjectionType injectionType;
    private final ArmrCsrf csrf;
    private final ArmrXss xss;
    private final ArmrInputValidation inputValidation;
    private final ArmrOpenRedirect openRedirect;

    public ArmrHttpImpl(Common common, Settings settings) {
        super(ArmrRuleType.HTTP, common);
        this.feature = settings.feature;
        this.uris = settings.uris;
        this.injectionType = settings.injectionType;
        this.csrf = settings.csrf;
        this.xss = settings.xss;
        this.inputValidation = settings.inputValidation;
        this.openRedirect = settings.openRedirect;
    }

    @Override
    public ArmrHttpFeaturePattern getSecurityFeature() {
        return feature;
    }

    @Override
    public ArmrList getUriValues() {
        return uris;
    }

    @Override
    public ArmrHttpInjectionType getInjectionType() {
        return injectionType;
    }

    @Override
    public ArmrCsrf getCsrfConfiguration() {
        return csrf;
    }

    @Override
    public ArmrXss getXssConfiguration() {
        return xss;
    }

    @Override
    public ArmrInputValidation getInputValidation() {
        return inputValidation;
    }

    @Override
    public ArmrOpenRedirect getOpenRedirectConfiguration() {
        return openRedirect;
    }
}
