package valvirel.core.trampolines;

import valvirel.core.recompiler.InvokeHookFor;

/**
 * Fast {@code StringBuffer} operations trampoline. Each hook runs the plain call while neither the
 * buffer nor its argument carries taint, and otherwise hands the call to the implementation,
 * which keeps the taint data of the buffer in step with its characters.
 * Calls that reach the implementation hold the buffer's lock, as the StringBuffer methods do.
 */
public abstract class FastStringBufferTrampoline extends BootstrapTrampoline {
	
	private static FastStringBufferTrampoline impl;
	
	/**
	 * Only the first instance built becomes the shared implementation, as in FastStringTrampoline.
	 */
	protected FastStringBufferTrampoline() {
		if(impl == null)
			impl = this;
	}
	
	protected final FastStringBufferTrampoline getImpl() {
		return impl;
	}
	
	/**
	 * A null array counts as untainted here. With header tracing off every array may carry taint.
	 */
	private static boolean isMaybeTainted(char[] value) {
		return value != null && (!TaintTrampoline.USE_OBJECT_HEADER_TRACING || TaintTrampoline.isMaybeTainted(value));
	}
	
	protected abstract StringBuffer append_StringImpl(StringBuffer buffer, String str);
	protected abstract StringBuffer append_StringBufferImpl(StringBuffer buffer, StringBuffer sb);
	protected abstract StringBuffer append_StringBuilderImpl(StringBuffer buffer, StringBuilder sb);
	protected abstract StringBuffer append_StringImpl(StringBuffer buffer, String str, int start, int end);
	protected abstract StringBuffer append_StringBuilderImpl(StringBuffer buffer, StringBuilder sb, int start, int end);
	protected abstract StringBuffer append_StringBufferImpl(StringBuffer buffer, StringBuffer sb, int start, int end);
	protected abstract StringBuffer append_charArrayImpl(StringBuffer buffer, char[] str);
	protected abstract StringBuffer append_charArrayImpl(StringBuffer buffer, char[] str, int offset, int len);
	protected abstract StringBuffer append_booleanImpl(StringBuffer buffer, boolean value);
	protected abstract StringBuffer append_charImpl(StringBuffer buffer, char value);
	protected abstract StringBuffer append_intImpl(StringBuffer buffer, int value);
	protected abstract StringBuffer append_longImpl(StringBuffer buffer, long value);
	protected abstract StringBuffer append_floatImpl(StringBuffer buffer, float value);
	protected abstract StringBuffer append_doubleImpl(StringBuffer buffer, double value);
	protected abstract StringBuffer appendCodePointImpl(StringBuffer buffer, int codePoint);
	protected abstract StringBuffer deleteImpl(StringBuffer buffer, int start, int end);
	protected abstract StringBuffer deleteCharAtImpl(StringBuffer buffer, int index);
	protected abstract StringBuffer replace_StringImpl(StringBuffer buffer, int start, int end, String str);
	protected abstract StringBuffer insert_charArrayImpl(StringBuffer buffer, int index, char[] str, int offset, int len);
	protected abstract StringBuffer insert_StringImpl(StringBuffer buffer, int offset, String str);
	protected abstract StringBuffer insert_StringBuilderImpl(StringBuffer buffer, int dstOffset, StringBuilder sb);
	protected abstract StringBuffer insert_StringBufferImpl(StringBuffer buffer, int dstOffset, StringBuffer sb);
	protected abstract StringBuffer insert_charArrayImpl(StringBuffer buffer, int offset, char[] str);
	protected abstract StringBuffer insert_StringImpl(StringBuffer buffer, int dstOffset, String str, int start, int end);
	protected abstract StringBuffer insert_StringBuilderImpl(StringBuffer buffer, int dstOffset, StringBuilder sb, int start, int end);
	protected abstract StringBuffer insert_StringBufferImpl(StringBuffer buffer, int dstOffset, StringBuffer sb, int start, int end);
	protected abstract StringBuffer insert_booleanImpl(StringBuffer buffer, int offset, boolean value);
	protected abstract StringBuffer insert_charImpl(StringBuffer buffer, int offset, char value);
	protected abstract StringBuffer insert_intImpl(StringBuffer buffer, int offset, int value);
	protected abstract StringBuffer insert_longImpl(StringBuffer buffer, int offset, long value);
	protected abstract StringBuffer insert_floatImpl(StringBuffer buffer, int offset, float value);
	protected abstract StringBuffer insert_doubleImpl(StringBuffer buffer, int offset, double value);
	protected abstract StringBuffer reverseImpl(StringBuffer buffer);
	protected abstract String toStringImpl(StringBuffer buffer);
	protected abstract String substringImpl(StringBuffer buffer, int start, int end);
	protected abstract CharSequence subSequenceImpl(StringBuffer buffer, int start, int end);
	protected abstract String substringImpl(StringBuffer buffer, int start);
	protected abstract void setCharAtImpl(StringBuffer buffer, int index, char ch);
	protected abstract void setLengthImpl(StringBuffer buffer, int newLength);
	protected abstract void trimToSizeImpl(StringBuffer buffer);
	protected abstract void getCharsImpl(StringBuffer buffer, int srcBegin, int srcEnd, char[] dst, int dstBegin);
	protected abstract StringBuffer append_CharSequenceImpl(StringBuffer buffer, CharSequence sequence);
	protected abstract StringBuffer append_CharSequenceImpl(StringBuffer buffer, CharSequence sequence, int start, int end);
	protected abstract StringBuffer insert_CharSequenceImpl(StringBuffer buffer, int index, CharSequence sequence);
	protected abstract StringBuffer insert_CharSequenceImpl(StringBuffer buffer, int index, CharSequence sequence, int start, int end);
	
