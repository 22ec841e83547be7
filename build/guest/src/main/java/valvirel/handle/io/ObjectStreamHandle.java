/*
 * Hooks for Java serialization that taint what ObjectInputStream reads and keep a cache of the
 * class loader used during each read. Every caller-aware readObject pushes an event onto
 * DESERIAL_EVENTS. The event's value holds the caller's loader, a loader found later, or a
 * sentinel for "none". latestUserDefinedLoader answers from that value, from an outer event when
 * the flag is on, or by asking SunReflectionBackend, and it stores what it finds back into the
 * event. While a deserialization rule is enabled, reads are bracketed by DeserialBackend boundary
 * calls. Class resolution and class-descriptor reads pause de-escalation for ClassLoader
 * construction. Several natives are delegated to ObjectStreamBackend.
 */
package valvirel.handle.io;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

import valvirel.core.cache.ThreadStackEvent;
import valvirel.core.cache.ThreadEventStack;
import valvirel.core.config.Flag;
import valvirel.core.jaf.deserial.DeserialBackend;
import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.CallerHookFor;
import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.ExitHookFor;
import valvirel.core.recompiler.InvokeHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.LocalVariableHookFor;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.ReturnAction;
import valvirel.core.recompiler.Tag;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.Tainter;
import valvirel.handle.lang.ClassHandle;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.io.ObjectStreamBackend;
import valvirel.host.lang.reflect.SunReflectionBackend;

@Inaccessible
public final class ObjectStreamHandle {
	/**
	 * Each readObject(stream, caller) pushes one event here and pops it in a finally block. Nested
	 * reads therefore form a chain that nextEvent walks outward.
	 */
	private static final ThreadEventStack DESERIAL_EVENTS = new ThreadEventStack();
	/**
	 * When this flag is set, a lookup first tries to reuse a loader already cached by an enclosing
	 * read before taking the slow path.
	 */
	private static final boolean ACCELERATE_READ_OBJECTS = Flag.getBoolean("oceanic.AccelerateReadObjects");
	/**
	 * This sentinel stands for a resolved answer of "no user loader", so that it is distinct from
	 * a null value, which means "not yet resolved".
	 */
	private static final Object BOOTSTRAP_LOADER_TOKEN = new Object();
	
	static Tainter deserializationTainter = new Tainter(TaintSource.JAVA_DESERIALIZATION);
	
	@MethodHookFor(
				override = false,
				method = "java/io/ObjectStreamClass.initNative()V")
	public static void oneTimeInitialization(Tag tag, Class<?> ignore) { }

	@MethodHookFor(
				override = false,
				method = "java/io/ObjectStreamClass.hasStaticInitializer(Ljava/lang/Class;)Z")
	public static boolean hasClinit(Tag tag, Class<?> ignore, Class<?> c) {
		return ObjectStreamBackend.hasClinit(c);
	}

	/**
	 * The result is taken from the current event's cache, then from outer events if the flag is
	 * set, and otherwise from the slow lookup. With no event at all, it goes straight to the slow
	 * lookup.
	 */
	@MethodHookFor(
				override = false,
				method = "java/io/ObjectInputStream.latestUserDefinedLoader()Ljava/lang/ClassLoader;")
	public static ClassLoader latestUserDefinedLoader(Tag tag, Class<?> ignore) {
		ThreadStackEvent currentEvent = DESERIAL_EVENTS.currentEvent();
		if (currentEvent != null) {
			Object value = currentEvent.value;
			// The sentinel maps back to null, which the JDK method uses for the bootstrap loader.
			if (value == BOOTSTRAP_LOADER_TOKEN) return null;
			
			if (value != null) return (ClassLoader) value;
		
			if (ACCELERATE_READ_OBJECTS) {
				value = accelerateReadObjectsImpl(currentEvent);
				if (value != null) return (value == BOOTSTRAP_LOADER_TOKEN) ? null : (ClassLoader) value;
			}
		}
		
		return latestUserDefinedLoaderSlow(currentEvent);
	}
	
	/**
	 * This copies the first non-null value from an enclosing event into the current one. For
	 * example, with an outer read holding loader L and an inner read started with no caller, the
	 * inner lookup returns L and caches it. The value may be the sentinel, which the caller maps
	 * to null.
	 */
	private static Object accelerateReadObjectsImpl(ThreadStackEvent currentEvent) {
		for (ThreadStackEvent next = currentEvent.nextEvent(); next != null; next = next.nextEvent()) {
			Object value = next.value;
			if (value != null) {
				currentEvent.value = value;
				return value;
			}
		}
		return null;
	}
	
