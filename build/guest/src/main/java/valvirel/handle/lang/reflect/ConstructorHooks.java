/*
 * Implements java.lang.reflect.Constructor on top of a ConstructorBackend held in the reference
 * slot of each Constructor's Tag. Constructor objects are made through
 * UnsafeUtils.allocateInstance, and then a backend is attached through their tag. A clone shares
 * the source's backend object and constructor accessor. Most hooks read their answer from the
 * backend, while the accessor hooks read and write the constructorAccessor field through the
 * nested PrivilegedAccessor. Both factory methods first call initialize, which lazily fills the
 * shared static modifierEnum that newInstance uses to refuse enum classes.
 */
package valvirel.handle.lang.reflect;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.VMLog;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.UnsafeUtils;
import valvirel.handle.harmony.vm.VMStack;
import valvirel.host.lang.reflect.ConstructorBackend;

import sun.reflect.CallerSensitive;
import sun.reflect.ConstructorAccessor;
import sun.reflect.Reflection;

@Inaccessible
public class ConstructorHooks {
    /**
     * Holds the value read from Modifier.ENUM, or -1 when it has not been read or cannot be read.
     * At -1 the enum check in newInstance is skipped.
     */
    private static int modifierEnum = -1;
    /**
     * Stays null until the first initialize call. After that it is non-null even if the field
     * lookup is unsupported, so the lookup is not retried and modifierEnum stays -1 in that case.
     */
    private static FieldAccess modifierEnumAccess = null;

    /**
     * Entry point for callers that hold a Constructor rather than its Tag. The tag is looked up
     * first and then read through getBackend.
     */
    public static ConstructorBackend getAttachedBackend(Constructor constructor) {
        return getBackend(TagAccessor.getTag(constructor));
    }

    /**
     * Casts whatever the tag references. A tag with no backend attached yields null, and later
     * calls on that result would throw NullPointerException.
     */
    protected static ConstructorBackend getBackend(Tag tag) {
        return (ConstructorBackend) tag.reference;
    }

    private static void setBackend(Tag tag, ConstructorBackend backend) {
        tag.reference = backend;
    }

    /**
     * getInt(null) reads Modifier.ENUM as a static field, so no instance is needed. The read
     * happens only when the FieldAccess reports that it is supported.
     */
    private static void initialize() {
        if (modifierEnumAccess == null) {
            modifierEnumAccess = new FieldAccess(BuiltInSelfTest.REFLECTION, "java/lang/reflect/Modifier.ENUM");
            if (modifierEnumAccess.isSupported()) {
                modifierEnum = modifierEnumAccess.getInt(null);
            }
        }
    }

    /**
     * With a null clonedFrom, nothing is attached to the new object's tag. Otherwise the same
     * ConstructorBackend reference and the same accessor are shared, not copied, so both objects
     * resolve to one backend.
     */
    public static Constructor newConstructor(Constructor clonedFrom) {
        initialize();
        Constructor constructorObject = (Constructor) UnsafeUtils.allocateInstance(Constructor.class);
        Tag tag = TagAccessor.getTag(constructorObject);
        if (clonedFrom != null) {
            Tag clonedFromTag = TagAccessor.getTag(clonedFrom);
            setBackend(tag, getBackend(clonedFromTag));
            PrivilegedAccessor.setAccessor(constructorObject, PrivilegedAccessor.getAccessor(clonedFrom));
        }
        return constructorObject;
    }

    public static Constructor newConstructor(ConstructorBackend backend) {
        initialize();
        Constructor constructorObject = (Constructor) UnsafeUtils.allocateInstance(Constructor.class);
        Tag tag = TagAccessor.getTag(constructorObject);
        setBackend(tag, backend);
        return constructorObject;
    }

    /**
     * A member clone is a new Constructor that shares the source's backend and accessor through
     * newConstructor(Constructor).
     */
    public static AccessibleObject cloneMember(Constructor constructor) {
        return newConstructor(constructor);
    }

    public static Class[] getUnclonedParameterTypes(Constructor c) {
        return getBackend(TagAccessor.getTag(c)).getUnclonedParameterTypes();
    }

    @MethodHookFor(method = "java/lang/reflect/Constructor.isVarArgs()Z")
    public static boolean isVarArgs(Tag tag, Constructor impl) {
        return getBackend(tag).isVarArgs();
    }

    @MethodHookFor(method = "java/lang/reflect/Constructor.isSynthetic()Z")
    public static boolean isSynthetic(Tag tag, Constructor impl) {
        return getBackend(tag).isSynthetic();
    }

    /**
     * A null or non-Constructor argument fails instanceof and gives false. Otherwise equality is
     * decided by checkEqual on the two backends, not by object identity.
     */
    @MethodHookFor(method = "java/lang/reflect/Constructor.equals(Ljava/lang/Object;)Z")
    public static boolean equals(Tag tag, Constructor impl, Object object) {
        if (object instanceof Constructor) {
            Tag objectTag = TagAccessor.getTag(object);
            return ConstructorBackend.checkEqual(getBackend(tag), getBackend(objectTag));
        }
        return false;
    }

    @MethodHookFor(method = "java/lang/reflect/Constructor.getDeclaringClass()Ljava/lang/Class;")
    public static Class getDeclaringClass(Tag tag, Constructor impl) {
        return getBackend(tag).getDeclaringClass();
    }

    @MethodHookFor(method = "java/lang/reflect/Constructor.getExceptionTypes()[Ljava/lang/Class;")
    public static Class<?>[] getExceptionTypes(Tag tag, Constructor impl) {
        return getBackend(tag).getExceptionTypes();
    }

    @MethodHookFor(method = "java/lang/reflect/Constructor.getModifiers()I")
    public static int getModifiers(Tag tag, Constructor impl) {
        return getBackend(tag).getModifiers();
    }

