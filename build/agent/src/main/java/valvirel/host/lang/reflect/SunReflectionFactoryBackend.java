/*
 * Fetches the host ReflectionFactory once at class initialisation through MethodAccess, choosing
 * the sun/reflect or jdk/internal/reflect name by host Java version, and uses it to build
 * serialization constructors for guest classes.
 */
package valvirel.host.lang.reflect;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.Constructor;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.utils.MethodAccess;

@Inaccessible
public final class SunReflectionFactoryBackend
{
	private static final String REFLECTION_FACTORY_CLASS_STRING = JREInfo.getHostInfo().isJava8Minus()
			? "sun/reflect/ReflectionFactory" : "jdk/internal/reflect/ReflectionFactory";
	private static final MethodAccess GET_REFLECTION_FACTORY = new MethodAccess<>(REFLECTION_FACTORY_CLASS_STRING +
			".getReflectionFactory()L" + REFLECTION_FACTORY_CLASS_STRING + ";");
	private static final MethodAccess<Constructor> NEW_CONSTRUCTOR_FOR_SERIALIZATION = new MethodAccess<>(
			REFLECTION_FACTORY_CLASS_STRING + ".newConstructorForSerialization(Ljava/lang/Class;Ljava/lang/reflect/Constructor;)Ljava/lang/reflect/Constructor;");

	private static final Object REFLECT_FACTORY = GET_REFLECTION_FACTORY.invokeStatic();

	public static ConstructorBackend newConstructorForSerializationForGuest(Class target, ConstructorBackend backend)
	{
		// The factory returns a constructor that allocates an instance of target but runs the
		// given backend's constructor; the result is wrapped with the same reflect backend and a
		// null third argument.
		final Constructor hostConstructor = NEW_CONSTRUCTOR_FOR_SERIALIZATION.invoke(REFLECT_FACTORY,
			target, backend.getConstructor());
		return new ConstructorBackend(backend.getReflectBackend(), hostConstructor, null);
	}
}
