/*
 * Map key pairing a URI with a target name. The name is lowercased so lookups ignore its case,
 * while the URI is compared exactly. The hash is computed once, since both fields are final.
 */
package valvirel.core.armr.http;

import valvirel.core.utils.ObjectsUtils;

final class InputValidationKey {

    private final String uri;
    private final String lowercaseName;

    private final int hashCode;

    static InputValidationKey keyFor(String uri, String targetName) {
        return new InputValidationKey(uri, targetName);
    }

    private InputValidationKey(String uri, String anyCaseName) {
        this.uri = uri;
        // toLowerCase() uses the JVM default locale, and a null name throws a NullPointerException
        // here.
        this.lowercaseName = anyCaseName.toLowerCase();
        this.hashCode = ObjectsUtils.hash(lowercaseName, uri);
    }

    public String getUri() {
        return uri;
    }

    public String getName() {
        return lowercaseName;
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof InputValidationKey)) {
            return false;
        }

        final InputValidationKey other = (InputValidationKey) obj;
        // For example, ("/login", "UserId") equals ("/login", "USERID"), but not ("/Login",
        // "userid").
        return ObjectsUtils.equals(this.uri, other.uri)
                && ObjectsUtils.equals(this.lowercaseName, other.lowercaseName);
    }

    @Override
    public String toString() {
        return "InputValidationKey [uri:" + uri + ", lowercaseName:" + lowercaseName + "]";
    }

}
