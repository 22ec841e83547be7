/*
 * Keeps one process-wide JavaAgentImpl: the first subclass instance constructed registers itself.
 * Both static entry points forward to it, or return null while none exists, which callers such as
 * redefineClassesImpl treat as "keep the original bytes".
 */
package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

import java.security.ProtectionDomain;

import valvirel.host.ClassLoaderProxy;

@Inaccessible
public abstract class JavaAgentImpl {
    private static JavaAgentImpl impl;

    /**
     * Only the first instance registers; later instances do not replace it.
     */
    protected JavaAgentImpl() {
        if (impl == null) {
            impl = this;
        }
    }

    /**
     * The off and len arguments delimit the class bytes inside data and are passed through
     * unchanged.
     */
    public static byte[] invokeTransformClassFromGuest(ClassLoader loader, Class clazz, 
            String name, byte[] data, int off, int len, ProtectionDomain pd) {
        if (impl != null) {
            return impl.invokeTransformClassFromGuestImpl(loader, clazz, name, data, off, len, pd);
        } else {
            return null;
        }
    }

    protected abstract byte[] invokeTransformClassFromGuestImpl(ClassLoader loader, Class clazz,
            String name, byte[] data, int off, int len, ProtectionDomain pd);


    public static byte[] invokeTransformClass(String name, byte[] data, int off, int len,
                                              ClassLoaderProxy loaderProxy) {
        if (impl != null) {
            return impl.invokeTransformClassImpl(name, data, off, len,  loaderProxy);
        } else {
            return null;
        }
    }

    protected abstract byte[] invokeTransformClassImpl(String name, byte[] data, int off, int len,
                                              ClassLoaderProxy loaderProxy);
}
