package security;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Rules files (oceanic.rules.local, oceanic.rules.dir, oceanic.rules.autoreload) read by an application under the agent. */
class RulesIT {
    @TempDir
    Path dir;

    /** The CEF header part of an event: rule name and event name. */
    private static String event(String rule, String name) {
        return "|" + rule + "|" + name + "|";
    }

    @Test
    void rulesOfSeveralTypesLoadAndABadFileIsSkipped() throws Exception {
        Agent.write(dir, "rules.armr", Agent.RULES_HEADER
            + "rule filesystem \"No writes\"\n operation write\n paths \"/tmp/none*\"\n action protect\n log \"write blocked\"\nend\n"
            + "rule socket \"No connect\"\n operation connect\n client \"192.0.2.1\" 80-443\n action detect\n severity high\nend\n"
            + "rule dns \"Lookups\"\n lookup all\n action detect\nend\n"
            + "rule sql \"Injection\"\n vendor any\n injection successful-attempt\n action protect\n log\nend\n"
            + "rule http \"Headers\"\n feature set-headers\n action protect http-response set-header X-Frame-Options=DENY\nend\n");
        Path rulesDir = Files.createDirectory(dir.resolve("rules"));
        Agent.write(rulesDir, "good.armr", "app \"Dir\" 1\nrequires ARMR/2.8\n"
            + "rule process \"No shells\"\n processes \"/bin/sh\"\n action protect\nend\n");
        Agent.write(rulesDir, "bad.armr", Agent.RULES_HEADER + "rule process \"Broken\"\n unknown-setting 1\n action protect\nend\n");
        Agent.Run run = Agent.protect(dir, Agent.settings(dir, "-Doceanic.rules.dir=" + rulesDir), "security.apps.Hello");
        assertTrue(run.out.contains(security.apps.Hello.GREETING), run.out);
        String events = Agent.events(dir);
        for (String rule : new String[] {"No writes", "No connect", "Lookups", "Injection", "Headers", "No shells"}) {
            assertTrue(events.contains(event(rule, "Load Rule")), rule + "\n" + events);
            assertTrue(events.contains(event(rule, "Link Rule")), rule + "\n" + events);
        }
        assertTrue(events.contains("|Syntax Error|Very-High|msg=" + rulesDir.resolve("bad.armr") + ":4: "), events);
        assertFalse(events.contains("Broken"), events);
    }

    @Test
    void missingHiddenRulesDirIsRefused() throws Exception {
        Path hidden = dir.resolve(".rules");
        Agent.Run run = Agent.protect(dir, Agent.settings(dir, "-Doceanic.rules.dir=" + hidden), "security.apps.Hello");
        assertTrue(run.out.contains(security.apps.Hello.GREETING), run.out);
        assertTrue(Agent.events(dir).contains("Configured rules directory \"" + hidden + "\" should not be hidden"), Agent.events(dir));
    }

    @Test
    void changedRulesFileIsReadAgain() throws Exception {
        Agent.write(dir, "rules.armr", Agent.RULES_HEADER + "rule dns \"Lookups\"\n lookup all\n action detect\nend\n");
        // Lingers writes a file that no rule here names, for ten seconds, then waits ten more
        List<String> command = Agent.command(Agent.settings(dir, "-Doceanic.rules.autoreload=true", "-Doceanic.rules.autoreload.interval=1"),
            "security.apps.Lingers", dir.resolve("free.txt").toString(), "10");
        Process app = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
            .redirectOutput(dir.resolve("out.txt").toFile()).start();
        try {
            assertTrue(await(event("Lookups", "Link Rule")), Agent.events(dir));
            // the rules are rewritten once main runs, when the agent watches the file
            for (int i = 0; i < 150 && !Files.exists(dir.resolve("free.txt")); i++) {
                Thread.sleep(100);
            }
            Agent.write(dir, "rules.armr", Agent.RULES_HEADER + "rule library \"Libraries\"\n libraries \"/tmp/*.so\"\n action detect\nend\n");
            assertTrue(await(event("Libraries", "Link Rule")), Agent.events(dir));
            assertTrue(Agent.events(dir).contains(event("Lookups", "Unload Rule")), Agent.events(dir));
        } finally {
            app.destroyForcibly();
            app.waitFor(10, TimeUnit.SECONDS);
        }
    }

    /** Waits up to 15 seconds for text in the events log. */
    private boolean await(String text) throws Exception {
        return Agent.events(dir, text, 15000).contains(text);
    }
}
