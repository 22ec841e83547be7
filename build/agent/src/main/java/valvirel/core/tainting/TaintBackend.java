package valvirel.core.tainting;

import sylara.unsafe.Inaccessible;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.DebugOptions;
import valvirel.core.config.Flag;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.utils.ArraysUtils;
import valvirel.core.utils.StringUtils;
import valvirel.core.utils.UnsafeUtils;

/**
 * This class serves as an abstraction over all taint tracking, so that
 * it's easier to deal with the complexities and intricacies of fast
 * object tainting.
 */
@Inaccessible
public final class TaintBackend {
    //===============================================================================//
    //=========================== PRIVATE/INTERNAL FIELDS ===========================//
    //===============================================================================//
    private static final boolean IS_DEBUG = DebugOptions.isDebug();
    private static final boolean DEBUG_TAINTING;
    /**
     * Written in place of every tainted char by maskSensitiveInformation.
     */
    private static final char MASK = '_';

    /**
     * Maximum length of taint data attached to strings and arrays, read from
     * the oceanic.MaxTaintDataLength flag. A value of zero or less disables
     * the length check.
     */
    private static final int MAX_TAINTED_STRING_LENGTH;

    /**
     * Class constants and related flags
     */
    public static final Class STRING_BUILDER_CLASS = StringBuilder.class;
    public static final Class STRING_BUFFER_CLASS = StringBuffer.class;
    public static final Class STRING_CLASS = String.class;
    public static final boolean TAINTING_SUPPORTED;

    static {
        // Static initializers run in textual order, so this is set before any later block or
        // method reads it.
        TAINTING_SUPPORTED = TaintStore.isSupported();
    }

    /**
     * These two fields dictate the "mode" of the tainting subsystem:
     * <p>
     * DEFAULT_TAINT_MODE controls the mode at VM init. It is ENABLED
     * ("continuous" tainting) when the oceanic.ContinuousTainting flag is
     * set, DISABLED otherwise.
     * <p>
     * The current mode is switched to ENABLED whenever at least one taint
     * source is enabled, and back to DEFAULT_TAINT_MODE once no source is enabled.
     */
    private static final TaintMode DEFAULT_TAINT_MODE;
    /**
     * Written only at class init and in setTaintMode, which is reached only from the synchronized
     * enable and disable methods.
     */
    private static TaintMode mode; // set in static block below

    private static final boolean CAN_TAINT_HASHED_STRINGS;

    /**
     * Maps each enabled source to its enable count. An entry exists only while its count is at
     * least 1, and all access goes through the synchronized enable and disable methods.
     */
    private static final EnumMap<TaintSource, Integer> ENABLED_SOURCES = new EnumMap<>(TaintSource.class);

    static {
        // Zero when the flag is absent, which means no length limit.
        MAX_TAINTED_STRING_LENGTH = Flag.getIntOrZero("oceanic.MaxTaintDataLength");

        // Decide whether to taint strings with cached hashcodes
        boolean canTaintHashedStrings = true;
        // A value set explicitly by the user overrides the JRE compatibility check.
        if (Flag.isSpecifiedByUser("oceanic.TaintHashedStrings")) {
            // User has decided to change the flag so don't do any checks.
            // Enable at your own risk.
            canTaintHashedStrings = Flag.getBoolean("oceanic.TaintHashedStrings");
        } else {
            // Not specified:
            if (TaintStore.IMPL.isStringHashcodeTainted()) {
                // Check if the host JREInfo is compatible with hashed String tainting.
                canTaintHashedStrings = jvmSupportsTaintedHashcodes(JREInfo.getHostInfo());
            }
        }
        // Finally assign the value to the constant
        CAN_TAINT_HASHED_STRINGS = canTaintHashedStrings;
        VMLog.info(LogCategory.TAINTING, "TAINT_HASHED_STRINGS is " + CAN_TAINT_HASHED_STRINGS);

        DEBUG_TAINTING = TaintDebugger.isDebuggingEnabled();
        VMLog.info(LogCategory.TAINTING, "DEBUG_TAINTING is " + DEBUG_TAINTING);
    }

    static {
        TaintMode defaultMode = TaintMode.DISABLED;

        // Enable tainting if continuous tainting VM arg is supplied
        if (Flag.getBoolean("oceanic.ContinuousTainting")) {
            defaultMode = TaintMode.ENABLED;
            ConsoleLogger.warning("oceanic.ContinuousTainting", "Continuous tainting is enabled (DEFAULT_TAINT_MODE=ENABLED)");
        }

        DEFAULT_TAINT_MODE = defaultMode;
        // Assigned directly rather than through setTaintMode, so the debugger reset and the mode
        // log line do not run at class init.
        mode = DEFAULT_TAINT_MODE;
    }

