package security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The servlet-side protections on security.apps.WebApp, a Jetty application run under the agent. */
class WebIT {
    @TempDir
    Path dir;
    private Process app;
    private int port;

    /** Starts WebApp under the agent with one rule (its lines without app header and end) in rules.armr. */
    private void start(String rule) throws Exception {
        Agent.write(dir, "rules.armr", Agent.RULES_HEADER + rule + "\nend\n");
        port = Agent.freePort();
        app = Agent.serve(dir, Agent.settings(dir), "security.apps.WebApp", String.valueOf(port));
    }

    /** What WebApp has printed so far. */
    private String out() {
        return Agent.output(dir);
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
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setInstanceFollowRedirects(false);
        for (String header : headers) {
            int colon = header.indexOf(':');
            connection.setRequestProperty(header.substring(0, colon), header.substring(colon + 1).trim());
        }
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream stream = connection.getOutputStream()) {
                stream.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        InputStream stream = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        String text = stream == null ? "" : new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        return new String[] {String.valueOf(status), text};
    }

    /** The security events logged so far, once one of them holds the text (or after five seconds). */
    private String events(String text) throws Exception {
        return Agent.events(dir, text, 5000);
    }

    /** A script pasted from the request is stopped; the page's own script (not tainted) and harmless markup pass. */
    @Test
    void reflectedXssIsStoppedAndLogged() throws Exception {
        start("rule http \"XSS\"\n feature xss\n action protect\n log \"xss blocked\"");
        String[] ok = request("GET", "/echo?name=%3Cb%3EBob%3C/b%3E", null);
        assertTrue(ok[1].contains("<script>var page = 1;</script>") && ok[1].contains("Hello <b>Bob</b>"), ok[1] + out());
        String[] attack = request("GET", "/echo?name=%3Cscript%3Ealert(1)%3C/script%3E", null);
        assertFalse(attack[1].contains("alert(1)"), attack[1]);
        String events = events("xss blocked");
        assertTrue(events.contains("xss blocked") && events.contains("taintSource=HTTP_SERVLET"), events + out());
    }

    /** A session's POST from another origin loses its parameters; one from the same origin goes through. */
    @Test
    void crossOriginPostIsStoppedAndLogged() throws Exception {
        start("rule http \"CSRF origin\"\n feature csrf\n csrf same-origin\n action protect\n log \"csrf origin\"");
        String session = form()[0];
        String[] attack = request("POST", "/transfer", "amount=5", "Cookie: " + session, "Referer: http://evil.example/page");
        assertTrue(attack[1].contains("transferred null"), attack[1] + out());
        assertTrue(events("csrf origin").contains("http://evil.example/page"), this::out);
        String[] ok = request("POST", "/transfer", "amount=6", "Cookie: " + session, "Referer: http://localhost:" + port + "/form");
        assertTrue(ok[1].contains("transferred 6"), ok[1]);
    }

    /** Forms get a token; a POST without it is refused with 403, one with it goes through. */
    @Test
    void postWithoutTokenIsStoppedAndLogged() throws Exception {
        start("rule http \"CSRF token\"\n feature csrf\n csrf synchronized-tokens\n action protect\n log \"csrf token\"");
        String[] form = form();
        String session = form[0];
        Matcher token = Pattern.compile("name=\"([^\"]+)\" value=\"([^\"]+)\"").matcher(form[1]);
        assertTrue(token.find(), form[1]);
        String[] attack = request("POST", "/transfer", "amount=5", "Cookie: " + session);
        assertEquals("403", attack[0], attack[1]);
        assertTrue(events("csrf token").contains("csrf token"), this::out);
        String[] ok = request("POST", "/transfer", token.group(1) + "=" + token.group(2) + "&amount=6", "Cookie: " + session);
        assertTrue(ok[1].contains("transferred 6"), ok[1] + out());
    }

