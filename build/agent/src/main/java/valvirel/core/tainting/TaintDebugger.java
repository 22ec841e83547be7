/*
 * Supports debugging and built-in self-tests of taint tracking on String, StringBuilder and
 * StringBuffer. It can trace taint updates to a file or to standard output, count hit/miss lookups
 * per text type, compare host and tainted texts, and create test taint data. The static
 * initializer reads the self-test switches and the trace flag's commands, then calls resetState to
 * build the counters. Most entry points wrap their work in startTracing/stopTracing, a per-thread
 * flag that makes calls nested inside that work return early or skip creation. Trace text is built
 * in a reused per-thread StringBuilder and written by writeTrace under a lock on the target
 * stream.
 */
package valvirel.core.tainting;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLongArray;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.Flag;
import valvirel.core.recompiler.JREInfo;

@SuppressWarnings({"UtilityClass", "ClassWithTooManyMethods", "ConstantConditions"})
public final class TaintDebugger
{
    // Separates the sections of an UPDATED trace entry; falls back to "\n" when the property is
    // unset.
    private static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n");
    // SimpleDateFormat is not thread-safe, so traceUpdate formats timestamps while holding a lock
    // on this instance.
    private static final DateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS");
    // Flag name with its prefix removed; used as the topic for warnings and debug messages about
    // tracing.
    private static final String TRACE_MEMORY_TAINTING_FLAG =
            Flag.removeObnonexPrefix("oceanic.TraceMemoryTainting");
    private static final String BUILT_IN_SELF_TEST_FLAG = Flag.removeObnonexPrefix("oceanic.BuiltInSelfTest");
    // Initial capacity of each thread's trace builder; the builder grows past it as needed.
    private static final int MIN_TRACE_BUFFER_LENGTH = 1024;
    // Set only by configure when a "file=" command opens its file; while null, writeTrace prints
    // to System.out instead. FlushBufferHook flushes it at shutdown.
    private static PrintStream TRACE_FILE;
    // Substrings collected from "?" commands; traceUpdate prints a stack trace when an updated
    // text contains one of them. Stays null when no such command is given.
    private static String[] TRACE_SEARCH_COMMANDS;

    // True only when initTracing accepted at least one trace command.
    public static final boolean TRACE_TAINTING;
    public static final boolean TEST_TAINTING;
    private static final boolean TEST_TAINTDATA;
    // True when tracing or either self-test is on; read through isDebuggingEnabled.
    private static final boolean DEBUG_TAINTING;
    // Cached host check, read by createTestTaintDataForString.
    private static final boolean IS_IBM = JREInfo.getHostInfo().isIBM();

    // Two arrays, indexed by DebugCounter ordinal, each holding one count per DataType ordinal.
    // Stays null unless TRACE_TAINTING, because resetState only rebuilds it then.
    private static AtomicLongArray[] debugCounters;
    // Holds Boolean.TRUE while the thread is inside a guarded call and is removed afterwards, so
    // the identity checks against Boolean.TRUE are enough.
    private static final ThreadLocal<Boolean> IS_CURRENT_THREAD_TRACING = new ThreadLocal<>();
    // One builder per thread, cleared and reused by acquireTraceBuilder to avoid allocating per
    // trace entry.
    private static final ThreadLocal<StringBuilder> TRACE_BUFFERS = new ThreadLocal<>();

    // The order matters: DEBUG_TAINTING needs all three switches assigned first. resetState runs
    // last because it reads TRACE_TAINTING and the thread-local fields initialised above.
    static
    {
        TEST_TAINTDATA = BuiltInSelfTest.TAINTDATA.isEnabled();
        TEST_TAINTING = BuiltInSelfTest.TAINTING.isEnabled();
        if (TEST_TAINTING && JREInfo.getHostInfo().isJava9Plus())
        {
            ConsoleLogger.debug(
                    BUILT_IN_SELF_TEST_FLAG,
                    "When testing TAINTING use '-XX:-CompactStrings' flag to test UTF16 tainting");
        }
        TRACE_TAINTING = initTracing();
        DEBUG_TAINTING = TRACE_TAINTING || TEST_TAINTING || TEST_TAINTDATA;

        resetState();
    }

    // Only acts when tracing is on. The flag set by startTracing here is still set during the
    // three calls, so each call's own startTracing returns false and the call returns false at its
    // first check.
    static void warmupTracing()
    {
        final boolean started = startTracing();
        try
        {
            if (TRACE_TAINTING)
            {
                traceIsTainted(new String());
                traceIsTainted(new StringBuilder());
                traceIsTainted(new StringBuffer());
            }
        }
        finally
        {
            stopTracing(started);
        }
    }

