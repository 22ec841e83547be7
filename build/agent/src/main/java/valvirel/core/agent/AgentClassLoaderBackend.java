/*
 * Adapts a plain ClassLoader to ClassLoaderReference for the agent. Classes load through
 * Class.forName with the wrapped loader. Lookups of already-loaded classes call the loader's
 * findLoadedClass through a lazily built MethodAccess. Defining processed guest classes is not
 * supported.
 */
package valvirel.core.agent;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.ClassLoaderReference;
import valvirel.core.recompiler.MemberInfo;
import valvirel.core.recompiler.Recompiler;
import valvirel.core.utils.MethodAccess;

public final class AgentClassLoaderBackend implements ClassLoaderReference {
    /**
     * Static and built on first use by findLoadedGuestClass, then shared by every backend.
     */
    private static MethodAccess findLoadedClass;

    AgentRecompiler recompiler;
    ClassLoader loader;

    public AgentClassLoaderBackend(ClassLoader loader) {
        // Throws ClassCastException if the current recompiler is not an AgentRecompiler.
        this( (AgentRecompiler) Recompiler.getRecompiler(), loader );
    }

    public AgentClassLoaderBackend(AgentRecompiler recompiler, ClassLoader loader) {
        this.recompiler = recompiler;
        this.loader = loader;
    }
    
    ClassLoader getClassLoader() {
        return loader;
    }

    @Override
    public Recompiler getRecompiler() {
        return recompiler;
    }

    @Override
    public String isDisallowedClass(String className) {
        return null;
    }

    @Override
    public Class<?> defineProcessedGuestClass(String name, byte[] data, int off, int len, MemberInfo memberInfo) throws ClassFormatError {
        BuiltInSelfTest.RECOMPILER.failIfEnabled( "not done yet" );
        throw new UnsupportedOperationException();
    }

    @Override
    public Class loadClass(String name) throws ClassNotFoundException {
        // Passes true, which Class.forName takes as its initialize flag, so the class's static
        // initializers run.
        return loadGuestClass( name, true );
    }

    @Override
    public Class<?> loadGuestClass(String guestName, boolean resolve) throws ClassNotFoundException {
        return Class.forName( guestName, resolve, loader );
    }
    
    @Override
    public Class findLoadedGuestClass(String guestName) {
        if ( findLoadedClass == null ) {
            findLoadedClass = new MethodAccess( "java/lang/ClassLoader.findLoadedClass(Ljava/lang/String;)Ljava/lang/Class;" );
        }
        
        return (Class) findLoadedClass.invoke( loader, guestName );
    }
}
