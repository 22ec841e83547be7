package valvirel.core.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * describes a command line flag: put on the String constants of UserOptions and DebugOptions that
 * hold the flag names, and read by Flag at run time for the value type, default and feature
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@interface FlagInfo {

    /**
     * the type of the flag value, shown in the option table
     */
    FlagValueType type();

    /**
     * the default value; Flag.NULL_VALUE means the flag has no default
     */
    String value() default Flag.NULL_VALUE;

    /**
     * the feature area the flag belongs to
     */
    FlagFeature feature();
}
