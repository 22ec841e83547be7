package security;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Assertions;

/** Runs a JVM with the agent built into oceanic.home, the way a user starts it. */
final class Agent {
    static final File HOME = new File(System.getProperty("oceanic.home", "../../dist"));
    static final String JAVA = System.getProperty("java.home") + "/bin/java";
    /** The first lines of a rules file of the tests, before its rules. */
    static final String RULES_HEADER = "app \"Tests\" 1\nrequires ARMR/2.8\n";

    /** What a finished JVM printed and returned. */
    static final class Run {
        final int exit;
        final String out;

        Run(int exit, String out) {
            this.exit = exit;
            this.out = out;
        }
    }

    /** java [jvm arguments] with standard error merged into the output; killed after a minute. */
    static Run java(Path workDir, String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(JAVA);
        command.addAll(Arrays.asList(args));
        return run(workDir, command);
    }

    /** Runs a command with standard error merged into the output; killed after a minute. */
    static Run run(Path workDir, List<String> command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).directory(workDir.toFile()).redirectErrorStream(true).start();
        byte[] out = process.getInputStream().readAllBytes();
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        return new Run(process.exitValue(), new String(out, StandardCharsets.UTF_8));
    }

    /** Runs a main class of the test application under the agent, with -D settings before it. */
    static Run protect(Path workDir, String mainClass, String... settings) throws IOException, InterruptedException {
        return protect(workDir, Arrays.asList(settings), mainClass);
    }

    /** Runs a main class of the test application with its arguments under the agent, with -D settings before it. */
    static Run protect(Path workDir, List<String> settings, String mainClass, String... appArgs) throws IOException, InterruptedException {
        return run(workDir, command(settings, mainClass, appArgs));
    }

    /** The java command that runs a main class of the test application with its arguments under the agent, with -D settings before it. */
    static List<String> command(List<String> settings, String mainClass, String... args) {
        List<String> command = new ArrayList<>();
        command.add(JAVA);
        command.add("-javaagent:" + new File(HOME, "connect.jar").getAbsolutePath());
        command.addAll(settings);
        command.add("-cp");
        command.add(System.getProperty("test.classes", new File("target/test-classes").getAbsolutePath())
            + File.pathSeparator + System.getProperty("test.dependencies", ""));
        command.add(mainClass);
        command.addAll(Arrays.asList(args));
        return command;
    }

    /** The agent's home and its events log in a folder (events.log), then the more settings given. */
    static List<String> settings(Path dir, String... more) {
        List<String> settings = new ArrayList<>(Arrays.asList("-Doceanic.OceanicHome=" + HOME.getAbsolutePath(),
            "-Doceanic.log.file=" + dir.resolve("events.log")));
        settings.addAll(Arrays.asList(more));
        return settings;
    }

    /** The security events logged so far in the events.log of a folder. */
    static String events(Path dir) throws IOException {
        Path log = dir.resolve("events.log");
        return Files.exists(log) ? new String(Files.readAllBytes(log), StandardCharsets.UTF_8) : "";
    }

    /** The security events of a folder once one of them holds the text, or after the milliseconds given. */
    static String events(Path dir, String text, long millis) throws IOException, InterruptedException {
        long end = System.currentTimeMillis() + millis;
        String events = events(dir);
        while (!events.contains(text) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            events = events(dir);
        }
        return events;
    }

    /** A port that is free on this machine now. */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Starts a server application of the tests under the agent in a folder, its output going to app.out
     * there, and waits (a minute at most) until it prints "started".
     */
    static Process serve(Path dir, List<String> settings, String mainClass, String... args) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command(settings, mainClass, args)).directory(dir.toFile()).redirectErrorStream(true)
            .redirectOutput(dir.resolve("app.out").toFile()).start();
        long end = System.currentTimeMillis() + 60000;
        while (!output(dir).contains("started")) {
            if (!process.isAlive() || System.currentTimeMillis() > end) {
                process.destroyForcibly();
                Assertions.fail(output(dir));
            }
            Thread.sleep(100);
        }
        return process;
    }

    /** What the server application started in a folder has printed so far. */
    static String output(Path dir) {
        try {
            return new String(Files.readAllBytes(dir.resolve("app.out")), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Starts the console stand-in of stubs/console on a port, serving the rules of a folder. */
    static Process console(int port, Path rules) throws IOException {
        File stub = new File(HOME.getAbsoluteFile().getParentFile(), "stubs/console/ConsoleStub.java");
        return new ProcessBuilder(JAVA, stub.getPath(), String.valueOf(port), rules.toString())
            .redirectErrorStream(true).start();
    }

    static Path write(Path dir, String name, String text) throws IOException {
        return Files.write(dir.resolve(name), text.getBytes(StandardCharsets.UTF_8));
    }

    private Agent() {
    }
}
