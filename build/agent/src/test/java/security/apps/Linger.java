package security.apps;

/** An application that stays up for a while: prints a greeting, then waits the milliseconds given. */
public class Linger {
    public static void main(String[] args) throws InterruptedException {
        System.out.println(Hello.GREETING);
        Thread.sleep(Long.parseLong(args[0]));
    }
}
