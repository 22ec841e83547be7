package valvirel.handle.sun.misc;

import sylara.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;

import sun.misc.JavaLangAccess;
import sun.misc.SharedSecrets;

/**
 *
 * Method hooks for sun.misc.SharedSecrets
 *
 *
 */

@Inaccessible
public class SharedSecretsHooks {

    /**
     * The field is only compared with null, so its value is never used as a JavaLangAccess.
     */
    private static final FieldAccess<JavaLangAccess> SHARED_SECRETS_JAVA_IO_ACCESS
            = new FieldAccess<JavaLangAccess>("sun/misc/SharedSecrets.javaIOAccess");

    /**
     *
     * Initialises the {@code JavaIOAccess} instance only if {@code null}.
     *
     * @see SharedSecrets#getJavaIOAccess()
     *
     */

    private static final void initJavaIOAccess() {

        //only create one when none has been set yet
        if (SHARED_SECRETS_JAVA_IO_ACCESS.getObject(null) == null) {

            // Built through the system class loader's backend, so IOAccessImpl is resolved there.
            Object javaIoAccess = new ConstructorAccess<Object>(
                    BuiltInSelfTest.IO, ClassLoader.getSystemClassLoader().getAttachedBackend(), "sun/misc/IOAccessImpl.<init>()V"
            ).newInstance();

            // Installed through SharedSecrets.setJavaIOAccess rather than by writing the field
            // directly.
            new MethodAccess("sun/misc/SharedSecrets.setJavaIOAccess(Lsun/misc/JavaIOAccess;)V").invokeStatic(javaIoAccess);

        }

    }

    /**
     *
     * Hooks the SharedSecrets.getJavaIOAccess()
     *
     * @param tag the tag
     * @param prime SharedSecrets class token
     */

    @EnterHookFor(method = "sun/misc/SharedSecrets.getJavaIOAccess()Lsun/misc/JavaIOAccess;")
    public static Action getJavaIOAccess(Tag tag, Class<SharedSecrets> prime) {

        // Runs on entry, so the original getJavaIOAccess then finds the field already set.
        initJavaIOAccess();

        return Action.NOP;

    }

}
