/*
 * Boxes chars and flags control codes: values up to 31, negatives included, and 127.
 */
package valvirel.core.utils;

public final class CharacterUtils {

	public static Character valueOf(final char character) {
		return Character.valueOf(character);
	}
	
	public static boolean isCntrl(int ch) {
		if (ch > 31 && ch != 127) {
			return false;
		}
		return true;
	}


}
