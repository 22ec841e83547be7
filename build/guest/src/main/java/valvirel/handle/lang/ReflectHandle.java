package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import valvirel.handle.VC;
import valvirel.handle.lang.reflect.ConstructorHooks;
import valvirel.handle.lang.reflect.FieldHooks;
import valvirel.handle.lang.reflect.MethodHooks;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.lang.ClassBackend;
import valvirel.host.lang.ClassData;
import valvirel.host.lang.reflect.ConstructorBackend;
import valvirel.host.lang.reflect.ExecutableBackend;
import valvirel.host.lang.reflect.FieldBackend;
import valvirel.host.lang.reflect.MethodBackend;
import valvirel.host.lang.reflect.ReflectBackend;
import valvirel.host.lang.reflect.ReflectionGuestAccessor;

/**
 * The guest's entry to the host reflection backend: makes guest Field, Method and Constructor
 * objects for host backends, keeps the class data of classes that no guest loader defines, and
 * passes the hidden and trapped members of the kernel classes on to the backend.
 */
@Inaccessible
public final class ReflectHandle {

	/**
	 * Class data of the classes that are not defined by a guest class loader, keyed by class.
	 */
	private static final Map<Class, ClassData> NON_GUEST_CLASS_DATA = new HashMap<Class, ClassData>();

	private ReflectHandle() {
	}

	public static ReflectBackend getAttachedBackend() {
		return ReflectBackend.getInstance();
	}

	/**
	 * Called once the bootstrap loader is live: from then on the host reaches guest reflection
	 * objects (JNI reflection calls) through this library.
	 */
	public static void goLive() {
		getAttachedBackend().setGuestAccessor(new GuestAccessor());
	}

	// ------ guest reflection objects

	public static Method newMethod(MethodBackend backend) {
		return MethodHooks.newMethod(backend);
	}

	public static Constructor newConstructor(ConstructorBackend backend) {
		return ConstructorHooks.newConstructor(backend);
	}

	public static Field newField(FieldBackend backend) {
		return FieldHooks.newField(backend);
	}

	public static Field newField(Class declaringClass, String name, Class type, int modifiers, int slot,
			String signature, byte[] annotations) {
		try {
			return newField(getAttachedBackend().newFieldBackend(
					declaringClass, name, type, modifiers, slot, signature, annotations));
		}
		catch (NoSuchFieldException e) {
			throw new NoSuchFieldError(e.getMessage());
		}
	}

	public static Method newMethod(Class declaringClass, String name, Class[] parameterTypes, Class returnType,
			Class[] checkedExceptions, int modifiers, int slot, String signature, byte[] annotations,
			byte[] parameterAnnotations, byte[] annotationDefault) {
		try {
			return newMethod(MethodBackend.newMethod(VC.getContainerReference(), declaringClass, name,
					parameterTypes, returnType, checkedExceptions, modifiers, slot, signature, annotations,
					parameterAnnotations, annotationDefault));
		}
		catch (NoSuchMethodException e) {
			throw new NoSuchMethodError(e.getMessage());
		}
	}

	public static Constructor newConstructor(Class declaringClass, Class[] parameterTypes, Class[] checkedExceptions,
			int modifiers, int slot, String signature, byte[] annotations, byte[] parameterAnnotations) {
		try {
			return newConstructor(ConstructorBackend.newConstructor(VC.getContainerReference(), declaringClass,
					parameterTypes, checkedExceptions, modifiers, slot, signature, annotations,
					parameterAnnotations));
		}
		catch (NoSuchMethodException e) {
			throw new NoSuchMethodError(e.getMessage());
		}
	}

	/**
	 * The public methods of clazz as the guest sees them.
	 */
	public static Method[] getMethods(Class clazz) {
		final ReflectBackend backend = getAttachedBackend();
		final Object[] hostMethods = backend.getMethodsForGuest(clazz);
		final Method[] methods = new Method[hostMethods.length];
		for (int i = 0; i < hostMethods.length; i++) {
			methods[i] = newMethod(backend.newMethodBackend(hostMethods[i]));
		}
		return methods;
	}

	// ------ class data

	/**
	 * The class data of a guest class is kept by its loader backend, that of any other class here.
	 */
	public static ClassData getClassData(Class clazz) {
		final ClassLoaderBackend loaderBackend = ClassBackend.getClassLoaderBackendFromClass(clazz);
		if (loaderBackend != null) {
			return loaderBackend.getClassData(clazz);
		}
		synchronized (NON_GUEST_CLASS_DATA) {
			return NON_GUEST_CLASS_DATA.get(clazz);
		}
	}

	/**
	 * Registers the class data of a class that no guest loader defines. The first registration
	 * wins; the registered data is returned.
	 */
	public static ClassData setNonGuestClassData(Class clazz, ClassData classData) {
		synchronized (NON_GUEST_CLASS_DATA) {
			final ClassData known = NON_GUEST_CLASS_DATA.get(clazz);
			if (known != null) {
				return known;
			}
			NON_GUEST_CLASS_DATA.put(clazz, classData);
			return classData;
		}
	}

	// ------ hidden and trapped kernel class members

	public static void addHiddenConstructor(Object realConstructor) {
		getAttachedBackend().addGuestHiddenConstructor(realConstructor);
	}

	public static void addHiddenMethod(Object realMethod) {
		getAttachedBackend().addGuestHiddenMethod(realMethod);
	}

	public static void addHiddenField(Object realField) {
		getAttachedBackend().addGuestHiddenField(realField);
	}

	public static void addTrappedConstructor(Object realConstructor, Object trapMethod) {
		getAttachedBackend().addGuestTrappedConstructor(realConstructor, trapMethod);
	}

	public static void addTrappedMethod(Object realMethod, Object trapMethod) {
		getAttachedBackend().addGuestTrappedMethod(realMethod, trapMethod);
	}

	public static void addTrappedField(Object realField, Object trapMethod) {
		getAttachedBackend().addGuestTrappedField(realField, trapMethod);
	}

	/**
	 * Maps guest reflection objects to their backends and makes guest reflection objects for host
	 * members, for the host side.
	 */
	private static final class GuestAccessor extends ReflectionGuestAccessor {

		public FieldBackend getFieldBackend(Object guestField) {
			return (guestField instanceof Field) ? FieldHooks.getAttachedBackend((Field) guestField) : null;
		}

		public ExecutableBackend getExecutableBackend(Object guestExecutable) {
			if (guestExecutable instanceof Method) {
				return MethodHooks.getAttachedBackend((Method) guestExecutable);
			}
			if (guestExecutable instanceof Constructor) {
				return ConstructorHooks.getAttachedBackend((Constructor) guestExecutable);
			}
			return null;
		}

		public Object newGuestField(Field hostField) {
			return newField(getAttachedBackend().newFieldBackend(hostField));
		}

		public Object newGuestMethod(Method hostMethod) {
			return newMethod(getAttachedBackend().newMethodBackend(hostMethod));
		}

		public Object newGuestConstructor(Constructor hostConstructor) {
			return newConstructor(getAttachedBackend().newConstructorBackend(hostConstructor));
		}
	}
}