    static boolean isDebuggingEnabled() { return DEBUG_TAINTING; }

    private static boolean initTracing()
    {
        // An absent flag yields an empty array, leaving tracing off.
        final String[] commands = Flag.getArrayValue("oceanic.TraceMemoryTainting");
        if (commands.length > 0)
        {
            final boolean enabled = configure(commands);
            if (enabled)
            {
                // Tracing and the TAINTDATA self-test are not meant to run together, so enabling
                // tracing reports a self-test failure if that test is on.
                BuiltInSelfTest.TAINTDATA.failIfEnabled("oceanic.TraceMemoryTainting should not be enabled.");
                ConsoleLogger.warning(TRACE_MEMORY_TAINTING_FLAG,
                                      "memory tracing enabled for command=" + Arrays.toString(commands));
                return true;
            }
        }
        return false;
    }

    // Accepts three command forms and ignores any others: "file=<path>" opens a trace file, "true"
    // (any case) traces to standard output, and "?<text>" adds a search substring. For example,
    // ["true", "?abc"] enables tracing with the search list {"abc"}. A file that cannot be created
    // only logs a warning, and that command alone does not enable tracing.
    private static boolean configure(String[] cmds)
    {
        boolean tracingEnabled = false;
        ArrayList<String> searchCommands = null;
        for (String cmd : cmds)
        {
            if (cmd.startsWith("file="))
            {
                final String file = cmd.substring("file=".length(), cmd.length());
                try
                {
                    // When several "file=" commands are given, each successful one replaces
                    // TRACE_FILE and registers one more flush hook.
                    TRACE_FILE =
                            new PrintStream(new BufferedOutputStream(new FileOutputStream(file)));
                    // The stream is buffered, so without this hook trace lines still in the buffer
                    // at exit would be lost.
                    Runtime.getRuntime().addShutdownHook(new Thread(new FlushBufferHook()));
                    tracingEnabled = true;
                }
                catch (final FileNotFoundException failed)
                {
                    ConsoleLogger.warning(TRACE_MEMORY_TAINTING_FLAG, "error creating file '" + file + "'");
                }
            }
            else if (cmd.equalsIgnoreCase("true"))
            {
                tracingEnabled = true;
            }
            else if (cmd.startsWith("?"))
            {
                tracingEnabled = true;
                if (searchCommands == null)
                {
                    searchCommands = new ArrayList<>();
                }
                searchCommands.add(cmd.substring(1, cmd.length()));
            }
        }

        if (searchCommands != null)
        {
            TRACE_SEARCH_COMMANDS = searchCommands.toArray(new String[searchCommands.size()]);
        }

        return tracingEnabled;
    }

    // Shutdown hook body that flushes the trace file if one was opened.
    static final class FlushBufferHook implements Runnable
    {
        @Override
        public void run()
        {
            if (TRACE_FILE != null)
            {
                TRACE_FILE.flush();
            }
        }
    }

    // Guards the equality helpers: reports a TAINTING self-test failure when that test is off.
    private static void checkTestingIsEnabled()
    {
        if (!TEST_TAINTING)
        {
            BuiltInSelfTest.TAINTING.fail("This must not be called when BIST.TAINTING is not enabled");
        }
    }

    // Marks the current thread as tracing; returns false if it already was, so nested calls are skipped.
    private static boolean startTracing()
    {
        // ThreadLocal.get returns null on a thread that never set the flag, which counts as not
        // tracing.
        final Boolean isTracing = IS_CURRENT_THREAD_TRACING.get();
        if (isTracing == Boolean.TRUE)
        {
            return false;
        }

        IS_CURRENT_THREAD_TRACING.set(Boolean.TRUE);
        return true;
    }

    // Only the call that set the flag (started == true) clears it, so nested calls leave the outer
    // guard in place. If the flag is missing when it should be set, the flag is set again so the
    // failure report runs guarded, and the process is then halted with status 1. Runtime.halt
    // skips shutdown hooks, so the trace file is not flushed on this path.
    private static void stopTracing(boolean started)
    {
        if (started)
        {
            final Boolean isTracing = IS_CURRENT_THREAD_TRACING.get();
            if (isTracing == Boolean.TRUE)
            {
                IS_CURRENT_THREAD_TRACING.remove();
            }
            else
            {
                startTracing();
                BuiltInSelfTest.TAINTING.fail("unpaired start/stop for tracing");
                Runtime.getRuntime().halt(1);
            }
        }
    }

