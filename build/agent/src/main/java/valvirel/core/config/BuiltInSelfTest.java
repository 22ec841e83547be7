/*
 * Keeps one on/off switch for each runtime area whose behavioral checks can be tested, and on a
 * failed check writes a diagnostic report and halts the JVM. configure reads a comma-separated
 * command string once, enabling or disabling constants, choosing a report directory and optionally
 * logging a settings table. Callers then call failIfEnabled, fail or their throw variants on a
 * constant. fail builds the test, cause, binary, thread and process details into an in-memory
 * buffer, and publishReportAndShutdown logs it, may write it to a timestamped file, and halts. The
 * per-constant switches and the static report directory are set during configuration and read on
 * the failure path.
 */
package valvirel.core.config;

import sylara.unsafe.Inaccessible;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.zip.CRC32;

import jdk.internal.vm.annotation.DontInline;

import valvirel.core.env.BuiltInProfiler;
import valvirel.core.env.Environment;
import valvirel.core.env.KeepClassMember;
import valvirel.core.env.TraceExceptions;
import valvirel.core.utils.ArraysUtils;
import valvirel.core.utils.StringUtils;

/**
 *  Built-in self testing of runtime. Useful to verify at any point if there has
 *  been any failure of behavioral checks.
 *
 */
@Inaccessible
public enum BuiltInSelfTest {

    // public fields for dynamicly triggered tests
    //
    @KeepClassMember API_PROTECT("API Protection"), // API protection
    @KeepClassMember ARMR("ARMR Engine"), // ARMR engine
    @KeepClassMember AWT("Abstract Window Toolkit"), // Abstract Window Toolkit (AWT)
    @KeepClassMember CLASSLOADING("Class Loading"), // Class Loading
    @KeepClassMember CRYPTO("Cryptography"), // Cryptography
    @KeepClassMember DE_ESCALATION("Privilege De-escalation"), // Privilege De-escalation
    @KeepClassMember DYNATRACE("Dynatrace"), // Dynatrace
    @KeepClassMember ENVIRONMENT("Environment"), // Environment
    @KeepClassMember INSTRUMENTATION("Instrumentation API"), // Instrumentation API
    @KeepClassMember IO("Input/Output"), // I/O
    @KeepClassMember JFR("JDK Flight Recorder"), // JDK Flight Recorder (JFR)
    @KeepClassMember JMX("Java Management Extensions"), // Java Management Extensions (JMX)
    @KeepClassMember JNI("Java Native Interface"), // Java Native Interface (JNI)
    @KeepClassMember LEXING("Tainted Lexical Analysis"), // Tainted Lexical Analysis
    @KeepClassMember LOGGING("Security Logging"), // Security Logging
    @KeepClassMember NET("Network"), // Network
    @KeepClassMember NSLR("NSLR"), // NSLR
    @KeepClassMember RECOMPILER("Recompiler"), // Recompiler
    @KeepClassMember REFLECTION("Reflection"), // Reflection
    @KeepClassMember SECURITY("Java Security"), // Java Security
    @KeepClassMember SERVLET("Servlet API"), // Servlet API
    @KeepClassMember SQL("SQL API"), // SQL API
    @KeepClassMember TAINTDATA("Memory Tainting Metadata"), // Memory Tainting metadata
    @KeepClassMember TAINTING("Memory Tainting"), // Memory Tainting
    @KeepClassMember TO_STRING("toString usage limited to debugging"), // toString usage limited to debugging
    @KeepClassMember THREADING("Threading"), // Threads and threading
    @KeepClassMember THREAD_STATE("Thread State"), // Thread State
    XXE("External XML Entities"), // External XML Entities (XXE)

    ;


    /**
     * Each token is trimmed and matched case-insensitively. 'all' and '*' both enable every
     * constant, and 'file=' is matched as a prefix followed by a directory path.
     */
    private static final String SHOW_COMMAND = "show";
    private static final String ALL_COMMAND = "all";
    private static final String STAR_COMMAND = "*";
    private static final String FILE_COMMAND = "file=";

