package valvirel.host.dynatrace;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import valvirel.host.ClassLoaderBackend;

//----------------------------------------------------------------------------//
//                                                                            //
//                 DynatraceNativeAgentSupportClassLoader                     //
//                                                                            //
//----------------------------------------------------------------------------//
/**
 *
 *  Lets a Dynatrace native agent see guest class files before they are
 *  recompiled. The class file is defined in a throwaway instance of this
 *  loader, so the agent's class file load hook runs on it; the bytes the
 *  agent leaves are caught by end, and transform hands them back. Until
 *  install has run, class files pass unchanged.
 *
 */
public final
class DynatraceNativeAgentSupportClassLoader
    extends ClassLoader
{
    /**
     * Set by install; false leaves every class file unchanged.
     */
    private static volatile boolean installed;

    /**
     * The class file as the load hooks before the end transformer left it.
     */
    private byte[] seen;

    private DynatraceNativeAgentSupportClassLoader()
    {
        // No parent: nothing of the guest class is meant to resolve here.
        super(null);
    }

    /**
     * Registers the transformer that catches the bytes for end. It runs after the native agent's
     * hook, because the agent behind the Instrumentation was loaded after it.
     */
    public static
    void install(final Instrumentation instrumentation)
    {
        instrumentation.addTransformer(new EndTransformer(), false);
        installed = true;
    }

    /**
     * Returns the class file as the native agent changed it, or null when it is unchanged or
     * support is not installed.
     */
    public static
    byte[] transform(final ClassLoaderBackend loader,
                     final String dotName,
                     final byte[] code,
                     final int off,
                     final int len)
    {
        if (!installed)
        {
            return null;
        }

        final DynatraceNativeAgentSupportClassLoader probe =
            new DynatraceNativeAgentSupportClassLoader();
        try
        {
            probe.defineClass(dotName, code, off, len);
        }
        catch (Throwable ignored)
        {
            // The load hooks run before the class is linked; failing to resolve its supertypes
            // here is expected.
        }

        final byte[] result = probe.seen;
        if ((result == null) ||
            sameBytes(result, code, off, len))
        {
            return null;
        }
        return result;
    }

    /**
     * Called from the class file load hook with the bytes the earlier hooks left. Records them and
     * leaves them unchanged (null).
     */
    public
    byte[] end(final byte[] buffer)
    {
        seen = buffer;
        return null;
    }

    private static
    boolean sameBytes(final byte[] a, final byte[] b, final int off, final int len)
    {
        if (a.length != len)
        {
            return false;
        }
        for (int i = 0; i < len; i++)
        {
            if (a[i] != b[off + i])
            {
                return false;
            }
        }
        return true;
    }


    /**
     * Passes the class files defined by a support loader to its end.
     */
    static final
    class EndTransformer
        implements ClassFileTransformer
    {
        @Override
        public
        byte[] transform(final ClassLoader loader,
                         final String className,
                         final Class<?> clazz,
                         final ProtectionDomain domain,
                         final byte[] bytecode)
        {
            if (loader instanceof DynatraceNativeAgentSupportClassLoader)
            {
                return ((DynatraceNativeAgentSupportClassLoader) loader).end(bytecode);
            }
            return null;
        }
    }
}
