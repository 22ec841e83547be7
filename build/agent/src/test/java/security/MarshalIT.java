package security;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The marshal rule stops Java deserialization and XML attacks on an application run under the agent, and logs them. */
class MarshalIT {
    private static final String RULES = Agent.RULES_HEADER
        + "rule marshal \"Deserialization\"\n deserialize java\n threats rce dos\n action protect\n log \"deserialization blocked\"\nend\n"
        + "rule marshal \"XML\"\n xxe reference-limit=50 reference-expansion-limit=1000\n action protect\n log \"xml blocked\"\nend\n";

    @TempDir
    Path dir;

    /** Runs security.apps.MarshalApp under the marshal rules and returns what it printed. */
    private String run(String... args) throws Exception {
        return runWith(null, args);
    }

    /** As run, with one more -D setting when it is not null. */
    private String runWith(String setting, String... args) throws Exception {
        Agent.write(dir, "rules.armr", RULES);
        Files.deleteIfExists(dir.resolve("events.log"));
        List<String> settings = Agent.settings(dir);
        if (setting != null) {
            settings.add(setting);
        }
        return Agent.protect(dir, settings, "security.apps.MarshalApp", args).out;
    }

    @Test
    void deserializationAttacksAreStoppedAndLogged() throws Exception {
        String out = run("rce");
        assertTrue(out.contains("stopped java.io.IOException"), out);
        assertTrue(Agent.events(dir).contains("methodName=java.lang.ProcessBuilder.start()"), Agent.events(dir));
        out = run("dos", "22");
        assertTrue(out.contains("stopped java.io.IOException"), out);
        assertTrue(Agent.events(dir).contains("methodName=java.util.AbstractSet.hashCode()"), Agent.events(dir));
        out = run("object");
        assertTrue(out.contains("done [harmless]"), out);
    }

    /** The read limit holds only when the constructor hook wraps the stream of each ObjectInputStream. */
    @Test
    void deserializationOverReadingItsLimitIsStopped() throws Exception {
        String out = runWith("-Doceanic.DeserialMaxRead=1000", "bytes", "5000");
        assertTrue(out.contains("stopped java.io.IOException"), out);
        assertTrue(Agent.events(dir).contains("bytesLimit=1000"), Agent.events(dir));
        out = runWith("-Doceanic.DeserialMaxRead=1000", "bytes", "500");
        assertTrue(out.contains("done 500"), out);
    }

    /** XMLDecoder starts the process through Method.invoke, where the hook's exception must reach it as the method's own. */
    @Test
    void xmlDecoderGadgetIsStopped() throws Exception {
        Path proof = dir.resolve("proof");
        String out = run("beans", "<java><object class=\"java.lang.ProcessBuilder\"><array class=\"java.lang.String\" length=\"2\">"
            + "<void index=\"0\"><string>touch</string></void><void index=\"1\"><string>" + proof + "</string></void></array>"
            + "<void method=\"start\"/></object></java>");
        assertTrue(out.contains("done java.lang.ProcessBuilder"), out);
        assertTrue(Agent.events(dir).contains("methodName=java.lang.ProcessBuilder.start()"), Agent.events(dir));
        assertFalse(Files.exists(proof));
    }

    @Test
    void xmlAttacksAreStoppedAndLogged() throws Exception {
        Path secret = Agent.write(dir, "secret.txt", "secret");
        String out = run("xml", "<!DOCTYPE r [<!ENTITY x SYSTEM \"" + secret.toUri() + "\">]><r>&x;</r>");
        assertTrue(out.contains("stopped java.io.IOException: The XML is using an external source"), out);
        assertTrue(Agent.events(dir).contains("xml blocked"), Agent.events(dir));
        out = run("xml", "<!DOCTYPE r [<!ENTITY a \"aaaaaaaaaa\"><!ENTITY b \"&a;&a;&a;&a;&a;&a;&a;&a;&a;&a;\">"
            + "<!ENTITY c \"&b;&b;&b;&b;&b;&b;&b;&b;&b;&b;\">]><r>&c;&c;</r>");
        assertTrue(out.contains("stopped java.io.IOException"), out);
        assertTrue(Agent.events(dir).contains("xml blocked"), Agent.events(dir));
        out = run("xml", "<r>hello</r>");
        assertTrue(out.contains("done 5"), out);
    }
}
