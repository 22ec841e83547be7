package valvirel.core.trampolines;

import java.io.IOException;

import valvirel.core.recompiler.EnterHookFor;

/**
 * Hooks the methods of the WebLogic JSP writer. The response traps cannot wrap that class in a
 * proxy, so they hand out an unconstructed instance of it whose tag refers to the output
 * verifier; the implementation sends each call on such an instance to the verified writer and
 * skips the original method. Calls on ordinary instances run unchanged.
 */
public abstract class WeblogicJspWriterTrampoline extends BootstrapTrampoline
{
	private static WeblogicJspWriterTrampoline impl;

	protected WeblogicJspWriterTrampoline()
	{
		// The first instance constructed wins, and later ones are ignored.
		if (impl == null)
			impl = this;
	}

	protected abstract Object writeImpl(Object self, int c) throws IOException;

	protected abstract Object writeImpl(Object self, char[] cbuf) throws IOException;

	protected abstract Object writeImpl(Object self, char[] cbuf, int off, int len) throws IOException;

	protected abstract Object writeImpl(Object self, String str) throws IOException;

	protected abstract Object writeImpl(Object self, String str, int off, int len) throws IOException;

	protected abstract Object printImpl(Object self, String s) throws IOException;

	protected abstract Object printlnImpl(Object self, String s) throws IOException;

	protected abstract Object printlnImpl(Object self) throws IOException;

	protected abstract Object newLineImpl(Object self) throws IOException;

	protected abstract Object flushImpl(Object self) throws IOException;

	protected abstract Object closeImpl(Object self) throws IOException;

	@EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.write(I)V")
	public static Object write(Object proxy, Object self, int c)
		throws IOException
	{
		return impl.writeImpl(self, c);
	}

	@EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.write([C)V")
	public static Object write(Object proxy, Object self, char[] cbuf)
		throws IOException
	{
		return impl.writeImpl(self, cbuf);
	}

	@EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.write([CII)V")
	public static Object write(Object proxy, Object self, char[] cbuf, int off, int len)
		throws IOException
	{
		return impl.writeImpl(self, cbuf, off, len);
	}

	@EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.write(Ljava/lang/String;)V")
	public static Object write(Object proxy, Object self, String str)
		throws IOException
	{
		return impl.writeImpl(self, str);
	}

	@EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.write(Ljava/lang/String;II)V")
	public static Object write(Object proxy, Object self, String str, int off, int len)
		throws IOException
	{
		return impl.writeImpl(self, str, off, len);
	}

	@EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.print(Ljava/lang/String;)V")
	public static Object print(Object proxy, Object self, String s)
		throws IOException
	{
		return impl.printImpl(self, s);
	}

	@EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.println(Ljava/lang/String;)V")
	public static Object println(Object proxy, Object self, String s)
		throws IOException
	{
		return impl.printlnImpl(self, s);
	}

	@EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.println()V")
	public static Object println(Object proxy, Object self)
		throws IOException
	{
		return impl.printlnImpl(self);
	}

	@EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.newLine()V")
	public static Object newLine(Object proxy, Object self)
		throws IOException
	{
		return impl.newLineImpl(self);
	}

	@EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.flush()V")
	public static Object flush(Object proxy, Object self)
		throws IOException
	{
		return impl.flushImpl(self);
	}

	@EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.close()V")
	public static Object close(Object proxy, Object self)
		throws IOException
	{
		return impl.closeImpl(self);
	}
}
