/*
 * Loads compiled rule classes for the host while borrowing guest-facing behaviour from a
 * ClassLoaderBackend. The constructor requires the parent to be a ClassLoaderBackend, and most
 * guest operations are then handed to the inherited backend field. Guest classes this loader
 * defines itself are checked first, and their ClassData is kept in a synchronized map. Lookups
 * through the standard ClassLoader resource API return nothing, while host and guest resource
 * queries go to the backend.
 */
package valvirel.host.env;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import valvirel.core.armr.patch.ARMRClassLoader;
import valvirel.core.armr.patch.CodeImpl;
import valvirel.core.armr.patch.JavacFileManager;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.ClassLoaderReference;
import valvirel.core.recompiler.MemberInfo;
import valvirel.host.BootstrapClassLoader;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.ClassLoaderProxy;
import valvirel.host.jvc.ContainerReference;
import valvirel.host.lang.ClassData;
import valvirel.host.zones.NativeMethodBinder;
import valvirel.host.zones.recompiler.GuestRecompiler;

/**
 * Host version of {@link ARMRClassLoader}. It exposes no resources of its own and forwards most guest
 * class loading operations to the backend of its parent loader.
 */
public final class HostARMRClassLoader extends ARMRClassLoader implements ClassLoaderBackend
{
    /**
     * Maps each class defined through defineProcessedGuestClass to its ClassData; the map is
     * synchronized so each put and get is atomic.
     */
    private final Map<Class<?>, ClassData> classData;

    public HostARMRClassLoader(ClassLoaderReference parent, Map<String, JavacFileManager.GeneratedClassBuffer> classes)
    {
        super(parent, classes);

        // Rejects any parent that is not a ClassLoaderBackend; the AssertionError stops
        // construction even if the self-test fail call returns normally.
        if(!(parent instanceof ClassLoaderBackend))
        {
            BuiltInSelfTest.ENVIRONMENT.fail("Invalid classloader type");
            throw new AssertionError();
        }

        classData = Collections.synchronizedMap(new HashMap<Class<?>, ClassData>());
    }

    /**
     * Casts the inherited backend field; every forwarded method below goes through this cast.
     */
    private ClassLoaderBackend getBackend()
    {
        return (ClassLoaderBackend)backend;
    }

    /**
     * A null result from the superclass becomes a ClassNotFoundException, so both kinds of miss
     * end up in the catch. There, names starting with "valvirel." or "sylara." get a second try
     * through the bootstrap class loader, and any other name rethrows the original exception.
     */
    @Override
    public Class<?> loadClass(String hostName, boolean resolve)
        throws ClassNotFoundException
    {
        try
        {
            final Class clazz = super.loadClass(hostName, resolve);
            if(clazz == null)
                throw new ClassNotFoundException();
            return clazz;
        }
        catch(ClassNotFoundException missing)
        {
            if(hostName.startsWith("valvirel.") || hostName.startsWith("sylara."))
                return BootstrapClassLoader.getBootstrapClassLoader().loadClass(hostName);
            throw missing;
        }
    }

    // override to prevent resolution of COMPILED resources
    @Override
    public URL getResource(String name)
    {
        return null;
    }

    // override to prevent resolution of COMPILED resources
    @Override
    public Enumeration<URL> getResources(String name)
        throws IOException
    {
        return Collections.emptyEnumeration();
    }

    // override to prevent resolution of COMPILED resources
    @Override
    public InputStream getResourceAsStream(String name)
    {
        return null;
    }

    /**
     * Forwarded methods
     */

    @Override
    public ClassLoaderProxy getClassLoaderProxy()
    {
        return getBackend().getClassLoaderProxy();
    }

    @Override
    public Object getGuestClassLoader()
    {
        return getBackend().getGuestClassLoader();
    }

    /**
     * NOP methods
     */

    @Override
    public void clearGuestAssertionStatus()
    {}

    @Override
    public void setGuestClassAssertionStatus(String name, boolean flag)
    {}

    @Override
    public void setGuestDefaultAssertionStatus(boolean flag)
    {}

    @Override
    public void setGuestPackageAssertionStatus(String name, boolean flag)
    {}

