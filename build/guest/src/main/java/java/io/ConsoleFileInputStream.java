/*
 * Reads the console's standard input through a backend object. The available, skip and read calls
 * each check a shared closed flag and then pass the work to the backend. The single-byte and
 * whole-array reads both go through read(byte[], int, int), so stdIn is the only backend read
 * call. The constructor stores each new instance in a static field, and newInstance returns that
 * field on later calls. Only the first call wraps the stream in a BufferedInputStream. close only
 * sets the flag, and after that every operation throws IOException.
 */
package java.io;

import sylara.unsafe.Inaccessible;

import java.nio.channels.FileChannel;

import valvirel.host.io.ConsoleBackend;

/*
 * This input stream is attached to the system console.
 */
@Inaccessible
public final class ConsoleFileInputStream extends FileInputStream {

	// ----------------- Static Fields ---------------------------------------
	private static ConsoleFileInputStream STDIN_STREAM;
  
	// ----------------- Factory Methods -------------------------------------
  
	public static InputStream newInstance(ConsoleBackend backend) {
		// Once a stream has been built, this stored unbuffered instance is returned instead of a
		// new one.
		if (STDIN_STREAM != null) {
			return STDIN_STREAM;
		}
		return new BufferedInputStream(new ConsoleFileInputStream(FileDescriptor.in, backend));
	}
  
	// ----------------- Instance Fields -------------------------------------
  
	private final ConsoleBackend attachedBackend;
	private volatile boolean closed;

	// ----------------- Private Constructors --------------------------------
  
	private ConsoleFileInputStream(FileDescriptor desc, ConsoleBackend backend) {
		super(desc);
		// Setting the static field here lets newInstance find this instance on its next call.
		STDIN_STREAM = this;
		attachedBackend = backend;
	}
  
	// ------------------ Public Methods -------------------------------------
	public final FileChannel getChannel() {
		return null;
	}

	public final synchronized int available() throws IOException {
		if (!closed) {
			return attachedBackend.stdInAvailable();
		}
		throw new IOException("Stream closed");
	}

	public final synchronized long skip(long len) throws IOException {
		if (!closed) {
			return attachedBackend.stdInSkip(len);
		}
		throw new IOException("Stream closed");
	}
	
	public final synchronized int read() throws IOException {
		if (!closed) {
			byte buf[] = new byte[1];
			int result = this.read(buf, 0, buf.length);
			// The mask keeps a data byte of 0xFF from reading as the end-of-stream value: signed
			// byte -1 becomes 255, while a real end of stream stays -1.
			return (result == -1 ? -1 : buf[0] & 0xFF);
		}
		throw new IOException("Stream closed");
	}
  
	public final synchronized int read(byte b[]) throws IOException {
		if (!closed) {
			return this.read(b, 0, b.length);
		}
		throw new IOException("Stream closed");
	}

	public synchronized int read(byte b[], int off, int len) throws IOException {
		if (!closed) {
			return attachedBackend.stdIn(b, off, len);
		}
		throw new IOException("Stream closed");
	}

	public final synchronized void close() throws IOException {
		// Closing twice is a no-op, not an error.
		if (closed) {
			return;
		}
		closed = true;
	}
	
	public final void finalize() throws IOException {
		// replaces the inherited finalizer with a no-op
	}

}
