package security.apps;

import java.io.FileOutputStream;

/**
 * A protected application that lives on a while, for rules that come later (from the console):
 * tries a file write every half second until a rule stops it or the seconds given are over,
 * prints "done" or the class of what stopped it, then stays the seconds given once more.
 */
public class Lingers {
    public static void main(String[] args) throws Exception {
        long seconds = Long.parseLong(args[1]);
        long end = System.currentTimeMillis() + seconds * 1000;
        String result = "done";
        while (System.currentTimeMillis() < end) {
            try (FileOutputStream out = new FileOutputStream(args[0])) {
                out.write('x');
            } catch (Exception e) {
                result = "stopped " + e.getClass().getName();
                break;
            }
            Thread.sleep(500);
        }
        System.out.println(result);
        System.out.flush();
        Thread.sleep(seconds * 1000);
        System.exit(0);
    }
}
