package security;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Virtual patches at every location of the rule language, on apps/PatchLocations run
 * under the agent, and the faults of the entry and call patches and of bad patch rules.
 */
class PatchIT {
    private static final String APP = "security/apps/PatchLocations";

    @TempDir
    Path dir;

    /** A patch rule: its function (a method of the app), location line and the body of patch(JavaFrame). */
    private static String patch(String name, String function, String location, String body) {
        return rule(name, APP + "." + function, location, body);
    }

    /** A patch rule of a function of any class. */
    private static String rule(String name, String function, String location, String body) {
        return "rule patch \"" + name + "\"\n function \"" + function + "\"\n location " + location
            + "\n code java\n  public void patch(JavaFrame frame) {\n   " + body + "\n  }\n endcode\nend\n";
    }

    /** Runs the app with its arguments under the agent, with the rules given (without the app header) and those of the rules folder. */
    private String run(String rules, String... args) throws Exception {
        Agent.write(dir, "rules.armr", Agent.RULES_HEADER + rules);
        List<String> settings = Agent.settings(dir);
        if (Files.isDirectory(dir.resolve("rules"))) {
            settings.add("-Doceanic.rules.dir=" + dir.resolve("rules"));
        }
        return Agent.protect(dir, settings, "security.apps.PatchLocations", args).out;
    }

    @Test
    void callPatchesRunBeforeInPlaceOfAndAfterTheCall() throws Exception {
        String function = "calls(Ljava/lang/String;)Ljava/lang/String;";
        String rules = patch("Hidden", function, "callsite \"java/lang/String.toUpperCase()Ljava/lang/String;\"",
                "if (\"secret\".equals(frame.loadThisOperand())) { frame.returnString(\"***\"); }")
            + patch("Tagged", function, "call \"java/lang/String.concat(Ljava/lang/String;)Ljava/lang/String;\"\n occurrences 1",
                "frame.storeStringOperand(1, \"<\" + frame.loadThisOperand() + \">\");")
            + patch("Doubled", function, "callreturn \"java/lang/Integer.parseInt(Ljava/lang/String;)I\"",
                "frame.storeIntOperand(0, frame.loadIntOperand(0) * 2);");
        String out = run(rules, "calls", "abc");
        assertTrue(out.contains("calls ABC<ABC>42"), out);
        out = run(rules, "calls", "secret");
        assertTrue(out.contains("calls ***<***>42"), out);
    }

    @Test
    void fieldPatchesChangeWhatIsReadAndWritten() throws Exception {
        String function = "fields(L" + APP + "$Box;L" + APP + "$Box;Ljava/lang/String;)Ljava/lang/String;";
        String box = "\"" + APP + "$Box.";
        String rules = patch("Other box", function, "read " + box + "label\"", "frame.storeThisOperand(frame.loadObjectParam(1));")
            + patch("Size", function, "readsite " + box + "size\"", "frame.returnInt(99);")
            + patch("Name", function, "readreturn " + box + "name\"", "frame.storeStringOperand(0, frame.loadStringOperand(0).toUpperCase());")
            + patch("Count", function, "write " + box + "count\"", "frame.storeIntOperand(1, frame.loadIntOperand(1) + 1);")
            + patch("Last", function, "writesite \"" + APP + ".last\"",
                "if (\"ignored\".equals(frame.loadStringOperand(0))) { frame.returnVoid(); }")
            + patch("Note", function, "writereturn " + box + "count\"", "frame.storeStringParam(2, frame.loadStringParam(2) + \"d\");")
            // the only patch of its class, at a write never made: its occurrences are reported all the same
            + rule("Never", APP + "$Box.<init>(Ljava/lang/String;)V", "write " + box + "count\"\n occurrences 1", "");
        String out = run(rules, "fields");
        assertTrue(out.contains("fields 6 cd AB 99 none noted"), out);
        String events = Agent.events(dir);
        assertTrue(events.contains("|Never|Link Rule|") && events.contains("msg=occurrences [1] exceed the maximum occurrence count 0"), events);
    }

    @Test
    void errorPatchRecoversFromOrReplacesTheException() throws Exception {
        String rules = patch("Parse error", "error(Ljava/lang/String;)I", "error \"java/lang/IllegalArgumentException\"",
            "Throwable e = (Throwable) frame.loadObjectOperand(0);\n"
            + "   if (\"x\".equals(frame.loadStringParam(0))) { frame.returnInt(-1); }\n"
            + "   else { frame.storeObjectOperand(0, new IllegalStateException(\"bad \" + frame.loadStringParam(0) + \" \" + e.getClass().getSimpleName())); }");
        assertTrue(run(rules, "error", "x").contains("error -1"));
        String out = run(rules, "error", "y");
        assertTrue(out.contains("stopped java.lang.IllegalStateException: bad y NumberFormatException"), out);
        assertTrue(run(rules, "error", "7").contains("error 7"));
    }

    @Test
    void lineAndInstructionPatchesChangeTheLiveLocals() throws Exception {
        String function = "lines(I)Ljava/lang/String;";
        // offset 4: after "int value = start * 2" (iload_0, iconst_2, imul, istore_1)
        String rules = patch("Value", function, "instruction 4", "frame.storeIntVariable(1, frame.loadIntVariable(1) + 1);")
            + patch("Word", function, "line 12",
                "frame.storeStringVariable(2, frame.loadStringVariable(2).toUpperCase() + frame.loadIntParam(0));");
        String out = run(rules, "lines");
        assertTrue(out.contains("lines W115:5"), out);
    }

    @Test
    void constructorEntryParameterNumbersAndBadRules() throws Exception {
        Path rulesDir = Files.createDirectory(dir.resolve("rules"));
        Agent.write(rulesDir, "function.armr", Agent.RULES_HEADER
            + patch("No desc", "numbered", "entry", "frame.returnString(\"\");"));
        Agent.write(rulesDir, "read.armr", Agent.RULES_HEADER + patch("No dot", "error(Ljava/lang/String;)I", "read \"nodot\"", ""));
        String rules = patch("Constructor", "<init>(Ljava/lang/String;)V", "entry", "frame.storeStringParam(1, frame.loadStringParam(1) + \"!\");")
            + patch("Numbers", "numbered(Ljava/lang/String;JLjava/lang/String;)Ljava/lang/String;", "entry",
                "frame.storeStringParam(3, frame.loadStringParam(1) + frame.loadLongParam(2) + (frame.loadObjectParam(0) == frame.loadThisVariable()));")
            // its range starts at the super constructor call, not at the call that makes its argument
            + rule("Copy", APP + "$Copy.<init>()V", "error \"java/lang/RuntimeException\"", "")
            // the only patch of its class, at a call made once
            + rule("Second", "security/apps/Attempt.outcome(Ljava/lang/String;Ljava/util/concurrent/Callable;)Ljava/lang/String;",
                "call \"java/util/concurrent/Callable.call()Ljava/lang/Object;\"\n occurrences 2", "");
        String out = run(rules, "numbered");
        assertTrue(out.contains("numbered object! A 5 A5true[a]"), out);
        String events = Agent.events(dir);
        assertTrue(events.contains("|Syntax Error|Very-High|msg=" + rulesDir.resolve("function.armr") + ":4: expected: function"), events);
        assertTrue(events.contains("|Syntax Error|Very-High|msg=" + rulesDir.resolve("read.armr") + ":5: expected: location read"), events);
        assertTrue(events.contains("|Second|Link Rule|") && events.contains("msg=occurrences [2] exceed the maximum occurrence count 1"), events);
    }
}
