package security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Late attach, System.loadLibrary, a wrong console port and the policy summary. */
class AgentFaultsIT {
    @TempDir
    Path dir;

    /** Loaded into a running JVM, the agent itself refuses, and the application runs on. */
    @Test
    void lateAttachIsRefusedByTheAgent() throws Exception {
        Path written = dir.resolve("free.txt");
        Process app = new ProcessBuilder(Agent.JAVA, "-cp", System.getProperty("test.classes", new File("target/test-classes").getAbsolutePath()),
            "security.apps.Lingers", written.toString(), "3").directory(dir.toFile()).redirectErrorStream(true)
            .redirectOutput(dir.resolve("app.out").toFile()).start();
        while (!Files.exists(written) && app.isAlive()) {
            Thread.sleep(100);
        }
        String jcmd = new File(System.getProperty("java.home"), "bin/jcmd").getPath();
        Agent.run(dir, Arrays.asList(jcmd, String.valueOf(app.pid()), "JVMTI.agent_load",
            new File(Agent.HOME, "connect.jar").getAbsolutePath()));
        assertTrue(app.waitFor(60, TimeUnit.SECONDS));
        String out = Agent.output(dir);
        assertTrue(out.contains("must be loaded at JVM startup."), out);
        assertTrue(out.contains("done"), out);
    }

    /**
     * A library rule on a folder also stops System.loadLibrary of a library found there by java.library.path, and
     * an allow rule stops only what the application loads, not the libraries the JDK loads for itself.
     */
    @Test
    void libraryLoadedByNameIsStopped() throws Exception {
        Path lib = Files.createDirectory(dir.resolve("lib"));
        Agent.write(dir, "x.c", "int answer(void) { return 42; }\n");
        assertEquals(0, Agent.run(dir, Arrays.asList("gcc", "-shared", "-fPIC", "-o", lib.resolve("libx.so").toString(), "x.c")).exit);
        Agent.write(dir, "rules.armr", Agent.RULES_HEADER + "rule library \"No lib\"\n libraries \"" + lib + "/*.so\"\n action protect\n"
            + " log \"library blocked\"\nend\n");
        Agent.Run run = Agent.protect(dir, Agent.settings(dir, "-Djava.library.path=" + lib), "security.apps.Attempt", "loadLibrary", "x");
        assertTrue(run.out.contains("stopped java.lang.UnsatisfiedLinkError"), run.out);
        assertTrue(Agent.events(dir).contains("library blocked"), Agent.events(dir));

        // An allow rule leaves the JDK's own libraries alone and still stops the application's others.
        Agent.write(dir, "rules.armr", Agent.RULES_HEADER + "rule library \"Only ok\"\n libraries \"" + dir.resolve("ok") + "/*.so\"\n"
            + " action allow\nend\n");
        run = Agent.protect(dir, Agent.settings(dir, "-Djava.library.path=" + lib), "security.apps.Attempt", "listenThenLoadLibrary", "x");
        assertTrue(run.out.contains("stopped java.lang.UnsatisfiedLinkError: Denied library '" + lib.toRealPath().resolve("libx.so")), run.out);
        assertTrue(Agent.events(dir).contains(lib.toRealPath().resolve("libx.so") + " is not on the whitelist"), Agent.events(dir));
    }

    @Test
    void wrongConsolePortIsReportedAndTheApplicationRuns() throws Exception {
        Agent.Run run = Agent.protect(dir, Agent.settings(dir, "-Doceanic.ControllerHost=localhost", "-Doceanic.ControllerPort=eighty"),
            "security.apps.Hello");
        assertEquals(0, run.exit, run.out);
        assertTrue(run.out.contains("Invalid \"ControllerPort\"=eighty"), run.out);
        assertTrue(run.out.contains(security.apps.Hello.GREETING), run.out);
    }

    @Test
    void localRulesWithAnEmptyRulesDirAreInEffect() throws Exception {
        Agent.write(dir, "rules.armr", Agent.RULES_HEADER + "rule dns \"Lookups\"\n lookup all\n action detect\nend\n");
        Path rulesDir = Files.createDirectory(dir.resolve("rules"));
        Agent.protect(dir, Agent.settings(dir, "-Doceanic.rules.dir=" + rulesDir), "security.apps.Hello");
        String events = Agent.events(dir);
        assertTrue(events.contains("New ARMR policy has been applied"), events);
        assertFalse(events.contains("No ARMR policy is in effect"), events);
    }
}
