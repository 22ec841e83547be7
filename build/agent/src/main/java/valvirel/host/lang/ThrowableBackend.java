package valvirel.host.lang;

import sylara.unsafe.Inaccessible;

import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import valvirel.core.cache.Pair;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.config.VMLog;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ThrowableUtils;
import valvirel.host.BootstrapClassLoader;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.zones.NSLRManager;

@Inaccessible
public class ThrowableBackend {
	
	/**
	 * There is a single constant, so isSupported is true for any non-null value.
	 */
	public enum GetSuppressed {
		 SUPPORTED;
		public final boolean isSupported() {
			return this == SUPPORTED;
		}
	}
	
	public static abstract class PrintStreamOrWriter {
		/** Returns the object to be locked when using this StreamOrWriter */
		public abstract Object lock();
		/** Prints the specified string as a line on this StreamOrWriter */
		public abstract void println(Object o);
	}

	private static final String CONTAINER_PREFIX = "Container-1)(";
	private static final String UNKNOWN_SOURCE = "Unknown Source";
	private static final String SKIP_DECODING_PREFIX = "...";
	
	private static final boolean VERBOSE_STACK_TRACE;

	private static final boolean JAVA9_PLUS;

	private static Object JAVA_LANG_ACCESS;
	private static final String JAVA_LANG_ACCESS_CLASS_STRING_JAVA8MINUS =
			"sun/misc/JavaLangAccess";
	private static final String SHARED_SECRETS_CLASS_STRING_JAVA8MINUS =
			"sun/misc/SharedSecrets";
	private static MethodAccess SHARED_SECRETS_GET_JAVA_LANG_ACCESS_JAVA8MINUS;
	private static MethodAccess JAVA_LANG_ACCESS_GET_STACK_TRACE_DEPTH_JAVA8MINUS;
	private static MethodAccess<StackTraceElement>
	JAVA_LANG_ACCESS_GET_STACK_TRACE_ELEMENT_JAVA8MINUS;

	private static FieldAccess STACK_DEPTH_JAVA9PLUS;
	private static MethodAccess<StackTraceElement[]> STACK_TRACE_ELEMENT_OF_JAVA9PLUS;

	static {
		VERBOSE_STACK_TRACE = Flag.getBoolean(
				"oceanic.VerboseStackTrace");
		JAVA9_PLUS = JREInfo.getHostInfo().isJava9Plus();
		// Only one set of accessors is non-null. Every use must be guarded by JAVA9_PLUS.
		if (JAVA9_PLUS) {
			SHARED_SECRETS_GET_JAVA_LANG_ACCESS_JAVA8MINUS = null;
			JAVA_LANG_ACCESS_GET_STACK_TRACE_DEPTH_JAVA8MINUS = null;
			JAVA_LANG_ACCESS_GET_STACK_TRACE_ELEMENT_JAVA8MINUS = null;
			JAVA_LANG_ACCESS = null;
			STACK_DEPTH_JAVA9PLUS = new FieldAccess(BuiltInSelfTest.REFLECTION,
					"java/lang/Throwable.depth");
			STACK_TRACE_ELEMENT_OF_JAVA9PLUS = new MethodAccess<>(
					BuiltInSelfTest.REFLECTION,
					"java/lang/StackTraceElement.of" +
							"(Ljava/lang/Throwable;I)" +
							"[Ljava/lang/StackTraceElement;");
		} else {
			SHARED_SECRETS_GET_JAVA_LANG_ACCESS_JAVA8MINUS =
					new MethodAccess(SHARED_SECRETS_CLASS_STRING_JAVA8MINUS +
							".getJavaLangAccess()L" +
							JAVA_LANG_ACCESS_CLASS_STRING_JAVA8MINUS + ";");
			JAVA_LANG_ACCESS_GET_STACK_TRACE_DEPTH_JAVA8MINUS =
					new MethodAccess(JAVA_LANG_ACCESS_CLASS_STRING_JAVA8MINUS +
							".getStackTraceDepth" +
							"(Ljava/lang/Throwable;)I");
			JAVA_LANG_ACCESS_GET_STACK_TRACE_ELEMENT_JAVA8MINUS =
					new MethodAccess(JAVA_LANG_ACCESS_CLASS_STRING_JAVA8MINUS +
							".getStackTraceElement" +
							"(Ljava/lang/Throwable;I)" +
							"Ljava/lang/StackTraceElement;");

			// The JavaLangAccess instance is fetched once and reused for all depth and element
			// calls.
			JAVA_LANG_ACCESS = SHARED_SECRETS_GET_JAVA_LANG_ACCESS_JAVA8MINUS.invokeStatic();
			STACK_DEPTH_JAVA9PLUS = null;
			STACK_TRACE_ELEMENT_OF_JAVA9PLUS = null;
		}
	}