    private static boolean isCurrentThreadTracing()
    {
        final Boolean isTracing = IS_CURRENT_THREAD_TRACING.get();
        return isTracing == Boolean.TRUE;
    }

    // Also returns true when called nested inside a guarded call, because traceIsTainted returns
    // false there.
    static boolean traceIsNotTainted(CharSequence text) { return !traceIsTainted(text); }

    // Returns false when nested inside a guarded call or when text is null. With tracing off it
    // only looks up existing taint data. With tracing on it may create test data when the
    // TAINTDATA self-test is on, and it counts the lookup as a HIT or a MISS for the text's
    // DataType.
    static boolean traceIsTainted(CharSequence text)
    {
        final boolean started = startTracing();
        if (!started)
        {
            return false;
        }

        try
        {
            if (text == null)
            {
                return false;
            }

            if (!TRACE_TAINTING)
            {
                return getTaintDataUnknown(text) != null;
            }

            // Creation is allowed here because this thread's flag was set above.
            final TaintData[] taintData = getTaintDataForTesting(text, TEST_TAINTDATA);
            updateIsTaintedStats(DataType.getType(text), taintData);

            return taintData != null;
        }
        finally
        {
            stopTracing(started);
        }
    }

    // Compares char by char via charAt, so texts of different CharSequence types can be compared.
    // Two nulls pass. One null or different lengths fail. For example, "abc" against "abd" fails
    // at index 2, and "ab" against "abc" fails on length before the loop runs.
    private static void testEqualsCommon(CharSequence untainted, CharSequence tainted)
    {
        checkTestingIsEnabled();

        if (untainted == null && tainted == null)
        {
            return;
        }

        // Short-circuit evaluation ensures length() is reached only when both arguments are
        // non-null, since the both-null case has already returned.
        if (untainted == null && tainted != null || untainted != null && tainted == null ||
            (untainted.length() != tainted.length()))
        {
            failedTestEquals(untainted, tainted);
            return;
        }

        for (int i = 0; i < untainted.length(); i++)
        {
            if (untainted.charAt(i) != tainted.charAt(i))
            {
                failedTestEquals(untainted, tainted);
                return;
            }
        }
    }

    // Checks that newValue is at least as long as oldValue and starts with all of oldValue's
    // chars. It also checks that the last two chars of each array, each read from that array's own
    // end, are equal. For old length 5 and new length 8, old[3] and old[4] are compared with
    // new[6] and new[7].
    static void testExpansion(char[] oldValue, char[] newValue)
    {
        final boolean started = startTracing();
        try
        {
            if (oldValue.length > newValue.length)
            {
                BuiltInSelfTest.TAINTING.fail("invalid length for oldValue[]/newValue[]");
            }

            for (int i = 0; i < oldValue.length; i++)
            {
                if (oldValue[i] != newValue[i])
                {
                    BuiltInSelfTest.TAINTING.fail("newValue[] does not equal oldValue[]");
                }
            }

            if (oldValue.length >= 2)
            {
                if (oldValue[oldValue.length - 2] != newValue[newValue.length - 2] ||
                    oldValue[oldValue.length - 1] != newValue[newValue.length - 1])
                {
                    BuiltInSelfTest.TAINTING.fail("invalid taint pointer for oldValue[]/newValue[]");
                }
            }
        } finally
        {
            stopTracing(started);
        }
    }

    // Byte version of the char check, but the trailing comparison covers the last four elements.
    // For old length 6 and new length 10, old[2..5] are compared with new[6..9]. Arrays shorter
    // than four skip that part.
    static void testExpansion(byte[] oldValue, byte[] newValue)
    {
        final boolean started = startTracing();
        try
        {
            if (oldValue.length > newValue.length)
            {
                BuiltInSelfTest.TAINTING.fail("invalid length for oldValue[]/newValue[]");
            }

            for (int i = 0; i < oldValue.length; i++)
            {
                if (oldValue[i] != newValue[i])
                {
                    BuiltInSelfTest.TAINTING.fail("newValue[] does not equal oldValue[]");
                }
            }

            if (oldValue.length >= 4)
            {
                if (oldValue[oldValue.length - 4] != newValue[newValue.length - 4] ||
                    oldValue[oldValue.length - 3] != newValue[newValue.length - 3] ||
                    oldValue[oldValue.length - 2] != newValue[newValue.length - 2] ||
                    oldValue[oldValue.length - 1] != newValue[newValue.length - 1])
                {
                    BuiltInSelfTest.TAINTING.fail("invalid taint pointer for oldValue[]/newValue[]");
                }
            }
        } finally
        {
            stopTracing(started);
        }
    }

