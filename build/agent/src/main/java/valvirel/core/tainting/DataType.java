/*
 * Names the three string-like classes that the tainting code tracks, and prints each one as its
 * fully qualified class name.
 */
package valvirel.core.tainting;

enum DataType {
    STRING("java.lang.String"),
    STRINGBUILDER("java.lang.StringBuilder"),
    STRINGBUFFER("java.lang.StringBuffer");

    private final String typeName;

    DataType(final String name) {
        this.typeName = name;
    }

    @Override
    public String toString() {
        return typeName;
    }

    /**
     * Matches the exact runtime class against TaintBackend's class constants; any other
     * CharSequence, such as a CharBuffer, yields null, which callers must handle.
     */
    public static DataType getType(final CharSequence stringType) {
        final Class clazz = stringType.getClass();
        if (clazz == TaintBackend.STRING_CLASS) {
            return STRING;
        }
        if (clazz == TaintBackend.STRING_BUILDER_CLASS) {
            return STRINGBUILDER;
        }
        if (clazz == TaintBackend.STRING_BUFFER_CLASS) {
            return STRINGBUFFER;
        }
        return null;
    }
}
