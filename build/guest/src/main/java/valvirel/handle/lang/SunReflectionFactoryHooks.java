package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.Constructor;

import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.handle.lang.reflect.ConstructorHooks;
import valvirel.host.lang.reflect.ConstructorBackend;
import valvirel.host.lang.reflect.SunReflectionFactoryBackend;

/**
 * sun.reflect.ReflectionFactory for the guest: the serialization constructors that
 * ObjectStreamClass asks for are made by the host factory from the ConstructorBackend of the guest
 * constructor, and handed back as guest Constructors.
 */
@Inaccessible
public final class SunReflectionFactoryHooks {

	private SunReflectionFactoryHooks() {
	}

	/**
	 * The result allocates an instance of target but runs the body of constructorToCall, which
	 * belongs to target or one of its superclasses.
	 */
	@MethodHookFor(method = "sun/reflect/ReflectionFactory.newConstructorForSerialization(Ljava/lang/Class;Ljava/lang/reflect/Constructor;)Ljava/lang/reflect/Constructor;")
	public static Constructor newConstructorForSerialization(Tag tag, Object impl, Class target,
			Constructor constructorToCall) {
		ConstructorBackend backend = SunReflectionFactoryBackend.newConstructorForSerializationForGuest(target,
				ConstructorHooks.getAttachedBackend(constructorToCall));
		return ConstructorHooks.newConstructor(backend);
	}
}
