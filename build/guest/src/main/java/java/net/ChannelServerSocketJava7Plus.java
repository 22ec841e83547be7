package java.net;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.channels.ServerSocketChannel;

import valvirel.handle.nio.channels.ServerSocketChannelImplJava4Plus;

/**
 * The ServerSocket view of a guest server socket channel on a Java 7+ runtime, where it is built
 * from the channel type that the runtime names. The channel is always a guest channel.
 */
@Inaccessible
public class ChannelServerSocketJava7Plus extends ChannelServerSocketJava4Plus {

	public ChannelServerSocketJava7Plus(final ServerSocketChannel channel) throws IOException {
		super((ServerSocketChannelImplJava4Plus) channel);
	}
}