	public static final String JAVA$_LANG_THREAD_INTERN =
			NSLRManager.encodeName("java.lang.Thread").intern();
	public static final String INVOKE_RUN_INTERN = "invokeRun".intern();
	private static final String CAUSE_CAPTION = "Caused by: ";
	private static final String SUPPRESSED_CAPTION = "Suppressed: ";
	/**
	 * This equals CONTAINER_PREFIX, because the appended file name is empty.
	 */
	private final String stackTracePrefix = encodeFileNameForContainer("");

	private ThrowableBackend() {
		;
	}

	public String getStackTracePrefix() { return stackTracePrefix; }
	public boolean isVerboseStackTrace() { return VERBOSE_STACK_TRACE; }

	private static ThrowableBackend singleton;
	public static ThrowableBackend getBackend() {
		if (singleton == null)
			singleton = new ThrowableBackend();
		return singleton;
	}

	public static String encodeFileNameForContainer(String fileName) {
		if (fileName == null)
			fileName = UNKNOWN_SOURCE;
		return CONTAINER_PREFIX + fileName;
	}

	private String decodeFileName(String fileName) {
		// Example: "Container-1)(Foo.java" decodes to "Foo.java". "Container-1)(Unknown Source"
		// decodes back to null, which reverses encodeFileNameForContainer(null).
		if (fileName != null &&
				fileName.startsWith(stackTracePrefix)) {
			fileName = fileName.substring(stackTracePrefix.length(),
					fileName.length());
			if (fileName.equals(UNKNOWN_SOURCE))
				fileName = null;
		}
		return fileName;
	}



	public void printStackTrace(Throwable thisThrowable,
			PrintStreamOrWriter s, GetSuppressed getSuppressed) {
		/* Guard against malicious overrides of Throwable.equals by
		using a Set with identity equality semantics*/
		Set<Throwable> dejaVu = Collections.newSetFromMap(
				new IdentityHashMap<Throwable, Boolean>());
		// The top throwable is seeded so that a cause chain looping back to it prints as a
		// circular reference.
		dejaVu.add(thisThrowable);

		// All output is produced under one lock so concurrent printers do not interleave lines.
		synchronized(s.lock()) {
			// Print our stack trace
			s.println(thisThrowable);
			StackTraceElement[] trace = getStackTraceForHost(thisThrowable);
			// The top trace is printed in full. Enclosed traces elide the frames they share with
			// it.
			for (StackTraceElement traceElement : trace)
				s.println("\tat " + traceElement);

			// Print suppressed exceptions, if any
			if (getSuppressed.isSupported())
				for (Throwable se : thisThrowable.getSuppressed())
					printEnclosedStackTrace(se, s, trace, SUPPRESSED_CAPTION,
							"\t", dejaVu, getSuppressed);

			// Print cause, if any
			Throwable ourCause = thisThrowable.getCause();
			if (ourCause != null)
				printEnclosedStackTrace(ourCause, s, trace, CAUSE_CAPTION, "",
						dejaVu, getSuppressed);
		}
	}

	/**
	 * Print our stack trace as an enclosed exception for the specified
	 * stack trace.
	 */
	private void printEnclosedStackTrace(Throwable thisThrowable,
			PrintStreamOrWriter s,
			StackTraceElement[] enclosingTrace,
			String caption,
			String prefix, Set<Throwable> dejaVu,
			GetSuppressed getSuppressed) {
		if (dejaVu.contains(thisThrowable)) {
			s.println("\t[CIRCULAR REFERENCE:" + thisThrowable + "]");
		} else {
			dejaVu.add(thisThrowable);
			// Compute number of frames in common between this and enclosing trace
			StackTraceElement[] trace = getStackTraceForHost(thisThrowable);
			int m = trace.length - 1;
			int n = enclosingTrace.length - 1;
			// Walks both traces from their ends. Example: a trace of 5 frames against an enclosing
			// trace of 7, with the last 3 equal, ends at m = 1. Frames 0 and 1 are printed, then
			// "... 3 more".
			while (m >= 0 && n >= 0 && trace[m].equals(enclosingTrace[n])) {
				m--; n--;
			}
			int framesInCommon = trace.length - 1 - m;

			// Print our stack trace
			s.println(prefix + caption + thisThrowable);
			for (int i = 0; i <= m; i++)
				s.println(prefix + "\tat " + trace[i]);
			if (framesInCommon != 0)
				s.println(prefix + "\t... " + framesInCommon + " more");

			// Print suppressed exceptions, if any
			if (getSuppressed.isSupported())
			for (Throwable se : thisThrowable.getSuppressed())
				printEnclosedStackTrace(se, s, trace, SUPPRESSED_CAPTION,
						prefix +"\t", dejaVu, getSuppressed);

			// Print cause, if any
			Throwable ourCause = thisThrowable.getCause();
			if (ourCause != null)
				printEnclosedStackTrace(ourCause, s, trace, CAUSE_CAPTION,
						prefix, dejaVu, getSuppressed);
		}
	}