    //===============================================================================//
    //=========================== PUBLIC/EXTERNAL METHODS ===========================//
    //===============================================================================//

    /**
     * @param hostInfo - the target JREInfo for which we want to determine if it
     *                 supports tainted Strings
     * @return true if the target JVM build allows for cached hashcodes to be tainted,
     * false otherwise.
     */
    public static boolean jvmSupportsTaintedHashcodes(JREInfo hostInfo) {
        // Only OpenJDK and Oracle builds allow tainting strings with cached hashcodes.
        return hostInfo.isOpenJDK() || hostInfo.isOracle();
    }

    /**
     * Check whether tainting is supported.
     *
     * @return true if tainting is supported, false otherwise.
     */
    public static boolean isTaintingSupported() {
        return TAINTING_SUPPORTED;
    }

    /**
     * Check whether a taint source is enabled.
     *
     * @return true if taint source is enabled, false otherwise.
     */
    public static boolean isTaintSourceEnabled(TaintSource sourceToCheck) {
        return ENABLED_SOURCES.containsKey(sourceToCheck);
    }

    /**
     * Check whether tainting is enabled.
     *
     * @return true if tainting is enabled, false otherwise.
     */
    public static boolean isTaintingEnabled() {
        return TaintMode.ENABLED == mode;
    }

    /**
     * Signal that tainting can now be enabled.
     */
    public static synchronized void setTaintingEnabled(EnumSet<TaintSource> sourcesToSet) {
        EnumMap<TaintSource, Integer> map = ENABLED_SOURCES;
        // Counts how many times each source was enabled. Sources not in ACTIVE_SOURCES are
        // ignored. Enabling {A} and then {A, B} gives A=2 and B=1, so A stays enabled until it has
        // been disabled twice.
        for(TaintSource source : TaintSource.ACTIVE_SOURCES) {
            if(sourcesToSet.contains(source)) {
                if(map.containsKey(source)) {
                    map.put(source, map.get(source) + 1);
                } else {
                    map.put(source, 1);
                }
            }
        }
        // The mode is recomputed from the counts. It is ENABLED while any source is counted and
        // DEFAULT_TAINT_MODE once none is.
        resetTaintMode();
    }

    /**
     * Signal that tainting can now be disabled.
     */
    public static synchronized void setTaintingDisabled(EnumSet<TaintSource> sourcesToSet) {
        EnumMap<TaintSource, Integer> map = ENABLED_SOURCES;
        for(TaintSource source : TaintSource.ACTIVE_SOURCES) {
            if(sourcesToSet.contains(source)) {
                if(!map.containsKey(source)) {
                    // A disable with no matching enable is logged and skipped, so a count never
                    // goes below zero.
                    VMLog.errorWithTrace(LogCategory.TAINTING, "something is disabling taint source [" + source + "] without enabling it first");
                    continue;
                }
                map.put(source, map.get(source) - 1);
                // An entry is removed at zero, so containsKey and isEmpty reflect exactly the
                // sources that are still enabled.
                if(map.get(source) == 0) {
                    map.remove(source);
                }
            }
        }
        resetTaintMode();
    }
    //===============================================================================//
    //======================== PUBLIC/EXTERNAL INNER CLASSES ========================//
    //===============================================================================//

    /**
     * TaintMode dictates the state of the tainting subsystem.
     * <p>
     * UNSUPPORTED means the currently running VM can not support
     * taint tracking.
     * <p>
     * DISABLED means no taint source is currently enabled.
     * <p>
     * ENABLED is set when tainting has been enabled on at least
     * one source, or when continuous tainting is configured.
     */
    public enum TaintMode {
        UNSUPPORTED,
        DISABLED,
        ENABLED
    }

    /**
     * Returns a copy of the string with every tainted character replaced by the mask character.
     */
    public static String maskSensitiveInformation(String original) {
        if (original == null) {
            return null;
        }

        TaintData[] taintData = getTaintData(original);
        if (taintData == null) {
            // An untainted string is returned as the same instance, not a copy.
            return original;
        }

        StringBuilder masked = new StringBuilder(original);
        int length = original.length();
        // Indexes the taint array by string position, so it relies on the taint array being at
        // least as long as the string. For example, "abc" with taint [null, t, null] becomes
        // "a_c".
        for (int i = 0; i < length; i++) {
            TaintData tainted = taintData[i];
            if (tainted != null) {
                masked.setCharAt(i, MASK);
            }
        }
        return masked.toString();
    }

    /**
     * Not instantiable.
     */
    private TaintBackend() {
    }

