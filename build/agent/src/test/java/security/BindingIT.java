package security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Issue 15: the agent's classes bind to the JDK as its public API allows, so ordinary application
 * code that the agent rewrites keeps working.
 */
class BindingIT {
    @TempDir
    Path dir;

    /**
     * Under an XSS rule, builders appended to builders and buffers (which threw IllegalAccessError) and
     * a null String appended to and inserted into request data (which threw NullPointerException) give
     * the page the JDK gives.
     */
    @Test
    void builderAppendsOfRequestDataAnswer() throws Exception {
        Agent.write(dir, "rules.armr", Agent.RULES_HEADER + "rule http \"XSS\"\n feature xss\n input http\n action protect\n log \"xss\"\nend\n");
        int port = Agent.freePort();
        Process app = Agent.serve(dir, Agent.settings(dir), "security.apps.BuilderApp", String.valueOf(port));
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + "/build?name=Bob").openConnection();
            int status = connection.getResponseCode();
            InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = body == null ? "" : new String(body.readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(200, status, text + Agent.output(dir));
            assertEquals("nullBobnullBobHello Bobnullnull", text);
        } finally {
            app.destroy();
            if (!app.waitFor(10, TimeUnit.SECONDS)) {
                app.destroyForcibly();
            }
        }
    }

    /** A failed assertion of the agent (which threw IllegalAccessError) is logged, and the caller goes on. */
    @Test
    void failedAssertionIsLoggedAndGoesOn() throws Exception {
        Path log = dir.resolve("vm.log");
        Agent.Run run = Agent.protect(dir, Agent.settings(dir, "-Doceanic.debug.log=" + log, "-Doceanic.debug.enable_asserts=false"),
            "security.apps.AgentAssert", "state checked");
        assertTrue(run.out.contains("went on"), run.out);
        String logged = new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
        assertTrue(logged.contains("java.lang.AssertionError: state checked"), logged);
    }
}
