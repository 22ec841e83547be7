package valvirel.core.security.xml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The document type declaration of an XML document: its external subset (if any) and the entities
 * of its internal subset. It measures what the expansion of each entity costs, to detect entity
 * expansion attacks ("billion laughs") and circular entities.
 */
public final class DTD implements Externable {

	static final DTD NONE = new DTD(Source.INTERNAL, new LinkedHashMap<String, Entity>(),
			new LinkedHashMap<String, Entity>());

	private final Source source;
	private final Map<String, Entity> generalEntities;
	private final Map<String, Entity> parameterEntities;

	private final Map<Entity, Long> referenceCounts = new HashMap<Entity, Long>();
	private final Map<Entity, Long> stringLengths = new HashMap<Entity, Long>();

	private DTD(Source source, Map<String, Entity> generalEntities,
			Map<String, Entity> parameterEntities) {
		this.source = source;
		this.generalEntities = generalEntities;
		this.parameterEntities = parameterEntities;
	}

	/**
	 * Parses the declaration that starts at text[start] ({@code <!DOCTYPE}).
	 *
	 * @param end receives the index just past the declaration
	 */
	static DTD parse(String text, int start, int[] end) {
		int index = XmlScanner.skipWhitespace(text, start + "<!DOCTYPE".length());
		// the name of the root element
		index = XmlScanner.skipWhitespace(text, XmlScanner.nameEnd(text, index));

		String[] externalId = new String[2];
		index = readExternalId(text, index, externalId);
		Source source = externalId[1] == null ? Source.INTERNAL : new Source(externalId[0], externalId[1]);

		Map<String, Entity> general = new LinkedHashMap<String, Entity>();
		Map<String, Entity> parameter = new LinkedHashMap<String, Entity>();
		index = XmlScanner.skipWhitespace(text, index);
		if (index < text.length() && text.charAt(index) == '[') {
			index = parseInternalSubset(text, index + 1, general, parameter);
			index = XmlScanner.skipWhitespace(text, index);
		}
		// The text may be streamed: a declaration whose closing '>' has not arrived yet is read as
		// far as it goes.
		if (index >= text.length()) {
			end[0] = text.length();
		} else if (text.charAt(index) != '>') {
			throw new IllegalArgumentException("malformed DOCTYPE declaration at " + index);
		} else {
			end[0] = index + 1;
		}
		return new DTD(source, general, parameter);
	}

	/**
	 * Reads {@code SYSTEM "uri"} or {@code PUBLIC "id" "uri"} if present.
	 *
	 * @param externalId receives the public id and the system id (null if absent)
	 * @return the index after the external id
	 */
	private static int readExternalId(String text, int index, String[] externalId) {
		if (text.startsWith("SYSTEM", index)) {
			index = XmlScanner.skipWhitespace(text, index + "SYSTEM".length());
			int end = XmlScanner.quotedEnd(text, index);
			externalId[1] = text.substring(index + 1, end - 1);
			return end;
		}
		if (text.startsWith("PUBLIC", index)) {
			index = XmlScanner.skipWhitespace(text, index + "PUBLIC".length());
			int end = XmlScanner.quotedEnd(text, index);
			externalId[0] = text.substring(index + 1, end - 1);
			index = XmlScanner.skipWhitespace(text, end);
			end = XmlScanner.quotedEnd(text, index);
			externalId[1] = text.substring(index + 1, end - 1);
			return end;
		}
		return index;
	}

	/**
	 * @return the index just past the ']' closing the internal subset
	 */
	private static int parseInternalSubset(String text, int index, Map<String, Entity> general,
			Map<String, Entity> parameter) {
		while (true) {
			index = XmlScanner.skipWhitespace(text, index);
			if (index >= text.length()) {
				throw new IllegalArgumentException("unterminated internal subset");
			}
			if (text.charAt(index) == ']') {
				return index + 1;
			}
			if (text.startsWith("<!--", index)) {
				index = XmlScanner.skipPast(text, index + 4, "-->");
			} else if (text.startsWith("<?", index)) {
				index = XmlScanner.skipPast(text, index + 2, "?>");
			} else if (text.startsWith("<!ENTITY", index)) {
				index = parseEntity(text, index + "<!ENTITY".length(), general, parameter);
			} else if (text.startsWith("<!", index)) {
				index = XmlScanner.declarationEnd(text, index + 2);
			} else {
				// a parameter entity reference (%name;) or text the parser would reject
				index++;
			}
		}
	}

