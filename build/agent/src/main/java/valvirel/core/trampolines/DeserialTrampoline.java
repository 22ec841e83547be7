package valvirel.core.trampolines;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.InvokeHookFor;

/**
 * Deserialization trampoline. DeserialConsumer rewrites the calls to the ObjectInputStream read
 * methods into calls of the pre hooks (receiver and arguments, result dropped) and post hooks
 * (error, result, receiver and arguments, result returned) below, and passes the stream of each
 * ObjectInputStream constructor through java_io_ObjectInputStream. The annotated hooks report the
 * calls that the de-escalation rules watch while an object is being read.
 */
public abstract class DeserialTrampoline extends BootstrapTrampoline {

	private static DeserialTrampoline impl;

	/**
	 * The first instance constructed wins, and later ones are ignored.
	 */
	protected DeserialTrampoline() {
		if(impl == null)
			impl = this;
	}

	public abstract void pauseDetection(String privilege);
	public abstract void resumeDetection(String privilege);

	protected abstract Object readObjectImpl(ObjectInputStream ois);
	protected abstract Object readUnsharedImpl(ObjectInputStream ois);
	protected abstract InputStream java_io_ObjectInputStreamImpl(InputStream stream);

	protected abstract Object readObjectImpl(Throwable error, Object returnVal, ObjectInputStream stream) throws Throwable;
	protected abstract Object readUnsharedImpl(Throwable error, Object returnVal, ObjectInputStream stream) throws Throwable;
	protected abstract String readLongUTFImpl(Throwable error, String returnVal, ObjectInputStream stream) throws Throwable;
	protected abstract String readLineImpl(Throwable error, String returnVal, ObjectInputStream stream) throws Throwable;
	protected abstract String readStringImpl(Throwable error, String returnVal, ObjectInputStream stream, boolean param) throws Throwable;
	protected abstract String readTypeStringImpl(Throwable error, String returnVal, ObjectInputStream stream) throws Throwable;
	protected abstract String readUTFImpl(Throwable error, String returnVal, ObjectInputStream stream) throws Throwable;

	protected abstract void hashCodeInvoked(String message);
	protected abstract void checkAccess(String message);
	protected abstract void sleepImpl(long millis, int nanos);

	/**
	 * The read hooks match on name and descriptor alone, so the receiver may be some other class
	 * with a method of the same form. Only ObjectInputStream receivers reach the implementation,
	 * for the pre hook and the post hook alike, so entry and exit events stay paired.
	 */
	private static boolean isHooked(Object stream) {
		return impl != null && stream instanceof ObjectInputStream;
	}

	/**
	 * Returns the result of the hooked call, or rethrows its error.
	 */
	private static <T> T passThrough(Throwable error, T returnVal) throws Throwable {
		if(error != null)
			throw error;
		return returnVal;
	}

	// constructor hook

	public static InputStream java_io_ObjectInputStream(InputStream stream) {
		return impl != null ? impl.java_io_ObjectInputStreamImpl(stream) : stream;
	}

	// pre hooks

	public static Object readObject(Object stream) {
		return isHooked(stream) ? impl.readObjectImpl((ObjectInputStream)stream) : null;
	}

	public static Object readUnshared(Object stream) {
		return isHooked(stream) ? impl.readUnsharedImpl((ObjectInputStream)stream) : null;
	}

	/**
	 * Class resolution has no event of its own. The hook only keeps the rewritten call shape.
	 */
	public static Object resolveClass(Object stream, ObjectStreamClass desc) {
		return null;
	}

	// post hooks

	public static Object readObject(Throwable error, Object returnVal, Object stream) throws Throwable {
		return isHooked(stream) ? impl.readObjectImpl(error, returnVal, (ObjectInputStream)stream) : passThrough(error, returnVal);
	}

