package security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import security.apps.Hello;

/**
 * The response protections (header and cookie CRLF injection, open redirect, session
 * fixation, security response headers) on security.apps.HeadersApp, a Jetty application run
 * under the agent, each against its attack and a harmless request.
 */
class HeadersIT {
    private static final String APP = "app \"Headers\" 1\nrequires ARMR/2.8\n";
    /** The injection rules alone (no other rule turns tainting on); the header rule covers /header only. */
    private static final String INJECTION_RULES = APP
        + "rule http \"headers\"\n feature header-injection\n injection headers\n input http\n uris \"/header\"\n action protect\n log \"header injection\"\nend\n"
        + "rule http \"cookies\"\n feature header-injection\n injection cookies\n input http\n action protect\n log \"cookie injection\"\nend\n";
    private static final String RULES = APP
        + "rule http \"redirect\"\n feature open-redirect\n input http\n action protect\n log \"open redirect\"\nend\n"
        + "rule http \"session\"\n feature session-fixation\n action protect\nend\n"
        + "rule http \"frame\"\n feature set-headers\n action protect http-response set-header X-Frame-Options=DENY\n log \"header set\"\nend\n";

    /** HeadersApp running under the agent in a folder with its rules. */
    static final class App implements AutoCloseable {
        final Path dir;
        final Process process;
        final String base;

        App(Path dir, String rules) throws Exception {
            this.dir = dir;
            Agent.write(dir, "rules.armr", rules);
            int port = Agent.freePort();
            process = Agent.serve(dir, Agent.settings(dir), "security.apps.HeadersApp", String.valueOf(port));
            base = "http://localhost:" + port;
        }

        /** Waits a little for an event with this text in the agent's log. */
        void assertLogged(String text) throws Exception {
            String events = Agent.events(dir, text, 2000);
            assertTrue(events.contains(text), events);
        }

        /** A GET without following redirects; headers given as name, value pairs. */
        HttpURLConnection get(String path, String... headers) throws Exception {
            HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
            connection.setInstanceFollowRedirects(false);
            for (int i = 0; i < headers.length; i += 2) {
                connection.setRequestProperty(headers[i], headers[i + 1]);
            }
            connection.getResponseCode();
            return connection;
        }

        @Override
        public void close() throws Exception {
            process.destroy();
            process.waitFor(10, TimeUnit.SECONDS);
        }
    }

    @TempDir
    static Path shared;
    /** The application with the redirect, session and header rules. */
    static App app;

    @BeforeAll
    static void start() throws Exception {
        app = new App(shared, RULES);
    }

    @AfterAll
    static void stop() throws Exception {
        if (app != null) {
            app.close();
        }
    }

    static String body(HttpURLConnection connection) throws Exception {
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            StringBuilder text = new StringBuilder();
            for (String line; (line = reader.readLine()) != null; ) {
                text.append(line);
            }
            return text.toString();
        }
    }

    /** The session id that the response sets, or null. */
    static String sessionSet(HttpURLConnection connection) {
        String cookie = connection.getHeaderField("Set-Cookie");
        return cookie == null || !cookie.startsWith("JSESSIONID=") ? null : cookie.substring(11, cookie.indexOf(';'));
    }

    @Test
    void crlfInHeaderOrCookieIsDroppedAndLogged(@TempDir Path dir) throws Exception {
        try (App injection = new App(dir, INJECTION_RULES)) {
            HttpURLConnection attack = injection.get("/header?v=a%0D%0AX-Evil:%201");
            assertEquals(200, attack.getResponseCode());
            assertNull(attack.getHeaderField("X-Name"));
            assertNull(attack.getHeaderField("X-Evil"));
            injection.assertLogged("msg=header injection");
            assertEquals("plain", injection.get("/header?v=plain").getHeaderField("X-Name"));

            attack = injection.get("/cookie?v=a%0D%0ASet-Cookie:%20admin=1");
            assertEquals("cookie", body(attack));
            assertNull(attack.getHeaderField("Set-Cookie"));
            injection.assertLogged("msg=cookie injection");
            assertEquals("name=plain", injection.get("/cookie?v=plain").getHeaderField("Set-Cookie"));
        }
    }

    /** A redirect rule without its input used to stop the agent, and the application with it. */
    @Test
    void redirectRuleWithoutInputIsRefused(@TempDir Path dir) throws Exception {
        Agent.write(dir, "rules.armr", APP + "rule http \"redirect\"\n feature open-redirect\n action protect\nend\n");
        Agent.Run run = Agent.protect(dir, Agent.settings(dir), "security.apps.Hello");
        assertTrue(run.out.contains(Hello.GREETING), run.out);
        String events = Agent.events(dir);
        assertTrue(events.contains("Syntax Error") && events.contains("needs: input"), events);
    }

    @Test
    void redirectToAnotherHostIsRefusedAndLogged() throws Exception {
        HttpURLConnection attack = app.get("/redirect?to=http://evil.example/x");
        assertEquals(403, attack.getResponseCode());
        assertNull(attack.getHeaderField("Location"));
        app.assertLogged("redirectLocation=http://evil.example/x");
        HttpURLConnection local = app.get("/redirect?to=/page");
        assertEquals(302, local.getResponseCode());
        assertTrue(local.getHeaderField("Location").endsWith("/page"), local.getHeaderField("Location"));
    }

    @Test
    void sessionIsRenewedWhenTheUserLogsIn() throws Exception {
        String fixed = sessionSet(app.get("/login"));
        assertNotNull(fixed);
        String basic = "Basic " + Base64.getEncoder().encodeToString("alice:secret".getBytes(StandardCharsets.UTF_8));
        HttpURLConnection login = app.get("/login", "Cookie", "JSESSIONID=" + fixed, "Authorization", basic);
        assertEquals("welcome alice", body(login));
        String renewed = sessionSet(login);
        assertNotNull(renewed);
        assertNotEquals(fixed, renewed);

        String guest = sessionSet(app.get("/login"));
        HttpURLConnection again = app.get("/login", "Cookie", "JSESSIONID=" + guest);
        assertEquals("welcome guest", body(again));
        assertNull(sessionSet(again));
    }

    @Test
    void responsesGetTheSecurityHeader() throws Exception {
        HttpURLConnection page = app.get("/page");
        assertEquals("page", body(page));
        assertEquals("DENY", page.getHeaderField("X-Frame-Options"));
        app.assertLogged("msg=header set");
    }
}
