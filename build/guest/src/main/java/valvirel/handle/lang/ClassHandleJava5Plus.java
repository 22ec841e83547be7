/*
 * Supplies replacements for java.lang.Class reflection queries. Inner-class questions go to
 * LunicoreInnerClassHelper first and fall back to the Class itself. Generic information is built
 * from ClassBackend's generic signature and cached per class in its ClassData. The shared
 * classRepositoryNONE object marks classes that have no signature, and getGenericInfo turns it
 * into null so callers can fall back to raw types. Enum lookups rethrow failures with a message
 * that uses the canonical name.
 */
package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.GenericDeclaration;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

import valvirel.core.recompiler.InvokeHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.handle.lunicore.LunicoreInnerClassHelper;
import valvirel.host.lang.ClassBackend;
import valvirel.host.lang.ClassData;
import valvirel.host.lang.reflect.JavaLangAccessBackend;
import valvirel.unsafe.IntrinsicImpl;

import sun.reflect.generics.factory.CoreReflectionFactory;
import sun.reflect.generics.factory.GenericsFactory;
import sun.reflect.generics.repository.ClassRepository;
import sun.reflect.generics.scope.ClassScope;

@Inaccessible
public final class ClassHandleJava5Plus {

	/**
	 * Sentinel, compared by identity in getGenericInfo, that is created lazily by
	 * initializeClassRepositoryNONE.
	 */
	public static ClassRepository classRepositoryNONE;


	// ------ java.lang.Class inner definitions

	/**
	 SM: handled by {@link LunicoreInnerClassHelper}.
	 */
	@IntrinsicImpl(alias = "java/lang/Class.isMemberClass()Z")
	public static boolean isMemberClass(final Class clazz) {
		// The Lunicore helper is asked first; the class itself only if the helper says no.
		boolean result = LunicoreInnerClassHelper.isMemberClass(clazz);
		if (!result) {
			result = clazz.isMemberClass();
		}

		return result;
	}

	/**
	 SM: handled by {@link LunicoreInnerClassHelper}.
	 */
	@IntrinsicImpl(alias = "java/lang/Class.getEnclosingClass()Ljava/lang/Class;")
	public static Class getEnclosingClass(Class clazz) {
		Class encClass = LunicoreInnerClassHelper.getEnclosingClass(clazz);
		if (encClass == null) {
			encClass = clazz.getEnclosingClass();
		}
		return encClass;
	}

	@IntrinsicImpl(alias = "java/lang/Class.getGenericInterfaces()[Ljava/lang/reflect/Type;")
	public static Type[] getGenericInterfaces(Class clazz) {
		ClassRepository info = getGenericInfo(clazz);
		// Without generic info, the plain interface classes are returned; they are Types as well.
		return (info == null) ? ClassHandle.getInterfaces(clazz) : info.getSuperInterfaces();
	}

	/**
	 SM: handled by {@link LunicoreInnerClassHelper}.
	 */
	@IntrinsicImpl(alias = "java/lang/Class.getSimpleName()Ljava/lang/String;")
	public static String getSimpleName(Class clazz) {
		String name = LunicoreInnerClassHelper.getSimpleName(clazz);
		if (name == null) {
			name = clazz.getSimpleName();
		}
		return name;
	}

	/**
	 SM: handled by {@link LunicoreInnerClassHelper}.
	 */
	@IntrinsicImpl(alias = "java/lang/Class.getCanonicalName()Ljava/lang/String;")
	public static String getCanonicalName(Class clazz) {
		if (LunicoreInnerClassHelper.isGuestInnerClassOfLunicore(clazz)) {
			// Guest inner classes of Lunicore take their canonical name from the helper, which is
			// given the binary name.
			return LunicoreInnerClassHelper.getCanonicalName(clazz, ClassHandle.getName(clazz));
		}

		// For an array class the canonical name is the canonical name of the component class plus "[]".
		if (clazz.isArray()) {
			// Recursion handles each dimension. For String[][], the name of String gets "[]" added
			// twice. An array of an anonymous class yields null.
			String canonicalName = getCanonicalName(clazz.getComponentType());
			if (canonicalName != null) {
				return canonicalName + "[]";
			}
			return null;
		}

		// Local and anonymous classes have no canonical name.
		if (clazz.isLocalClass() || clazz.isAnonymousClass()) {
			return null;
		}

		// Going through getEnclosingClass here means the Lunicore answer is used. A top-level
		// class simply returns its name.
		Class<?> enclosingClass = getEnclosingClass(clazz);
		if (enclosingClass == null) {
			return ClassHandle.getName(clazz);
		}

		String enclosingName = getCanonicalName(enclosingClass);
		if (enclosingName == null) {
			return null;
		}

		// For a member class p.Outer$Inner this gives "p.Outer" + '.' + "Inner".
		return enclosingName + '.' + getSimpleName(clazz);
	}