	private static int parseEntity(String text, int index, Map<String, Entity> general,
			Map<String, Entity> parameter) {
		index = XmlScanner.skipWhitespace(text, index);
		boolean isParameter = false;
		if (index < text.length() && text.charAt(index) == '%') {
			isParameter = true;
			index = XmlScanner.skipWhitespace(text, index + 1);
		}
		int nameEnd = XmlScanner.nameEnd(text, index);
		if (nameEnd == index) {
			throw new IllegalArgumentException("entity name expected at " + index);
		}
		String name = text.substring(index, nameEnd);
		index = XmlScanner.skipWhitespace(text, nameEnd);

		Entity entity;
		if (index < text.length() && (text.charAt(index) == '"' || text.charAt(index) == '\'')) {
			int end = XmlScanner.quotedEnd(text, index);
			entity = new Entity(name, isParameter, text.substring(index + 1, end - 1), Source.INTERNAL);
			index = end;
		} else {
			String[] externalId = new String[2];
			int end = readExternalId(text, index, externalId);
			if (externalId[1] == null) {
				throw new IllegalArgumentException("entity value expected at " + index);
			}
			entity = new Entity(name, isParameter, "", new Source(externalId[0], externalId[1]));
			index = end;
		}
		// the first declaration of an entity is binding
		Map<String, Entity> entities = isParameter ? parameter : general;
		if (!entities.containsKey(name)) {
			entities.put(name, entity);
		}
		return XmlScanner.declarationEnd(text, index);
	}

	@Override
	public Source getSource() {
		return source;
	}

	/**
	 * @return the general entities, then the parameter entities, in declaration order
	 */
	public Collection<Entity> getEntities() {
		Collection<Entity> entities = new ArrayList<Entity>(generalEntities.values());
		entities.addAll(parameterEntities.values());
		return entities;
	}

	Entity resolve(Reference reference) {
		return (reference.isParameter() ? parameterEntities : generalEntities).get(reference.getName());
	}

	/**
	 * @return true if the expansion of the entity reaches the entity itself
	 */
	public boolean isCircularEntity(Entity entity) {
		return reaches(entity, entity, new HashSet<Entity>());
	}

	private boolean reaches(Entity from, Entity target, Set<Entity> visited) {
		for (Reference reference : from.getReferences()) {
			Entity next = resolve(reference);
			if (next == null) {
				continue;
			}
			if (next == target) {
				return true;
			}
			if (visited.add(next) && reaches(next, target, visited)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return how many entity references the full expansion of the entity resolves (saturating at
	 * Long.MAX_VALUE); references inside a cycle are counted once
	 */
	public long getActualEntityReferenceCount(Entity entity) {
		return referenceCount(entity, new HashSet<Entity>());
	}

	private long referenceCount(Entity entity, Set<Entity> inProgress) {
		Long cached = referenceCounts.get(entity);
		if (cached != null) {
			return cached.longValue();
		}
		if (!inProgress.add(entity)) {
			return 0;
		}
		long count = 0;
		for (Reference reference : entity.getReferences()) {
			Entity next = resolve(reference);
			long perReference = next == null ? 1 : add(1, referenceCount(next, inProgress));
			count = add(count, multiply(reference.getCount(), perReference));
		}
		inProgress.remove(entity);
		referenceCounts.put(entity, Long.valueOf(count));
		return count;
	}

	/**
	 * @return the length of the text that the full expansion of the entity produces (saturating at
	 * Long.MAX_VALUE); an external entity counts as empty, an undefined reference as its own text
	 */
	public long getActualEntityStringLength(Entity entity) {
		return stringLength(entity, new HashSet<Entity>());
	}

	private long stringLength(Entity entity, Set<Entity> inProgress) {
		Long cached = stringLengths.get(entity);
		if (cached != null) {
			return cached.longValue();
		}
		if (!inProgress.add(entity)) {
			return 0;
		}
		long length = entity.getValue().length();
		for (Reference reference : entity.getReferences()) {
			long referenceText = reference.getName().length() + 2;
			length -= reference.getCount() * referenceText;
			Entity next = resolve(reference);
			long perReference = next == null ? referenceText : stringLength(next, inProgress);
			length = add(length, multiply(reference.getCount(), perReference));
		}
		inProgress.remove(entity);
		stringLengths.put(entity, Long.valueOf(length));
		return length;
	}

	private static long add(long a, long b) {
		long sum = a + b;
		return (sum < 0 && a >= 0 && b >= 0) ? Long.MAX_VALUE : sum;
	}

	private static long multiply(long a, long b) {
		if (a != 0 && b > Long.MAX_VALUE / a) {
			return Long.MAX_VALUE;
		}
		return a * b;
	}
}
