/*
 * Stands in for the java.util.zip.Inflater methods named in each annotation by delegating to an
 * InflaterBackend stored in the instance's Tag. init is the only place a backend is created; every
 * other hook casts tag.reference and forwards the call, so init must precede them for a given
 * Inflater. Query hooks return the backend's answers unchanged, and the two int totals are
 * narrowed from the long byte counters.
 */
package valvirel.handle.util.zip;

import sylara.unsafe.Inaccessible;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.host.util.zip.InflaterBackend;

@Inaccessible
public final class InflaterHooks {

	/**
	 * The descriptor (Z)V is the constructor taking only the noHeader flag; no compression level
	 * applies when decompressing.
	 */
	@MethodHookFor( override = false,
					method = "java/util/zip/Inflater.<init>(Z)V",
					jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
					os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS } )

	public static void init( Tag tag, Inflater inflater, boolean noHeader ) {
		// Reuses a backend already in the Tag, so a repeated init on the same Tag keeps the
		// existing decompressor and ignores the new noHeader value.
		InflaterBackend backend = (InflaterBackend )tag.reference;
		if ( backend==null ) {
			// Stored in tag.reference so later hooks on this Inflater find it; any hook reached
			// before this point fails with a NullPointerException on the cast result.
			backend = InflaterBackend.newBackend( noHeader );
			tag.reference = backend;
		}
	}


	/**
	 * The slice bounds offset and length are passed through without checking; the backend decides
	 * how to treat out-of-range values.
	 */
	@MethodHookFor( override = false,
					method = "java/util/zip/Inflater.setInput([BII)V",
					jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
					os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS } )

	public static void setInput( Tag tag, Inflater inflater, byte[] buffer, int offset, int length ) {
		( (InflaterBackend )tag.reference ).setInput( buffer, offset, length );
	}


	/**
	 * Only the dictionary bytes from off for nbytes reach the backend; needsDictionary reports
	 * when the stream is waiting for them.
	 */
	@MethodHookFor( override = false,
					method = "java/util/zip/Inflater.setDictionary([BII)V",
					jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
					os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS } )

	public static void setDictionary( Tag tag, Inflater inflater, byte[] buf, int off, int nbytes ) {
		( (InflaterBackend )tag.reference ).setDictionary( buf, off, nbytes );
	}


	/**
	 * Reports how many bytes of the last setInput the backend has not yet consumed, straight from
	 * the backend.
	 */
	@MethodHookFor( override = false,
					method = "java/util/zip/Inflater.getRemaining()I",
					jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
					os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS } )

	public static int getRemaining( Tag tag, Inflater inflater ) {
		return ( (InflaterBackend )tag.reference ).getRemaining();
	}


	@MethodHookFor( override = false,
					method = "java/util/zip/Inflater.needsInput()Z",
					jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
					os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS } )

	public static boolean needsInput( Tag tag, Inflater inflater ) {
		return ( (InflaterBackend )tag.reference ).needsInput();
	}


	/**
	 * Lets the caller learn the stream is waiting on a preset dictionary, after which
	 * setDictionary must be called before inflation can continue.
	 */
	@MethodHookFor( override = false,
					method = "java/util/zip/Inflater.needsDictionary()Z",
					jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
					os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS } )

	public static boolean needsDictionary( Tag tag, Inflater inflater ) {
		return ( (InflaterBackend )tag.reference ).needsDictionary();
	}


	@MethodHookFor( override = false,
					method = "java/util/zip/Inflater.finished()Z",
					jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
					os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS } )

	public static boolean finished( Tag tag, Inflater inflater ) {
		return ( (InflaterBackend )tag.reference ).finished();
	}


	@MethodHookFor( override = false,
					method = "java/util/zip/Inflater.inflate([BII)I",
					jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
					os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS } )

	public static int inflate( Tag tag, Inflater inflater, byte[] buffer, int off, int length ) throws DataFormatException {
		// The throws clause lets a DataFormatException raised by the backend on malformed data
		// reach the caller without wrapping.
		return ( (InflaterBackend )tag.reference ).inflate( buffer, off, length );
	}


	/**
	 * Running Adler-32 checksum of the data processed so far, as the backend computes it.
	 */
	@MethodHookFor( override = false,
					method = "java/util/zip/Inflater.getAdler()I",
					jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
					os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS } )

	public static int getAdler( Tag tag, Inflater inflater ) {
		return ( (InflaterBackend )tag.reference ).getAdler();
	}


	@MethodHookFor( override = false,
					method = "java/util/zip/Inflater.getBytesRead()J",
					jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
					os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS } )

	public static long getBytesRead( Tag tag, Inflater inflater ) {
		return ( (InflaterBackend )tag.reference ).getBytesRead();
	}


	@MethodHookFor( override = false,
					method = "java/util/zip/Inflater.getBytesWritten()J",
					jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
					os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS } )

	public static long getBytesWritten( Tag tag, Inflater inflater ) {
		return ( (InflaterBackend )tag.reference ).getBytesWritten();
	}


	/**
	 * Registered with JREInfo.ANY_4 rather than the explicit JRE list used by the other hooks.
	 */
	@MethodHookFor( override = false,
					method = "java/util/zip/Inflater.getTotalIn()I",
					jre = JREInfo.ANY_4,
					os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS } )

	public static int getTotalIn( Tag tag, Inflater inflater ) {
		// Narrowing keeps only the low 32 bits of the long count, so 2^32 + 10 bytes read is
		// reported as 10.
		return (int )getBytesRead( tag, inflater );
	}


	@MethodHookFor( override = false,
					method = "java/util/zip/Inflater.getTotalOut()I",
					jre = JREInfo.ANY_4,
					os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS } )

	public static int getTotalOut( Tag tag, Inflater inflater ) {
		// Same low-32-bit narrowing as getTotalIn, applied to the bytes-written counter.
		return (int )getBytesWritten( tag, inflater );
	}


	@MethodHookFor( override = false,
					method = "java/util/zip/Inflater.reset()V",
					jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
					os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS } )
	
	public static void reset( Tag tag, Inflater inflater ) {
		( (InflaterBackend )tag.reference ).reset();
	}


	/**
	 * tag.reference stays set after end, so an init on this Tag afterwards would reuse the old
	 * backend instead of building one.
	 */
	@MethodHookFor( override = false,
					method = "java/util/zip/Inflater.end()V",
					jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
					os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS } )

	public static void end( Tag tag, Inflater inflater ) {
		( (InflaterBackend )tag.reference ).end();
	}


	/**
	 * The hooked method is static, so the hook receives the Class; its empty body makes the call
	 * do nothing.
	 */
	@MethodHookFor( override = false,
					method = "java/util/zip/Inflater.initIDs()V",
					jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
					os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS } )

	public static void initIDs( Tag tag, Class<?> cls ) {
	}
}
