/*
 * Adapts a guest WritableByteChannel to the host-facing WritableByteChannelFrontend. close and
 * isOpen forward directly to the channel. write wraps the host ByteBufferBackend in a new guest
 * ByteBuffer handle on every call and returns the channel's byte count.
 */
package valvirel.handle.nio.channels;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

import valvirel.handle.nio.ByteBufferHooks;
import valvirel.host.nio.ByteBufferBackend;
import valvirel.host.nio.channels.WritableByteChannelFrontend;

@Inaccessible
public final class WritableByteChannelFrontendImpl implements WritableByteChannelFrontend
{
	private WritableByteChannel channel;

	private WritableByteChannelFrontendImpl()
	{
	}

	/**
	 * This is the only way to build an instance. The channel is stored as given, so a null channel
	 * fails with NullPointerException only on first use.
	 */
	static WritableByteChannelFrontendImpl wrap(final WritableByteChannel chan)
	{
		final WritableByteChannelFrontendImpl ret = new WritableByteChannelFrontendImpl();
		ret.channel = chan;
		return ret;
	}

	@Override
	public void close() throws IOException
	{
		channel.close();
	}

	@Override
	public boolean isOpen()
	{
		return channel.isOpen();
	}

	@Override
	public int write(final ByteBufferBackend backend) throws IOException
	{
		return channel.write(PrivilegedAccessor.byteBufferNewHandle(backend));
	}

	private static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor
	{
		private static ByteBuffer byteBufferNewHandle(final ByteBufferBackend backend)
		{
			return ByteBufferHooks.newHandle(backend);
		}
	}
}
