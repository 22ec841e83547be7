/*
 * Compile-only signature stand-in for the Java 8 class of the same name, whose open field JDK 17
 * replaced by a closed field; like the rest of the compile-time boot class path, every member is
 * public and non-final. The guest library compiles against it; at run time the guest JRE
 * provides the real class.
 */
package java.nio.channels.spi;

import java.io.IOException;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.Channel;
import java.nio.channels.InterruptibleChannel;

import sun.nio.ch.Interruptible;

/** Java 8 base of the channels that can be closed and interrupted asynchronously. */
public abstract class AbstractInterruptibleChannel implements Channel, InterruptibleChannel {

	public Object closeLock = new Object();
	public volatile boolean open = true;
	public Interruptible interruptor;
	public volatile Thread interrupted;

	public AbstractInterruptibleChannel() {
	}

	public void close() throws IOException {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public abstract void implCloseChannel() throws IOException;

	public boolean isOpen() {
		return open;
	}

	public void begin() {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public void end(boolean completed) throws AsynchronousCloseException {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public static void blockedOn(Interruptible intr) {
		throw new UnsupportedOperationException("compile-only signature");
	}
}