	@InvokeHookFor(method = "java/lang/StringBuffer.append(Ljava/lang/String;)Ljava/lang/StringBuffer;")
	public static StringBuffer append_String(StringBuffer b, String str) {
		if(impl == null || TaintTrampoline.isNotTainted(str, b))
			return b.append(str);
		synchronized(b) {
			return impl.append_StringImpl(b, str);
		}
	}
	
	@InvokeHookFor(method = "java/lang/StringBuffer.append(Ljava/lang/StringBuffer;)Ljava/lang/StringBuffer;")
	public static StringBuffer append_StringBuffer(StringBuffer b, StringBuffer sb) {
		if(impl == null || TaintTrampoline.isNotTainted(b, sb))
			return b.append(sb);
		synchronized(b) {
			return impl.append_StringBufferImpl(b, sb);
		}
	}
	
	public static StringBuffer append_StringBuilder(StringBuffer b, StringBuilder sb) {
		if(impl == null || TaintTrampoline.isNotTainted(sb, b))
			return b.append((CharSequence) sb);
		synchronized(b) {
			return impl.append_StringBuilderImpl(b, sb);
		}
	}
	
	public static StringBuffer append_String(StringBuffer b, String str, int start, int end) {
		if(impl == null || TaintTrampoline.isNotTainted(str, b))
			return b.append((CharSequence) str, start, end);
		synchronized(b) {
			return impl.append_StringImpl(b, str, start, end);
		}
	}
	
	public static StringBuffer append_StringBuilder(StringBuffer b, StringBuilder sb, int start, int end) {
		if(impl == null || TaintTrampoline.isNotTainted(sb, b))
			return b.append(sb, start, end);
		synchronized(b) {
			return impl.append_StringBuilderImpl(b, sb, start, end);
		}
	}
	
	public static StringBuffer append_StringBuffer(StringBuffer b, StringBuffer sb, int start, int end) {
		if(impl == null || TaintTrampoline.isNotTainted(b, sb))
			return b.append(sb, start, end);
		synchronized(b) {
			return impl.append_StringBufferImpl(b, sb, start, end);
		}
	}
	
