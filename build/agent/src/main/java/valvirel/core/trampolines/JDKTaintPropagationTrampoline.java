package valvirel.core.trampolines;

import java.util.Arrays;

import valvirel.core.recompiler.InvokeHookFor;

/**
 * Carries taint through JDK methods that build a String from several parts inside the JDK, where
 * the String and StringBuilder hooks do not reach.
 */
public abstract class JDKTaintPropagationTrampoline extends BootstrapTrampoline {

	private static JDKTaintPropagationTrampoline impl;

	protected JDKTaintPropagationTrampoline() {
		// The first instance constructed wins, and later ones are ignored.
		if(impl == null)
			impl = this;
	}

	protected abstract String joinImpl(CharSequence delimiter, Iterable<? extends CharSequence> elements);

	/**
	 * Null arguments are left to String.join, which rejects them as before.
	 */
	@InvokeHookFor(method = "java/lang/String.join(Ljava/lang/CharSequence;[Ljava/lang/CharSequence;)Ljava/lang/String;")
	public static String join(CharSequence delimiter, CharSequence[] elements) {
		if(impl == null || delimiter == null || elements == null)
			return String.join(delimiter, elements);
		return impl.joinImpl(delimiter, Arrays.asList(elements));
	}

	@InvokeHookFor(method = "java/lang/String.join(Ljava/lang/CharSequence;Ljava/lang/Iterable;)Ljava/lang/String;")
	public static String join(CharSequence delimiter, Iterable<? extends CharSequence> elements) {
		if(impl == null || delimiter == null || elements == null)
			return String.join(delimiter, elements);
		return impl.joinImpl(delimiter, elements);
	}
}