    /**
     * A report file name is the prefix, then the local time in this format, then the suffix,
     * giving WRTK-BIST- + 8-digit date + '-' + 6-digit time + '-' + 3-digit milliseconds + .log.
     */
    private static final String REPORT_FILE_PREFIX = "WRTK-BIST-";
    private static final String REPORT_FILE_TIME_FORMAT = "yyyyMMdd-HHmmss-SSS";
    private static final String REPORT_FILE_SUFFIX = ".log";
    /**
     * Holds the canonical path of a directory that passed the file= checks. While it is null,
     * reports are only logged and never written to disk.
     */
    private static String reportDirectory;

    /**
     * Set on the first call of configure(String), so any later call returns without reapplying
     * commands, even if the first string enabled nothing.
     */
    private static boolean configured;

    /**
     * Enum constants are singletons, so this switch is shared by every caller that uses a given
     * test.
     */
    private boolean enabled;
    private final String description;

    /**
     * When the flag has no value nothing is parsed, all tests stay disabled and configured stays
     * false.
     */
    public static void configure() {
        String commandString = Flag.getValue("oceanic.BuiltInSelfTest");
        if (commandString != null) {
            configure(commandString);
        }
    }

    private static void configure(String commandString) {
        if (configured) {
            return;
        }
        configured = true;
        // Tokens are applied in order, so later ones win. For example, 'all,-io' enables
        // everything and then disables IO, while '-io,all' leaves IO enabled.
        final String[] commands = commandString.split(",");
        boolean showSettings = false;
        for (String cmd : commands) {
            cmd = cmd.trim();
            if (cmd.equalsIgnoreCase(SHOW_COMMAND)) {
                showSettings = true;
            } else if (cmd.equalsIgnoreCase(ALL_COMMAND) || cmd.equalsIgnoreCase(STAR_COMMAND)) {
                final BuiltInSelfTest[] all = BuiltInSelfTest.class.getEnumConstants();
                for (BuiltInSelfTest category : all) {
                    category.enable();
                }
            } else if (cmd.regionMatches(true, 0, FILE_COMMAND, 0, FILE_COMMAND.length())) {
                final String path = cmd.substring(FILE_COMMAND.length(), cmd.length());
                try {
                    final File file = new File(path);
                    // The path must name an existing, writable directory. Either failure, and any
                    // IOException from getCanonicalPath, goes to the single warning below and
                    // leaves any earlier reportDirectory in place.
                    if (!file.isDirectory()) {
                        throw new IOException("Invalid directory");

                    } else if (!file.canWrite()) {
                        throw new IOException("Cannot write to directory");
                    }
                    reportDirectory = file.getCanonicalPath();
                } catch (IOException invalid) {
                    final String message = invalid.getMessage();
                    ConsoleLogger.warning(
                        "Invalid file option '" + path + "' for BuiltInSelfTest" +
                        (message != null ? message : invalid.toString())
                    );
                }
            } else if (cmd.length() > 0) {
                try {
                    final boolean disable = cmd.charAt(0) == '-';
                    // Upper-casing with Locale.ROOT maps 'io' to IO whatever the default locale
                    // is. A lone '-' leaves an empty name.
                    final String optionUpperCase = cmd.substring(disable ? 1 : 0, cmd.length()).toUpperCase(Locale.ROOT);
                    // valueOf throws IllegalArgumentException for an unknown or empty name. The
                    // catch below turns that into a warning, and the remaining tokens are still
                    // processed.
                    final BuiltInSelfTest category = BuiltInSelfTest.valueOf(optionUpperCase);
                    if (disable) {
                        category.disable();
                    } else {
                        // enable can refuse, as it does for NSLR, so the constant may stay
                        // disabled after this call.
                        category.enable();
                    }

                } catch (IllegalArgumentException invalid) {
                    ConsoleLogger.warning("Invalid option '" + cmd + "' for BuiltInSelfTest");
                }
            }
        }

        // any enabled test forces a confirmation and the settings table to be shown
        //
        for (BuiltInSelfTest next : BuiltInSelfTest.values()) {
            if (next.isEnabled()) {
                showSettings = true;
                // Printed only once, at the first enabled constant found, and it echoes the raw
                // command string as given.
                System.err.println("Example Runtime for Java warning (BuiltInSelfTest): self-testing enabled for command=" + commandString);
                break;
            }
        }

        if (showSettings) {
            showSettings();
        }
    }

