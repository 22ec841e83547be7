package valvirel.host.dynatrace;

import java.lang.instrument.Instrumentation;

import valvirel.host.ClassLoaderBackend;

//----------------------------------------------------------------------------//
//                                                                            //
//              D y n a t r a c e I n j e c t o r T r a n s f o r m e r       //
//                                                                            //
//----------------------------------------------------------------------------//
/**
 *
 *  Class file load hook for the classes that a ClassLoaderBackend defines
 *  while Dynatrace support is on. Those class files were already shown to
 *  the Dynatrace agent before recompiling (DynatraceNativeAgentSupportClassLoader),
 *  so they are left as they come: no Dynatrace agent ships with the
 *  product, and there is nothing of its to inject.
 *
 */
public final
class DynatraceInjectorTransformer
{
    private DynatraceInjectorTransformer()
    {
    }

    /**
     * Called once the container has started. With no Dynatrace agent classes there is nothing to
     * activate.
     */
    public static
    void activate(final Instrumentation instrumentation)
    {
    }

    /**
     * Returns null: the class file stays unchanged.
     */
    public static
    byte[] ClassFileLoadHook(final ClassLoaderBackend loader,
                             final byte[] buffer)
    {
        return null;
    }
}
