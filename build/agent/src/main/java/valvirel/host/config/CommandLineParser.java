package valvirel.host.config;

/**
 * Reads the options of the container's command line, such as the -D system properties.
 */
public final class CommandLineParser {

    private final String[] args;

    public CommandLineParser(String[] args) {
        this.args = args == null ? new String[0] : args;
    }

    /**
     * Returns the value of the last -Dname=value option for the given name, "" for a bare -Dname,
     * or null if the option is not given.
     */
    public String getDOptionValue(String name) {
        String value = null;
        String prefix = "-D" + name;
        for (String arg : args) {
            if (arg == null || !arg.startsWith(prefix)) {
                continue;
            }
            if (arg.length() == prefix.length()) {
                value = "";
            }
            else if (arg.charAt(prefix.length()) == '=') {
                value = arg.substring(prefix.length() + 1);
            }
        }
        return value;
    }
}
