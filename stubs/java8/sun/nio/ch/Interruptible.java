/*
 * Compile-only signature stand-in for the interface of the same name. Java 6 and earlier declare
 * interrupt(), Java 7 and later interrupt(Thread); the guest library implements both forms, so
 * this stand-in declares both. At run time the guest JRE provides the real interface.
 */
package sun.nio.ch;

/** Callback that Thread.interrupt runs for a thread blocked in an interruptible channel. */
public interface Interruptible {
	void interrupt();

	void interrupt(Thread thread);
}
