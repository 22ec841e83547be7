package valvirel.core.security.xml;

/**
 * A part of an XML document that may load its content from an external source: the DTD of the
 * DOCTYPE declaration, or an entity declared with SYSTEM or PUBLIC.
 */
public interface Externable {

	Source getSource();

	/**
	 * Where the content of a DTD or entity comes from: the document itself (internal), or the
	 * system identifier (URI) of an external source, with an optional public identifier.
	 */
	final class Source {

		static final Source INTERNAL = new Source(null, null);

		private final String publicId;
		private final String systemId;

		Source(String publicId, String systemId) {
			this.publicId = publicId;
			this.systemId = systemId;
		}

		public boolean isExternal() {
			return systemId != null;
		}

		/**
		 * @return the system identifier, or null for internal content
		 */
		public String getUri() {
			return systemId;
		}

		/**
		 * @return the external identifier as declared, e.g. {@code PUBLIC "id" "uri"} or
		 * {@code SYSTEM "uri"}, or "internal"
		 */
		public String getFullSource() {
			if (systemId == null) {
				return "internal";
			}
			if (publicId != null) {
				return "PUBLIC \"" + publicId + "\" \"" + systemId + "\"";
			}
			return "SYSTEM \"" + systemId + "\"";
		}

		@Override
		public String toString() {
			return getFullSource();
		}
	}
}