	@InvokeHookFor(method = "java/lang/StringBuffer.append([C)Ljava/lang/StringBuffer;")
	public static StringBuffer append_charArray(StringBuffer b, char[] str) {
		if(impl == null || TaintTrampoline.isNotTainted(b) && !isMaybeTainted(str))
			return b.append(str);
		synchronized(b) {
			return impl.append_charArrayImpl(b, str);
		}
	}
	
	@InvokeHookFor(method = "java/lang/StringBuffer.append([CII)Ljava/lang/StringBuffer;")
	public static StringBuffer append_charArray(StringBuffer b, char[] str, int offset, int len) {
		if(impl == null || TaintTrampoline.isNotTainted(b) && !isMaybeTainted(str))
			return b.append(str, offset, len);
		synchronized(b) {
			return impl.append_charArrayImpl(b, str, offset, len);
		}
	}
	
	@InvokeHookFor(method = "java/lang/StringBuffer.append(Z)Ljava/lang/StringBuffer;")
	public static StringBuffer append_boolean(StringBuffer b, boolean value) {
		if(impl == null || TaintTrampoline.isNotTainted(b))
			return b.append(value);
		synchronized(b) {
			return impl.append_booleanImpl(b, value);
		}
	}
	
	@InvokeHookFor(method = "java/lang/StringBuffer.append(C)Ljava/lang/StringBuffer;")
	public static StringBuffer append_char(StringBuffer b, char value) {
		if(impl == null || TaintTrampoline.isNotTainted(b))
			return b.append(value);
		synchronized(b) {
			return impl.append_charImpl(b, value);
		}
	}
	
	@InvokeHookFor(method = "java/lang/StringBuffer.append(I)Ljava/lang/StringBuffer;")
	public static StringBuffer append_int(StringBuffer b, int value) {
		if(impl == null || TaintTrampoline.isNotTainted(b))
			return b.append(value);
		synchronized(b) {
			return impl.append_intImpl(b, value);
		}
	}
	
	@InvokeHookFor(method = "java/lang/StringBuffer.append(J)Ljava/lang/StringBuffer;")
	public static StringBuffer append_long(StringBuffer b, long value) {
		if(impl == null || TaintTrampoline.isNotTainted(b))
			return b.append(value);
		synchronized(b) {
			return impl.append_longImpl(b, value);
		}
	}
	
	@InvokeHookFor(method = "java/lang/StringBuffer.append(F)Ljava/lang/StringBuffer;")
	public static StringBuffer append_float(StringBuffer b, float value) {
		if(impl == null || TaintTrampoline.isNotTainted(b))
			return b.append(value);
		synchronized(b) {
			return impl.append_floatImpl(b, value);
		}
	}
	
	@InvokeHookFor(method = "java/lang/StringBuffer.append(D)Ljava/lang/StringBuffer;")
	public static StringBuffer append_double(StringBuffer b, double value) {
		if(impl == null || TaintTrampoline.isNotTainted(b))
			return b.append(value);
		synchronized(b) {
			return impl.append_doubleImpl(b, value);
		}
	}
	
	@InvokeHookFor(method = "java/lang/StringBuffer.appendCodePoint(I)Ljava/lang/StringBuffer;")
	public static StringBuffer appendCodePoint(StringBuffer b, int codePoint) {
		if(impl == null || TaintTrampoline.isNotTainted(b))
			return b.appendCodePoint(codePoint);
		synchronized(b) {
			return impl.appendCodePointImpl(b, codePoint);
		}
	}
	
	@InvokeHookFor(method = "java/lang/StringBuffer.delete(II)Ljava/lang/StringBuffer;")
	public static StringBuffer delete(StringBuffer b, int start, int end) {
		if(impl == null || TaintTrampoline.isNotTainted(b))
			return b.delete(start, end);
		synchronized(b) {
			return impl.deleteImpl(b, start, end);
		}
	}
	
