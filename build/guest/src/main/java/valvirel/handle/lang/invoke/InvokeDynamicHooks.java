/*
 * Implements java.lang.invoke methods for guest code (Lookup find and unreflect methods,
 * MethodHandle.invokeWithArguments, MethodHandles helpers and MethodType factories) as static
 * methods that take the receiver as their first argument. Methods that take a List turn it into an
 * array, or pass null on, before calling InvokeDynamicBackend. findStatic and findVirtual first
 * ask lookupTrapMethod for a handle to a method declared on a matching bootstrap class, and use
 * the backend only when it returns null. The unreflect methods pass the backend object attached to
 * the reflective Method, Field or Constructor, plus its accessible flag. No mutable state is
 * shared between the methods.
 */
package valvirel.handle.lang.invoke;

import sylara.unsafe.Inaccessible;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;

import valvirel.core.recompiler.InvokeHookFor;
import valvirel.handle.lang.ClassHandle;
import valvirel.handle.lang.reflect.ConstructorHooks;
import valvirel.handle.lang.reflect.FieldHooks;
import valvirel.handle.lang.reflect.MethodHooks;
import valvirel.host.BootstrapClassLoader;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.lang.invoke.InvokeDynamicBackend;
import valvirel.host.lang.reflect.ConstructorBackend;
import valvirel.host.lang.reflect.FieldBackend;
import valvirel.host.lang.reflect.MethodBackend;
import valvirel.host.lunicore.LunicoreHelperBackend;
import valvirel.unsafe.IntrinsicImpl;

@Inaccessible
public final class InvokeDynamicHooks {

    /**
     * Returns a handle for a method that matches name and descriptor exactly, or null so the
     * caller falls back to InvokeDynamicBackend. The checks run in this order: class names flagged
     * by isObnonexClass are rejected, then classes with a non-null loader and classes that are not
     * Lunicore classes are skipped, and only then is the class hierarchy searched.
     */
    private static MethodHandle lookupTrapMethod(Lookup lookup, Class ref, String name, MethodType descriptor, boolean log) throws NoSuchMethodException, IllegalAccessException {
        // This test comes before the loader check, so a flagged name raises NoSuchMethodException
        // whatever loader defined the class, and the message has the form owner.name followed by
        // the MethodType text.
        if (BootstrapClassLoader.isObnonexClass(ref.getName())) {
            throw new NoSuchMethodException(ref.getName() + '.' + name + descriptor);
        }
        ClassLoader loader = ClassHandle.getClassLoaderSafe(ref);
        // A null loader marks a bootstrap class; any class with its own loader goes straight to
        // the backend lookup.
        if (loader != null) { // only classes of the bootstrap loader are trapped
            return null;
        }

        if(!LunicoreHelperBackend.isLunicoreClass(ref)) {
            return null;
        }

        Class[] paramTypes = descriptor.parameterArray();
        Class returnType = descriptor.returnType();
        Class clazz = ref;
        // Walks from ref up through each superclass to Object, so the nearest declaring class
        // wins. getDeclaredMethods also lists private methods of the superclasses. Example: if ref
        // is C extends B and only B declares foo(int)void, C finds nothing, B matches, and the
        // search stops there.
        do {
            Method[] methods = clazz.getDeclaredMethods();
            for (Method m : methods) {
                if (name.equals(m.getName())) {
                    Class[] params = m.getParameterTypes();
                    // Arrays.equals compares the parameter classes by identity at each index, so a
                    // subtype or a boxed type does not match; on a mismatch the loop simply moves
                    // to the next method.
                    if (!Arrays.equals(paramTypes, params)) {
                        //parms not equals
                    } else {
                        Class ret = m.getReturnType();
                        // The return type must be the identical Class; a method whose return type
                        // is narrower than the requested one is passed over.
                        if (ret != returnType) {
                            //matching error parameter ret type is not correct
                        } else {
                            // trap method handle creation
                            MethodHandle handle = unreflect(lookup, m);
                            // An instance handle made from a superclass method takes the declaring
                            // class as its receiver parameter. It is recast so its receiver is
                            // ref, which is the type findVirtual callers expect. Example: foo
                            // found on B for ref C turns (B,int)void into (C,int)void. For a
                            // static method, parameter 0 is an ordinary argument and is left
                            // alone.
                            if (!Modifier.isStatic(m.getModifiers()) && handle.type().parameterType(0) != ref) {
                                handle = MethodHandles.explicitCastArguments(handle, handle.type().changeParameterType(0, ref));
                            }
                            return handle;
                        }
                    }
                }
            }
        } while ((clazz = clazz.getSuperclass()) != null);
        // No method with that name, parameter list and return type was found anywhere in the
        // hierarchy.
        return null;
    }

