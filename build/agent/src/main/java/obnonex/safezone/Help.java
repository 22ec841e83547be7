package obnonex.safezone;

import java.io.PrintStream;

import obnonex.Messages;

/**
 * The usage text of "java -jar connect.jar --help".
 */
public final class Help {

  private static final String[] HELP_OPTIONS = {"-h", "-help", "--help", "-?"};

  private static final String[] USAGE = {
    "Usage:",
    "  Protect an application:",
    "    java -javaagent:<home>/connect.jar [-Doceanic.<option>=<value> ...] -jar <application.jar> [arguments]",
    "    java -javaagent:<home>/connect.jar [-Doceanic.<option>=<value> ...] -cp <class path> <main class> [arguments]",
    "  Run an application in the container:",
    "    java -javaagent:<home>/connect.jar -Doceanic.ContainerHome=<Java runtime> [-Doceanic.<option>=<value> ...]",
    "         obnonex.Container [options] <main class> | -jar <application.jar> [arguments]",
    "  Print this help:",
    "    java -jar <home>/connect.jar --help",
    "",
    "<home> holds connect.jar, core.jar and host.jar. Options are read from the properties file",
    "named by OceanicProperties (default: oceanic.properties in <home>), then from environment",
    "variables oceanic_<option>, then from -Doceanic.<option>=<value>; a later source wins.",
    "",
    "Options:",
    "  OceanicHome          directory of the agent jars (default: the directory of connect.jar)",
    "  OceanicProperties    properties file",
    "  AgentEnvironment     agent mode (default: secure)",
    "  ContainerHome        Java runtime (1.4 to 8) that runs the application in the container",
    "  rules.local          security rules file (.armr)",
    "  rules.dir            directory of security rules files",
    "  rules.autoreload     reload the rules when they change (default: false)",
    "  log.file             security event (CEF) log file",
    "  log.mode, log.host   send the security events to syslog",
    "  ControllerPresent    connect to the management console",
    "  ControllerHost       management console host",
    "  ControllerPort       management console port",
    "  agent.name           name of this instance",
    "  ConsoleLog           file that also receives the console messages",
    "  ShowStart            show start-up details and error stack traces (default: false)",
    "  HideStart            hide start-up messages (default: false)",
  };

  private Help() {}

  /**
   * Prints the usage when the first argument asks for help.
   *
   * @return true if the help was printed
   */
  public static boolean showHelp(final String[] args) {
    if (args == null || args.length == 0 || !isHelpOption(args[0])) {
      return false;
    }
    final PrintStream out = System.out;
    out.println(Messages.AGENT_NAME);
    out.println();
    for (final String line : USAGE) {
      out.println(line);
    }
    out.println();
    out.println(Messages.WEB_INFO_PREFIX + ".");
    out.flush();
    return true;
  }

  private static boolean isHelpOption(final String arg) {
    for (final String option : HELP_OPTIONS) {
      if (option.equals(arg)) {
        return true;
      }
    }
    return false;
  }
}
