package valvirel.core.env;

import valvirel.core.recompiler.MemberInfo;
import valvirel.core.recompiler.Recompiler;

/**
 * A class loader as the recompiler sees it: the agent wraps application loaders, the container
 * implements it with its host loaders of guest classes, and generated patch loaders implement it
 * directly. ClassLoaderSupport converts between loaders and references.
 */
public interface ClassLoaderReference {

    /**
     * @return the recompiler that processes the classes of this loader
     */
    Recompiler getRecompiler();

    /**
     * @return why the class may not be loaded by this loader, or null if it may
     */
    String isDisallowedClass(String className);

    /**
     * Defines a class whose bytes the recompiler has already processed.
     */
    Class<?> defineProcessedGuestClass(String name, byte[] data, int off, int len, MemberInfo memberInfo) throws ClassFormatError;

    Class loadClass(String name) throws ClassNotFoundException;

    Class<?> loadGuestClass(String guestName, boolean resolve) throws ClassNotFoundException;

    /**
     * @return the class if this loader has already loaded it, else null; never loads it
     */
    Class findLoadedGuestClass(String guestName);
}
