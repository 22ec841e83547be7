/*
 * Reaches the host JDK's internal BidiBase class reflectively, so bidirectional-text code can
 * build a BidiBase and read its direction, levels, runs and property data without compiling
 * against a JDK-internal type. The static initializer resolves each constructor, method and field
 * handle once. Where the class or member name differs between locations, it picks the alternative
 * name by asking whether a handle is supported. Every public method then just invokes a prepared
 * handle. Instances travel as plain Object, so each per-instance method must be given an object
 * produced by getHostBidiBase.
 */
package valvirel.host.text;

import sylara.unsafe.Inaccessible;

import java.text.Bidi;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ObjectAccess;

@Inaccessible
public final class BidiBackend {
    /**
     * Slash-separated internal name of the BidiBase class chosen during class initialization;
     * every other handle name is built from it, so it has to be resolved first.
     */
    private static final String BIDI_BASE_CLASS_NAME;

    private static final FieldAccess LEVEL_OVERRIDE_FIELD;
    private static final MethodAccess DIR_DROP_FLAG_METHOD;

    private static final ConstructorAccess BIDI_BASE_CONSTRUCTOR;
    private static final MethodAccess BIDI_BASE_GET_DIRECTION;
    private static final MethodAccess BIDI_BASE_GET_BASE_LEVEL;
    private static final MethodAccess BIDI_BASE_GET_LENGTH;
    private static final MethodAccess BIDI_BASE_IS_MIXED;
    private static final FieldAccess BIDI_BASE_LEVELS;
    private static final MethodAccess BIDI_BASE_COUNT_RUNS;
    private static final MethodAccess BIDI_BASE_GET_PARA_LEVEL;
    private static final FieldAccess BIDI_BASE_DIR_PROPS;
    private static final FieldAccess BIDI_BASE_MASK_WS;

    static {
        // Use the host's BidiBase from whichever package location is available
        final ObjectAccess BIDI_BASE_CLASS_HANDLE = new ObjectAccess<>(BuiltInSelfTest.IO, "sun/text/bidi/BidiBase");
        // Uses the jdk/internal/icu location when the sun/text/bidi class is not supported; all
        // later handle names are derived from whichever name is chosen here.
        BIDI_BASE_CLASS_NAME = BIDI_BASE_CLASS_HANDLE.isSupported() ? "sun/text/bidi/BidiBase" : "jdk/internal/icu/text/BidiBase";

        final FieldAccess LEVEL_OVERRIDE_HANDLE = new FieldAccess<>(BIDI_BASE_CLASS_NAME+".INTERNAL_LEVEL_OVERRIDE");
        // Same pattern per member: the INTERNAL_LEVEL_OVERRIDE name is tried first, and
        // LEVEL_OVERRIDE is used only when that field is not supported.
        LEVEL_OVERRIDE_FIELD = LEVEL_OVERRIDE_HANDLE.isSupported() ? LEVEL_OVERRIDE_HANDLE : new FieldAccess<>(BIDI_BASE_CLASS_NAME+".LEVEL_OVERRIDE");

        final MethodAccess DIR_DROP_FLAG_HANDLE = new MethodAccess<>(BIDI_BASE_CLASS_NAME+".DirPropFlagNC(B)I");
        DIR_DROP_FLAG_METHOD = DIR_DROP_FLAG_HANDLE.isSupported() ? DIR_DROP_FLAG_HANDLE : new MethodAccess<>(BIDI_BASE_CLASS_NAME+".DirPropFlag(B)I");

        // The descriptor ([CI[BIII)V selects the constructor taking char[], int, byte[], int, int,
        // int, which matches the argument order of getHostBidiBase.
        BIDI_BASE_CONSTRUCTOR = new ConstructorAccess<>(BuiltInSelfTest.IO, BIDI_BASE_CLASS_NAME+".<init>([CI[BIII)V");
        BIDI_BASE_GET_DIRECTION = new MethodAccess<>(BuiltInSelfTest.IO, BIDI_BASE_CLASS_NAME+".getDirection()B");
        BIDI_BASE_GET_BASE_LEVEL = new MethodAccess<>(BuiltInSelfTest.IO, BIDI_BASE_CLASS_NAME+".getBaseLevel()I");
        BIDI_BASE_GET_LENGTH = new MethodAccess<>(BuiltInSelfTest.IO, BIDI_BASE_CLASS_NAME+".getLength()I");
        BIDI_BASE_IS_MIXED = new MethodAccess<>(BuiltInSelfTest.IO, BIDI_BASE_CLASS_NAME+".isMixed()Z");
        BIDI_BASE_LEVELS = new FieldAccess<>(BuiltInSelfTest.IO, BIDI_BASE_CLASS_NAME+".levels");
        BIDI_BASE_COUNT_RUNS = new MethodAccess<>(BuiltInSelfTest.IO, BIDI_BASE_CLASS_NAME+".countRuns()I");
        BIDI_BASE_GET_PARA_LEVEL = new MethodAccess<>(BuiltInSelfTest.IO, BIDI_BASE_CLASS_NAME+".getParaLevel()B");
        BIDI_BASE_DIR_PROPS = new FieldAccess<>(BuiltInSelfTest.IO, BIDI_BASE_CLASS_NAME+".dirProps");
        BIDI_BASE_MASK_WS = new FieldAccess<>(BuiltInSelfTest.IO, BIDI_BASE_CLASS_NAME+".MASK_WS");
    }

