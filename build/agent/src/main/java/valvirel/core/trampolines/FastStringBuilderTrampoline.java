package valvirel.core.trampolines;

import valvirel.core.recompiler.InvokeHookFor;

/**
 * Fast {@code StringBuilder} operations trampoline. Each hook runs the plain call while neither the
 * builder nor its argument carries taint, and otherwise hands the call to the implementation,
 * which keeps the taint data of the builder in step with its characters.
 */
public abstract class FastStringBuilderTrampoline extends BootstrapTrampoline {
	
	private static FastStringBuilderTrampoline impl;
	
	/**
	 * Only the first instance built becomes the shared implementation, as in FastStringTrampoline.
	 */
	protected FastStringBuilderTrampoline() {
		if(impl == null)
			impl = this;
	}
	
	protected final FastStringBuilderTrampoline getImpl() {
		return impl;
	}
	
	/**
	 * A null array counts as untainted here. With header tracing off every array may carry taint.
	 */
	private static boolean isMaybeTainted(char[] value) {
		return value != null && (!TaintTrampoline.USE_OBJECT_HEADER_TRACING || TaintTrampoline.isMaybeTainted(value));
	}
	
	protected abstract StringBuilder append_StringImpl(StringBuilder builder, String str);
	protected abstract StringBuilder append_StringBufferImpl(StringBuilder builder, StringBuffer sb);
	protected abstract StringBuilder append_StringBuilderImpl(StringBuilder builder, StringBuilder sb);
	protected abstract StringBuilder append_StringImpl(StringBuilder builder, String str, int start, int end);
	protected abstract StringBuilder append_StringBuilderImpl(StringBuilder builder, StringBuilder sb, int start, int end);
	protected abstract StringBuilder append_StringBufferImpl(StringBuilder builder, StringBuffer sb, int start, int end);
	protected abstract StringBuilder append_charArrayImpl(StringBuilder builder, char[] str);
	protected abstract StringBuilder append_charArrayImpl(StringBuilder builder, char[] str, int offset, int len);
	protected abstract StringBuilder append_booleanImpl(StringBuilder builder, boolean value);
	protected abstract StringBuilder append_charImpl(StringBuilder builder, char value);
	protected abstract StringBuilder append_intImpl(StringBuilder builder, int value);
	protected abstract StringBuilder append_longImpl(StringBuilder builder, long value);
	protected abstract StringBuilder append_floatImpl(StringBuilder builder, float value);
	protected abstract StringBuilder append_doubleImpl(StringBuilder builder, double value);
	protected abstract StringBuilder appendCodePointImpl(StringBuilder builder, int codePoint);
	protected abstract StringBuilder deleteImpl(StringBuilder builder, int start, int end);
	protected abstract StringBuilder deleteCharAtImpl(StringBuilder builder, int index);
	protected abstract StringBuilder replace_StringImpl(StringBuilder builder, int start, int end, String str);
	protected abstract StringBuilder insert_charArrayImpl(StringBuilder builder, int index, char[] str, int offset, int len);
	protected abstract StringBuilder insert_StringImpl(StringBuilder builder, int offset, String str);
	protected abstract StringBuilder insert_StringBuilderImpl(StringBuilder builder, int dstOffset, StringBuilder sb);
	protected abstract StringBuilder insert_StringBufferImpl(StringBuilder builder, int dstOffset, StringBuffer sb);
	protected abstract StringBuilder insert_charArrayImpl(StringBuilder builder, int offset, char[] str);
	protected abstract StringBuilder insert_StringImpl(StringBuilder builder, int dstOffset, String str, int start, int end);
	protected abstract StringBuilder insert_StringBuilderImpl(StringBuilder builder, int dstOffset, StringBuilder sb, int start, int end);
	protected abstract StringBuilder insert_StringBufferImpl(StringBuilder builder, int dstOffset, StringBuffer sb, int start, int end);
	protected abstract StringBuilder insert_booleanImpl(StringBuilder builder, int offset, boolean value);
	protected abstract StringBuilder insert_charImpl(StringBuilder builder, int offset, char value);
	protected abstract StringBuilder insert_intImpl(StringBuilder builder, int offset, int value);
	protected abstract StringBuilder insert_longImpl(StringBuilder builder, int offset, long value);
	protected abstract StringBuilder insert_floatImpl(StringBuilder builder, int offset, float value);
	protected abstract StringBuilder insert_doubleImpl(StringBuilder builder, int offset, double value);
	protected abstract StringBuilder reverseImpl(StringBuilder builder);
	protected abstract String toStringImpl(StringBuilder builder);
	protected abstract String substringImpl(StringBuilder builder, int start, int end);
	protected abstract CharSequence subSequenceImpl(StringBuilder builder, int start, int end);
	protected abstract String substringImpl(StringBuilder builder, int start);
	protected abstract void setCharAtImpl(StringBuilder builder, int index, char ch);
	protected abstract void setLengthImpl(StringBuilder builder, int newLength);
	protected abstract void trimToSizeImpl(StringBuilder builder);
	protected abstract void getCharsImpl(StringBuilder builder, int srcBegin, int srcEnd, char[] dst, int dstBegin);
	protected abstract StringBuilder append_CharSequenceImpl(StringBuilder builder, CharSequence sequence);
	protected abstract StringBuilder append_CharSequenceImpl(StringBuilder builder, CharSequence sequence, int start, int end);
	protected abstract StringBuilder insert_CharSequenceImpl(StringBuilder builder, int index, CharSequence sequence);
	protected abstract StringBuilder insert_CharSequenceImpl(StringBuilder builder, int index, CharSequence sequence, int start, int end);
	
