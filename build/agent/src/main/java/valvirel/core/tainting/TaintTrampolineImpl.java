/*
 * Supplies the runtime hooks that rewritten JRE string classes call, and does that rewriting with
 * ASM: String.hashCode, reads of the String hash field, and the growth, trimming, append, insert
 * and inflate paths of the builder classes are redirected to static TaintTrampoline calls.
 * initialize picks a host-specific subclass. Its constructor may redefine the classes through
 * Instrumentation, with this object registered as the ClassFileTransformer, and then publishes
 * itself in IMPL. Builder and buffer arrays keep a tail of two chars or four bytes past the
 * content, which the expansion and trim hooks move to the end of each replacement array.
 * runSelfTests checks the result and throws UnsupportedOperationException on a mismatch.
 */
package valvirel.core.tainting;

import static org.objectweb.asm.Opcodes.ALOAD;
import static org.objectweb.asm.Opcodes.DUP;
import static org.objectweb.asm.Opcodes.GETFIELD;
import static org.objectweb.asm.Opcodes.ILOAD;
import static org.objectweb.asm.Opcodes.INVOKESTATIC;
import static org.objectweb.asm.Opcodes.INVOKEVIRTUAL;
import static org.objectweb.asm.Opcodes.IRETURN;
import static org.objectweb.asm.Opcodes.POP;
import static org.objectweb.asm.Opcodes.PUTFIELD;
import static org.objectweb.asm.Opcodes.RETURN;
import static org.objectweb.asm.Opcodes.SWAP;

import java.lang.instrument.ClassDefinition;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.Flag;
import valvirel.core.env.Environment;
import valvirel.core.env.ToStringSupport;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.tainting.hashcode.ObjectHeaderHashcodeAccess;
import valvirel.core.trampolines.TaintTrampoline;
import valvirel.core.utils.ArraysUtils;
import valvirel.core.utils.ClassLoaderUtils;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ReflectionUtils;
import valvirel.core.utils.StringUtils;
import valvirel.core.utils.UnsafeUtils;

/**
 * Subclasses pass the classes to rewrite to the constructor, supply the class visitor and decide
 * through addClassFileTransformer whether recompilation happens; the final hook methods here are
 * shared by all of them.
 */
public abstract class TaintTrampolineImpl extends TaintTrampoline implements ClassFileTransformer {

	/**
	 * Assigned as the last step of the constructor, so it is still unset while the constructor
	 * redefines the classes, and any later construction overwrites it.
	 */
	public static TaintTrampolineImpl IMPL;

	/**
	 * Recomputes String.hashCode from the raw backing array without calling hashCode, which may
	 * itself be rewritten. Char-coded strings use the char array; other strings are decoded as
	 * Latin-1 or UTF-16 bytes. Each path is the polynomial h = 31 * h + c, so "ab" gives 31 * 97 +
	 * 98 = 3105, the same as String.hashCode.
	 */
	static int computeHashCode(String string) {
		if (StringUtils.CHAR_CODED_STRING) {
			return charHashCode(string);
		}
		if (StringUtils.isLatin1Coded(string)) {
			return latin1HashCode(string);
		}
		return utf16HashCode(string);
	}

	/**
	 * Reads value, offset and count directly with Unsafe; a negative field offset means the string
	 * class has no such field, so the whole array is hashed.
	 */
	private static int charHashCode(String string) {
		char[] value = (char[]) UnsafeUtils.getObject(string, StringUtils.STRING_VALUE_OFFSET);
		long offset = StringUtils.STRING_OFFSET_OFFSET;
		// Without an offset field the content starts at index 0.
		int index = offset < 0 ? 0 : UnsafeUtils.getInt(string, offset);
		offset = StringUtils.STRING_COUNT_OFFSET;
		// count is relative to the start index, e.g. offset 3 and count 4 hash value[3] through
		// value[6].
		int endIndex = offset < 0 ? value.length : index + UnsafeUtils.getInt(string, offset);
		int hashCode = 0;
		for (; index < endIndex; index++) {
			// (h << 5) - h equals 31 * h, so this matches the byte-based variants below.
			hashCode = (hashCode << 5) - hashCode + value[index];
		}
		return hashCode;
	}

	/**
	 * Each byte is one char; masking with 0xff keeps chars above 127 positive, so byte -23
	 * contributes 233 rather than -23.
	 */
	private static int latin1HashCode(String string) {
		byte[] value = StringUtils.getByteValue(string);
		int h = 0;
		for (byte v : value) {
			h = 31 * h + (v & 0xff);
		}
		return h;
	}

	/**
	 * Two bytes form one char, so a 6-byte array hashes 3 chars; getUtf16Char combines the pair
	 * for index i.
	 */
	private static int utf16HashCode(String string) {
		byte[] value = StringUtils.getByteValue(string);
		int h = 0;
		int length = value.length >> 1;
		for (int i = 0; i < length; i++) {
			h = 31 * h + StringUtils.getUtf16Char(value, i);
		}
		return h;
	}

	/**
	 * Hashes from the backing array instead of calling String.hashCode, so it never goes through
	 * the rewritten method.
	 */
	@Override
	protected final int hashCodeImpl(String string) {
		int hashCode = computeHashCode(string);
		// cache the computed hash in the string's hash field
		UnsafeUtils.putInt(string, StringUtils.STRING_HASH_OFFSET, hashCode);
		return hashCode;
	}

	/**
	 * Receives the string together with an int hash code and leaves the result entirely to
	 * TaintStore.IMPL.
	 */
	@Override
	protected final int taintedHashCode(String string, int hashCode) {
		return TaintStore.IMPL.hashCode(string, hashCode);
	}

	/**
	 * Grows a char-backed builder or buffer. The new size comes from newCapacityChar and the
	 * content is copied. The last two elements of the old array are then placed in the last two
	 * slots of the new one, so the trailing tainted elements stay at the end. Example: 18 chars
	 * with minimum 19 grow to 40, then newValue[38] = value[16] and newValue[39] = value[17].
	 */
	@Override
	protected final void expandCapacityImpl(Object builderOrBuffer, char[] value, int minimumCapacity) {
		// In test mode, first checks that the current count does not reach into the trailing
		// elements.
		if (TEST_TAINTING && USE_TAINTED_STRING_BUILDER_EXPANSION) {
			testCacheIndexValues(builderOrBuffer);
		}
		int oldSize = value.length;
		int newSize = newCapacityChar(oldSize, minimumCapacity);
		char[] newValue = ArraysUtils.copyOf(value, newSize);
		// Arrays shorter than two elements, or growth by fewer than two slots, have no tail to
		// move; the plain copy is kept.
		if (oldSize >= 2 && newSize - oldSize >= 2) {
			newValue[newSize - 2] = value[oldSize - 2];
			newValue[newSize - 1] = value[oldSize - 1];
			if (TEST_TAINTING) {
				TaintDebugger.testExpansion(value, newValue);
			}
		}
		final long valueOffset;
		final long capacityOffset;
		// Only an exact StringBuilder uses the builder offsets; every other object is written with
		// the StringBuffer offsets.
		if (builderOrBuffer.getClass() == STRING_BUILDER_CLASS) {
			valueOffset = StringUtils.STRING_BUILDER_VALUE_OFFSET;
			capacityOffset = StringUtils.STRING_BUILDER_CAPACITY_OFFSET;
		} else {
			valueOffset = StringUtils.STRING_BUFFER_VALUE_OFFSET;
			capacityOffset = StringUtils.STRING_BUFFER_CAPACITY_OFFSET;
		}
		// The new array is stored with Unsafe, replacing the field directly instead of through any
		// builder method.
		UnsafeUtils.putObject(builderOrBuffer, valueOffset, newValue);
		// Long.MIN_VALUE marks a capacity field that this layout does not have, so no write is
		// made.
		if (capacityOffset != Long.MIN_VALUE) {
			UnsafeUtils.putInt(builderOrBuffer, capacityOffset, newSize);
		}
	}

	/**
	 * Doubles as the JDK growth rule does plus 2, then adds 2 more for the trailing tainted chars,
	 * and raises a short result to minimum + 2. Examples: old 16, minimum 17 gives 36; old 16,
	 * minimum 50 also gives 36, which is too small, so 52.
	 */
	static int newCapacityChar(int oldSize, int minimumCapacity) {
		int newSize = (oldSize << 1) + 2 + 2;
		if (newSize - minimumCapacity < 2) {// keep room for the two trailing tainted elements
			newSize = minimumCapacity + 2;
		}
		// A non-positive size means the doubling overflowed int, and anything above MAX_ARRAY_SIZE
		// is too large; both fall back to hugeCapacityChar.
		if (newSize <= 0 || MAX_ARRAY_SIZE - newSize < 0) {
			return hugeCapacityChar(minimumCapacity);
		}
		return newSize;
	}

