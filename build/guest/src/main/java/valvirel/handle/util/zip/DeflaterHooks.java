/*
 * Stands in for the java.util.zip.Deflater methods named in each annotation, forwarding every call
 * to a DeflaterBackend held in the instance's Tag. The Tag is the only shared state: init builds
 * the backend and stores it in tag.reference, and every other hook casts that field back and
 * delegates to it, so init must have run on a Deflater before any other hook is reached for it.
 * Each hook takes the Tag, then the receiver, then the hooked method's own arguments in descriptor
 * order. The int totals are computed from the long byte counters rather than asked of the backend.
 */
package valvirel.handle.util.zip;

import sylara.unsafe.Inaccessible;

import java.util.zip.Deflater;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.host.util.zip.DeflaterBackend;

@Inaccessible
public final class DeflaterHooks {
	/**
	 * Deflater.NO_FLUSH is 0, so the three-argument deflate hook behaves exactly like the
	 * four-argument one called with that flush mode.
	 */
	private final static int NO_FLUSH = 0;

	/**
	 * The descriptor (IZ)V is the constructor taking an int level and a boolean nowrap; the
	 * Deflater argument is not read, since all compression state lives in the backend.
	 */
	@MethodHookFor( override = false,
					method = "java/util/zip/Deflater.<init>(IZ)V",
					jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
					os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS } )

	public static void init( Tag tag, Deflater deflater, int level, boolean nowrap ) {
		// A Tag that already holds a backend keeps it, so a second init on the same Tag changes
		// nothing and its level and nowrap are ignored.
		DeflaterBackend hostObject = (DeflaterBackend )tag.reference;
		if ( hostObject==null ) {
			// The backend is built from the constructor's arguments and published in the Tag,
			// where every other hook in this class casts it back out.
			hostObject = DeflaterBackend.newBackend( level, nowrap );
			tag.reference = hostObject;
		}
	}


	/**
	 * The buffer and the off and len bounds go to the backend as given; no range check is made at
	 * this layer.
	 */
	@MethodHookFor( override = false,
					method = "java/util/zip/Deflater.setInput([BII)V",
					jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
					os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS } )

	public static void setInput( Tag tag, Deflater deflater, byte[] buff, int off, int len ) {
		( (DeflaterBackend )tag.reference ).setInput( buff, off, len );
	}


	@MethodHookFor( override = false,
					method = "java/util/zip/Deflater.setDictionary([BII)V",
					jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
					os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS } )

	public static void setDictionary( Tag tag, Deflater deflater, byte[] buff, int off, int len ) {
		( (DeflaterBackend )tag.reference ).setDictionary( buff, off, len );
	}


	@MethodHookFor( override = false,
					method = "java/util/zip/Deflater.setStrategy(I)V",
					jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
					os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS } )

	public static void setStrategy( Tag tag, Deflater deflater, int strategy ) {
		( (DeflaterBackend )tag.reference ).setStrategy( strategy );
	}


	/**
	 * Level and strategy changes are handed to the backend, which owns the compressor settings
	 * chosen at init.
	 */
	@MethodHookFor( override = false,
					method = "java/util/zip/Deflater.setLevel(I)V",
					jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
					os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS } )

	public static void setLevel( Tag tag, Deflater deflater, int level ) {
		( (DeflaterBackend )tag.reference ).setLevel( level );
	}


	/**
	 * Results pass straight through, so needsInput and finished reflect the backend's state after
	 * the last setInput, deflate or finish call.
	 */
	@MethodHookFor( override = false,
					method = "java/util/zip/Deflater.needsInput()Z",
					jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
					os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS } )

	public static boolean needsInput( Tag tag, Deflater deflater ) {
		return ( (DeflaterBackend )tag.reference ).needsInput();
	}


	@MethodHookFor( override = false,
					method = "java/util/zip/Deflater.finish()V",
					jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
					os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS } )

	public static void finish( Tag tag, Deflater deflater ) {
		( (DeflaterBackend )tag.reference ).finish();
	}


	@MethodHookFor( override = false,
					method = "java/util/zip/Deflater.finished()Z",
					jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
					os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS } )

	public static boolean finished( Tag tag, Deflater deflater ) {
		return ( (DeflaterBackend )tag.reference ).finished();
	}


	@MethodHookFor( override = false,
					method = "java/util/zip/Deflater.deflate([BII)I",
					jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
					os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS } )

	public static int deflate( Tag tag, Deflater deflater, byte[] buff, int off, int len ) {
		// Fixes the flush mode at NO_FLUSH so both deflate descriptors share one backend entry
		// point.
		return ( (DeflaterBackend )tag.reference ).deflate( buff, off, len, NO_FLUSH );
	}


	/**
	 * Registered only for ORACLE_7 and ORACLE_8, unlike the other hooks; the caller's flush mode
	 * reaches the backend unchanged.
	 */
	@MethodHookFor( override = false,
					method = "java/util/zip/Deflater.deflate([BIII)I",
					jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
					os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS } )

	public static int deflate( Tag tag, Deflater deflater, byte[] buff, int off, int len, int flush ) {
		return ( (DeflaterBackend )tag.reference ).deflate( buff, off, len, flush );
	}


	@MethodHookFor( override = false,
					method = "java/util/zip/Deflater.getAdler()I",
					jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
					os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS } )

	public static int getAdler( Tag tag, Deflater deflater ) {
		return ( (DeflaterBackend )tag.reference ).getAdler();
	}


	@MethodHookFor( override = false,
					method = "java/util/zip/Deflater.getBytesRead()J",
					jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
					os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS } )

	public static long getBytesRead( Tag tag, Deflater deflater ) {
		return ( (DeflaterBackend )tag.reference ).getBytesRead();
	}


	@MethodHookFor( override = false,
					method = "java/util/zip/Deflater.getBytesWritten()J",
					jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
					os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS } )

	public static long getBytesWritten( Tag tag, Deflater deflater ) {
		return ( (DeflaterBackend )tag.reference ).getBytesWritten();
	}


	/**
	 * Registered with JREInfo.ANY_4 instead of the explicit JRE list the other hooks use.
	 */
	@MethodHookFor( override = false,
					method = "java/util/zip/Deflater.getTotalIn()I",
					jre = JREInfo.ANY_4,
					os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS } )

	public static int getTotalIn( Tag tag, Deflater deflater ) {
		// The long count is narrowed with a plain cast that keeps only the low 32 bits: 4294967301
		// bytes read (2^32 + 5) comes back as 5, and exactly 2^31 comes back as Integer.MIN_VALUE.
		return (int )getBytesRead( tag, deflater );
	}


	@MethodHookFor( override = false,
					method = "java/util/zip/Deflater.getTotalOut()I",
					jre = JREInfo.ANY_4,
					os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS } )

	public static int getTotalOut( Tag tag, Deflater deflater ) {
		// Same narrowing as getTotalIn, applied to the bytes-written counter.
		return (int )getBytesWritten( tag, deflater );
	}


	/**
	 * The Tag still refers to the same backend object after reset; only the backend's own state is
	 * affected.
	 */
	@MethodHookFor( override = false,
					method = "java/util/zip/Deflater.reset()V",
					jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
					os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS } )

	public static void reset( Tag tag, Deflater deflater ) {
		( (DeflaterBackend )tag.reference ).reset();
	}


	/**
	 * tag.reference is not cleared here, so an init on this Tag afterwards would find the old
	 * backend and not build a new one.
	 */
	@MethodHookFor( override = false,
					method = "java/util/zip/Deflater.end()V",
					jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
					os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS } )

	public static void end( Tag tag, Deflater deflater ) {
		( (DeflaterBackend )tag.reference ).end();
	}


	/**
	 * Takes the Class rather than an instance because the hooked method is static; with an empty
	 * body the call has no effect.
	 */
	@MethodHookFor( override = false,
					method = "java/util/zip/Deflater.initIDs()V",
					jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
					os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS } )

	public static void initIDs( Tag tag, Class<?> cls ) {
	}
}
