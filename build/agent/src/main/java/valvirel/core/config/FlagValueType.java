package valvirel.core.config;

/**
 * value type of a command line flag, shown as the type column of the option tables
 */
public enum FlagValueType {
    BOOLEAN,
    INT,
    STRING
}
