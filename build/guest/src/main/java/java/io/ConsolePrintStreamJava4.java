package java.io;

import sylara.unsafe.Inaccessible;

import valvirel.host.io.ConsoleBackend;
import valvirel.host.io.ConsoleBackendType;
import valvirel.host.jvc.BootInfo;

/*
 * Print stream of the guest's System.out or System.err: an auto-flushing PrintStream over the
 * console output stream of that type.
 */
@Inaccessible
public class ConsolePrintStreamJava4 extends PrintStream {

	// ----------------- Factory Methods -------------------------------------

	/**
	 * Java 5 and later guests get the ConsolePrintStreamJava5Plus form.
	 */
	public static PrintStream newInstance(ConsoleBackend backend, ConsoleBackendType type) {
		final ConsoleFileOutputStream stdStream = ConsoleFileOutputStream.newInstance(backend, type);
		if (BootInfo.getJRE().isJava5Plus()) {
			return new ConsolePrintStreamJava5Plus(stdStream);
		}
		return new ConsolePrintStreamJava4(stdStream);
	}

	// ----------------- Constructors ----------------------------------------

	protected ConsolePrintStreamJava4(ConsoleFileOutputStream stdStream) {
		super(stdStream, true);
	}
}
