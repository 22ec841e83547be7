/*
 * Replaces calls to java.lang.String methods with static hooks, each tagged by InvokeHookFor with
 * the JVM descriptor of the call it stands in for, so that taint can follow string operations.
 * Each hook asks TaintTrampoline whether its inputs may carry taint, and either runs the plain
 * String method or hands the call to an abstract Impl method on the one shared subclass instance
 * held in impl. A subclass must be constructed before any hook that reaches impl runs, or that
 * hook fails with a NullPointerException. The shadow conversion hooks in the second half act only
 * when TaintTrampoline.USE_OBJECT_HEADER_TRACING is set and TaintTrampoline.isMaybeTainted reports
 * a possible taint.
 */
package valvirel.core.trampolines;

import java.io.UnsupportedEncodingException;

import valvirel.core.recompiler.InvokeHookFor;

/**
 * Fast {@code String} operations trampoline.
 */
public abstract class FastStringTrampoline extends BootstrapTrampoline {
	
	/**
	 * The text String.valueOf returns for null; a string literal is already in the pool, so
	 * intern() returns that same instance.
	 */
	private static final String NULL_STRING = "null".intern();
	
	/**
	 * Shared by every static hook below; stays null until the first subclass is constructed.
	 */
	private static FastStringTrampoline impl;
	
	/**
	 * First one wins: later instances leave impl unchanged, so they never receive the static
	 * hooks' calls.
	 */
	protected FastStringTrampoline() {
		if(impl == null)
			impl = this;
	}
	
	/**
	 * Returns the shared instance, which may be a different object from this.
	 */
	protected final FastStringTrampoline getImpl() {
		return impl;
	}

	/**
	 * Plain path for getBytes(String), taken when tracing is off or the string cannot be tainted;
	 * it encodes with the platform default charset.
	 */
	protected byte[] RI_getBytes(String string) throws UnsupportedEncodingException {
		return string.getBytes();
	}

	protected byte[] RI_getBytes(String string, String encoding) throws UnsupportedEncodingException {
		return string.getBytes(encoding);
	}

	/**
	 * Plain path for the encoding-object variant; how that object is read is left to the subclass.
	 */
	protected abstract byte[] RI_getBytes(String string, Object encoding);
	
	
	/**
	 * The replace Impl methods run only when the receiver or the replacement may carry taint.
	 */
	protected abstract String replace_CharSequenceImpl(String string, CharSequence s, CharSequence replacement);
	protected abstract String replace_StringImpl(String string, CharSequence s, String replacement);
	protected abstract String replace_StringBuilderImpl(String string, CharSequence s, StringBuilder replacement);
	protected abstract String replace_StringBufferImpl(String string, CharSequence s, StringBuffer replacement);
	protected abstract CharSequence subSequenceImpl(String string, int start, int end);
	protected abstract String substringImpl(String string, int start);
	protected abstract String substringImpl(String string, int start, int end);
	protected abstract String concatImpl(String string, String str);
	protected abstract String replaceImpl(String string, char oldChar, char newChar);
	protected abstract String replaceFirstImpl(String string, String regex, String replacement);
	protected abstract String replaceAllImpl(String string, String regex, String replacement);
	protected abstract String[] splitImpl(String string, String regex, int limit);
	protected abstract String[] splitImpl(String string, String regex);
	protected abstract String trimImpl(String string);
	protected abstract String toLowerCaseImpl(String string);
	protected abstract String toUpperCaseImpl(String string);
	protected abstract String toLowerCaseImpl(String string, Object locale);
	protected abstract String toUpperCaseImpl(String string, Object locale);
	
	/**
	 * A non-null object is converted through TaintTrampoline.toString so its taint can follow the
	 * result; null yields the pooled null text.
	 */
	@InvokeHookFor(method = "java/lang/String.valueOf(Ljava/lang/Object;)Ljava/lang/String;")
	public static String valueOf(Object obj) {
		if(obj != null)
			return TaintTrampoline.toString(obj);
		else
			return NULL_STRING;
	}

