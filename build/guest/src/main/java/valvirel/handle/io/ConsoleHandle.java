/*
 * Sends java.io.Console output and input through one writer over System.out and one reader over
 * System.in, instead of through the Console instance passed in. Both streams are static fields
 * built on first use, so every Console instance shares them. format and printf return the Console
 * they were given so that chained calls keep working. readLine and readPassword first write their
 * prompt through the shared writer, and readPassword then hands the read to ConsoleBackend.
 */
package valvirel.handle.io;

import sylara.unsafe.Inaccessible;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOError;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;

import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.host.io.ConsoleBackend;

/**
 * Handles java.io.Console
 */
@Inaccessible
public final class ConsoleHandle {
	/**
	 * Built with autoflush on, so each format or printf call through it flushes at once and a
	 * prompt shows before the read that follows it.
	 */
	private static PrintWriter printWriter;
	private static BufferedReader reader;

	@SuppressWarnings("resource")
	private static PrintWriter getPrintWriter() {
		// Built once on first use and then reused, so if System.out is replaced later this writer
		// keeps the stream that was current at first use.
		if( printWriter == null ) {
			printWriter = new PrintWriter(new OutputStreamWriter(System.out), true);
		}
		return printWriter;
	}

	private static BufferedReader getReader() {
		// Same lazy rule as the writer: the System.in seen on first use stays bound to every later
		// reader call.
		if( reader == null ) {
			reader = new BufferedReader( new InputStreamReader(System.in) );
		}
		return reader;
	}

	@MethodHookFor( method = "java/io/Console.writer()Ljava/io/PrintWriter;" )
	public static PrintWriter writer(Tag tag, Console prime) {
			return getPrintWriter();
	}

	@MethodHookFor( method = "java/io/Console.reader()Ljava/io/Reader;" )
	public static Reader reader(Tag tag, Console prime) {
		return getReader();
	}

	@MethodHookFor( method = "java/io/Console.format(Ljava/lang/String;[Ljava/lang/Object;)Ljava/io/Console;" )
	public static Console format(Tag tag, Console prime, String format, Object[] args) {
		// The Console passed in is never written to; only the shared writer gets the text.
		getPrintWriter().format(format, args);
		return prime;
	}

	@MethodHookFor( method = "java/io/Console.printf(Ljava/lang/String;[Ljava/lang/Object;)Ljava/io/Console;" )
	public static Console printf(Tag tag, Console prime, String format, Object[] args) {
		getPrintWriter().printf(format, args);
		return prime;
	}

	@MethodHookFor( method = "java/io/Console.readLine(Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/String;" )
	public static String readLine(Tag tag, Console prime, String format, Object[] args) {
		// An empty format skips the prompt. For example, readLine("") reads a line with nothing
		// printed, and a null format throws NullPointerException here.
		if( format.length() != 0 ) {
			getPrintWriter().format(format, args);
		}
		try {
			// Returns null at end of input, as BufferedReader.readLine does.
			return getReader().readLine();
		} catch (IOException failed) {
			// The hook declares no IOException, so a read failure is wrapped in the unchecked
			// IOError.
			throw new IOError(failed);
		}
	}

	@MethodHookFor( method = "java/io/Console.readPassword(Ljava/lang/String;[Ljava/lang/Object;)[C" )
	public static char[] readPassword(Tag tag, Console prime, String format, Object[] args) {
		if( format.length() != 0 ) {
			getPrintWriter().format(format, args);
		}
		// The prompt goes through the same writer as readLine, but the characters come from
		// ConsoleBackend rather than the shared reader.
		return ConsoleBackend.readPassword();
	}

	@MethodHookFor( method = "java/io/Console.flush()V" )
	public static void flush(Tag tag, Console prime) {
		getPrintWriter().flush();
	}

	@MethodHookFor( method = "java/io/Console.<clinit>()V" )
	public static void setup(Tag tag, Class<?> ignore) {

	}

	/**
	 * No per-instance state is set up, because all reads and writes use the static streams above.
	 */
	@MethodHookFor( method = "java/io/Console.<init>()V" )
	public static void init(Tag tag, Console prime) {

	}

}
