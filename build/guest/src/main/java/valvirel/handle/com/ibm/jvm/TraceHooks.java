/*
 * Redirects calls to the static methods of com/ibm/jvm/Trace on the JREs listed in each annotation
 * (IBM_5 to IBM_8) to TraceBackend. Each hook carries a @MethodHookFor annotation that names its
 * target by internal class name, method name and JVM descriptor. Each hook takes a Tag and the
 * Trace Class before the original arguments, ignores those two, and forwards the rest in the same
 * order. Apart from the empty clinit hook and getMicros, every hook first runs
 * checkLegacySecurityPermssion and only then calls the backend. That check reaches the JRE's own
 * method through the single shared MethodAccess field.
 */
package valvirel.handle.com.ibm.jvm;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.utils.MethodAccess;
import valvirel.host.com.ibm.jvm.TraceBackend;

/**
 * Holds only static members, so each hook is independent. The only value they share is
 * CHECK_LEGACY_SECURITY_PERMISSION, which is set once and never reassigned.
 */
public class TraceHooks
{
	/**
	 * Created once during class initialization and reused by every permission check. The
	 * descriptor uses the JVM internal form class/path.name(arguments)return: here the parentheses
	 * are empty and V means void.
	 */
	private static final MethodAccess CHECK_LEGACY_SECURITY_PERMISSION = new MethodAccess(BuiltInSelfTest.IO, "com/ibm/jvm/Trace.checkLegacySecurityPermssion()V");
	
	// Runs the original permission check only when the running JRE provides it
	private static void checkLegacySecurityPermssion()
	{
		// When isSupported reports false the check is skipped without error, so the hook still
		// goes on to TraceBackend. invoke is given null, meaning no receiver object and no
		// arguments are passed.
		if (CHECK_LEGACY_SECURITY_PERMISSION.isSupported())
			CHECK_LEGACY_SECURITY_PERMISSION.invoke(null);
	}
	
