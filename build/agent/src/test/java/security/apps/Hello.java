package security.apps;

/** The smallest protected application: prints a greeting. */
public class Hello {
    public static final String GREETING = "hello from the protected application";

    public static void main(String[] args) {
        System.out.println(GREETING);
    }
}