	@InvokeHookFor(method = "java/lang/StringBuilder.append(Ljava/lang/String;)Ljava/lang/StringBuilder;")
	public static StringBuilder append_String(StringBuilder b, String str) {
		if(impl == null || TaintTrampoline.isNotTainted(str, b))
			return b.append(str);
		return impl.append_StringImpl(b, str);
	}
	
	@InvokeHookFor(method = "java/lang/StringBuilder.append(Ljava/lang/StringBuffer;)Ljava/lang/StringBuilder;")
	public static StringBuilder append_StringBuffer(StringBuilder b, StringBuffer sb) {
		if(impl == null || TaintTrampoline.isNotTainted(b, sb))
			return b.append(sb);
		return impl.append_StringBufferImpl(b, sb);
	}
	
	public static StringBuilder append_StringBuilder(StringBuilder b, StringBuilder sb) {
		if(impl == null || TaintTrampoline.isNotTainted(b, sb))
			return b.append((CharSequence) sb);
		return impl.append_StringBuilderImpl(b, sb);
	}
	
	public static StringBuilder append_String(StringBuilder b, String str, int start, int end) {
		if(impl == null || TaintTrampoline.isNotTainted(str, b))
			return b.append((CharSequence) str, start, end);
		return impl.append_StringImpl(b, str, start, end);
	}
	
	public static StringBuilder append_StringBuilder(StringBuilder b, StringBuilder sb, int start, int end) {
		if(impl == null || TaintTrampoline.isNotTainted(b, sb))
			return b.append(sb, start, end);
		return impl.append_StringBuilderImpl(b, sb, start, end);
	}
	
	public static StringBuilder append_StringBuffer(StringBuilder b, StringBuffer sb, int start, int end) {
		if(impl == null || TaintTrampoline.isNotTainted(b, sb))
			return b.append(sb, start, end);
		return impl.append_StringBufferImpl(b, sb, start, end);
	}
	
	@InvokeHookFor(method = "java/lang/StringBuilder.append([C)Ljava/lang/StringBuilder;")
	public static StringBuilder append_charArray(StringBuilder b, char[] str) {
		if(impl == null || TaintTrampoline.isNotTainted(b) && !isMaybeTainted(str))
			return b.append(str);
		return impl.append_charArrayImpl(b, str);
	}
	
	@InvokeHookFor(method = "java/lang/StringBuilder.append([CII)Ljava/lang/StringBuilder;")
	public static StringBuilder append_charArray(StringBuilder b, char[] str, int offset, int len) {
		if(impl == null || TaintTrampoline.isNotTainted(b) && !isMaybeTainted(str))
			return b.append(str, offset, len);
		return impl.append_charArrayImpl(b, str, offset, len);
	}
	
