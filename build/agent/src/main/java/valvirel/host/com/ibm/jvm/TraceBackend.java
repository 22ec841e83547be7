/*
 * Forwards trace control and trace-point calls to com.ibm.jvm.Trace through reflection, and names
 * that class only inside strings, so this code compiles without it on the class path. Each static
 * field builds one MethodAccess from a JVM method descriptor when the class is initialised. Each
 * public method passes its arguments straight to its matching field, with no checks or conversion
 * of its own. The trace overloads mirror the target's signatures one for one, so the compile-time
 * overload a caller picks decides which descriptor runs. The two non-void targets return their
 * results through invokeInt or invokeLong, and the rest go through invoke.
 */
package valvirel.host.com.ibm.jvm;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.MethodAccess;

/**
 * This class is a reflexive version of the com.ibm.jvm.Trace class that ships with the IBM java SDK.
 * <p>
 * Each method looks up and calls the matching method of com.ibm.jvm.Trace through reflection.
 */
public class TraceBackend
{

    /** MethodAccess instances for the methods of com.ibm.jvm.Trace */
    private static final MethodAccess SET_ACCESS            = new MethodAccess( BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.set(Ljava/lang/String;)I" );
    private static final MethodAccess SNAP_ACCESS           = new MethodAccess( BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.snap()V" );
    private static final MethodAccess SUSPEND_ACCESS        = new MethodAccess( BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.suspend()V" );
    private static final MethodAccess RESUME_ACCESS         = new MethodAccess( BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.resume()V" );
    /**
     * The suspendThis and resumeThis targets share the no-argument, void shape of suspend and
     * resume, so only the method name separates the two pairs.
     */
    private static final MethodAccess SUSPEND_THIS_ACCESS   = new MethodAccess( BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.suspendThis()V" );
    private static final MethodAccess RESUME_THIS_ACCESS    = new MethodAccess( BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.resumeThis()V" );
    /**
     * The [ marks an array, so this target takes a String and a String array and returns int. That
     * matches the parameters and the invokeInt call in registerApplication below.
     */
    private static final MethodAccess REGISTER_APPLICATION_ACCESS = new MethodAccess( BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.registerApplication(Ljava/lang/String;[Ljava/lang/String;)I" );
    /**
     * Every trace descriptor begins with II for handle and tracePointId, and the rest is the
     * payload. For example, TRACE_ACCESS7's (IILjava/lang/String;I)V reads as handle, id, String,
     * int, which matches the wrapper trace(int, int, String, int).
     */
    private static final MethodAccess TRACE_ACCESS1         = new MethodAccess( BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(II)V" );
    private static final MethodAccess TRACE_ACCESS2         = new MethodAccess( BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IILjava/lang/String;)V" );
    private static final MethodAccess TRACE_ACCESS3         = new MethodAccess( BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IILjava/lang/String;Ljava/lang/String;)V" );
    private static final MethodAccess TRACE_ACCESS4         = new MethodAccess( BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IILjava/lang/String;Ljava/lang/String;Ljava/lang/String;)V" );
    /**
     * Entries 5 and 6 hold the same two types in opposite order. They are separate targets, and
     * each wrapper below is bound to exactly one of them.
     */
    private static final MethodAccess TRACE_ACCESS5         = new MethodAccess( BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IILjava/lang/String;Ljava/lang/Object;)V" );
    private static final MethodAccess TRACE_ACCESS6         = new MethodAccess( BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IILjava/lang/Object;Ljava/lang/String;)V" );
    private static final MethodAccess TRACE_ACCESS7         = new MethodAccess( BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IILjava/lang/String;I)V" );
    private static final MethodAccess TRACE_ACCESS8         = new MethodAccess( BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IIILjava/lang/String;)V" );
    private static final MethodAccess TRACE_ACCESS9         = new MethodAccess( BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IILjava/lang/String;J)V" );
    private static final MethodAccess TRACE_ACCESS10        = new MethodAccess( BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IIJLjava/lang/String;)V" );
    private static final MethodAccess TRACE_ACCESS11        = new MethodAccess( BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IILjava/lang/String;B)V" );
    private static final MethodAccess TRACE_ACCESS12        = new MethodAccess( BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IIBLjava/lang/String;)V" );
    private static final MethodAccess TRACE_ACCESS13        = new MethodAccess( BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IILjava/lang/String;C)V" );
    private static final MethodAccess TRACE_ACCESS14        = new MethodAccess( BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IICLjava/lang/String;)V" );
    private static final MethodAccess TRACE_ACCESS15        = new MethodAccess( BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IILjava/lang/String;F)V" );
    private static final MethodAccess TRACE_ACCESS16        = new MethodAccess( BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IIFLjava/lang/String;)V" );
    private static final MethodAccess TRACE_ACCESS17        = new MethodAccess( BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IILjava/lang/String;D)V" );
    private static final MethodAccess TRACE_ACCESS18        = new MethodAccess( BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IIDLjava/lang/String;)V" );
    /**
     * Entries 19 and 20 take Object payloads. These receive any reference a caller passes that is
     * not statically typed as String.
     */
    private static final MethodAccess TRACE_ACCESS19        = new MethodAccess( BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IILjava/lang/Object;)V" );
    private static final MethodAccess TRACE_ACCESS20        = new MethodAccess( BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IILjava/lang/Object;Ljava/lang/Object;)V" );
    /**
     * Entries 21 to 38 come in threes: one, two and three values of a single primitive type. The
     * type letter repeats after II, so (IIII)V is three ints, which matches trace(int, int, int,
     * int, int).
     */
    private static final MethodAccess TRACE_ACCESS21        = new MethodAccess( BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(III)V" );
    private static final MethodAccess TRACE_ACCESS22        = new MethodAccess( BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IIII)V" );
    private static final MethodAccess TRACE_ACCESS23        = new MethodAccess( BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IIIII)V" );
    private static final MethodAccess TRACE_ACCESS24        = new MethodAccess( BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IIJ)V" );
    private static final MethodAccess TRACE_ACCESS25        = new MethodAccess( BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IIJJ)V" );
    private static final MethodAccess TRACE_ACCESS26        = new MethodAccess( BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IIJJJ)V" );
    private static final MethodAccess TRACE_ACCESS27        = new MethodAccess( BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IIB)V" );
    private static final MethodAccess TRACE_ACCESS28        = new MethodAccess( BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IIBB)V" );
    private static final MethodAccess TRACE_ACCESS29        = new MethodAccess( BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IIBBB)V" );
    private static final MethodAccess TRACE_ACCESS30        = new MethodAccess( BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IIC)V" );
    private static final MethodAccess TRACE_ACCESS31        = new MethodAccess( BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IICC)V" );
    private static final MethodAccess TRACE_ACCESS32        = new MethodAccess( BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IICCC)V" );
    private static final MethodAccess TRACE_ACCESS33        = new MethodAccess( BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IIF)V" );
    private static final MethodAccess TRACE_ACCESS34        = new MethodAccess( BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IIFF)V" );
    private static final MethodAccess TRACE_ACCESS35        = new MethodAccess( BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IIFFF)V" );
    private static final MethodAccess TRACE_ACCESS36        = new MethodAccess( BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IID)V" );
    private static final MethodAccess TRACE_ACCESS37        = new MethodAccess( BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IIDD)V" );
    private static final MethodAccess TRACE_ACCESS38        = new MethodAccess( BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IIDDD)V" );
    /**
     * Entries 39 to 52 each carry three payload values arranged as X-String-X or String-X-String,
     * for Object and each primitive type. For example, 41 is String, int, String and 42 is int,
     * String, int.
     */
    private static final MethodAccess TRACE_ACCESS39        = new MethodAccess( BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IILjava/lang/String;Ljava/lang/Object;Ljava/lang/String;)V" );
    private static final MethodAccess TRACE_ACCESS40        = new MethodAccess( BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IILjava/lang/Object;Ljava/lang/String;Ljava/lang/Object;)V" );
    private static final MethodAccess TRACE_ACCESS41        = new MethodAccess( BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IILjava/lang/String;ILjava/lang/String;)V" );
    private static final MethodAccess TRACE_ACCESS42        = new MethodAccess( BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IIILjava/lang/String;I)V" );
    private static final MethodAccess TRACE_ACCESS43        = new MethodAccess( BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IILjava/lang/String;JLjava/lang/String;)V" );
    private static final MethodAccess TRACE_ACCESS44        = new MethodAccess( BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IIJLjava/lang/String;J)V" );
    private static final MethodAccess TRACE_ACCESS45        = new MethodAccess( BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IILjava/lang/String;BLjava/lang/String;)V" );
    private static final MethodAccess TRACE_ACCESS46        = new MethodAccess( BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IIBLjava/lang/String;B)V" );
    private static final MethodAccess TRACE_ACCESS47        = new MethodAccess( BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IILjava/lang/String;CLjava/lang/String;)V" );
    private static final MethodAccess TRACE_ACCESS48        = new MethodAccess( BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IICLjava/lang/String;C)V" );
    private static final MethodAccess TRACE_ACCESS49        = new MethodAccess( BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IILjava/lang/String;FLjava/lang/String;)V" );
    private static final MethodAccess TRACE_ACCESS50        = new MethodAccess( BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IIFLjava/lang/String;F)V" );
    private static final MethodAccess TRACE_ACCESS51        = new MethodAccess( BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IILjava/lang/String;DLjava/lang/String;)V" );
    private static final MethodAccess TRACE_ACCESS52        = new MethodAccess( BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.trace(IIDLjava/lang/String;D)V" );
    /**
     * The J return letter marks a long result, which is why getMicros reads it with invokeLong
     * rather than invoke.
     */
    private static final MethodAccess GET_MICROS_ACCESS     = new MethodAccess( BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Trace.getMicros()J" );

    public static int set(String data)
    {
        return SET_ACCESS.invokeInt(null, data);
    }

    public static void snap()
    {
        // null goes in the first argument position, where the target object would go, and no other
        // arguments follow because the descriptor is ()V.
        SNAP_ACCESS.invoke(null);
    }

    public static void suspend()
    {
        // Same shape as snap, differing only in which descriptor field is called. Any failure
        // handling comes from MethodAccess, since this method adds none.
        SUSPEND_ACCESS.invoke(null);
    }

    public static void resume()
    {
        // Bound to RESUME_ACCESS, the counterpart field to SUSPEND_ACCESS used by suspend.
        RESUME_ACCESS.invoke(null);
    }

    public static void suspendThis()
    {
        // Bound to SUSPEND_THIS_ACCESS and, like the other control methods, passes no arguments.
        SUSPEND_THIS_ACCESS.invoke(null);
    }

    public static void resumeThis()
    {
        // Bound to RESUME_THIS_ACCESS, the counterpart of SUSPEND_THIS_ACCESS.
        RESUME_THIS_ACCESS.invoke(null);
    }

    public static int registerApplication(String name, String[] tracePointDefinitions)
    {
        // Both parameters are handed over in order, and the int returned by the target comes back
        // unchanged through invokeInt.
        return REGISTER_APPLICATION_ACCESS.invokeInt(null, name, tracePointDefinitions);
    }

    public static void trace(int handle, int tracePointId)
    {
        // This is the payload-free form: only handle and tracePointId are passed, matching (II)V.
        TRACE_ACCESS1.invoke(null, handle, tracePointId);
    }

    public static void trace(int handle, int tracePointId, String s1)
    {
        // A call such as trace(h, id, "x") resolves here rather than to the Object overload,
        // because String is the more specific parameter type.
        TRACE_ACCESS2.invoke(null, handle, tracePointId, s1);
    }

    public static void trace(int handle, int tracePointId, String s1, String s2)
    {
        TRACE_ACCESS3.invoke(null, handle, tracePointId, s1, s2);
    }

    public static void trace(int handle, int tracePointId, String s1, String s2, String s3)
    {
        TRACE_ACCESS4.invoke(null, handle, tracePointId, s1, s2, s3);
    }

    public static void trace(int handle, int tracePointId, String s1, Object o2)
    {
        // Resolves when the first payload is statically a String and the second is any other
        // reference. For example, trace(h, id, "a", list) lands here, while trace(h, id, list,
        // "a") goes to the next method.
        TRACE_ACCESS5.invoke(null, handle, tracePointId, s1, o2);
    }

    public static void trace(int handle, int tracePointId, Object o1, String s2)
    {
        TRACE_ACCESS6.invoke(null, handle, tracePointId, o1, s2);
    }

    public static void trace(int handle, int tracePointId, String s, int i)
    {
        // Argument order selects the target. trace(h, id, "n", 5) reaches TRACE_ACCESS7, and
        // trace(h, id, 5, "n") reaches TRACE_ACCESS8.
        TRACE_ACCESS7.invoke(null, handle, tracePointId, s, i);
    }

    public static void trace(int handle, int tracePointId, int i, String s)
    {
        TRACE_ACCESS8.invoke(null, handle, tracePointId, i, s);
    }

    public static void trace(int handle, int tracePointId, String s, long l)
    {
        // A long payload needs a long-typed argument. trace(h, id, "n", 5L) resolves here, whereas
        // trace(h, id, "n", 5) resolves to the int form above.
        TRACE_ACCESS9.invoke(null, handle, tracePointId, s, l);
    }

    public static void trace(int handle, int tracePointId, long l, String s)
    {
        TRACE_ACCESS10.invoke(null, handle, tracePointId, l, s);
    }

    public static void trace(int handle, int tracePointId, String s, byte b)
    {
        // An int literal does not pick this byte form. trace(h, id, "n", 1) goes to the int form,
        // so callers must pass a byte variable or cast, as in (byte) 1.
        TRACE_ACCESS11.invoke(null, handle, tracePointId, s, b);
    }

    public static void trace(int handle, int tracePointId, byte b, String s)
    {
        TRACE_ACCESS12.invoke(null, handle, tracePointId, b, s);
    }

    public static void trace(int handle, int tracePointId, String s, char c)
    {
        // A char literal matches exactly, so trace(h, id, "n", 'a') resolves here. An expression
        // such as 'a' + 1 is an int and selects the int form instead.
        TRACE_ACCESS13.invoke(null, handle, tracePointId, s, c);
    }

    public static void trace(int handle, int tracePointId, char c, String s)
    {
        TRACE_ACCESS14.invoke(null, handle, tracePointId, c, s);
    }

    public static void trace(int handle, int tracePointId, String s, float f)
    {
        // A float payload needs an f suffix or a float variable. trace(h, id, "n", 1.5) resolves
        // to the double form below instead.
        TRACE_ACCESS15.invoke(null, handle, tracePointId, s, f);
    }

    public static void trace(int handle, int tracePointId, float f, String s)
    {
        TRACE_ACCESS16.invoke(null, handle, tracePointId, f, s);
    }

    public static void trace(int handle, int tracePointId, String s, double d)
    {
        TRACE_ACCESS17.invoke(null, handle, tracePointId, s, d);
    }

    public static void trace(int handle, int tracePointId, double d, String s)
    {
        TRACE_ACCESS18.invoke(null, handle, tracePointId, d, s);
    }

    public static void trace(int handle, int tracePointId, Object o)
    {
        // Reached only when the single payload's static type is not String. A String argument
        // selects TRACE_ACCESS2.
        TRACE_ACCESS19.invoke(null, handle, tracePointId, o);
    }

    public static void trace(int handle, int tracePointId, Object o1, Object o2)
    {
        // Two String arguments resolve to the String, String form, and a String mixed with another
        // reference resolves to one of the mixed forms. So this method receives only pairs in
        // which neither argument is statically a String.
        TRACE_ACCESS20.invoke(null, handle, tracePointId, o1, o2);
    }

    public static void trace(int handle, int tracePointId, int i1)
    {
        // An int literal lands here. The byte, char, float, double and long single-value forms
        // each need an argument already of that type, since Java picks the exact primitive match
        // first.
        TRACE_ACCESS21.invoke(null, handle, tracePointId, i1);
    }

    public static void trace(int handle, int tracePointId, int i1, int i2)
    {
        TRACE_ACCESS22.invoke(null, handle, tracePointId, i1, i2);
    }

    public static void trace(int handle, int tracePointId, int i1, int i2, int i3)
    {
        TRACE_ACCESS23.invoke(null, handle, tracePointId, i1, i2, i3);
    }

    public static void trace(int handle, int tracePointId, long l1)
    {
        // A widened call such as trace(h, id, 5) does not reach this method, because the exact int
        // match wins. Pass 5L to reach TRACE_ACCESS24.
        TRACE_ACCESS24.invoke(null, handle, tracePointId, l1);
    }

    public static void trace(int handle, int tracePointId, long l1, long l2)
    {
        TRACE_ACCESS25.invoke(null, handle, tracePointId, l1, l2);
    }

    public static void trace(int handle, int tracePointId, long l1, long l2, long l3)
    {
        TRACE_ACCESS26.invoke(null, handle, tracePointId, l1, l2, l3);
    }

    public static void trace(int handle, int tracePointId, byte b1)
    {
        // A byte payload, mapped to descriptor letter B. A byte variable reaches this method, but
        // a literal needs a cast.
        TRACE_ACCESS27.invoke(null, handle, tracePointId, b1);
    }

    public static void trace(int handle, int tracePointId, byte b1, byte b2)
    {
        TRACE_ACCESS28.invoke(null, handle, tracePointId, b1, b2);
    }

    public static void trace(int handle, int tracePointId, byte b1, byte b2, byte b3)
    {
        TRACE_ACCESS29.invoke(null, handle, tracePointId, b1, b2, b3);
    }

    public static void trace(int handle, int tracePointId, char c1)
    {
        // A single char payload, reached by a char literal or char variable.
        TRACE_ACCESS30.invoke(null, handle, tracePointId, c1);
    }

    public static void trace(int handle, int tracePointId, char c1, char c2)
    {
        TRACE_ACCESS31.invoke(null, handle, tracePointId, c1, c2);
    }

    public static void trace(int handle, int tracePointId, char c1, char c2, char c3)
    {
        TRACE_ACCESS32.invoke(null, handle, tracePointId, c1, c2, c3);
    }

    public static void trace(int handle, int tracePointId, float f1)
    {
        // A single float payload. 2.0f resolves here, and 2.0 resolves to the double form further
        // down.
        TRACE_ACCESS33.invoke(null, handle, tracePointId, f1);
    }

    public static void trace(int handle, int tracePointId, float f1, float f2)
    {
        TRACE_ACCESS34.invoke(null, handle, tracePointId, f1, f2);
    }

    public static void trace(int handle, int tracePointId, float f1, float f2, float f3)
    {
        TRACE_ACCESS35.invoke(null, handle, tracePointId, f1, f2, f3);
    }

    public static void trace(int handle, int tracePointId, double d1)
    {
        // A double payload, descriptor letter D. A plain decimal literal such as 2.0 resolves
        // here.
        TRACE_ACCESS36.invoke(null, handle, tracePointId, d1);
    }

    public static void trace(int handle, int tracePointId, double d1, double d2)
    {
        TRACE_ACCESS37.invoke(null, handle, tracePointId, d1, d2);
    }

    public static void trace(int handle, int tracePointId, double d1, double d2, double d3)
    {
        TRACE_ACCESS38.invoke(null, handle, tracePointId, d1, d2, d3);
    }

    public static void trace(int handle, int tracePointId, String s1, Object o1, String s2)
    {
        // The first of the three-payload mixed forms. The references are forwarded as given, with
        // no null check in this class.
        TRACE_ACCESS39.invoke(null, handle, tracePointId, s1, o1, s2);
    }

    public static void trace(int handle, int tracePointId, Object o1, String s1, Object o2)
    {
        TRACE_ACCESS40.invoke(null, handle, tracePointId, o1, s1, o2);
    }

    public static void trace(int handle, int tracePointId, String s1, int i1, String s2)
    {
        // The int sits between two Strings, matching (IILjava/lang/String;ILjava/lang/String;)V.
        // Swapping it into the outer positions selects TRACE_ACCESS42.
        TRACE_ACCESS41.invoke(null, handle, tracePointId, s1, i1, s2);
    }

    public static void trace(int handle, int tracePointId, int i1, String s1, int i2)
    {
        TRACE_ACCESS42.invoke(null, handle, tracePointId, i1, s1, i2);
    }

    public static void trace(int handle, int tracePointId, String s1, long l1, String s2)
    {
        TRACE_ACCESS43.invoke(null, handle, tracePointId, s1, l1, s2);
    }

    public static void trace(int handle, int tracePointId, long l1, String s1, long l2)
    {
        // The two longs flank a String. Passing int arguments here, as in trace(h, id, 1, "s", 2),
        // resolves to the int form TRACE_ACCESS42 instead.
        TRACE_ACCESS44.invoke(null, handle, tracePointId, l1, s1, l2);
    }

    public static void trace(int handle, int tracePointId, String s1, byte b1, String s2)
    {
        TRACE_ACCESS45.invoke(null, handle, tracePointId, s1, b1, s2);
    }

    public static void trace(int handle, int tracePointId, byte b1, String s1, byte b2)
    {
        // Both bytes must be byte-typed expressions. Otherwise the call resolves to the int,
        // String, int form.
        TRACE_ACCESS46.invoke(null, handle, tracePointId, b1, s1, b2);
    }

    public static void trace(int handle, int tracePointId, String s1, char c1, String s2)
    {
        TRACE_ACCESS47.invoke(null, handle, tracePointId, s1, c1, s2);
    }

    public static void trace(int handle, int tracePointId, char c1, String s1, char c2)
    {
        // The char, String, char form. char literals such as 'a' resolve here directly.
        TRACE_ACCESS48.invoke(null, handle, tracePointId, c1, s1, c2);
    }

    public static void trace(int handle, int tracePointId, String s1, float f1, String s2)
    {
        TRACE_ACCESS49.invoke(null, handle, tracePointId, s1, f1, s2);
    }

    public static void trace(int handle, int tracePointId, float f1, String s1, float f2)
    {
        // Float payloads around a String. Unsuffixed decimals select the double form
        // TRACE_ACCESS52.
        TRACE_ACCESS50.invoke(null, handle, tracePointId, f1, s1, f2);
    }

    public static void trace(int handle, int tracePointId, String s1, double d1, String s2)
    {
        TRACE_ACCESS51.invoke(null, handle, tracePointId, s1, d1, s2);
    }

    public static void trace(int handle, int tracePointId, double d1, String s1, double d2)
    {
        // The last trace form: two doubles around a String, forwarded to TRACE_ACCESS52.
        TRACE_ACCESS52.invoke(null, handle, tracePointId, d1, s1, d2);
    }

    public static long getMicros()
    {
        // Returns whatever long the target's getMicros yields, read through invokeLong to match
        // the J return in GET_MICROS_ACCESS.
        return GET_MICROS_ACCESS.invokeLong(null);
    }
}
