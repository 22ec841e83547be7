package security;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each protection stops its attack on an application run under the agent, and logs it. */
class ProtectionIT {
    @TempDir
    Path dir;

    /** Runs security.apps.Attempt with one rule (its lines without app header and end) in rules.armr. */
    private String attempt(String rule, String... args) throws Exception {
        Agent.write(dir, "rules.armr", Agent.RULES_HEADER + rule + "\nend\n");
        Agent.Run run = Agent.protect(dir, Agent.settings(dir), "security.apps.Attempt", args);
        return run.out;
    }

    @Test
    void fileWriteIsStoppedAndLogged() throws Exception {
        String rule = "rule filesystem \"No writes to secret\"\n operation write\n paths \"" + dir.resolve("secret*") + "\"\n action protect\n log \"write blocked\"";
        String out = attempt(rule, "write", dir.resolve("secret.txt").toString());
        assertTrue(out.contains("stopped java.io.FileNotFoundException"), out);
        assertTrue(Agent.events(dir).contains("write blocked"), Agent.events(dir));
        out = attempt(rule, "write", dir.resolve("public.txt").toString());
        assertTrue(out.contains("done"), out);
        Files.write(dir.resolve("secret.txt"), "x".getBytes(StandardCharsets.UTF_8));
        out = attempt(rule, "setWritable", dir.resolve("secret.txt").toString());
        assertTrue(out.contains("done false"), out);
    }

    @Test
    void fileReadIsStoppedAndLogged() throws Exception {
        Files.write(dir.resolve("secret.txt"), "x".getBytes(StandardCharsets.UTF_8));
        Files.write(dir.resolve("public.txt"), "x".getBytes(StandardCharsets.UTF_8));
        String rule = "rule filesystem \"No reads of secret\"\n operation read\n paths \"" + dir.resolve("secret*") + "\"\n action protect\n log \"read blocked\"";
        String out = attempt(rule, "read", dir.resolve("secret.txt").toString());
        assertTrue(out.contains("stopped java.io.FileNotFoundException"), out);
        assertTrue(Agent.events(dir).contains("read blocked"), Agent.events(dir));
        out = attempt(rule, "read", dir.resolve("public.txt").toString());
        assertTrue(out.contains("done"), out);
    }

    @Test
    void dnsLookupIsStoppedAndLogged() throws Exception {
        String rule = "rule dns \"No lookup of localhost\"\n lookup \"localhost\"\n action protect\n log \"lookup blocked\"";
        String out = attempt(rule, "lookup", "localhost");
        assertTrue(out.contains("stopped java.net.UnknownHostException"), out);
        assertTrue(Agent.events(dir).contains("lookup blocked"), Agent.events(dir));
        out = attempt(rule, "lookup", InetAddress.getLocalHost().getHostName());
        assertTrue(out.contains("done"), out);
    }

    /** Connect and bind to a port of this machine that a rule names; other ports stay open. */
    @Test
    void socketConnectAndBindAreStoppedAndLogged() throws Exception {
        try (ServerSocket blocked = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             ServerSocket open = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String rule = "rule socket \"No connect\"\n operation connect\n client \"127.0.0.1\" " + blocked.getLocalPort() + "\n action protect\n log \"connect blocked\"";
            String out = attempt(rule, "connect", "127.0.0.1", String.valueOf(blocked.getLocalPort()));
            assertTrue(out.contains("stopped java.net.ConnectException"), out);
            assertTrue(Agent.events(dir).contains("connect blocked"), Agent.events(dir));
            out = attempt(rule, "connect", "127.0.0.1", String.valueOf(open.getLocalPort()));
            assertTrue(out.contains("done true"), out);
        }
        int port;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        String rule = "rule socket \"No bind\"\n operation bind\n server \"127.0.0.1\" " + port + "\n action protect\n log \"bind blocked\"";
        String out = attempt(rule, "bind", String.valueOf(port));
        assertTrue(out.contains("stopped java.net.BindException"), out);
        assertTrue(Agent.events(dir).contains("bind blocked"), Agent.events(dir));
        out = attempt(rule, "bind", "0");
        assertTrue(out.contains("done"), out);
    }

    /** A file name that came in through deserialization may not climb out of its folder. */
    @Test
    void pathTraversalIsStoppedAndLogged() throws Exception {
        Files.createDirectories(dir.resolve("files"));
        Files.write(dir.resolve("files/public.txt"), "x".getBytes(StandardCharsets.UTF_8));
        Files.write(dir.resolve("secret.txt"), "x".getBytes(StandardCharsets.UTF_8));
        String rule = "rule filesystem \"No traversal\"\n input deserialization\n traversal absolute relative\n action protect\n log \"traversal blocked\"";
        String out = attempt(rule, "traverse", dir.resolve("files").toString(), "../secret.txt");
        assertTrue(out.contains("stopped java.io.FileNotFoundException"), out);
        assertTrue(Agent.events(dir).contains("traversal blocked"), Agent.events(dir));
        out = attempt(rule, "traverse", dir.resolve("files").toString(), "public.txt");
        assertTrue(out.contains("done"), out);
    }

    /** Process rules name the executable by its canonical path. */
    @Test
    void processExecIsStoppedAndLogged() throws Exception {
        String echo = new File("/bin/echo").getCanonicalPath();
        String rule = "rule process \"No echo\"\n processes \"" + echo + "\"\n action protect\n log \"exec blocked\"";
        String out = attempt(rule, "exec", "/bin/echo");
        assertTrue(out.contains("stopped java.io.IOException"), out);
        assertTrue(Agent.events(dir).contains("exec blocked"), Agent.events(dir));
        out = attempt(rule, "exec", "/bin/true");
        assertTrue(out.contains("done 0"), out);
    }

    /** Library rules name the library by its canonical path; the JDK's own libraries serve as the attack and the harmless load. */
    @Test
    void libraryLoadIsStoppedAndLogged() throws Exception {
        File lib = new File(System.getProperty("java.home"), "lib");
        String attach = new File(lib, System.mapLibraryName("attach")).getCanonicalPath();
        String rule = "rule library \"No attach\"\n libraries \"" + attach + "\"\n action protect\n log \"library blocked\"";
        String out = attempt(rule, "load", attach);
        assertTrue(out.contains("stopped java.lang.UnsatisfiedLinkError"), out);
        assertTrue(Agent.events(dir).contains("library blocked"), Agent.events(dir));
        out = attempt(rule, "load", new File(lib, System.mapLibraryName("j2pkcs11")).getCanonicalPath());
        assertTrue(out.contains("done"), out);
    }
}
