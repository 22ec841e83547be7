package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

import valvirel.core.env.KeepClassMember;
import valvirel.core.trampolines.StringConstructorTrampoline;

/**
 * Follows the StringBuilder(String) and StringBuilder(CharSequence) constructors in the guest: the
 * recompiler (LunicoreHookConsumer) calls these with the new builder and the constructor's
 * argument, and the builder takes the taint of that argument.
 */
@Inaccessible
public final class StringBuilderHooksForLunicore {

	private StringBuilderHooksForLunicore() {
	}

	@KeepClassMember
	public static void init_String(StringBuilder newBuilder, String param) {
		StringConstructorTrampoline.init(newBuilder, param);
	}

	@KeepClassMember
	public static void init_CharSequence(StringBuilder newBuilder, CharSequence param) {
		StringConstructorTrampoline.init(newBuilder, param);
	}
}
