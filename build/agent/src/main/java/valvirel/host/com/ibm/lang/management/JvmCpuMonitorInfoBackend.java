/*
 * Converts between IBM JvmCpuMonitorInfo objects and JvmCpuMonitorInfoStruct values by reflection.
 * Each accessor is built from a method descriptor plus two candidate class paths for the IBM
 * class. fromStruct feeds the struct's seven values to the IBM constructor. toStruct reads the
 * same seven values back through the IBM getters. Both methods map a null input to a null result,
 * so a caller can round-trip a missing value without checks.
 */
package valvirel.host.com.ibm.lang.management;

import sylara.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.MethodAccess;

/*
    This is a backend class for the IBM class: com.ibm.lang.management.JvmCpuMonitorInfo
 */
@Inaccessible
public class JvmCpuMonitorInfoBackend
{
    /**
     * One shared category, so every accessor in this class is registered under JMX.
     */
    private static final BuiltInSelfTest SELF_TEST_CATEGORY = BuiltInSelfTest.JMX;

    /**
     * The public-package path is passed first and the internal-package path second to every
     * accessor and to the constructor access, so both locations are offered for each member.
     */
    private static final String JVM_CPU_MONITOR_INFO_CLASS_STR = "com/ibm/lang/management/JvmCpuMonitorInfo";
    private static final String JVM_CPU_MONITOR_INFO_CLASS_STR_JAVA8PLUS_IBMJ9
            = "com/ibm/lang/management/internal/JvmCpuMonitorInfo";

