package security;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs a JVM with the agent built into oceanic.home, the way a user starts it. */
final class Agent {
    static final File HOME = new File(System.getProperty("oceanic.home", "../../dist"));
    static final String JAVA = System.getProperty("java.home") + "/bin/java";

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
        List<String> args = new ArrayList<>();
        args.add("-javaagent:" + new File(HOME, "connect.jar").getAbsolutePath());
        args.addAll(settings);
        args.add("-cp");
        args.add(System.getProperty("test.classes", new File("target/test-classes").getAbsolutePath())
            + File.pathSeparator + System.getProperty("test.dependencies", ""));
        args.add(mainClass);
        args.addAll(Arrays.asList(appArgs));
        return java(workDir, args.toArray(new String[0]));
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