    /**
     * Removes every array dimension before the name check, so String[][] is checked as String. A
     * flagged name raises TypeNotPresentException with a ClassNotFoundException of the same name
     * as its cause.
     */
    private static void checkTypeNotPresentException(Class returnType) {
        Class tmp = returnType;
        while(tmp.isArray()) {
            tmp = tmp.getComponentType();
        }
        if (BootstrapClassLoader.isObnonexClass(tmp.getName())) {
            throw new TypeNotPresentException(tmp.getName(), new ClassNotFoundException(tmp.getName()));
        }
    }

    /**
     * Implementation of {@code java.lang.invoke.MethodHandle.invokeWithArguments(List<?>)}
     * @see java.lang.invoke.MethodHandle#invokeWithArguments(List)
     */
    @IntrinsicImpl(alias = "java/lang/invoke/MethodHandle.invokeWithArguments(Ljava/util/List;)Ljava/lang/Object;")
    public static Object invokeWithArguments(MethodHandle handle, List arguments) throws Throwable {
        // A null list is passed on as a null array rather than failing here, so the backend
        // decides what happens for null.
        return InvokeDynamicBackend.invokeWithArguments(handle, arguments != null ? arguments.toArray() : null);
    }

    /**
     * Implementation of {@code java.lang.invoke.MethodHandles.dropArguments(MethodHandle, int, List<? extends Class<?>>)}
     * @see java.lang.invoke.MethodHandles#dropArguments(MethodHandle, int, List)
     */
    @IntrinsicImpl(alias = "java/lang/invoke/MethodHandles.dropArguments(Ljava/lang/invoke/MethodHandle;ILjava/util/List;)Ljava/lang/invoke/MethodHandle;")
    public static MethodHandle dropArguments(MethodHandle target, int pos, List<Class<?>> valueTypes) {
        // toArray(new Class[0]) produces an array typed Class[], which is what the backend takes;
        // a null list becomes null.
        return InvokeDynamicBackend.dropArguments(target, pos, valueTypes != null ? valueTypes.toArray(new Class[0]) : null);
    }

    /**
     * Calls the host MethodHandles directly, but rethrows any IllegalArgumentException with the
     * message "not an array: " plus the class; the host exception is not attached as the cause.
     */
    @InvokeHookFor(method="java/lang/invoke/MethodHandles.arrayElementGetter(Ljava/lang/Class;)Ljava/lang/invoke/MethodHandle;")
    public static MethodHandle arrayElementGetter(Class arrayClass) {
        try {
            return MethodHandles.arrayElementGetter(arrayClass);
        } catch (IllegalArgumentException failed) {
            throw new IllegalArgumentException("not an array: "+arrayClass);
        }
    }

    /**
     * Same handling as arrayElementGetter, for the setter handle.
     */
    @InvokeHookFor(method="java/lang/invoke/MethodHandles.arrayElementSetter(Ljava/lang/Class;)Ljava/lang/invoke/MethodHandle;")
    public static MethodHandle arrayElementSetter(Class arrayClass) {
        try {
            return MethodHandles.arrayElementSetter(arrayClass);
        } catch (IllegalArgumentException failed) {
            throw new IllegalArgumentException("not an array: "+arrayClass);
        }
    }

    /**
     * Implementation of {@code java.lang.invoke.MethodHandles$Lookup.bind(Object, String, MethodType)}
     * @see java/lang/invoke/MethodHandles$Lookup#bind(Object, String, MethodType)
     */
    @IntrinsicImpl(alias = "java/lang/invoke/MethodHandles$Lookup.bind(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/invoke/MethodType;)Ljava/lang/invoke/MethodHandle;")
    public static MethodHandle bind(Lookup this_, Object receiver, String name, MethodType type) throws NoSuchMethodException, IllegalAccessException {
        // Goes straight to the host Lookup, with no trap search and no backend call; findStatic
        // and findVirtual are the only lookups here that try lookupTrapMethod.
        return this_.bind(receiver, name, type);
    }

