package valvirel.host.dynatrace;

import java.lang.instrument.Instrumentation;

//----------------------------------------------------------------------------//
//                                                                            //
//              D y n a t r a c e O n e A g e n t T r a n s f o r m e r       //
//                                                                            //
//----------------------------------------------------------------------------//
/**
 *
 *  Support for the Dynatrace OneAgent, installed with the native agent
 *  support when oceanic.SupportDynatrace is set. No OneAgent ships with
 *  the product, so there is nothing to transform for it.
 *
 */
public final
class DynatraceOneAgentTransformer
{
    private DynatraceOneAgentTransformer()
    {
    }

    /**
     * Does nothing while no OneAgent is present.
     */
    public static
    void install(final Instrumentation instrumentation)
    {
    }
}
