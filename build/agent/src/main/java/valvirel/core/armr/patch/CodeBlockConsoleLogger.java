/*
 * makeInstance picks, from a flag read once at class initialization, either a silent logger or one
 * that prints through ConsoleLogger.info. The printed message has a debug heading and two indented
 * lines for the function and location. After them comes each source line prefixed with its number,
 * counting from 1.
 */
package valvirel.core.armr.patch;

import renlera.api.patch.ArmrLocation;

import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.Flag;

/**
 * Shows the generated source code of code blocks on the console when enabled.
 */
abstract class CodeBlockConsoleLogger {

    /**
     * Being static final, the flag is fixed for the life of the class.
     */
    private static final boolean SHOW_COMPILATION = Flag.getBoolean("oceanic.ShowARMRCompilation");
    
    abstract void showCompilation(String function, ArmrLocation patchLocation, String sourceCode);

    static CodeBlockConsoleLogger makeInstance() {
    	if (! SHOW_COMPILATION) {
    		return new CodeBlockConsoleLogger() {
    			@Override
				void showCompilation(String function, ArmrLocation patchLocation, String sourceCode) {}
    		};
    	}
    	return new CodeBlockConsoleLogger() {
    		@Override
	        void showCompilation(String function, ArmrLocation patchLocation, String sourceCode) {
	            ConsoleLogger.info(sourceCodeMessage(function, patchLocation, sourceCode));
	        }
    	};
    }
    
    static String sourceCodeMessage(String function, ArmrLocation patchLocation, String sourceCode) {
        StringBuilder buffer = new StringBuilder();
        buffer.append("Oceanic debug (").append("oceanic.ShowARMRCompilation").append("):\n");
        addLinePrefixNA(buffer);
        buffer.append("function(\"").append(function).append("\")\n");
        addLinePrefixNA(buffer);
        buffer.append(patchLocation).append("\n");
        int lineNumber = 0;
        for (String line : sourceCode.split("\n")) {
            ++lineNumber;
            addLinePrefix(buffer, lineNumber);
            buffer.append(line).append('\n');
        }
        return buffer.toString();
    }
    
	static void addLinePrefix(StringBuilder buffer, int lineNumber) {
		// "%3d" pads to width three, so 7 gives "[  7] "; numbers past 999 widen the prefix.
		buffer.append("[").append(String.format("%3d", lineNumber)).append("] ");
	}
    
    private static void addLinePrefixNA(StringBuilder buffer) {
        // Five spaces stand in for a number prefix on the function and location lines.
        buffer.append("     ");
    }
}
