package security;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Issue 6: the marshal rule stops Java deserialization and XML attacks on an application run under the agent, and logs them. */
class MarshalIT {
    private static final String RULES = "app \"Tests\" 1\nrequires ARMR/2.8\n"
        + "rule marshal \"Deserialization\"\n deserialize java\n threats rce dos\n action protect\n log \"deserialization blocked\"\nend\n"
        + "rule marshal \"XML\"\n xxe reference-limit=50 reference-expansion-limit=1000\n action protect\n log \"xml blocked\"\nend\n";

    @TempDir
    Path dir;

    /** Runs security.apps.MarshalApp under the marshal rules and returns what it printed. */
    private String run(String... args) throws Exception {
        Agent.write(dir, "rules.armr", RULES);
        Files.deleteIfExists(dir.resolve("events.log"));
        return Agent.protect(dir, Arrays.asList("-Doceanic.OceanicHome=" + Agent.HOME.getAbsolutePath(),
            "-Doceanic.log.file=" + dir.resolve("events.log")), "security.apps.MarshalApp", args).out;
    }

    private String events() throws Exception {
        Path log = dir.resolve("events.log");
        return Files.exists(log) ? new String(Files.readAllBytes(log), StandardCharsets.UTF_8) : "";
    }

    @Test
    void deserializationAttacksAreStoppedAndLogged() throws Exception {
        String out = run("rce");
        assertTrue(out.contains("stopped java.io.IOException"), out);
        assertTrue(events().contains("methodName=java.lang.ProcessBuilder.start()"), events());
        out = run("dos", "22");
        assertTrue(out.contains("stopped java.io.IOException"), out);
        assertTrue(events().contains("methodName=java.util.AbstractSet.hashCode()"), events());
        out = run("object");
        assertTrue(out.contains("done [harmless]"), out);
    }

    @Test
    void xmlAttacksAreStoppedAndLogged() throws Exception {
        Path secret = Agent.write(dir, "secret.txt", "secret");
        String out = run("xml", "<!DOCTYPE r [<!ENTITY x SYSTEM \"" + secret.toUri() + "\">]><r>&x;</r>");
        assertTrue(out.contains("stopped java.io.IOException: The XML is using an external source"), out);
        assertTrue(events().contains("xml blocked"), events());
        out = run("xml", "<!DOCTYPE r [<!ENTITY a \"aaaaaaaaaa\"><!ENTITY b \"&a;&a;&a;&a;&a;&a;&a;&a;&a;&a;\">"
            + "<!ENTITY c \"&b;&b;&b;&b;&b;&b;&b;&b;&b;&b;\">]><r>&c;&c;</r>");
        assertTrue(out.contains("stopped java.io.IOException"), out);
        assertTrue(events().contains("xml blocked"), events());
        out = run("xml", "<r>hello</r>");
        assertTrue(out.contains("done 5"), out);
    }
}
