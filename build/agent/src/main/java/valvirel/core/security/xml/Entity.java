package valvirel.core.security.xml;

import java.util.List;

/**
 * An entity declared in a DTD: {@code <!ENTITY name "value">} (internal), or
 * {@code <!ENTITY name SYSTEM "uri">} / {@code PUBLIC "id" "uri"} (external); parameter entities
 * are declared with {@code %}.
 */
public final class Entity implements Externable {

	private final String name;
	private final boolean parameter;
	private final String value;
	private final Source source;
	private final List<Reference> references;

	Entity(String name, boolean parameter, String value, Source source) {
		this.name = name;
		this.parameter = parameter;
		this.value = value;
		this.source = source;
		this.references = XmlScanner.findReferences(value, 0, value.length(), true);
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the literal value; empty for an external entity
	 */
	String getValue() {
		return value;
	}

	@Override
	public Source getSource() {
		return source;
	}

	/**
	 * @return the entity references in the value, one per referenced entity
	 */
	public List<Reference> getReferences() {
		return references;
	}

	@Override
	public String toString() {
		return "<!ENTITY " + (parameter ? "% " : "") + name + " " + (source.isExternal() ? source.getFullSource() : "\"" + value + "\"") + ">";
	}
}
