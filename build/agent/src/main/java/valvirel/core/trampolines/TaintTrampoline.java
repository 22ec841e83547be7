/*
 * Provides the static hooks that instrumented string code calls. Each hook decides cheaply whether
 * taint work is needed and hands the real work to one subclass instance held in impl. The first
 * subclass constructed sets impl and the hash, char and byte masks, so it must exist before any
 * hook that reaches impl runs. The capacity hooks work out the size a builder will need after an
 * append or insert, and call expandCapacityImpl only when a backing array carrying the tail marker
 * would outgrow its usable part. The toString, append and subSequence hooks send String,
 * StringBuilder and StringBuffer receivers to the matching fast trampolines and fall back to the
 * ordinary call for other classes, while the tainted checks ask isMaybeTainted first.
 */
package valvirel.core.trampolines;

import java.io.IOException;

import valvirel.core.env.KeepClassMember;
import valvirel.core.recompiler.InvokeHookFor;

import sun.misc.Unsafe;

/**
 * Subclasses supply every Impl method and the testEquals checks. The public entry points are all
 * static, so instrumented code can reach them without holding an instance.
 */
public abstract class TaintTrampoline extends BootstrapTrampoline {

    /**
     * Backing byte arrays reserve their last 4 elements as a tail. The first of these is tested
     * against BYTE_ELEMENT_MASK, and inflate copies all four, so the usable length is the array
     * length minus 4.
     */
    protected static final int TAINTED_BYTE_ELEMENTS = 4;
    /**
     * Char arrays reserve their last 2 elements, and the one at length - 2 carries the marker
     * checked against CHAR_ELEMENT_MASK. For example, an 18-element array offers 16 usable chars.
     */
    protected static final int TAINTED_CHAR_ELEMENTS = 2;
    
    /**
     * These are compared by identity with getClass(), so only objects whose exact class is one of
     * these three take the fast routes.
     */
    protected static final Class STRING_CLASS = String.class;
    protected static final Class STRING_BUILDER_CLASS = StringBuilder.class;
    protected static final Class STRING_BUFFER_CLASS = StringBuffer.class;
    
    /**
     * This must be initialized before the static block below, which reads it, because static
     * initializers run in textual order.
     */
    final static boolean USE_OBJECT_HEADER_TRACING = InitTrampoline.impl.initIsUsingObjectHeaderTracing();
    /**
     * Holds the header bits that signal possible taint. It is zero when header tracing is off, and
     * then isMaybeTainted answers true for any non-null object.
     */
    private final static long FAST_HASH_CODE_MASK;
    private final static Unsafe UNSAFE = (Unsafe) InitTrampoline.impl.initUnsafe();
    private final static boolean VIRTUALIZED_AGENT = InitTrampoline.impl.isVirtualized();
    
    private final static int MAX_BOOLEAN_SIZE = 5; // because of "false"
    /**
     * Evaluates to 11, the length of "-2147483648".
     */
    private final static int MAX_INT_SIZE = Math.max(String.valueOf(Integer.MIN_VALUE).length(), String.valueOf(Integer.MAX_VALUE).length());
    /**
     * Evaluates to 20, the length of "-9223372036854775808".
     */
    private final static int MAX_LONG_SIZE = Math.max(String.valueOf(Long.MIN_VALUE).length(), String.valueOf(Long.MAX_VALUE).length());
    /**
     * Evaluates to 15, the length of "-1.17549435E-38", which is longer than "-3.4028235E38".
     */
    private final static int MAX_FLOAT_SIZE = Math.max(String.valueOf(-Float.MIN_NORMAL).length(), String.valueOf(-Float.MAX_VALUE).length());
    /**
     * Evaluates to 24, the length of "-2.2250738585072014E-308", which is longer than
     * "-1.7976931348623157E308".
     */
    private final static int MAX_DOUBLE_SIZE = Math.max(String.valueOf(-Double.MIN_NORMAL).length(), String.valueOf(-Double.MAX_VALUE).length());

    static {
        // The local starts at 0 so that the final field below is assigned exactly once on both
        // branches.
        long fastHashCodeMask = 0;
        if (USE_OBJECT_HEADER_TRACING) {
            fastHashCodeMask = InitTrampoline.impl.initFastHashCodeMask();
        }
        FAST_HASH_CODE_MASK = fastHashCodeMask;
    }

    /**
     * Only the first constructor call overwrites this flag; later instances leave it alone.
     */
    protected static boolean TEST_TAINTING = false;

