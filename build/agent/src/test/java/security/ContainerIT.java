package security;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Issue 9: the container starts from valvirel.host.launcher.Main in advanced launch mode, with the
 * agent jars on the boot class path, as far as this machine allows: it stops where the host attaches
 * to the native agent library (-agentlib:oceanic), which is not here.
 */
class ContainerIT {
    @TempDir
    Path dir;

    @Test
    void startReachesTheNativeAgentLibrary() throws Exception {
        // The guest JRE is only an rt.jar whose manifest names a Java 8 runtime.
        Path lib = Files.createDirectories(dir.resolve("jre/lib"));
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attributes.put(Attributes.Name.IMPLEMENTATION_TITLE, "Java Runtime Environment");
        attributes.put(Attributes.Name.IMPLEMENTATION_VERSION, "1.8.0_292");
        attributes.put(Attributes.Name.IMPLEMENTATION_VENDOR, "Oracle Corporation");
        attributes.put(Attributes.Name.SPECIFICATION_TITLE, "Java Platform API Specification");
        attributes.put(Attributes.Name.SPECIFICATION_VERSION, "1.8");
        attributes.put(Attributes.Name.SPECIFICATION_VENDOR, "Oracle Corporation");
        try (OutputStream out = new JarOutputStream(Files.newOutputStream(lib.resolve("rt.jar")), manifest)) {
            // the manifest alone
        }

        String home = Agent.HOME.getAbsolutePath();
        Agent.Run run = Agent.java(dir,
            "-Xbootclasspath/a:" + home + "/core.jar" + File.pathSeparator + home + "/host.jar",
            "-javaagent:" + home + "/connect.jar", "-Doceanic.OceanicHome=" + home,
            "-Doceanic.ContainerHome=" + dir.resolve("jre"),
            "obnonex.Container", "-cp", System.getProperty("test.classes", new File("target/test-classes").getAbsolutePath()),
            "security.apps.Hello");
        assertNotEquals(0, run.exit);
        assertTrue(run.out.contains("An invalid condition was detected for BuiltInSelfTest.JNI"), run.out);
        assertTrue(run.out.contains("UnsatisfiedLinkError: 'boolean valvirel.host.zones.JNIEnvHooks.attach("), run.out);
        assertFalse(run.out.contains(security.apps.Hello.GREETING), run.out);
    }
}
