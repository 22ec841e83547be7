package security;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Issue 6: each protection stops its attack on an application run under the agent, and logs it. */
class ProtectionIT {
    @TempDir
    Path dir;

    /** Runs security.apps.Attempt with one rule (its lines without app header and end) in rules.armr. */
    private String attempt(String rule, String... args) throws Exception {
        Agent.write(dir, "rules.armr", "app \"Tests\" 1\nrequires ARMR/2.8\n" + rule + "\nend\n");
        Agent.Run run = Agent.protect(dir, Arrays.asList("-Doceanic.OceanicHome=" + Agent.HOME.getAbsolutePath(),
            "-Doceanic.log.file=" + dir.resolve("events.log")), "security.apps.Attempt", args);
        return run.out;
    }

    private String events() throws Exception {
        Path log = dir.resolve("events.log");
        return Files.exists(log) ? new String(Files.readAllBytes(log), StandardCharsets.UTF_8) : "";
    }

    @Test
    void fileWriteIsStoppedAndLogged() throws Exception {
        String rule = "rule filesystem \"No writes to secret\"\n operation write\n paths \"" + dir.resolve("secret*") + "\"\n action protect\n log \"write blocked\"";
        String out = attempt(rule, "write", dir.resolve("secret.txt").toString());
        assertTrue(out.contains("stopped java.io.FileNotFoundException"), out);
        assertTrue(events().contains("write blocked"), events());
        out = attempt(rule, "write", dir.resolve("public.txt").toString());
        assertTrue(out.contains("done"), out);
    }
}