    /**
     * Implementation of {@code java.lang.invoke.MethodHandles$Lookup.findConstructor(Class<?>, MethodType)}
     * @see java/lang/invoke/MethodHandles$Lookup.findConstructor(Class<?>, MethodType)
     */
    @IntrinsicImpl(alias = "java/lang/invoke/MethodHandles$Lookup.findConstructor(Ljava/lang/Class;Ljava/lang/invoke/MethodType;)Ljava/lang/invoke/MethodHandle;")
    public static MethodHandle findConstructor(Lookup this_, Class ref, MethodType type) throws NoSuchMethodException, IllegalAccessException {
        return this_.findConstructor(ref, type);
    }

    /**
     * Implementation of {@code java.lang.invoke.MethodHandles$Lookup.findGetter(Class<?>, String, Class<?>)}
     * @see java/lang/invoke/MethodHandles$Lookup.findGetter(Class<?>, String, Class<?>)
     */
    @IntrinsicImpl(alias = "java/lang/invoke/MethodHandles$Lookup.findGetter(Ljava/lang/Class;Ljava/lang/String;Ljava/lang/Class;)Ljava/lang/invoke/MethodHandle;")
    public static MethodHandle findGetter(Lookup this_, Class ref, String name, Class type) throws NoSuchFieldException, IllegalAccessException {
        return this_.findGetter(ref, name, type);
    }

    /**
     * Implementation of {@code java.lang.invoke.MethodHandles$Lookup.findSetter(Class<?>, String, Class<?>)}
     * @see java/lang/invoke/MethodHandles$Lookup.findSetter(Class<?>, String, Class<?>)
     */
    @IntrinsicImpl(alias = "java/lang/invoke/MethodHandles$Lookup.findSetter(Ljava/lang/Class;Ljava/lang/String;Ljava/lang/Class;)Ljava/lang/invoke/MethodHandle;")
    public static MethodHandle findSetter(Lookup this_, Class ref, String name, Class type) throws NoSuchFieldException, IllegalAccessException {
        return this_.findSetter(ref, name, type);
    }

    /**
     * Implementation of {@code java.lang.invoke.MethodHandles$Lookup.findSpecial(Class<?>, String, MethodType, Class<?>)}
     * @see java/lang/invoke/MethodHandles$Lookup.findSpecial(Class<?>, String, MethodType, Class<?>)
     */
    @IntrinsicImpl(alias = "java/lang/invoke/MethodHandles$Lookup.findSpecial(Ljava/lang/Class;Ljava/lang/String;Ljava/lang/invoke/MethodType;Ljava/lang/Class;)Ljava/lang/invoke/MethodHandle;")
    public static MethodHandle findSpecial(Lookup this_, Class ref, String name, MethodType type, Class specialCaller) throws NoSuchMethodException, IllegalAccessException {
        return this_.findSpecial(ref, name, type, specialCaller);
    }

    /**
     * Implementation of {@code java.lang.invoke.MethodHandles$Lookup.findStatic(Class<?>, String, MethodType)}
     * @see java/lang/invoke/MethodHandles$Lookup.findStatic(Class<?>, String, MethodType)
     */
    @IntrinsicImpl(alias = "java/lang/invoke/MethodHandles$Lookup.findStatic(Ljava/lang/Class;Ljava/lang/String;Ljava/lang/invoke/MethodType;)Ljava/lang/invoke/MethodHandle;")
    public static MethodHandle findStatic(Lookup this_, Class ref, String name, MethodType type) throws NoSuchMethodException, IllegalAccessException {
        // The trap handle has priority; the backend lookup runs only when lookupTrapMethod returns
        // null. Exceptions from lookupTrapMethod are passed on unchanged.
        MethodHandle trapMh = lookupTrapMethod(this_, ref, name, type, false);
        if (trapMh == null) {
            return InvokeDynamicBackend.findStatic(this_, ref, name, type);
        }
        return trapMh;
    }

