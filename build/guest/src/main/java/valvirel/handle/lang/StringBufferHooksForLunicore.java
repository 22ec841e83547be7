package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

import valvirel.core.env.KeepClassMember;
import valvirel.core.trampolines.StringConstructorTrampoline;

/**
 * Follows the StringBuffer(String) and StringBuffer(CharSequence) constructors in the guest: the
 * recompiler (LunicoreHookConsumer) calls these with the new buffer and the constructor's
 * argument, and the buffer takes the taint of that argument.
 */
@Inaccessible
public final class StringBufferHooksForLunicore {

	private StringBufferHooksForLunicore() {
	}

	@KeepClassMember
	public static void init_String(StringBuffer newBuffer, String param) {
		StringConstructorTrampoline.init(newBuffer, param);
	}

	@KeepClassMember
	public static void init_CharSequence(StringBuffer newBuffer, CharSequence param) {
		StringConstructorTrampoline.init(newBuffer, param);
	}
}
