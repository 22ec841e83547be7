/*
 * Wraps a process environment given as nothing (null), "KEY=VALUE" strings, a map, or two-element
 * rows behind one lookup interface. The `from` factories pick the wrapper, and a null argument
 * gives the shared NULL_VALUE. Lookups scan entries in order and return the first name that
 * matches, with or without case. makeEditable turns the array forms into a new
 * LinkedHashMap-backed editable copy, but a map-backed wrapper returns itself. toStringArray
 * renders the flat "KEY=VALUE" form.
 */
package valvirel.core.jaf;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public abstract class EnvironmentPropertiesContainer {
    /**
     * Only the first '=' splits key from value, so values may themselves contain '='.
     */
    private static final char EQUALS = '=';


    /**
     * put and remove return the same object so calls can be chained, as EnvironmentPropertiesMap
     * does.
     */
    public static abstract class EnvironmentPropertiesEditable extends EnvironmentPropertiesContainer {

        public abstract EnvironmentPropertiesContainer.EnvironmentPropertiesEditable remove(String key);
        public abstract EnvironmentPropertiesContainer.EnvironmentPropertiesEditable put(String key, String value);
    }

    private static final String[] EMPTY_ARRAY = new String[0];

    /**
     * Read once at class load; System.getenv returns an unmodifiable map, which is why system()
     * copies it before editing.
     */
    private static final Map<String, String> SYSTEM_ENV = System.getenv();

    /**
     * Stands for "no environment given": every lookup misses, and makeEditable builds a fresh
     * empty map on each call, so edits never land in this shared instance.
     */
    public static final EnvironmentPropertiesContainer NULL_VALUE = new EnvironmentPropertiesContainer() {
        @Override
        public String valueOf(String propertyName, boolean isCaseSensitive) {
            return null;
        }

        @Override
        public boolean isEmpty() {
            return true;
        }

        @Override
        public void putAllInto(Map<String, String> map) {
            // do nothing
        }

        @Override
        public EnvironmentPropertiesEditable makeEditable() {
            return new EnvironmentPropertiesMap(new LinkedHashMap<String, String>());
        }

        @Override
        public String[] toStringArray() {
            return EMPTY_ARRAY;
        }

    };



    /**
     * Each call wraps the same snapshot; makeEditable copies it into a LinkedHashMap because put
     * or remove on the system map itself would fail.
     */
    public static EnvironmentPropertiesContainer system() {
        return new EnvironmentPropertiesMap(SYSTEM_ENV) {
            @Override
            public EnvironmentPropertiesEditable makeEditable() {
                return new EnvironmentPropertiesMap(new LinkedHashMap<String, String>(values));
            }
        };
    }

    public static EnvironmentPropertiesContainer from(String[] envp) {
        if (envp == null) {
            return NULL_VALUE;
        }
        return new EnvironmentPropertiesArray(envp);
    }

    /**
     * The caller's map is wrapped, not copied, and EnvironmentPropertiesMap.makeEditable returns
     * itself, so put and remove on the editable view change the caller's map.
     */
    public static EnvironmentPropertiesContainer from(Map<String, String> envp) {
        if (envp == null) {
            return NULL_VALUE;
        }
        return new EnvironmentPropertiesMap(envp);
    }

    public static EnvironmentPropertiesContainer from(String[][] envp) {
        if (envp == null) {
            return NULL_VALUE;
        }
        return new EnvironmentProperties2DArray(envp);
    }

    public abstract String valueOf(String propertyName, boolean isCaseSensitive);
    public abstract boolean isEmpty();
    public abstract EnvironmentPropertiesEditable makeEditable();
    public abstract String[] toStringArray();
    public abstract void putAllInto(Map<String, String> map);

    /**
     * For example, entries A and B give "[A=1, B=2]".
     */
    public String toDebugString() {
        return Arrays.deepToString(toStringArray());
    }


    private static class EnvironmentPropertiesArray extends EnvironmentPropertiesContainer {

        private final String[] values;

        private EnvironmentPropertiesArray(String[] envp) {
            values = envp;
        }

        /**
         * An entry matches only when the name's length equals the index of its first '=' and that
         * prefix matches. Example: "PATH=/bin:/usr" with "path", case-insensitive: index 4 equals
         * length 4, so the result is "/bin:/usr"; "PATHX=1" fails the length test. Entries without
         * '=' are skipped here, although environmentArrayToMap keeps them with an empty value.
         */
        public String valueOf(String propertyName, boolean isCaseSensitive) {
            for (String keyEqualsValue : values) {
                int firstEqualsIndex = keyEqualsValue.indexOf(EQUALS);
                if (firstEqualsIndex > -1) {
                    boolean ignoreCase = !isCaseSensitive;
                    // compares is we have same name
                    if (propertyName.length() == firstEqualsIndex
                        && propertyName.regionMatches(ignoreCase, 0, keyEqualsValue, 0, firstEqualsIndex)) {
                        int valueStartIndex = firstEqualsIndex + 1;
                        if (valueStartIndex <= keyEqualsValue.length()) {
                            return keyEqualsValue.substring(valueStartIndex);
                        }
                    }
                }
            }

            return null;
        }

        public boolean isEmpty() {
            return values.length == 0;
        }

        /**
         * Parses through a temporary map so the rules match environmentArrayToMap; later
         * duplicates in the array win, and keys already in the target map are overwritten.
         */
        public void putAllInto(Map<String, String> map) {
            new EnvironmentPropertiesMap(this).putAllInto(map);
        }

        /**
         * Returns the backing array itself, not a copy.
         */
        public String[] toStringArray() {
            return values;
        }


        /**
         * Always a new map, so edits never reach the wrapped array.
         */
        public EnvironmentPropertiesEditable makeEditable() {
            return new EnvironmentPropertiesMap(this);
        }

    }

    private static class EnvironmentPropertiesMap extends EnvironmentPropertiesEditable {

        /**
         * Protected so the anonymous subclass in system() can copy it.
         */
        protected final Map<String, String> values;

        public EnvironmentPropertiesMap(Map<String, String> envp) {
            values = envp;
        }

        public EnvironmentPropertiesMap(EnvironmentPropertiesArray another) {
            this.values = environmentArrayToMap(another.values);
        }

        public EnvironmentPropertiesMap(EnvironmentProperties2DArray another) {
            this.values = environment2DArrayToMap(another.values);
        }

        /**
         * Scans the entries instead of calling get so that case-insensitive lookup works; if two
         * keys differ only in case, the first in iteration order wins.
         */
        public String valueOf(String propertyName, boolean isCaseSensitive) {

            for (Map.Entry<String, String> entry : values.entrySet()) {
                if (isCaseSensitive
                    ? propertyName.equals(entry.getKey())
                    : propertyName.equalsIgnoreCase(entry.getKey())) {
                    return entry.getValue();
                }
            }

            return null;
        }

        public boolean isEmpty() {
            return values.isEmpty();
        }

        /**
         * Keys already in the target map are overwritten.
         */
        @Override
        public void putAllInto(Map<String, String> map) {
            for (Map.Entry<String, String> entry : values.entrySet()) {
                map.put(entry.getKey(), entry.getValue());
            }
        }

        @Override
        public EnvironmentPropertiesEditable remove(String key) {
            values.remove(key);
            return this;
        }

        @Override
        public EnvironmentPropertiesEditable put(String key, String value) {
            values.put(key, value);
            return this;
        }

        @Override
        public String[] toStringArray() {
            return environmentMapToArray(values);
        }

        @Override
        public EnvironmentPropertiesEditable makeEditable() {
            return this;
        }

    }

    private static class EnvironmentProperties2DArray extends EnvironmentPropertiesContainer {

        private String[][] values;

        private EnvironmentProperties2DArray(String[][] envp) {
            values = envp;
        }

        /**
         * Each row must have at least two elements: the name at index 0 and the value at index 1.
         */
        public String valueOf(String propertyName, boolean isCaseSensitive) {
            for (String[] entry : values) {
                if (isCaseSensitive
                    ? propertyName.equals(entry[0])
                    : propertyName.equalsIgnoreCase(entry[0])) {
                    return entry[1];
                }
            }

            return null;
        }

        public boolean isEmpty() {
            return values.length == 0;
        }

        /**
         * Keys already in the target map are overwritten.
         */
        public void putAllInto(Map<String, String> map) {
            for (String[] entry : values) {
                // environment variables will be overriden by the entry variables
                map.put(entry[0], entry[1]);
            }
        }

        public String[] toStringArray() {
            return environment2DtoArray(values);
        }


        public EnvironmentPropertiesEditable makeEditable() {
            return new EnvironmentPropertiesMap(this);
        }

    }


    /**
     * Builds a new array on each call; string concatenation turns a null value into "null", so
     * {"B", null} becomes "B=null".
     */
    static String[] environment2DtoArray(String[][] environment2D) {
        String[] values = new String[environment2D.length];

        for (int i = 0; i < environment2D.length; i++) {
            String[] keyValue = environment2D[i];
            values[i] = keyValue[0] + EQUALS + keyValue[1];
        }

        return values;
    }

    /**
     * Output order follows the map's iteration order, which for a LinkedHashMap is insertion
     * order.
     */
    static String[] environmentMapToArray(Map<String,String> environmentMap) {
        Set<Map.Entry<String,String>> entrySet = environmentMap.entrySet();
        String[] values = new String[entrySet.size()];

        int i = 0;
        for (Map.Entry<String, String> pair : entrySet) {
            values[i] = pair.getKey() + EQUALS + pair.getValue();
            i++;
        }

        return values;
    }


    /**
     * A repeated key overwrites the earlier value but keeps the position of its first occurrence.
     */
    static Map<String, String> environment2DArrayToMap(String[][] values) {
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>(values.length);

        for (String[] keyValuePair : values) {
            map.put(keyValuePair[0], keyValuePair[1]);
        }

        return map;
    }

    /**
     * Examples: "A=b=c" maps "A" to "b=c"; "X=" maps "X" to ""; "FLAG" with no '=' maps "FLAG" to
     * "".
     */
    static Map<String, String> environmentArrayToMap(String[] values) {
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>(values.length);

        for (String keyEqualsValue : values) {
            int firstEqualsIndex = keyEqualsValue.indexOf(EQUALS);

            if (firstEqualsIndex > -1) {
                int valueStartIndex = firstEqualsIndex + 1;

                if (valueStartIndex <= keyEqualsValue.length()) {
                    map.put(
                        keyEqualsValue.substring(0, firstEqualsIndex),
                        keyEqualsValue.substring(valueStartIndex, keyEqualsValue.length()));
                } else {
                    map.put(keyEqualsValue.substring(0, firstEqualsIndex), "");
                }

            } else {
                map.put(keyEqualsValue, "");
            }
        }

        return map;
    }


}
