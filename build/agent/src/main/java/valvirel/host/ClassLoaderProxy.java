package valvirel.host;

import java.io.IOException;

/**
 * The guest side of a class loader, implemented by the guest class library: the host calls
 * through it into the guest loader it wraps.
 */
public interface ClassLoaderProxy {

    /** Loads a class through the guest loader. */
    Class loadClassFromHost(String name) throws ClassNotFoundException;

    /** Reads a resource through the guest loader; null if there is none. */
    byte[] getResourceForHost(String resource) throws IOException;

    Object getGuestClassLoader();

    /** Finishes the guest-side set-up of a class defined by the bootstrap loader. */
    void initBootstrapClass(Class clazz, String codeSource);

    /** Tells the guest bootstrap loader that the container is live. */
    void SET_GLOBAL_LIVE();

    /** The host backend of a guest loader or of its proxy. */
    ClassLoaderBackend getClassLoaderBackend(Object loader);
}
