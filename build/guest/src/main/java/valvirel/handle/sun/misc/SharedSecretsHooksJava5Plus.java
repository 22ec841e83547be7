package valvirel.handle.sun.misc;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.Proxy;

import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.Tag;
import valvirel.host.jvc.BootInfo;

import sun.misc.JavaLangAccess;
import sun.misc.SharedSecrets;

/**
 *
 * Java 5 and above hooks for sun.misc.SharedSecrets
 *
 *
 */

@Inaccessible
public class SharedSecretsHooksJava5Plus {

    /**
     *
     * Java 5 and up lang access dummy
     *
     */

    private static JavaLangAccess javaLangAccessDummy;

    /**
     *
     * Declares whether the dummy JavaLangAccess has been set
     */

    private static volatile boolean isJavaLangAccessSet = false;

    /**
     *
     * Initialises the dummy {@code JavaLangAccess} proxy only once,
     * except on IBM 6.
     *
     * @see SharedSecrets#getJavaLangAccess()
     *
     */

    private static final void initJavaLangAccess() {

        // On IBM 6 this always does nothing; on other JREs the flag limits installation to the
        // first call that gets here.
        if (BootInfo.getJRE() != JREInfo.IBM_6 && !isJavaLangAccessSet) {

            // Passes a null loader to Proxy.newProxyInstance; every call on the proxy goes to
            // JavaLangAccessInvocationHandler.
            javaLangAccessDummy
                    = (JavaLangAccess)Proxy.newProxyInstance(null,
                    new Class[] {JavaLangAccess.class}, new JavaLangAccessInvocationHandler()
            );

            SharedSecrets.setJavaLangAccess(javaLangAccessDummy);
            // Written after the setter call, so a thread that reads true through this volatile
            // also sees the proxy already installed.
            isJavaLangAccessSet = true;

        }

    }

    /**
     *
     * Hooks the SharedSecrets.getJavaLangAccess().
     *
     * @param tag the tag
     * @param prime SharedSecrets class instance
     */

    @EnterHookFor(method = "sun/misc/SharedSecrets.getJavaLangAccess()Lsun/misc/JavaLangAccess;")
    public static Action getJavaLangAccess(Tag tag, Class<SharedSecrets> prime) {

        // Runs on entry, so the original getJavaLangAccess then sees the installed proxy, except
        // on IBM 6.
        initJavaLangAccess();

        return Action.NOP;

    }

}
