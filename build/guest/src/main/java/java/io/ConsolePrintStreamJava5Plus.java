package java.io;

import sylara.unsafe.Inaccessible;

/*
 * Console print stream whose write(byte[]) writes the whole array
 * without declaring an IOException.
 */
@Inaccessible
public final class ConsolePrintStreamJava5Plus extends ConsolePrintStreamJava4 {

	protected ConsolePrintStreamJava5Plus(ConsoleFileOutputStream stdStream) {
		super(stdStream);
	}  
	
	// ---------------------- Overridden Methods -----------------------------
	public void write(byte buf[]) {
		// Passes the whole array to the three-argument write; a null array throws
		// NullPointerException.
		write(buf, 0, buf.length);
	}

}