    // Builds the failure message in memory, printing the tainted text first and then the untainted
    // one, and passes it to the TAINTING self-test.
    private static void failedTestEquals(CharSequence untainted, CharSequence tainted)
    {
        final ByteArrayOutputStream bout = new ByteArrayOutputStream();
        final PrintStream ps = new PrintStream(bout);
        ps.print("CharSequence '");
        printManually(ps, tainted);
        ps.print("' does not equal CharSequence '");
        printManually(ps, untainted);
        ps.print("'");
        ps.println();
        ps.flush();
        BuiltInSelfTest.TAINTING.fail(new String(bout.toByteArray()));
    }

    // Writes "null" for a null value; otherwise prints each char obtained through charAt.
    private static void printManually(PrintStream ps, CharSequence value)
    {
        if (value == null)
        {
            ps.print("null");
            return;
        }

        for (int i = 0; i < value.length(); i++)
        {
            ps.print(value.charAt(i));
        }
    }

    // Reports the throwable to the TAINTING self-test and returns an AssertionError that the
    // caller can throw.
    public static AssertionError testFailed(Throwable failed)
    {
        final boolean started = startTracing();
        try
        {
            BuiltInSelfTest.TAINTING.fail(failed);
            return new AssertionError("test failed");
        } finally
        {
            stopTracing(started);
        }
    }

    // Unlike the Throwable overload, this one throws the AssertionError itself after reporting, so
    // no value is ever returned.
    public static AssertionError testFailed(String message)
    {
        final boolean started = startTracing();
        try
        {
            BuiltInSelfTest.TAINTING.fail(message);
            throw new AssertionError("test failed");
        } finally
        {
            stopTracing(started);
        }
    }

    // Like the other type-specific overloads below, this delegates to testEqualsCommon inside the
    // tracing guard, so calls nested in the comparison run unguarded-free.
    public static void testEquals(String hostString, String taintedString)
    {
        final boolean started = startTracing();
        try
        {
            testEqualsCommon(hostString, taintedString);
        } finally
        {
            stopTracing(started);
        }
    }

    public static void testEquals(CharSequence hostSequence, CharSequence taintedSequence)
    {
        final boolean started = startTracing();
        try
        {
            testEqualsCommon(hostSequence, taintedSequence);
        } finally
        {
            stopTracing(started);
        }
    }

    // A length mismatch is reported with the two lengths as text, for example "3" against "2". The
    // element-by-element comparison then still runs over hostStrings' length.
    public static void testEquals(String[] hostStrings, String[] taintedStrings)
    {
        final boolean started = startTracing();
        try
        {
            checkTestingIsEnabled();
            if (hostStrings == null && taintedStrings == null)
            {
                return;
            }

            if (hostStrings.length != taintedStrings.length)
            {
                failedTestEquals(Integer.toString(hostStrings.length), Integer.toString(taintedStrings.length));
            }

            for (int i = 0; i < hostStrings.length; i++)
            {
                testEqualsCommon(hostStrings[i], taintedStrings[i]);
            }
        } finally
        {
            stopTracing(started);
        }
    }

    public static void testEquals(StringBuffer hostBuffer, StringBuffer taintedBuffer)
    {
        final boolean started = startTracing();
        try
        {
            testEqualsCommon(hostBuffer, taintedBuffer);
        } finally
        {
            stopTracing(started);
        }
    }

    public static void testEquals(StringBuilder hostBuilder, StringBuilder taintedBuilder)
    {
        final boolean started = startTracing();
        try
        {
            testEqualsCommon(hostBuilder, taintedBuilder);
        } finally
        {
            stopTracing(started);
        }
    }

    public static void testEquals(StringBuffer hostBuffer, String taintedString)
    {
        final boolean started = startTracing();
        try
        {
            testEqualsCommon(hostBuffer, taintedString);
        } finally
        {
            stopTracing(started);
        }
    }

    public static void testEquals(StringBuilder hostBuilder, String taintedString)
    {
        final boolean started = startTracing();
        try
        {
            testEqualsCommon(hostBuilder, taintedString);
        } finally
        {
            stopTracing(started);
        }
    }

