/*
 * Provides one shared DynatraceBackendWrapper whose support check and undo-transformer setup both
 * forward to DynatraceBackend, and getInstance hands out that same anonymous instance on every
 * call.
 */
package valvirel.host.dynatrace;

import valvirel.core.dynatrace.DynatraceBackendWrapper;

public abstract class HostDynatraceBackendWrapper extends DynatraceBackendWrapper
{
    public static DynatraceBackendWrapper getInstance()
    {
        return INSTANCE;
    }

    private static final DynatraceBackendWrapper INSTANCE = new DynatraceBackendWrapper()
    {
        @Override
        public boolean isSupported()
        {
            return DynatraceBackend.isSupported();
        }

        @Override
        public void initUndoTransformer()
        {
            DynatraceBackend.initUndoTransformer();
        }
    };
}
