/*
 * Passes class bytes from the core native agent hook to the Dynatrace class transformer. The
 * loader reference is cast to ClassLoaderBackend, so any other reference type fails the cast.
 */
package valvirel.host.env;

import valvirel.core.env.ClassLoaderReference;
import valvirel.core.env.NativeAgentSupport;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.dynatrace.DynatraceNativeAgentSupportClassLoader;

public final class HostNativeAgentSupport extends NativeAgentSupport
{
    @Override
    protected byte[] transformImpl(ClassLoaderReference cl, String dotName, byte[] code, int off, int len)
    {
        return DynatraceNativeAgentSupportClassLoader.transform((ClassLoaderBackend)cl, dotName, code, off, len);
    }
}