    // Selects which counter array an isTainted lookup increments: HIT when taint data was found,
    // MISS otherwise.
    private enum DebugCounter
    {
        HIT,
        MISS,
    }

    // Does nothing unless tracing is on. File output gets the bare line, while standard output
    // gets a fixed prefix. The lock on the stream keeps one entry from interleaving with another
    // thread's.
    private static void writeTrace(String string)
    {
        if (TRACE_TAINTING)
        {
            if (TRACE_FILE != null)
            {
                synchronized (TRACE_FILE)
                {
                    TRACE_FILE.println(string);
                }
            }
            else
            {
                synchronized (System.out)
                {
                    System.out.print("Oceanic debug (TraceMemoryTainting): ");
                    System.out.println(string);
                }
            }
        }
    }

    // Drops the counters and rebuilds them only when tracing is on. With tracing off,
    // debugCounters stays null.
    static final void resetState()
    {
        final boolean started = startTracing();
        try
        {
            debugCounters = null;
            if (TRACE_TAINTING)
            {
                initCounters();
            }
        } finally
        {
            stopTracing(started);
        }
    }

    // Synchronized on the class, so rebuilds do not overlap. The "Re-Initialised" message appears
    // only when an array already existed, which is the resetCounters path, since resetState nulls
    // the field first.
    private static synchronized void initCounters()
    {
        final boolean reinit = debugCounters != null;
        debugCounters = new AtomicLongArray[DebugCounter.values().length];
        final int stringTypeLength = DataType.values().length;
        debugCounters[DebugCounter.HIT.ordinal()] = new AtomicLongArray(stringTypeLength);
        debugCounters[DebugCounter.MISS.ordinal()] = new AtomicLongArray(stringTypeLength);

        if (reinit)
        {
            ConsoleLogger.debug(TRACE_MEMORY_TAINTING_FLAG, "Re-Initialised Memory-Tainting profiling counters");
        }
        else
        {
            ConsoleLogger.debug(TRACE_MEMORY_TAINTING_FLAG, "Initialised Memory-Tainting profiling counters");
        }
    }

    // Replaces the counters only if the caller's array is still the current one. A thread that
    // lost the race gets the array that another thread already installed, so one overflow causes
    // one rebuild.
    private static synchronized AtomicLongArray resetCounters(final AtomicLongArray prevCounter,
                                                             final DebugCounter debugCounter)
    {
        AtomicLongArray newCounter = debugCounters[debugCounter.ordinal()];
        if (newCounter == prevCounter)
        {
            initCounters();
            newCounter = debugCounters[debugCounter.ordinal()];
        }
        return newCounter;
    }

    private static void updateIsTaintedStats(DataType type, TaintData[] data)
    {
        // Data present means a HIT, absent means a MISS; the slot is the DataType ordinal.
        final DebugCounter debugCounter = data != null ? DebugCounter.HIT : DebugCounter.MISS;
        AtomicLongArray counter = debugCounters[debugCounter.ordinal()];

        if (counter != null)
        {
            // an overflowed counter is replaced by a fresh set of counters
            for (long current = counter.incrementAndGet(type.ordinal()); current < 0;
                 current = counter.incrementAndGet(type.ordinal()))
            {
                // incrementAndGet wraps from Long.MAX_VALUE to Long.MIN_VALUE, giving a negative
                // result. The increment is then retried on the fresh array, which starts at zero,
                // so the loop ends with a count of 1.
                counter = resetCounters(counter, debugCounter);
            }
        }
    }

    // Returns this thread's builder emptied. Its contents are valid only until the next acquire on
    // the same thread, so callers turn it into a String before calling writeTrace.
    private static StringBuilder acquireTraceBuilder()
    {
        StringBuilder buffer = TRACE_BUFFERS.get();
        if (buffer == null)
        {
            buffer = new StringBuilder(MIN_TRACE_BUFFER_LENGTH);
            TRACE_BUFFERS.set(buffer);
        }
        buffer.setLength(0);
        return buffer;
    }