    /**
     * The name is the declaring class's getName. For example, a constructor of java.util.ArrayList
     * reports "java.util.ArrayList".
     */
    @MethodHookFor(method = "java/lang/reflect/Constructor.getName()Ljava/lang/String;")
    public static String getName(Tag tag, Constructor impl) {
        return getDeclaringClass(tag, impl).getName();
    }

    @MethodHookFor(method = "java/lang/reflect/Constructor.getParameterTypes()[Ljava/lang/Class;")
    public static Class<?>[] getParameterTypes(Tag tag, Constructor impl) {
        return getBackend(tag).getParameterTypes();
    }

    @MethodHookFor(method = "java/lang/reflect/Constructor.hashCode()I")
    public static int hashCode(Tag tag, Constructor impl) {
        return getBackend(tag).hashCode();
    }

    @CallerSensitive
    @MethodHookFor(method = "java/lang/reflect/Constructor.newInstance([Ljava/lang/Object;)Ljava/lang/Object;")
    public static Object newInstance(Tag tag, Constructor impl, Object... args) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        Class clazz = getDeclaringClass(tag, impl);
        // A constructor that is already accessible skips both the quick check and the caller
        // lookup.
        if (!impl.isAccessible()) {
            int modifiers = getModifiers(tag, impl);
            // The caller's class is fetched from VMStack only when the quick member-access check
            // fails, so the full access check runs only on that path.
            if (!Reflection.quickCheckMemberAccess(clazz, modifiers)) {
                Class<?> caller = VMStack.getCallerClass(0);
                ReflectHelperStubs.checkAccess(impl, caller, clazz, null, modifiers);
            }
        }
        // This check runs even for accessible constructors. For example, if the declaring class's
        // modifiers contain the ENUM bit, the call throws before any accessor or backend is used.
        if (modifierEnum != -1 && (clazz.getModifiers() & modifierEnum) != 0) {
            throw new IllegalArgumentException("Cannot reflectively create enum objects");
        }
        ConstructorAccessor accessor;
        // A stored accessor takes priority. Only when none is set does the backend create the
        // instance.
        if ((accessor = PrivilegedAccessor.getAccessor(impl)) != null) {
            return accessor.newInstance(args);
        }
        return getBackend(tag).newInstance(args);
    }

    /**
     * Registered only for the JRE 4 to 7 families listed in jre. Any Exception raised while
     * building the text is returned as "<" + e + ">" instead of being thrown.
     */
    @MethodHookFor(method = "java/lang/reflect/Constructor.toString()Ljava/lang/String;", jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7})
    public static String toString(Tag tag, Constructor impl) {
        try {
            StringBuffer sb = new StringBuffer();
            // Masking with constructorModifiers keeps only the bits the backend treats as valid
            // for constructors. A result of 0 prints no modifier prefix at all.
            int mod = getModifiers(tag, impl) & ConstructorBackend.constructorModifiers();
            if (mod != 0) {
                sb.append(Modifier.toString(mod) + " ");
            }
            // Declaring and parameter types are formatted by FieldHooks.getTypeName, but exception
            // types below use plain getName. Entries in both lists are joined with "," and no
            // space.
            sb.append(FieldHooks.getTypeName(null, null, getDeclaringClass(tag, impl)));
            sb.append("(");
            Class<?>[] params  = getParameterTypes(tag, impl);
            for (int j = 0; j < params.length; j++) {
                sb.append(FieldHooks.getTypeName(null, null, params[j]));
                if (j < (params.length - 1)) {
                    sb.append(",");
                }
            }
            sb.append(")");
            Class<?>[] exceptions = getExceptionTypes(tag, impl);
            if (exceptions.length > 0) {
                sb.append(" throws ");
                for (int k = 0; k < exceptions.length; k++) {
                    sb.append(exceptions[k].getName());
                    if (k < (exceptions.length - 1)) {
                        sb.append(",");
                    }
                }
            }
            return sb.toString();
        } catch (Exception e) {
            return "<" + e + ">";
        }
    }

    /**
     * Both accessor hooks go through PrivilegedAccessor to the Constructor's constructorAccessor
     * field, the same field that newInstance checks first.
     */
    @MethodHookFor(method = "java/lang/reflect/Constructor.getConstructorAccessor()Lsun/reflect/ConstructorAccessor;")
    public static ConstructorAccessor getConstructorAccessor(Tag tag, Constructor impl) {
        return PrivilegedAccessor.getAccessor(impl);
    }

    @MethodHookFor(method = "java/lang/reflect/Constructor.setConstructorAccessor(Lsun/reflect/ConstructorAccessor;)V")
    public static void setConstructorAccessor(Tag tag, Constructor impl, ConstructorAccessor accessor) {
        PrivilegedAccessor.setAccessor(impl, accessor);
    }

    @MethodHookFor(method = "java/lang/reflect/Constructor.getSlot()I")
    public static int getSlot(Tag tag, Constructor impl) {
        return 0;
    }

    @MethodHookFor(method = "java/lang/reflect/Constructor.copy()Ljava/lang/reflect/Constructor;")
    public static Constructor copy(Tag tag, Constructor impl) {
        VMLog.__assert(false, "not implemented yet");
        throw new InternalError("Constructor error");
    }

    /**
     * Its two static methods are private, yet ConstructorHooks can call them because Java lets an
     * enclosing class reach the private members of its nested classes.
     */
    public static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
        private static ConstructorAccessor getAccessor(Constructor constructor) {
            return constructor.constructorAccessor;
        }

        private static void setAccessor(Constructor constructor, ConstructorAccessor accessor) {
            constructor.constructorAccessor = accessor;
        }
    }
}
