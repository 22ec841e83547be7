package valvirel.core.security.xml;

import java.util.Collections;
import java.util.List;

/**
 * An XML document as far as entity attacks (XXE) are concerned: its DTD and the entity references
 * of its body. It is read from the text gathered from a stream, which may end before the root
 * element does.
 */
public final class XML {

	private final String text;
	private final DTD dtd;
	private final Body body;

	private XML(String text, DTD dtd, Body body) {
		this.text = text;
		this.dtd = dtd;
		this.body = body;
	}

	/**
	 * Reads the DOCTYPE declaration (if any) and the references of the body after it.
	 *
	 * @throws IllegalArgumentException if the DOCTYPE declaration is malformed or incomplete
	 */
	public static XML create(String text) {
		int doctype = findDoctype(text);
		if (doctype < 0) {
			return new XML(text, DTD.NONE, new Body(XmlScanner.findReferences(text, 0, text.length(), false)));
		}
		int[] end = new int[1];
		DTD dtd = DTD.parse(text, doctype, end);
		return new XML(text, dtd, new Body(XmlScanner.findReferences(text, end[0], text.length(), false)));
	}

	/**
	 * @return the index of the DOCTYPE declaration in the prolog, skipping comments and processing
	 * instructions; -1 if the prolog has none
	 */
	private static int findDoctype(String text) {
		int index = 0;
		while (true) {
			index = XmlScanner.skipWhitespace(text, index);
			if (text.startsWith("<!DOCTYPE", index)) {
				return index;
			}
			if (text.startsWith("<!--", index)) {
				index = XmlScanner.skipPast(text, index + 4, "-->");
			} else if (text.startsWith("<?", index)) {
				index = XmlScanner.skipPast(text, index + 2, "?>");
			} else if (index < text.length() && text.charAt(index) == '\uFEFF') {
				index++;
			} else {
				return -1;
			}
		}
	}

	public DTD getDTD() {
		return dtd;
	}

	public Body getBody() {
		return body;
	}

	@Override
	public String toString() {
		return text;
	}

	/**
	 * The part of the document after the DOCTYPE declaration.
	 */
	public static final class Body {

		private final List<Reference> references;

		Body(List<Reference> references) {
			this.references = Collections.unmodifiableList(references);
		}

		/**
		 * @return the general entity references of the body, one per referenced entity
		 */
		public List<Reference> getReferences() {
			return references;
		}
	}
}