	/**
	 * A negative minCapacity means the caller's size sum overflowed, which the subtraction
	 * detects: -5 makes Integer.MAX_VALUE + 5 wrap negative, and OutOfMemoryError is thrown.
	 * Otherwise the result is the larger of minCapacity and MAX_ARRAY_SIZE.
	 */
	private static int hugeCapacityChar(int minCapacity) {
		if (Integer.MAX_VALUE - minCapacity < 0) { // overflow
			throw new OutOfMemoryError();
		}
		return (minCapacity > MAX_ARRAY_SIZE)
				? minCapacity : MAX_ARRAY_SIZE;
	}

	/**
	 * Same as hugeCapacityChar but counted in characters: both bounds are shifted by coder, so for
	 * UTF-16 (coder 1) they are halved because each char takes two bytes.
	 */
	private static int hugeCapacityByte(byte coder, int minCapacity) {
		final int SAFE_BOUND = MAX_ARRAY_SIZE >> coder;
		final int UNSAFE_BOUND = Integer.MAX_VALUE >> coder;
		if (UNSAFE_BOUND - minCapacity < 0) { // overflow
			throw new OutOfMemoryError();
		}
		return (minCapacity > SAFE_BOUND)
				? minCapacity : SAFE_BOUND;
	}

	/**
	 * Works in characters: the byte length is shifted down by coder, and the four trailing bytes
	 * count as 4 chars for Latin-1 and 2 for UTF-16. Examples: 20 Latin-1 bytes with minimum 21
	 * give 20 * 2 + 2 + 4 = 46; 20 UTF-16 bytes give 10 * 2 + 2 + 2 = 24 chars, which the caller
	 * turns back into 48 bytes.
	 */
	static int newCapacityByte(int oldSize, byte coder, int minCapacity) {
		final int oldCapacity = oldSize >> coder;
		final int taintedByteElementSize = 4 >> coder;// trailing tainted bytes, counted in characters
		int newCapacity = (oldCapacity << 1) + 2 + taintedByteElementSize;
		if (newCapacity - minCapacity < taintedByteElementSize) {// keep room for the trailing tainted elements
			newCapacity = minCapacity + taintedByteElementSize;
		}
		// Same overflow rule as newCapacityChar, with the array limit expressed in chars for this
		// coder.
		final int SAFE_BOUND = MAX_ARRAY_SIZE >> coder;
		return (newCapacity <= 0 || SAFE_BOUND - newCapacity < 0)
				? hugeCapacityByte(coder, minCapacity)
				: newCapacity;
	}

	/**
	 * Byte-array counterpart of the char version. The char capacity from newCapacityByte is
	 * shifted back to bytes, and the last four bytes of the old array move to the end of the new
	 * one; e.g. 20 bytes grown to 46 copy value[16..19] into newValue[42..45]. Only the value
	 * field is written here, never a capacity field.
	 */
	@Override
	protected final void expandCapacityImpl(Object builderOrBuffer, byte[] value, byte coder, int minimumCapacity) {
		if (TEST_TAINTING && USE_TAINTED_STRING_BUILDER_EXPANSION) {
			testCacheIndexValues(builderOrBuffer);
		}
		int oldSize = value.length;
		int newSize = newCapacityByte(oldSize, coder, minimumCapacity) << coder;
		byte[] newValue = ArraysUtils.copyOf(value, newSize);
		// The tail is moved only when there is a four-byte tail and at least four bytes of growth.
		if (oldSize >= 4 && newSize - oldSize >= 4) {
			newValue[newSize - 4] = value[oldSize - 4];
			newValue[newSize - 3] = value[oldSize - 3];
			newValue[newSize - 2] = value[oldSize - 2];
			newValue[newSize - 1] = value[oldSize - 1];
			if (TEST_TAINTING) {
				TaintDebugger.testExpansion(value, newValue);
			}
		}
		final long valueOffset;
		if (builderOrBuffer.getClass() == STRING_BUILDER_CLASS) {
			valueOffset = StringUtils.STRING_BUILDER_VALUE_OFFSET;
		} else {
			valueOffset = StringUtils.STRING_BUFFER_VALUE_OFFSET;
		}
		UnsafeUtils.putObject(builderOrBuffer, valueOffset, newValue);
	}

	/**
	 * Please also verify the java.lang.StringBuilder#trimToSize and java.lang.StringBuffer#trimToSize
	 */
	@Override
	protected final void trimToSizeImpl(Object builderOrBuffer) {
		// The builder's coding flag selects the char or byte trimming path.
		if (StringUtils.CHAR_CODED_STRING_BUILDER) {
			trimToSizeChar(builderOrBuffer);
		} else {
			trimToSizeByte(builderOrBuffer);
		}
	}

	/**
	 * Shrinks the array to the content plus the four trailing bytes. The char count is shifted by
	 * coder into bytes, and the old last four bytes become the new last four. Example: Latin-1
	 * count 4 in an 88-byte array gives an 8-byte array with newValue[4..7] = value[84..87];
	 * UTF-16 count 4 gives 8 + 4 = 12 bytes.
	 */
	private static final void trimToSizeByte(Object builderOrBuffer) {
		long valueOffset;
		long countOffset;
		byte coder;
		if (builderOrBuffer.getClass() == STRING_BUILDER_CLASS) {
			valueOffset = StringUtils.STRING_BUILDER_VALUE_OFFSET;
			countOffset = StringUtils.STRING_BUILDER_COUNT_OFFSET;
			coder = StringUtils.getCoder((StringBuilder) builderOrBuffer);
		} else {
			valueOffset = StringUtils.STRING_BUFFER_VALUE_OFFSET;
			countOffset = StringUtils.STRING_BUFFER_COUNT_OFFSET;
			coder = StringUtils.getCoder((StringBuffer) builderOrBuffer);
		}
		int count = UnsafeUtils.getInt(builderOrBuffer, countOffset) << coder;
		byte[] value = (byte[]) UnsafeUtils.getObject(builderOrBuffer, valueOffset);
		count += 4;// trailing tainted bytes
		int valueLength = value.length;
		// If the array is already no longer than content plus tail, it is left as it is.
		if (count < valueLength) {
			byte[] newValue = ArraysUtils.copyOf(value, count);
			newValue[count - 4] = value[valueLength - 4];
			newValue[count - 3] = value[valueLength - 3];
			newValue[count - 2] = value[valueLength - 2];
			newValue[count - 1] = value[valueLength - 1];
			UnsafeUtils.putObject(builderOrBuffer, valueOffset, newValue);
		}
	}

	/**
	 * Char version of trimming. It keeps count + 2 chars, moves the last two old chars to the end,
	 * and also updates the capacity field where the layout has one. Example: count 4 in a 90-char
	 * array yields 6 chars with newValue[4] = value[88] and newValue[5] = value[89].
	 */
	private static final void trimToSizeChar(Object builderOrBuffer) {
		long valueOffset;
		long countOffset;
		long capacityOffset;
		if (builderOrBuffer.getClass() == STRING_BUILDER_CLASS) {
			valueOffset = StringUtils.STRING_BUILDER_VALUE_OFFSET;
			countOffset = StringUtils.STRING_BUILDER_COUNT_OFFSET;
			capacityOffset = StringUtils.STRING_BUILDER_CAPACITY_OFFSET;
		} else {
			valueOffset = StringUtils.STRING_BUFFER_VALUE_OFFSET;
			countOffset = StringUtils.STRING_BUFFER_COUNT_OFFSET;
			capacityOffset = StringUtils.STRING_BUFFER_CAPACITY_OFFSET;
		}
		int count = UnsafeUtils.getInt(builderOrBuffer, countOffset);
		char[] value = (char[]) UnsafeUtils.getObject(builderOrBuffer, valueOffset);
		count += 2;// trailing tainted chars
		int valueLength = value.length;
		if (count < valueLength) {
			char[] newValue = ArraysUtils.copyOf(value, count);
			newValue[count - 2] = value[valueLength - 2];
			newValue[count - 1] = value[valueLength - 1];
			UnsafeUtils.putObject(builderOrBuffer, valueOffset, newValue);
			if (capacityOffset != Long.MIN_VALUE) {
				UnsafeUtils.putInt(builderOrBuffer, capacityOffset, count);
			}
		}
	}

	@Override
	protected final String toStringImpl(Object object) {
		return ToStringSupport.toString(object);
	}

	@Override
	protected final void clearTaintDataImpl(String string) {
		TaintBackend.clearTaintData(string);
	}

	/**
	 * The isTainted and isNotTainted overrides forward their arguments unchanged to TaintBackend,
	 * including the two-operand forms.
	 */
	@Override
	protected final boolean isTaintedImpl(String string) {
		return TaintBackend.isTainted(string);
	}

	@Override
	protected final boolean isTaintedImpl(StringBuilder builder) {
		return TaintBackend.isTainted(builder);
	}

	@Override
	protected final boolean isTaintedImpl(StringBuffer buffer) {
		return TaintBackend.isTainted(buffer);
	}

