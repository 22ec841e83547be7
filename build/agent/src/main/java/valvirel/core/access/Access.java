/*
 * Base for the access classes below, each of which keeps its installed instance in a static field
 * named access and exposes servlet, JSP or JDK calls that take plain Object arguments. Subclasses
 * set that field once through checkInstall, which rejects a second install or a null instance.
 * Every construction runs a check that the public instance methods of the class directly below
 * Access pass ClassLoaderSupport.isCompatibleMethod. checkAllInstalled scans the agent jar and
 * reports each access class whose access field is still null or absent.
 */
package valvirel.core.access;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.ClassLoaderSupport;
import valvirel.core.env.Environment;

public abstract class Access {
    /**
     * Fails through the ENVIRONMENT self-test when an instance is already installed or the new one
     * is null, throwing whatever failIfEnabledWithThrow returns.
     */
    static void checkInstall(Access prevAccess, Access newAccess) {
        if (prevAccess != null || newAccess == null) {
            throw BuiltInSelfTest.ENVIRONMENT.failIfEnabledWithThrow("install failed");
        }
    }
    
    /** Reports every Access class in the agent jar whose instance has not been installed. */
    public static void checkAllInstalled() {
        try {
            JarFile jarFile = null;
            try {
                jarFile = new JarFile(Environment.getEnvironment().getAgentJarFile());
                Enumeration<JarEntry> entries = jarFile.entries();
                String accessClassFilename = Access.class.getName().replace('.', '/') + ".class";
                // For "valvirel/core/access/Access.class" this gives "valvirel/core/access", the
                // jar directory of every access class.
                String accessPackage = accessClassFilename.substring(0, accessClassFilename.lastIndexOf('/'));                    
                
                ClassLoader accessLoader = Access.class.getClassLoader();
                while (entries.hasMoreElements()) {
                    JarEntry entry = entries.nextElement();
                    String entryName = entry.getName();
                    // Keeps only top-level classes directly in the package: in
                    // "valvirel/core/access/CookieAccess.class" the last '/' is at index 20, the
                    // prefix length, while an entry in a subpackage has a later '/'.
                    if (    entryName.startsWith(accessPackage) && 
                            entryName.lastIndexOf('/') == accessPackage.length() &&
                            entryName.endsWith(".class") &&
                            !entryName.contains("$") &&        // exclude nested classes.
                            !entryName.equals(accessClassFilename)) {  // exclude Access class.
                        String className = entryName.substring(0, entryName.length() - ".class".length());
                        className = className.replace('/', '.');
                        // Loads without running static initializers; reading the static field
                        // below does initialize the class.
                        Class clazz = Class.forName(className, false, accessLoader);
                        
                        try {
                            // Relies on every access class naming its static instance field
                            // access, as the subclasses in this package do.
                            Field accessField = clazz.getDeclaredField("access");
                            accessField.setAccessible(true);
                            Object value = accessField.get(null);
                            if (value == null) {
                                BuiltInSelfTest.ENVIRONMENT.fail(
                                    "Access class '" + className + "' is not installed");
                            }
                        } catch (NoSuchFieldException missing) {
                            BuiltInSelfTest.ENVIRONMENT.fail(
                                "field 'access' is missing from Access class '" + className + "'");
                        }
                    }
                }
            } finally {
                if (jarFile != null) {
                    jarFile.close();
                }
            }
        } catch (Throwable failed) {
            // Any failure, such as an unreadable jar or a class that cannot be loaded, ends the
            // whole scan and is reported once; later entries are not checked.
            BuiltInSelfTest.ENVIRONMENT.fail(failed);
        }
    }
    
    public static Object getPlatformLoader() {
        return ClassLoaderSupport.getPlatformLoader();
    }

    /**
     * Runs before the subclass's field initializers, so the check may use only reflection data and
     * not the subclass's handle fields.
     */
    protected Access() {
        testForIncompatibleMethods();
    }

    private void testForIncompatibleMethods() { 
        try {
            Class clazz = getClass();
            // Walks up to the class whose direct superclass is Access, so for an implementation
            // subclass of CookieAccess the declared methods of CookieAccess are checked, not those
            // of the subclass.
            while (true) {
                if (clazz.getSuperclass() == Access.class) {
                    break;
                }
                clazz = clazz.getSuperclass();
            }
            Method[] methods = clazz.getDeclaredMethods();
            for (Method next : methods) {
                if (    Modifier.isPublic(next.getModifiers()) && 
                        !Modifier.isStatic(next.getModifiers()) &&
                        !ClassLoaderSupport.isCompatibleMethod(next)) {
                    BuiltInSelfTest.ENVIRONMENT.fail("incompatible method in access class '" + next + "'");
                }
            } 
        } catch (Throwable failed) {
            BuiltInSelfTest.ENVIRONMENT.fail(failed);
        }
    }
}