    public static boolean requiresBidi(char[] source, int begin, int count) {
        // Delegates to the public java.text.Bidi check, so this method needs no reflective handle.
        return Bidi.requiresBidi(source, begin, count);
    }

    public static Object getHostBidiBase(char[] text, int textStart, byte[] embeddings, int embeddingStart, int length, int flags) {
        return BIDI_BASE_CONSTRUCTOR.newInstance(text, textStart, embeddings, embeddingStart, length, flags);
    }

    public static byte getDirection(Object bidiBase) {
        return BIDI_BASE_GET_DIRECTION.invokeByte(bidiBase);
    }

    public static int getBaseLevel(Object bidiBase) {
        return BIDI_BASE_GET_BASE_LEVEL.invokeInt(bidiBase);
    }

    public static int getLength(Object bidiBase) {
        return BIDI_BASE_GET_LENGTH.invokeInt(bidiBase);
    }

    public static boolean isMixed(Object bidiBase) {
        return BIDI_BASE_IS_MIXED.invokeBoolean(bidiBase);
    }

    public static byte[] getLevels(Object bidiBase) {
        // Reads the levels field directly instead of calling a getter, so the caller receives
        // whatever array that field holds.
        return (byte[]) BIDI_BASE_LEVELS.getObject(bidiBase);
    }

    public static int countRuns(Object bidiBase) {
        return BIDI_BASE_COUNT_RUNS.invokeInt(bidiBase);
    }

    public static int getParaLevel(Object bidiBase) {
        // The handle yields a byte, which is widened to int on return.
        return BIDI_BASE_GET_PARA_LEVEL.invokeByte(bidiBase);
    }

    public static byte[] getDirProps(Object bidiBase) {
        return (byte[]) BIDI_BASE_DIR_PROPS.getObject(bidiBase);
    }

    public static int dirPropFlagNC(byte prop) {
        // The target is static, so the receiver is null and the byte property is the single
        // argument.
        return DIR_DROP_FLAG_METHOD.invokeInt(null, prop);
    }

    public static int getMaskWS() {
        // MASK_WS is a static field, hence the null receiver.
        return BIDI_BASE_MASK_WS.getInt(null);
    }

    public static byte getInternalLevelOverride() {
        return LEVEL_OVERRIDE_FIELD.getByte(null);
    }
}