    /**
     * Set once by the first constructor. Every hook that delegates dereferences it, so such a call
     * made before any subclass exists throws NullPointerException.
     */
    static TaintTrampoline impl;

    /**
     * These plain statics are written only when impl is first set and are 0 until then. With a
     * zero mask, hashCode sends every value to taintedHashCode, and hasCharElementMask treats any
     * char array of length 2 or more as marked.
     */
    private static int HASH_CODE_MASK;
    private static int CHAR_ELEMENT_MASK;
    private static int BYTE_ELEMENT_MASK;

    /**
     * Later instances are built normally but change none of the shared state, so the first
     * instance wins.
     */
    protected TaintTrampoline(int _hashCodeMask, int _charElementMask, int _byteElementMask, boolean _TEST_TAINTING) {
        if (impl == null) {
            impl = this;
            HASH_CODE_MASK = _hashCodeMask;
            CHAR_ELEMENT_MASK = _charElementMask;
            BYTE_ELEMENT_MASK = _byteElementMask;
            TEST_TAINTING = _TEST_TAINTING;
        }
    }

    /**
     * Sends every value to the subclass, skipping the mask test that hashCode applies.
     */
    @KeepClassMember
    public static int maskedHashCode(String s, int hashvalue) {
        return impl.taintedHashCode(s, hashvalue);
    }

    /**
     * A value missing any bit of HASH_CODE_MASK is used as an ordinary hash, and 0 is treated as
     * not yet computed and recomputed by hashCodeImpl. With mask 0x3, a value of 0x10 is returned
     * as is, 0 goes to hashCodeImpl, and 0x13 has both bits set so it goes to taintedHashCode.
     */
    @KeepClassMember
    public static int hashCode(String s, int hashvalue) {
        int mask = HASH_CODE_MASK;
        if ((hashvalue & mask) != mask) {
            return hashvalue != 0 ? hashvalue : impl.hashCodeImpl(s);
        }
        return impl.taintedHashCode(s, hashvalue);
    }

    /**
     * Reads the 8 bytes at offset 0 of the object through Unsafe and tests them against the header
     * mask. A false answer means the object is surely untainted, while true only means the
     * subclass must check. Null always gives false.
     */
    static boolean isMaybeTainted(Object obj) {
        if (obj != null) {
            final long mask = FAST_HASH_CODE_MASK;
            return mask == 0 || (mask & UNSAFE.getLong(obj, 0L)) != 0;
        }
        return false;
    }

    /**
     * Unlike the single-object version, this returns true when the mask is 0, even if both
     * arguments are null. When a mask is set, a null argument counts as untainted, and one flagged
     * argument is enough.
     */
    static boolean isMaybeTainted(Object obj1, Object obj2) {
        final long mask = FAST_HASH_CODE_MASK;
        if (mask != 0) {
            Unsafe unsafe = UNSAFE;
            return (obj1 != null && (mask & unsafe.getLong(obj1, 0L)) != 0)
                    || (obj2 != null && (mask & unsafe.getLong(obj2, 0L)) != 0);
        }
        return true;
    }

    /**
     * A null counts as 4 chars, the length of "null", which append writes for a null reference.
     */
    private static int stringLength(CharSequence s) {
        return s != null ? s.length() : "null".length();
    }
    
    /**
     * Requires at least 2 elements so that index length - 2 is valid. All mask bits must be
     * present, not just one.
     */
    private static boolean hasCharElementMask(char[] value) {
        final int length = value.length;
        return length >= TAINTED_CHAR_ELEMENTS && (value[length - TAINTED_CHAR_ELEMENTS] & CHAR_ELEMENT_MASK) == CHAR_ELEMENT_MASK;
    }

    /**
     * Expands only when the array is empty, or when the marker is present and newSize exceeds the
     * usable part. For example, length 18 leaves 16 usable chars, so newSize 17 expands and 16
     * does not. An unmarked array is never expanded here. A newSize of 0 or less, including a sum
     * that wrapped past Integer.MAX_VALUE, does nothing.
     */
    @KeepClassMember
    public static void expandCapacity(int newSize, Object obj, char[] value) {
        if (newSize > 0) {
            final int currentSize = value.length;
            if (currentSize == 0 || (newSize > (currentSize - TAINTED_CHAR_ELEMENTS) && hasCharElementMask(value)))
                impl.expandCapacityImpl(obj, value, newSize);
        }
    }

