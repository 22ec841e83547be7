package valvirel.handle.security;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.ProtectionDomain;
import java.util.ArrayList;

import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.handle.VC;
import valvirel.handle.lang.ReflectHandle;
import valvirel.host.lang.ClassData;
import valvirel.host.lang.reflect.SunReflectionBackend;

/**
 * Hooks for the native context methods of the guest AccessController. The stack context holds the
 * protection domains of the guest classes on the stack, down to the caller of the innermost
 * doPrivileged call. Until boot() runs only the container's own start-up code is on the stack, and
 * no context (full permission) is returned.
 */
@Inaccessible
public final class AccessControllerHooks {

    /**
     * The classes kept on the stack besides the guest classes: the marker of a doPrivileged frame.
     */
    private static final Class[] KEPT_CLASSES = { DoPrivilegedHooks.class };

    /**
     * Set by boot(); null while the stack is not walked.
     */
    private static volatile SunReflectionBackend stackBackend;

    private AccessControllerHooks() {
    }

    /**
     * Turns on the stack walk, once the container is attached. Called by the boot helper before any
     * custom system class loader is constructed.
     */
    public static void boot() {
        if (stackBackend == null) {
            // Only the class context is read, so no calibrator is needed.
            stackBackend = SunReflectionBackend.initGuestCaller(VC.getAttachedBackend(), Method.class, Constructor.class,
                                                                null, 0);
        }
    }

    @MethodHookFor(method = "java/security/AccessController.getStackAccessControlContext()Ljava/security/AccessControlContext;")
    public static AccessControlContext getStackAccessControlContext(Tag tag, Class ignore) {
        final SunReflectionBackend backend = stackBackend;
        if (backend == null) {
            return null;
        }
        final Class[] stack = backend.getCallerClassesUnsafe(KEPT_CLASSES);
        final ArrayList<ProtectionDomain> domains = new ArrayList<ProtectionDomain>();
        boolean isPrivileged = false;
        // 0: walking, 1: after the doPrivileged marker, 2: after its AccessController frame.
        int privilegedState = 0;
        for (int i = 0; i < stack.length; i++) {
            final Class clazz = stack[i];
            if (clazz == null) {
                continue;
            }
            if (clazz == DoPrivilegedHooks.class) {
                privilegedState = 1;
                continue;
            }
            if (privilegedState == 1 && clazz == AccessController.class) {
                privilegedState = 2;
                continue;
            }
            addDomain(domains, clazz);
            if (privilegedState == 2) {
                // The caller of doPrivileged is the last frame whose domain counts.
                isPrivileged = true;
                break;
            }
            privilegedState = 0;
        }
        final AccessControlContext privilegedContext = isPrivileged ? DoPrivilegedHooks.getPrivilegedContext() : null;
        if (domains.isEmpty() && isPrivileged && privilegedContext == null) {
            // Privileged system code: nothing restricts it.
            return null;
        }
        final ProtectionDomain[] context = domains.isEmpty() ? null : domains.toArray(new ProtectionDomain[domains.size()]);
        return PrivilegedAccessor.newContext(context, isPrivileged, privilegedContext);
    }

    @MethodHookFor(method = "java/security/AccessController.getInheritedAccessControlContext()Ljava/security/AccessControlContext;")
    public static AccessControlContext getInheritedAccessControlContext(Tag tag, Class ignore) {
        return PrivilegedAccessor.getInheritedContext(Thread.currentThread());
    }

    /**
     * Adds the guest domain of clazz unless it is a system class (no domain) or already listed.
     * The domain is read from the class data, so no permission check (and no new stack walk) is
     * made.
     */
    private static void addDomain(ArrayList<ProtectionDomain> domains, Class clazz) {
        final ClassData classData = ReflectHandle.getClassData(clazz);
        final ProtectionDomain domain = classData != null ? (ProtectionDomain) classData.getProtectionDomain() : null;
        if (domain != null && !domains.contains(domain)) {
            domains.add(domain);
        }
    }

    /**
     * Gathers the direct accesses to non-public members of AccessControlContext and Thread.
     */
    private static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {

        static AccessControlContext newContext(ProtectionDomain[] context, boolean isPrivileged,
                                               AccessControlContext privilegedContext) {
            final AccessControlContext acc = new AccessControlContext(context, isPrivileged);
            acc.privilegedContext = privilegedContext;
            return acc;
        }

        static AccessControlContext getInheritedContext(Thread thread) {
            return thread.inheritedAccessControlContext;
        }
    }
}
