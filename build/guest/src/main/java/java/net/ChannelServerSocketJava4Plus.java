package java.net;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.IllegalBlockingModeException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import valvirel.handle.nio.channels.ServerSocketChannelImplJava4Plus;
import valvirel.host.net.StandardSocketOptionsEnum;

/**
 * The ServerSocket view of a guest server socket channel. It holds no socket of its own: binding,
 * accepting, options and closing all go to the channel; the plain impl that ServerSocket() makes
 * stays unused.
 */
@Inaccessible
public class ChannelServerSocketJava4Plus extends ServerSocket {

	protected final ServerSocketChannelImplJava4Plus channel;

	// Accept timeout in milliseconds; 0 waits without limit.
	private volatile int timeout = 0;

	public ChannelServerSocketJava4Plus(final ServerSocketChannelImplJava4Plus channel) throws IOException {
		super();
		this.channel = channel;
	}

	@Override
	public void bind(final SocketAddress local) throws IOException {
		bind(local, 50);
	}

	@Override
	public void bind(final SocketAddress local, final int backlog) throws IOException {
		channel.bind(local == null ? new InetSocketAddress(0) : local, backlog < 1 ? 50 : backlog);
	}

	@Override
	public InetAddress getInetAddress() {
		return channel.isBound() ? channel.localAddress().getAddress() : null;
	}

	@Override
	public int getLocalPort() {
		return channel.isBound() ? channel.localAddress().getPort() : -1;
	}

	@Override
	public SocketAddress getLocalSocketAddress() {
		return channel.isBound() ? channel.localAddress() : null;
	}

	/**
	 * Accepts on the channel, which must be in blocking mode. With a timeout set, the channel is
	 * switched to non-blocking for the wait and back afterwards.
	 */
	@Override
	public Socket accept() throws IOException {
		synchronized (channel.blockingLock()) {
			if (!channel.isBound()) {
				throw new SocketException("Socket is not bound yet");
			}
			if (!channel.isBlocking()) {
				throw new IllegalBlockingModeException();
			}
			if (timeout == 0) {
				final SocketChannel sc = channel.accept();
				if (sc == null) {
					throw new ClosedChannelException();
				}
				return sc.socket();
			}
			channel.configureBlocking(false);
			final Selector selector = Selector.open();
			try {
				channel.register(selector, SelectionKey.OP_ACCEPT);
				final long end = System.currentTimeMillis() + timeout;
				for (;;) {
					if (!channel.isOpen()) {
						throw new ClosedChannelException();
					}
					final SocketChannel sc = channel.accept();
					if (sc != null) {
						sc.configureBlocking(true);
						return sc.socket();
					}
					final long left = end - System.currentTimeMillis();
					if (left <= 0) {
						throw new SocketTimeoutException("Accept timed out");
					}
					selector.select(left);
					selector.selectedKeys().clear();
				}
			} finally {
				selector.close();
				if (channel.isOpen()) {
					channel.configureBlocking(true);
				}
			}
		}
	}

	@Override
	public void close() throws IOException {
		channel.close();
	}

	@Override
	public ServerSocketChannel getChannel() {
		return channel;
	}

	@Override
	public boolean isBound() {
		return channel.isBound();
	}

	@Override
	public boolean isClosed() {
		return !channel.isOpen();
	}

	@Override
	public void setSoTimeout(final int timeout) throws SocketException {
		if (timeout < 0) {
			throw new IllegalArgumentException("timeout can't be negative");
		}
		this.timeout = timeout;
	}

	@Override
	public int getSoTimeout() throws IOException {
		return timeout;
	}

	@Override
	public void setReuseAddress(final boolean on) throws SocketException {
		try {
			channel.setOption(StandardSocketOptionsEnum.SO_REUSEADDR, Boolean.valueOf(on));
		} catch (final SocketException e) {
			throw e;
		} catch (final IOException e) {
			throw new SocketException(e.getMessage());
		}
	}

	@Override
	public boolean getReuseAddress() throws SocketException {
		try {
			return channel.<Boolean>getOption(StandardSocketOptionsEnum.SO_REUSEADDR, Boolean.class).booleanValue();
		} catch (final SocketException e) {
			throw e;
		} catch (final IOException e) {
			throw new SocketException(e.getMessage());
		}
	}

	@Override
	public void setReceiveBufferSize(final int size) throws SocketException {
		if (size <= 0) {
			throw new IllegalArgumentException("size can't be negative");
		}
		try {
			channel.setOption(StandardSocketOptionsEnum.SO_RCVBUF, Integer.valueOf(size));
		} catch (final SocketException e) {
			throw e;
		} catch (final IOException e) {
			throw new SocketException(e.getMessage());
		}
	}

	@Override
	public int getReceiveBufferSize() throws SocketException {
		try {
			return channel.<Integer>getOption(StandardSocketOptionsEnum.SO_RCVBUF, Integer.class).intValue();
		} catch (final SocketException e) {
			throw e;
		} catch (final IOException e) {
			throw new SocketException(e.getMessage());
		}
	}

	@Override
	public String toString() {
		if (!isBound()) {
			return "ServerSocket[unbound]";
		}
		return "ServerSocket[addr=" + getInetAddress() + ",localport=" + getLocalPort() + "]";
	}
}
