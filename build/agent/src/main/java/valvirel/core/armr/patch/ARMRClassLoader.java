/*
 * Serves classes compiled from patch source by defining each buffered class the first time it is
 * requested, and delegates every other name elsewhere. loadClass first tries the generated
 * buffers. Names under renlera., CodeImpl and Inaccessible then go to the environment, and all
 * other names go to the backend reference. A buffer is removed once it is defined, so later
 * requests for it are answered by findLoadedClass. Resource lookups find nothing, and defining
 * processed guest classes is refused.
 */
package valvirel.core.armr.patch;

import renlera.core.ArmrEvent;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

import valvirel.core.armr.patch.JavacFileManager.GeneratedClassBuffer;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.ClassLoaderReference;
import valvirel.core.env.ClassLoaderSupport;
import valvirel.core.env.Environment;
import valvirel.core.env.NSLRSupport;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.MemberInfo;
import valvirel.core.recompiler.Recompiler;

public class ARMRClassLoader extends ClassLoader implements ClassLoaderReference {

    protected final ClassLoaderReference backend;
    /**
     * Maps binary names to compiled bytes; entries are removed as they are defined, and the field
     * is set to null once the map is empty, so it cannot be final.
     */
    protected Map<String, GeneratedClassBuffer> generatedClasses;
    
    public ARMRClassLoader(ClassLoaderReference parent, Map<String, GeneratedClassBuffer> classes) {
        // The JDK parent is the ClassLoader view of the reference, while backend keeps the
        // reference itself for loadGuestClass.
        super(ClassLoaderSupport.asClassLoader(parent));
        backend = parent;
        generatedClasses = classes;
    }

    @Override
    public final Class<?> loadClass(String hostName) throws ClassNotFoundException {
        return loadClass(hostName, false);
    }
    
    @Override
    public Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // Generated classes are checked before any delegation, so a name compiled here wins over a
        // same-named class elsewhere.
        Class clazz = loadGeneratedClass(name);
        if (clazz != null) {
            return clazz;
        }
        // Names under renlera., plus CodeImpl and Inaccessible, are resolved by the environment
        // rather than the guest backend. All other names are decoded with NSLRSupport before the
        // guest lookup.
        if (! name.startsWith("renlera.") &&
            ! CodeImpl.class.getName().equals(name) &&
            ! Inaccessible.class.getName().equals(name)) {
            return loadGuestClass(NSLRSupport.decodeName(name), resolve);
        }
        return Environment.getEnvironment().loadObnonexClass(name);
    }

    protected Class<?> loadGeneratedClass(String className) {
    	// A null or empty map means every generated class has already been defined, so the lookup
    	// ends without touching the loaded-class table.
    	if (generatedClasses == null || generatedClasses.size() == 0) {
            return null;
        }
        Class<?> clazz = super.findLoadedClass(className);
        // A class already defined by this loader is returned here, because its buffer was removed
        // at definition and the map lookup below would miss it.
        if (clazz != null && clazz.getClassLoader() == this) {
            return clazz;
        }
        // Removing the buffer means each generated class is defined at most once.
        final GeneratedClassBuffer buffer = generatedClasses.remove(className);
        if (buffer != null) {
            // Dropping the drained map lets later calls leave at the first check.
            if (generatedClasses.size() == 0) {
                generatedClasses = null;
            }
            try {
				ClassFileInfo classFile = new ClassFileInfo(buffer.getBytes());
				// The prefix test runs on the class's internal slash name, so only the block's
				// CodeImpl classes, inner ones included, go through ArmrEvent.transformArmrPatch;
				// other generated classes are parsed unchanged.
				if (CodeBlock.isArmrPatchCanonicalSlashNamePrefix(classFile.getName())) {
					byte[] transformedArmrPatchClass = ArmrEvent.transformArmrPatch(buffer.getBytes());
					classFile = new ClassFileInfo(transformedArmrPatchClass);
				}
				return getRecompiler().recompileAndDefineClass(this, buffer.getName(), classFile, true);
            } catch (Exception failed) {
            	// On failure the self-test is told and null is returned, so loadClass falls
            	// through to delegation.
            	BuiltInSelfTest.ARMR.failIfEnabled(failed);
            	return null;
            }
        }
        return null;
    }

    /* Public methods */
    
    @Override
    public URL getResource(String name) {
    	// No resources are exposed; classes come only from buffers or delegation.
    	return null;
    }
    
    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
    	// An empty enumeration is returned rather than null.
    	return new Vector<URL>(0).elements();
    }

    @Override
    public InputStream getResourceAsStream(String name) {
    	return null;
    }
    
    /* ClassLoaderReference interface methods */
    
    @Override
    public Class loadGuestClass(String name, boolean resolve) throws ClassNotFoundException {
        return backend.loadGuestClass(name, resolve);
    }
    
    @Override
    public Recompiler getRecompiler() {
        return Recompiler.getRecompiler();
    }

    @Override
    public Class<?> defineProcessedGuestClass(String name, byte[] data, int off, int len, 
                                              MemberInfo memberInfo) 
                                                        throws ClassFormatError {
        BuiltInSelfTest.ENVIRONMENT.failIfEnabled("Invalid operation");
        throw new UnsupportedOperationException();
    }
 
    @Override
    public String isDisallowedClass(String dottedName) {
    	return null;
    }
    
    @Override
    public Class findLoadedGuestClass(String name) {
    	// CodeBlock.compile uses this to find the CodeImpl class this loader already defined.
    	return super.findLoadedClass(name);
    }
}