	@InvokeHookFor(method = "java/lang/String.replace(Ljava/lang/CharSequence;Ljava/lang/CharSequence;)Ljava/lang/String;")
	public static String replace_CharSequence(String string, CharSequence s, CharSequence replacement) {
		if(replacement != null) {
			// Example: a String replacement has a class equal to STRING_CLASS and goes to
			// replace_String.
			Class<? extends CharSequence> replacementClass = replacement.getClass();
			// dispatch to the specialised variant for known replacement types
			if(TaintTrampoline.STRING_CLASS == replacementClass)
				return replace_String(string, s, (String)replacement);
			else if(TaintTrampoline.STRING_BUILDER_CLASS == replacementClass)
				return replace_StringBuilder(string, s, (StringBuilder)replacement);
			else if(TaintTrampoline.STRING_BUFFER_CLASS == replacementClass)
				return replace_StringBuffer(string, s, (StringBuffer)replacement);
			else
				return TaintTrampoline.isTainted(string) ? impl.replace_CharSequenceImpl(string, s, replacement) : string.replace(s, replacement);
		}
		else
			return string.replace(s, replacement);
	}
	
	/**
	 * The Impl path is taken unless isNotTainted clears both the receiver and the replacement
	 * together.
	 */
	public static String replace_String(String string, CharSequence s, String replacement) {
		if(replacement != null && !TaintTrampoline.isNotTainted(string, replacement))
			return impl.replace_StringImpl(string, s, replacement);
		else
			return string.replace(s, replacement);
	}
	
	/**
	 * Same test as replace_String, for a StringBuilder replacement.
	 */
	public static String replace_StringBuilder(String string, CharSequence s, StringBuilder replacement) {
		if(replacement != null && !TaintTrampoline.isNotTainted(string, replacement))
			return impl.replace_StringBuilderImpl(string, s, replacement);
		else
			return string.replace(s, replacement);
	}
	
	/**
	 * Same test as replace_String, for a StringBuffer replacement.
	 */
	public static String replace_StringBuffer(String string, CharSequence s, StringBuffer replacement) {
		if(replacement != null && !TaintTrampoline.isNotTainted(string, replacement))
			return impl.replace_StringBufferImpl(string, s, replacement);
		else
			return string.replace(s, replacement);
	}
	
	@InvokeHookFor(method = "java/lang/String.subSequence(II)Ljava/lang/CharSequence;")
	public static CharSequence subSequence(String string, int start, int end) {
		// Only the receiver is checked, because a subsequence can carry no taint other than its
		// source's.
		return TaintTrampoline.isNotTainted(string) ? string.subSequence(start, end) : impl.subSequenceImpl(string, start, end);
	}
	
	@InvokeHookFor(method = "java/lang/String.substring(I)Ljava/lang/String;")
	public static String substring(String string, int start) {
		// Only the receiver is checked; the plain call keeps the JDK's bounds exceptions for an
		// untainted string.
		return TaintTrampoline.isNotTainted(string) ? string.substring(start) : impl.substringImpl(string, start);
	}
	
	@InvokeHookFor(method = "java/lang/String.substring(II)Ljava/lang/String;")
	public static String substring(String string, int start, int end) {
		return TaintTrampoline.isNotTainted(string) ? string.substring(start, end) : impl.substringImpl(string, start, end);
	}
	
	@InvokeHookFor(method = "java/lang/String.concat(Ljava/lang/String;)Ljava/lang/String;")
	public static String concat(String string, String str) {
		// A null str goes to String.concat, so the caller sees the JDK's own exception.
		if(str != null && !TaintTrampoline.isNotTainted(string, str))
			return impl.concatImpl(string, str);
		else
			return string.concat(str);
	}
	
	@InvokeHookFor(method = "java/lang/String.replace(CC)Ljava/lang/String;")
	public static String replace(String string, char oldChar, char newChar) {
		return TaintTrampoline.isNotTainted(string) ? string.replace(oldChar, newChar) : impl.replaceImpl(string, oldChar, newChar);
	}
	
	@InvokeHookFor(method = "java/lang/String.replaceFirst(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;")
	public static String replaceFirst(String string, String regex, String replacement) {
		// Only the receiver and the replacement are checked for taint; the regex is not.
		if(replacement != null && !TaintTrampoline.isNotTainted(string, replacement))
			return impl.replaceFirstImpl(string, regex, replacement);
		else
			return string.replaceFirst(regex, replacement);
	}
	