    // IBM JvmCpuMonitorInfo class method accessors
    private static final MethodAccess GET_TIME_STAMP = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY
            , "getTimestamp()J"
            , JVM_CPU_MONITOR_INFO_CLASS_STR
            , JVM_CPU_MONITOR_INFO_CLASS_STR_JAVA8PLUS_IBMJ9);

    private static final MethodAccess GET_APPLICATION_CPU_TIME = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY
            , "getApplicationCpuTime()J"
            , JVM_CPU_MONITOR_INFO_CLASS_STR
            , JVM_CPU_MONITOR_INFO_CLASS_STR_JAVA8PLUS_IBMJ9);

    private static final MethodAccess GET_RESOURCE_MONITOR_CPU_TIME
            = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY
                    , "getResourceMonitorCpuTime()J"
                    , JVM_CPU_MONITOR_INFO_CLASS_STR
                    , JVM_CPU_MONITOR_INFO_CLASS_STR_JAVA8PLUS_IBMJ9);

    private static final MethodAccess GET_SYSTEM_JVM_CPU_TIME = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY
            ,   "getSystemJvmCpuTime()J"
            ,   JVM_CPU_MONITOR_INFO_CLASS_STR
            ,   JVM_CPU_MONITOR_INFO_CLASS_STR_JAVA8PLUS_IBMJ9);

    private static final MethodAccess GET_GC_CPU_TIME =  MethodAccess.getMethodAccess(SELF_TEST_CATEGORY
            ,   "getGcCpuTime()J"
            ,   JVM_CPU_MONITOR_INFO_CLASS_STR
            ,   JVM_CPU_MONITOR_INFO_CLASS_STR_JAVA8PLUS_IBMJ9);

    private static final MethodAccess GET_JIT_CPU_TIME =  MethodAccess.getMethodAccess(SELF_TEST_CATEGORY
            ,   "getJitCpuTime()J"
            ,   JVM_CPU_MONITOR_INFO_CLASS_STR
            ,   JVM_CPU_MONITOR_INFO_CLASS_STR_JAVA8PLUS_IBMJ9);

    /**
     * This is the only getter with an array return ([J), which is why toStruct reads it with
     * invoke and a cast instead of invokeLong.
     */
    private static final MethodAccess GET_APPLICATION_USER_CPU_TIME
            = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY
                    ,   "getApplicationUserCpuTime()[J"
                    ,   JVM_CPU_MONITOR_INFO_CLASS_STR
                    ,   JVM_CPU_MONITOR_INFO_CLASS_STR_JAVA8PLUS_IBMJ9);

    // IBM JvmCpuMonitorInfo class constructor
    private static final ConstructorAccess CONSTRUCTOR
            = ConstructorAccess.getConstructorAccess(SELF_TEST_CATEGORY
                    , "<init>(JJJJJJ[J)V"
                    , JVM_CPU_MONITOR_INFO_CLASS_STR
                    , JVM_CPU_MONITOR_INFO_CLASS_STR_JAVA8PLUS_IBMJ9);


    /**
     * Returns null in two cases: when the struct is null, or when the constructor access throws
     * IllegalArgumentException. Any other exception propagates to the caller.
     */
    public static Object fromStruct(JvmCpuMonitorInfoStruct jvmCpuMonitorInfoStruct)
    {
        Object jvmCpuMonitorInfo = null;
        if (jvmCpuMonitorInfoStruct != null)
        {
            try
            {
                // The descriptor <init>(JJJJJJ[J)V takes six longs, then a long array. The
                // arguments must stay in this order: timestamp, application, resource monitor,
                // system JVM, GC, JIT, then the application user array last.
                jvmCpuMonitorInfo = CONSTRUCTOR.newInstance(
                    jvmCpuMonitorInfoStruct.getTimestamp()
                    , jvmCpuMonitorInfoStruct.getApplicationCpuTime()
                    , jvmCpuMonitorInfoStruct.getResourceMonitorCpuTime()
                    , jvmCpuMonitorInfoStruct.getSystemJvmCpuTime()
                    , jvmCpuMonitorInfoStruct.getGcCpuTime()
                    , jvmCpuMonitorInfoStruct.getJitCpuTime()
                    , jvmCpuMonitorInfoStruct.getApplicationUserCpuTime()
                );
            }
            catch (IllegalArgumentException e)
            {
                // Reset so a rejected build looks the same to the caller as a null input.
                jvmCpuMonitorInfo = null;
            }
        }

        return jvmCpuMonitorInfo;
    }


    /**
     * Returns null for a null input. Otherwise it fills a new struct field by field from the six
     * long getters and the one array getter.
     */
    public static JvmCpuMonitorInfoStruct toStruct(Object jvmCpuMonitorInfo)
    {
        JvmCpuMonitorInfoStruct jvmCpuMonitorInfoStruct = null;
        if (jvmCpuMonitorInfo != null)
        {
            // The struct is created before any getter runs. If a getter throws, the partly filled
            // struct is never returned, because the exception leaves the method.
            jvmCpuMonitorInfoStruct = new JvmCpuMonitorInfoStruct();

            jvmCpuMonitorInfoStruct.setTimestamp(GET_TIME_STAMP.invokeLong(jvmCpuMonitorInfo));
            jvmCpuMonitorInfoStruct.setApplicationCpuTime(GET_APPLICATION_CPU_TIME
                    .invokeLong(jvmCpuMonitorInfo));
            jvmCpuMonitorInfoStruct.setResourceMonitorCpuTime(GET_RESOURCE_MONITOR_CPU_TIME
                    .invokeLong(jvmCpuMonitorInfo));
            jvmCpuMonitorInfoStruct.setSystemJvmCpuTime(GET_SYSTEM_JVM_CPU_TIME
                    .invokeLong(jvmCpuMonitorInfo));
            jvmCpuMonitorInfoStruct.setGcCpuTime(GET_GC_CPU_TIME.invokeLong(jvmCpuMonitorInfo));
            jvmCpuMonitorInfoStruct.setJitCpuTime(GET_JIT_CPU_TIME.invokeLong(jvmCpuMonitorInfo));
            // The array is stored exactly as invoke returns it, with no copy made here.
            jvmCpuMonitorInfoStruct.setApplicationUserCpuTime((long[])GET_APPLICATION_USER_CPU_TIME
                    .invoke(jvmCpuMonitorInfo));
        }

        return jvmCpuMonitorInfoStruct;
    }

}
