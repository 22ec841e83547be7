/*
 * Supplies chars() and codePoints() streams for CharSequence, String, StringBuilder, StringBuffer
 * and AbstractStringBuilder. On Java 8 and later, the CharSequence entry points first check
 * whether the target is an instance of the DefaultCharSequenceMethodHooks type, and if so call its
 * own chars or codePoints reflectively. Otherwise, and always for the concrete string classes,
 * they build a stream over an iterator that reads the sequence through length and charAt. The
 * reflective handles are created on first use and shared by all callers.
 */
package valvirel.handle.lunicore;

import sylara.unsafe.Inaccessible;

import java.util.NoSuchElementException;
import java.util.PrimitiveIterator;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.IntConsumer;
import java.util.stream.IntStream;
import java.util.stream.StreamSupport;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClassMember;
import valvirel.core.env.ProGuardNames;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ObjectAccess;
import valvirel.host.jvc.BootInfo;
import valvirel.unsafe.IntrinsicImpl;

@Inaccessible
public final class CharSequenceHooks {
    private static final boolean IS_JAVA8PLUS = BootInfo.getJRE().isJava8Plus();

    // 1. jdk8+ 以上用反射搞，多付出一点性能开销就是了。
    private static volatile ObjectAccess<CharSequence> defaultCharSequenceMethodHooks;
    /**
     * Plain fields that are written before the volatile defaultCharSequenceMethodHooks is
     * assigned, so a thread that reads that field as non-null also sees both handles.
     */
    private static MethodAccess<IntStream> charsMethod;
    private static MethodAccess<IntStream> codePointsMethod;
    private static boolean isInstanceOfDefaultCharSequenceMethodHooks(CharSequence target) {
        if(IS_JAVA8PLUS) {
            ObjectAccess<CharSequence> hooks = defaultCharSequenceMethodHooks;
            // On first use, builds the class handle and both method handles from the same class
            // name, with dots turned into slashes.
            if(hooks == null) {
                hooks = new ObjectAccess(
                    BuiltInSelfTest.REFLECTION,
                    ProGuardNames.valvirel_handle_lunicore_DefaultCharSequenceMethodHooks.replace('.', '/')
                );

                charsMethod = new MethodAccess(
                    BuiltInSelfTest.REFLECTION,
                    ProGuardNames.valvirel_handle_lunicore_DefaultCharSequenceMethodHooks.replace('.', '/') +
                        ".chars()Ljava/util/stream/IntStream;"
                );

                codePointsMethod = new MethodAccess(
                    BuiltInSelfTest.REFLECTION,
                    ProGuardNames.valvirel_handle_lunicore_DefaultCharSequenceMethodHooks.replace('.', '/') +
                        ".codePoints()Ljava/util/stream/IntStream;"
                );
                // Assigned last, after both method handles, which makes them visible to any thread
                // that sees hooks as non-null. Concurrent first calls may each build and store
                // their own handles.
                defaultCharSequenceMethodHooks = hooks;
            }
            return hooks.isInstanceOf(target);
        } else {
            // Before Java 8 no target counts as an instance, so both CharSequence entry points
            // fall through to the default streams.
            return false;
        }
    }

    // 2. 默认实现：基于迭代器构造 IntStream。
    @Inaccessible
    static class CharIterator implements java.util.PrimitiveIterator.OfInt {
        private CharSequence sequence;
        private int cur = 0;
        CharIterator(CharSequence sequence) {
            this.sequence = sequence;
        }
        @Override
        public boolean hasNext() {
            // Rereads length on every step, so the iterator follows the sequence's current length
            // rather than the length it had when the iterator was made.
            return cur < sequence.length();
        }
        @Override
        public int nextInt() {
            if(hasNext()) return sequence.charAt(cur++);
            else throw new java.util.NoSuchElementException();
        }
        @Override
        public void forEachRemaining(java.util.function.IntConsumer block) {
            // cur advances only after accept returns, so if block throws, cur still points at the
            // char that was being delivered.
            for(; cur < sequence.length(); cur++) {
                block.accept(sequence.charAt(cur));
            }
        }
    }
    static IntStream default_chars(CharSequence seq) {
        // The supplier form puts off creating the iterator, and reading seq.length() for the size,
        // until a terminal operation runs. SIZED and SUBSIZED hold because each char yields
        // exactly one element.
        return StreamSupport.intStream(() ->
            Spliterators.spliterator(new CharIterator(seq), seq.length(), Spliterator.ORDERED),
            Spliterator.ORDERED |
                Spliterator.SIZED |
                Spliterator.SUBSIZED,
            false
        );
    }

    // code points api.
    @Inaccessible
    static class CodePointIterator implements PrimitiveIterator.OfInt {
        private CharSequence sequence;
        private int cur = 0;
        CodePointIterator(CharSequence seq) { sequence = seq; }