    @KeepClassMember
    public static void ensureCapacity(String value, Object obj, char[] dstValue, int dstCapacity) {
        // dstCapacity plus the appended length gives the size after the append. A null string adds
        // 4.
        expandCapacity(dstCapacity + stringLength(value), obj, dstValue);
    }

    @KeepClassMember
    public static void ensureCapacity(CharSequence cs, Object obj, char[] dstValue, int dstCapacity) {
        expandCapacity(dstCapacity + stringLength(cs), obj, dstValue);
    }

    @KeepClassMember
    public static void ensureCapacity(CharSequence cs, int start, int end, Object obj, char[] dstValue, int dstCapacity) {
        // An empty, reversed or out-of-bounds range skips the expansion. With start 2 and end 5, 3
        // chars are added to dstCapacity.
        if (start >= 0 && start < end && end <= stringLength(cs))
            expandCapacity(dstCapacity + (end - start), obj, dstValue);
    }

    @KeepClassMember
    public static void ensureCapacity(char[] value, Object obj, char[] dstValue, int dstCapacity) {
        if (value != null)
            expandCapacity(dstCapacity + value.length, obj, dstValue);
    }

    @KeepClassMember
    public static void ensureCapacity(char[] value, int offset, int len, Object obj, char[] dstValue, int dstCapacity) {
        // Expands only for a non-empty slice that lies wholly within value. A null array adds
        // nothing.
        if (value != null && offset >= 0 && len > 0 && (offset + len) <= value.length)
            expandCapacity(dstCapacity + len, obj, dstValue);
    }

    @KeepClassMember
    public static void ensureCapacity(boolean value, Object obj, char[] dstValue, int dstCapacity) {
        // Reserves room for the longest possible text rather than the exact one, so true also
        // reserves 5 chars.
        expandCapacity(dstCapacity + MAX_BOOLEAN_SIZE, obj, dstValue);
    }
    
    @KeepClassMember
    public static void ensureCapacity(char value, Object obj, char[] dstValue, int dstCapacity) {
        // A single char needs exactly one slot, whatever its value.
        expandCapacity(dstCapacity + 1, obj, dstValue);
    }

    @KeepClassMember
    public static void ensureCapacity(int value, Object obj, char[] dstValue, int dstCapacity) {
        // Reserves the longest decimal form, so 7 still reserves 11 chars.
        expandCapacity(dstCapacity + MAX_INT_SIZE, obj, dstValue);
    }

    @KeepClassMember
    public static void ensureCapacity(long l, Object obj, char[] dstValue, int dstCapacity) {
        expandCapacity(dstCapacity + MAX_LONG_SIZE, obj, dstValue);
    }

    @KeepClassMember
    public static void ensureCapacity(float value, Object obj, char[] dstValue, int dstCapacity) {
        expandCapacity(dstCapacity + MAX_FLOAT_SIZE, obj, dstValue);
    }

    @KeepClassMember
    public static void ensureCapacity(double d, Object obj, char[] dstValue, int dstCapacity) {
        expandCapacity(dstCapacity + MAX_DOUBLE_SIZE, obj, dstValue);
    }

    @KeepClassMember
    public static void ensureCapacity(int index, String value, Object obj, char[] dstValue, int dstCapacity) {
        // The insert variants first check that the index lies in 0..dstCapacity, where inserting
        // at dstCapacity is the same as appending. Any other index expands nothing.
        if (index >= 0 && index <= dstCapacity)
            ensureCapacity(value, obj, dstValue, dstCapacity);
    }

    @KeepClassMember
    public static void ensureCapacity(int index, CharSequence cs, Object obj, char[] dstValue, int dstCapacity) {
        if (index >= 0 && index <= dstCapacity)
            ensureCapacity(cs, obj, dstValue, dstCapacity);
    }

    @KeepClassMember
    public static void ensureCapacity(int dstIndex, CharSequence s, int start, int end, Object obj, char[] dstValue, int dstCapacity) {
        if (dstIndex >= 0 && dstIndex <= dstCapacity)
            ensureCapacity(s, start, end, obj, dstValue, dstCapacity);
    }

    @KeepClassMember
    public static void ensureCapacity(int dstIndex, char[] value, Object obj, char[] dstValue, int dstCapacity) {
        if (dstIndex >= 0 && dstIndex <= dstCapacity)
            ensureCapacity(value, obj, dstValue, dstCapacity);
    }