	/**
	 * The found guest loader is cached in the event. If none is found, the sentinel is cached
	 * instead, so that repeated calls within the same read skip this lookup.
	 */
	private static ClassLoader latestUserDefinedLoaderSlow(ThreadStackEvent currentEvent) {
		ClassLoaderBackend backend = SunReflectionBackend.latestUserDefinedLoaderForReadObject();
		if (backend != null) {
			Object guestLoader = backend.getGuestClassLoader();
			if (guestLoader != null) {
				if (currentEvent != null) currentEvent.value = guestLoader;
				return (ClassLoader) guestLoader;
			}
		}
		
		if (currentEvent != null) currentEvent.value = BOOTSTRAP_LOADER_TOKEN;
		return null;
	}

	@MethodHookFor(
				override = false,
				method = "java/io/ObjectInputStream.bytesToFloats([BI[FII)V")
	public static void bytesToFloats(Tag tag, Class<?> ignore, byte[] src, int srcpos, float[] dst, int dstpos, int nfloats) {
		ObjectStreamBackend.bytesToFloats(src, srcpos, dst, dstpos, nfloats);
	}

	@MethodHookFor(
				override = false,
				method = "java/io/ObjectInputStream.bytesToDoubles([BI[DII)V")
	public static void bytesToDoubles(Tag tag, Class<?> ignore, byte[] src, int srcpos, double[] dst, int dstpos, int ndoubles) {
		ObjectStreamBackend.bytesToDoubles(src, srcpos, dst, dstpos, ndoubles);
	}

	@MethodHookFor(
				override = false,
				method = "java/io/ObjectOutputStream.floatsToBytes([FI[BII)V")
	public static void floatsToBytes(Tag tag, Class<?> ignore, float[] src, int srcpos, byte[] dst, int dstpos, int nfloats) {
		ObjectStreamBackend.floatsToBytes(src, srcpos, dst, dstpos, nfloats);
	}
	
	@MethodHookFor(
				override = false,
				method = "java/io/ObjectOutputStream.doublesToBytes([DI[BII)V")
	public static void doublesToBytes(Tag tag, Class<?> ignore, double[] src, int srcpos, byte[] dst, int dstpos, int ndoubles) {
		ObjectStreamBackend.doublesToBytes(src, srcpos, dst, dstpos, ndoubles);
	}
	
	/**
	 * The backend is fetched again on every call rather than held in a field.
	 */
	static DeserialBackend getDeserialBackend() {
		return DeserialBackend.getBackend();
	}
	
	@InvokeHookFor(method = "java/io/ObjectInputStream.readObject()Ljava/lang/Object;")
	public static Object readObjectCallerless(ObjectInputStream stream)
			throws ClassNotFoundException, IOException {
		// No caller class is available here, so the event starts with no loader and is filled in
		// on the first lookup.
		return readObject(stream, null);
	}
	
	/**
	 * Only a non-null caller loader is recorded. A caller on the bootstrap loader leaves the value
	 * null, which later triggers a lookup instead of the sentinel.
	 */
	static ThreadStackEvent startDeserialEvent(Class caller) {
		ThreadStackEvent currentEvent = DESERIAL_EVENTS.startEvent();
		if (caller != null) {
			ClassLoader loader = ClassHandle.getClassLoaderSafe(caller);
			if (loader != null) currentEvent.value = loader;
		}
		return currentEvent;
	}
	
	static void endDeserialEvent(ThreadStackEvent currentEvent) {
		if (currentEvent != null) currentEvent.endEvent();
	}
	
	@CallerHookFor(method = "java/io/ObjectInputStream.readObject()Ljava/lang/Object;")
	public static Object readObject(ObjectInputStream stream, Class caller)
			throws ClassNotFoundException, IOException {
		ThreadStackEvent currentEvent = startDeserialEvent(caller);
		
		try {
			return readObjectImpl(stream);
		} finally {
			// The event is popped even when reading throws, so the stack stays matched to the
			// nested reads.
			endDeserialEvent(currentEvent);
		}
	}
	
	public static Object readObjectImpl(ObjectInputStream stream)
			throws ClassNotFoundException, IOException {
		// The rule state is read once. When the rule is off, the read is only tainted, with no
		// boundary calls.
		boolean isDeserialRuleEnabled = getDeserialBackend().isRuleEnabled();
		if (!isDeserialRuleEnabled)
			return deserializationTainter.taint(stream.readObject());

		// boundaryExited runs in a finally block, so every boundaryEntered is paired with an exit
		// even if readObject throws.
		try {
			getDeserialBackend().boundaryEntered();
			return deserializationTainter.taint(stream.readObject());
		} finally {
			getDeserialBackend().boundaryExited();
		}
	}
	
