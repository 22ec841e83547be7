/*
 * Replaces methods of the JDK's NTLMAuthSequence with static hooks, on Windows and only for the
 * Oracle JREs listed. The constructor hooks build an NTLMAuthBackend from the username, password
 * and domain and park it in tag.reference. The getAuthHeader and isComplete hooks read that same
 * field back and forward to the backend, so the constructor hook must have run first on the same
 * tag. The initFirst hooks do nothing, and each JRE group gets its own copy of a hook because the
 * hooked class sits in a different package.
 */
package valvirel.handle.sun.net;

import sylara.unsafe.Inaccessible;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.core.utils.AgentInstantiationError;
import valvirel.host.net.NTLMAuthBackend;

/**
 * Hooks for NTLMAuthSequence
 */
@Inaccessible
public final class NTLMAuthHooks {

    /**
     * The constructor is private and throws AgentInstantiationError, so even reflective calls
     * cannot create an instance; the class only holds static hook methods.
     */
    private NTLMAuthHooks() {

        throw new AgentInstantiationError("Instances not allowed");
    }

    /**
     * All three initFirst variants have empty bodies, so whatever the hooked method did runs no
     * more on the listed JREs.
     */
    @MethodHookFor(
            method = "sun/net/www/protocol/http/NTLMAuthSequence.initFirst()V",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6},
            os = {OSInfo.WINDOWS})
    public static void initFirst(Tag tag, Class<?> ignore) {
        // no operation
    }

    @MethodHookFor(
            method = "sun/net/www/protocol/http/ntlm/NTLMAuthSequence.initFirst()V",
            jre = {JREInfo.ORACLE_7},
            os = {OSInfo.WINDOWS})
    public static void initFirstJava7EarlyUpdates(Tag tag, Class<?> ignore) {
        // no operation
    }

    /**
     * ORACLE_7 appears both here and on the initFirst()V hook above, so a Java 7 class with either
     * signature is covered.
     */
    @MethodHookFor(
            method = "sun/net/www/protocol/http/ntlm/NTLMAuthSequence.initFirst(Ljava/lang/Class;)V",
            jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.WINDOWS})
    public static void initFirst(Tag tag, Class<?> ignore, Class<?> status) {
        // no operation
    }

    @MethodHookFor(
            method = "sun/net/www/protocol/http/NTLMAuthSequence.<init>(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6},
            os = {OSInfo.WINDOWS})
    public static void init(
            Tag tag, Object prime, String username, String password, String ntdomain) {
        // This value is the state that the getAuthHeader and isComplete hooks cast back for the
        // same tag; a new sequence gets a new backend built from its own credentials.
        tag.reference = new NTLMAuthBackend(username, password, ntdomain);
    }

    @MethodHookFor(
            method = "sun/net/www/protocol/http/ntlm/NTLMAuthSequence.<init>(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V",
            jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.WINDOWS})
    public static void initJava7Plus(
            Tag tag, Object prime, String username, String password, String ntdomain) {
        tag.reference = new NTLMAuthBackend(username, password, ntdomain);
    }

    @MethodHookFor(
            method = "sun/net/www/protocol/http/NTLMAuthSequence.getAuthHeader(Ljava/lang/String;)Ljava/lang/String;",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6},
            os = {OSInfo.WINDOWS})
    public static String getAuthHeader(Tag tag, Object prime, String token) {
        // If no constructor hook stored a backend in this tag, reference is null and the call
        // below throws NullPointerException.
        NTLMAuthBackend backend = (NTLMAuthBackend) tag.reference;
        return backend.getAuthHeader(token);
    }

    @MethodHookFor(
            method = "sun/net/www/protocol/http/ntlm/NTLMAuthSequence.getAuthHeader(Ljava/lang/String;)Ljava/lang/String;",
            jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.WINDOWS})
    public static String getAuthHeaderJava7Plus(Tag tag, Object prime, String token) {
        NTLMAuthBackend backend = (NTLMAuthBackend) tag.reference;
        return backend.getAuthHeader(token);
    }

    @MethodHookFor(
            method = "sun/net/www/protocol/http/ntlm/NTLMAuthSequence.isComplete()Z",
            jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.WINDOWS})
    public static boolean isComplete(Tag tag, Object prime) {
        // Only the ntlm-package class is hooked here, so older JREs keep their own isComplete.
        NTLMAuthBackend backend = (NTLMAuthBackend) tag.reference;
        return backend.isComplete();
    }
}