    /**
 	 * @param off                   the first {@code char} to append
     * @param len                   the number of {@code char}s to append
     */
    @KeepClassMember
    public static void ensureCapacity(int dstIndex, char[] value, int off, int len, Object obj, char[] dstValue, int dstCapacity) {
        // The bound is written as value.length - len, so a large off plus len cannot overflow. A
        // len of 0 skips the expansion.
        if (dstIndex >= 0 && dstIndex <= dstCapacity && off >= 0 && len > 0 && off <= (value.length - len))
            ensureCapacity(value, off, len, obj, dstValue, dstCapacity);
    }

    @KeepClassMember
    public static void ensureCapacity(int dstIndex, boolean value, Object obj, char[] dstValue, int dstCapacity) {
        if (dstIndex >= 0 && dstIndex <= dstCapacity)
            ensureCapacity(value, obj, dstValue, dstCapacity);
    }

    @KeepClassMember
    public static void ensureCapacity(int dstIndex, char value, Object obj, char[] dstValue, int dstCapacity) {
        if (dstIndex >= 0 && dstIndex <= dstCapacity)
            ensureCapacity(value, obj, dstValue, dstCapacity);
    }

    @KeepClassMember
    public static void ensureCapacity(int dstIndex, int value, Object obj, char[] dstValue, int dstCapacity) {
        if (dstIndex >= 0 && dstIndex <= dstCapacity)
            ensureCapacity(value, obj, dstValue, dstCapacity);
    }

    @KeepClassMember
    public static void ensureCapacity(int dstIndex, long l, Object obj, char[] dstValue, int dstCapacity) {
        if (dstIndex >= 0 && dstIndex <= dstCapacity)
            ensureCapacity(l, obj, dstValue, dstCapacity);
    }

    @KeepClassMember
    public static void ensureCapacity(int dstIndex, float value, Object obj, char[] dstValue, int dstCapacity) {
        if (dstIndex >= 0 && dstIndex <= dstCapacity)
            ensureCapacity(value, obj, dstValue, dstCapacity);
    }

    @KeepClassMember
    public static void ensureCapacity(int dstIndex, double d, Object obj, char[] dstValue, int dstCapacity) {
        if (dstIndex >= 0 && dstIndex <= dstCapacity)
            ensureCapacity(d, obj, dstValue, dstCapacity);
    }

    @KeepClassMember
    public static void trimToSize(Object obj) {
        // Delegates with no check of its own, unlike the capacity hooks.
        impl.trimToSizeImpl(obj);
    }

    @InvokeHookFor(method = "java/lang/Object.toString()Ljava/lang/String;")
    public static String toString(Object obj) {
        // Throws before either route is chosen, so a null receiver fails here, as the replaced
        // virtual call would.
        if (obj == null) throw new NullPointerException();

        // VIRTUALIZED_AGENT is fixed at class load. When it is set, objects of every class go to
        // the subclass and the fast trampolines are bypassed.
        if (VIRTUALIZED_AGENT) return impl.toStringImpl(obj);

        return toStringForSecureAgent(obj);
    }

    /**
     * Only an exact class match takes a fast route. Any other class, including String, takes its
     * ordinary toString.
     */
    private static String toStringForSecureAgent(Object obj) {
        Class cls = obj.getClass();
        if (cls == STRING_BUILDER_CLASS)
            return FastStringBuilderTrampoline.toString((StringBuilder) obj);

        if (cls == STRING_BUFFER_CLASS)
            return FastStringBufferTrampoline.toString((StringBuffer) obj);
        
        // default fallback
        return obj.toString();
    }
    
    /**
     * Call sites typed as an interface name that interface's method, so each interface gets its
     * own hook, and all of them end in toString(Object).
     */
    @InvokeHookFor(method = "java/io/Serializable.toString()Ljava/lang/String;")
    public static String toString_Serializable(Object obj) {
        return toString(obj);
    }
    
    @InvokeHookFor(method = "java/lang/Comparable.toString()Ljava/lang/String;")
    public static String toString_Comparable(Object obj) {
        return toString(obj);
    }

    @InvokeHookFor(method = "java/lang/CharSequence.toString()Ljava/lang/String;")
    public static String toString_CharSequence(CharSequence cs) {
        return toString(cs);
    }

    @InvokeHookFor(method = "java/lang/Appendable.toString()Ljava/lang/String;")
    public static String toString_Appendable(Appendable a) {
        return toString(a);
    }