    /**
     * Set the current taint mode. Ignored if the mode is null, unchanged,
     * or tainting is not supported.
     *
     * @param newMode mode to update
     */
    private static void setTaintMode(TaintMode newMode) {
        // An unchanged mode skips the debugger reset and the log line. Without tainting support
        // every transition is ignored, so mode keeps its init value.
        if (newMode == null
                || newMode == mode
                || !TAINTING_SUPPORTED) {
            return;
        }
        // Debugger state is reset before the new mode becomes visible.
        TaintDebugger.resetState();
        mode = newMode;
        VMLog.info(LogCategory.TAINTING, "Memory-Tainting mode set to " + mode);
    }

    private static void resetTaintMode() {
        setTaintMode(ENABLED_SOURCES.isEmpty() ? DEFAULT_TAINT_MODE : TaintMode.ENABLED);
    }

    /**
     * Returns the given array if it already has the requested length,
     * otherwise copies its contents into a newly allocated array of that length.
     *
     * @return either the given array or a properly sized one
     */
    public static TaintData[] resize(TaintData[] resizeFrom, int resizeLength) {
        if (resizeFrom == null || resizeFrom.length != resizeLength) {
            // A null source always yields a new array of the requested length with all entries
            // null.
            return copyOf(resizeFrom, 0, resizeLength);
        } else {
            return resizeFrom;
        }
    }

    /**
     * Copies the requested range of the given taint data into a new array.
     * If the given taint data is null, returns a newly allocated empty array
     * of the requested size.
     */
    public static TaintData[] copyOf(TaintData[] copyFrom, int copyFromOffset, int copyFromLength) {
        if (DEBUG_TAINTING) {
            TaintDebugger.traceCopyOf(copyFrom, copyFromOffset, copyFromLength);
        }
        if (copyFrom != null) {
            return ArraysUtils.copyOfRange(copyFrom, copyFromOffset, copyFromOffset + copyFromLength);
        } else {
            // With no source, the result is an all-null array, meaning "untainted" for every
            // position.
            return new TaintData[copyFromLength];
        }
    }

    /**
     * Copies taint data into the target array. If the target is null or not
     * sized to the given capacity, a properly sized copy of it is allocated first.
     *
     * @return the newly allocated array, or null if the given target was used
     */
    public static TaintData[] copy(TaintData[] copyFrom, int copyFromOffset, TaintData[] copyTo, int copyToOffset, int copyToLength, int capacity) {
        TaintData[] newCopy = null;
        // When a new array is allocated, it is a copy of copyTo, so entries outside the written
        // range keep their values. Callers must switch to the returned array whenever it is
        // non-null.
        if (copyTo == null || copyTo.length != capacity) {
            // Have to copy the data to ensure valid array
            newCopy = copyOf(copyTo, 0, capacity);
            copyTo = newCopy;
        }
        copyOrFill(copyFrom, copyFromOffset, copyTo, copyToOffset, copyToLength);
        return newCopy;
    }

    /**
     * Inserts taint data into the target array, shifting the existing data
     * after the insertion point.
     *
     * @return the newly allocated array, or null if the given target was used
     */
    public static TaintData[] insert(TaintData[] insertFrom, int insertFromOffset, TaintData[] insertTo, int insertToOffset, int insertToLength, int capacity) {
        // shift existing data over
        int insertToEndOffset = insertToOffset + insertToLength;
        // Shifts the existing entries right to make room, reading from and writing to the same
        // array. With capacity 10, offset 2 and length 3, the 5 entries at indexes 2..6 move to
        // 5..9, and entries shifted past capacity are dropped. System.arraycopy handles the
        // overlapping ranges as if through a temporary copy.
        TaintData[] newCopy = copy(insertTo, insertToOffset, insertTo, insertToEndOffset, capacity - insertToEndOffset, capacity);
        if (newCopy != null) {
            insertTo = newCopy;
        }
        // now copy (or fill)
        copyOrFill(insertFrom, insertFromOffset, insertTo, insertToOffset, insertToLength);
        return newCopy;
    }

    /**
     * Removes a range of taint data, shifting the following data back and
     * clearing the freed tail.
     *
     * @return the newly allocated array, or null if the given array was used
     */
    public static TaintData[] delete(TaintData[] deleteFrom, int deleteFromOffset, int deleteFromLength, int capacity) {
        int copyFromOffset = deleteFromOffset + deleteFromLength;
        // Moves the entries after the deleted range left over it. With capacity 10, offset 2 and
        // length 3, the 5 entries at 5..9 move to 2..6.
        TaintData[] newCopy = copy(deleteFrom, copyFromOffset, deleteFrom, deleteFromOffset, capacity - copyFromOffset, capacity);
        if (newCopy != null) {
            deleteFrom = newCopy;
        }
        // Clears the tail left behind by the shift. In the example above that is indexes 7..9, so
        // no stale taint remains past the new end.
        fill(deleteFrom, capacity - deleteFromLength, deleteFromLength, null);
        return newCopy;
    }