	public static Object readUnshared(Throwable error, Object returnVal, Object stream) throws Throwable {
		return isHooked(stream) ? impl.readUnsharedImpl(error, returnVal, (ObjectInputStream)stream) : passThrough(error, returnVal);
	}

	public static String readLongUTF(Throwable error, String returnVal, Object stream) throws Throwable {
		return isHooked(stream) ? impl.readLongUTFImpl(error, returnVal, (ObjectInputStream)stream) : passThrough(error, returnVal);
	}

	public static String readLine(Throwable error, String returnVal, Object stream) throws Throwable {
		return isHooked(stream) ? impl.readLineImpl(error, returnVal, (ObjectInputStream)stream) : passThrough(error, returnVal);
	}

	public static String readString(Throwable error, String returnVal, Object stream, boolean param) throws Throwable {
		return isHooked(stream) ? impl.readStringImpl(error, returnVal, (ObjectInputStream)stream, param) : passThrough(error, returnVal);
	}

	public static String readTypeString(Throwable error, String returnVal, Object stream) throws Throwable {
		return isHooked(stream) ? impl.readTypeStringImpl(error, returnVal, (ObjectInputStream)stream) : passThrough(error, returnVal);
	}

	public static String readUTF(Throwable error, String returnVal, Object stream) throws Throwable {
		return isHooked(stream) ? impl.readUTFImpl(error, returnVal, (ObjectInputStream)stream) : passThrough(error, returnVal);
	}

	public static Class resolveClass(Throwable error, Class returnVal, Object stream, ObjectStreamClass desc) throws Throwable {
		return passThrough(error, returnVal);
	}

	// calls watched while an object is read

	@InvokeHookFor(method = "java/lang/Thread.sleep(J)V")
	public static void sleep(long millis) throws InterruptedException {
		if(impl != null)
			impl.sleepImpl(millis, 0);
		Thread.sleep(millis);
	}

	@InvokeHookFor(method = "java/lang/Thread.sleep(JI)V")
	public static void sleep(long millis, int nanos) throws InterruptedException {
		if(impl != null)
			impl.sleepImpl(millis, nanos);
		Thread.sleep(millis, nanos);
	}

	@InvokeHookFor(method = "java/lang/Runtime.exit(I)V")
	public static void exit(Runtime runtime, int status) {
		if(impl != null)
			impl.checkAccess("java.lang.Runtime.exit()");
		runtime.exit(status);
	}

	@InvokeHookFor(method = "java/lang/Runtime.halt(I)V")
	public static void halt(Runtime runtime, int status) {
		if(impl != null)
			impl.checkAccess("java.lang.Runtime.halt()");
		runtime.halt(status);
	}

	@EnterHookFor(method = "java/util/AbstractMap.hashCode()I", override = true)
	public static Object AbstractMap_hashCode(Object proxy, Object self) {
		impl.hashCodeInvoked("java.util.AbstractMap.hashCode()");
		return null;
	}

	@EnterHookFor(method = "java/util/AbstractSet.hashCode()I", override = true)
	public static Object AbstractSet_hashCode(Object proxy, Object self) {
		impl.hashCodeInvoked("java.util.AbstractSet.hashCode()");
		return null;
	}

	@EnterHookFor(method = "java/util/Hashtable.hashCode()I", override = true)
	public static Object Hashtable_hashCode(Object proxy, Object self) {
		impl.hashCodeInvoked("java.util.Hashtable.hashCode()");
		return null;
	}

	@EnterHookFor(method = "java/util/IdentityHashMap.hashCode()I", override = true)
	public static Object IdentityHashMap_hashCode(Object proxy, Object self) {
		impl.hashCodeInvoked("java.util.IdentityHashMap.hashCode()");
		return null;
	}

	@EnterHookFor(method = "java/util/EnumMap.hashCode()I", override = true)
	public static Object EnumMap_hashCode(Object proxy, Object self) {
		impl.hashCodeInvoked("java.util.EnumMap.hashCode()");
		return null;
	}
}
