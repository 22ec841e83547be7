/*
 * Links guest ZipEntry objects to host entry objects through each entry's Tag, in both directions.
 * getHostEntry lazily creates and caches the host entry for an entry that lacks one, and
 * newZipEntry builds a guest entry from an existing host entry, storing it in the Tag so later
 * lookups reuse it.
 */
package valvirel.handle.util.zip;

import sylara.unsafe.Inaccessible;

import java.util.zip.ZipEntry;

import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.host.util.zip.ZipEntryBackend;
import valvirel.host.util.zip.ZipFileBackend;

@Inaccessible
public final class ZipEntryHooks {

	/**
	 * Synchronized on the class so two threads cannot both see an empty Tag and create two host
	 * entries for one ZipEntry.
	 */
	static synchronized Object getHostEntry( ZipFileBackend hostFile, ZipEntry entry ) {
		Tag tag = TagAccessor.getTag( entry );
		// Only the first call creates the host entry; later calls return the cached one even when
		// given a different hostFile.
		if ( tag.reference==null )
			tag.reference = ZipEntryBackend.newHostEntry( hostFile, entry.getName() );

		return tag.reference;
	}


	static ZipEntry newZipEntry( Object hostEntry ) {
		ZipEntry entry = new ZipEntry( ZipEntryBackend.getName( hostEntry ) );

		// Stored in the Tag first so that a later getHostEntry on this entry returns hostEntry
		// instead of creating a new one.
		TagAccessor.getTag( entry ).reference = hostEntry;

		entry.setTime( ZipEntryBackend.getTime( hostEntry ) );
		entry.setCrc( ZipEntryBackend.getCrc( hostEntry ) );
		entry.setSize( ZipEntryBackend.getSize( hostEntry ) );
		entry.setCompressedSize( ZipEntryBackend.getCompressedSize( hostEntry ) );
		// ZipEntry.setMethod throws IllegalArgumentException for any method other than STORED or
		// DEFLATED, so an unexpected value from the host aborts the copy.
		entry.setMethod( ZipEntryBackend.getMethod( hostEntry ) );
		entry.setExtra( ZipEntryBackend.getExtra( hostEntry ) );
		entry.setComment( ZipEntryBackend.getComment( hostEntry ) );

		return entry;
	}

	@MethodHookFor( override = false,
					method = "java/util/zip/ZipEntry.initIDs()V",
					jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6 },
					os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS } )

	public static void initIDs( Tag tag, Class<?> cls ) {
	}

	@EnterHookFor( override = false,
					method = "java/util/zip/ZipEntry.getName()Ljava/lang/String;",
					jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
					os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS } )

	public static Action getName( Tag tag, ZipEntry entry ) {
		// Returns Action.NOP for every call, whatever the entry.
		return Action.NOP;
	}
}
