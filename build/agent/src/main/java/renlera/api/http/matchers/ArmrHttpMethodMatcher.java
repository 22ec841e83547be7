package renlera.api.http.matchers;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;

/**
 * An HTTP method (GET, POST, ...) accepted by a method validation rule.
 */
public final class ArmrHttpMethodMatcher implements ArmrObject {

    private final ArmrConstant name;

    public ArmrHttpMethodMatcher(ArmrConstant name) {
        this.name = name;
    }

    public ArmrConstant getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ArmrHttpMethodMatcher && name.equals(((ArmrHttpMethodMatcher) other).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name.toString();
    }
}