	/**
	 * readUnshared pushes no event of its own, so any loader lookup during it sees the enclosing
	 * read's event, if there is one.
	 */
	@InvokeHookFor(method = "java/io/ObjectInputStream.readUnshared()Ljava/lang/Object;")
	public static Object readUnshared(ObjectInputStream stream)
			throws ClassNotFoundException, IOException {
		boolean isDeserialRuleEnabled = getDeserialBackend().isRuleEnabled();
		if (!isDeserialRuleEnabled)
			return deserializationTainter.taint(stream.readUnshared());

		try {
			getDeserialBackend().boundaryEntered();			
			return deserializationTainter.taint(stream.readUnshared());
		} finally {
			getDeserialBackend().boundaryExited();
		}
	}

	/**
	 * These exit hooks return the tainted string in place of the original result.
	 */
	@ExitHookFor(method = "java/io/ObjectInputStream.readLongUTF()Ljava/lang/String;")
	public static String readLongUTF(Tag tag, ObjectInputStream stream, String result) throws IOException {
		return deserializationTainter.taint(result);
	}

	@ExitHookFor(method = "java/io/ObjectInputStream.readLine()Ljava/lang/String;")
	public static String readLine(Tag tag, ObjectInputStream stream, String result) throws IOException {
		return deserializationTainter.taint(result);
	}

	@ExitHookFor(method = "java/io/ObjectInputStream.readString(Z)Ljava/lang/String;")
	public static String readString(Tag tag, ObjectInputStream stream, boolean unshared, String result) throws IOException {
		return deserializationTainter.taint(result);
	}

	@ExitHookFor(method = "java/io/ObjectInputStream.readTypeString()Ljava/lang/String;")
	public static String readTypeString(Tag tag, ObjectInputStream stream, String result) throws IOException {
		return deserializationTainter.taint(result);
	}

	@ExitHookFor(method = "java/io/ObjectInputStream.readUTF()Ljava/lang/String;")
	public static String readUTF(Tag tag, ObjectInputStream stream, String result) throws IOException {
		return deserializationTainter.taint(result);
	}

	@LocalVariableHookFor(
			method = "java/io/ObjectInputStream.<init>(Ljava/io/InputStream;)V",
			variables = 1)
	public static Action objectInputStream_init(Tag tag, ObjectInputStream stream, InputStream in)
			throws IOException {
		// The hook changes nothing and lets the constructor run as usual.
		return Action.NOP;
	}
	
	@EnterHookFor(
				override = false,
				method = "java/io/ObjectStreamClass.computeDefaultSUID(Ljava/lang/Class;)J",
				jre = JREInfo.ANY_4, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static Action computeDefaultSUID(Tag tag, Class<?> ignore, Class<?> clazz) {
		// Only classes with a null loader are answered from the table below. All others keep the
		// JDK's own computation.
		ClassLoader loader = clazz.getClassLoader();
		if (loader != null) return Action.NOP;
		
		long suid = ObjectStreamBackend.getSerialVersionUID(clazz.getName());
		// 0 marks a name that is not in the table. As a result, a class whose stored value is 0
		// also falls through to the original computation.
		if (suid == 0L) return Action.NOP;
		
		return new ReturnAction(suid);
	}
	
	@EnterHookFor(method = "java/io/ObjectInputStream.resolveClass(Ljava/io/ObjectStreamClass;)Ljava/lang/Class;")
	public static Action resolveClassEnter(Tag tag, ObjectInputStream stream, ObjectStreamClass clazz) {
		// De-escalation for ClassLoader construction is paused here and resumed by the matching
		// exit hook. The same pairing is used for readClassDesc.
		getDeserialBackend().pauseDeEscalation("java.lang.ClassLoader.<init>");
		return Action.NOP;
	}

	@ExitHookFor(method = "java/io/ObjectInputStream.resolveClass(Ljava/io/ObjectStreamClass;)Ljava/lang/Class;")
	public static Class resolveClassExit(Tag tag, ObjectInputStream stream, ObjectStreamClass clazz, Class retValue) {
		getDeserialBackend().resumeDeEscalation("java.lang.ClassLoader.<init>");
		return retValue;
	}
	
	@EnterHookFor(method = "java/io/ObjectInputStream.readClassDesc(Z)Ljava/io/ObjectStreamClass;")
	public static Action readClassDescEnter(Tag tag, ObjectInputStream stream, boolean unshared) {
		getDeserialBackend().pauseDeEscalation("java.lang.ClassLoader.<init>");
		return Action.NOP;
	}

	@ExitHookFor(method = "java/io/ObjectInputStream.readClassDesc(Z)Ljava/io/ObjectStreamClass;")
	public static ObjectStreamClass readClassDescExit(Tag tag, ObjectInputStream stream, boolean unshared, ObjectStreamClass retValue) {
		getDeserialBackend().resumeDeEscalation("java.lang.ClassLoader.<init>");
		return retValue;
	}
}
