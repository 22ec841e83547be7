package security.apps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * A protected application that makes one call a rule may stop, named by its arguments, and prints
 * "done" when the call went through or the class and message of what stopped it.
 */
public class Attempt {
    public static void main(String[] args) throws Exception {
        try {
            System.out.println("done " + attempt(args));
        } catch (Throwable e) {
            System.out.println("stopped " + e.getClass().getName() + ": " + e.getMessage());
        }
        System.out.flush();
        System.exit(0);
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
            case "lookup":
                return InetAddress.getByName(args[1]).getHostAddress();
            case "deserialize":
                return copy(new ArrayList<>(java.util.Arrays.asList(args[1])));
            case "traverse":
                // args: folder name; the name comes in through deserialization, as untrusted data does
                try (FileInputStream in = new FileInputStream(args[1] + "/" + copy(args[2]))) {
                    return in.read();
                }
            case "sql":
                // args: url user password name; the name is pasted into the query as a careless application does
                try (Connection connection = DriverManager.getConnection(args[1], args[2], args[3]);
                     ResultSet rows = connection.createStatement().executeQuery("SELECT count(*) FROM pg_roles WHERE rolname = '" + args[4] + "'")) {
                    rows.next();
                    return rows.getInt(1);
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
