package obnonex;

/**
 * The name of this agent instance, as carried by the security events. The console may assign a
 * name; until then the "oceanic.agent.name" setting is used.
 */
public final class AgentName {

  private static volatile String name;

  private AgentName() {}

  public static String getName() {
    final String assigned = name;
    return assigned != null ? assigned : System.getProperty("oceanic.agent.name");
  }

  public static void setName(final String newName) {
    name = newName;
  }
}