	/**
	 * Encodes an array of StackTraceElement for VM-Guest. Each non-null
	 * element gets its class name prefixed with SKIP_DECODING_PREFIX so that
	 * later decoding leaves it as it is.
	 * Any Obnonex-internal frames will be preserved.
	 */
	public StackTraceElement[] encodeStackTraceForGuest(
			StackTraceElement[] trace) {
		if (trace == null)
			return null;
		StackTraceElement[] encoded = new StackTraceElement[trace.length];
		for (int i = 0; i < trace.length; i++) {
			StackTraceElement elem = trace[i];
			// Null entries stay null in the encoded array.
			if(elem != null)
				encoded[i] = addSkipDecodingPrefix(elem);
		}
		return encoded;
	}

	private static StackTraceElement addSkipDecodingPrefix(StackTraceElement trace) {
		if(trace != null) {
			trace = new StackTraceElement(
					SKIP_DECODING_PREFIX.concat(trace.getClassName()),
					trace.getMethodName(), trace.getFileName(),
					trace.getLineNumber());
		}
		return trace;
	}

	private static StackTraceElement removeSkipDecodingPrefix(StackTraceElement trace) {
		if(trace != null) {
			String name = trace.getClassName();
			// An element without the prefix is returned unchanged.
			if(name.startsWith(SKIP_DECODING_PREFIX))
				trace = new StackTraceElement(
						name.substring(SKIP_DECODING_PREFIX.length(), name.length()),
						trace.getMethodName(), trace.getFileName(),
						trace.getLineNumber());
		}
		return trace;
	}

	/**
	 * Sets the stackTrace field of a Throwable owned by a guest such that it
	 * will be viewable by the guest.
	 * Any Obnonex-internal frames will be retained
	 */
	public void setStackTraceForGuest(Throwable target, StackTraceElement [] trace) {
		// Encoding happens before the branch, so both paths store prefixed class names.
		trace = encodeStackTraceForGuest(trace);
		ClassLoader loader = target.getClass().getClassLoader();
		if(!(loader instanceof ClassLoaderBackend)) {
			/* Throwables not defined through a ClassLoaderBackend get their
			trace set the normal way. */
			target.setStackTrace(trace);
		} else {
			/* Throwables defined through a ClassLoaderBackend get the field
			written directly. */
			PrivilegedAccessor.stackTrace(target, trace);
		}
	}

	/**
	 * Sets the stackTrace field of a Throwable without fixing up file names.
	 * Any Obnonex-internal frames will be retained.
	 */
	public void setStackTraceFieldForGuest(Throwable target, StackTraceElement [] trace) {
		PrivilegedAccessor.stackTrace(target, trace);
	}

	/**
	 * Copies the host view of the stack trace of 'from' into 'to'.
	 */
	public static void copyStackTrace(Throwable from, Throwable to) {
		to.setStackTrace(getBackend().getStackTraceForHost(from));
	}
	
	/**
	 * Retrieves the StackTrace from a Throwable for host use. Obnonex-internal
	 * frames and the NSLR encoding are kept only when verbose stack traces
	 * are enabled.
	 */
	private StackTraceElement[] getStackTraceForHost(Throwable target) {
		// Verbose mode keeps both internal frames and encoded names. Otherwise both are removed.
		return getStackTraceUnsafe(target, VERBOSE_STACK_TRACE, VERBOSE_STACK_TRACE);
	}

	/*
	 * Retrieves the StackTrace from a Throwable for guest, with all Obnonex-
	 * internal frames removed and the NSLR encoding of names undone.
	 * If the trace starts with two getStackTrace frames, the first of them
	 * is removed.
	 */
	public StackTraceElement[] getStackTraceForGuest(Throwable target) {
		return getStackTraceUnsafe(target, false, false);
	}

