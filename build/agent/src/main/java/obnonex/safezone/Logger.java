package obnonex.safezone;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;

import obnonex.Messages;

/**
 * The agent's console: errors, warnings and start-up messages go to stderr (and to the
 * "oceanic.ConsoleLog" file when set); debug messages go to the "oceanic.debug.transport.file"
 * file, or to stderr with "oceanic.debug.mc". The agent core reaches it by name through its
 * ConsoleLogger.
 */
public final class Logger {

  private static final Logger INSTANCE = new Logger();

  private PrintStream consoleLog;
  private boolean consoleLogInitialized;
  private PrintStream debugLog;
  private boolean debugLogInitialized;

  private Logger() {}

  public static Logger getInstance() {
    return INSTANCE;
  }

  public void severe(final String message) {
    console(Messages.ERROR_PREFIX + message);
  }

  /**
   * The message of the error (or its class name); the stack trace follows with
   * "oceanic.ShowStart=true", otherwise a hint to enable it.
   */
  public void severe(final Throwable error) {
    final String message = error.getMessage() != null ? error.getMessage() : error.getClass().getName();
    if (isEnabled("ShowStart")) {
      console(Messages.ERROR_PREFIX + message + System.getProperty("line.separator") + stackTrace(error));
    } else {
      console(Messages.ERROR_PREFIX + message + " " + Messages.ENABLE_SHOW_START);
    }
    if (isDebug()) {
      debug(Messages.DEBUG_PREFIX + stackTrace(error));
    }
  }

  public void warning(final String message) {
    console(Messages.WARNING_PREFIX + message);
  }

  /** Shown unless "oceanic.HideStart=true". */
  public void info(final String message) {
    if (!isEnabled("HideStart")) {
      console(message);
    }
  }

  /** Configuration details, shown with "oceanic.ShowStart=true". */
  public void config(final String message) {
    if (isEnabled("ShowStart")) {
      console(message);
    }
  }

  public void debug(final String message) {
    if (!isDebug()) {
      return;
    }
    final PrintStream out = getDebugLog();
    out.println(message);
    out.flush();
  }

  private synchronized void console(final String message) {
    final PrintStream err = Configuration.getSystemErr();
    err.println(message);
    err.flush();
    final PrintStream log = getConsoleLog();
    if (log != null) {
      log.println(message);
      log.flush();
    }
  }

  /** Opened on first use; a file that can't be opened is reported once and then left out. */
  private synchronized PrintStream getConsoleLog() {
    if (!consoleLogInitialized) {
      consoleLogInitialized = true;
      final String path = Configuration.getSetting("ConsoleLog");
      if (path != null && path.length() > 0) {
        try {
          consoleLog = new PrintStream(new FileOutputStream(new File(path), true), true);
        } catch (Exception failed) {
          final PrintStream err = Configuration.getSystemErr();
          err.println(Messages.WARNING_PREFIX + Messages.warnConsoleLogInitialization(failed));
          err.flush();
        }
      }
    }
    return consoleLog;
  }

  /**
   * The transport file is appended to, each session starting with a line naming the process.
   * Without a usable file the debug messages go to stderr.
   */
  private synchronized PrintStream getDebugLog() {
    if (!debugLogInitialized) {
      debugLogInitialized = true;
      debugLog = Configuration.getSystemErr();
      final String path = Configuration.getSetting("debug.transport.file");
      if (path != null) {
        try {
          debugLog = new PrintStream(new FileOutputStream(new File(path), true), true);
        } catch (Exception failed) {
          warning(Messages.FILE_LOGGER_OUTPUT_MISCONFIGURED);
        }
      }
      debugLog.println(Messages.transportDebugSessionStarted(getPid()));
    }
    return debugLog;
  }

  private String getPid() {
    try {
      // The runtime name has the form pid@host.
      return ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
    } catch (Exception failed) {
      warning(Messages.warnFailedToGetPid(failed));
      return "-1";
    }
  }

  private static boolean isDebug() {
    return Configuration.getSetting("debug.transport.file") != null
        || Configuration.getSetting("debug.mc") != null;
  }

  private static boolean isEnabled(final String setting) {
    return Boolean.parseBoolean(Configuration.getSetting(setting));
  }

  private static String stackTrace(final Throwable error) {
    final StringWriter trace = new StringWriter();
    error.printStackTrace(new PrintWriter(trace));
    return trace.toString();
  }
}
