/*
 * Maps between ClassLoader and ClassLoaderReference for the agent and answers questions about
 * loaders. asClassLoaderReferenceImpl and asClassLoaderImpl work as a pair: a loader that already
 * is a reference passes through, and any other is wrapped in an AgentClassLoaderBackend, which
 * asClassLoaderImpl unwraps again. Resource reads use that mapping and fall back to the system
 * loader.
 */
package valvirel.core.agent;

import java.io.IOException;
import java.io.InputStream;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.ClassLoaderReference;
import valvirel.core.env.ClassLoaderSupport;
import valvirel.core.env.ValvirelClassLoader;
import valvirel.core.utils.ClassLoaderUtils;

final class AgentClassLoaderSupport extends ClassLoaderSupport {
    @Override
    protected ClassLoaderReference asClassLoaderReferenceImpl(ClassLoader loader) {
        if ( loader instanceof ClassLoaderReference ) return (ClassLoaderReference) loader;
        return new AgentClassLoaderBackend( loader );
    }

    @Override
    protected ClassLoader asClassLoaderImpl(ClassLoaderReference ref) {
        if ( ref instanceof ClassLoader ) return (ClassLoader) ref;
        if ( ref instanceof AgentClassLoaderBackend ) return ( (AgentClassLoaderBackend) ref ).getClassLoader();
        // For any other reference type the self-test hook may fail; otherwise null comes back,
        // which getResourceAsStreamImpl treats as the system loader.
        BuiltInSelfTest.ENVIRONMENT.failIfEnabled( "Unknown ClassLoaderReference '" + ref + "'" );
        return null;
    }

    @Override
    protected boolean isApplicationLoaderImpl(ClassLoader loader) {
        // super.getClass() still yields the runtime class, so this is the loader that defined
        // AgentClassLoaderSupport.
        ClassLoader ourLoader = super.getClass().getClassLoader();

        // The walk stops at a null parent. A loader under ours or under any ValvirelClassLoader
        // is not an application loader; a null loader counts as one.
        for ( ClassLoader next = loader; next != null; next = next.getParent() ) {
            if ( next == ourLoader ) return false;

            if ( next instanceof ValvirelClassLoader ) return false;
        }

        return true;
    }

    @Override
    protected boolean isKernelClassImpl(Class clazz) {
        // No class is treated as a kernel class under the agent.
        return false;
    }

    @Override
    protected ClassLoader getPlatformLoaderImpl() {
        return ClassLoaderUtils.getExtOrPlatformLoader();
    }

    @Override
    protected InputStream getResourceAsStreamImpl(ClassLoaderReference clr, String classFile) throws IOException {
        ClassLoader loader = asClassLoaderImpl( clr );
        if ( loader == null ) {
            return ClassLoader.getSystemResourceAsStream( classFile );
        }

        return loader.getResourceAsStream( classFile );
    }
}