    /**
     * A null receiver fails in getClass with NullPointerException, as the replaced interface call
     * would. Other Appendable types such as writers use their own append.
     */
    @InvokeHookFor(method = "java/lang/Appendable.append(C)Ljava/lang/Appendable;")
    public static Appendable Appendable_append(Appendable a, char c) throws IOException {
        Class cls = a.getClass();
        if (STRING_BUILDER_CLASS == cls)
            return FastStringBuilderTrampoline.append_char((StringBuilder) a, c);

        if (STRING_BUFFER_CLASS == cls)
            return FastStringBufferTrampoline.append_char((StringBuffer) a, c);
        // default fallback
        return a.append(c);
    }

    /**
     * start and end pass through unchecked, so the fast trampoline or the fallback sees them
     * exactly as given.
     */
    @InvokeHookFor(method = "java/lang/Appendable.append(Ljava/lang/CharSequence;II)Ljava/lang/Appendable;")
    public static Appendable Appendable_append(Appendable a, CharSequence csq, int start, int end)
            throws IOException {
        Class cls = a.getClass();
        if (STRING_BUILDER_CLASS == cls)
            return FastStringBuilderTrampoline.append_CharSequence((StringBuilder) a, csq, start, end);

        if (STRING_BUFFER_CLASS == cls)
            return FastStringBufferTrampoline.append_CharSequence((StringBuffer) a, csq, start, end);

        // default fallback
        return a.append(csq, start, end);
    }

    @InvokeHookFor(method = "java/lang/Appendable.append(Ljava/lang/CharSequence;)Ljava/lang/Appendable;")
    public static Appendable Appendable_append(Appendable a, CharSequence csq) throws IOException {
        Class cls = a.getClass();
        if (STRING_BUILDER_CLASS == cls)
            return FastStringBuilderTrampoline.append_CharSequence((StringBuilder) a, csq);

        if (STRING_BUFFER_CLASS == cls)
            return FastStringBufferTrampoline.append_CharSequence((StringBuffer) a, csq);

        // default fallback
        return a.append(csq);
    }

    /**
     * Unlike the toString hooks, String also has a fast route here, alongside the two builder
     * classes.
     */
    @InvokeHookFor(method = "java/lang/CharSequence.subSequence(II)Ljava/lang/CharSequence;")
    public static CharSequence CharSequence_subSequence(CharSequence cs, int start, int end) {
        Class cls = cs.getClass();
        if (STRING_CLASS == cls)
            return FastStringTrampoline.subSequence((String) cs, start, end);

        if (STRING_BUILDER_CLASS == cls)
            return FastStringBuilderTrampoline.subSequence((StringBuilder) cs, start, end);

        if (STRING_BUFFER_CLASS == cls)
            return FastStringBufferTrampoline.subSequence((StringBuffer) cs, start, end);

        // default fallback
        return cs.subSequence(start, end);
    }

    /**
     * The byte counterpart of hasCharElementMask, testing the element at length - 4 after checking
     * that at least 4 elements exist.
     */
    private static boolean hasByteElementMask(byte[] value) {
        final int length = value.length;
        return length >= TAINTED_BYTE_ELEMENTS && (value[length - TAINTED_BYTE_ELEMENTS] & BYTE_ELEMENT_MASK) == BYTE_ELEMENT_MASK;
    }

    /**
     * coder shifts the usable byte count into chars: 0 keeps one byte per char and 1 halves it.
     * For a 36-byte array with coder 1, (36 - 4) >> 1 = 16 usable chars, so newsize 17 expands if
     * the array is marked. With coder 0, the same array offers 32.
     */
    @KeepClassMember
    public static void expandCapacity(int newsize, Object obj, byte[] value, byte coder) {
        if (newsize > 0) {
            final int currentSize = value.length;
            if (currentSize == 0 || (newsize > ((currentSize - TAINTED_BYTE_ELEMENTS) >> coder) && hasByteElementMask(value)))
                impl.expandCapacityImpl(obj, value, coder, newsize);
        }
    }

    @KeepClassMember
    public static void ensureCapacity(String value, Object obj, byte[] dstValue, int dstCapacity, byte dstCoder) {
        // Sizes here are counted in chars, as in the char-array variants. expandCapacity applies
        // the coder.
        expandCapacity(dstCapacity + stringLength(value), obj, dstValue, dstCoder);
    }

    @KeepClassMember
    public static void ensureCapacity(CharSequence cs, Object obj, byte[] dstValue, int dstCapacity, byte dstCoder) {
        expandCapacity(dstCapacity + stringLength(cs), obj, dstValue, dstCoder);
    }

