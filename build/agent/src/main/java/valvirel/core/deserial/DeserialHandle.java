package valvirel.core.deserial;

import sylara.unsafe.Inaccessible;

import valvirel.core.jaf.deserial.DeserialBackend;

/**
 * Passes access checks on to the deserialization backend.
 */
@Inaccessible
public final class DeserialHandle {
    
    // provide a proxy to access the backend
    static DeserialBackend getBackend() {
        // The backend is looked up on each call, not cached here.
        return DeserialBackend.getBackend();
    }

    public static void checkAccess(String methodName) {

        DeserialBackend backend = getBackend();
        
        backend.checkSystemAccess(methodName);
    }

    /** 
     * Skips the check when forceAllow is set.
     */
    public static void checkAccess(String methodName, boolean forceAllow) {

        // With forceAllow the backend is never consulted.
        if (forceAllow) {
            return;
        }        

        checkAccess(methodName);
    }
}