    /**
     * Adds one BOOLEAN row per constant in declaration order. Each row has the lowercase constant
     * name, the current enabled value and the description.
     */
    private static final void showSettings() {
        final OptionsTableBuffer tableBuffer = new OptionsTableBuffer("Built-In-Self-Test Flags");

        for (BuiltInSelfTest test : BuiltInSelfTest.class.getEnumConstants()) {
            final String command = test.toString().toLowerCase();
            final String value = String.valueOf(test.enabled);
            final String description = test.description;
            tableBuffer.addOptionTableInfo(FlagValueType.BOOLEAN, command, value, description);
        }

        tableBuffer.logInfo();
    }

    private BuiltInSelfTest(String desc) {
        description = desc;
    }

    /**
     * NSLR is enabled only when oceanic.UseNSLR is true and oceanic.NSLRBits is at least 64. A
     * value of 32, for example, is refused with a warning, and enabled keeps its previous value.
     * oceanic.VerboseStackTrace only adds a warning, and enabling still goes ahead.
     */
    private void enable() {
        if (this == NSLR) {
            if (!Flag.getBoolean("oceanic.UseNSLR")) {
                ConsoleLogger.warning("Ignoring option '" + this.name().toLowerCase() + "' for oceanic.BuiltInSelfTest; oceanic.UseNSLR is disabled");
                return;
            } else if (Flag.getInteger("oceanic.NSLRBits") < 64) {
                ConsoleLogger.warning("Ignoring option '" + this.name().toLowerCase() + "' for oceanic.BuiltInSelfTest; oceanic.NSLRBits must be >= 64");
                return;
            } else if (Flag.getBoolean("oceanic.VerboseStackTrace")) {
                ConsoleLogger.warning("Option '" + this.name().toLowerCase() + "' for oceanic.BuiltInSelfTest may report incorrect detections when oceanic.VerboseStackTrace is enabled; consider disabling oceanic.VerboseStackTrace");
            }
        }

        enabled = true;
    }

    private void disable() {
        enabled = false;
    }

    public boolean isEnabled() {
        return enabled;
    }

    // Fails only if this test is enabled
    //
    @DontInline
    public void failIfEnabled(Object cause) {
        if (isEnabled()) {
            fail(cause);
        }
    }

    // Fails if this test is enabled, otherwise returns an exception built from the cause
    //
    @DontInline
    public UnsupportedOperationException failIfEnabledWithThrow(Object cause) {
        // When the test is enabled, fail halts the JVM, so the return below is reached for a
        // disabled test. This lets call sites write throw X.failIfEnabledWithThrow(e) and get an
        // ordinary exception when checks are off.
        if (isEnabled()) {
            fail(cause);
        }
        return unsupported(cause);
    }

    // As above, without a cause
    //
    @DontInline
    public UnsupportedOperationException failIfEnabledWithThrow() {
        return failIfEnabledWithThrow(null);
    }

    // Fails only if this test is enabled, details version
    //
    @DontInline
    public void failIfEnabled(Object cause, String... details) {
        if (isEnabled()) {
            fail(cause, details);
        }
    }

    /**
     * Builds the exception but does not throw it. A Throwable cause supplies both the message and
     * the chained cause, any other non-null cause supplies its toString as the message, and null
     * gives neither. The catch stops a throwing getMessage or toString from escaping, and the
     * exception keeps whatever was gathered before the failure.
     */
    private UnsupportedOperationException unsupported(Object cause) {
        String message = null;
        Throwable throwable = null;
        try {
            if (cause instanceof Throwable) {
                throwable = (Throwable)cause;
                message = throwable.getMessage();
            } else if (cause != null) {
                message = cause.toString();
            }
        } catch (Throwable t) {
            // Ignore; we don't care why creating the message failed
        }
        return new UnsupportedOperationException(message, throwable);
    }

    // Default exception handler
    //
    @DontInline
    public void fail(Object cause) {
        // Casting null to String[] passes a null varargs array rather than an array holding one
        // null element, so recordCauseInfo prints no Detail line.
        fail(cause, (String[]) null);
    }

    // Default throwable handler for use in throw statements; note this will never return!
    //
    @DontInline
    public UnsupportedOperationException failWithThrow(Object cause) {
        return failWithThrow(cause, (String[])null);
    }