    /**
     * Implementation of {@code java.lang.invoke.MethodHandles$Lookup.findStaticGetter(Class<?>, String, Class<?>)}
     * @see java/lang/invoke/MethodHandles$Lookup#findStaticGetter(Class<?>, String, Class<?>)
     */
    @IntrinsicImpl(alias = "java/lang/invoke/MethodHandles$Lookup.findStaticGetter(Ljava/lang/Class;Ljava/lang/String;Ljava/lang/Class;)Ljava/lang/invoke/MethodHandle;")
    public static MethodHandle findStaticGetter(Lookup this_, Class ref, String name, Class type) throws NoSuchFieldException, IllegalAccessException {
        return this_.findStaticGetter(ref, name, type);
    }

    /**
     * Implementation of {@code java.lang.invoke.MethodHandles$Lookup.findStaticSetter(Class<?>, String, Class<?>)}
     * @see java/lang/invoke/MethodHandles$Lookup#findStaticSetter(Class<?>, String, Class<?>)
     */
    @IntrinsicImpl(alias = "java/lang/invoke/MethodHandles$Lookup.findStaticSetter(Ljava/lang/Class;Ljava/lang/String;Ljava/lang/Class;)Ljava/lang/invoke/MethodHandle;")
    public static MethodHandle findStaticSetter(Lookup this_, Class ref, String name, Class type) throws NoSuchFieldException, IllegalAccessException {
        return this_.findStaticSetter(ref, name, type);
    }

    /**
     * Implementation of {@code java.lang.invoke.MethodHandles$Lookup.findVirtual(Class<?>, String, MethodType)}
     * @see java/lang/invoke/MethodHandles$Lookup#findVirtual(Class<?>, String, MethodType)
     */
    @IntrinsicImpl(alias = "java/lang/invoke/MethodHandles$Lookup.findVirtual(Ljava/lang/Class;Ljava/lang/String;Ljava/lang/invoke/MethodType;)Ljava/lang/invoke/MethodHandle;")
    public static MethodHandle findVirtual(Lookup this_, Class ref, String name, MethodType type) throws NoSuchMethodException, IllegalAccessException {
        // Same order as findStatic. A trap handle found on a superclass has already had its
        // receiver recast to ref.
        MethodHandle trapMh = lookupTrapMethod(this_, ref, name, type, false);
        if (trapMh == null) {
            return InvokeDynamicBackend.findVirtual(this_, ref, name, type);
        }
        return trapMh;
    }

    /**
     * Implementation of {@code java.lang.invoke.MethodHandles$Lookup.unreflect(Method)}
     * @see java/lang/invoke/MethodHandles$Lookup#unreflect(Method)
     */
    @IntrinsicImpl(alias = "java/lang/invoke/MethodHandles$Lookup.unreflect(Ljava/lang/reflect/Method;)Ljava/lang/invoke/MethodHandle;")
    public static MethodHandle unreflect(Lookup this_, Method method) throws IllegalAccessException {
        // The getBackend overload is picked from the static type Method. The isAccessible flag is
        // sent along so that the backend can take setAccessible into account.
        return InvokeDynamicBackend.unreflect(this_, getBackend(method), method.isAccessible());
    }

    /**
     * Implementation of {@code java.lang.invoke.MethodHandles$Lookup.unreflectSpecial(Method,Class<?>)}
     * @see java/lang/invoke/MethodHandles$Lookup#unreflectSpecial(Method,Class<?>)
     */
    @IntrinsicImpl(alias = "java/lang/invoke/MethodHandles$Lookup.unreflectSpecial(Ljava/lang/reflect/Method;Ljava/lang/Class;)Ljava/lang/invoke/MethodHandle;")
    public static MethodHandle unreflectSpecial(Lookup this_, Method method, Class specialCaller) throws IllegalAccessException {
        // The specialCaller goes to the backend unchanged, together with the method's backend and
        // its accessible flag.
        return InvokeDynamicBackend.unreflectSpecial(this_, getBackend(method), specialCaller, method.isAccessible());
    }

