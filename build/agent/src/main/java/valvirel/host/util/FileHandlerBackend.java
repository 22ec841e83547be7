package valvirel.host.util;

import sylara.unsafe.Inaccessible;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Host side of the guest's FileHandler.isSetUID hook: the process runs set-UID when its real and
 * effective user ids differ, as the Uid line of /proc/self/status tells on Linux. Where that file
 * can't be read the answer is false.
 */
@Inaccessible
public final class FileHandlerBackend
{
	private FileHandlerBackend()
	{
	}

	public static boolean isSetUID()
	{
		try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/status")))
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				if (line.startsWith("Uid:"))
				{
					// real, effective, saved and filesystem ids
					String[] ids = line.substring(4).trim().split("\\s+");
					return ids.length > 1 && !ids[0].equals(ids[1]);
				}
			}
		}
		catch (IOException x)
		{
			// not Linux or not readable
		}
		return false;
	}
}