    // Default exception handler with details
    //
    @DontInline
    public void fail(Object cause, String... details) {
        // The whole report is assembled in memory first, so the same bytes can be logged and
        // written to a file. 4096 is only the initial capacity, and the buffer grows as needed.
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream(4096);
        final PrintStream ps = new PrintStream(buffer);
        recordTestInfo(ps, this);
        recordCauseInfo(ps, cause, details);
        ps.print("Host binary: ");
        // If the environment is not installed, null is passed and the binary line reads 'unknown'.
        recordBinaryInfo(ps, Environment.isInstalled() ? Environment.getEnvironment().getAgentJarFile() : null);
        // The guest binary line appears only when the oceanic.ContainerHome flag has a value.
        if (Flag.getValue("oceanic.ContainerHome") != null) {
            ps.print("Guest binary: ");
            recordBinaryInfo(ps, Environment.isInstalled() ? Environment.getEnvironment().getGuestJarFile() : null);
        }
        recordCurrentThreadInfo(ps);
        recordProcessInfo(ps);
        // This call halts the JVM, so fail does not return once it gets here.
        publishReportAndShutdown(buffer.toByteArray());
    }

    // Default throwable handler for use in throw statements with details; note this will never return!
    //
    public UnsupportedOperationException failWithThrow(Object cause, String... details) {
        fail(cause, details);
        // Reached only if halting did not stop this thread. It lets call sites write throw
        // X.failWithThrow(cause) so the compiler treats the path as ending.
        return unsupported("JVM shutdown failed");
    }

    private static void recordTestInfo(PrintStream ps, BuiltInSelfTest test) {
        // print followed by println gives one line ending in the constant name, for example
        // '...BuiltInSelfTest.IO'.
        ps.print("An invalid condition was detected for BuiltInSelfTest.");
        ps.println(test.name());
    }

    private static void recordBinaryInfo(PrintStream ps, File binFile) {
        // A null path or one that is not a regular file prints 'unknown' and skips both the
        // manifest and checksum steps.
        if (binFile==null || !binFile.isFile()) {
            ps.println("unknown");
            return;
        }

        // Record jar details
        //
        try (JarFile jar = new JarFile(binFile)) {
            // Title, version and vendor are each optional. If all three are missing, the text
            // before the path is just the empty quotes and ' at '. An IOException drops the quoted
            // part entirely.
            Attributes attributes = jar.getManifest().getMainAttributes();
            String title = attributes.getValue(Attributes.Name.IMPLEMENTATION_TITLE);
            StringBuilder buffer = new StringBuilder();
            buffer.append("\"");
            if (title!=null) {
                buffer.append(title);
            }
            String version = attributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
            if (version!=null) {
                buffer.append(" version " + version);
            }
            String vendor = attributes.getValue(Attributes.Name.IMPLEMENTATION_VENDOR);
            if (vendor!=null) {
                buffer.append(", " + vendor);
            }
            buffer.append("\" at ");
            ps.print(buffer.toString());
        } catch (IOException iox) {
            // absorb
        }

        // The path is printed whether or not the manifest could be read, so the line always names
        // the file.
        ps.print(binFile.getAbsolutePath());

        // Record jar checksum
        //
        FileInputStream fin = null;
        // Computes a CRC32 over the whole file in 1024-byte chunks. Only the count actually read
        // is passed to update, because the last chunk is usually partial. On an IOException the
        // checksum is omitted, but the line still ends with the newline below.
        try {
            CRC32 checksum = new CRC32();
            fin = new FileInputStream(binFile);
            byte chunk[] = new byte[1024];
            for (;;) {
                int read = fin.read(chunk);
                if (read<0) {
                    break;
                }
                checksum.update(chunk, 0, read);
            }
            // Long.toHexString drops leading zeros, so a checksum of 0x0000ABCD prints as abcd.
            ps.print(" (CRC32:" + Long.toHexString(checksum.getValue()) + ")");
        } catch (IOException iox) {
            // absorb
        } finally {
            if (fin!=null) {
                try {
                    fin.close();
                } catch (IOException iox) {
                    // absorb
                }
            }
        }
        ps.println();
    }

