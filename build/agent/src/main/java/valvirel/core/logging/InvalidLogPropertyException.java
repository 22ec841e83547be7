/*
 * Checked exception whose message describes an invalid logging property.
 */
package valvirel.core.logging;

class InvalidLogPropertyException extends Exception {
    InvalidLogPropertyException(String msg) {
        super(msg);
    }
}
