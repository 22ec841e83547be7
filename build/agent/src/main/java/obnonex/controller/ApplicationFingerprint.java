package obnonex.controller;

/**
 * What the console is told about the protected application: the agent name, the command that
 * started the JVM and its working folder.
 */
public final class ApplicationFingerprint {

    private final String agentName;
    private final String command;
    private final String workingDirectory;

    public ApplicationFingerprint(String agentName) {
        this.agentName = agentName;
        this.command = System.getProperty("sun.java.command");
        this.workingDirectory = System.getProperty("user.dir");
    }

    public String getAgentName() {
        return agentName;
    }

    public String getCommand() {
        return command;
    }

    public String getWorkingDirectory() {
        return workingDirectory;
    }
}