	@InvokeHookFor(method = "java/lang/StringBuilder.append(Z)Ljava/lang/StringBuilder;")
	public static StringBuilder append_boolean(StringBuilder b, boolean value) {
		if(impl == null || TaintTrampoline.isNotTainted(b))
			return b.append(value);
		return impl.append_booleanImpl(b, value);
	}
	
	@InvokeHookFor(method = "java/lang/StringBuilder.append(C)Ljava/lang/StringBuilder;")
	public static StringBuilder append_char(StringBuilder b, char value) {
		if(impl == null || TaintTrampoline.isNotTainted(b))
			return b.append(value);
		return impl.append_charImpl(b, value);
	}
	
	@InvokeHookFor(method = "java/lang/StringBuilder.append(I)Ljava/lang/StringBuilder;")
	public static StringBuilder append_int(StringBuilder b, int value) {
		if(impl == null || TaintTrampoline.isNotTainted(b))
			return b.append(value);
		return impl.append_intImpl(b, value);
	}
	
	@InvokeHookFor(method = "java/lang/StringBuilder.append(J)Ljava/lang/StringBuilder;")
	public static StringBuilder append_long(StringBuilder b, long value) {
		if(impl == null || TaintTrampoline.isNotTainted(b))
			return b.append(value);
		return impl.append_longImpl(b, value);
	}
	
	@InvokeHookFor(method = "java/lang/StringBuilder.append(F)Ljava/lang/StringBuilder;")
	public static StringBuilder append_float(StringBuilder b, float value) {
		if(impl == null || TaintTrampoline.isNotTainted(b))
			return b.append(value);
		return impl.append_floatImpl(b, value);
	}
	
	@InvokeHookFor(method = "java/lang/StringBuilder.append(D)Ljava/lang/StringBuilder;")
	public static StringBuilder append_double(StringBuilder b, double value) {
		if(impl == null || TaintTrampoline.isNotTainted(b))
			return b.append(value);
		return impl.append_doubleImpl(b, value);
	}
	
	@InvokeHookFor(method = "java/lang/StringBuilder.appendCodePoint(I)Ljava/lang/StringBuilder;")
	public static StringBuilder appendCodePoint(StringBuilder b, int codePoint) {
		if(impl == null || TaintTrampoline.isNotTainted(b))
			return b.appendCodePoint(codePoint);
		return impl.appendCodePointImpl(b, codePoint);
	}
	
	@InvokeHookFor(method = "java/lang/StringBuilder.delete(II)Ljava/lang/StringBuilder;")
	public static StringBuilder delete(StringBuilder b, int start, int end) {
		if(impl == null || TaintTrampoline.isNotTainted(b))
			return b.delete(start, end);
		return impl.deleteImpl(b, start, end);
	}
	
	@InvokeHookFor(method = "java/lang/StringBuilder.deleteCharAt(I)Ljava/lang/StringBuilder;")
	public static StringBuilder deleteCharAt(StringBuilder b, int index) {
		if(impl == null || TaintTrampoline.isNotTainted(b))
			return b.deleteCharAt(index);
		return impl.deleteCharAtImpl(b, index);
	}
	
	@InvokeHookFor(method = "java/lang/StringBuilder.replace(IILjava/lang/String;)Ljava/lang/StringBuilder;")
	public static StringBuilder replace_String(StringBuilder b, int start, int end, String str) {
		if(impl == null || TaintTrampoline.isNotTainted(str, b))
			return b.replace(start, end, str);
		return impl.replace_StringImpl(b, start, end, str);
	}
	
	@InvokeHookFor(method = "java/lang/StringBuilder.insert(I[CII)Ljava/lang/StringBuilder;")
	public static StringBuilder insert_charArray(StringBuilder b, int index, char[] str, int offset, int len) {
		if(impl == null || TaintTrampoline.isNotTainted(b) && !isMaybeTainted(str))
			return b.insert(index, str, offset, len);
		return impl.insert_charArrayImpl(b, index, str, offset, len);
	}
	