    @Override
    public Class<?> defineUnprocessedGuestClass(String name, byte[] data, int off, int len) throws ClassFormatError
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns a recorded class only if this loader defined it; a class defined by another loader
     * yields null, which leaves it to the backend.
     */
    @Override
    public Class<?> findLoadedGuestClass(String name)
    {
        final Class<?> clazz = super.findLoadedClass(name);
        if(clazz != null && clazz.getClassLoader() == this)
            return clazz;
        return null;
    }

    @Override
    public void resolveGuestClass(Class<?> guestClass)
    {
        // Resolves only classes this loader defined; classes from other loaders are not resolved
        // here.
        if(guestClass == null || guestClass.getClassLoader() == this)
            super.resolveClass(guestClass);
    }

    @Override
    public ClassLoaderBackend getHostClassLoaderForGuestAnnotations()
    {
        return getBackend().getHostClassLoaderForGuestAnnotations();
    }

    /**
     * Defines the bytes through ClassLoader.defineClass, then records ClassData built from the
     * given member info, which getClassData later returns.
     */
    @Override
    public Class<?> defineProcessedGuestClass(String name, byte[] data, int off, int len, MemberInfo memberInfo) throws ClassFormatError
    {
        final Class<?> clazz = super.defineClass(name, data, off, len);
        setClassData(clazz, new ClassData(clazz, memberInfo));
        return clazz;
    }

    @Override
    public Object getClassLoadingLockForGuest(String name, Object defaultGuestLock)
    {
        return getBackend().getClassLoadingLockForGuest(name, defaultGuestLock);
    }

    /**
     * Always reports that no registration happened, whatever the arguments.
     */
    @Override
    public boolean registerAsParallelCapableForGuest(Class<?> callerClass, boolean classLoaderIsSuperclass)
    {
        return false;
    }

    @Override
    public boolean isRegisteredAsParallelCapableForGuest(Class<?> guestClassLoader)
    {
        return getBackend().isRegisteredAsParallelCapableForGuest(guestClassLoader);
    }

    /**
     * Lookup order: CodeImpl itself first, then a refusal of names for which
     * BootstrapClassLoader.isObnonexClass is true, then classes this loader defined, then classes
     * the backend has already loaded, and last a fresh load by the backend.
     */
    @Override
    public Class<?> loadGuestClass(String name, boolean resolve) throws ClassNotFoundException
    {
        // CodeImpl is always served as the host's own class
        if(CodeImpl.class.getName().equals(name))
            return CodeImpl.class;

        // Such names are never loaded as guest classes through this loader; ClassNotFoundException
        // is thrown instead.
        if(BootstrapClassLoader.isObnonexClass(name))
            throw new ClassNotFoundException(name);

        Class<?> clazz = findLoadedGuestClass(name);
        if(clazz != null)
            return clazz;

        // The resolve argument is passed on only when the backend has to load the class itself.
        clazz = getBackend().findLoadedGuestClass(name);
        if(clazz == null)
            clazz = getBackend().loadGuestClass(name, resolve);
        return clazz;
    }

    @Override
    public String findResourceForGuest(String name)
    {
        return getBackend().findResourceForGuest(name);
    }

    @Override
    public String[] findResourcesForGuest(String name)
        throws IOException
    {
        return getBackend().findResourcesForGuest(name);
    }

    /**
     * End of forwarded methods
     */

    @Override
    public void setClassData(Class<?> clazz, ClassData data)
    {
        classData.put(clazz, data);
    }

    @Override
    public ClassData getClassData(Class<?> clazz)
    {
        return classData.get(clazz);
    }

    /**
     * Does not go through the backend; returns whatever GuestRecompiler.getRecompiler returns.
     */
    @Override
    public GuestRecompiler getRecompiler()
    {
        return GuestRecompiler.getRecompiler();
    }

    @Override
    public ContainerReference getContainerReference()
    {
        return getBackend().getContainerReference();
    }

    @Override
    public String isDisallowedClass(String className)
    {
        return getBackend().isDisallowedClass(className);
    }

    /**
     * Builds a new binder with false on every call instead of asking the backend.
     */
    @Override
    public NativeMethodBinder getNativeMethodBinder()
    {
        return new NativeMethodBinder(false);
    }

    @Override
    public byte[] getResourceForHost(String name)
        throws IOException
    {
        return getBackend().getResourceForHost(name);
    }
}