	@InvokeHookFor(method = "java/lang/StringBuffer.deleteCharAt(I)Ljava/lang/StringBuffer;")
	public static StringBuffer deleteCharAt(StringBuffer b, int index) {
		if(impl == null || TaintTrampoline.isNotTainted(b))
			return b.deleteCharAt(index);
		synchronized(b) {
			return impl.deleteCharAtImpl(b, index);
		}
	}
	
	@InvokeHookFor(method = "java/lang/StringBuffer.replace(IILjava/lang/String;)Ljava/lang/StringBuffer;")
	public static StringBuffer replace_String(StringBuffer b, int start, int end, String str) {
		if(impl == null || TaintTrampoline.isNotTainted(str, b))
			return b.replace(start, end, str);
		synchronized(b) {
			return impl.replace_StringImpl(b, start, end, str);
		}
	}
	
	@InvokeHookFor(method = "java/lang/StringBuffer.insert(I[CII)Ljava/lang/StringBuffer;")
	public static StringBuffer insert_charArray(StringBuffer b, int index, char[] str, int offset, int len) {
		if(impl == null || TaintTrampoline.isNotTainted(b) && !isMaybeTainted(str))
			return b.insert(index, str, offset, len);
		synchronized(b) {
			return impl.insert_charArrayImpl(b, index, str, offset, len);
		}
	}
	
	@InvokeHookFor(method = "java/lang/StringBuffer.insert(ILjava/lang/String;)Ljava/lang/StringBuffer;")
	public static StringBuffer insert_String(StringBuffer b, int offset, String str) {
		if(impl == null || TaintTrampoline.isNotTainted(str, b))
			return b.insert(offset, str);
		synchronized(b) {
			return impl.insert_StringImpl(b, offset, str);
		}
	}
	
	public static StringBuffer insert_StringBuilder(StringBuffer b, int dstOffset, StringBuilder sb) {
		if(impl == null || TaintTrampoline.isNotTainted(sb, b))
			return b.insert(dstOffset, (CharSequence) sb);
		synchronized(b) {
			return impl.insert_StringBuilderImpl(b, dstOffset, sb);
		}
	}
	
	public static StringBuffer insert_StringBuffer(StringBuffer b, int dstOffset, StringBuffer sb) {
		if(impl == null || TaintTrampoline.isNotTainted(b, sb))
			return b.insert(dstOffset, (CharSequence) sb);
		synchronized(b) {
			return impl.insert_StringBufferImpl(b, dstOffset, sb);
		}
	}
	
	@InvokeHookFor(method = "java/lang/StringBuffer.insert(I[C)Ljava/lang/StringBuffer;")
	public static StringBuffer insert_charArray(StringBuffer b, int offset, char[] str) {
		if(impl == null || TaintTrampoline.isNotTainted(b) && !isMaybeTainted(str))
			return b.insert(offset, str);
		synchronized(b) {
			return impl.insert_charArrayImpl(b, offset, str);
		}
	}
	
	public static StringBuffer insert_String(StringBuffer b, int dstOffset, String str, int start, int end) {
		if(impl == null || TaintTrampoline.isNotTainted(str, b))
			return b.insert(dstOffset, (CharSequence) str, start, end);
		synchronized(b) {
			return impl.insert_StringImpl(b, dstOffset, str, start, end);
		}
	}
	
	public static StringBuffer insert_StringBuilder(StringBuffer b, int dstOffset, StringBuilder sb, int start, int end) {
		if(impl == null || TaintTrampoline.isNotTainted(sb, b))
			return b.insert(dstOffset, sb, start, end);
		synchronized(b) {
			return impl.insert_StringBuilderImpl(b, dstOffset, sb, start, end);
		}
	}
	