	/* Uses a copy of the stackTrace field if it is filled in, otherwise
	reads the frames from the VM, then decodes them. */
	private StackTraceElement[] getStackTraceUnsafe(Throwable target,
													boolean keepObnonexFrames,
													boolean keepNSLREncoding) {
		StackTraceElement[] elements = PrivilegedAccessor.stackTrace(target);
		// An empty array counts as unset, and the frames are then read from the VM.
		if (elements != null && elements.length > 0) {
			// Decoding works in place, so it must run on a copy. Otherwise the Throwable's own
			// stackTrace field would be rewritten.
			elements = Arrays.copyOf(elements, elements.length);
		} else {
			int depth = 0;
			if (JAVA9_PLUS) {

				depth = STACK_DEPTH_JAVA9PLUS.getInt(target);
				if (depth < 0)
					VMLog.__assert(false, "should not happen");

				elements = STACK_TRACE_ELEMENT_OF_JAVA9PLUS.invoke(null, target, depth);
			} else {

				depth = JAVA_LANG_ACCESS_GET_STACK_TRACE_DEPTH_JAVA8MINUS
						.invokeInt(JAVA_LANG_ACCESS, target);
				if (depth < 0)
					VMLog.__assert(false, "should not happen");

				elements = new StackTraceElement[depth];
				for (int i = 0; i < depth; i++)
					elements[i] =
							JAVA_LANG_ACCESS_GET_STACK_TRACE_ELEMENT_JAVA8MINUS
									.invoke(JAVA_LANG_ACCESS, target, i);
			}
		}

		return decodeStackTraceUnsafe(elements, keepObnonexFrames, keepNSLREncoding);
	}

	public StackTraceElement[] decodeStackTraceForGuest(StackTraceElement[] elements) {
		return decodeStackTraceUnsafe(elements, false, false);
	}

	public StackTraceElement decodeStackTraceForGuest(StackTraceElement element) {
		return decodeStackTrace(element, false, false);
	}

	/* Decodes the elements in place, compacting out dropped frames. */
	private StackTraceElement[] decodeStackTraceUnsafe(StackTraceElement[] elements,
												   	   boolean keepObnonexFrames,
												   	   boolean keepNSLREncoding) {
		if (elements == null)
			return null;

		StackTraceElement e;
		int kept = 0;
		// The compaction is in place. kept never exceeds i, so each write lands on a slot that has
		// already been read.
		for (int i = 0; i < elements.length; i ++) {
			e = decodeStackTrace(elements[i], keepObnonexFrames, keepNSLREncoding);
			if(e != null) {
				elements[kept] = e;
				kept++;
			}
		}

		// This also compacts. It returns elements[1..kept), so trailing stale slots are cut off in
		// the same copy.
		if(kept >= 2 &&
				elements[0].getMethodName().equals("getStackTrace") &&
				elements[1].getMethodName().equals("getStackTrace")) {
			/* Drop the first of two leading getStackTrace frames */
			return Arrays.copyOfRange(elements, 1, kept);
		} else if (kept < elements.length) {
			return Arrays.copyOf(elements, kept);
		} else {
			// Nothing was dropped, so the same array is returned.
			// decodeStackTraceForGuest(StackTraceElement[]) therefore rewrites its caller's array.
			return elements;
		}
	}

	private StackTraceElement decodeStackTrace(StackTraceElement element,
			boolean keepObnonexFrames, boolean keepNSLREncoding) {
		if (element == null)
			return null;

		String className = element.getClassName();
		// Elements marked by encodeStackTraceForGuest return before the internal-frame filter, so
		// internal frames encoded for the guest survive guest decoding.
		if(className.startsWith(SKIP_DECODING_PREFIX)) {
			/* from encodeStackTraceForGuest; only the prefix is removed */
			return removeSkipDecodingPrefix(element);
		}

		// A null here is dropped by decodeStackTraceUnsafe. getStackTraceElement replaces it with
		// a placeholder instead.
		if (!keepObnonexFrames && isObnonexFrame(element))
			return null;

		String fileName = element.getFileName();
		if (!keepNSLREncoding) {
			fileName = decodeFileName(fileName);
			className = valvirel.host.zones.NSLRManager.decodeName(className);
		}

		// Identity comparison: a rebuild happens whenever decoding produced a different String
		// object, even one with equal contents. Names that pass through unchanged keep the
		// original element.
		if(element.getFileName() != fileName ||
				element.getClassName() != className ||
				stripModuleName(element, keepNSLREncoding)) {
			/* Rebuild the element when a name changed or the module name
			has to be dropped; the new element carries no module name. */
			element = new StackTraceElement(className,
					element.getMethodName(), fileName, element.getLineNumber());
		}
		return element;
	}