    // Traces an array copy or allocation. With copyFrom of length 10, offset 4 and length 8, the
    // end 12 is clipped to 10, giving "COPIED TaintData[] (from=4-10 to=0-8)". A null copyFrom
    // gives "NEW TaintData[] (length=8)".
    static void traceCopyOf(TaintData[] copyFrom, int copyFromOffset, int copyFromLength)
    {
        final boolean started = startTracing();
        try
        {
            if (!TRACE_TAINTING)
            {
                return;
            }

            final StringBuilder buffer = acquireTraceBuilder();
            if (copyFrom != null)
            {
                buffer.append("COPIED TaintData[] (from=").append(copyFromOffset);
                int copyFromEnd = copyFromOffset + copyFromLength;
                if (copyFrom.length < copyFromEnd)
                {
                    copyFromEnd = copyFrom.length;
                }
                buffer.append('-').append(copyFromEnd).append(" to=0-");
            }
            else
            {
                buffer.append("NEW TaintData[] (length=");
            }

            buffer.append(copyFromLength).append(')');
            writeTrace(buffer.toString());
        } finally
        {
            stopTracing(started);
        }
    }

    // Looks up existing taint data without creating test data, then traces it.
    public static void traceUpdate(CharSequence text)
    {
        final boolean started = startTracing();
        try
        {
            final TaintData[] data = getTaintDataUnknown(text);
            traceUpdate(text, data);
        } finally
        {
            stopTracing(started);
        }
    }

    // Skips untraced, untainted or empty inputs. Otherwise it writes one entry: a timestamp, the
    // text, a marker line, a stats line, and one line per run of identical taint data. It then
    // prints a stack trace if the text contains a search substring.
    public static void traceUpdate(CharSequence taintedString, TaintData[] taintData)
    {
        final boolean started = startTracing();
        try
        {
            if (!TRACE_TAINTING || taintData == null)
            {
                return;
            }

            final int stringLength = taintedString.length();
            final int taintLength = taintData.length;
            if (stringLength == 0 || taintLength == 0)
            {
                return;
            }

            final StringBuilder buffer = acquireTraceBuilder();
            synchronized (TIMESTAMP_FORMAT)
            {
                buffer.append(TIMESTAMP_FORMAT.format(new Date())).append('\n');
            }
            buffer.append("UPDATED \"").append(taintedString).append('"');
            buffer.append(LINE_SEPARATOR);
            // A padding of 9 equals the length of the prefix UPDATED plus a space and a quote, so
            // each marker sits under its char in the line above.
            appendCharInfo(taintedString, taintData, 9, buffer);
            buffer.append(LINE_SEPARATOR);
            appendCharStatsImpl(taintedString, 9, buffer, taintData);
            buffer.append(LINE_SEPARATOR);
            int sourceIndex = 0;
            // appendCharSources returns the index after the run it wrote, or -1 after the last
            // run, so this loop emits one line per run.
            do
            {
                sourceIndex = appendCharSources(sourceIndex, taintedString, taintData, 9, buffer);
                buffer.append(LINE_SEPARATOR);
            } while (sourceIndex >= 0);
            writeTrace(buffer.toString());

            if (TRACE_SEARCH_COMMANDS != null)
            {
                final String asString = taintedString.toString();
                for (String cmd : TRACE_SEARCH_COMMANDS)
                {
                    if (asString.contains(cmd))
                    {
                        // Throwable.printStackTrace prints toString ("TRACE") followed by the
                        // frames of this call. Only the first matching command is reported.
                        new TraceCommand(cmd).printStackTrace(TRACE_FILE != null ? TRACE_FILE : System.out);
                        break;
                    }
                }
            }
        } finally
        {
            stopTracing(started);
        }
    }

    // Looks up existing data without creating any. Texts without taint data get an "Untaintable
    // String type=" line naming their class.
    public static void appendCharInfo(CharSequence string, int paddingBefore, StringBuilder bufferToUse)
    {
        final boolean started = startTracing();
        try
        {
            final TaintData[] taintData = getTaintDataUnknown(string);
            if (taintData == null)
            {
                appendPadding(paddingBefore, bufferToUse);
                bufferToUse.append("Untaintable String type=" + string.getClass().getName());
                return;
            }

            appendCharInfo(string, taintData, paddingBefore, bufferToUse);
        } finally
        {
            stopTracing(started);
        }
    }

    private static void appendPadding(int paddingCount, StringBuilder buffer)
    {
        for (int i = 0; i < paddingCount; i++)
        {
            buffer.append(' ');
        }
    }

