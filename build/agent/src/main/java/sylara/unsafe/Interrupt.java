/*
 * Throwable that is neither an Exception nor an Error; only the no-argument constructor is public.
 */
package sylara.unsafe;

@Inaccessible
public final class Interrupt extends Throwable {
	public Interrupt() {
		super();
	}
	
	private Interrupt(String message) {
		super(message);
	}
	
	private Interrupt(String message, Throwable cause) {
		super(message, cause);
	}
	
	private Interrupt(Throwable cause) {
		super(cause);
	}			
}
