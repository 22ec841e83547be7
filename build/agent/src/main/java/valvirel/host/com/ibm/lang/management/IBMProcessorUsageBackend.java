/*
 * Wraps one IBM ProcessorUsage object, held as a plain Object, and reads its fields through
 * reflective accessors built once per class from JVM method descriptors under the JMX self-test
 * category. A wrapper comes either from an existing object or from eight raw values passed to the
 * IBM constructor. Every getter then forwards to its matching accessor on the held object.
 */
package valvirel.host.com.ibm.lang.management;

import sylara.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.MethodAccess;

@Inaccessible
/*
    This is a backend class for the IBM class: com.ibm.lang.management.ProcessorUsage
 */
public class IBMProcessorUsageBackend {

    // IBM ProcessorUsage class constructor
    private static final ConstructorAccess CONSTRUCTOR =
        new ConstructorAccess( BuiltInSelfTest.JMX
            , "com/ibm/lang/management/ProcessorUsage.<init>(JJJJJIIJ)V" );

    // IBM ProcessorUsage class method accessors
    private static final MethodAccess GET_USER =
        new MethodAccess( BuiltInSelfTest.JMX
            , "com/ibm/lang/management/ProcessorUsage.getUser()J" );

    private static final MethodAccess GET_SYSTEM =
        new MethodAccess( BuiltInSelfTest.JMX
            , "com/ibm/lang/management/ProcessorUsage.getSystem()J" );

    private static final MethodAccess GET_IDLE =
        new MethodAccess( BuiltInSelfTest.JMX
            , "com/ibm/lang/management/ProcessorUsage.getIdle()J" );

    private static final MethodAccess GET_WAIT =
        new MethodAccess( BuiltInSelfTest.JMX
            , "com/ibm/lang/management/ProcessorUsage.getWait()J" );

    private static final MethodAccess GET_BUSY =
        new MethodAccess( BuiltInSelfTest.JMX
            , "com/ibm/lang/management/ProcessorUsage.getBusy()J" );

    private static final MethodAccess GET_ID =
        new MethodAccess( BuiltInSelfTest.JMX
            , "com/ibm/lang/management/ProcessorUsage.getId()I" );

    private static final MethodAccess GET_ONLINE =
        new MethodAccess( BuiltInSelfTest.JMX
            , "com/ibm/lang/management/ProcessorUsage.getOnline()I" );

    private static final MethodAccess GET_TIMESTAMP =
        new MethodAccess( BuiltInSelfTest.JMX
            , "com/ibm/lang/management/ProcessorUsage.getTimestamp()J" );

    /**
     * The wrapped IBM object, set once at construction. newBackend(Object) stores whatever it is
     * given with no null or type check, and each getter uses it as the invocation target.
     */
    private final Object jvmUsage;

    /**
     * Private, so instances come only from the two newBackend factories.
     */
    private IBMProcessorUsageBackend(Object usage) {
        this.jvmUsage = usage;
    }

    /**
     * Wraps an existing IBM object as is. A wrong type is not caught here; it reaches the
     * accessors only when a getter is called.
     */
    public static IBMProcessorUsageBackend newBackend(Object hostUsage) {
        return new IBMProcessorUsageBackend(hostUsage);
    }

    /**
     * Parameter order mirrors the constructor descriptor (JJJJJIIJ)V: five longs, then two ints,
     * then a long. Reordering either side would put values into the wrong IBM fields.
     */
    public static IBMProcessorUsageBackend newBackend(long user
            , long system
            , long idle
            , long wait
            , long busy
            , int id
            , int online
            , long timestamp) {

        Object usage = CONSTRUCTOR.newInstance(user
                , system
                , idle
                , wait
                , busy
                , id
                , online
                , timestamp );

        return new IBMProcessorUsageBackend(usage);
    }

    /**
     * Returns the same wrapped object, not a copy, for callers that need the IBM type itself.
     */
    public Object getHostUsage() {
        return jvmUsage;
    }

    public long getUser() {
        return GET_USER.invokeLong(jvmUsage);
    }

    public long getSystem() {
        return GET_SYSTEM.invokeLong(jvmUsage);
    }

    public long getIdle() {
        return GET_IDLE.invokeLong(jvmUsage);
    }

    public long getWait() {
        return GET_WAIT.invokeLong(jvmUsage);
    }

    public long getBusy() {
        return GET_BUSY.invokeLong(jvmUsage);
    }

    /**
     * getId and getOnline use invokeInt because their descriptors end in I. All other getters use
     * invokeLong for J.
     */
    public int getId() {
        return GET_ID.invokeInt(jvmUsage);
    }

    public int getOnline() {
        return GET_ONLINE.invokeInt(jvmUsage);
    }

    public long getTimestamp() {
        return GET_TIMESTAMP.invokeLong(jvmUsage);
    }

}
