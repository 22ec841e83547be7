/*
 * A Pipe whose sink and source channels forward every read, write, close and blocking change to a
 * single PipeBackend. Each channel copies the backend reference when it is created, so
 * setAttachedBackend must be called on the pipe before the first sink() or source() call. Guest
 * ByteBuffers reach the backend as host buffers through BufferHooks.makeHostBuffer, or as a single
 * ByteBufferBackend through the private accessor.
 */
package valvirel.handle.nio.channels;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.Pipe;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.ScatteringByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.channels.spi.SelectorProvider;

import valvirel.handle.nio.BufferHooks;
import valvirel.handle.nio.ByteBufferHooks;
import valvirel.host.nio.ByteBufferBackend;
import valvirel.host.nio.channels.PipeBackend;

import sun.nio.ch.SelectorProviderImpl;

@Inaccessible
public final class PipeImpl extends Pipe {

	@Inaccessible
	private PipeBackend attachedBackend;
	SelectorProviderImpl provider;

	/**
	 * Each channel is created once, on first request, and then cached; this is not synchronized.
	 */
	Pipe.SinkChannel sink = null;
	Pipe.SourceChannel source = null;

	public PipeImpl(SelectorProviderImpl selectorProviderImpl) {
		this.provider = selectorProviderImpl;
	}

	/**
	 * Captures the backend as it is at the first call. Later setAttachedBackend calls on the pipe
	 * do not reach a sink that already exists.
	 */
	@Override
	public Pipe.SinkChannel sink() {
		if (sink == null) {
			sink = new SinkChannel(provider, attachedBackend);
		}

		return sink;
	}

	@Override
	public Pipe.SourceChannel source() {
		if (source == null) {
			source = new SourceChannel(provider, attachedBackend);
		}

		return source;
	}

	public PipeBackend getAttachedBackend() {
		return attachedBackend;
	}

	public void setAttachedBackend(PipeBackend attachedBackend) {
		this.attachedBackend = attachedBackend;
	}

	/**
	 * The constructor that takes only a provider leaves the backend null until setAttachedBackend
	 * is called on the channel.
	 */
	public static class SourceChannel extends Pipe.SourceChannel implements ReadableByteChannel, ScatteringByteChannel {

		private PipeBackend attachedBackend;

		protected SourceChannel(java.nio.channels.spi.SelectorProvider provider, PipeBackend attachedBackend) {
			super(provider);
			this.attachedBackend = attachedBackend;
		}

		protected SourceChannel(java.nio.channels.spi.SelectorProvider provider) {
			super(provider);
		}

		/**
		 * The check is written as offset > dsts.length - length so it cannot overflow. For
		 * example, length 4, offset 3 and count 2 gives 3 > 2, which throws.
		 */
		@Override
		public long read(ByteBuffer[] dsts, int offset, int length) throws IOException {
			if (offset < 0 || length < 0 || offset > dsts.length - length) {
				throw new IndexOutOfBoundsException();
			}
			Object[] hostBuf = BufferHooks.makeHostBuffer(dsts, offset, length);
			// The offset is 0 because hostBuf already holds only the selected buffers.
			return attachedBackend.read(hostBuf, 0, length);
		}

		@Override
		public long read(ByteBuffer[] dsts) throws IOException {
			// No range check is needed, since the whole array is passed.
			Object[] hostBuf = BufferHooks.makeHostBuffer(dsts, 0, dsts.length);
			return attachedBackend.read(hostBuf);
		}

		@Override
		public int read(ByteBuffer dst) throws IOException {
			// A single buffer is handed over as its ByteBufferBackend and not converted.
			return attachedBackend.read(PrivilegedAccessor.getByteBackend(dst));
		}

		/**
		 * Closes only the source side of the backend; the sink closes its own side.
		 */
		@Override
		public void implCloseSelectableChannel() throws IOException {
			attachedBackend.closeSource();
		}

		@Override
		public void implConfigureBlocking(boolean block) throws IOException {
			attachedBackend.configureSourceBlocking(block);
		}

		public PipeBackend getAttachedBackend() {
			return attachedBackend;
		}

		public void setAttachedBackend(PipeBackend attachedBackend) {
			this.attachedBackend = attachedBackend;
		}

	}

	/**
	 * Mirrors SourceChannel for the write side, including the constructor that leaves the backend
	 * null.
	 */
	public static class SinkChannel extends Pipe.SinkChannel implements WritableByteChannel, GatheringByteChannel {

		private PipeBackend attachedBackend;

		protected SinkChannel(java.nio.channels.spi.SelectorProvider provider, PipeBackend attachedBackend) {
			super(provider);
			this.attachedBackend = attachedBackend;
		}

		protected SinkChannel(SelectorProvider provider) {
			super(provider);
		}

		/**
		 * Uses the same overflow-free range check as SourceChannel.read.
		 */
		@Override
		public long write(ByteBuffer[] srcs, int offset, int length) throws IOException {
			if (offset < 0 || length < 0 || offset > srcs.length - length) {
				throw new IndexOutOfBoundsException();
			}
			Object[] hostBuf = BufferHooks.makeHostBuffer(srcs, offset, length);
			return attachedBackend.write(hostBuf, 0, length);
		}

		@Override
		public long write(ByteBuffer[] srcs) throws IOException {
			Object[] hostBuf = BufferHooks.makeHostBuffer(srcs, 0, srcs.length);
			return attachedBackend.write(hostBuf);
		}

		@Override
		public int write(ByteBuffer src) throws IOException {
			return attachedBackend.write(PrivilegedAccessor.getByteBackend(src));
		}

		@Override
		public void implCloseSelectableChannel() throws IOException {
			// Closes only the sink side of the shared backend.
			attachedBackend.closeSink();
		}

		@Override
		public void implConfigureBlocking(boolean block) throws IOException {
			attachedBackend.configureSinkBlocking(block);
		}

		public PipeBackend getAttachedBackend() {
			return attachedBackend;
		}

		public void setAttachedBackend(PipeBackend attachedBackend) {
			this.attachedBackend = attachedBackend;
		}

	}

	@Inaccessible
	private static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {

		private static ByteBufferBackend getByteBackend(ByteBuffer src) {
			return ByteBufferHooks.getProxy(src).__byte_backend;
		}

	}
}