    @KeepClassMember
    public static void ensureCapacity(CharSequence cs, int start, int end, Object obj, byte[] dstValue, int dstCapacity, byte dstCoder) {
        // Has the same range rule as the char-array version. A null cs counts as 4 chars long.
        if (start >= 0 && start < end && end <= stringLength(cs))
            expandCapacity(dstCapacity + (end - start), obj, dstValue, dstCoder);
    }

    @KeepClassMember
    public static void ensureCapacity(char[] value, Object obj, byte[] dstValue, int dstCapacity, byte dstCoder) {
        if (value != null)
            expandCapacity(dstCapacity + value.length, obj, dstValue, dstCoder);
    }

    @KeepClassMember
    public static void ensureCapacity(char[] value, int offset, int len, Object obj, byte[] dstValue, int dstCapacity, byte dstCoder) {
        if (value != null && offset >= 0 && len > 0 && (offset + len) <= value.length)
        expandCapacity(dstCapacity + len, obj, dstValue, dstCoder);
    }

    @KeepClassMember
    public static void ensureCapacity(boolean value, Object obj, byte[] dstValue, int dstCapacity, byte dstCoder) {
        // Uses the same worst-case reservations as above, in chars, before the coder shift.
        expandCapacity(dstCapacity + MAX_BOOLEAN_SIZE, obj, dstValue, dstCoder);
    }
    
    @KeepClassMember
    public static void ensureCapacity(char value, Object obj, byte[] dstValue, int dstCapacity, byte dstCoder) {
        expandCapacity(dstCapacity + 1, obj, dstValue, dstCoder);
    }


    @KeepClassMember
    public static void ensureCapacity(int value, Object obj, byte[] dstValue, int dstCapacity, byte dstCoder) {
        expandCapacity(dstCapacity + MAX_INT_SIZE, obj, dstValue, dstCoder);
    }

    @KeepClassMember
    public static void ensureCapacity(long l, Object obj, byte[] dstValue, int dstCapacity, byte dstCoder) {
        expandCapacity(dstCapacity + MAX_LONG_SIZE, obj, dstValue, dstCoder);
    }


    @KeepClassMember
    public static void ensureCapacity(float value, Object obj, byte[] dstValue, int dstCapacity, byte dstCoder) {
        expandCapacity(dstCapacity + MAX_FLOAT_SIZE, obj, dstValue, dstCoder);
    }

    @KeepClassMember
    public static void ensureCapacity(double d, Object obj, byte[] dstValue, int dstCapacity, byte dstCoder) {
        expandCapacity(dstCapacity + MAX_DOUBLE_SIZE, obj, dstValue, dstCoder);
    }

    @KeepClassMember
    public static void ensureCapacity(int index, String value, Object obj, byte[] dstValue, int dstCapacity, byte dstCoder) {
        // Has the same index check as the char-array insert variants.
        if (index >= 0 && index <= dstCapacity)
            ensureCapacity(value, obj, dstValue, dstCapacity, dstCoder);
    }

    @KeepClassMember
    public static void ensureCapacity(int index, CharSequence cs, Object obj, byte[] dstValue, int dstCapacity, byte dstCoder) {
        if (index >= 0 && index <= dstCapacity)
            ensureCapacity(cs, obj, dstValue, dstCapacity, dstCoder);
    }

    @KeepClassMember
    public static void ensureCapacity(int dstIndex, CharSequence s, int start, int end, Object obj, byte[] dstValue, int dstCapacity, byte dstCoder) {
        if (dstIndex >= 0 && dstIndex <= dstCapacity)
            ensureCapacity(s, start, end, obj, dstValue, dstCapacity, dstCoder);
    }

    @KeepClassMember
    public static void ensureCapacity(int dstIndex, char[] value, Object obj, byte[] dstValue, int dstCapacity, byte dstCoder) {
        if (dstIndex >= 0 && dstIndex <= dstCapacity)
            ensureCapacity(value, obj, dstValue, dstCapacity, dstCoder);
    }

    /**
     * @param off                   the first {@code char} to append
     * @param len                   the number of {@code char}s to append
     */
    @KeepClassMember
    public static void ensureCapacity(int dstIndex, char[] value, int off, int len, Object obj, byte[] dstValue, int dstCapacity, byte dstCoder) {
        // Uses the same overflow-safe bound as the char-array version.
        if (dstIndex >= 0 && dstIndex <= dstCapacity && off >= 0 && len > 0 && off <= (value.length - len))
            ensureCapacity(value, off, len, obj, dstValue, dstCapacity, dstCoder);
    }