    /**
     * Implementation of {@code java.lang.invoke.MethodHandles$Lookup.unreflectConstructor(Constructor)}
     * @see java/lang/invoke/MethodHandles$Lookup#unreflectConstructor(Constructor)
     */
    @IntrinsicImpl(alias = "java/lang/invoke/MethodHandles$Lookup.unreflectConstructor(Ljava/lang/reflect/Constructor;)Ljava/lang/invoke/MethodHandle;")
    public static MethodHandle unreflectConstructor(Lookup this_, Constructor constructor) throws IllegalAccessException {
        // Uses the constructor's attached backend in place of the reflective Constructor object.
        return InvokeDynamicBackend.unreflectConstructor(this_, getBackend(constructor), constructor.isAccessible());
    }

    /**
     * Implementation of {@code java.lang.invoke.MethodHandles$Lookup.unreflectGetter(Field)}
     * @see java/lang/invoke/MethodHandles$Lookup#unreflectGetter(Field)
     */
    @IntrinsicImpl(alias = "java/lang/invoke/MethodHandles$Lookup.unreflectGetter(Ljava/lang/reflect/Field;)Ljava/lang/invoke/MethodHandle;")
    public static MethodHandle unreflectGetter(Lookup this_, Field field) throws IllegalAccessException {
        // Getter and setter both look up the field backend in the same way; only the backend
        // method they call differs.
        return InvokeDynamicBackend.unreflectGetter(this_, getBackend(field), field.isAccessible());
    }

    /**
     * Implementation of {@code java.lang.invoke.MethodHandles$Lookup.unreflectSetter(Field)}
     * @see java/lang/invoke/MethodHandles$Lookup#unreflectSetter(Field)
     */
    @IntrinsicImpl(alias = "java/lang/invoke/MethodHandles$Lookup.unreflectSetter(Ljava/lang/reflect/Field;)Ljava/lang/invoke/MethodHandle;")
    public static MethodHandle unreflectSetter(Lookup this_, Field field) throws IllegalAccessException {
        return InvokeDynamicBackend.unreflectSetter(this_, getBackend(field), field.isAccessible());
    }

    /**
     * Implementation of {@code java.lang.invoke.MethodHandles$Lookup.lookupModes()}
     * @see java/lang/invoke/MethodHandles$Lookup.lookupModes()
     */
    @IntrinsicImpl(alias = "java/lang/invoke/MethodHandles$Lookup.lookupModes()I")
    public static int lookupModes(Lookup this_) {
        // The mask 2+4+8+1 = 15 keeps only the PRIVATE, PROTECTED, PACKAGE and PUBLIC bits of the
        // host modes and clears every higher bit. Example: host modes 0x1F give 0x0F.
        return this_.lookupModes() & (2+4+8+1);
    }

    /**
     * Implementation of {@code java.lang.invoke.MethodType.appendParameterTypes(java.util.List)}
     * @see java/lang/invoke/MethodType#appendParameterTypes(List<Class<?>>)
     */
    @IntrinsicImpl(alias = "java/lang/invoke/MethodType.appendParameterTypes(Ljava/util/List;)Ljava/lang/invoke/MethodType;")
    public static MethodType appendParameterTypes(MethodType this_, List<Class<?>> list) {
        // A null list is passed on as a null array; otherwise the list is copied into a Class[]
        // for the backend.
        return InvokeDynamicBackend.appendParameterTypes(this_, list != null ? list.toArray(new Class[0]) : null);
    }

    /**
     * Implementation of {@code java.lang.invoke.MethodType.fromMethodDescriptorString(String,ClassLoader)}
     * @see java/lang/invoke/MethodType#fromMethodDescriptorString(String,ClassLoader)
     */
    @IntrinsicImpl(alias = "java/lang/invoke/MethodType.fromMethodDescriptorString(Ljava/lang/String;Ljava/lang/ClassLoader;)Ljava/lang/invoke/MethodType;")
    public static MethodType fromMethodDescriptorString(String unencodedDesc, ClassLoader loader) throws IllegalArgumentException, TypeNotPresentException {
        // A null loader is replaced by the bootstrap ClassLoader object, so
        // PrivilegedAccessor.getBackend has an instance whose backend it can read.
        if (loader == null) {
            loader = PrivilegedAccessor.getBootstrapClassLoader();
        }
        MethodType type = InvokeDynamicBackend.fromMethodDescriptorString(unencodedDesc, PrivilegedAccessor.getBackend(loader));
        // Each parameter type is checked in order, then the return type; the first flagged type
        // throws, and a type is returned only when all of them pass.
        for (int i = 0; i < type.parameterCount(); i++) {
            Class returnType = type.parameterType(i);
            checkTypeNotPresentException(returnType);
        }
        Class returnType = type.returnType();
        checkTypeNotPresentException(returnType);
        return type;
    }

