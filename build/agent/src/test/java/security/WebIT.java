package security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Issue 7: the servlet-side protections on security.apps.WebApp, a Jetty application run under the agent. */
class WebIT {
    @TempDir
    Path dir;
    private Process app;
    private int port;
    private final StringBuffer out = new StringBuffer();

    /** Starts WebApp under the agent with one rule (its lines without app header and end) in rules.armr. */
    private void start(String rule) throws Exception {
        Agent.write(dir, "rules.armr", "app \"Tests\" 1\nrequires ARMR/2.8\n" + rule + "\nend\n");
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        List<String> command = new ArrayList<>();
        command.add(Agent.JAVA);
        command.add("-javaagent:" + new File(Agent.HOME, "connect.jar").getAbsolutePath());
        command.add("-Doceanic.OceanicHome=" + Agent.HOME.getAbsolutePath());
        command.add("-Doceanic.log.file=" + dir.resolve("events.log"));
        command.add("-cp");
        command.add(System.getProperty("test.classes", new File("target/test-classes").getAbsolutePath())
            + File.pathSeparator + System.getProperty("test.dependencies", ""));
        command.add("security.apps.WebApp");
        command.add(String.valueOf(port));
        app = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        BufferedReader lines = new BufferedReader(new InputStreamReader(app.getInputStream(), StandardCharsets.UTF_8));
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = lines.readLine()) != null; ) {
                    out.append(line).append('\n');
                }
            } catch (IOException e) {
                out.append(e).append('\n');
            }
        });
        reader.setDaemon(true);
        reader.start();
        long end = System.currentTimeMillis() + 60000;
        while (out.indexOf("started") < 0) {
            assertTrue(app.isAlive() && System.currentTimeMillis() < end, out::toString);
            Thread.sleep(100);
        }
    }

    @AfterEach
    void stop() throws Exception {
        if (app != null) {
            app.destroy();
            if (!app.waitFor(10, TimeUnit.SECONDS)) {
                app.destroyForcibly();
            }
        }
    }

    /** The status and body of one request; headers are "Name: value" strings. */
    private String[] request(String method, String path, String body, String... headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        connection.setRequestMethod(method);
        connection.setInstanceFollowRedirects(false);
        for (String header : headers) {
            int colon = header.indexOf(':');
            connection.setRequestProperty(header.substring(0, colon), header.substring(colon + 1).trim());
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream stream = connection.getOutputStream()) {
                stream.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        InputStream stream = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        String text = stream == null ? "" : new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        return new String[] {String.valueOf(status), text};
    }

    private String events() throws Exception {
        Path log = dir.resolve("events.log");
        return Files.exists(log) ? new String(Files.readAllBytes(log), StandardCharsets.UTF_8) : "";
    }

    @Test
    void reflectedXssIsStoppedAndLogged() throws Exception {
        start("rule http \"XSS\"\n feature xss\n action protect\n log \"xss blocked\"");
        String[] ok = request("GET", "/echo?name=Bob", null);
        assertEquals("200", ok[0], out::toString);
        assertTrue(ok[1].contains("Hello Bob"), ok[1]);
        String[] attack = request("GET", "/echo?name=%3Cscript%3Ealert(1)%3C/script%3E", null);
        assertFalse(attack[1].contains("<script>alert(1)"), attack[1]);
        assertTrue(events().contains("xss blocked"), events() + out);
    }
}
