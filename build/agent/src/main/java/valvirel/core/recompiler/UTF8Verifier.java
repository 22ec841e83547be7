package valvirel.core.recompiler;

/**
 * Checks the raw bytes of a class file's Utf8 constants against the JVM's modified UTF-8: no zero
 * byte, no byte of 0xF0 and above, and every lead byte followed by its continuation bytes.
 */
final class UTF8Verifier
{
	private UTF8Verifier()
	{
	}

	/** Returns whether bytes[start, end) are well-formed modified UTF-8. */
	static boolean verify(final byte[] bytes, final int start, final int end)
	{
		if (end > bytes.length)
			return false;

		int i = start;
		while (i < end)
		{
			final int c = bytes[i] & 0xFF;
			int more;
			if (c == 0 || c >= 0xF0)
				return false;
			else if (c < 0x80)
				more = 0;
			else if ((c & 0xE0) == 0xC0)
				more = 1;
			else if ((c & 0xF0) == 0xE0)
				more = 2;
			else
				return false;

			if (i + more >= end && more > 0)
				return false;
			for (int k = 1; k <= more; k++)
			{
				if ((bytes[i + k] & 0xC0) != 0x80)
					return false;
			}
			i += more + 1;
		}
		return true;
	}
}
