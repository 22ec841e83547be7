package security.apps;

/**
 * A host application with a JNI library of its own: attaches the container's JNI hooks (the class
 * initialization of JNIEnvHooks), then loads the library named by the first argument, whose native
 * method calls back through FindClass, GetMethodID and CallIntMethod.
 */
public class JniApp {
    private final int factor;

    JniApp(int factor) {
        this.factor = factor;
    }

    public int times(int value) {
        return factor * value;
    }

    static native int timesThroughJni(Object app, int value);

    public static void main(String[] args) throws Exception {
        Class<?> hooks = Class.forName("valvirel.host.zones.JNIEnvHooks");
        System.out.println("attached " + hooks.getMethod("isAttachedToJVMTI").invoke(null));
        System.load(args[0]);
        System.out.println("times " + timesThroughJni(new JniApp(6), 7));
    }
}