	public static StringBuffer insert_StringBuffer(StringBuffer b, int dstOffset, StringBuffer sb, int start, int end) {
		if(impl == null || TaintTrampoline.isNotTainted(b, sb))
			return b.insert(dstOffset, sb, start, end);
		synchronized(b) {
			return impl.insert_StringBufferImpl(b, dstOffset, sb, start, end);
		}
	}
	
	@InvokeHookFor(method = "java/lang/StringBuffer.insert(IZ)Ljava/lang/StringBuffer;")
	public static StringBuffer insert_boolean(StringBuffer b, int offset, boolean value) {
		if(impl == null || TaintTrampoline.isNotTainted(b))
			return b.insert(offset, value);
		synchronized(b) {
			return impl.insert_booleanImpl(b, offset, value);
		}
	}
	
	@InvokeHookFor(method = "java/lang/StringBuffer.insert(IC)Ljava/lang/StringBuffer;")
	public static StringBuffer insert_char(StringBuffer b, int offset, char value) {
		if(impl == null || TaintTrampoline.isNotTainted(b))
			return b.insert(offset, value);
		synchronized(b) {
			return impl.insert_charImpl(b, offset, value);
		}
	}
	
	@InvokeHookFor(method = "java/lang/StringBuffer.insert(II)Ljava/lang/StringBuffer;")
	public static StringBuffer insert_int(StringBuffer b, int offset, int value) {
		if(impl == null || TaintTrampoline.isNotTainted(b))
			return b.insert(offset, value);
		synchronized(b) {
			return impl.insert_intImpl(b, offset, value);
		}
	}
	
	@InvokeHookFor(method = "java/lang/StringBuffer.insert(IJ)Ljava/lang/StringBuffer;")
	public static StringBuffer insert_long(StringBuffer b, int offset, long value) {
		if(impl == null || TaintTrampoline.isNotTainted(b))
			return b.insert(offset, value);
		synchronized(b) {
			return impl.insert_longImpl(b, offset, value);
		}
	}
	
	@InvokeHookFor(method = "java/lang/StringBuffer.insert(IF)Ljava/lang/StringBuffer;")
	public static StringBuffer insert_float(StringBuffer b, int offset, float value) {
		if(impl == null || TaintTrampoline.isNotTainted(b))
			return b.insert(offset, value);
		synchronized(b) {
			return impl.insert_floatImpl(b, offset, value);
		}
	}
	
	@InvokeHookFor(method = "java/lang/StringBuffer.insert(ID)Ljava/lang/StringBuffer;")
	public static StringBuffer insert_double(StringBuffer b, int offset, double value) {
		if(impl == null || TaintTrampoline.isNotTainted(b))
			return b.insert(offset, value);
		synchronized(b) {
			return impl.insert_doubleImpl(b, offset, value);
		}
	}
	
	@InvokeHookFor(method = "java/lang/StringBuffer.reverse()Ljava/lang/StringBuffer;")
	public static StringBuffer reverse(StringBuffer b) {
		if(impl == null || TaintTrampoline.isNotTainted(b))
			return b.reverse();
		synchronized(b) {
			return impl.reverseImpl(b);
		}
	}
	
	@InvokeHookFor(method = "java/lang/StringBuffer.toString()Ljava/lang/String;")
	public static String toString(StringBuffer b) {
		if(impl == null || TaintTrampoline.isNotTainted(b))
			return b.toString();
		synchronized(b) {
			return impl.toStringImpl(b);
		}
	}
	
	@InvokeHookFor(method = "java/lang/StringBuffer.substring(II)Ljava/lang/String;")
	public static String substring(StringBuffer b, int start, int end) {
		if(impl == null || TaintTrampoline.isNotTainted(b))
			return b.substring(start, end);
		synchronized(b) {
			return impl.substringImpl(b, start, end);
		}
	}
	
