package renlera.api.http.matchers;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;

/**
 * The built-in matchers of HTTP input validation.
 */
public enum ArmrPatternMatcher implements ArmrObject {
    ALPHANUMERIC("alphanumeric"),
    INTEGER("integer"),
    INTEGER_POSITIVE("integer-positive"),
    INTEGER_UNSIGNED("integer-unsigned"),
    HTML_ATTRIBUTE_UNQUOTED("html-attribute-unquoted"),
    HTML_TEXT("html-text"),
    HTML_NO_SINGLE_QUOTES("html-no-single-quotes"),
    HTML_NO_DOUBLE_QUOTES("html-no-double-quotes"),
    SQL_NO_SINGLE_QUOTES("sql-no-single-quotes"),
    SQL_NO_DOUBLE_QUOTES("sql-no-double-quotes");

    private final ArmrConstant name;

    private ArmrPatternMatcher(String name) {
        this.name = new ArmrConstant(name);
    }

    public ArmrConstant getName() {
        return name;
    }

    @Override
    public String toString() {
        return name.toString();
    }
}