	/**
	 * The body is empty, so this hook neither runs the permission check nor calls TraceBackend.
	 * Trace's class initialization leads to no setup here.
	 */
	@MethodHookFor(override = false, method = "com/ibm/jvm/Trace.<clinit>()V", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static void clinit(Tag target, Class<?> traceClass)
	{
		// Nothing to do
	}
	
	@MethodHookFor(override = false, method = "com/ibm/jvm/Trace.set(Ljava/lang/String;)I", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static int set(Tag target, Class<?> traceClass, String spec)
	{
		// The check runs before the backend call. If the JRE's permission method throws, the
		// exception leaves the hook before TraceBackend.set is reached.
		checkLegacySecurityPermssion();
		
		return TraceBackend.set(spec);
	}

	/**
	 * A no-argument hook, (V means void), so nothing is forwarded but the call itself. The
	 * permission check is the only work done here before the backend.
	 */
	@MethodHookFor(override = false, method = "com/ibm/jvm/Trace.snap()V", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static void snap(Tag target, Class<?> traceClass)
	{
		checkLegacySecurityPermssion();
		
		TraceBackend.snap();
	}

	/**
	 * This class keeps no flag or counter between suspend and resume. Calls in any order, or
	 * repeated calls, are passed straight through to TraceBackend.
	 */
	@MethodHookFor(override = false, method = "com/ibm/jvm/Trace.suspend()V", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static void suspend(Tag target, Class<?> traceClass)
	{
		checkLegacySecurityPermssion();
		
		TraceBackend.suspend();
	}

	/**
	 * Mirrors suspend. It forwards with no arguments and no return value after the same permission
	 * check.
	 */
	@MethodHookFor(override = false, method = "com/ibm/jvm/Trace.resume()V", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static void resume(Tag target, Class<?> traceClass)
	{
		checkLegacySecurityPermssion();
		
		TraceBackend.resume();
	}

	/**
	 * Takes no thread argument. The backend call runs on the same thread that called the hook, so
	 * TraceBackend sees the caller's own thread.
	 */
	@MethodHookFor(override = false, method = "com/ibm/jvm/Trace.suspendThis()V", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static void suspendThis(Tag target, Class<?> traceClass)
	{
		checkLegacySecurityPermssion();
		
		TraceBackend.suspendThis();
	}

	/**
	 * Counterpart of suspendThis. Like it, it runs on the calling thread and keeps no state in
	 * this class.
	 */
	@MethodHookFor(override = false, method = "com/ibm/jvm/Trace.resumeThis()V", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static void resumeThis(Tag target, Class<?> traceClass)
	{
		checkLegacySecurityPermssion();
		
		TraceBackend.resumeThis();
	}

	@MethodHookFor(override = false, method = "com/ibm/jvm/Trace.registerApplication(Ljava/lang/String;[Ljava/lang/String;)I", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static int registerApplication(Tag target, Class<?> traceClass, String appName, String[] traceTemplates)
	{
		checkLegacySecurityPermssion();
		
		return TraceBackend.registerApplication(appName, traceTemplates);
	}

	/**
	 * Each trace hook's Java parameters must mirror its descriptor in order. For (II)V, the two
	 * ints are oid and tracepoint, which lead every trace variant and are always forwarded first.
	 */
	@MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(II)V", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static void trace(Tag target, Class<?> traceClass, int oid, int tracepoint)
	{
		checkLegacySecurityPermssion();
		// Java picks the TraceBackend.trace overload at compile time from the declared parameter
		// types. Changing a type or order here would quietly route the call to a different backend
		// overload.
		TraceBackend.trace(oid, tracepoint);
	}

	/**
	 * Adds one String after oid and tracepoint. A null text is passed on as null, because nothing
	 * here inspects it.
	 */
	@MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IILjava/lang/String;)V", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static void trace(Tag target, Class<?> traceClass, int oid, int tracepoint, String text)
	{
		checkLegacySecurityPermssion();
		TraceBackend.trace(oid, tracepoint, text);
	}

	/**
	 * Two Strings are forwarded in declaration order, text1 before text2, matching the two
	 * Ljava/lang/String; entries in the descriptor.
	 */
	@MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IILjava/lang/String;Ljava/lang/String;)V", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static void trace(Tag target, Class<?> traceClass, int oid, int tracepoint, String text1, String text2)
	{
		checkLegacySecurityPermssion();
		TraceBackend.trace(oid, tracepoint, text1, text2);
	}

	/**
	 * The three-String form is the longest all-String variant. The order text1, text2, text3 must
	 * stay aligned with the descriptor.
	 */
	@MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IILjava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static void trace(Tag target, Class<?> traceClass, int oid, int tracepoint, String text1, String text2, String text3)
	{
		checkLegacySecurityPermssion();
		TraceBackend.trace(oid, tracepoint, text1, text2, text3);
	}

	/**
	 * (String, Object) and the next hook's (Object, String) differ only in order. Swapping
	 * parameters in either hook would send the values to the other backend overload.
	 */
	@MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IILjava/lang/String;Ljava/lang/Object;)V", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static void trace(Tag target, Class<?> traceClass, int oid, int tracepoint, String text, Object obj)
	{
		checkLegacySecurityPermssion();
		TraceBackend.trace(oid, tracepoint, text, obj);
	}

	/**
	 * Here the Object comes first. The descriptor Ljava/lang/Object;Ljava/lang/String; fixes that
	 * order, and the forwarding call keeps it.
	 */
	@MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IILjava/lang/Object;Ljava/lang/String;)V", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static void trace(Tag target, Class<?> traceClass, int oid, int tracepoint, Object obj, String text)
	{
		checkLegacySecurityPermssion();
		TraceBackend.trace(oid, tracepoint, obj, text);
	}

	/**
	 * The String comes before the I (int) in this descriptor. The hook keeps that order, so
	 * TraceBackend.trace(int, int, String, int) is chosen.
	 */
	@MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IILjava/lang/String;I)V", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static void trace(Tag target, Class<?> traceClass, int oid, int tracepoint, String text, int i)
	{
		checkLegacySecurityPermssion();
		TraceBackend.trace(oid, tracepoint, text, i);
	}

	/**
	 * The reverse of the previous hook: the int comes before the String. Java's static overload
	 * choice keeps the two variants apart.
	 */
	@MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IIILjava/lang/String;)V", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static void trace(Tag target, Class<?> traceClass, int oid, int tracepoint, int i, String text)
	{
		checkLegacySecurityPermssion();
		TraceBackend.trace(oid, tracepoint, i, text);
	}

	/**
	 * Worked example: (IILjava/lang/String;J)V reads as int oid, int tracepoint, String text, and
	 * J for long. The hook therefore declares String text, long l and calls
	 * TraceBackend.trace(int, int, String, long).
	 */
	@MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IILjava/lang/String;J)V", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static void trace(Tag target, Class<?> traceClass, int oid, int tracepoint, String text, long l)
	{
		checkLegacySecurityPermssion();
		TraceBackend.trace(oid, tracepoint, text, l);
	}

	/**
	 * J followed by Ljava/lang/String; puts the long first. A long literal or variable must be
	 * passed here, and the String follows it.
	 */
	@MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IIJLjava/lang/String;)V", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static void trace(Tag target, Class<?> traceClass, int oid, int tracepoint, long l, String text)
	{
		checkLegacySecurityPermssion();
		TraceBackend.trace(oid, tracepoint, l, text);
	}