	@InvokeHookFor(method = "java/lang/StringBuilder.insert(ILjava/lang/String;)Ljava/lang/StringBuilder;")
	public static StringBuilder insert_String(StringBuilder b, int offset, String str) {
		if(impl == null || TaintTrampoline.isNotTainted(str, b))
			return b.insert(offset, str);
		return impl.insert_StringImpl(b, offset, str);
	}
	
	public static StringBuilder insert_StringBuilder(StringBuilder b, int dstOffset, StringBuilder sb) {
		if(impl == null || TaintTrampoline.isNotTainted(b, sb))
			return b.insert(dstOffset, (CharSequence) sb);
		return impl.insert_StringBuilderImpl(b, dstOffset, sb);
	}
	
	public static StringBuilder insert_StringBuffer(StringBuilder b, int dstOffset, StringBuffer sb) {
		if(impl == null || TaintTrampoline.isNotTainted(b, sb))
			return b.insert(dstOffset, (CharSequence) sb);
		return impl.insert_StringBufferImpl(b, dstOffset, sb);
	}
	
	@InvokeHookFor(method = "java/lang/StringBuilder.insert(I[C)Ljava/lang/StringBuilder;")
	public static StringBuilder insert_charArray(StringBuilder b, int offset, char[] str) {
		if(impl == null || TaintTrampoline.isNotTainted(b) && !isMaybeTainted(str))
			return b.insert(offset, str);
		return impl.insert_charArrayImpl(b, offset, str);
	}
	
	public static StringBuilder insert_String(StringBuilder b, int dstOffset, String str, int start, int end) {
		if(impl == null || TaintTrampoline.isNotTainted(str, b))
			return b.insert(dstOffset, (CharSequence) str, start, end);
		return impl.insert_StringImpl(b, dstOffset, str, start, end);
	}
	
	public static StringBuilder insert_StringBuilder(StringBuilder b, int dstOffset, StringBuilder sb, int start, int end) {
		if(impl == null || TaintTrampoline.isNotTainted(b, sb))
			return b.insert(dstOffset, sb, start, end);
		return impl.insert_StringBuilderImpl(b, dstOffset, sb, start, end);
	}
	
	public static StringBuilder insert_StringBuffer(StringBuilder b, int dstOffset, StringBuffer sb, int start, int end) {
		if(impl == null || TaintTrampoline.isNotTainted(b, sb))
			return b.insert(dstOffset, sb, start, end);
		return impl.insert_StringBufferImpl(b, dstOffset, sb, start, end);
	}
	
	@InvokeHookFor(method = "java/lang/StringBuilder.insert(IZ)Ljava/lang/StringBuilder;")
	public static StringBuilder insert_boolean(StringBuilder b, int offset, boolean value) {
		if(impl == null || TaintTrampoline.isNotTainted(b))
			return b.insert(offset, value);
		return impl.insert_booleanImpl(b, offset, value);
	}
	
	@InvokeHookFor(method = "java/lang/StringBuilder.insert(IC)Ljava/lang/StringBuilder;")
	public static StringBuilder insert_char(StringBuilder b, int offset, char value) {
		if(impl == null || TaintTrampoline.isNotTainted(b))
			return b.insert(offset, value);
		return impl.insert_charImpl(b, offset, value);
	}
	
	@InvokeHookFor(method = "java/lang/StringBuilder.insert(II)Ljava/lang/StringBuilder;")
	public static StringBuilder insert_int(StringBuilder b, int offset, int value) {
		if(impl == null || TaintTrampoline.isNotTainted(b))
			return b.insert(offset, value);
		return impl.insert_intImpl(b, offset, value);
	}
	
	@InvokeHookFor(method = "java/lang/StringBuilder.insert(IJ)Ljava/lang/StringBuilder;")
	public static StringBuilder insert_long(StringBuilder b, int offset, long value) {
		if(impl == null || TaintTrampoline.isNotTainted(b))
			return b.insert(offset, value);
		return impl.insert_longImpl(b, offset, value);
	}
	
