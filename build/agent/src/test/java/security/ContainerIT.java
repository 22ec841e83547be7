package security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The container starts from valvirel.host.launcher.Main in advanced launch mode, with the agent jars
 * on the boot class path and the native agent library, as far as this machine allows (there is no
 * guest runtime: it stops in the boot list, at the first class that needs the guest runtime's own
 * classes); with the library's JNI hooks attached, a host JNI library still works.
 */
class ContainerIT {
    @TempDir
    Path dir;

    @Test
    void startLoadsTheBootListUpToTheGuestRuntime() throws Exception {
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
        Agent.Run run = Agent.java(dir, "-agentpath:" + home + "/liboceanic.so",
            "-Xbootclasspath/a:" + home + "/core.jar" + File.pathSeparator + home + "/host.jar",
            "-javaagent:" + home + "/connect.jar", "-Doceanic.OceanicHome=" + home,
            "-Doceanic.ContainerHome=" + dir.resolve("jre"), "-Doceanic.ShowStart=true",
            "obnonex.Container", "-cp", System.getProperty("test.classes", new File("target/test-classes").getAbsolutePath()),
            "security.apps.Hello");
        assertNotEquals(0, run.exit);
        assertFalse(run.out.contains("BuiltInSelfTest.JNI"), run.out);
        assertFalse(run.out.contains("UnsatisfiedLinkError"), run.out);
        // The host loads the boot list's guest classes one by one; every one that guest.jar holds
        // is found, and the start stops at the first that needs a class of the guest runtime itself
        // (SocketImplFrontend extends the guest's java.net.SocketImpl).
        assertTrue(run.out.contains("ClassNotFoundException: java.net.SocketImpl"), run.out);
        assertFalse(run.out.contains("ClassNotFoundException: valvirel."), run.out);
        assertFalse(run.out.contains(security.apps.Hello.GREETING), run.out);
    }

    @Test
    void hostJniLibraryWorksWithTheHooksAttached() throws Exception {
        Path source = Files.writeString(dir.resolve("jniapp.c"), """
            #include <jni.h>
            JNIEXPORT jint JNICALL Java_security_apps_JniApp_timesThroughJni(JNIEnv *env, jclass c, jobject app, jint value)
            {
                jclass clazz = (*env)->FindClass(env, "security/apps/JniApp");
                jmethodID times = clazz != NULL ? (*env)->GetMethodID(env, clazz, "times", "(I)I") : NULL;
                return times != NULL ? (*env)->CallIntMethod(env, app, times, value) : -1;
            }
            """);
        String jdk = System.getProperty("java.home");
        Path library = dir.resolve("libjniapp.so");
        Agent.Run gcc = Agent.run(dir, List.of("gcc", "-shared", "-fPIC", "-I" + jdk + "/include", "-I" + jdk + "/include/linux",
            "-o", library.toString(), source.toString()));
        assertEquals(0, gcc.exit, gcc.out);

        String home = Agent.HOME.getAbsolutePath();
        Agent.Run run = Agent.java(dir, "-agentpath:" + home + "/liboceanic.so",
            "-Xbootclasspath/a:" + home + "/core.jar" + File.pathSeparator + home + "/host.jar",
            "-cp", System.getProperty("test.classes", new File("target/test-classes").getAbsolutePath()),
            "security.apps.JniApp", library.toString());
        assertEquals(0, run.exit, run.out);
        assertTrue(run.out.contains("attached true\ntimes 42"), run.out);
    }
}
