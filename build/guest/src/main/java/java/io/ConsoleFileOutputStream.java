/*
 * Writes the console's stdout or stderr through a backend object, tagging each write with the
 * stream's type. The constructor keeps one cached instance per type in static fields, and
 * newInstance reuses them. Byte writes go through write(byte[], int, int), which throws
 * IOException once the stream is closed. The private print helpers send strings or char arrays
 * with an optional newline and report failure as a return value instead of throwing. flush does
 * nothing, so the flush in finalize has no effect.
 */
package java.io;

import sylara.unsafe.Inaccessible;

import java.nio.channels.FileChannel;

import valvirel.host.io.ConsoleBackend;
import valvirel.host.io.ConsoleBackendType;

/*
 * This output stream is attached to the system console.
 */
@Inaccessible
final class ConsoleFileOutputStream extends FileOutputStream {

	// ----------------- Static Fields ---------------------------------------
	private static ConsoleFileOutputStream STDOUT_STREAM;
	private static ConsoleFileOutputStream STDERR_STREAM;
  
	// ----------------- Factory Methods -------------------------------------
  
	static ConsoleFileOutputStream newInstance(ConsoleBackend backend, ConsoleBackendType type) {
		final FileDescriptor desc;
  
		if (type == ConsoleBackendType.STDOUT) {
			if (STDOUT_STREAM != null) {
				return STDOUT_STREAM;
			}
			desc = FileDescriptor.out;
		}
		else if (type == ConsoleBackendType.STDERR) {
			if (STDERR_STREAM != null) {
				return STDERR_STREAM;
			}
			desc = FileDescriptor.err;
		}
		else {
			// Any type other than STDOUT or STDERR, null included, ends here because the checks
			// compare references.
			throw new InternalError("Console error");
		}
  
		return new ConsoleFileOutputStream(desc, backend, type);
	}
  
	// ----------------- Instance Fields -------------------------------------
  
	private ConsoleBackend attachedBackend;
	private ConsoleBackendType stdType;
	private boolean closed;

	// ----------------- Private Constructors --------------------------------
  
	private ConsoleFileOutputStream(FileDescriptor desc, ConsoleBackend backend, ConsoleBackendType stdType) {
		super(desc);
		// Any type that is not STDOUT is cached as stderr, which matches what newInstance lets
		// through.
		if (stdType == ConsoleBackendType.STDOUT) {
			STDOUT_STREAM = this;
		}
		else {
			STDERR_STREAM = this;
		}
		attachedBackend = backend;
		this.stdType = stdType;
	}
  
	// ----------------- Private Methods -------------------------------------

	/*
	 * Returns true if the stream is closed or the write failed.
	 */
	private synchronized boolean print(String value, boolean newLine) {
		// A closed stream returns true right away and never calls the backend.
		boolean error = closed;
		
		try {
			if (!error) {
				attachedBackend.stdWrite(stdType, value, newLine);
			}       
		} catch (InterruptedIOException x) {
			// This catch must come before the IOException catch because InterruptedIOException is
			// a subclass. It sets the thread's interrupt flag again and leaves error false.
			Thread.currentThread().interrupt();
		} catch (IOException x) {    
			error = true;
		}
		
		return error;
	}
	
	private synchronized boolean print(char[] buf, boolean newLine) {
		boolean error = closed;
		
		try {
			if (!error) {
				attachedBackend.stdWrite(stdType, buf, newLine);
			}       
		} catch (InterruptedIOException x) {
			Thread.currentThread().interrupt();
		} catch (IOException x) {    
			error = true;
		}
		return error;
	}
	
	// ---------------- Overridden Methods -----------------------------------
	public final FileChannel getChannel() {
		return null;
	}
	
	public final synchronized void write(int b) throws IOException {
		if (!closed) {
			byte[] buf = new byte[1];
			// Only the low 8 bits are kept, so 0x141 is written as 0x41.
			buf[0] = (byte) (b&0xFF);
			this.write(buf, 0, buf.length);
		} else {
			throw new IOException("Stream closed");
		}
	}
  
	public final synchronized void write(byte[] buf) throws IOException {
		if (!closed) {
			this.write(buf, 0, buf.length);
		} else {
			throw new IOException("Stream closed");
		}
	}
  
	public final synchronized void write(byte[] buf, int off, int len) throws IOException {
		if (!closed) {
			attachedBackend.stdWrite(stdType, buf, off, len);
		} else {
			throw new IOException("Stream closed");
		}
	}
  
	public final synchronized void flush() throws IOException {
		// The class holds no buffer of its own, so there is nothing for flush to push out.
		return;
	}

	public final synchronized void close() throws IOException {
		if (closed) {
			return;
		}
		closed = true;
	}

	// --------------- Finalizer ---------------------------------------------
	public final void finalize() throws IOException {
	  this.flush();
	}

}
