package valvirel.core.security.check;

import java.io.IOException;
import java.nio.CharBuffer;

/**
 * A check of the data that the application reads from a proxied stream or reader. Each method
 * receives the result of one read call (the count read, or -1 at the end of the stream) with the
 * buffer it filled, and throws an IOException to fail the read when the data is an attack.
 */
public abstract class IOCheck {

	/**
	 * Checks the data gathered so far.
	 */
	public abstract void performSecurityCheck() throws IOException;

	/**
	 * read(): the byte or char read, or -1 at the end of the stream.
	 */
	public abstract void check(int numBytesRead) throws IOException;

	public abstract void check(int numBytesRead, char[] cbuf) throws IOException;

	public abstract void check(int numBytesRead, CharBuffer target) throws IOException;

	public abstract void check(int numBytesRead, char[] cbuf, int off, int len) throws IOException;

	/**
	 * readLine() of a reader: the line without its terminator, or null at the end of the stream.
	 */
	public abstract void checkLine(String line) throws IOException;

	/**
	 * lines() of a buffered reader.
	 */
	public abstract void checkLines(Object lines) throws IOException;

	public abstract void check(int numBytesRead, byte[] b) throws IOException;

	public abstract void check(int numBytesRead, byte[] b, int off, int len) throws IOException;

	/**
	 * readLine(byte[], int, int) of a servlet input stream.
	 */
	public abstract void checkLine(int numBytesRead, byte[] b, int off, int len) throws IOException;

	protected static boolean hasStreamEnded(int numBytesRead) {
		return numBytesRead == -1;
	}

	protected static boolean hasStreamEnded(String line) {
		return line == null;
	}
}
