/*
 * Guest variant of the taint trampoline. The constructor passes three zero bytes and the TAINTING
 * self-test flag to the common base class, then registers hooks for the taint trampoline and the
 * three fast string trampolines. toString goes to ToStringHooks. The hash code, capacity-expansion
 * and trimToSize operations are not supported in the guest and always throw.
 */
package valvirel.handle.tainting;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.HookInfoFactory;
import valvirel.core.tainting.CommonTaintTrampolineImpl;
import valvirel.core.trampolines.FastStringBufferTrampoline;
import valvirel.core.trampolines.FastStringBuilderTrampoline;
import valvirel.core.trampolines.FastStringTrampoline;
import valvirel.core.trampolines.TaintTrampoline;
import valvirel.handle.lang.ToStringHooks;

public final class GuestTaintTrampolineImpl extends CommonTaintTrampolineImpl {

    public GuestTaintTrampolineImpl() {

        super(
                (byte) 0,
                (byte) 0,
                (byte) 0,
                BuiltInSelfTest.TAINTING.isEnabled());

        // These four loads run after super() returns, in the order given, so the hooks for all
        // four trampoline classes are set up once the constructor finishes.
        HookInfoFactory.loadHooks(TaintTrampoline.class);
        HookInfoFactory.loadHooks(FastStringTrampoline.class);
        HookInfoFactory.loadHooks(FastStringBufferTrampoline.class);
        HookInfoFactory.loadHooks(FastStringBuilderTrampoline.class);
    }

    @Override
    protected final String toStringImpl(Object object) {

        return ToStringHooks.toString(object);
    }

    /**
     * Declared to return the exception so callers can write "throw unsupported()" and end the
     * method body. Self-test failure reporting comes first, through failIfEnabled; the
     * UnsupportedOperationException is then thrown here and never actually returned.
     */
    private static UnsupportedOperationException unsupported() {

        BuiltInSelfTest.ENVIRONMENT.failIfEnabled("unsupported by guest");
        throw new UnsupportedOperationException();
    }

    @Override
    protected int hashCodeImpl(String chars) {

        throw unsupported();
    }

    @Override
    protected int taintedHashCode(String string, int hashCode) {

        throw unsupported();
    }

    @Override
    protected void expandCapacityImpl(Object string, char[] value, int currentLength) {

        throw unsupported();
    }

    @Override
    protected void expandCapacityImpl(Object string, byte[] value, byte compressionFlag,
                                      int currentLength) {

        throw unsupported();
    }

    @Override
    protected void trimToSizeImpl(Object string) {

        throw unsupported();
    }
}