	@InvokeHookFor(method = "java/lang/String.replaceAll(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;")
	public static String replaceAll(String string, String regex, String replacement) {
		// Same rule as replaceFirst: the regex never sends the call to the Impl path.
		if(replacement != null && !TaintTrampoline.isNotTainted(string, replacement))
			return impl.replaceAllImpl(string, regex, replacement);
		else
			return string.replaceAll(regex, replacement);
	}
	
	@InvokeHookFor(method = "java/lang/String.split(Ljava/lang/String;I)[Ljava/lang/String;")
	public static String[] split(String string, String regex, int limit) {
		// The limit is passed through unchanged to whichever path is taken.
		return TaintTrampoline.isNotTainted(string) ? string.split(regex, limit) : impl.splitImpl(string, regex, limit);
	}
	
	@InvokeHookFor(method = "java/lang/String.split(Ljava/lang/String;)[Ljava/lang/String;")
	public static String[] split(String string, String regex) {
		return TaintTrampoline.isNotTainted(string) ? string.split(regex) : impl.splitImpl(string, regex);
	}
	
	@InvokeHookFor(method = "java/lang/String.trim()Ljava/lang/String;")
	public static String trim(String string) {
		// The Impl path runs only for a receiver that may carry taint.
		return TaintTrampoline.isNotTainted(string) ? string.trim() : impl.trimImpl(string);
	}
	
	@InvokeHookFor(method = "java/lang/String.intern()Ljava/lang/String;")
	public static String intern(String string) {
		// Taint is cleared before the lookup, and the returned pool copy is cleared as well. A
		// pooled string is shared by every holder of equal text, so taint left on it would reach
		// unrelated code.
		if(string != null)
			TaintTrampoline.clearTaintData(string);
		
		String internally = string.intern();
		// Example: a newly built "abc" returns the pool's existing "abc"; this is a different
		// object, so it is cleared too.
		if(internally != string)
			TaintTrampoline.clearTaintData(internally);
		
		return internally;
	}
	
	@InvokeHookFor(method = "java/lang/String.toLowerCase()Ljava/lang/String;")
	public static String toLowerCase(String string) {
		// No taint test happens here; the Impl method decides for every call, tainted or not.
		return impl.toLowerCaseImpl(string);
	}
	
	@InvokeHookFor(method = "java/lang/String.toUpperCase()Ljava/lang/String;")
	public static String toUpperCase(String string) {
		return impl.toUpperCaseImpl(string);
	}
	
	@InvokeHookFor(method = "java/lang/String.toLowerCase(Ljava/util/Locale;)Ljava/lang/String;")
	public static String toLowerCase(String string, Object locale) {
		// The locale is typed as Object, so the subclass does its own handling of it.
		return impl.toLowerCaseImpl(string, locale);
	}
	
	@InvokeHookFor(method = "java/lang/String.toUpperCase(Ljava/util/Locale;)Ljava/lang/String;")
	public static String toUpperCase(String string, Object locale) {
		return impl.toUpperCaseImpl(string, locale);
	}
	
	
	
	
	// shadow conversions trampolines
	
	protected abstract char[] toCharArrayImpl(String string);
	/**
	 * These conversions copy between strings and char or byte arrays, so taint kept in object
	 * headers must travel with the copied data.
	 */
	protected abstract byte[] getBytesImpl(String string) throws UnsupportedEncodingException;
	protected abstract byte[] getBytesImpl(String string, String encoding) throws UnsupportedEncodingException;
	protected abstract byte[] getBytesImpl(String string, Object encoding);
	protected abstract void getCharsImpl(String string, int srcBegin, int srcEnd, char dst[], int dstBegin);
	protected abstract void getBytesImpl(String string, int srcBegin, int srcEnd, byte dst[], int dstBegin);
	protected abstract String valueOfImpl(char data[], int offset, int count);
	
	@SuppressWarnings("deprecation")
	@InvokeHookFor(method = "java/lang/String.toCharArray()[C")
	public static char[] toCharArray(String string) {
		// Both the tracing flag and a possible taint on the string are needed before the Impl path
		// is taken.
		return TaintTrampoline.USE_OBJECT_HEADER_TRACING && TaintTrampoline.isMaybeTainted(string) ? impl.toCharArrayImpl(string) : string.toCharArray();
	}
	
