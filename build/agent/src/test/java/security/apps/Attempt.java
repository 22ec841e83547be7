package security.apps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;
import java.util.concurrent.Callable;

/**
 * A protected application that makes one call a rule may stop, named by its arguments, and prints
 * "done" when the call went through or the class and message of what stopped it.
 */
public class Attempt {
    public static void main(String[] args) throws Exception {
        System.out.println(outcome("done", () -> attempt(args)));
        System.out.flush();
        System.exit(0);
    }

    /** The word given and the result of a call, or "stopped" with the class and message of what stopped it. */
    static String outcome(String word, Callable<?> call) {
        try {
            return word + " " + call.call();
        } catch (Throwable e) {
            return "stopped " + e.getClass().getName() + ": " + e.getMessage();
        }
    }

    static Object attempt(String[] args) throws Exception {
        switch (args[0]) {
            case "read":
                try (FileInputStream in = new FileInputStream(args[1])) {
                    return in.read();
                }
            case "write":
                try (FileOutputStream out = new FileOutputStream(args[1])) {
                    out.write('x');
                    return args[1];
                }
            case "setWritable":
                return new File(args[1]).setWritable(false);
            case "exec":
                return new ProcessBuilder(args[1]).start().waitFor();
            case "connect":
                try (Socket socket = new Socket(args[1], Integer.parseInt(args[2]))) {
                    return socket.isConnected();
                }
            case "bind":
                try (ServerSocket server = new ServerSocket(Integer.parseInt(args[1]), 1, InetAddress.getLoopbackAddress())) {
                    return server.getLocalPort();
                }
            case "load":
                System.load(args[1]);
                return args[1];
            case "loadLibrary":
                System.loadLibrary(args[1]);
                return args[1];
            case "listenThenLoadLibrary":
                // the first server channel makes the JDK load a library of its own
                try (ServerSocketChannel server = ServerSocketChannel.open()) {
                    server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
                }
                System.loadLibrary(args[1]);
                return args[1];
            case "lookup":
                return InetAddress.getByName(args[1]).getHostAddress();
            case "traverse":
                // args: folder name; the name comes in through deserialization, as untrusted data does
                try (FileInputStream in = new FileInputStream(args[1] + "/" + copy(args[2]))) {
                    return in.read();
                }
            default:
                throw new IllegalArgumentException(args[0]);
        }
    }

    /** A copy of an object through serialization. */
    static Object copy(Object object) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            return in.readObject();
        }
    }
}
