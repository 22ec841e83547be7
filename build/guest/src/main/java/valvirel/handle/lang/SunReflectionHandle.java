package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.handle.VC;
import valvirel.handle.harmony.vm.VMStack;
import valvirel.host.lang.reflect.SunReflectionBackend;

/**
 * Caller class queries of sun.reflect.Reflection for the guest, answered from the guest frames of
 * the host stack.
 */
@Inaccessible
public final class SunReflectionHandle {

	/**
	 * Built on first use. Only its caller class list is used, which needs no calibration.
	 */
	private static SunReflectionBackend attachedBackend;

	private SunReflectionHandle() {
	}

	/**
	 * Depth 0 is the frame of Reflection.getCallerClass itself, 1 its caller, and so on.
	 */
	@MethodHookFor(method = "sun/reflect/Reflection.getCallerClass(I)Ljava/lang/Class;")
	public static Class getCallerClass(Tag tag, Class ignore, int depth) {
		return VMStack.getCallerClass(depth);
	}

	/**
	 * The guest classes on the stack, innermost first, from the given guest offset.
	 */
	public static Class[] getCallerClasses(int startingGuestOffset) {
		if (attachedBackend == null) {
			attachedBackend = SunReflectionBackend.initGuestCaller(VC.getAttachedBackend(), Method.class,
					Constructor.class, null, 0);
		}
		return attachedBackend.getCallerClasses(startingGuestOffset);
	}
}