	@Override
	protected final boolean isNotTaintedImpl(char[] chars) {
		return TaintBackend.isNotTainted(chars);
	}

	@Override
	protected final boolean isNotTaintedImpl(byte[] bytes) {
		return TaintBackend.isNotTainted(bytes);
	}

	@Override
	protected final boolean isNotTaintedImpl(String string) {
		return TaintBackend.isNotTainted(string);
	}

	@Override
	protected final boolean isNotTaintedImpl(StringBuilder builder) {
		return TaintBackend.isNotTainted(builder);
	}

	@Override
	protected final boolean isNotTaintedImpl(StringBuffer buffer) {
		return TaintBackend.isNotTainted(buffer);
	}

	@Override
	protected final boolean isNotTaintedImpl(String string, String param) {
		return TaintBackend.isNotTainted(string, param);
	}

	@Override
	protected final boolean isNotTaintedImpl(String string, StringBuilder builder) {
		return TaintBackend.isNotTainted(string, builder);
	}

	@Override
	protected final boolean isNotTaintedImpl(String string, StringBuffer buffer) {
		return TaintBackend.isNotTainted(string, buffer);
	}

	@Override
	protected final boolean isNotTaintedImpl(StringBuilder builder, StringBuffer buffer) {
		return TaintBackend.isNotTainted(builder, buffer);
	}

	@Override
	protected final boolean isNotTaintedImpl(StringBuilder builder, StringBuilder param) {
		return TaintBackend.isNotTainted(builder, param);
	}

	@Override
	protected final boolean isNotTaintedImpl(StringBuffer buffer, StringBuffer param) {
		return TaintBackend.isNotTainted(buffer, param);
	}

	/**
	 * The testEquals overrides pass a host value and its tainted counterpart straight to
	 * TaintDebugger.
	 */
	@Override
	protected final void testEquals(String hostString, String taintedString) {
		TaintDebugger.testEquals(hostString, taintedString);
	}

	@Override
	protected final void testEquals(CharSequence hostSequence, CharSequence taintedSequence) {
		TaintDebugger.testEquals(hostSequence, taintedSequence);
	}

	@Override
	protected final void testEquals(String[] hostStrings, String[] taintedStrings) {
		TaintDebugger.testEquals(hostStrings, taintedStrings);
	}

	@Override
	protected final void testEquals(StringBuffer hostBuffer, StringBuffer taintedBuffer) {
		TaintDebugger.testEquals(hostBuffer, taintedBuffer);
	}

	@Override
	protected final void testEquals(StringBuilder hostBuilder, StringBuilder taintedBuilder) {
		TaintDebugger.testEquals(hostBuilder, taintedBuilder);
	}

	@Override
	protected final void testEquals(StringBuffer hostBuffer, String taintedString) {
		TaintDebugger.testEquals(hostBuffer, taintedString);
	}

	@Override
	protected final void testEquals(StringBuilder hostBuilder, String taintedString) {
		TaintDebugger.testEquals(hostBuilder, taintedString);
	}

	/**
	 * 2147483639, the upper size used by the growth and huge-capacity rules above.
	 */
	private static final int MAX_ARRAY_SIZE = Integer.MAX_VALUE - 8;

	/**
	 * Read once at class initialization, and also switched on by the self-test setting. It zeroes
	 * the 16- and 8-bit masks passed to the base constructor and gates the count check in both
	 * expansion hooks.
	 */
	private static final boolean USE_TAINTED_STRING_BUILDER_EXPANSION = Flag.getBoolean("oceanic.UseTaintedStringBuilderExpansion") || BuiltInSelfTest.TAINTING.isEnabled();

	/**
	 * Reports whether initialize got past the virtualization check; nothing here resets it.
	 */
	static boolean isSupported() {
		return SUPPORTED;
	}

	/**
	 * Set only by initialize, before a subclass is built, so it stays true even if construction
	 * then throws.
	 */
	private static boolean SUPPORTED = false;

	/**
	 * Order matters: virtualized hosts are rejected before SUPPORTED is set, then the helper
	 * classes are initialized, and only then is the subclass for the host JRE built, whose
	 * constructor may redefine the string classes. Exceptions from construction propagate to the
	 * caller.
	 */
	public static TaintTrampolineImpl initialize(Instrumentation inst) throws Exception {
		if (Environment.getEnvironment().isVirtualized()) {
			// virtualized environments are not supported
			throw new UnsupportedOperationException();
		}
		SUPPORTED = true;
		/* load and initialize these classes before recompiling the tainted classes */
		UnsafeUtils.ensureClassesInitialized(TaintStore.class);
		UnsafeUtils.ensureClassesInitialized(TaintBackend.class);
		UnsafeUtils.ensureClassesInitialized(TaintData.class);
		UnsafeUtils.ensureClassesInitialized(ArraysUtils.class);
		UnsafeUtils.ensureClassesInitialized(TaintCache.class);
		// The host JRE vendor decides which subclass is built; any other host gets the default
		// subclass built last.
		JREInfo hostInfo = JREInfo.getHostInfo();
		if (hostInfo.isIBM()) {
			return new IBMSecureAgentImpl(inst);
		}
		if (hostInfo.isJRockit()) {
			return new JRockitSecureAgentImpl(inst);
		}
		return new OpenJDKSecureAgentImpl(inst);
	}

	/**
	 * Hands the masks to the base class, where the 16- and 8-bit masks become 0 when tainted
	 * builder expansion is on, and records the classes to rewrite. slashedNames is sized here but
	 * filled only by recompileTaintedClasses, so without recompilation its entries stay null.
	 * Recompilation needs addClassFileTransformer() to be true, a non-null Instrumentation and at
	 * least one class.
	 */
	TaintTrampolineImpl(Instrumentation inst, Class... implClasses) throws Exception {
		super(TaintStore.MAGIC_32_BIT_MASK, USE_TAINTED_STRING_BUILDER_EXPANSION ? 0 : TaintStore.MAGIC_16_BIT_MASK, USE_TAINTED_STRING_BUILDER_EXPANSION ? 0 : TaintStore.MAGIC_8_BIT_MASK, BuiltInSelfTest.TAINTING.isEnabled());
		taintedClasses = implClasses;
		slashedNames = new String[implClasses.length];
		if (addClassFileTransformer()) {
			if (inst != null && implClasses != null && implClasses.length > 0) {
				recompileTaintedClasses(inst, implClasses);
			}
		}
		IMPL = this;
	}

	/**
	 * Builds one ClassDefinition per class from the JRE's own class file bytes, filling
	 * slashedNames in the same order as taintedClasses. The trampoline methods are warmed up
	 * first, then this transformer is added, and only then are the classes redefined.
	 * Instrumentation passes redefined bytes through the transformers registered at that moment,
	 * so adding it later would redefine the classes unchanged.
	 */
	private void recompileTaintedClasses(Instrumentation inst, Class... implClasses) throws Exception {
		ClassDefinition[] redefs = new ClassDefinition[implClasses.length];
		for (int i = 0; i < redefs.length; i++) {
			Class clazz = implClasses[i];
			final String className = clazz.getName();
			slashedNames[i] = className.replace('.', '/');
			redefs[i] = new ClassDefinition(clazz, ClassLoaderUtils.getJREClassFile(clazz));
		}
		warmupTaintedMethods();
		inst.addTransformer(this);
		inst.redefineClasses(redefs);
	}

	/**
	 * Uses a fresh builder of capacity 16 with a new array of that length: on Java 9+ a byte array
	 * and the builder's current coder, otherwise a char array. Traced for Latin-1:
	 * newCapacityByte(16, 0, 16) gives 38 bytes, and trimming with count 0 then leaves a 4-byte
	 * array.
	 */
	private void warmupTaintedMethods() {
		// run the trampoline implementations once before the classes are redefined
		hashCodeImpl("value");
		StringBuilder buf = new StringBuilder(16);
		if (JREInfo.getHostInfo().isJava9Plus()) {
			expandCapacityImpl(buf, new byte[buf.capacity()], (byte) (StringUtils.isUtf16Coded(buf) ? 1 : 0), buf.capacity());
		} else {
			expandCapacityImpl(buf, new char[buf.capacity()], buf.capacity());
		}
		trimToSizeImpl(buf);
	}

	/**
	 * Index i here matches slashedNames[i].
	 */
	private final Class[] taintedClasses;

	/**
	 * Internal names with slashes, e.g. java/lang/String, filled during recompilation.
	 */
	private final String[] slashedNames;

