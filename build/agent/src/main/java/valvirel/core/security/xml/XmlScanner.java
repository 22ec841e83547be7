package valvirel.core.security.xml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lexical helpers for reading the DOCTYPE declaration of an XML text. Failures are reported with
 * an IllegalArgumentException.
 */
final class XmlScanner {

	private XmlScanner() {
	}

	static boolean isWhitespace(char c) {
		return c == ' ' || c == '\t' || c == '\r' || c == '\n';
	}

	static int skipWhitespace(String text, int index) {
		while (index < text.length() && isWhitespace(text.charAt(index))) {
			index++;
		}
		return index;
	}

	static boolean isNameChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == ':' || c == '-' || c == '.' || c > 0x7F;
	}

	/**
	 * @return the end of the XML name starting at index (index itself if there is none)
	 */
	static int nameEnd(String text, int index) {
		while (index < text.length() && isNameChar(text.charAt(index))) {
			index++;
		}
		return index;
	}

	/**
	 * @return the index just past the closing quote of the literal starting at index
	 */
	static int quotedEnd(String text, int index) {
		char quote = text.charAt(index);
		if (quote != '"' && quote != '\'') {
			throw new IllegalArgumentException("quoted literal expected at " + index);
		}
		int end = text.indexOf(quote, index + 1);
		if (end < 0) {
			throw new IllegalArgumentException("unterminated literal at " + index);
		}
		return end + 1;
	}

	/**
	 * Skips a markup declaration or processing instruction up to its closing '>', ignoring a '>'
	 * inside quotes.
	 *
	 * @return the index just past the '>'
	 */
	static int declarationEnd(String text, int index) {
		while (index < text.length()) {
			char c = text.charAt(index);
			if (c == '"' || c == '\'') {
				index = quotedEnd(text, index);
			} else if (c == '>') {
				return index + 1;
			} else {
				index++;
			}
		}
		throw new IllegalArgumentException("unterminated declaration");
	}

	/**
	 * @return the index just past the terminator found from index
	 */
	static int skipPast(String text, int index, String terminator) {
		int end = text.indexOf(terminator, index);
		if (end < 0) {
			throw new IllegalArgumentException("missing " + terminator);
		}
		return end + terminator.length();
	}

	/**
	 * Finds the references {@code &name;} (and {@code %name;} when withParameter is set) in
	 * text[from, to). Character references ({@code &#...;}) and the predefined entities (lt, gt,
	 * amp, apos, quot) are not entity references.
	 *
	 * @return one Reference per referenced entity, in order of first occurrence
	 */
	static List<Reference> findReferences(String text, int from, int to, boolean withParameter) {
		Map<String, Reference> found = new LinkedHashMap<String, Reference>();
		for (int i = from; i < to; i++) {
			char c = text.charAt(i);
			if (c != '&' && (c != '%' || !withParameter)) {
				continue;
			}
			int nameEnd = nameEnd(text, i + 1);
			if (nameEnd == i + 1 || nameEnd >= to || text.charAt(nameEnd) != ';') {
				continue;
			}
			String name = text.substring(i + 1, nameEnd);
			boolean parameter = c == '%';
			if (!parameter && isPredefined(name)) {
				continue;
			}
			String key = c + name;
			Reference reference = found.get(key);
			if (reference == null) {
				reference = new Reference(name, parameter);
				found.put(key, reference);
			}
			reference.increment();
			i = nameEnd;
		}
		return new ArrayList<Reference>(found.values());
	}

	private static boolean isPredefined(String name) {
		return "lt".equals(name) || "gt".equals(name) || "amp".equals(name) || "apos".equals(name)
				|| "quot".equals(name);
	}
}
