package valvirel.core.trampolines;

import java.io.IOException;

import valvirel.core.recompiler.EnterHookFor;

/**
 * Hooks the methods of the WebLogic servlet output stream. The response traps cannot wrap that
 * class in a proxy, so they hand out an unconstructed instance of it whose tag refers to the
 * output verifier; the implementation sends each call on such an instance to the verified output
 * and skips the original method. Calls on ordinary instances run unchanged.
 */
public abstract class WeblogicServletOutputStreamTrampoline extends BootstrapTrampoline
{
	private static WeblogicServletOutputStreamTrampoline impl;

	protected WeblogicServletOutputStreamTrampoline()
	{
		// The first instance constructed wins, and later ones are ignored.
		if (impl == null)
			impl = this;
	}

	protected abstract Object writeImpl(Object self, int b) throws IOException;

	protected abstract Object writeImpl(Object self, byte[] b) throws IOException;

	protected abstract Object writeImpl(Object self, byte[] b, int off, int len) throws IOException;

	protected abstract Object printImpl(Object self, String s) throws IOException;

	protected abstract Object printlnImpl(Object self, String s) throws IOException;

	protected abstract Object printlnImpl(Object self) throws IOException;

	protected abstract Object flushImpl(Object self) throws IOException;

	protected abstract Object closeImpl(Object self) throws IOException;

	@EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.write(I)V")
	public static Object write(Object proxy, Object self, int b)
		throws IOException
	{
		return impl.writeImpl(self, b);
	}

	@EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.write([B)V")
	public static Object write(Object proxy, Object self, byte[] b)
		throws IOException
	{
		return impl.writeImpl(self, b);
	}

	@EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.write([BII)V")
	public static Object write(Object proxy, Object self, byte[] b, int off, int len)
		throws IOException
	{
		return impl.writeImpl(self, b, off, len);
	}

	@EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.print(Ljava/lang/String;)V")
	public static Object print(Object proxy, Object self, String s)
		throws IOException
	{
		return impl.printImpl(self, s);
	}

	@EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.println(Ljava/lang/String;)V")
	public static Object println(Object proxy, Object self, String s)
		throws IOException
	{
		return impl.printlnImpl(self, s);
	}

	@EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.println()V")
	public static Object println(Object proxy, Object self)
		throws IOException
	{
		return impl.printlnImpl(self);
	}

	@EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.flush()V")
	public static Object flush(Object proxy, Object self)
		throws IOException
	{
		return impl.flushImpl(self);
	}

	@EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.close()V")
	public static Object close(Object proxy, Object self)
		throws IOException
	{
		return impl.closeImpl(self);
	}
}
