package obnonex.safezone;

/**
 * How the JVM was launched. In ADVANCED mode obnonex.Container is the main class, so the command
 * line of the application to run in the container reaches Container.main whole. In LEGACY mode the
 * agent is attached to the application's own main class.
 */
public enum ElevateLaunchMode {
  LEGACY, ADVANCED;

  private static final String CONTAINER_CLASS_NAME = "obnonex.Container";

  private static final ElevateLaunchMode CURRENT = detect();

  public boolean isCurrent() {
    return this == CURRENT;
  }

  /** The launcher names the main class (or jar) first in "sun.java.command". */
  private static ElevateLaunchMode detect() {
    final String command = System.getProperty("sun.java.command");
    if (command != null
        && (command.equals(CONTAINER_CLASS_NAME) || command.startsWith(CONTAINER_CLASS_NAME + " "))) {
      return ADVANCED;
    }
    return LEGACY;
  }
}