    /**
     * Implementation of {@code java.lang.invoke.MethodType.toMethodDescriptorString()}
     * @see java/lang/invoke/MethodType#toMethodDescriptorString()
     */
    @IntrinsicImpl(alias = "java/lang/invoke/MethodType.toMethodDescriptorString()Ljava/lang/String;")
    public static String toMethodDescriptorString(MethodType methodType) {
        // Converting a MethodType back to a descriptor is done entirely by the backend.
        return InvokeDynamicBackend.toMethodDescriptorString(methodType);
    }

    /**
     * Implementation of {@code java.lang.invoke.MethodType.insertParameterTypes(int,java.util.List)}
     * @see java/lang/invoke/MethodType#insertParameterTypes(int,List<Class<?>>)
     */
    @IntrinsicImpl(alias = "java/lang/invoke/MethodType.insertParameterTypes(ILjava/util/List;)Ljava/lang/invoke/MethodType;")
    public static MethodType insertParameterTypes(MethodType type, int num, List<Class<?>> list) {
        // num is passed on unchecked, so any range check on the insertion index takes place in the
        // backend.
        return InvokeDynamicBackend.insertParameterTypes(type, num, list != null ? list.toArray(new Class[0]) : null);
    }

    /**
     * Implementation of {@code java.lang.invoke.MethodType.methodType(Class,java.util.List)}
     * @see java/lang/invoke/MethodType#methodType(Class<?>,List<Class<?>>)
     */
    @IntrinsicImpl(alias = "java/lang/invoke/MethodType.methodType(Ljava/lang/Class;Ljava/util/List;)Ljava/lang/invoke/MethodType;")
    public static MethodType methodType(Class type, List<Class<?>> list) {
        // The return type is passed as it is; only the parameter list is turned into an array.
        return InvokeDynamicBackend.methodType(type, list != null ? list.toArray(new Class[0]) : null);
    }

    /**
     * Implementation of {@code java.lang.invoke.MethodType.parameterList()}
     * @see java/lang/invoke/MethodType#parameterList()
     */
    @IntrinsicImpl(alias = "java/lang/invoke/MethodType.parameterList()Ljava/util/List;")
    public static List parameterList(MethodType type) {
        Class[] params = InvokeDynamicBackend.parameterList(type);
        // Arrays.asList gives a fixed-size list backed by the backend's array, so set writes
        // through and add or remove throw; a null array stays null.
        return params != null ? Arrays.asList(params) : null;
    }

    /**
     * Subclasses the sylara PrivilegedAccessor to read ClassLoader fields that guest code cannot
     * reach directly.
     */
    @Inaccessible
    static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {

        static ClassLoader getBootstrapClassLoader() {
            // Reads the static bootstrapClassLoader field of ClassLoader, which
            // fromMethodDescriptorString uses in place of a null loader.
            return ClassLoader.bootstrapClassLoader;
        }

        static ClassLoaderBackend getBackend(ClassLoader loader) {
            // Returns the ClassLoaderBackend attached to the given loader; the loader must not be
            // null, which fromMethodDescriptorString ensures beforehand.
            return loader.attachedBackend;
        }
    }

    /**
     * The three getBackend overloads are chosen at compile time from the argument's static type,
     * and each reads the backend that its Hooks class has attached to the reflective object.
     */
    private static MethodBackend getBackend(Method method) {
        return MethodHooks.getAttachedBackend(method);
    }

    private static FieldBackend getBackend(Field field) {
        // Used by both unreflectGetter and unreflectSetter.
        return FieldHooks.getAttachedBackend(field);
    }

    private static ConstructorBackend getBackend(Constructor constructor) {
        // Used only by unreflectConstructor.
        return ConstructorHooks.getAttachedBackend(constructor);
    }

}
