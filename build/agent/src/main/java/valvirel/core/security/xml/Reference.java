package valvirel.core.security.xml;

/**
 * The references to one entity found in a text (an entity value or the document body):
 * {@code &name;} for a general entity, {@code %name;} for a parameter entity, and how many times
 * they occur.
 */
public final class Reference {

	private final String name;
	private final boolean parameter;
	private int count;

	Reference(String name, boolean parameter) {
		this.name = name;
		this.parameter = parameter;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return true for a parameter entity reference ({@code %name;})
	 */
	public boolean isParameter() {
		return parameter;
	}

	/**
	 * @return how many times the entity is referenced in the text
	 */
	public int getCount() {
		return count;
	}

	void increment() {
		count++;
	}

	@Override
	public String toString() {
		return (parameter ? "%" : "&") + name + ";x" + count;
	}
}
