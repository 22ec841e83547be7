/*
 * Hands class bytes, the slice of code from off for len bytes, to one implementation installed
 * once; a second non-null install throws IllegalStateException.
 */
package valvirel.core.env;

public abstract class NativeAgentSupport {
    private static NativeAgentSupport support;

    public static void install(NativeAgentSupport impl) {
        if(support!=null) {
            throw new IllegalStateException();
        }
        support = impl;
    }

    protected abstract byte[] transformImpl(ClassLoaderReference cl, String dname, byte[] code, int off, int len);

    public static byte[] transform(ClassLoaderReference cl, String dname, byte[] code, int off, int len) {
        NativeAgentSupport impl = support;
        if(null!=impl) {
            return impl.transformImpl(cl, dname, code, off, len);
        }
        // Without an implementation the result is null, not the input.
        return null;
    }
}