    @KeepClassMember
    public static void ensureCapacity(int dstIndex, boolean value, Object obj, byte[] dstValue, int dstCapacity, byte dstCoder) {
        if (dstIndex >= 0 && dstIndex <= dstCapacity)
            ensureCapacity(value, obj, dstValue, dstCapacity, dstCoder);
    }

    @KeepClassMember
    public static void ensureCapacity(int dstIndex, char value, Object obj, byte[] dstValue, int dstCapacity, byte dstCoder) {
        if (dstIndex >= 0 && dstIndex <= dstCapacity)
            ensureCapacity(value, obj, dstValue, dstCapacity, dstCoder);
    }

    @KeepClassMember
    public static void ensureCapacity(int dstIndex, int value, Object obj, byte[] dstValue, int dstCapacity, byte dstCoder) {
        if (dstIndex >= 0 && dstIndex <= dstCapacity)
            ensureCapacity(value, obj, dstValue, dstCapacity, dstCoder);
    }

    @KeepClassMember
    public static void ensureCapacity(int dstIndex, long l, Object obj, byte[] dstValue, int dstCapacity, byte dstCoder) {
        if (dstIndex >= 0 && dstIndex <= dstCapacity)
            ensureCapacity(l, obj, dstValue, dstCapacity, dstCoder);
    }

    @KeepClassMember
    public static void ensureCapacity(int dstIndex, float value, Object obj, byte[] dstValue, int dstCapacity, byte dstCoder) {
        if (dstIndex >= 0 && dstIndex <= dstCapacity)
            ensureCapacity(value, obj, dstValue, dstCapacity, dstCoder);
    }

    @KeepClassMember
    public static void ensureCapacity(int dstIndex, double d, Object obj, byte[] dstValue, int dstCapacity, byte dstCoder) {
        if (dstIndex >= 0 && dstIndex <= dstCapacity)
            ensureCapacity(d, obj, dstValue, dstCapacity, dstCoder);
    }

    /**
     * When length fits in the old usable part, copies the 4 tail bytes to the same tail positions
     * in newValue. For a 20-byte oldValue, length 16 copies them, while 17 leaves newValue's tail
     * as it was. There is no marker test here, and newValue is returned either way.
     */
    @KeepClassMember
    public static byte[] inflate(Object obj, byte[] newValue, byte[] oldValue, int length) {
        final int oldLength = oldValue.length;
        if (length <= ((oldLength - TAINTED_BYTE_ELEMENTS))) {
            final int newLength = newValue.length;
            newValue[newLength - TAINTED_BYTE_ELEMENTS] = oldValue[oldLength - TAINTED_BYTE_ELEMENTS];
            newValue[newLength - TAINTED_BYTE_ELEMENTS + 1] = oldValue[oldLength - TAINTED_BYTE_ELEMENTS + 1];
            newValue[newLength - TAINTED_BYTE_ELEMENTS + 2] = oldValue[oldLength - TAINTED_BYTE_ELEMENTS + 2];
            newValue[newLength - TAINTED_BYTE_ELEMENTS + 3] = oldValue[oldLength - TAINTED_BYTE_ELEMENTS + 3];
        }
        return newValue;
    }

    /**
     * Each Impl method is reached only through the static wrappers, after their cheap checks have
     * passed.
     */
    protected abstract int hashCodeImpl(String s);

    protected abstract int taintedHashCode(String s, int hashvalue);

    protected abstract void expandCapacityImpl(Object obj, char[] value, int minimumCapacity);

    protected abstract void expandCapacityImpl(Object obj, byte[] value, byte coder, int minimumCapacity);

    protected abstract void trimToSizeImpl(Object obj);

    protected abstract String toStringImpl(Object obj);

    protected abstract void clearTaintDataImpl(String s);
    
    /**
     * The subclass is skipped when the header rules out taint. A null never reaches it, because
     * isMaybeTainted(null) is false.
     */
    public static void clearTaintData(String s) {
        if (isMaybeTainted(s))
            impl.clearTaintDataImpl(s);
    }

    protected abstract boolean isTaintedImpl(String s);
    
    /**
     * A null string or a clean header gives false without calling the subclass.
     */
    public static boolean isTainted(String s) {
        if (isMaybeTainted(s))
            return impl.isTaintedImpl(s);
        return false;
    }

    protected abstract boolean isTaintedImpl(StringBuilder sb);