	@InvokeHookFor(method = "java/lang/StringBuffer.subSequence(II)Ljava/lang/CharSequence;")
	public static CharSequence subSequence(StringBuffer b, int start, int end) {
		if(impl == null || TaintTrampoline.isNotTainted(b))
			return b.subSequence(start, end);
		synchronized(b) {
			return impl.subSequenceImpl(b, start, end);
		}
	}
	
	@InvokeHookFor(method = "java/lang/StringBuffer.substring(I)Ljava/lang/String;")
	public static String substring(StringBuffer b, int start) {
		if(impl == null || TaintTrampoline.isNotTainted(b))
			return b.substring(start);
		synchronized(b) {
			return impl.substringImpl(b, start);
		}
	}
	
	@InvokeHookFor(method = "java/lang/StringBuffer.setCharAt(IC)V")
	public static void setCharAt(StringBuffer b, int index, char ch) {
		if(impl == null || TaintTrampoline.isNotTainted(b)) {
			b.setCharAt(index, ch);
			return;
		}
		synchronized(b) {
			impl.setCharAtImpl(b, index, ch);
		}
	}
	
	@InvokeHookFor(method = "java/lang/StringBuffer.setLength(I)V")
	public static void setLength(StringBuffer b, int newLength) {
		if(impl == null || TaintTrampoline.isNotTainted(b)) {
			b.setLength(newLength);
			return;
		}
		synchronized(b) {
			impl.setLengthImpl(b, newLength);
		}
	}
	
	@InvokeHookFor(method = "java/lang/StringBuffer.trimToSize()V")
	public static void trimToSize(StringBuffer b) {
		if(impl == null || TaintTrampoline.isNotTainted(b)) {
			b.trimToSize();
			return;
		}
		synchronized(b) {
			impl.trimToSizeImpl(b);
		}
	}
	
	@InvokeHookFor(method = "java/lang/StringBuffer.getChars(II[CI)V")
	public static void getChars(StringBuffer b, int srcBegin, int srcEnd, char[] dst, int dstBegin) {
		// The plain copy comes first, so its bounds exceptions are thrown before any taint work,
		// and the implementation then writes the taint over the destination just filled.
		synchronized(b) {
			b.getChars(srcBegin, srcEnd, dst, dstBegin);
			if(impl != null && !(TaintTrampoline.isNotTainted(b) && !isMaybeTainted(dst)))
				impl.getCharsImpl(b, srcBegin, srcEnd, dst, dstBegin);
		}
	}
	
	@InvokeHookFor(method = "java/lang/StringBuffer.append(Ljava/lang/CharSequence;)Ljava/lang/StringBuffer;")
	public static StringBuffer append_CharSequence(StringBuffer b, CharSequence s) {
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
		synchronized(b) {
			return impl.append_CharSequenceImpl(b, s);
		}
	}
	
	@InvokeHookFor(method = "java/lang/StringBuffer.append(Ljava/lang/CharSequence;II)Ljava/lang/StringBuffer;")
	public static StringBuffer append_CharSequence(StringBuffer b, CharSequence s, int start, int end) {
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
		synchronized(b) {
			return impl.append_CharSequenceImpl(b, s, start, end);
		}
	}
	
	@InvokeHookFor(method = "java/lang/StringBuffer.insert(ILjava/lang/CharSequence;)Ljava/lang/StringBuffer;")
	public static StringBuffer insert_CharSequence(StringBuffer b, int dstOffset, CharSequence s) {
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
		synchronized(b) {
			return impl.insert_CharSequenceImpl(b, dstOffset, s);
		}
	}
	
	@InvokeHookFor(method = "java/lang/StringBuffer.insert(ILjava/lang/CharSequence;II)Ljava/lang/StringBuffer;")
	public static StringBuffer insert_CharSequence(StringBuffer b, int dstOffset, CharSequence s, int start, int end) {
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
		synchronized(b) {
			return impl.insert_CharSequenceImpl(b, dstOffset, s, start, end);
		}
	}
	
}
