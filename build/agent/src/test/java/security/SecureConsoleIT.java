package security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The console and Elasticsearch over HTTPS (trust store, certificate validation, relay) and ElasticsearchPresent. */
class SecureConsoleIT {
    private static final String PASSWORD = "changeit";
    private static final String KEYTOOL = System.getProperty("java.home") + "/bin/keytool";

    @TempDir
    Path dir;

    private void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(KEYTOOL, "-storetype", "PKCS12", "-storepass", PASSWORD));
        command.addAll(Arrays.asList(args));
        Agent.Run run = Agent.run(dir, command);
        assertEquals(0, run.exit, run.out);
    }

    /**
     * Makes the stand-in's key and certificate for localhost (console.p12) and a trust store that holds
     * the certificate (trust.p12), then starts the stand-in over HTTPS on the port, serving the rules of
     * a folder, and waits until it listens.
     */
    private Process httpsConsole(int port, Path rules) throws Exception {
        keytool("-genkeypair", "-keystore", "console.p12", "-alias", "console", "-keyalg", "RSA", "-dname", "CN=localhost",
            "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "2");
        keytool("-exportcert", "-keystore", "console.p12", "-alias", "console", "-file", "console.crt");
        keytool("-importcert", "-noprompt", "-keystore", "trust.p12", "-alias", "console", "-file", "console.crt");
        File stub = new File(Agent.HOME.getAbsoluteFile().getParentFile(), "stubs/console/ConsoleStub.java");
        Process console = new ProcessBuilder(Agent.JAVA, stub.getPath(), String.valueOf(port), rules.toString(),
            dir.resolve("console.p12").toString(), PASSWORD).redirectErrorStream(true).start();
        new BufferedReader(new InputStreamReader(console.getInputStream(), StandardCharsets.UTF_8)).readLine();
        return console;
    }

    /** What the HTTPS stand-in gives back on a path, read with the trust store. */
    private String get(int port, String path) throws Exception {
        KeyStore trust = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(dir.resolve("trust.p12").toFile())) {
            trust.load(in, PASSWORD.toCharArray());
        }
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trustManagers.getTrustManagers(), null);
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://localhost:" + port + path).openConnection();
        connection.setSSLSocketFactory(context.getSocketFactory());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Runs security.apps.Lingers for the seconds given under the agent, pointed at the console (and Elasticsearch) on a port. */
    private Agent.Run lingers(int port, String seconds, String... settings) throws Exception {
        List<String> all = new ArrayList<>(Arrays.asList("-Doceanic.ControllerHost=localhost", "-Doceanic.ControllerPort=" + port,
            "-Doceanic.ElasticsearchHost=localhost", "-Doceanic.ElasticsearchPort=" + port));
        all.addAll(Arrays.asList(settings));
        return Agent.protect(dir, all, "security.apps.Lingers", dir.resolve("secret.txt").toString(), seconds);
    }

    @Test
    void registersThroughTheTrustStoreOrWithoutValidationAndIsRefusedWithoutEither() throws Exception {
        int port = Agent.freePort();
        Process console = httpsConsole(port, Files.createDirectories(dir.resolve("console")));
        try {
            Agent.Run trusted = lingers(port, "3", ConsoleIT.home(dir, "trusted"), "-Doceanic.ControllerSecure=true",
                "-Doceanic.trustStore=" + dir.resolve("trust.p12"), "-Doceanic.trustStorePassword=" + PASSWORD);
            assertTrue(get(port, "/nodes").contains("\"nodeId\":1,"), trusted.out);
            Agent.Run unchecked = lingers(port, "3", ConsoleIT.home(dir, "unchecked"), "-Doceanic.ControllerSecure=true",
                "-Doceanic.ControllerSSLCertificateValidation=false");
            assertTrue(get(port, "/nodes").contains("\"nodeId\":2,"), unchecked.out);
            Agent.Run refused = lingers(port, "3", ConsoleIT.home(dir, "refused"), "-Doceanic.ControllerSecure=true");
            assertTrue(refused.out.contains("is unable to contact"), refused.out);
            assertTrue(refused.out.contains("done"), refused.out);
            assertFalse(get(port, "/nodes").contains("\"nodeId\":3,"), refused.out);
        } finally {
            console.destroyForcibly();
        }
    }

    @Test
    void withoutElasticsearchNoEventsAreSentThere() throws Exception {
        int port = Agent.freePort();
        Process console = Agent.console(port, ConsoleIT.rules(dir));
        try {
            new BufferedReader(new InputStreamReader(console.getInputStream(), StandardCharsets.UTF_8)).readLine();
            Agent.Run run = lingers(port, "15", ConsoleIT.home(dir, "home"), "-Doceanic.ElasticsearchPresent=false",
                "-Doceanic.log.file=" + dir.resolve("events.log"), "-Doceanic.ControllerRelay=true");
            assertTrue(run.out.contains("stopped java.io.FileNotFoundException"), run.out);
            assertTrue(Agent.events(dir).contains("write blocked"), run.out);
            assertEquals("[]", ConsoleIT.get(port, "/events"), run.out);
            // A relay is for secure connections only.
            assertTrue(run.out.contains("Ignoring option 'ControllerRelay'"), run.out);
        } finally {
            console.destroyForcibly();
        }
    }

    @Test
    void theRelayCarriesRegistrationAndEventsToTheHttpsConsole() throws Exception {
        int port = Agent.freePort();
        int consoleRelay = Agent.freePort();
        int elasticsearchRelay = Agent.freePort();
        Process console = httpsConsole(port, ConsoleIT.rules(dir));
        try {
            // oceanic.debug.mc prints each request of the agent.
            // the relays start first, so the rules may come later than with a direct connection
            Agent.Run run = lingers(port, "30", ConsoleIT.home(dir, "home"), "-Doceanic.ControllerSecure=true", "-Doceanic.ElasticsearchSecure=true",
                "-Doceanic.trustStore=" + dir.resolve("trust.p12"), "-Doceanic.trustStorePassword=" + PASSWORD,
                "-Doceanic.ControllerRelay=true", "-Doceanic.ControllerRelayPort=" + consoleRelay,
                "-Doceanic.ElasticsearchRelay=true", "-Doceanic.ElasticsearchRelayPort=" + elasticsearchRelay,
                "-Doceanic.ControllerRelayJavaPath=" + Agent.JAVA, "-Doceanic.debug.mc=true");
            assertTrue(get(port, "/nodes").contains("\"nodeId\":1,"), run.out);
            assertTrue(get(port, "/events").contains("write blocked"), run.out);
            assertTrue(run.out.contains("POST http://localhost:" + consoleRelay + "/api/nodes"), run.out);
            assertTrue(run.out.contains("POST http://localhost:" + elasticsearchRelay + "/_bulk"), run.out);
            // A relay that can't be started leaves the connection direct.
            Agent.Run direct = lingers(port, "3", ConsoleIT.home(dir, "direct"), "-Doceanic.ControllerSecure=true",
                "-Doceanic.trustStore=" + dir.resolve("trust.p12"), "-Doceanic.trustStorePassword=" + PASSWORD,
                "-Doceanic.ControllerRelay=true", "-Doceanic.ControllerRelayPort=" + Agent.freePort(),
                "-Doceanic.ControllerRelayJavaPath=" + dir.resolve("no-java"));
            assertTrue(get(port, "/nodes").contains("\"nodeId\":2,"), direct.out);
        } finally {
            console.destroyForcibly();
        }
    }
}