	/* True when the frame carries a module name that should be dropped,
	which is on Java 9+ whenever the NSLR encoding is not kept. */
	private static boolean stripModuleName(StackTraceElement frame,
			boolean keepNSLREncoding) {
		// A rebuilt element uses the four-argument constructor and so has no module name. That is
		// why a non-null module name forces the rebuild.
		return !keepNSLREncoding && JAVA9_PLUS &&
				MODULE_NAME.getObject(frame) != null;
	}

	private static final FieldAccess MODULE_NAME = new FieldAccess(
			"java/lang/StackTraceElement.moduleName");
	
	/* A frame is Obnonex-internal when its class is a Obnonex class. */
	public static boolean isObnonexFrame(StackTraceElement frame) {
		return BootstrapClassLoader.isObnonexClass(frame.getClassName());
	}

	public static void rethrowAsUncheckedException(Throwable toThrow) {
		ThrowableUtils.rethrowAsUncheckedException(toThrow);
	}
	

	/* When set, depth and elements are read straight from the VM instead of
	from the cached decoded guest stack trace. */
	private static final boolean USE_SHARED_SECRETS_FOR_STACK_TRACES =
			Flag.getBoolean("oceanic.UseSharedSecretsForStackTraces");

	/* The last throwable and its decoded guest stack trace, so that frame
	by frame access to the same trace decodes it only once. */
	private static volatile Pair lastSharedSecretsThrowable;
	private static StackTraceElement[] getLastSharedSecretsStackTrace(
			Throwable throwable) {
		Pair pair = lastSharedSecretsThrowable;
		// The key is compared by identity. Each caller works on its local pair, so a concurrent
		// replacement only costs a second decode.
		if(pair == null || pair.keyRef != throwable) {
			pair = new Pair(throwable, getBackend().getStackTraceForGuest(throwable));
			lastSharedSecretsThrowable = pair;
		}
		return (StackTraceElement[])pair.valueRef;
	}

	
	public static int getStackTraceDepth(Throwable throwable) {
		if (USE_SHARED_SECRETS_FOR_STACK_TRACES) {
			if (JAVA9_PLUS) {
				return STACK_DEPTH_JAVA9PLUS.getInt(throwable);
			} else {
				return JAVA_LANG_ACCESS_GET_STACK_TRACE_DEPTH_JAVA8MINUS
						.invokeInt(JAVA_LANG_ACCESS, throwable);
			}
		} else {
			// Depth and elements agree only while both calls hit the same cached pair for this
			// throwable.
			StackTraceElement[] frames = getLastSharedSecretsStackTrace(
					throwable);
			return frames.length;
		}
	}
	
	
	public static StackTraceElement getStackTraceElement(Throwable throwable,
			int index) {
		if (USE_SHARED_SECRETS_FOR_STACK_TRACES) {

			/* A frame that decodes to nothing is replaced by a placeholder. */
			StackTraceElement frame = null;
			if (JAVA9_PLUS) {
				// The whole trace is built to take one entry, so index must be below the current
				// depth.
				frame = getBackend().decodeStackTraceForGuest(STACK_TRACE_ELEMENT_OF_JAVA9PLUS.invoke(null, throwable, STACK_DEPTH_JAVA9PLUS.getInt(throwable))[index]);
			} else {
				frame = getBackend().decodeStackTraceForGuest(
						JAVA_LANG_ACCESS_GET_STACK_TRACE_ELEMENT_JAVA8MINUS
								.invoke(JAVA_LANG_ACCESS, throwable, index));
			}
			// The placeholder keeps the depth reported by the VM valid for every index.
			if (frame == null)
				frame = new StackTraceElement("unknown", "unknown", "unknown",
						-1);
			return frame;
		} else {
			StackTraceElement[] frames = getLastSharedSecretsStackTrace(
					throwable);
			return frames[index];
		}
	}
	
	@Inaccessible
	static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
	
		static StackTraceElement[] stackTrace(Throwable target) {
			return target.stackTrace;
		}
		
		static void stackTrace(Throwable target, StackTraceElement [] trace) {
			target.stackTrace = trace;
		}

	}
}