    private static void recordCauseInfo(PrintStream ps, Object cause, String... details) {
        // A null or empty details array prints no Detail line.
        if (details!=null && details.length>0) {
            ps.print("Detail: ");
            ps.println(StringUtils.join(" ", details));
        }

        ps.print("Caused by: ");
        // A Throwable cause prints its full stack trace and any other cause prints its string
        // form. With no cause, the first caller frame outside this class is reported as the
        // location.
        if (cause instanceof Throwable) {
            ((Throwable)cause).printStackTrace(ps);
        } else if (cause != null) {
            ps.println(String.valueOf(cause));
        } else {
            StackTraceElement stack[] = removeThisClassFrames(Thread.currentThread().getStackTrace());
            String info = stack.length>0 ? stack[0].toString() : "unknown";
            ps.println(info);
        }
    }

    /**
     * Drops the leading frames that belong to Thread (from getStackTrace) or to this enum, and
     * returns everything from the first other frame. For example, [Thread.getStackTrace,
     * recordCauseInfo, fail, fail, Caller.run] becomes [Caller.run]. If every frame matches, the
     * stack is returned unchanged.
     */
    private static StackTraceElement[] removeThisClassFrames(StackTraceElement[] stack) {
        for (int i=0; i<stack.length; ++i) {
            StackTraceElement element = stack[i];
            if (!element.getClassName().equals(Thread.class.getName()) &&
                    !element.getClassName().equals(BuiltInSelfTest.class.getName())) {
                return ArraysUtils.copyOfRange(stack, i, stack.length);
            }
        }
        return stack;
    }

    private static void recordCurrentThreadInfo(PrintStream ps)  {
        ps.println("---------------  T H R E A D  ---------------");
        ps.print("Current thread: ");
        Thread currentThread = Thread.currentThread();
        recordThreadDetail(ps, currentThread);
        // Frames are formatted by hand. A missing file name prints as 'null', and unknown line
        // numbers print as they are, for example 'Foo.bar(null:-1)'.
        StackTraceElement[] stack = removeThisClassFrames(currentThread.getStackTrace());
        for (StackTraceElement element : stack) {
            ps.print("\tat ");
            ps.print(element.getClassName());
            ps.print(".");
            ps.print(element.getMethodName());
            ps.print("(");
            ps.print(element.getFileName());
            ps.print(":");
            ps.print(element.getLineNumber());
            ps.println(")");
        }
    }

    private static void recordProcessInfo(PrintStream ps) {
        ps.println("---------------  P R O C E S S  ---------------");
        ps.println("Command line: ");
        // If the property is not set, the word 'null' is printed.
        ps.println(System.getProperty("sun.java.command"));
        ps.println("All threads: ( => current thread )");
        Thread currentThread = Thread.currentThread();
        // getAllStackTraces is used only for its set of live threads. Each thread's class and name
        // are printed but not its stack, the current thread is marked with '=>', and the order
        // follows the map's iteration.
        Map<Thread, StackTraceElement[]> allTraces = Thread.getAllStackTraces();

        for (Thread thread : allTraces.keySet()) {
            ps.print((thread==currentThread) ? "=>" : "  ");
            recordThreadDetail(ps, thread);
        }
    }

    private static void recordThreadDetail(PrintStream ps, Thread thread) {
        ps.print(thread.getClass().getName());
        ps.print(" \"");
        ps.print(thread.getName());
        ps.println("\"");
    }


    private static void publishReportAndShutdown(byte[] report) {
        BuiltInProfiler.showNow();
        TraceExceptions.showNow();
        // Decoded with the platform default charset, the same default the PrintStream used to
        // encode the buffer.
        final String stringReport = new String(report);

        // The report is logged before any file write, so it is visible even if the file step
        // fails.
        ConsoleLogger.severe(stringReport);

        if (reportDirectory!=null) {
            try {
                final StringBuilder reportName = new StringBuilder();
                reportName.append(BuiltInSelfTest.REPORT_FILE_PREFIX);
                // The timestamp uses local time to the millisecond.
                reportName.append(new SimpleDateFormat(REPORT_FILE_TIME_FORMAT).format(new Date()));
                reportName.append(REPORT_FILE_SUFFIX);

                final File reportFile = new File(reportDirectory, reportName.toString());
                // Any failure while creating or writing the file is swallowed, so the halt below
                // still runs.
                final FileOutputStream fout = new FileOutputStream(reportFile);
                fout.write(report);
                fout.flush();
                fout.close();
            } catch (Throwable t) {
                // Ignore; we don't care if this fails
            }
        }

        // halt stops the JVM at once without running shutdown hooks, and exits with status -1.
        Runtime.getRuntime().halt(-1);
    }

}
