/*
 * Overrides the methods of the guest's java.nio.StringCharBuffer as a read-only char buffer,
 * building on the CharBufferHooks class it extends. The view methods (slice, duplicate,
 * asReadOnlyBuffer, subSequence) take a new proxy from the buffer's CharBufferProxy and wrap it
 * with newStringCharBuffer. Reads forward to the proxy, every write hook throws
 * ReadOnlyBufferException without touching it, and the property hooks return fixed values. No hook
 * uses its Tag argument.
 */
package valvirel.handle.nio;

import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.ReadOnlyBufferException;

import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;

public final class StringCharBufferHooks extends CharBufferHooks
{
	@MethodHookFor( override = true, method = "java/nio/StringCharBuffer.slice()Ljava/nio/CharBuffer;" )
	public static CharBuffer slice(Tag tag, CharBuffer buffer)
	{
		CharBufferProxy proxy = getProxy(buffer).slice();
		return newStringCharBuffer(proxy);
	}

	@MethodHookFor( override = true, method = "java/nio/StringCharBuffer.duplicate()Ljava/nio/CharBuffer;" )
	public static CharBuffer duplicate(Tag tag, CharBuffer buffer)
	{
		CharBufferProxy proxy = getProxy(buffer).duplicate();
		return newStringCharBuffer(proxy);
	}

	@MethodHookFor( override = true, method = "java/nio/StringCharBuffer.asReadOnlyBuffer()Ljava/nio/CharBuffer;" )
	public static CharBuffer asReadOnlyBuffer(Tag tag, CharBuffer buffer)
	{
		CharBufferProxy proxy = getProxy(buffer).asReadOnlyBuffer();
		return newStringCharBuffer(proxy);
	}

	@MethodHookFor( override = true, method = "java/nio/StringCharBuffer.get()C" )
	public static char get(Tag tag, CharBuffer buffer)
	{
		return getProxy(buffer).get();
	}

	@MethodHookFor( override = true, method = "java/nio/StringCharBuffer.get(I)C" )
	public static char get(Tag tag, CharBuffer buffer, int index)
	{
		return getProxy(buffer).get(index);
	}

	/**
	 * The write fails before the proxy is looked up, so the buffer's position is unchanged.
	 */
	@MethodHookFor( override = true, method = "java/nio/StringCharBuffer.put(C)Ljava/nio/CharBuffer;" )
	public static CharBuffer put(Tag tag, CharBuffer buffer, char value)
	{
		throw new ReadOnlyBufferException();
	}

	@MethodHookFor( override = true, method = "java/nio/StringCharBuffer.put(IC)Ljava/nio/CharBuffer;" )
	public static CharBuffer put(Tag tag, CharBuffer buffer, int index, char value)
	{
		throw new ReadOnlyBufferException();
	}

	@MethodHookFor( override = true, method = "java/nio/StringCharBuffer.compact()Ljava/nio/CharBuffer;" )
	public static CharBuffer compact(Tag tag, CharBuffer buffer)
	{
		throw new ReadOnlyBufferException();
	}

	/**
	 * A fixed answer, consistent with the write hooks above, which always throw.
	 */
	@MethodHookFor( override = true, method = "java/nio/StringCharBuffer.isReadOnly()Z" )
	public static boolean isReadOnly(Tag tag, CharBuffer buffer)
	{
		return true;
	}

	/**
	 * This hook passes start and end unchecked to the proxy's subSequence, and the result becomes
	 * a new guest object.
	 */
	@MethodHookFor( override = true, method = "java/nio/StringCharBuffer.subSequence(II)Ljava/nio/CharBuffer;" )
	public static CharBuffer subSequence(Tag tag, CharBuffer buffer, int start, int end)
	{
		CharBufferProxy proxy = getProxy(buffer).subSequence(start, end);
		return newStringCharBuffer(proxy);
	}

	/**
	 * Answers false without consulting the proxy.
	 */
	@MethodHookFor( override = true, method = "java/nio/StringCharBuffer.isDirect()Z" )
	public static boolean isDirect(Tag tag, CharBuffer buffer)
	{
		return false;
	}

	/**
	 * Returns the platform's native order from ByteOrder.nativeOrder instead of asking the proxy.
	 */
	@MethodHookFor( override = true, method = "java/nio/StringCharBuffer.order()Ljava/nio/ByteOrder;" )
	public static ByteOrder order(Tag tag, CharBuffer buffer)
	{
		return ByteOrder.nativeOrder();
	}
}
