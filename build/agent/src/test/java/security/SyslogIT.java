package security;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** With oceanic.log.mode and oceanic.log.host the agent sends its CEF events to syslog over UDP or TCP. */
class SyslogIT {
    @TempDir
    Path dir;

    /** Runs security.apps.Attempt writing a file that a protect rule stops, with the given log settings. */
    private Agent.Run blockedWrite(String... settings) throws Exception {
        Agent.write(dir, "rules.armr", Agent.RULES_HEADER + "rule filesystem \"No writes to secret\"\n"
            + " operation write\n paths \"" + dir.resolve("secret*") + "\"\n action protect\n log \"write blocked\"\nend\n");
        return Agent.protect(dir, Arrays.asList(settings), "security.apps.Attempt", "write", dir.resolve("secret.txt").toString());
    }

    private static String home() {
        return "-Doceanic.OceanicHome=" + Agent.HOME.getAbsolutePath();
    }

    @Test
    void eventsReachSyslogOverUdpAndTcp() throws Exception {
        StringBuilder udp = new StringBuilder();
        try (DatagramSocket receiver = new DatagramSocket(0)) {
            Agent.Run run = blockedWrite(home(), "-Doceanic.log.mode=remote", "-Doceanic.log.host=localhost:" + receiver.getLocalPort());
            assertTrue(run.out.contains("stopped java.io.FileNotFoundException"), run.out);
            receiver.setSoTimeout(2000);
            try {
                while (true) {
                    DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
                    receiver.receive(packet);
                    udp.append(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
                }
            } catch (SocketTimeoutException allRead) {
                // the agent has ended, so every datagram it sent is here
            }
        }
        assertTrue(udp.toString().matches("(?s)<\\d+>1 .*CEF:0\\|.*Execute Rule.*msg=write blocked.*"), udp.toString());

        String tcp;
        try (ServerSocket receiver = new ServerSocket(0)) {
            // the prefix in capitals, which the settings check accepts as well
            Agent.Run run = blockedWrite(home(), "-Doceanic.log.mode=both", "-Doceanic.log.file=" + dir.resolve("events.log"),
                "-Doceanic.log.host=TCP:localhost:" + receiver.getLocalPort());
            assertTrue(!run.out.contains("log4j:ERROR"), run.out);
            receiver.setSoTimeout(2000);
            try (Socket connection = receiver.accept(); InputStream in = connection.getInputStream()) {
                tcp = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        assertTrue(tcp.contains("msg=write blocked"), tcp);
    }

    /** An event longer than a datagram, in letters of two bytes each, is sent in parts that each fit. */
    @Test
    void longEventOfWideLettersIsSplitIntoDatagramsThatFit() throws Exception {
        String text = "\u00e9".repeat(600);
        Agent.write(dir, "rules.armr", Agent.RULES_HEADER + "rule filesystem \"No writes to secret\"\n"
            + " operation write\n paths \"" + dir.resolve("secret*") + "\"\n action protect\n log \"" + text + "\"\nend\n");
        StringBuilder udp = new StringBuilder();
        try (DatagramSocket receiver = new DatagramSocket(0)) {
            Agent.Run run = Agent.protect(dir, Arrays.asList(home(), "-Dfile.encoding=UTF-8", "-Doceanic.log.mode=remote",
                "-Doceanic.log.host=localhost:" + receiver.getLocalPort()), "security.apps.Attempt", "write", dir.resolve("secret.txt").toString());
            assertTrue(run.out.contains("stopped java.io.FileNotFoundException"), run.out);
            receiver.setSoTimeout(2000);
            try {
                while (true) {
                    DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
                    receiver.receive(packet);
                    assertTrue(packet.getLength() <= 1024, "datagram of " + packet.getLength() + " bytes");
                    udp.append(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
                }
            } catch (SocketTimeoutException allRead) {
                // the agent has ended, so every datagram it sent is here
            }
        }
        assertTrue(udp.toString().replaceAll("[^\u00e9]", "").equals(text), udp.toString());
    }

    @Test
    void badModeOrHostIsReported() throws Exception {
        String out = Agent.protect(dir, "security.apps.Hello", home(), "-Doceanic.log.mode=syslog", "-Doceanic.log.host=localhost:514").out;
        assertTrue(out.contains("Security events logging properties are invalid: syslog is not a valid value for oceanic.log.mode."
            + " Reason: Allowed values are [LOCAL, REMOTE, BOTH]"), out);
        out = Agent.protect(dir, "security.apps.Hello", home(), "-Doceanic.log.mode=remote", "-Doceanic.log.host=localhost").out;
        assertTrue(out.contains("localhost is not a valid value for oceanic.log.host."
            + " Reason: hostname and port must be separated by a colon (:)"), out);
    }
}
