/*
 * Routes guest access checks by method name to the deserialization backend's system access check,
 * with an overload that skips the check when forced.
 */
package valvirel.handle.jaf.deserial;

import sylara.unsafe.Inaccessible;

import valvirel.core.jaf.deserial.DeserialBackend;

@Inaccessible
public final class DeserialHandle {

    static DeserialBackend getBackend() { return DeserialBackend.getBackend(); }

    public static void checkAccess(String methodName) {
        getBackend().checkSystemAccess(methodName);
    }

    public static void checkAccess(String methodName, boolean forceAllow) {
        if (forceAllow) return;
        checkAccess(methodName);
    }

}