    public static boolean isTainted(StringBuilder sb) {
        if (isMaybeTainted(sb))
            return impl.isTaintedImpl(sb);
        return false;
    }

    protected abstract boolean isTaintedImpl(StringBuffer sb);
    
    public static boolean isTainted(StringBuffer sb) {
        if (isMaybeTainted(sb))
            return impl.isTaintedImpl(sb);
        return false;
    }

    protected abstract boolean isNotTaintedImpl(char[] buffer);
    
    public static boolean isNotTainted(char[] buffer) {
        if (isMaybeTainted(buffer))
            return impl.isNotTaintedImpl(buffer);
        return false;
    }

    protected abstract boolean isNotTaintedImpl(byte[] buffer);
    
    public static boolean isNotTainted(byte[] buffer) {
        if (isMaybeTainted(buffer))
            return impl.isNotTaintedImpl(buffer);
        return false;
    }

    protected abstract boolean isNotTaintedImpl(String s);
    
    /**
     * The String, StringBuilder and StringBuffer versions answer true when the header rules out
     * taint, and that includes null.
     */
    public static boolean isNotTainted(String s) {
        if (isMaybeTainted(s))
            return impl.isNotTaintedImpl(s);
        return true;
    }

    protected abstract boolean isNotTaintedImpl(StringBuilder sb);
    
    public static boolean isNotTainted(StringBuilder sb) {
        if (isMaybeTainted(sb))
            return impl.isNotTaintedImpl(sb);
        return true;
    }

    protected abstract boolean isNotTaintedImpl(StringBuffer sb);
    
    public static boolean isNotTainted(StringBuffer sb) {
        if (isMaybeTainted(sb))
            return impl.isNotTaintedImpl(sb);
        return true;
    }

    protected abstract boolean isNotTaintedImpl(String s1, String s2);
    
    /**
     * The pair versions call the subclass if either argument may be tainted and pass both along,
     * so the subclass can receive a null for either one. Two nulls return true without calling it.
     */
    public static boolean isNotTainted(String s1, String s2) {
        if (!isMaybeTainted(s1) && !isMaybeTainted(s2))
            return true;
        return impl.isNotTaintedImpl(s1, s2);
    }

    protected abstract boolean isNotTaintedImpl(String s, StringBuilder sb);
    
    public static boolean isNotTainted(String s, StringBuilder sb) {
        if (!isMaybeTainted(s) && !isMaybeTainted(sb))
            return true;
        return impl.isNotTaintedImpl(s, sb);
    }

    protected abstract boolean isNotTaintedImpl(String s, StringBuffer sb);

    public static boolean isNotTainted(String s, StringBuffer sb) {
        if (!isMaybeTainted(s) && !isMaybeTainted(sb))
            return true;
        return impl.isNotTaintedImpl(s, sb);
    }

    protected abstract boolean isNotTaintedImpl(StringBuilder sb, StringBuffer sb2);

    public static boolean isNotTainted(StringBuilder sb, StringBuffer sb2) {
        if (!isMaybeTainted(sb) && !isMaybeTainted(sb2))
            return true;
        return impl.isNotTaintedImpl(sb, sb2);
    }

    protected abstract boolean isNotTaintedImpl(StringBuilder sb1, StringBuilder sb2);
    
    public static boolean isNotTainted(StringBuilder sb1, StringBuilder sb2) {
        if (!isMaybeTainted(sb1) && !isMaybeTainted(sb2))
            return true;
        return impl.isNotTaintedImpl(sb1, sb2);
    }

    protected abstract boolean isNotTaintedImpl(StringBuffer sb1, StringBuffer sb2);
    
    public static boolean isNotTainted(StringBuffer sb1, StringBuffer sb2) {
        if (!isMaybeTainted(sb1) && !isMaybeTainted(sb2))
            return true;
        return impl.isNotTaintedImpl(sb1, sb2);
    }

    /**
     * These abstract comparison checks take pairs of strings, builders or arrays and return
     * nothing. None of the static entry points here calls them.
     */
    protected abstract void testEquals(String s1, String s2);

    protected abstract void testEquals(CharSequence s1, CharSequence s2);

    protected abstract void testEquals(String[] s1, String[] s2);

    protected abstract void testEquals(StringBuffer sb, StringBuffer sb2);

    protected abstract void testEquals(StringBuilder sb, StringBuilder sb2);

    protected abstract void testEquals(StringBuffer sb, String sb2);
    
    protected abstract void testEquals(StringBuilder sb, String sb2);
}
