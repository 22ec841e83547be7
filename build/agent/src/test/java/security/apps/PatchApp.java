package security.apps;

/**
 * A protected application with a method that a virtual patch may change: it parses its argument
 * as a number and prints "parsed N", or the class and message of what stopped it.
 */
public class PatchApp {
    static int parse(String text) {
        return Integer.parseInt(text);
    }

    public static void main(String[] args) {
        System.out.println(Attempt.outcome("parsed", () -> parse(args[0])));
        System.out.flush();
        System.exit(0);
    }
}
