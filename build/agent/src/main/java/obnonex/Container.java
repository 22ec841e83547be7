package obnonex;

import java.lang.instrument.Instrumentation;

import obnonex.safezone.Configuration;
import obnonex.safezone.Help;
import obnonex.safezone.Loader;

public final class Container extends Loader {
  /**
   * There is one loader per JVM. It is volatile so install and main see the instance set by the
   * constructor.
   */
  private static volatile Container LOADER;

  static {
    registerAsParallelCapable();
  }

  public Container(ClassLoader parent) throws Exception {
    super(parent);
    // A second construction throws, so LOADER always keeps the first instance.
    if (LOADER != null) {
      throw new UnsupportedOperationException(Messages.AGENT_INTIALIZED_EXCEPTION);
    }
    LOADER = this;
  }

  /** Boots the VM unless a loader has already been created. */
  public static void install() {
    if (LOADER == null) {
      bootVM();
    }
  }

  /** Called when the agent is loaded at JVM start. */
  public static void premain(String args, Instrumentation inst) {
    Loader.premain(args, inst);
  }

  /** Loading the agent after JVM start is not supported. */
  public static void agentmain(String args, Instrumentation inst) throws Exception {
    throw new UnsupportedOperationException(Messages.UNSUPPORTED_STARTUP_ORDER_EXCEPTION);
  }

  public static void main(String[] args) {
    if (Help.showHelp(args)) {
      return;
    }

    // Without a loader, main prints the contact text to stderr and returns instead of starting
    // anything.
    if (LOADER == null) {
      Configuration.getSystemErr().println(Messages.PLEASE_CONTACT);
      Configuration.getSystemErr().flush();
      return;
    }

    LOADER.startJVCMain(args);
  }
}