	/**
	 * B in a descriptor is a Java byte. Declaring the parameter as byte rather than int keeps the
	 * call on the byte overload of TraceBackend.
	 */
	@MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IILjava/lang/String;B)V", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static void trace(Tag target, Class<?> traceClass, int oid, int tracepoint, String text, byte b)
	{
		checkLegacySecurityPermssion();
		TraceBackend.trace(oid, tracepoint, text, b);
	}

	/**
	 * The byte comes before the String. The byte is forwarded without widening because the
	 * parameter is declared as byte.
	 */
	@MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IIBLjava/lang/String;)V", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static void trace(Tag target, Class<?> traceClass, int oid, int tracepoint, byte b, String text)
	{
		checkLegacySecurityPermssion();
		TraceBackend.trace(oid, tracepoint, b, text);
	}

	/**
	 * C is a Java char, a 16-bit unsigned value. Declaring it as char selects the char overload
	 * rather than an int one.
	 */
	@MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IILjava/lang/String;C)V", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static void trace(Tag target, Class<?> traceClass, int oid, int tracepoint, String text, char c)
	{
		checkLegacySecurityPermssion();
		TraceBackend.trace(oid, tracepoint, text, c);
	}

	/**
	 * The char comes first, then the String, as the descriptor IICLjava/lang/String; requires.
	 */
	@MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IICLjava/lang/String;)V", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static void trace(Tag target, Class<?> traceClass, int oid, int tracepoint, char c, String text)
	{
		checkLegacySecurityPermssion();
		TraceBackend.trace(oid, tracepoint, c, text);
	}

	/**
	 * F is a Java float. Keeping it as float stops Java from choosing a double overload by
	 * widening.
	 */
	@MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IILjava/lang/String;F)V", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static void trace(Tag target, Class<?> traceClass, int oid, int tracepoint, String text, float f)
	{
		checkLegacySecurityPermssion();
		TraceBackend.trace(oid, tracepoint, text, f);
	}

	/**
	 * The float precedes the String, matching IIFLjava/lang/String; in the annotation.
	 */
	@MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IIFLjava/lang/String;)V", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static void trace(Tag target, Class<?> traceClass, int oid, int tracepoint, float f, String text)
	{
		checkLegacySecurityPermssion();
		TraceBackend.trace(oid, tracepoint, f, text);
	}

	/**
	 * D is a Java double, forwarded after the String with no conversion.
	 */
	@MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IILjava/lang/String;D)V", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static void trace(Tag target, Class<?> traceClass, int oid, int tracepoint, String text, double d)
	{
		checkLegacySecurityPermssion();
		TraceBackend.trace(oid, tracepoint, text, d);
	}

	/**
	 * The double comes before the String. This is the last of the single-value-and-String pairs,
	 * each of which exists in both orders.
	 */
	@MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IIDLjava/lang/String;)V", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static void trace(Tag target, Class<?> traceClass, int oid, int tracepoint, double d, String text)
	{
		checkLegacySecurityPermssion();
		TraceBackend.trace(oid, tracepoint, d, text);
	}

	/**
	 * The Object is passed on as a reference. Nothing here converts it to text or checks it for
	 * null, so any formatting is left to TraceBackend.
	 */
	@MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IILjava/lang/Object;)V", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static void trace(Tag target, Class<?> traceClass, int oid, int tracepoint, Object obj)
	{
		checkLegacySecurityPermssion();
		TraceBackend.trace(oid, tracepoint, obj);
	}

	/**
	 * Two Objects are forwarded in order. obj1 and obj2 may be the same reference, and nothing
	 * here compares them.
	 */
	@MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IILjava/lang/Object;Ljava/lang/Object;)V", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static void trace(Tag target, Class<?> traceClass, int oid, int tracepoint, Object obj1, Object obj2)
	{
		checkLegacySecurityPermssion();
		TraceBackend.trace(oid, tracepoint, obj1, obj2);
	}

	/**
	 * From here, each primitive type appears in one, two and three-value forms. This is the
	 * single-int case (III)V.
	 */
	@MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(III)V", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static void trace(Tag target, Class<?> traceClass, int oid, int tracepoint, int i)
	{
		checkLegacySecurityPermssion();
		TraceBackend.trace(oid, tracepoint, i);
	}

	@MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IIII)V", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static void trace(Tag target, Class<?> traceClass, int oid, int tracepoint, int i1, int i2)
	{
		checkLegacySecurityPermssion();
		TraceBackend.trace(oid, tracepoint, i1, i2);
	}

	@MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IIIII)V", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static void trace(Tag target, Class<?> traceClass, int oid, int tracepoint, int i1, int i2, int i3)
	{
		checkLegacySecurityPermssion();
		TraceBackend.trace(oid, tracepoint, i1, i2, i3);
	}

	/**
	 * J marks a long. It is one Java parameter, even though the JVM gives it two local-variable
	 * slots.
	 */
	@MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IIJ)V", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static void trace(Tag target, Class<?> traceClass, int oid, int tracepoint, long l)
	{
		checkLegacySecurityPermssion();
		TraceBackend.trace(oid, tracepoint, l);
	}

	/**
	 * Two longs, l1 then l2, forwarded without narrowing.
	 */
	@MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IIJJ)V", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static void trace(Tag target, Class<?> traceClass, int oid, int tracepoint, long l1, long l2)
	{
		checkLegacySecurityPermssion();
		TraceBackend.trace(oid, tracepoint, l1, l2);
	}

	/**
	 * Three longs. Values above the int range pass through intact because every parameter stays
	 * long.
	 */
	@MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IIJJJ)V", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static void trace(Tag target, Class<?> traceClass, int oid, int tracepoint, long l1, long l2, long l3)
	{
		checkLegacySecurityPermssion();
		TraceBackend.trace(oid, tracepoint, l1, l2, l3);
	}

	/**
	 * A single byte. Callers passing an int literal outside the byte range would not match this
	 * Java signature without a cast.
	 */
	@MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IIB)V", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static void trace(Tag target, Class<?> traceClass, int oid, int tracepoint, byte b)
	{
		checkLegacySecurityPermssion();
		TraceBackend.trace(oid, tracepoint, b);
	}

	/**
	 * Two bytes, forwarded in order as bytes.
	 */
	@MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IIBB)V", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static void trace(Tag target, Class<?> traceClass, int oid, int tracepoint, byte b1, byte b2)
	{
		checkLegacySecurityPermssion();
		TraceBackend.trace(oid, tracepoint, b1, b2);
	}

	/**
	 * Three bytes, IIBBB. This is the last byte form.
	 */
	@MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IIBBB)V", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static void trace(Tag target, Class<?> traceClass, int oid, int tracepoint, byte b1, byte b2, byte b3)
	{
		checkLegacySecurityPermssion();
		TraceBackend.trace(oid, tracepoint, b1, b2, b3);
	}

	/**
	 * A single char, declared as char so the char overload is chosen.
	 */
	@MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IIC)V", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static void trace(Tag target, Class<?> traceClass, int oid, int tracepoint, char c)
	{
		checkLegacySecurityPermssion();
		TraceBackend.trace(oid, tracepoint, c);
	}

	/**
	 * Two chars, c1 before c2.
	 */
	@MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IICC)V", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static void trace(Tag target, Class<?> traceClass, int oid, int tracepoint, char c1, char c2)
	{
		checkLegacySecurityPermssion();
		TraceBackend.trace(oid, tracepoint, c1, c2);
	}

	/**
	 * Three chars, IICCC, forwarded in descriptor order.
	 */
	@MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IICCC)V", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static void trace(Tag target, Class<?> traceClass, int oid, int tracepoint, char c1, char c2, char c3)
	{
		checkLegacySecurityPermssion();
		TraceBackend.trace(oid, tracepoint, c1, c2, c3);
	}

	/**
	 * A single float. Keeping the parameter as float avoids widening it to double before the
	 * backend call.
	 */
	@MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IIF)V", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static void trace(Tag target, Class<?> traceClass, int oid, int tracepoint, float f)
	{
		checkLegacySecurityPermssion();
		TraceBackend.trace(oid, tracepoint, f);
	}

	/**
	 * Two floats in order. NaN or infinite values are passed on unchanged because nothing here
	 * inspects them.
	 */
	@MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IIFF)V", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static void trace(Tag target, Class<?> traceClass, int oid, int tracepoint, float f1, float f2)
	{
		checkLegacySecurityPermssion();
		TraceBackend.trace(oid, tracepoint, f1, f2);
	}

	/**
	 * Three floats, IIFFF.
	 */
	@MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IIFFF)V", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static void trace(Tag target, Class<?> traceClass, int oid, int tracepoint, float f1, float f2, float f3)
	{
		checkLegacySecurityPermssion();
		TraceBackend.trace(oid, tracepoint, f1, f2, f3);
	}

	/**
	 * A single double, D.
	 */
	@MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IID)V", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static void trace(Tag target, Class<?> traceClass, int oid, int tracepoint, double d)
	{
		checkLegacySecurityPermssion();
		TraceBackend.trace(oid, tracepoint, d);
	}

	/**
	 * Two doubles, forwarded as d1 then d2.
	 */
	@MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IIDD)V", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static void trace(Tag target, Class<?> traceClass, int oid, int tracepoint, double d1, double d2)
	{
		checkLegacySecurityPermssion();
		TraceBackend.trace(oid, tracepoint, d1, d2);
	}

	/**
	 * Three doubles, IIDDD. This closes the primitive one-to-three groups.
	 */
	@MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IIDDD)V", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static void trace(Tag target, Class<?> traceClass, int oid, int tracepoint, double d1, double d2, double d3)
	{
		checkLegacySecurityPermssion();
		TraceBackend.trace(oid, tracepoint, d1, d2, d3);
	}

	/**
	 * From here, three-value variants follow the pattern value, String, value or String, value,
	 * String. In this one a single Object sits between two Strings.
	 */
	@MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IILjava/lang/String;Ljava/lang/Object;Ljava/lang/String;)V", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static void trace(Tag target, Class<?> traceClass, int oid, int tracepoint, String text1, Object obj, String text2)
	{
		checkLegacySecurityPermssion();
		TraceBackend.trace(oid, tracepoint, text1, obj, text2);
	}

	/**
	 * Two Objects surround one String. The middle position must stay String for the descriptor and
	 * the backend overload to match.
	 */
	@MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IILjava/lang/Object;Ljava/lang/String;Ljava/lang/Object;)V", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static void trace(Tag target, Class<?> traceClass, int oid, int tracepoint, Object obj1, String text, Object obj2)
	{
		checkLegacySecurityPermssion();
		TraceBackend.trace(oid, tracepoint, obj1, text, obj2);
	}

	/**
	 * The int sits between two Strings. text1 and text2 keep their positions on both sides of i.
	 */
	@MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IILjava/lang/String;ILjava/lang/String;)V", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static void trace(Tag target, Class<?> traceClass, int oid, int tracepoint, String text1, int i, String text2)
	{
		checkLegacySecurityPermssion();
		TraceBackend.trace(oid, tracepoint, text1, i, text2);
	}

	/**
	 * The String sits between two ints. This is the mirror of the previous hook, and Java resolves
	 * each to a different backend overload.
	 */
	@MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IIILjava/lang/String;I)V", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static void trace(Tag target, Class<?> traceClass, int oid, int tracepoint, int i1, String text, int i2)
	{
		checkLegacySecurityPermssion();
		TraceBackend.trace(oid, tracepoint, i1, text, i2);
	}

	/**
	 * A long between two Strings. J in the middle of the descriptor is the long l.
	 */
	@MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IILjava/lang/String;JLjava/lang/String;)V", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static void trace(Tag target, Class<?> traceClass, int oid, int tracepoint, String text1, long l, String text2)
	{
		checkLegacySecurityPermssion();
		TraceBackend.trace(oid, tracepoint, text1, l, text2);
	}

	/**
	 * Two longs surround the String. Both stay long, so large values are not truncated here.
	 */
	@MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IIJLjava/lang/String;J)V", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static void trace(Tag target, Class<?> traceClass, int oid, int tracepoint, long l1, String text, long l2)
	{
		checkLegacySecurityPermssion();
		TraceBackend.trace(oid, tracepoint, l1, text, l2);
	}

	/**
	 * A byte between two Strings, matching the B in the middle of the descriptor.
	 */
	@MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IILjava/lang/String;BLjava/lang/String;)V", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static void trace(Tag target, Class<?> traceClass, int oid, int tracepoint, String text1, byte b, String text2)
	{
		checkLegacySecurityPermssion();
		TraceBackend.trace(oid, tracepoint, text1, b, text2);
	}

	/**
	 * Two bytes around one String, forwarded as b1, text, b2.
	 */
	@MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IIBLjava/lang/String;B)V", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static void trace(Tag target, Class<?> traceClass, int oid, int tracepoint, byte b1, String text, byte b2)
	{
		checkLegacySecurityPermssion();
		TraceBackend.trace(oid, tracepoint, b1, text, b2);
	}

	/**
	 * A char between two Strings.
	 */
	@MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IILjava/lang/String;CLjava/lang/String;)V", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static void trace(Tag target, Class<?> traceClass, int oid, int tracepoint, String text1, char c, String text2)
	{
		checkLegacySecurityPermssion();
		TraceBackend.trace(oid, tracepoint, text1, c, text2);
	}

	/**
	 * Two chars around a String, c1 first and c2 last.
	 */
	@MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IICLjava/lang/String;C)V", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static void trace(Tag target, Class<?> traceClass, int oid, int tracepoint, char c1, String text, char c2)
	{
		checkLegacySecurityPermssion();
		TraceBackend.trace(oid, tracepoint, c1, text, c2);
	}

	/**
	 * A float between two Strings.
	 */
	@MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IILjava/lang/String;FLjava/lang/String;)V", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static void trace(Tag target, Class<?> traceClass, int oid, int tracepoint, String text1, float f, String text2)
	{
		checkLegacySecurityPermssion();
		TraceBackend.trace(oid, tracepoint, text1, f, text2);
	}

	/**
	 * Two floats around a String. Declared as float, not double, to keep the float overload.
	 */
	@MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IIFLjava/lang/String;F)V", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static void trace(Tag target, Class<?> traceClass, int oid, int tracepoint, float f1, String text, float f2)
	{
		checkLegacySecurityPermssion();
		TraceBackend.trace(oid, tracepoint, f1, text, f2);
	}

	/**
	 * A double between two Strings.
	 */
	@MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IILjava/lang/String;DLjava/lang/String;)V", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static void trace(Tag target, Class<?> traceClass, int oid, int tracepoint, String text1, double d, String text2)
	{
		checkLegacySecurityPermssion();
		TraceBackend.trace(oid, tracepoint, text1, d, text2);
	}

	/**
	 * Two doubles around a String. This is the last trace variant, ending the value, String, value
	 * set.
	 */
	@MethodHookFor(override = false, method = "com/ibm/jvm/Trace.trace(IIDLjava/lang/String;D)V", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static void trace(Tag target, Class<?> traceClass, int oid, int tracepoint, double d1, String text, double d2)
	{
		checkLegacySecurityPermssion();
		TraceBackend.trace(oid, tracepoint, d1, text, d2);
	}
	
	/**
	 * Unlike the other forwarding hooks, getMicros does not call checkLegacySecurityPermssion. The
	 * J return in ()J is the long that TraceBackend.getMicros returns, passed straight back.
	 */
	@MethodHookFor(override = false, method = "com/ibm/jvm/Trace.getMicros()J", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static long getMicros(Tag target, Class<?> traceClass)
	{
		return TraceBackend.getMicros();
	}
}
