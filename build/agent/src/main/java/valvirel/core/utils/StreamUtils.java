package valvirel.core.utils;

/**
 * Helpers for inspecting the bytes of streamed content.
 */
public final class StreamUtils {
	/** The two magic bytes that start every GZIP member (RFC 1952). */
	private static final int GZIP_MAGIC_1 = 0x1f;
	private static final int GZIP_MAGIC_2 = 0x8b;

	private StreamUtils() {
		throw new AgentInstantiationError();
	}

	/**
	 * @return true if buf starts with the GZIP header magic bytes
	 */
	public static boolean isGZIPCompressed(byte[] buf) {
		return buf != null && buf.length >= 2
				&& (buf[0] & 0xff) == GZIP_MAGIC_1
				&& (buf[1] & 0xff) == GZIP_MAGIC_2;
	}
}