	@InvokeHookFor(method = "java/lang/StringBuilder.insert(IF)Ljava/lang/StringBuilder;")
	public static StringBuilder insert_float(StringBuilder b, int offset, float value) {
		if(impl == null || TaintTrampoline.isNotTainted(b))
			return b.insert(offset, value);
		return impl.insert_floatImpl(b, offset, value);
	}
	
	@InvokeHookFor(method = "java/lang/StringBuilder.insert(ID)Ljava/lang/StringBuilder;")
	public static StringBuilder insert_double(StringBuilder b, int offset, double value) {
		if(impl == null || TaintTrampoline.isNotTainted(b))
			return b.insert(offset, value);
		return impl.insert_doubleImpl(b, offset, value);
	}
	
	@InvokeHookFor(method = "java/lang/StringBuilder.reverse()Ljava/lang/StringBuilder;")
	public static StringBuilder reverse(StringBuilder b) {
		if(impl == null || TaintTrampoline.isNotTainted(b))
			return b.reverse();
		return impl.reverseImpl(b);
	}
	
	@InvokeHookFor(method = "java/lang/StringBuilder.toString()Ljava/lang/String;")
	public static String toString(StringBuilder b) {
		if(impl == null || TaintTrampoline.isNotTainted(b))
			return b.toString();
		return impl.toStringImpl(b);
	}
	
	@InvokeHookFor(method = "java/lang/StringBuilder.substring(II)Ljava/lang/String;")
	public static String substring(StringBuilder b, int start, int end) {
		if(impl == null || TaintTrampoline.isNotTainted(b))
			return b.substring(start, end);
		return impl.substringImpl(b, start, end);
	}
	
	@InvokeHookFor(method = "java/lang/StringBuilder.subSequence(II)Ljava/lang/CharSequence;")
	public static CharSequence subSequence(StringBuilder b, int start, int end) {
		if(impl == null || TaintTrampoline.isNotTainted(b))
			return b.subSequence(start, end);
		return impl.subSequenceImpl(b, start, end);
	}
	
	@InvokeHookFor(method = "java/lang/StringBuilder.substring(I)Ljava/lang/String;")
	public static String substring(StringBuilder b, int start) {
		if(impl == null || TaintTrampoline.isNotTainted(b))
			return b.substring(start);
		return impl.substringImpl(b, start);
	}
	
	@InvokeHookFor(method = "java/lang/StringBuilder.setCharAt(IC)V")
	public static void setCharAt(StringBuilder b, int index, char ch) {
		if(impl == null || TaintTrampoline.isNotTainted(b)) {
			b.setCharAt(index, ch);
			return;
		}
		impl.setCharAtImpl(b, index, ch);
	}
	
	@InvokeHookFor(method = "java/lang/StringBuilder.setLength(I)V")
	public static void setLength(StringBuilder b, int newLength) {
		if(impl == null || TaintTrampoline.isNotTainted(b)) {
			b.setLength(newLength);
			return;
		}
		impl.setLengthImpl(b, newLength);
	}
	
	@InvokeHookFor(method = "java/lang/StringBuilder.trimToSize()V")
	public static void trimToSize(StringBuilder b) {
		if(impl == null || TaintTrampoline.isNotTainted(b)) {
			b.trimToSize();
			return;
		}
		impl.trimToSizeImpl(b);
	}
	
	@InvokeHookFor(method = "java/lang/StringBuilder.getChars(II[CI)V")
	public static void getChars(StringBuilder b, int srcBegin, int srcEnd, char[] dst, int dstBegin) {
		// The plain copy comes first, so its bounds exceptions are thrown before any taint work,
		// and the implementation then writes the taint over the destination just filled.
		b.getChars(srcBegin, srcEnd, dst, dstBegin);
		if(impl != null && !(TaintTrampoline.isNotTainted(b) && !isMaybeTainted(dst)))
			impl.getCharsImpl(b, srcBegin, srcEnd, dst, dstBegin);
	}
	