    // Appends one marker per char: '^' for a non-null entry, '-' for a null entry, '_' past the
    // end of the array. Chars equal to 0 get no marker, shifting later markers left. For example,
    // "abc" with data [td, null] gives "^-_".
    private static void appendCharInfo(CharSequence string, TaintData[] taintData, int paddingBefore,
                                       StringBuilder buffer)
    {
        final int length = string.length();

        buffer.ensureCapacity(length + paddingBefore);
        appendPadding(paddingBefore, buffer);

        char taintChar;
        final int taintLength = taintData != null ? taintData.length : 0;
        for (int i = 0; i < length; i++)
        {
            if (string.charAt(i) == 0)
            {
                continue;
            }

            taintChar = '_';
            if (i < taintLength)
            {
                taintChar = '-';
                final TaintData td = taintData[i];
                if (td != null)
                {
                    taintChar = '^';
                }
            }
            buffer.append(taintChar);
        }
    }

    // Stats for any text, using existing taint data only.
    public static void appendGenericCharStats(CharSequence string, int paddingBefore,
                                              StringBuilder bufferToUse)
    {
        final boolean started = startTracing();
        try
        {
            appendCharStatsImpl(string, paddingBefore, bufferToUse, getTaintDataForTesting(string, false));
        } finally
        {
            stopTracing(started);
        }
    }

    // Writes "STATS:\t<type>, capacity: <n>[/<taint length>], traces hit/miss: <h>/<m>". The
    // capacity is the text length unless the text is a StringBuffer or StringBuilder, which report
    // their buffer capacity. An unrecognised type prints null and "unsupported" for the counters.
    private static void appendCharStatsImpl(CharSequence string, int paddingBefore, StringBuilder bufferToUse,
                                            TaintData[] taintData)
    {
        appendPadding(paddingBefore, bufferToUse);

        final int length = string.length();
        bufferToUse.append("STATS:\t");
        int capacity = length;
        final DataType dataType = DataType.getType(string);
        if (dataType != null)
        {
            switch (dataType)
            {
                case STRINGBUFFER:
                    capacity = ((StringBuffer) string).capacity();
                    break;
                case STRINGBUILDER:
                    capacity = ((StringBuilder) string).capacity();
                    break;
            }
        }
        bufferToUse.append(dataType).append(", capacity: ").append(capacity);
        if (taintData != null)
        {
            bufferToUse.append('/').append(taintData.length);
        }

        bufferToUse.append(", traces hit/miss: ");
        if (dataType != null)
        {
            bufferToUse.append(debugCounters[DebugCounter.HIT.ordinal()].get(dataType.ordinal()));
            bufferToUse.append('/');
            bufferToUse.append(debugCounters[DebugCounter.MISS.ordinal()].get(dataType.ordinal()));
        }
        else
        {
            bufferToUse.append("unsupported");
        }
    }

    // Returns the start index for the next call, or -1 when no run remains or the text has no
    // taint data.
    public static int appendCharSources(int startIndex, CharSequence string, int paddingBefore,
                                        StringBuilder bufferToUse)
    {
        final boolean started = startTracing();
        try
        {
            final TaintData[] taintData = getTaintDataUnknown(string);
            if (taintData == null)
            {
                final Class stringClass = string.getClass();
                appendPadding(paddingBefore, bufferToUse);
                bufferToUse.append("Untaintable String type=" + stringClass.getName());
                return -1;
            }

            return appendCharSources(startIndex, string, taintData, paddingBefore, bufferToUse);
        } finally
        {
            stopTracing(started);
        }
    }

    // Never creates test data.
    private static TaintData[] getTaintDataUnknown(CharSequence string)
    {
        return getTaintDataForTesting(string, false);
    }

    // Finds the first run of the same TaintData reference at or after startOffset, skipping null
    // entries. It writes that run and returns the index just after it. For [null, A, A, B] from 0,
    // it writes "1-2" and returns 3. From 3, it writes "3-3" and returns -1. The runs cover the
    // whole array, which for builders may extend past the text length up to the capacity.
    private static int appendCharSources(int startOffset, CharSequence string, TaintData[] taintData,
                                         int paddingBefore, StringBuilder buffer)
    {
        if (taintData == null)
        {
            return -1;
        }

        int startIndex = 0;
        TaintData lastData = null;
        for (int i = startOffset; i < taintData.length; i++)
        {
            final TaintData nextData = taintData[i];
            if (nextData == lastData)
            {
                continue;
            }

            if (lastData != null)
            {
                appendCharSource(buffer, startIndex, i - 1, lastData, paddingBefore);
                return i;
            }

            startIndex = i;
            lastData = nextData;
        }

        if (lastData != null)
        {
            appendCharSource(buffer, startIndex, taintData.length - 1, lastData, paddingBefore);
        }
        return -1;
    }