        @Override
        public void forEachRemaining(IntConsumer block) {
            int length = sequence.length();
            int i = cur;
            try {
                while(i < length) {
                    char c1 = sequence.charAt(i++);
                    // A high surrogate followed by a low one yields one code point; for example,
                    // toCodePoint(0xD83D, 0xDE00) gives 0x1F600. A lone surrogate, or a high
                    // surrogate in the last position, is passed on as its own char value.
                    if(Character.isHighSurrogate(c1) && i < length) {
                        char c2 = sequence.charAt(i);
                        if(Character.isLowSurrogate(c2)) {
                            i++;
                            block.accept(Character.toCodePoint(c1, c2));
                        } else block.accept(c1);
                    } else block.accept(c1);
                }
            } finally {
                // i moves past each element before accept runs, so even when block throws, the
                // finally leaves cur after the last element delivered.
                cur = i;
            }
        }

        @Override
        public boolean hasNext() { return cur < sequence.length(); }

        @Override
        public int nextInt() {
            int length = sequence.length();
            // Applies the same pairing as forEachRemaining, one code point per call. hasNext
            // counts chars, so it stays true until the last char is consumed.
            if(cur >= length) throw new NoSuchElementException();
            char c1 = sequence.charAt(cur++);
            if(Character.isHighSurrogate(c1) && cur < length) {
                char c2;
                if(Character.isLowSurrogate(c2 = sequence.charAt(cur))) {
                    cur++;
                    return Character.toCodePoint(c1, c2);
                }
            }
            return c1;
        }
    }
    static IntStream default_codePoints(CharSequence sequence) {
        // The size is reported as unknown because surrogate pairs make the code point count
        // smaller than length.
        return StreamSupport.intStream(() ->
            Spliterators.spliteratorUnknownSize(
                new CodePointIterator(sequence),
                Spliterator.ORDERED),
            Spliterator.ORDERED,
            false
        );
    }

    @KeepClassMember
    public static IntStream CharSequence_chars(CharSequence target) {
        // Takes the reflective path only for DefaultCharSequenceMethodHooks instances, so their
        // own chars() runs instead of the default stream.
        if(isInstanceOfDefaultCharSequenceMethodHooks(target)) {
            return charsMethod.invoke(target);
        } else {
            return default_chars(target);
        }
    }

    @KeepClassMember
    public static IntStream CharSequence_codePoints(CharSequence target) {
        if(isInstanceOfDefaultCharSequenceMethodHooks(target)) {
            return codePointsMethod.invoke(target);
        } else {
            return default_codePoints(target);
        }
    }

    @IntrinsicImpl(
        alias = "java/lang/String.chars()Ljava/util/stream/IntStream;"
    )
    public static IntStream String_chars(String string) {
        // Each IntrinsicImpl method implements the JDK method named in alias and takes the
        // receiver as its one argument. The String, StringBuilder and StringBuffer forms all use
        // the default streams.
        return default_chars(string);
    }

    @IntrinsicImpl(
        alias = "java/lang/String.codePoints()Ljava/util/stream/IntStream;"
    )
    public static IntStream String_codePoints(String string) {
        return default_codePoints(string);
    }

    @IntrinsicImpl(
        alias = "java/lang/StringBuilder.chars()Ljava/util/stream/IntStream;"
    )
    public static IntStream StringBuilder_chars(StringBuilder builder) {
        return default_chars(builder);
    }

    @IntrinsicImpl(
        alias = "java/lang/StringBuilder.codePoints()Ljava/util/stream/IntStream;"
    )
    public static IntStream StringBuilder_codePoints(StringBuilder builder) {
        return default_codePoints(builder);
    }

    @IntrinsicImpl(
        alias = "java/lang/StringBuffer.chars()Ljava/util/stream/IntStream;"
    )
    public static IntStream StringBuffer_chars(StringBuffer buffer) {
        return default_chars(buffer);
    }

    @IntrinsicImpl(
        alias = "java/lang/StringBuffer.codePoints()Ljava/util/stream/IntStream;"
    )
    public static IntStream StringBuffer_codePoints(StringBuffer buffer) {
        return default_codePoints(buffer);
    }

    @IntrinsicImpl(
        alias = "java/lang/AbstractStringBuilder.chars()Ljava/util/stream/IntStream;"
    )
    public static IntStream AbstractStringBuilder_chars(Object/*StringBuilder | StringBuffer*/ builder) {
        // The receiver arrives as Object and is dispatched on its runtime type. Any other type
        // reports a self-test failure when that check is enabled, then throws InternalError.
        if(builder instanceof StringBuilder) return StringBuilder_chars((StringBuilder)builder);
        if(builder instanceof StringBuffer) return StringBuffer_chars((StringBuffer)builder);
        BuiltInSelfTest.CLASSLOADING.failIfEnabled("Invalid type");
        throw new InternalError("Invalid AbstractStringBuilder type");
    }

    @IntrinsicImpl(
        alias = "java/lang/AbstractStringBuilder.codePoints()Ljava/util/stream/IntStream;"
    )
    public static IntStream AbstractStringBuilder_codePoints(Object/*StringBuilder | StringBuffer*/ builder) {
        if(builder instanceof StringBuilder) return StringBuilder_codePoints((StringBuilder)builder);
        if(builder instanceof StringBuffer) return StringBuffer_codePoints((StringBuffer)builder);
        BuiltInSelfTest.CLASSLOADING.failIfEnabled("Invalid type");
        throw new InternalError("Invalid AbstractStringBuilder type");
    }
}