	@InvokeHookFor(method = "java/lang/StringBuilder.append(Ljava/lang/CharSequence;)Ljava/lang/StringBuilder;")
	public static StringBuilder append_CharSequence(StringBuilder b, CharSequence s) {
		if(impl == null)
			return b.append(s);
		if(s != null) {
			Class<? extends CharSequence> sClass = s.getClass();
			// dispatch to the specialised variant for known sequence types
			if(TaintTrampoline.STRING_CLASS == sClass)
				return append_String(b, (String)s);
			else if(TaintTrampoline.STRING_BUILDER_CLASS == sClass)
				return append_StringBuilder(b, (StringBuilder)s);
			else if(TaintTrampoline.STRING_BUFFER_CLASS == sClass)
				return append_StringBuffer(b, (StringBuffer)s);
		}
		if(TaintTrampoline.isNotTainted(b))
			return b.append(s);
		return impl.append_CharSequenceImpl(b, s);
	}
	
	@InvokeHookFor(method = "java/lang/StringBuilder.append(Ljava/lang/CharSequence;II)Ljava/lang/StringBuilder;")
	public static StringBuilder append_CharSequence(StringBuilder b, CharSequence s, int start, int end) {
		if(impl == null)
			return b.append(s, start, end);
		if(s != null) {
			Class<? extends CharSequence> sClass = s.getClass();
			// dispatch to the specialised variant for known sequence types
			if(TaintTrampoline.STRING_CLASS == sClass)
				return append_String(b, (String)s, start, end);
			else if(TaintTrampoline.STRING_BUILDER_CLASS == sClass)
				return append_StringBuilder(b, (StringBuilder)s, start, end);
			else if(TaintTrampoline.STRING_BUFFER_CLASS == sClass)
				return append_StringBuffer(b, (StringBuffer)s, start, end);
		}
		if(TaintTrampoline.isNotTainted(b))
			return b.append(s, start, end);
		return impl.append_CharSequenceImpl(b, s, start, end);
	}
	
	@InvokeHookFor(method = "java/lang/StringBuilder.insert(ILjava/lang/CharSequence;)Ljava/lang/StringBuilder;")
	public static StringBuilder insert_CharSequence(StringBuilder b, int dstOffset, CharSequence s) {
		if(impl == null)
			return b.insert(dstOffset, s);
		if(s != null) {
			Class<? extends CharSequence> sClass = s.getClass();
			// dispatch to the specialised variant for known sequence types
			if(TaintTrampoline.STRING_CLASS == sClass)
				return insert_String(b, dstOffset, (String)s);
			else if(TaintTrampoline.STRING_BUILDER_CLASS == sClass)
				return insert_StringBuilder(b, dstOffset, (StringBuilder)s);
			else if(TaintTrampoline.STRING_BUFFER_CLASS == sClass)
				return insert_StringBuffer(b, dstOffset, (StringBuffer)s);
		}
		if(TaintTrampoline.isNotTainted(b))
			return b.insert(dstOffset, s);
		return impl.insert_CharSequenceImpl(b, dstOffset, s);
	}
	
	@InvokeHookFor(method = "java/lang/StringBuilder.insert(ILjava/lang/CharSequence;II)Ljava/lang/StringBuilder;")
	public static StringBuilder insert_CharSequence(StringBuilder b, int dstOffset, CharSequence s, int start, int end) {
		if(impl == null)
			return b.insert(dstOffset, s, start, end);
		if(s != null) {
			Class<? extends CharSequence> sClass = s.getClass();
			// dispatch to the specialised variant for known sequence types
			if(TaintTrampoline.STRING_CLASS == sClass)
				return insert_String(b, dstOffset, (String)s, start, end);
			else if(TaintTrampoline.STRING_BUILDER_CLASS == sClass)
				return insert_StringBuilder(b, dstOffset, (StringBuilder)s, start, end);
			else if(TaintTrampoline.STRING_BUFFER_CLASS == sClass)
				return insert_StringBuffer(b, dstOffset, (StringBuffer)s, start, end);
		}
		if(TaintTrampoline.isNotTainted(b))
			return b.insert(dstOffset, s, start, end);
		return impl.insert_CharSequenceImpl(b, dstOffset, s, start, end);
	}
	
}
