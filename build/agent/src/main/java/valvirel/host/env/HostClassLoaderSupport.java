/*
 * Maps between core class loader references and host loaders, treating any ClassLoaderBackend as
 * both a reference and an application loader. Kernel checks go to KernelClassVerifier, and the
 * platform loader is the host bootstrap class loader. Class bytes are read from the backend, with
 * the bootstrap loader as the fallback.
 */
package valvirel.host.env;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.ClassLoaderReference;
import valvirel.core.env.ClassLoaderSupport;
import valvirel.host.BootstrapClassLoader;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.zones.KernelClassVerifier;

final class HostClassLoaderSupport extends ClassLoaderSupport
{
    @Override
    protected ClassLoaderReference asClassLoaderReferenceImpl(ClassLoader loader)
    {
        // Any other loader type ends in a throw of whatever the CLASSLOADING self-test returns.
        if(loader instanceof ClassLoaderBackend)
            return (ClassLoaderBackend)loader;
        throw BuiltInSelfTest.CLASSLOADING.failIfEnabledWithThrow("invalid class loader");
    }

    @Override
    protected ClassLoader asClassLoaderImpl(ClassLoaderReference ref)
    {
        // A plain cast, so a reference that is not a ClassLoader throws ClassCastException.
        return (ClassLoader)ref;
    }

    @Override
    protected boolean isApplicationLoaderImpl(ClassLoader loader)
    {
        return loader instanceof ClassLoaderBackend;
    }

    @Override
    protected boolean isKernelClassImpl(Class clazz)
    {
        return KernelClassVerifier.isKernelClass(clazz);
    }

    @Override
    protected ClassLoader getPlatformLoaderImpl()
    {
        return BootstrapClassLoader.getBootstrapClassLoader();
    }

    /**
     * Looks the file up in the given backend first and then in the bootstrap loader; found bytes
     * are wrapped in a stream. A null reference is reported to the RECOMPILER self-test and
     * returns null, as does a miss in both loaders.
     */
    @Override
    protected InputStream getResourceAsStreamImpl(ClassLoaderReference clr, String classFile)
        throws IOException
    {
        final ClassLoaderBackend backend = (ClassLoaderBackend)clr;

        if(backend == null)
        {
            BuiltInSelfTest.RECOMPILER.failIfEnabled("invalid loader");
            return null;
        }

        byte[] buffer = backend.getResourceForHost(classFile);
        if(buffer == null)
        {
            buffer = BootstrapClassLoader.getBootstrapClassLoader().getResourceForHost(classFile);
            if(buffer == null)
                return null;
        }

        return new ByteArrayInputStream(buffer);
    }
}
