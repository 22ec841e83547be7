/*
 * Presents a guest ReadableByteChannel to host code through the ReadableByteChannelFrontend
 * interface. The host passes a ByteBufferBackend, which is wrapped in a guest ByteBuffer handle
 * and read into by the guest channel. Instances come only from wrap.
 */
package valvirel.handle.nio.channels;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

import valvirel.handle.nio.ByteBufferHooks;
import valvirel.host.nio.ByteBufferBackend;
import valvirel.host.nio.channels.ReadableByteChannelFrontend;

@Inaccessible
public final class ReadableByteChannelFrontendImpl implements ReadableByteChannelFrontend {

	private ReadableByteChannel channel;

	/**
	 * Private, so wrap is the only place the channel field gets set.
	 */
	private ReadableByteChannelFrontendImpl() {
	}

	static ReadableByteChannelFrontendImpl wrap(ReadableByteChannel chan) {
		ReadableByteChannelFrontendImpl ret = new ReadableByteChannelFrontendImpl();
		ret.channel = chan;
		return ret;
	}

	public void close() throws IOException {
		channel.close();
	}

	public boolean isOpen() {
		return channel.isOpen();
	}

	/**
	 * Makes a new ByteBuffer handle for each call and returns the channel's own result, which is
	 * -1 at end of stream under the ReadableByteChannel contract.
	 */
	public int read(ByteBufferBackend backend) throws IOException {
		return channel.read(PrivilegedAccessor.byteBufferNewHandle(backend));
	}

	@Inaccessible
	private static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
		private static ByteBuffer byteBufferNewHandle(ByteBufferBackend backend) {
			return ByteBufferHooks.newHandle(backend);
		}
	}
}