    /**
     * Fills the existing data from the given offset to length with the
     * given taint data, clamped to the array's end. Null arrays are ignored.
     */
    public static void fill(TaintData[] clearFrom, int clearFromOffset, int clearFromLength, TaintData data) {
        // A null array or an offset at or past the end makes this a no-op.
        if (clearFrom == null || clearFromOffset >= clearFrom.length) {
            return;
        }
        // Turns the length into an exclusive end index, clamped to the array end. Offset 8 and
        // length 5 on a 10-entry array fill indexes 8..9. The offset must not be negative.
        clearFromLength += clearFromOffset;
        if (clearFromLength > clearFrom.length) {
            clearFromLength = clearFrom.length;
        }
        Arrays.fill(clearFrom, clearFromOffset, clearFromLength, data);
    }

    /**
     * Like copy but fill should source be null
     */
    private static void copyOrFill(TaintData[] copyFrom, int copyFromOffset, TaintData[] copyTo, int copyToOffset, int copyToLength) {
        if (copyFrom != null) {
            int length = copyFrom.length - copyFromOffset;
            // The source ends before copyToLength entries are available. The target slots that
            // have no source entry are cleared, and only the available entries are copied. For
            // example, source length 4, offset 1 and copyToLength 5 copy 3 entries and clear the
            // last 2 target slots.
            if (length < copyToLength) {
                // Will fall off the edge; clear the points past this
                int fillOffset = copyToOffset + length;
                Arrays.fill(copyTo, fillOffset, fillOffset + (copyToLength - length), null);
                copyToLength = length;
            }
            System.arraycopy(copyFrom, copyFromOffset, copyTo, copyToOffset, copyToLength);
        } else {
            // A null source means "no taint", so the whole target range is cleared instead of
            // copied.
            Arrays.fill(copyTo, copyToOffset, copyToOffset + copyToLength, null);
        }
    }

