/*
 * Routes the core name and descriptor encoding and decoding calls to NSLRManager, and routes error
 * decoding to CatchBackend. The variants that take a loader apply NSLRManager only when the loader
 * is a ClassLoaderBackend. For any other loader, including null, they return the input unchanged.
 */
package valvirel.host.env;

import valvirel.core.env.NSLRSupport;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.lang.CatchBackend;
import valvirel.host.zones.NSLRManager;

public final class HostNSLRSupport extends NSLRSupport
{
    @Override
    protected String getNameImpl(Class clazz)
    {
        return NSLRManager.getName(clazz);
    }

    @Override
    protected String encodeNameImpl(String name)
    {
        return NSLRManager.encodeName(name);
    }

    @Override
    protected String encodeDescriptorImpl(String desc)
    {
        return NSLRManager.encodeDescriptor(desc);
    }

    @Override
    protected String decodeNameImpl(String name)
    {
        return NSLRManager.decodeName(name);
    }

    @Override
    protected String decodeNameImpl(Class clazz)
    {
        return NSLRManager.decodeName(clazz);
    }

    @Override
    protected String decodeDescriptorImpl(String desc)
    {
        return NSLRManager.decodeDescriptor(desc);
    }

    /**
     * Example: for a null loader or a JDK loader the name comes back as given; for a
     * ClassLoaderBackend it is encoded by NSLRManager.
     */
    @Override
    protected String encodeNameImpl(ClassLoader loader, String name)
    {
        if(loader instanceof ClassLoaderBackend)
            return NSLRManager.encodeName(name);
        return name;
    }

    @Override
    protected String encodeDescriptorImpl(ClassLoader loader, String desc)
    {
        if(loader instanceof ClassLoaderBackend)
            return NSLRManager.encodeDescriptor(desc);
        return desc;
    }

    @Override
    protected String decodeNameImpl(ClassLoader loader, String name)
    {
        if(loader instanceof ClassLoaderBackend)
            return NSLRManager.decodeName(name);
        return name;
    }

    @Override
    protected String decodeDescriptorImpl(ClassLoader loader, String desc)
    {
        if(loader instanceof ClassLoaderBackend)
            return NSLRManager.decodeDescriptor(desc);
        return desc;
    }

    @Override
    protected Throwable decodeImpl(Throwable error)
    {
        return CatchBackend.decodeClassFileError(error);
    }
}
