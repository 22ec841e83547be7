package security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The console connection registers the node, reports status, downloads rules and delivers events. */
class ConsoleIT {
    @TempDir
    Path dir;

    /** A copy of the agent's jars in a folder of dir as oceanic.OceanicHome, since the console writes its node credentials there. */
    static String home(Path dir, String name) throws Exception {
        Path home = Files.createDirectories(dir.resolve(name));
        for (File jar : Agent.HOME.listFiles((d, file) -> file.endsWith(".jar"))) {
            Files.copy(jar.toPath(), home.resolve(jar.getName()));
        }
        return "-Doceanic.OceanicHome=" + home;
    }

    static String get(int port, String path) throws Exception {
        try (InputStream in = new URL("http://localhost:" + port + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A rules folder of the stand-in in dir whose rules stop writes to dir's secret* and log "write blocked". */
    static Path rules(Path dir) throws Exception {
        Path rules = Files.createDirectories(dir.resolve("console"));
        Agent.write(rules, "rules.armr", "app \"console rules\" 1\nrequires ARMR/2.8\nrule filesystem \"No writes to secret\"\n"
            + " operation write\n paths \"" + dir.resolve("secret*") + "\"\n action protect\n log \"write blocked\"\nend\n");
        return rules;
    }

    @Test
    void agentRegistersReportsDownloadsRulesAndDeliversEvents() throws Exception {
        int port = Agent.freePort();
        Process stub = Agent.console(port, rules(dir));
        try {
            // waits for the stand-in's first line: it listens
            new BufferedReader(new InputStreamReader(stub.getInputStream(), StandardCharsets.UTF_8)).readLine();
            Agent.Run run = Agent.protect(dir, Arrays.asList(home(dir, "home"), "-Doceanic.ControllerHost=localhost",
                "-Doceanic.ControllerPort=" + port, "-Doceanic.ElasticsearchHost=localhost", "-Doceanic.ElasticsearchPort=" + port),
                "security.apps.Lingers", dir.resolve("secret.txt").toString(), "15");
            String nodes = get(port, "/nodes");
            assertTrue(nodes.contains("\"nodeId\":1,"), nodes + run.out);
            assertTrue(nodes.contains("\"rulesMd5\""), nodes);
            assertTrue(run.out.contains("Security Rules received and applied"), run.out);
            assertTrue(run.out.contains("stopped java.io.FileNotFoundException"), run.out);
            String events = get(port, "/events");
            assertTrue(events.contains("write blocked"), events);
        } finally {
            stub.destroyForcibly();
        }
    }

    /** Asked for it through the stand-in, the agent discovers the endpoints of a Spring Boot application and delivers them. */
    @Test
    void discoveryAskedByTheConsoleDeliversTheEndpoints() throws Exception {
        int port = Agent.freePort();
        Process stub = Agent.console(port, Files.createDirectories(dir.resolve("console")));
        Process app = null;
        try {
            new BufferedReader(new InputStreamReader(stub.getInputStream(), StandardCharsets.UTF_8)).readLine();
            HttpURLConnection ask = (HttpURLConnection) new URL("http://localhost:" + port + "/discover").openConnection();
            ask.setRequestMethod("POST");
            assertEquals(200, ask.getResponseCode());
            app = Agent.serve(dir, Arrays.asList(home(dir, "home"), "-Doceanic.ControllerHost=localhost", "-Doceanic.ControllerPort=" + port,
                "-Doceanic.ElasticsearchHost=localhost", "-Doceanic.ElasticsearchPort=" + port), "security.apps.SpringApp", String.valueOf(Agent.freePort()));
            String discoveries = get(port, "/discoveries");
            for (long end = System.currentTimeMillis() + 60000; !discoveries.contains("/orders/{id}") && System.currentTimeMillis() < end; ) {
                Thread.sleep(1000);
                discoveries = get(port, "/discoveries");
            }
            assertTrue(discoveries.contains("/orders/{id}"), discoveries + Agent.output(dir));
        } finally {
            if (app != null) {
                app.destroyForcibly();
            }
            stub.destroyForcibly();
        }
    }

    @Test
    void withOnlyALogFileEventsAreCefLinesThere() throws Exception {
        Agent.write(dir, "rules.armr", Agent.RULES_HEADER + "rule filesystem \"No writes to secret\"\n"
            + " operation write\n paths \"" + dir.resolve("secret*") + "\"\n action protect\nend\n");
        Agent.Run run = Agent.protect(dir, Arrays.asList(home(dir, "home"), "-Doceanic.log.file=" + dir.resolve("events.log")),
            "security.apps.Hello");
        String events = Agent.events(dir);
        assertTrue(events.contains("CEF:0|ARMR:ARMR|Tests|2.8|No writes to secret|Load Rule|"), events + run.out);
        assertFalse(run.out.contains("Registering"), run.out);
    }

    @Test
    void wrongConsoleAddressIsReportedAndTheApplicationRuns() throws Exception {
        Agent.Run run = Agent.protect(dir, Arrays.asList(home(dir, "home"), "-Doceanic.ControllerHost=localhost",
            "-Doceanic.ControllerPort=" + Agent.freePort()), "security.apps.Lingers", dir.resolve("free.txt").toString(), "1");
        assertTrue(run.out.contains("is unavailable at present. Instance will try to reconnect later."), run.out);
        assertTrue(run.out.contains("done"), run.out);
    }
}
