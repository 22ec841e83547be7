package valvirel.core.jaf;

import sylara.unsafe.Inaccessible;

/**
 * Enumeration of possible types of Rule configuration parameters.
 * Most Rules only need a single configuration parameter, identified as {@code SINGLE_VALUE}.
 * This constant is meant to improve readability and to perform more typesafe operations.
 */
@Inaccessible
public enum ParameterType {
    SINGLE_VALUE,
    TAINT_SOURCE,
    CONFIG_MAP;


    public static final String TAINT_SOURCE_PARAMETER_NAME = "source";

    /**
     * Only the text before the first '=' is checked, trimmed and lower-cased. " Source = http"
     * gives TAINT_SOURCE, "a=b" gives CONFIG_MAP, and "http" gives SINGLE_VALUE.
     */
    static ParameterType getParameterType(String param) {
        if (param.contains("=")) {
            String firstKey = param.split("=")[0].trim().toLowerCase();
            if (TAINT_SOURCE_PARAMETER_NAME.equals(firstKey)) {
                return TAINT_SOURCE;
            } else {
                return CONFIG_MAP;
            }
        }
        return SINGLE_VALUE;
    }

    boolean hasListData() {
        return this == TAINT_SOURCE;
    }

    boolean hasMapData() {
        return this == CONFIG_MAP;
    }
}
