/*
 * Checked exception whose message names the failed CSRF token check.
 */
package valvirel.core.jaf.csrf;

public class CSRFException extends Exception {

	private static final long serialVersionUID = 1L;

	CSRFException(String msg) {
		super(msg);
	}
	
}
