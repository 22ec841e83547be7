package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;

/**
 * Replaces the native stack walk of the guest SecurityManager with the guest classes of the host
 * stack.
 */
@Inaccessible
public final class SecurityManagerHandle {

	private SecurityManagerHandle() {
	}

	/**
	 * The guest classes on the stack, innermost first, starting at the caller of getClassContext:
	 * guest offset 0 is the frame of SecurityManager.getClassContext itself, which the native
	 * leaves out.
	 */
	@MethodHookFor(method = "java/lang/SecurityManager.getClassContext()[Ljava/lang/Class;")
	public static Class[] getClassContext(Tag tag, SecurityManager impl) {
		return SunReflectionHandle.getCallerClasses(1);
	}
}