	@SuppressWarnings("deprecation")
	@InvokeHookFor(method = "java/lang/String.getBytes()[B")
	public static byte[] getBytes(String string) throws UnsupportedEncodingException {
		// The fallback goes through impl.RI_getBytes rather than String directly, so a subclass
		// can also override the plain path.
		return TaintTrampoline.USE_OBJECT_HEADER_TRACING && TaintTrampoline.isMaybeTainted(string) ? impl.getBytesImpl(string) : impl.RI_getBytes(string);
	}
	
	@SuppressWarnings("deprecation")
	@InvokeHookFor(method = "java/lang/String.getBytes(Ljava/lang/String;)[B")
	public static byte[] getBytes(String string, String encoding) throws UnsupportedEncodingException {
		return TaintTrampoline.USE_OBJECT_HEADER_TRACING && TaintTrampoline.isMaybeTainted(string) ? impl.getBytesImpl(string, encoding) : impl.RI_getBytes(string, encoding);
	}
	
	/**
	 * This variant has no InvokeHookFor of its own and follows the same gate as the
	 * String-encoding variant.
	 */
	public static byte[] getBytes(String string, Object encoding) throws UnsupportedEncodingException {
		return TaintTrampoline.USE_OBJECT_HEADER_TRACING && TaintTrampoline.isMaybeTainted(string) ? impl.getBytesImpl(string, encoding) : impl.RI_getBytes(string, encoding);
	}
	
	@SuppressWarnings("deprecation")
	@InvokeHookFor(method = "java/lang/String.getBytes(II[BI)V")
	public static void getBytes(String string, int srcBegin, int srcEnd, byte dst[], int dstBegin) {
		// The JDK copy runs first, filling dst and doing its bounds checks; the Impl call then
		// only adjusts taint on the bytes already written.
		string.getBytes(srcBegin, srcEnd, dst, dstBegin);
		// The Impl call runs when either the string or the destination array may carry taint.
		if(TaintTrampoline.USE_OBJECT_HEADER_TRACING && TaintTrampoline.isMaybeTainted(string, dst))
			impl.getBytesImpl(string, srcBegin, srcEnd, dst, dstBegin);
	}
	
	@SuppressWarnings("deprecation")
	@InvokeHookFor(method = "java/lang/String.getChars(II[CI)V")
	public static void getChars(String string, int srcBegin, int srcEnd, char dst[], int dstBegin) {
		// Same order as getBytes: copy first, then let the Impl method update taint on dst.
		string.getChars(srcBegin, srcEnd, dst, dstBegin);
		if(TaintTrampoline.USE_OBJECT_HEADER_TRACING && TaintTrampoline.isMaybeTainted(string, dst))
			impl.getCharsImpl(string, srcBegin, srcEnd, dst, dstBegin);
	}
	
	@SuppressWarnings("deprecation")
	@InvokeHookFor(method = "java/lang/String.valueOf([CII)Ljava/lang/String;")
	public static String valueOf(char data[], int offset, int count) {
		// Only the source array's taint is tested, since that array is the only input the new
		// string is built from.
		return TaintTrampoline.USE_OBJECT_HEADER_TRACING && TaintTrampoline.isMaybeTainted(data) ? impl.valueOfImpl(data, offset, count) : String.valueOf(data, offset, count);
	}
	
	@InvokeHookFor(method = "java/lang/String.valueOf([C)Ljava/lang/String;")
	public static String valueOf(char data[]) {
		// Forwards the whole array; for data of length 5 this is valueOf(data, 0, 5).
		return valueOf(data, 0, data.length);
	}
	
	@InvokeHookFor(method = "java/lang/String.copyValueOf([C)Ljava/lang/String;")
	public static String copyValueOf(char data[]) {
		// copyValueOf behaves the same as valueOf, so both go through the same taint gate.
		return valueOf(data);
	}
	
	@InvokeHookFor(method = "java/lang/String.copyValueOf([CII)Ljava/lang/String;")
	public static String copyValueOf(char data[], int offset, int count) {
		// Forwards offset and count unchanged to valueOf(char[], int, int).
		return valueOf(data, offset, count);
	}
	
}