	@IntrinsicImpl(alias = "java/lang/Class.getGenericSuperclass()Ljava/lang/reflect/Type;")
	public static Type getGenericSuperclass(Class clazz) {
		ClassRepository info = getGenericInfo(clazz);
		if (info == null) {
			// This raw fallback covers both a missing ClassData and a class with no signature.
			return clazz.getSuperclass();
		}

		// Interfaces have no generic superclass.
		if (clazz.isInterface()) {
			return null;
		}

		return info.getSuperclass();
	}

	@IntrinsicImpl(alias = "java/lang/reflect/GenericDeclaration.getTypeParameters()[Ljava/lang/reflect/TypeVariable;")
    public static TypeVariable[] GenericDeclaration_getTypeParameters(GenericDeclaration genDec) {
        if (genDec instanceof Class) {
			// Classes go through the cached generic info. Methods and constructors answer for
			// themselves.
			return Class_getTypeParameters((Class) genDec);
		}
		return genDec.getTypeParameters();
    }

    // Returns array of TypeVariable<Class> for this class.
	@IntrinsicImpl(alias = "java/lang/Class.getTypeParameters()[Ljava/lang/reflect/TypeVariable;")
    public static TypeVariable[] Class_getTypeParameters(Class clazz) {
		ClassRepository info = getGenericInfo(clazz);
		if (info != null) {
			return info.getTypeParameters();
		}
		else {
			return new TypeVariable[0];
		}
    }


	/**
	 * getGenericInfo calls this before its cache lookup, so the sentinel exists before the final
	 * identity comparison.
	 */
	private static void initializeClassRepositoryNONE() {
		if (classRepositoryNONE == null) {
			// Marker repository for classes without a generic signature; no factory needed
			classRepositoryNONE = ClassRepository.make("Ljava/lang/Object;", null);
		}
	}

	private static String getGenericSignature0(Class clazz) {
		return ClassBackend.getGenericSignature(clazz);
	}

	private static GenericsFactory getFactory(Class clazz) {
		// The factory resolves type names in the scope of clazz.
		return CoreReflectionFactory.make(clazz, ClassScope.make(clazz));
	}

	private static ClassRepository getGenericInfo(Class clazz) {
		ClassData cd = ReflectHandle.getClassData(clazz);;
		// Without ClassData there is nowhere to cache, so callers get null and use their raw
		// fallbacks.
		if (cd == null) return null;
		initializeClassRepositoryNONE();

		ClassRepository genericInfo = (ClassRepository) cd.getGenericInfo();
		if (genericInfo == null) {
			String signature = getGenericSignature0(clazz);
			if (signature == null) {
				genericInfo = classRepositoryNONE;
			}
			else {
				genericInfo = ClassRepository.make(signature, getFactory(clazz));
			}

			// The sentinel is cached too, so a class without a signature is not re-read on later
			// calls.
			cd.setGenericInfo(genericInfo);
		}
		// The sentinel is turned into null, so callers never see classRepositoryNONE.
		return (genericInfo != classRepositoryNONE) ? genericInfo : null;
	}

    @InvokeHookFor(method = "java/lang/Enum.valueOf(Ljava/lang/Class;Ljava/lang/String;)Ljava/lang/Enum;")
    public static Enum Enum_valueOf(Class enumType, String name) {
    	try {
    		return Enum.valueOf(enumType, name);
    	} catch (IllegalArgumentException missing) {
    		// The original exception is replaced. For enum p.Color and name "PURPLE", the message
    		// is "No enum constant p.Color.PURPLE".
    		throw new IllegalArgumentException("No enum constant " + getCanonicalName(enumType) + "." + name);
    	}
	}

    @MethodHookFor(method = "java/lang/VMAccess.getEnumConstantsShared(Ljava/lang/Class;)[Ljava/lang/Enum;", jre = {JREInfo.IBM_5, JREInfo.IBM_6})
	public static Enum[] VMAccess_getEnumConstantsShared(Tag tag, Object thisRef, Class clazz) {
		// The tag and thisRef are not used; only the class is passed on.
		return getEnumConstantsShared(clazz);
	}

	public static Enum[] getEnumConstantsShared(Class clazz) {
		return JavaLangAccessBackend.getEnumConstantsShared(clazz);
	}
}
