package security.apps;

import java.beans.XMLDecoder;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A protected application that deserializes an object or parses an XML document, named by its
 * first argument, and prints "done" when it went through or the class and message of what stopped it.
 */
public class MarshalApp {
    /** A serializable class that starts a process when it is read, as a gadget chain does. */
    static class Gadget implements Serializable {
        private static final long serialVersionUID = 1L;
        final String command;

        Gadget(String command) {
            this.command = command;
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            try {
                new ProcessBuilder(command).start().waitFor();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        System.out.println(Attempt.outcome("done", () -> run(args)));
        System.out.flush();
        System.exit(0);
    }

    static Object run(String[] args) throws Exception {
        switch (args[0]) {
            case "object":
                return Attempt.copy(new ArrayList<>(java.util.Arrays.asList("harmless")));
            case "bytes":
                return ((byte[]) Attempt.copy(new byte[Integer.parseInt(args[1])])).length;
            case "rce":
                return Attempt.copy(new Gadget("true")) != null;
            case "dos":
                return Attempt.copy(hashBomb(Integer.parseInt(args[1]))) != null;
            case "beans":
                try (XMLDecoder decoder = new XMLDecoder(new ByteArrayInputStream(args[1].getBytes(StandardCharsets.UTF_8)))) {
                    return decoder.readObject();
                }
            case "xml":
                return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(args[1].getBytes(StandardCharsets.UTF_8)))
                    .getDocumentElement().getTextContent().length();
            default:
                throw new IllegalArgumentException(args[0]);
        }
    }

    /** Nested sets whose hash codes, computed while the outer set is read, take 2^depth calls. */
    static Set<Object> hashBomb(int depth) {
        Set<Object> root = new HashSet<>();
        Set<Object> s1 = root;
        Set<Object> s2 = new HashSet<>();
        for (int i = 0; i < depth; i++) {
            Set<Object> t1 = new HashSet<>();
            Set<Object> t2 = new HashSet<>();
            t1.add("x");
            s1.add(t1);
            s1.add(t2);
            s2.add(t1);
            s2.add(t2);
            s1 = t1;
            s2 = t2;
        }
        return root;
    }
}