    // Writes one "start-end \t source" line with inclusive bounds.
    private static void appendCharSource(StringBuilder buffer, int startIndex, int endIndex,
                                         TaintData taintData, int paddingBefore)
    {
        appendPadding(paddingBefore, buffer);
        buffer.append(startIndex).append('-').append(endIndex);
        buffer.append(" \t").append(taintData.toString());
    }

    // Matches exact classes only. Texts of any other class are left unchanged. Strings use the
    // separate setTaintDataDeprecated entry point.
    private static void setTaintDataForTesting(CharSequence string, TaintData[] data)
    {
        final Class stringClass = string.getClass();
        if (stringClass == String.class)
        {
            TaintBackend.setTaintDataDeprecated((String) string, data);
        }
        else if (stringClass == StringBuilder.class)
        {
            TaintBackend.setTaintData((StringBuilder) string, data);
        }
        else if (stringClass == StringBuffer.class)
        {
            TaintBackend.setTaintData((StringBuffer) string, data);
        }
    }

    // On IBM hosts, strings for which isStringHashed is true get no test data; all other strings
    // do.
    private static boolean createTestTaintDataForString(final String string)
    {
        if (IS_IBM && TaintBackend.isStringHashed(string))
        {
            return false;
        }
        return true;
    }

    // Only the three exact classes are looked up; anything else returns null. Test arrays match a
    // String's length or a builder's capacity, so a new StringBuilder() with capacity 16 gets 16
    // entries.
    private static TaintData[] getTaintDataForTesting(CharSequence string, boolean createTestData)
    {
        // Test taint data is created only while this thread's tracing flag is set (the callers'
        // guard), so creating it is not itself traced.
        if (!isCurrentThreadTracing())
        {
            createTestData = false;
        }

        final Class stringClass = string.getClass();
        TaintData[] data = null;
        if (stringClass == String.class)
        {
            data = TaintStore.IMPL.getTaintData((String) string);
            if (data == null && createTestData && createTestTaintDataForString((String) string))
            {
                data = createTaintDataForTesting(string, string.length());
            }
        }
        else if (stringClass == StringBuilder.class)
        {
            data = TaintStore.IMPL.getTaintData((StringBuilder) string);
            if (data == null && createTestData)
            {
                data = createTaintDataForTesting(string, ((StringBuilder) string).capacity());
            }
        }
        else if (stringClass == StringBuffer.class)
        {
            data = TaintStore.IMPL.getTaintData((StringBuffer) string);
            if (data == null && createTestData)
            {
                data = createTaintDataForTesting(string, ((StringBuffer) string).capacity());
            }
        }
        return data;
    }

    // Returns null when called nested inside a guarded call, without looking anything up.
    static TaintData[] getOrCreateTaintDataForTesting(CharSequence text)
    {
        final boolean started = startTracing();
        if (!started)
        {
            return null;
        }

        try
        {
            return getTaintDataForTesting(text, TEST_TAINTDATA);
        } finally
        {
            stopTracing(started);
        }
    }

    // Fills every entry with one shared test instance and attaches the array to the text. Because
    // all entries are the same reference, appendCharSources reports them as a single run.
    private static TaintData[] createTaintDataForTesting(CharSequence string, final int length)
    {
        if (!BuiltInSelfTest.TAINTDATA.isEnabled())
        {
            BuiltInSelfTest.TAINTDATA.fail("BIST.TAINTDATA is not enabled");
        }

        final TaintData[] data = new TaintData[length];
        final TaintData testInfo = TaintData.createTestInstance();
        TaintBackend.fill(data, 0, data.length, testInfo);
        setTaintDataForTesting(string, data);
        return data;
    }

    // Thrown nowhere. It only captures the stack at creation so traceUpdate can print where a
    // search hit occurred. Its toString supplies the "TRACE" header line.
    private static final class TraceCommand extends Throwable
    {
        private final String command;

        private TraceCommand(String cmd)
        {
            command = cmd;
        }

        @Override
        public void printStackTrace(final PrintStream stream)
        {
            super.printStackTrace(stream);
        }

        @Override
        public String toString()
        {
            return "TRACE";
        }
    }

    // Converts the source inside the guard, so guarded entry points reached during the conversion
    // return early.
    static String toString(final TaintData data)
    {
        final boolean started = startTracing();
        try
        {
            return data.source.toString();
        } finally
        {
            stopTracing(started);
        }
    }
}