	/**
	 * Compares by identity; transform receives a null class for first-time loads, which therefore
	 * never match.
	 */
	public final boolean isTaintedClass(Class clazz) {
		for (Class impl : taintedClasses) {
			if (clazz == impl) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Matches by internal name and by the defining loader, which is null for bootstrap classes;
	 * entries left null before recompilation never match.
	 */
	public final boolean isTaintedClass(ClassLoader loader, String slashName) {
		for (int i = 0; i < slashedNames.length; i++) {
			if (slashName.equals(slashedNames[i])) {
				if (loader == taintedClasses[i].getClassLoader()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returning null tells Instrumentation to keep the bytes unchanged. A failed rewrite is
	 * reported to the self test and also yields null, so the class keeps its old code.
	 */
	@Override
	public byte[] transform(ClassLoader loader, String slashName, Class clazz, ProtectionDomain pd, byte[] code) {
		if (isTaintedClass(clazz)) {
			try {
				return transform(clazz, code);
			} catch (Throwable failed) {
				BuiltInSelfTest.TAINTING.failIfEnabled(failed);
			}
		}
		return null;
	}

	/**
	 * Passing the reader lets the writer start from the original constant pool. Flag 0 turns off
	 * automatic frame and max computation, so each rewriting visitor supplies its own stack and
	 * local sizes through visitMaxs.
	 */
	byte[] transform(Class clazz, byte code[]) throws Exception {
		ClassReader reader = new ClassReader(code);
		ClassWriter writer = new ClassWriter(reader, 0);
		ClassFileInfo info = new ClassFileInfo(code);
		reader.accept(getClassVisitor(info, clazz, writer), 0);
		return writer.toByteArray();
	}

	/**
	 * Returns the visitor that rewrites one class; every subclass here returns an
	 * OpenJDKClassVisitor.
	 */
	protected abstract ClassVisitor getClassVisitor(ClassFileInfo info, Class clazz, ClassWriter writer) throws Exception;

	/**
	 * When false, the constructor skips recompilation and the self tests skip their layout checks.
	 */
	protected abstract boolean addClassFileTransformer();

	/**
	 * Before any instance exists, the static block reads a string compression flag from a VM class
	 * by reflection. Any failure leaves the flag false, while true makes class initialization
	 * throw, so no instance can be built. Besides String and the two builders, it rewrites the
	 * abstract builder base only when the bootstrap loader has it.
	 */
	static final class IBMSecureAgentImpl extends TaintTrampolineImpl {

		static {
			Boolean enabled = false;
			try {
				Class clazz = Class.forName("com.ibm.oti.vm.VM");
				Field compressionEnabled = clazz.getDeclaredField("J9_STRING_COMPRESSION_ENABLED");
				compressionEnabled.setAccessible(true);
				enabled = compressionEnabled.getBoolean(null);
			} catch (Throwable ignored) {
			}
			if (enabled) {
				throw new UnsupportedOperationException("This Java VM has String compression enabled. Please contact the Harborline Support team for assistance.");
			}
		}

		IBMSecureAgentImpl(Instrumentation inst) throws Exception {
			super(inst, getTaintedClasses());
		}

		/**
		 * The base class is looked up through the bootstrap loader without initializing it; its
		 * absence is tolerated.
		 */
		private static Class[] getTaintedClasses() {
			ArrayList<Class> list = new ArrayList<>();
			list.add(String.class);
			list.add(StringBuilder.class);
			list.add(StringBuffer.class);
			try {
				list.add(Class.forName("java.lang.AbstractStringBuilder", false, null));
			} catch (ClassNotFoundException ignored) {
			}
			return list.toArray(new Class[0]);
		}

		@Override
		protected ClassVisitor getClassVisitor(ClassFileInfo info, Class clazz, ClassWriter writer) throws Exception {
			return new OpenJDKClassVisitor(info, clazz, writer);
		}

		@Override
		protected boolean addClassFileTransformer() {
			// Recompiles only when ObjectHeaderHashcodeAccess did not initialize successfully.
			return !ObjectHeaderHashcodeAccess.wasInitializationSuccessful();
		}
	}

	/**
	 * Rewrites String, the abstract builder base, StringBuilder and StringBuffer; a missing base
	 * class throws ClassNotFoundException out of the constructor.
	 */
	static class OpenJDKSecureAgentImpl extends TaintTrampolineImpl {

		OpenJDKSecureAgentImpl(Instrumentation inst) throws Exception {
			super(inst,
				  String.class,
				  Class.forName("java.lang.AbstractStringBuilder", false, null),
				  StringBuilder.class,
				  StringBuffer.class);
		}

		@Override
		protected ClassVisitor getClassVisitor(ClassFileInfo info, Class clazz, ClassWriter writer) throws Exception {
			return new OpenJDKClassVisitor(info, clazz, writer);
		}

		@Override
		protected boolean addClassFileTransformer() {
			return !ObjectHeaderHashcodeAccess.wasInitializationSuccessful();
		}
	}

	/**
	 * Same class list and behaviour as the default subclass.
	 */
	static class JRockitSecureAgentImpl extends TaintTrampolineImpl {

		JRockitSecureAgentImpl(Instrumentation inst) throws Exception {
			super(inst,
				  String.class,
				  Class.forName("java.lang.AbstractStringBuilder", false, null),
				  StringBuilder.class,
				  StringBuffer.class);
		}

		@Override
		protected ClassVisitor getClassVisitor(ClassFileInfo info, Class clazz, ClassWriter writer) throws Exception {
			return new OpenJDKClassVisitor(info, clazz, writer);
		}

		@Override
		protected boolean addClassFileTransformer() {
			return !ObjectHeaderHashcodeAccess.wasInitializationSuccessful();
		}
	}

	/**
	 * Routes every method of a rewritten class to a method visitor by class and method name;
	 * builder methods that match no rule pass through untouched.
	 */
	static class OpenJDKClassVisitor extends ClassVisitor {

		final ClassFileInfo classFileInfo;
		final Class clazz;

		OpenJDKClassVisitor(ClassFileInfo info, Class clazz, ClassVisitor visitor) {
			super(Opcodes.ASM7, visitor);
			classFileInfo = info;
			this.clazz = clazz;
			// On Java 9+ the rewriting emits byte-array and coder access, so char coding or a
			// missing coder field (offset Long.MIN_VALUE) is refused up front: the self test fails
			// and the constructor throws.
			if (JREInfo.getHostInfo().isJava9Plus()) {
				if (StringUtils.CHAR_CODED_STRING
						|| StringUtils.STRING_CODER_OFFSET == Long.MIN_VALUE
						|| StringUtils.CHAR_CODED_STRING_BUILDER
						|| StringUtils.STRING_BUILDER_CODER_OFFSET == Long.MIN_VALUE
						|| StringUtils.CHAR_CODED_STRING_BUFFER
						|| StringUtils.STRING_BUFFER_CODER_OFFSET == Long.MIN_VALUE) {
					BuiltInSelfTest.TAINTING.failIfEnabled("Unsupported string coding");
					throw new UnsupportedOperationException("Unsupported string coding");
				}
			}
		}

		@Override
		public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
			MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
			String className = clazz.getName();
			if (className.equals("java.lang.String")) {
				if (name.equals("hashCode") && descriptor.equals("()I")) {
					return new HashCodeVisitor(classFileInfo, mv);
				}
				return new GetFieldHashCodeVisitor(mv);
			} else if (className.equals("java.lang.AbstractStringBuilder") || className.equals("java.lang.StringBuilder") || className.equals("java.lang.StringBuffer")) {
				if (name.equals("trimToSize") && descriptor.equals("()V")) {
					mv = new TrimToSizeVisitor(mv);
				} else if (name.equals("append") && hasPublicInstanceMethodCode(access)) {
					mv = getAppendVisitor(mv, clazz, descriptor);
				} else if (name.equals("insert") && hasPublicInstanceMethodCode(access)) {
					mv = getInsertVisitor(mv, clazz, descriptor);
				} else if (descriptor.equals("(I)V")) {
					mv = getExpandCapacityVisitor(mv, clazz, name);
				} else if (className.equals("java.lang.AbstractStringBuilder") && name.equals("inflate") && descriptor.equals("()V")) {
					mv = new InflateVisitor(mv, clazz);
				}
			}
			return mv;
		}
	};

	/**
	 * Turns each GETFIELD of the String hash field into a virtual hashCode() call. Both pop the
	 * string and push an int, so the stack shape and the surrounding code stay valid.
	 */
	static class GetFieldHashCodeVisitor extends MethodVisitor {

		private final String hashCodeFieldName;

		GetFieldHashCodeVisitor(MethodVisitor visitor) {
			super(Opcodes.ASM7, visitor);
			// Older and newer String layouts name the field hash or hashCode; whichever is
			// actually declared is used.
			Field field = ReflectionUtils.getDeclaringField(String.class, "hash");
			if (field == null) {
				field = ReflectionUtils.getDeclaringFieldOrFail(String.class, "hashCode");
			}
			hashCodeFieldName = field.getName();
		}

		@Override
		public void visitFieldInsn(int opcode, String owner, String name, String desc) {
			if (opcode == GETFIELD && owner.equals("java/lang/String") && name.equals(hashCodeFieldName) && desc.equals("I")) {
				super.visitMethodInsn(INVOKEVIRTUAL, "java/lang/String", "hashCode", "()I", false);
			} else {
				super.visitFieldInsn(opcode, owner, name, desc);
			}
		}
	}

	/**
	 * True only for methods that have a body and a receiver: not abstract, not native and not
	 * static. The Modifier bits have the same values as the class file access flags.
	 */
	static boolean hasPublicInstanceMethodCode(int access) {
		return (access & Modifier.ABSTRACT) == 0 && (access & Modifier.NATIVE) == 0 && (access & Modifier.STATIC) == 0;
	}

	/**
	 * Only these three names get the capacity hook; other (I)V methods such as setLength are
	 * returned unchanged.
	 */
	static MethodVisitor getExpandCapacityVisitor(MethodVisitor mv, Class clazz, String methodName) {
		if (methodName.equals("expandCapacity")
				|| methodName.equals("ensureCapacity")
				|| methodName.equals("ensureCapacityInternal")) {
			return new ExpandCapacityVisitor(mv, clazz);
		}
		return mv;
	}

	/**
	 * Matches on the parameter list only, so overloads returning StringBuilder and
	 * AbstractStringBuilder both qualify; insert of an Object, for example, does not match and is
	 * left unchanged.
	 */
	static MethodVisitor getInsertVisitor(MethodVisitor mv, Class clazz, String desc) {
		if (desc.startsWith("(ILjava/lang/String;)")
				|| desc.startsWith("(ILjava/lang/String;II)")
				|| desc.startsWith("(ILjava/lang/StringBuffer;)")
				|| desc.startsWith("(ILjava/lang/StringBuffer;II)")
				|| desc.startsWith("(ILjava/lang/StringBuilder;)")
				|| desc.startsWith("(ILjava/lang/StringBuilder;II)")
				|| desc.startsWith("(ILjava/lang/AbstractStringBuilder;)")
				|| desc.startsWith("(ILjava/lang/AbstractStringBuilder;II)")
				|| desc.startsWith("(ILjava/lang/CharSequence;)")
				|| desc.startsWith("(ILjava/lang/CharSequence;II)")
				|| desc.startsWith("(I[C)")
				|| desc.startsWith("(I[CII)")
				|| desc.startsWith("(IZ)")
				|| desc.startsWith("(IC)")
				|| desc.startsWith("(II)")
				|| desc.startsWith("(IJ)")
				|| desc.startsWith("(IF)")
				|| desc.startsWith("(ID)")) {
			return new EnsureCapacityVisitor(mv, clazz, desc);
		}
		return mv;
	}

	/**
	 * Same rule for append without the leading index argument; (I) is append(int), while
	 * append(Object) stays unchanged.
	 */
	static MethodVisitor getAppendVisitor(MethodVisitor mv, Class clazz, String desc) {
		if (desc.startsWith("(Ljava/lang/String;)")
				|| desc.startsWith("(Ljava/lang/String;II)")
				|| desc.startsWith("(Ljava/lang/StringBuffer;)")
				|| desc.startsWith("(Ljava/lang/StringBuffer;II)")
				|| desc.startsWith("(Ljava/lang/StringBuilder;)")
				|| desc.startsWith("(Ljava/lang/StringBuilder;II)")
				|| desc.startsWith("(Ljava/lang/AbstractStringBuilder;)")
				|| desc.startsWith("(Ljava/lang/AbstractStringBuilder;II)")
				|| desc.startsWith("(Ljava/lang/CharSequence;)")
				|| desc.startsWith("(Ljava/lang/CharSequence;II)")
				|| desc.startsWith("([C)")
				|| desc.startsWith("([CII)")
				|| desc.startsWith("(Z)")
				|| desc.startsWith("(C)")
				|| desc.startsWith("(I)")
				|| desc.startsWith("(J)")
				|| desc.startsWith("(F)")
				|| desc.startsWith("(D)")) {
			return new EnsureCapacityVisitor(mv, clazz, desc);
		}
		return mv;
	}

	/**
	 * Prepends to a matched append or insert a static TaintTrampoline.ensureCapacity call. The
	 * call receives the method's own arguments followed by this, this.value, this.count and, on
	 * Java 9+, this.coder. The original body then runs unchanged.
	 */
	static class EnsureCapacityVisitor extends MethodVisitor {

		/**
		 * Internal name of the class that declares value, which may be a superclass of clazz; used
		 * as the GETFIELD owner.
		 */
		private final String valueClass;
		/**
		 * Same for count; the Java 9+ coder read uses this owner too.
		 */
		private final String countClass;
		/**
		 * The method descriptor with builder types widened to CharSequence, so one trampoline
		 * overload serves several methods.
		 */
		private final String inputDesc;
		/**
		 * Stack size of the injected call, merged into visitMaxs.
		 */
		private int stackSlots;

		EnsureCapacityVisitor(MethodVisitor v, Class clazz, String desc) {
			super(Opcodes.ASM7, v);
			Field valueField = ReflectionUtils.getDeclaringFieldOrFail(clazz, "value");
			valueClass = valueField.getDeclaringClass().getName().replace('.', '/');
			Field countField = ReflectionUtils.getDeclaringFieldOrFail(clazz, "count");
			countClass = countField.getDeclaringClass().getName().replace('.', '/');
			// AbstractStringBuilder is replaced first, because the next replacement would
			// otherwise turn it into AbstractCharSequence. Example: (ILjava/lang/StringBuffer;II)
			// becomes (ILjava/lang/CharSequence;II), while a lone String parameter keeps its type.
			desc = desc.replace("AbstractStringBuilder;", "CharSequence;");
			desc = desc.replace("StringBuilder;", "CharSequence;");
			desc = desc.replace("StringBuffer;", "CharSequence;");
			desc = desc.replace("String;II", "CharSequence;II");
			inputDesc = desc;
		}

		@Override
		public void visitCode() {
			// Java 9+ builders hold bytes plus a coder; older ones hold chars.
			if (JREInfo.getHostInfo().isJava9Plus()) {
				injectJava9Code();
			} else {
				injectJava8Code();
			}
		}

		/**
		 * The pushes leave [arguments..., this, value, count, coder] for the call.
		 */
		private void injectJava9Code() {
			visitInputValues();
			// this.value
			super.visitVarInsn(ALOAD, 0);
			// [this] -> [this, this]
			super.visitInsn(DUP);
			super.visitFieldInsn(GETFIELD, valueClass, "value", "[B");
			// this.count
			super.visitVarInsn(ALOAD, 0);
			super.visitFieldInsn(GETFIELD, countClass, "count", "I");
			// this.coder
			super.visitVarInsn(ALOAD, 0);
			super.visitFieldInsn(GETFIELD, countClass, "coder", "B");
			String trampDesc = "(" + getInputDescriptor() + "Ljava/lang/Object;[BIB)V";
			super.visitMethodInsn(INVOKESTATIC, TaintTrampoline.class.getName().replace('.', '/'), "ensureCapacity", trampDesc, false);
			// getArgumentsAndReturnSizes packs the argument size, counting one slot for an
			// implicit receiver, above two bits of return size. For example, append(String) on 9+
			// has five argument slots plus one, giving 6.
			stackSlots = Type.getArgumentsAndReturnSizes(trampDesc) >> 2;
		}

		/**
		 * Same sequence with a char array and without a coder: [arguments..., this, value, count].
		 */
		private void injectJava8Code() {
			visitInputValues();
			// this.value
			super.visitVarInsn(ALOAD, 0);
			// [this] -> [this, this]
			super.visitInsn(DUP);
			super.visitFieldInsn(GETFIELD, valueClass, "value", "[C");
			// this.count
			super.visitVarInsn(ALOAD, 0);
			super.visitFieldInsn(GETFIELD, countClass, "count", "I");
			String trampDesc = "(" + getInputDescriptor() + "Ljava/lang/Object;[CI)V";
			super.visitMethodInsn(INVOKESTATIC, TaintTrampoline.class.getName().replace('.', '/'), "ensureCapacity", trampDesc, false);
			stackSlots = Type.getArgumentsAndReturnSizes(trampDesc) >> 2;
		}

		/**
		 * Loads each parameter from slot 1 upward, choosing ILOAD, LLOAD, FLOAD, DLOAD or ALOAD
		 * from its type and stepping two slots for long and double. Example:
		 * (ILjava/lang/String;II) loads ILOAD 1, ALOAD 2, ILOAD 3, ILOAD 4.
		 */
		protected void visitInputValues() {
			Type[] inputArgs = Type.getArgumentTypes(inputDesc);
			int slot = 1;
			for (Type type : inputArgs) {
				super.visitVarInsn(type.getOpcode(ILOAD), slot);
				slot += type.getSize();
			}
		}

		/**
		 * The text between the parentheses, e.g. IC for (IC)Ljava/lang/StringBuilder;.
		 */
		protected String getInputDescriptor() {
			return inputDesc.substring(1, inputDesc.indexOf(')'));
		}

		/**
		 * Only the stack can grow; the injected code uses no new locals.
		 */
		@Override
		public void visitMaxs(int stack, int locals) {
			super.visitMaxs(Math.max(stackSlots, stack), locals);
		}
	}

	/**
	 * Replaces the whole body of trimToSize with a call that passes this to
	 * TaintTrampoline.trimToSize.
	 */
	static class TrimToSizeVisitor extends MethodVisitor {

		TrimToSizeVisitor(MethodVisitor v) {
			super(Opcodes.ASM7, v);
		}

		@Override
		public void visitCode() {
			// replace the method body with a call to the trampoline
			// - clearing mv drops the original code that is visited afterwards
			super.visitVarInsn(ALOAD, 0);
			super.visitMethodInsn(INVOKESTATIC, TaintTrampoline.class.getName().replace('.', '/'), "trimToSize", "(Ljava/lang/Object;)V", false);
			super.visitInsn(RETURN);
			// One stack slot for this and one local for this.
			super.visitMaxs(1, 1);
			super.visitEnd();
			mv = null;
		}
	}

	/**
	 * Prepends to expandCapacity, ensureCapacity or ensureCapacityInternal a call to
	 * TaintTrampoline.expandCapacity with the int argument, this, this.value and, on Java 9+,
	 * this.coder; the original body then runs.
	 */
	static class ExpandCapacityVisitor extends MethodVisitor {

		private final String valueClass;

		ExpandCapacityVisitor(MethodVisitor v, Class clazz) {
			super(Opcodes.ASM7, v);
			Field valueField = ReflectionUtils.getDeclaringFieldOrFail(clazz, "value");
			valueClass = valueField.getDeclaringClass().getName().replace('.', '/');
		}

		@Override
		public void visitCode() {
			if (JREInfo.getHostInfo().isJava9Plus()) {
				injectJava9Code();
			} else {
				injectJava8Code();
			}
		}

		@Override
		public void visitMaxs(int maxStack, int maxLocals) {
			// At most four values are pushed (int, this, value, coder), and the method needs
			// locals for this and its int argument.
			super.visitMaxs(Math.max(maxStack, 4), Math.max(maxLocals, 2));
		}

		private void injectJava9Code() {
			// the int capacity argument
			super.visitVarInsn(ILOAD, 1);
			// this.value
			super.visitVarInsn(ALOAD, 0);
			// [this] -> [this, this]
			super.visitInsn(DUP);
			super.visitFieldInsn(GETFIELD, valueClass, "value", "[B");
			// this.coder
			super.visitVarInsn(ALOAD, 0);
			// coder is read with the owner of value.
			super.visitFieldInsn(GETFIELD, valueClass, "coder", "B");
			super.visitMethodInsn(INVOKESTATIC, TaintTrampoline.class.getName().replace('.', '/'), "expandCapacity", "(ILjava/lang/Object;[BB)V", false);
		}

		private void injectJava8Code() {
			// the int capacity argument
			super.visitVarInsn(ILOAD, 1);
			// this.value
			super.visitVarInsn(ALOAD, 0);
			// [this] -> [this, this]
			super.visitInsn(DUP);
			super.visitFieldInsn(GETFIELD, valueClass, "value", "[C");
			super.visitMethodInsn(INVOKESTATIC, TaintTrampoline.class.getName().replace('.', '/'), "expandCapacity", "(ILjava/lang/Object;[C)V", false);
		}
	}

	/**
	 * Hooks inflate so that the wider byte array it stores into value is first passed through
	 * TaintTrampoline.inflate together with the old array and count; the array returned there is
	 * stored instead.
	 */
	static class InflateVisitor extends MethodVisitor {

		private String valueClass;

		InflateVisitor(MethodVisitor v, Class clazz) {
			super(Opcodes.ASM7, v);
			Field valueField = ReflectionUtils.getDeclaringFieldOrFail(clazz, "value");
			valueClass = valueField.getDeclaringClass().getName().replace('.', '/');
		}

		@Override
		public void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
			/* Strategy:
			 * before the PUTFIELD of a new byte[] value, pass
			 *      this, the new value, this.value and this.count
			 * to TaintTrampoline#inflate(Object, byte[], byte[], int)
			 * and store its result instead
			 */
			if (opcode == PUTFIELD && owner.equals(valueClass) && name.equals("value") && descriptor.equals("[B")) {
				// [this, newValue] -> [this, newValue, this.value]
				super.visitVarInsn(ALOAD, 0);
				super.visitFieldInsn(GETFIELD, valueClass, "value", "[B");

				// [this, newValue, this.value, this.count] -> [result]
				super.visitVarInsn(ALOAD, 0);
				super.visitFieldInsn(GETFIELD, valueClass, "count", "I");
				super.visitMethodInsn(INVOKESTATIC, TaintTrampoline.class.getName().replace('.', '/'), "inflate", "(Ljava/lang/Object;[B[BI)[B", false);

				// [result] -> [this, result]
				super.visitVarInsn(ALOAD, 0);
				super.visitInsn(SWAP);
			}
			// Matching stores now write the trampoline's result; all other field instructions pass
			// unchanged.
			super.visitFieldInsn(opcode, owner, name, descriptor);
		}

		@Override
		public void visitMaxs(int stack, int locals) {
			// The injected code peaks at four values: this, the new array, the old array and
			// count.
			super.visitMaxs(Math.max(4, stack), locals);
		}
	}

	/**
	 * Replaces String.hashCode with a body that passes this and its current hash field to
	 * TaintTrampoline.hashCode(String, int) and returns that result.
	 */
	static class HashCodeVisitor extends MethodVisitor {

		/**
		 * Taken from classFileInfo.getMaxLocals for hashCode()I; a negative value fails the self
		 * test.
		 */
		private final int hashVarIndex;
		/**
		 * Set by the first PUTFIELD of hash; after it, reads of the field are no longer
		 * redirected.
		 */
		private boolean staleHashVar;

		HashCodeVisitor(ClassFileInfo classFileInfo, MethodVisitor v) {
			super(Opcodes.ASM7, v);
			hashVarIndex = classFileInfo.getMaxLocals("hashCode", "()I");
			if (hashVarIndex < 0) {
				BuiltInSelfTest.TAINTING.fail("invalid state");
			}
		}

		@Override
		public void visitCode() {
			super.visitCode();
			super.visitVarInsn(ALOAD, 0);
			super.visitInsn(DUP);
			Field field = ReflectionUtils.getDeclaringField(String.class, "hash");
			if (field == null) {
				field = ReflectionUtils.getDeclaringFieldOrFail(String.class, "hashCode");
			}
			// Uses whichever hash field name String declares; the GETFIELD consumes the duplicated
			// reference, leaving [this, hash] for the call.
			super.visitFieldInsn(GETFIELD, "java/lang/String", field.getName(), "I");
			super.visitMethodInsn(INVOKESTATIC, TaintTrampoline.class.getName().replace('.', '/'), "hashCode", "(Ljava/lang/String;I)I", false);
			super.visitInsn(IRETURN);
			// Two stack slots for this and hash, and one local for this.
			super.visitMaxs(2, 1);
			super.visitEnd();
			// replace the method body with a call to the trampoline
			// - clearing mv drops the original code that is visited afterwards
			mv = null;
		}

		/**
		 * Reads of the hash field are replaced by a read of the hash local
		 * variable until the field has been written.
		 */
		@Override
		public void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
			/* Strategy:
			 * replace:
			 *      GETFIELD String.hash int
			 * with:
			 *      POP
			 *      ILOAD hashVarIndex
			 */
			if (owner.equals("java/lang/String") && name.equals("hash") && descriptor.equals("I")) {
				if (opcode == PUTFIELD) {
					staleHashVar = true;
				}
				if (opcode == GETFIELD && !staleHashVar) {
					super.visitInsn(POP);
					super.visitVarInsn(ILOAD, hashVarIndex);
					return;
				}
			}
			super.visitFieldInsn(opcode, owner, name, descriptor);
		}

		@Override
		public void visitMaxs(int maxStack, int maxLocals) {
			// Requests one more local for hashVarIndex and at least three stack slots.
			super.visitMaxs(Math.max(3, maxStack), maxLocals + 1);
		}
	}

	/**
	 * Clears TEST_TAINTING before building the message, so the test-mode count checks in the
	 * expansion hooks stay off from then on. It reports through the self test and then always
	 * throws UnsupportedOperationException.
	 */
	private static void selfTestFailed(String... messages) {
		TEST_TAINTING = false;
		StringBuilder message = new StringBuilder(1000);
		for (String part : messages) {
			message.append(part);
		}
		BuiltInSelfTest.TAINTING.failIfEnabled(message.toString());
		ConsoleLogger.severe("Bridgeway Agent for Java failed to verify the current JVM configuration. Please contact the Harborline Support team for assistance.");
		throw new UnsupportedOperationException("Bridgeway Agent for Java failed to verify the current JVM configuration. Please contact the Harborline Support team for assistance.");
	}

	/**
	 * Each failing check throws, so no later test runs after a failure.
	 */
	public final void runSelfTests() {
		testStringHashCode();
		testStringEquals();
		testExpandCapacity();
		testTrimToSize();
		testStringIntern();
		testStringInflation();
	}

	/**
	 * A literal is already interned. After it is hashed, a tainted copy built through
	 * StringBuilder must be a different object, yet intern on that copy must still return the
	 * literal.
	 */
	void testStringIntern() {
		String interned1 = "value";
		interned1.hashCode();
		String interned2 = interned1.intern();
		// should still be the same identity
		if (interned1 != interned2
				|| TaintStore.IMPL.isTainted(interned1)
				|| TaintStore.IMPL.isTainted(interned2)) {
			selfTestFailed("testStringIntern unexpected state");
		}
		StringBuilder builder = new StringBuilder();
		builder.append(interned1);
		String value3 = builder.toString();
		TaintStore.IMPL.setTaintData(value3, getTestDataForBootupTests(value3.length()), true);
		if (!TaintStore.IMPL.isTainted(value3) || interned2 == value3) {
			selfTestFailed("should not be equal");
		}
		String interned3 = value3.intern();
		// should still be the same identity
		if (interned2 != interned3 || interned1 != interned3) {
			selfTestFailed("string intern failed");
		}
	}

	/**
	 * Object.toString yields a fresh string, and copying its chars makes an equal but distinct
	 * object. After the copy is tainted, hash codes and equals in both directions must still
	 * agree, so taint data must not affect content comparison.
	 */
	void testStringEquals() {
		String untaintedString = new Object().toString();
		String taintedString = new String(untaintedString.toCharArray());
		TaintStore.IMPL.setTaintData(taintedString, getTestDataForBootupTests(taintedString.length()), true);
		if (untaintedString.hashCode() != taintedString.hashCode()) {
			selfTestFailed("string tainting failed");
		}
		if (TaintStore.IMPL.isTainted(untaintedString) || !TaintStore.IMPL.isTainted(taintedString) || !untaintedString.equals(taintedString) || !taintedString.equals(untaintedString)) {
			selfTestFailed("string tainting failed");
		}
	}

	/**
	 * One test instance fills every slot; length 0 gives an empty array.
	 */
	private TaintData[] getTestDataForBootupTests(int length) {
		TaintData data = TaintData.createTestInstance();
		TaintData[] testData = new TaintData[length];
		Arrays.fill(testData, data);
		return testData;
	}

	/**
	 * Covers an empty builder, the Latin-1 text test, and four euro signs, each with initial
	 * capacity 88, 5 and 1. U+20AC lies outside Latin-1, so byte-coded builders switch to UTF-16
	 * for it.
	 */
	void testTrimToSize() {
		testTrimToSizeBuilder(null, 88);
		testTrimToSizeBuilder("test", 88);
		testTrimToSizeBuilder("test", 5);
		testTrimToSizeBuilder("test", 1);
		testTrimToSizeBuilder("\u20AC\u20AC\u20AC\u20AC", 88);
		testTrimToSizeBuilder("\u20AC\u20AC\u20AC\u20AC", 5);
		testTrimToSizeBuilder("\u20AC\u20AC\u20AC\u20AC", 1);
		testTrimToSizeBuffer(null, 88);
		testTrimToSizeBuffer("test", 88);
		testTrimToSizeBuffer("test", 5);
		testTrimToSizeBuffer("test", 1);
		testTrimToSizeBuffer("\u20AC\u20AC\u20AC\u20AC", 88);
		testTrimToSizeBuffer("\u20AC\u20AC\u20AC\u20AC", 5);
		testTrimToSizeBuffer("\u20AC\u20AC\u20AC\u20AC", 1);
	}

	/**
	 * The builder is tainted with an array as long as its initial capacity; after appending and
	 * trimming, the capacity must have changed and the same taint array must still be attached.
	 * With recompiled classes, capacity must exceed length by exactly the tail. For test in a
	 * Latin-1 builder the array is 4 + 4 = 8 bytes, capacity 8, length 4; in UTF-16 it is 12
	 * bytes, capacity 6, length 4.
	 */
	void testTrimToSizeBuilder(String append, int initCapacity) {
		StringBuilder sb = new StringBuilder(initCapacity);
		int capacity = sb.capacity();
		TaintData[] taintData = getTestDataForBootupTests(capacity);
		TaintStore.IMPL.setTaintData(sb, taintData);
		if (append != null) {
			sb.append(append);
		}
		sb.trimToSize();
		if (sb.capacity() == capacity || !TaintStore.IMPL.isTainted(sb) || TaintStore.IMPL.getTaintData(sb) != taintData) {
			selfTestFailed("testTrimToSizeBuilder testing failed", " sb.capacity=", Integer.toString(sb.capacity()), " capacity=", Integer.toString(capacity));
		}
		if (!addClassFileTransformer()) {
			// the capacity layout is only checked when the classes were recompiled
			return;
		}
		if (StringUtils.CHAR_CODED_STRING_BUFFER) {
			if (sb.length() != sb.capacity() - 2) {
				selfTestFailed("char capacity testing failed");
			}
		} else if (StringUtils.isLatin1Coded(sb)) {
			if (sb.length() != sb.capacity() - 4) {
				selfTestFailed("latin1 capacity testing failed");
			}
		} else {
			if (StringUtils.isUtf16Coded(sb)) {
				if (sb.length() != sb.capacity() - 2) {
					selfTestFailed("utf16 capacity testing failed");
				}
			} else {
				selfTestFailed("could not complete capacity testing");
			}
		}
	}

	/**
	 * StringBuffer version of the same checks, with the same expectations.
	 */
	void testTrimToSizeBuffer(String append, int initCapacity) {
		StringBuffer sb = new StringBuffer(initCapacity);
		int capacity = sb.capacity();
		TaintData[] taintData = getTestDataForBootupTests(capacity);
		TaintStore.IMPL.setTaintData(sb, taintData);
		if (append != null) {
			sb.append(append);
		}
		sb.trimToSize();
		if (sb.capacity() == capacity || !TaintStore.IMPL.isTainted(sb) || TaintStore.IMPL.getTaintData(sb) != taintData) {
			selfTestFailed("trim-to-size testing failed");
		}
		if (!addClassFileTransformer()) {
			// the capacity layout is only checked when the classes were recompiled
			return;
		}
		if (StringUtils.CHAR_CODED_STRING_BUFFER) {
			if (sb.length() != sb.capacity() - 2) {
				selfTestFailed("char capacity testing failed");
			}
		} else if (StringUtils.isLatin1Coded(sb)) {
			if (sb.length() != sb.capacity() - 4) {
				selfTestFailed("latin1 capacity testing failed");
			}
		} else {
			if (StringUtils.isUtf16Coded(sb)) {
				if (sb.length() != sb.capacity() - 2) {
					selfTestFailed("utf16 capacity testing failed");
				}
			} else {
				selfTestFailed("could not complete capacity testing");
			}
		}
	}

	/**
	 * Runs the expansion checks for values of 1 to 32 characters, first with X and then with the
	 * euro sign, on both builder kinds.
	 */
	void testExpandCapacity() {
		String value = "X";
		for (int i = 0; i < 32; i++) {
			testStringBuilderExpansion(value);
			testStringBufferExpansion(value);
			value = value.concat("X");
		}
		value = "\u20AC";
		for (int i = 0; i < 32; i++) {
			testStringBuilderExpansion(value);
			testStringBufferExpansion(value);
			value = value.concat("\u20AC");
		}
	}

	/**
	 * Appends value to a tainted builder of capacity 8 until its capacity changes or index passes
	 * the capacity, requiring the same taint array after every append. If the builder only grows
	 * when the ninth X no longer fits, the loop stops at index 8, which is greater than 8 - 2 = 6,
	 * and the test fails; growth at the fifth append stops at index 4 and passes.
	 */
	void testStringBuilderExpansion(String value) {
		StringBuilder sb = new StringBuilder(8);
		int capacity = sb.capacity();
		TaintData[] taintData = getTestDataForBootupTests(capacity);
		TaintStore.IMPL.setTaintData(sb, taintData);
		int index;
		// index counts the chars appended before the current append, e.g. for XX it steps 0, 2, 4.
		for (index = 0; index < capacity + 1; index += value.length()) {
			sb.append(value);
			if (sb.capacity() != capacity) {
				break;
			}
			if (!TaintStore.IMPL.isTainted(sb)) {
				selfTestFailed("StringBuilder is not tainted!", " value=", value, " index=", Integer.toString(index));
			} else if (TaintStore.IMPL.getTaintData(sb) != taintData) {
				selfTestFailed("StringBuilder has different taintData!", " value=", value, " index=", Integer.toString(index));
			}
		}
		if (!TaintStore.IMPL.isTainted(sb)) {
			selfTestFailed("StringBuilder is not tainted!", " value=", value, " index=", Integer.toString(index));
		} else if (TaintStore.IMPL.getTaintData(sb) != taintData) {
			selfTestFailed("StringBuilder has different taintData!", " value=", value, " index=", Integer.toString(index));
		} else if (index > capacity - 2) {
			// value.length > 1 and could straddle the buffer capacity
			if (!addClassFileTransformer()) {
				// the expansion is only checked when the classes were recompiled
				return;
			}
			selfTestFailed("StringBuilder expansion failed!", " value=", value, " index=", Integer.toString(index));
		}
	}

	/**
	 * Same procedure and limits for StringBuffer.
	 */
	void testStringBufferExpansion(String value) {
		StringBuffer sb = new StringBuffer(8);
		int capacity = sb.capacity();
		TaintData[] taintData = getTestDataForBootupTests(capacity);
		TaintStore.IMPL.setTaintData(sb, taintData);
		int index;
		for (index = 0; index < capacity + 1; index += value.length()) {
			sb.append(value);
			if (sb.capacity() != capacity) {
				break;
			}
			if (!TaintStore.IMPL.isTainted(sb)) {
				selfTestFailed("StringBuffer is not tainted!", " value=", value, " index=", Integer.toString(index));
			} else if (TaintStore.IMPL.getTaintData(sb) != taintData) {
				selfTestFailed("StringBuffer has different taintData!", " value=", value, " index=", Integer.toString(index));
			}
		}
		if (!TaintStore.IMPL.isTainted(sb)) {
			selfTestFailed("StringBufferr is not tainted!", " value=", value, " index=", Integer.toString(index));
		} else if (TaintStore.IMPL.getTaintData(sb) != taintData) {
			selfTestFailed("StringBuffer has different taintData!", " value=", value, " index=", Integer.toString(index));
		} else if (index > capacity - 2) {
			// value.length > 1 and could straddle the buffer capacity
			if (!addClassFileTransformer()) {
				// the expansion is only checked when the classes were recompiled
				return;
			}
			selfTestFailed("StringBuffer expansion failed!", " value=", value, " index=", Integer.toString(index));
		}
	}

	/**
	 * The hash code must be identical before tainting, while tainted and after the taint data is
	 * cleared with null. A failed clear goes through BuiltInSelfTest.TAINTING.fail instead of
	 * selfTestFailed.
	 */
	void testStringHashCode() {
		String testString = new Object().toString();
		int firstCode = testString.hashCode();
		TaintStore.IMPL.setTaintData(testString, getTestDataForBootupTests(testString.length()), true);
		if (!TaintStore.IMPL.isTainted(testString)) {
			selfTestFailed("string tainting failed");
		}
		int secondCode = testString.hashCode();
		if (firstCode != secondCode) {
			selfTestFailed("hash-code value corruption");
		}
		TaintStore.IMPL.setTaintData(testString, null, true);
		if (TaintStore.IMPL.isTainted(testString)) {
			BuiltInSelfTest.TAINTING.fail("string tainting failed to clear");
		}
		int thirdCode = testString.hashCode();
		if (firstCode != thirdCode) {
			selfTestFailed("hash-code value corruption");
		}
	}

	/**
	 * Only the two builder types are accepted; anything else fails the self test.
	 */
	static void testCacheIndexValues(Object builderOrBuffer) {
		if (builderOrBuffer instanceof StringBuilder) {
			testCacheIndexValuesForStringBuilder((StringBuilder) builderOrBuffer);
		} else if (builderOrBuffer instanceof StringBuffer) {
			testCacheIndexValuesForStringBuffer((StringBuffer) builderOrBuffer);
		} else {
			BuiltInSelfTest.TAINTING.fail("Invalid type");
		}
	}

	/**
	 * Reads the raw array with Unsafe and takes its length through Array.getLength, because it is
	 * either char[] or byte[]. Example: 18 chars with a two-char tail allow a count up to 16, and
	 * 17 fails; arrays shorter than the tail are not checked.
	 */
	private static void testCacheIndexValuesForStringBuilder(StringBuilder sb) {
		Object value = UnsafeUtils.getObject(sb, StringUtils.STRING_BUILDER_VALUE_OFFSET);
		int valueLength = Array.getLength(value);
		int count = UnsafeUtils.getInt(sb, StringUtils.STRING_BUILDER_COUNT_OFFSET);
		int taintedElements = StringUtils.CHAR_CODED_STRING_BUILDER ? 2 : 4;
		// the content must never reach into the trailing tainted elements
		if (valueLength >= taintedElements && count > (valueLength - taintedElements)) {
			selfTestFailed("StringBuilder expand capacity corruption", " valueLenght=", Integer.toString(valueLength), " count=", Integer.toString(count), " taintedElements=", Integer.toString(taintedElements),
					" value=" + sb.toString());
		}
	}

	/**
	 * Same check through the StringBuffer offsets and the buffer coding flag.
	 */
	private static void testCacheIndexValuesForStringBuffer(StringBuffer sb) {
		Object value = UnsafeUtils.getObject(sb, StringUtils.STRING_BUFFER_VALUE_OFFSET);
		int valueLength = Array.getLength(value);
		int count = UnsafeUtils.getInt(sb, StringUtils.STRING_BUFFER_COUNT_OFFSET);
		int taintedElements = StringUtils.CHAR_CODED_STRING_BUFFER ? 2 : 4;
		// the content must never reach into the trailing tainted elements
		if (valueLength >= taintedElements && count > (valueLength - taintedElements)) {
			selfTestFailed("StringBuffer expand capacity corruption", " valueLenght=", Integer.toString(valueLength), " count=", Integer.toString(count), " taintedElements=", Integer.toString(taintedElements),
					" value=" + sb.toString());
		}
	}

	/**
	 * Verifies that inflating a StringBuffer/StringBuilder to UTF16 keeps its taint data.
	 */
	void testStringInflation() {
		// Only byte-coded builders on Java 9+ have inflate.
		if (!JREInfo.getHostInfo().isJava9Plus()) {
			return;
		}
		// inflate is invoked reflectively; when it cannot be reached, a warning is logged and the
		// check is skipped.
		MethodAccess inflate = new MethodAccess("java/lang/AbstractStringBuilder.inflate()V");
		if (!inflate.isSupported()) {
			ConsoleLogger.warning("Unable to verify StringBuffer/StringBuilder inflation. Please contact the Harborline Support team for assistance.");
			return;
		}
		// Each builder kind is tested twice: once grown by appending digits of the current time,
		// once built from such a string. Digits are Latin-1, so inflate has to switch the coder.
		StringBuffer buffer = new StringBuffer(128);
		buffer.append(System.currentTimeMillis());
		testInflation(buffer, inflate);
		buffer = new StringBuffer(String.valueOf(System.currentTimeMillis()));
		testInflation(buffer, inflate);
		StringBuilder builder = new StringBuilder(128);
		builder.append(System.currentTimeMillis());
		testInflation(builder, inflate);
		builder = new StringBuilder(String.valueOf(System.currentTimeMillis()));
		testInflation(builder, inflate);
	}

	/**
	 * Taints sb with an array as long as its content and calls inflate, then requires UTF-16
	 * coding and the very same taint array object as before.
	 */
	private void testInflation(CharSequence sb, MethodAccess inflate) {
		TaintData[] beforeTaint = getTestDataForBootupTests(sb.length());
		// Guards against the helper returning a missing or too short array before taint is
		// attached.
		if (beforeTaint == null) {
			selfTestFailed("testInflation invalid state beforeTaint==null");
		}
		if (beforeTaint.length < sb.length()) {
			selfTestFailed("testInflation invalid state", " beforeTaint.length=", Integer.toString(beforeTaint.length), " sb.length=", Integer.toString(sb.length()));
		}
		if (sb instanceof StringBuilder) {
			TaintStore.IMPL.setTaintData((StringBuilder) sb, beforeTaint);
			if (TaintStore.IMPL.getTaintData((StringBuilder) sb) != beforeTaint) {
				selfTestFailed("testInflation invalid state");
			}
		} else {
			TaintStore.IMPL.setTaintData((StringBuffer) sb, beforeTaint);
			if (TaintStore.IMPL.getTaintData((StringBuffer) sb) != beforeTaint) {
				selfTestFailed("testInflation invalid state");
			}
		}
		inflate.invoke(sb);
		TaintData[] afterTaint;
		if (sb instanceof StringBuilder) {
			afterTaint = TaintStore.IMPL.getTaintData((StringBuilder) sb);
			if (!StringUtils.isUtf16Coded((StringBuilder) sb)) {
				selfTestFailed("testInflation inflation failure");
			}
		} else {
			afterTaint = TaintStore.IMPL.getTaintData((StringBuffer) sb);
			if (!StringUtils.isUtf16Coded((StringBuffer) sb)) {
				selfTestFailed("testInflation inflation failure");
			}
		}
		if (afterTaint != beforeTaint) {
			selfTestFailed("testInflation inflation failure");
		}
	}
}
