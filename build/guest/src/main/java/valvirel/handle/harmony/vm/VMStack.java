/*
 * Caller-class lookup that forwards to one cached SunReflectionBackend. The first call to either
 * method builds that backend and stores it in a shared static field.
 */
package valvirel.handle.harmony.vm;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import valvirel.handle.VC;
import valvirel.host.lang.reflect.SunReflectionBackend;

@Inaccessible
final public class VMStack {
    private VMStack() {}
    
    /**
     * Shared by both methods and null until the first call to either of them.
     */
    private static SunReflectionBackend attachedBackend;
    
    public static Class<?> getCallerClass(int depth) {
        if (attachedBackend == null) {
            // The Method, Constructor and VMStack classes and the -2 argument set up the guest
            // caller.
            attachedBackend = SunReflectionBackend.initGuestCaller(VC.getAttachedBackend(), Method.class, Constructor.class, VMStack.class,
                                                                   -2);
        }
        // The depth is passed to the backend unchanged.
        return attachedBackend.getCallerClass(depth);
    }
    
    public static Class<?>[] getClasses(int maxSize, boolean considerPrivileged) {
        if (attachedBackend == null) {
            attachedBackend = SunReflectionBackend.initGuestCaller(VC.getAttachedBackend(), Method.class, Constructor.class, VMStack.class,
                                                                   -2);
        }
        // The backend call receives the fixed depth argument 2 here.
        return attachedBackend.getCallerClasses(2);
    }
}
