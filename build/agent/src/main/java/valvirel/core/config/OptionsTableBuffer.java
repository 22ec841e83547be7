/*
 * Formats one aligned line per option and holds the lines until logInfo writes them under a
 * bracketed table name.
 */
package valvirel.core.config;

import java.util.ArrayList;
import java.util.Formatter;

/**
 * collects formatted option table lines and logs them all together
 */
public class OptionsTableBuffer {

    /**
     * Right-aligns the type in 9 columns, left-aligns the name in 41 and the value in 17, and puts
     * the description in braces. %n ends the line.
     */
    private final static String OPTION_TABLE_FORMAT_STRING = "%9s %-41s = %-17s {%s} %n";
    private final String tableName;
    private final ArrayList<String> lines = new ArrayList<>();

    public OptionsTableBuffer(String tableName) {
        this.tableName = tableName;
    }

    public void addOptionTableInfo(FlagValueType valueType, String optionName, String optionValue, String description) {
        lines.add(new Formatter().format(OPTION_TABLE_FORMAT_STRING,
                                         valueType.toString(),
                                         optionName,
                                         optionValue,
                                         description).toString());
    }

    public void logInfo() {
        // The header goes first, followed by the lines in the order they were added.
        ConsoleLogger.info("[" + tableName + "]");
        for (String line : lines) {
            ConsoleLogger.info(line);
        }
    }
}