    /** A page that sets its own Content-Length still comes whole, with the token that was put into it. */
    @Test
    void pageWithContentLengthKeepsItsToken() throws Exception {
        start("rule http \"CSRF token\"\n feature csrf\n csrf synchronized-tokens\n action protect");
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + "/form?sized=1").openConnection();
        byte[] page = connection.getInputStream().readAllBytes();
        String text = new String(page, StandardCharsets.UTF_8);
        assertTrue(text.matches("(?s).*name=\"[^\"]+\" value=\"[^\"]+\".*</html>"), text + out());
        assertTrue(connection.getContentLength() == -1 || connection.getContentLength() == page.length, text);
    }

    /** A form after a script whose close tag comes in two pieces still gets its token. */
    @Test
    void formAfterScriptClosedAcrossTwoWritesGetsItsToken() throws Exception {
        start("rule http \"CSRF token\"\n feature csrf\n csrf synchronized-tokens\n action protect");
        String[] page = request("GET", "/form?split=1", null);
        assertTrue(page[1].matches("(?s).*</script>.*name=\"[^\"]+\" value=\"[^\"]+\".*"), page[1] + out());
    }

    /** Parameters, cookies, headers and the method that break their rule are dropped (or the request emptied) and logged. */
    @Test
    void invalidInputIsStoppedAndLogged() throws Exception {
        start("rule http \"Id\"\n feature input-validation\n validate parameters \"id\"\n matchers integer-positive\n action protect\n log \"bad id\"\nend\n"
            + "rule http \"Lang\"\n feature input-validation\n validate cookies \"lang\"\n regex \"[a-z]{2}\"\n action protect\n log \"bad cookie\"\nend\n"
            + "rule http \"Client\"\n feature input-validation\n validate headers \"X-Client\"\n regex \"[a-z]+\"\n action protect\n log \"bad header\"\nend\n"
            + "rule http \"Methods\"\n feature input-validation\n validate method\n matchers GET POST\n action protect\n log \"bad method\"");
        String[] ok = request("GET", "/item?id=12", null, "Cookie: lang=en", "X-Client: abc");
        assertTrue(ok[1].contains("Item 12") && ok[1].contains("Client abc") && ok[1].contains("lang=en"), ok[1] + out());
        String[] attack = request("GET", "/item?id=12x", null, "Cookie: lang=<x>", "X-Client: a;b");
        assertTrue(attack[1].contains("Item null") && attack[1].contains("Client null") && !attack[1].contains("lang="), attack[1]);
        assertTrue(request("DELETE", "/item?id=1", null)[1].isEmpty());
        String events = events("bad method");
        for (String message : new String[] {"bad id", "bad cookie", "bad header", "bad method"}) {
            assertTrue(events.contains("msg=" + message), message + ": " + events + out());
        }
    }

    /** A target under a narrower wildcard path applies there only, not under a broader path that another rule validates. */
    @Test
    void narrowerWildcardPathKeepsItsOwnTargets() throws Exception {
        start("rule http \"Name\"\n feature input-validation\n uris \"/*\"\n validate parameters \"name\"\n regex \"[a-z]+\"\n action protect\nend\n"
            + "rule http \"Id\"\n feature input-validation\n uris \"/it*\"\n validate parameters \"id\"\n matchers integer-positive\n action protect");
        assertTrue(request("GET", "/item?id=12x", null)[1].contains("Item null"), out());
        String page = request("GET", "/echo?id=12x&name=ann", null)[1];
        assertTrue(page.contains("Item 12x") && page.contains("Hello ann"), page + out());
    }

    /** Request parameters and multipart form fields that carry an attack are dropped and logged; plain text passes. */
    @Test
    void attackInParameterIsSanitizedAndLogged() throws Exception {
        start("rule sanitization \"Sanitize\"\n uris \"/*\"\n action protect\n log \"sanitized\"");
        assertTrue(request("GET", "/echo?name=Bob", null)[1].contains("Hello Bob"), this::out);
        assertTrue(request("GET", "/echo?name=50%2525", null)[1].contains("Hello 50%25"), this::out);
        String[] attack = request("GET", "/echo?name=%27%20OR%201=1--", null);
        assertTrue(attack[1].contains("Hello null"), attack[1]);
        assertTrue(events("sanitized").contains("componentValue=' OR 1\\=1--"), this::out);
        String part = "--XyZ\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\n%s\r\n--XyZ--\r\n";
        String multipart = "Content-Type: multipart/form-data; boundary=XyZ";
        assertTrue(request("POST", "/upload", String.format(part, "Holiday"), multipart)[1].startsWith("uploaded"), this::out);
        assertEquals("500", request("POST", "/upload", String.format(part, "<script>alert(2)</script>"), multipart)[0]);
        assertTrue(events("alert(2)").contains("multipart form data parameter title"), this::out);
    }

    /** The parameter that the rule's ignore setting names is left unchecked; the others are still checked. */
    @Test
    void ignoredParameterIsNotSanitized() throws Exception {
        start("rule sanitization \"Sanitize\"\n uris \"/*\"\n ignore parameter=name\n action protect");
        String[] page = request("GET", "/echo?name=%27%20OR%201=1--&id=%27%20OR%201=1--", null);
        assertTrue(page[1].contains("Hello ' OR 1=1--") && page[1].contains("Item null"), page[1] + out());
    }

    /** A page written as bytes is checked as well: the lexer keeps the taint of the bytes. */
    @Test
    void reflectedXssInBytesIsStopped() throws Exception {
        start("rule http \"XSS\"\n feature xss\n action protect\n log \"xss blocked\"");
        assertTrue(request("GET", "/raw?name=Bob", null)[1].contains("Hello Bob"), this::out);
        assertFalse(request("GET", "/raw?name=%3Cscript%3Ealert(1)%3C/script%3E", null)[1].contains("alert(1)"));
        assertTrue(events("xss blocked").contains("xss blocked"), this::out);
    }

    /**
     * Under an XSS rule, builders appended to builders and buffers (which threw
     * IllegalAccessError) and a null String appended to and inserted into request data (which threw
     * NullPointerException) give the page the JDK gives.
     */
    @Test
    void builderAppendsOfRequestDataAnswer() throws Exception {
        start("rule http \"XSS\"\n feature xss\n input http\n action protect\n log \"xss\"");
        String[] page = request("GET", "/build?name=Bob", null);
        assertEquals("200", page[0], page[1] + out());
        assertEquals("nullnullBobnullBobHello BobnullnullHello Bobnull", page[1]);
    }

    /** GET /form: the session cookie ("JSESSIONID=...") and the form page. */
    private String[] form() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + "/form").openConnection();
        String cookie = connection.getHeaderField("Set-Cookie");
        assertTrue(cookie != null, this::out);
        try (InputStream stream = connection.getInputStream()) {
            return new String[] {cookie.substring(0, cookie.indexOf(';')), new String(stream.readAllBytes(), StandardCharsets.UTF_8)};
        }
    }
}