    /**
     * Checks if any entry between the given offsets (both inclusive) has taint data
     */
    public static boolean isTainted(TaintData[] taintData, int fromOffset, int toOffset) {
        if (taintData == null) {
            return false;
        }
        // Both bounds are inclusive, so toOffset must be less than the array length.
        for (int i = fromOffset; i <= toOffset; ++i) {
            if (taintData[i] != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Determines if the string is tainted.
     *
     * @return true if the string is not null and tainted, false otherwise.
     */
    public static boolean isTainted(String string) {
        // In debug mode, null handling is left to the debugger.
        if (!DEBUG_TAINTING) {
            return string != null && TaintStore.IMPL.isTainted(string);
        } else {
            return TaintDebugger.traceIsTainted(string);
        }
    }

    public static boolean isTainted(StringBuilder string) {
        if (!DEBUG_TAINTING) {
            return string != null && TaintStore.IMPL.isTainted(string);
        } else {
            return TaintDebugger.traceIsTainted(string);
        }
    }

    public static boolean isTainted(StringBuffer string) {
        if (!DEBUG_TAINTING) {
            return string != null && TaintStore.IMPL.isTainted(string);
        } else {
            return TaintDebugger.traceIsTainted(string);
        }
    }

    /**
     * Determines if the string is completely tainted.
     *
     * @return True if the string has TaintData AND it is fully tainted, false otherwise
     */
    public static boolean isFullyTainted(String string) {
        // Unlike isTainted, this goes straight to the store and never through the debugger.
        TaintData[] taintData = TaintStore.IMPL.getTaintData(string);
        return isFullyTainted(taintData);
    }

    /**
     * Determines if the given TaintData is completely tainted.
     *
     * @return True if the data is not null AND it is fully tainted, false otherwise
     */
    static boolean isFullyTainted(TaintData[] taintData) {
        // A non-null empty array counts as fully tainted, because it has no null entry.
        return taintData != null && containsOnlyTaintedData(taintData);
    }

    /**
     * Returns false if any of the taint data is not tainted, true otherwise
     */
    private static boolean containsOnlyTaintedData(TaintData[] taintDataArray) {
        for (TaintData taintData : taintDataArray) {
            if (taintData == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Determines if the string is not tainted.
     *
     * @return true if the string is null or not tainted, false otherwise.
     */
    public static boolean isNotTainted(String string) {
        if (!DEBUG_TAINTING) {
            return string == null || !TaintStore.IMPL.isTainted(string);
        } else {
            return TaintDebugger.traceIsNotTainted(string);
        }
    }

    public static boolean isNotTainted(StringBuilder string) {
        if (!DEBUG_TAINTING) {
            return string == null || !TaintStore.IMPL.isTainted(string);
        } else {
            return TaintDebugger.traceIsNotTainted(string);
        }
    }

    public static boolean isNotTainted(StringBuffer string) {
        if (!DEBUG_TAINTING) {
            return string == null || !TaintStore.IMPL.isTainted(string);
        } else {
            return TaintDebugger.traceIsNotTainted(string);
        }
    }

    // These methods return true only if neither argument is tainted.

    public static boolean isNotTainted(String first, StringBuilder second) {
        // The second argument is checked only when the first is untainted.
        if (isNotTainted(first)) {
            return isNotTainted(second);
        }
        return false;
    }

    public static boolean isNotTainted(String first, StringBuffer second) {
        if (isNotTainted(first)) {
            return isNotTainted(second);
        }
        return false;
    }

    public static boolean isNotTainted(StringBuilder first, StringBuffer second) {
        if (isNotTainted(first)) {
            return isNotTainted(second);
        }
        return false;
    }

    public static boolean isNotTainted(String first, String second) {
        if (isNotTainted(first)) {
            return isNotTainted(second);
        }
        return false;
    }

    public static boolean isNotTainted(StringBuilder first, StringBuilder second) {
        if (isNotTainted(first)) {
            return isNotTainted(second);
        }
        return false;
    }

    public static boolean isNotTainted(StringBuffer first, StringBuffer second) {
        if (isNotTainted(first)) {
            return isNotTainted(second);
        }
        return false;
    }

    private static TaintData[] checkTaintDataSize(TaintData[] data) {
        int max;
        // Oversized data is dropped as a whole, never truncated, and callers treat the null as "no
        // taint". With a max of 100, data of length 101 yields null. A max of zero or less
        // disables the check.
        if (data != null && data.length > (max = MAX_TAINTED_STRING_LENGTH)
                && max > 0) {
            return null;
        }
        return data;
    }


    //==========================================================================//
    //======================== HASHCODE TAINTING SUPPORT =======================//
    //==========================================================================//

    /**
     * This method checks the string to determine if it's already been
     * hashed.
     */
    static boolean isStringHashed(String string) {
        int hashCode = UnsafeUtils.getInt(string, StringUtils.STRING_HASH_OFFSET);
        // A non-zero hash field counts as hashed only for an untainted string. A tainted string
        // with a non-zero field reports false.
        if (hashCode != 0) {
            return !TaintStore.IMPL.isTainted(string);
        }
        // A zero hash field may mean the hash was not computed yet,
        // or that the string's real hashcode is 0
        return HashcodeHelper.computeHashCode(string) == 0;
    }

    /**
     * Clears taint data for the given string.
     *
     * @param string string to clear
     */
    public static void clearTaintData(String string) {
        if (string != null) {
            // Always passes true, so clearing is applied whatever CAN_TAINT_HASHED_STRINGS is.
            setTaintDataUnsafe(string, null, true);
        }
    }

    /**
     * Creates a copy of the given string, fully tainted with the given data
     *
     * @param string string to copy and taint
     * @return the new string
     */
    public static String newTaintedString(String string, TaintData data) {
        if (string != null) {
            // Taint always goes onto a fresh String instance, never onto the caller's string,
            // because new String always creates a new object.
            string = new String(string);
            if (data != null) {
                int length = string.length();
                int maxLength = MAX_TAINTED_STRING_LENGTH;
                // Applies the same size rule as checkTaintDataSize, but to the string length
                // before the array is allocated. An oversized string is returned as an untainted
                // copy.
                if (length <= maxLength || maxLength <= 0) {
                    TaintData[] dataArray = new TaintData[length];
                    Arrays.fill(dataArray, data);
                    setTaintDataUnsafe(string, dataArray, true);
                }
            }
        }
        return string;
    }

    /**
     * Taints a character array
     *
     * @param chars String to create and taint
     * @param data  taint data for the given string
     * @return a new string that allows taint analysis
     */
    public static String newTaintedString(char[] chars, TaintData[] data) {
        if (chars != null) {
            return newTaintedString(chars, 0, chars.length, data);
        } else {
            return null;
        }
    }

    /**
     * Taints a character array
     *
     * @param chars String to create and taint
     * @param data  taint data  for the given string
     * @return a new string that allows taint analysis
     */
    public static String newTaintedString(char[] chars, int off, int length, TaintData[] data) {
        String string = null;
        if (chars != null) {
            string = new String(chars, off, length);
            // The size check uses the data length, not the string length, and the data is attached
            // as given, without resizing to the string.
            data = checkTaintDataSize(data);
            if (data != null) {
                setTaintDataUnsafe(string, data, true);
            }
        }
        return string;
    }

    /**
     * Taints a byte array
     *
     * @param bytes String to create and taint
     * @param data  taint data for the given string
     * @return a new string that allows taint analysis
     */
    public static String newTaintedString(byte[] bytes, TaintData[] data) {
        if (bytes != null) {
            return newTaintedString(bytes, 0, bytes.length, data);
        } else {
            return null;
        }
    }

    /**
     * Taints a byte array
     *
     * @param bytes String to create and taint
     * @param data  taint data
     * @return a new string that allows taint analysis
     */
    public static String newTaintedString(byte[] bytes, int off, int length, TaintData[] data) {
        String string = null;
        if (bytes != null) {
            string = new String(bytes, off, length);
            // Only taints when the decoded string has exactly one char per byte. A multi-byte
            // decoding changes the length, and per-byte taint would then no longer line up with
            // chars. For example, 3 bytes decoding to 2 chars leave the string untainted.
            if(length == string.length()) {
                data = checkTaintDataSize(data);
                if (data != null) {
                    setTaintDataUnsafe(string, data, true);
                }
            }
        }
        return string;
    }

    /**
     * Taints a string
     *
     * @param string string to create and taint
     * @param data   taint data
     * @return a new string that allows taint analysis
     */
    public static String newTaintedString(String string, TaintData[] data) {
        if (string != null) {
            string = new String(string);
            data = checkTaintDataSize(data);
            if (data != null) {
                setTaintDataUnsafe(string, data, true);
            }
        }
        return string;
    }

    /**
     * Attaches taint data to the string without any checking.
     * Programmer must ensure that the string and data are valid
     *
     * @param string                the given string to attach taint data to
     * @param data                  taint data for the given string
     * @param canTaintHashedStrings whether hashed strings can be taint or not
     */
    private static void setTaintDataUnsafe(String string, TaintData[] data, boolean canTaintHashedStrings) {
        TaintStore.IMPL.setTaintData(string, data, canTaintHashedStrings);

        if (DEBUG_TAINTING) {
            TaintDebugger.traceUpdate(string, data);
        }
    }

    /**
     * Taints the given string with the given data.
     *
     * @param string string to taint
     * @param data   taint data for the given string
     */
    @Deprecated
    static void setTaintDataDeprecated(String string, TaintData[] data) {
        if (string != null) {
            boolean canTaintHashedStrings = CAN_TAINT_HASHED_STRINGS;
            // Taint is attached only if hashed strings may be tainted or this string is not hashed
            // yet. Otherwise the call has no effect.
            if (canTaintHashedStrings || !isStringHashed(string)) {
                data = checkTaintDataSize(data);
                // Oversized data has become null by this point and is still passed on, so an
                // oversized update replaces the existing taint with null.
                setTaintDataUnsafe(string, data, canTaintHashedStrings);
            }
        }
    }


    //==========================================================================//
    //============================ SET TAINT DATA ==============================//
    //==========================================================================//

    /**
     * Attaches taint data to an existing string
     *
     * @param string existing string that we attempt to taint
     * @param data   taint data for the given string
     */
    public static void setTaintData(StringBuilder string, TaintData[] data) {
        if (string != null) {
            data = checkTaintDataSize(data);
            // After the size check, oversized data is passed on as null.
            TaintStore.IMPL.setTaintData(string, data);

            if (DEBUG_TAINTING) {
                TaintDebugger.traceUpdate(string, data);
            }
        }
    }

    /**
     * Attaches taint data to an existing string
     *
     * @param string existing string that we attempt to taint
     * @param data   taint data for the given string
     */
    public static void setTaintData(StringBuffer string, TaintData[] data) {
        if (string != null) {
            data = checkTaintDataSize(data);
            TaintStore.IMPL.setTaintData(string, data);

            if (DEBUG_TAINTING) {
                TaintDebugger.traceUpdate(string, data);
            }
        }
    }

    /**
     * Retrieves the taint data of an existing string - use with
     * caution. The implementation owns the taint data and might
     * manipulate the taint data! Make a copy when necessary
     *
     * @param string existing string to get the taint data of
     */
    public static TaintData[] getTaintData(String string) {
        if (string != null) {
            // In debug mode the result comes from the debugger, not from the store.
            if (!DEBUG_TAINTING) {
                return TaintStore.IMPL.getTaintData(string);
            } else {
                return TaintDebugger.getOrCreateTaintDataForTesting(string);
            }
        }
        return null;
    }

    /**
     * Retrieves the taint data of an existing string - use with
     * caution. The implementation owns the taint data and might
     * manipulate the taint data! Make a copy when necessary
     *
     * @param string existing string to get the taint data of
     */
    public static TaintData[] getTaintData(StringBuilder string) {
        if (string != null) {
            if (!DEBUG_TAINTING) {
                return TaintStore.IMPL.getTaintData(string);
            } else {
                return TaintDebugger.getOrCreateTaintDataForTesting(string);
            }
        }
        return null;
    }

    /**
     * Retrieves the taint data of an existing string - use with
     * caution. The implementation owns the taint data and might
     * manipulate the taint data! Make a copy when necessary
     *
     * @param string existing string to get the taint data of
     */
    public static TaintData[] getTaintData(StringBuffer string) {
        if (string != null) {
            if (!DEBUG_TAINTING) {
                return TaintStore.IMPL.getTaintData(string);
            } else {
                return TaintDebugger.getOrCreateTaintDataForTesting(string);
            }
        }
        return null;
    }

    public static void setTainted(StringBuffer stringBuffer, int offset, int length, TaintData data) {
        int stringLen = stringBuffer.length();
        // An empty buffer is left unchanged. Out-of-range bounds are reported only through the
        // self-test hook, and execution then continues with the fill below.
        if (stringLen > 0) {
            if (offset + length > stringLen) {
                boundsFail();
            }

            TaintData[] prevData = getTaintData(stringBuffer);
            prevData = getPreviousTaintData(stringBuffer, offset, length, data, prevData);
            setTaintData(stringBuffer, prevData);

            if (DEBUG_TAINTING) {
                // prevData is never null here, because getPreviousTaintData always returns an
                // array.
                TaintDebugger.traceCopyOf(null, 0, prevData.length);
                TaintDebugger.traceUpdate(stringBuffer, prevData);
            }
        }
    }

    private static void boundsFail() {
        BuiltInSelfTest.TAINTING.failIfEnabled("illegal bounds for setTaint operation");
    }

    static TaintData[] getPreviousTaintData(CharSequence string, int offset, int length, TaintData data, TaintData[] prevData) {
        int stringLen = string.length();
        if (prevData != null) {
            // The comparison runs only in debug builds and only logs.
            if (IS_DEBUG) {
                checkTaintDataEquals(string, prevData, data, offset, offset + length);
            }

            // The existing data is too short for the range, so it grows to the full string length,
            // not just to offset + length. For example, existing length 5 on an 8-char string
            // becomes a new array of 8 whose first 5 entries are copied.
            if (prevData.length < offset + length) {
                // existing data is too short; grow it to the string's length
                TaintData[] newData = new TaintData[stringLen];
                System.arraycopy(prevData, 0, newData, 0, prevData.length);
                prevData = newData;
            }
        } else {
            prevData = new TaintData[stringLen];
        }

        // This fill runs whether or not the debug check above found a conflict, so the new taint
        // always overwrites the range.
        ArraysUtils.fill(prevData, offset, offset + length, data);
        return prevData;
    }

    /**
     * Warns about the first position where the new taint conflicts with existing taint already on the string.
     */
    private static void checkTaintDataEquals(CharSequence string, TaintData[] prevData, TaintData newData, int start, int endExclusive) {
        for (int i = start; i < endExclusive; ++i) {
            if (newData.equals(prevData[i])) {
                continue;
            }

            if (IS_DEBUG) VMLog.warn(LogCategory.TAINTING, "New taint (" + newData + ") conflicts with previous taint (" + prevData[i] + "), skipping new taint for string=" + string);
            // Stops at the first mismatch, so each call logs at most one warning.
            return;
        }
    }

    //==========================================================================//
    //======================= CHARACTER ARRAY TAINTING SUPPORT =================//
    //==========================================================================//

    /**
     * Retrieves the taint data of a char array - use this method ONLY if you are certain
     * what you are doing and you are using the values of the taint data array. It is
     * extremely dangerous to manually set the values of the taint data array!
     *
     * @param chars existing char array to get the taint data of
     */
    public static TaintData[] getTaintData(char[] chars) {
        if (chars != null) {
            return TaintStore.IMPL.getTaintData(chars);
        } else {
            return null;
        }
    }

    /**
     * Attaches taint data to a char array - use this method ONLY if you are certain
     * what you are doing! Data exceeding the maximum taint length is ignored and
     * data of a different length is resized to the array's length.
     *
     * @param chars existing char array that we attempt to set taint data for
     * @param data  taint data for the given char array
     */
    public static void setTaintData(char[] chars, TaintData[] data) {
        if (chars != null) {
            data = checkTaintDataSize(data);
            if (data != null) {
                // Data of a different length is copied into an array of the char array's length
                // before it is attached.
                if (chars.length != data.length) {
                    data = ArraysUtils.copyOf(data, chars.length);
                }
                TaintStore.IMPL.setTaintData(chars, data);
            }
        }
    }

    /**
     * Same method as #setTaintData(char[], TaintData[]) however we specify the data should
     * be attached to the given array "snapshot" (chars at the time the array was copied)
     *
     * @param chars    existing char array that we attempt to set taint data for
     * @param data     taint data for the given char array
     * @param snapshot contents of the array at time of copying
     */
    public static void setTaintData(char[] chars, TaintData[] data, char[] snapshot) {
        if (chars != null) {
            data = checkTaintDataSize(data);
            if (data != null) {
                if (chars.length != data.length) {
                    data = ArraysUtils.copyOf(data, chars.length);
                }
                TaintStore.IMPL.setTaintData(chars, data, snapshot);
            }
        }
    }

    /**
     * Determines if the char array is tainted.
     *
     * @return true if array is tainted.
     */
    public static boolean isTainted(char[] chars) {
        if (chars != null) {
            return TaintStore.IMPL.isTainted(chars);
        } else {
            return false;
        }
    }

    /**
     * Returns true if the char array is null or not tainted
     */
    public static boolean isNotTainted(char[] chars) {
        return !isTainted(chars);
    }

    public static String toTaintedString(char[] chars) {
        if (chars != null) {
            return toTaintedString(chars, 0, chars.length);
        } else {
            return null;
        }
    }

    public static String toTaintedString(char[] chars, int off, int length) {
        if (chars == null) {
            return null;
        }

        TaintData[] data = getTaintData(chars);
        if (data != null) {
            // Taint is sliced only when off lies inside the taint array and length is positive.
            // Otherwise the new string is untainted, so a zero-length request yields no taint.
            if (off >= 0 && off < data.length && length > 0) {
                data = ArraysUtils.copyOfRange(data, off, off + length);
            } else {
                data = null;
            }
        }
        return newTaintedString(chars, off, length, data);
    }

    //==========================================================================//
    //======================== BYTE ARRAY TAINTING SUPPORT =====================//
    //==========================================================================//

    /**
     * Retrieves the taint data of a byte array - use this method ONLY if you are certain
     * what you are doing and you are using the values of the taint data array. It is
     * extremely dangerous to manually set the values of the taint data array!
     *
     * @param bytes existing byte array to get the taint data of
     */
    public static TaintData[] getTaintData(byte[] bytes) {
        if (bytes != null) {
            return TaintStore.IMPL.getTaintData(bytes);
        } else {
            return null;
        }
    }

    /**
     * Attaches taint data to a byte array - use this method ONLY if you are certain
     * what you are doing! Data exceeding the maximum taint length is ignored and
     * data of a different length is resized to the array's length.
     *
     * @param bytes existing byte array that we attempt to set taint data for
     * @param data  taint data for the given byte array
     */
    public static void setTaintData(byte[] bytes, TaintData[] data) {
        if (bytes != null) {
            data = checkTaintDataSize(data);
            if (data != null) {
                if (bytes.length != data.length) {
                    data = ArraysUtils.copyOf(data, bytes.length);
                }
                TaintStore.IMPL.setTaintData(bytes, data);
            }
        }
    }

    /**
     * Same method as #setTaintData(byte[], TaintData[]) however we specify the data should
     * be attached to the given array "snapshot" (bytes at the time the array was copied)
     *
     * @param bytes    existing byte array (may be different than the contents of snapshot)
     * @param data     taint data for the given byte array
     * @param snapshot contents of the array at time of copying
     */
    public static void setTaintData(byte[] bytes, TaintData[] data, byte[] snapshot) {
        if (bytes != null) {
            data = checkTaintDataSize(data);
            if (data != null) {
                if (bytes.length != data.length) {
                    data = ArraysUtils.copyOf(data, bytes.length);
                }
                TaintStore.IMPL.setTaintData(bytes, data, snapshot);
            }
        }
    }

    /**
     * Determines if the byte array is tainted.
     *
     * @return true if array is tainted.
     */
    public static boolean isTainted(byte[] bytes) {
        if (bytes != null) {
            return TaintStore.IMPL.isTainted(bytes);
        } else {
            return false;
        }
    }

    /**
     * Returns true if the byte array is null or not tainted
     */
    public static boolean isNotTainted(byte[] bytes) {
        return !isTainted(bytes);
    }

    public static String toTaintedString(byte[] bytes) {
        if (bytes != null) {
            return toTaintedString(bytes, 0, bytes.length);
        } else {
            return null;
        }
    }

    public static String toTaintedString(byte[] bytes, int off, int length) {
        TaintData[] data = null;
        if (bytes != null) {
            data = getTaintData(bytes);
            if (data != null) {
                // Unlike the char[] variant, a length of zero is accepted here and produces an
                // empty taint slice.
                if (off >= 0 && off < data.length && length >= 0) {
                    data = ArraysUtils.copyOfRange(data, off, off + length);
                } else {
                    data = null;
                }
            }
        }
        // Even sliced taint is dropped if the bytes do not decode to one char each.
        return newTaintedString(bytes, off, length, data);
    }

}
