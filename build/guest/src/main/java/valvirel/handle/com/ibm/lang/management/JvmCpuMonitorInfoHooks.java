/*
 * Converts between the host-side JvmCpuMonitorInfoStruct and a JvmCpuMonitorInfo object, which is
 * held only as Object and reached through MethodAccess and ConstructorAccess handles. toStruct
 * reads seven values through getter handles built eagerly in the static initializer. fromStruct
 * passes the struct's seven values to a constructor handle that initAccess creates on first use.
 * Both directions return null for null input.
 */
package valvirel.handle.com.ibm.lang.management;

import sylara.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.host.com.ibm.lang.management.JvmCpuMonitorInfoStruct;

/**
 * Convert JvmCpuMonitorInfoStruct <-> JvmCpuMonitorInfo.
 */
@Inaccessible
public class JvmCpuMonitorInfoHooks {

  // for dynamic methods:
  private static final MethodAccess GET_TIME_STAMP;
  private static final MethodAccess GET_APPLICATION_CPU_TIME;
  private static final MethodAccess GET_RESOURCE_MONITOR_CPU_TIME;
  private static final MethodAccess GET_SYSTEM_JVM_CPU_TIME;
  private static final MethodAccess GET_GC_CPU_TIME;
  private static final MethodAccess GET_JIT_CPU_TIME;
  private static final MethodAccess GET_APPLICATION_USER_CPU_TIME;

  // for constructors:
  private static ConstructorAccess constructor;

  /**
   * Creates the constructor handle on the first call and returns at once after that; only
   * fromStruct depends on it.
   */
  private static final void initAccess() {
    if (constructor != null) {
      return;
    }

    // The descriptor (JJJJJJ[J)V takes six longs followed by a long array, which must match the
    // argument order in fromStruct: timestamp, application, resource monitor, system JVM, GC and
    // JIT times, then the application user CPU time array.
    constructor                         = new ConstructorAccess(BuiltInSelfTest.JMX,
        "com/ibm/lang/management/JvmCpuMonitorInfo.<init>(JJJJJJ[J)V");
  }

  static {
    GET_TIME_STAMP                        = new MethodAccess(BuiltInSelfTest.JMX,
        "com/ibm/lang/management/JvmCpuMonitorInfo.getTimestamp()J");
    GET_APPLICATION_CPU_TIME              = new MethodAccess(BuiltInSelfTest.JMX,
        "com/ibm/lang/management/JvmCpuMonitorInfo.getApplicationCpuTime()J");
    GET_RESOURCE_MONITOR_CPU_TIME         = new MethodAccess(BuiltInSelfTest.JMX,
        "com/ibm/lang/management/JvmCpuMonitorInfo.getResourceMonitorCpuTime()J");
    GET_SYSTEM_JVM_CPU_TIME               = new MethodAccess(BuiltInSelfTest.JMX,
        "com/ibm/lang/management/JvmCpuMonitorInfo.getSystemJvmCpuTime()J");
    GET_GC_CPU_TIME                       = new MethodAccess(BuiltInSelfTest.JMX,
        "com/ibm/lang/management/JvmCpuMonitorInfo.getGcCpuTime()J");
    GET_JIT_CPU_TIME                      = new MethodAccess(BuiltInSelfTest.JMX,
        "com/ibm/lang/management/JvmCpuMonitorInfo.getJitCpuTime()J");
    // This getter returns long[] rather than long, so toStruct reads it with invoke and a cast
    // instead of invokeLong.
    GET_APPLICATION_USER_CPU_TIME         = new MethodAccess(BuiltInSelfTest.JMX,
        "com/ibm/lang/management/JvmCpuMonitorInfo.getApplicationUserCpuTime()[J");
  }

  public static Object fromStruct(JvmCpuMonitorInfoStruct 
      struct) {
    //check for null
    if(struct == null) {
      return null;
    }

    try {
      initAccess();

      return constructor.newInstance(
          struct.getTimestamp(), struct.getApplicationCpuTime(), struct.getResourceMonitorCpuTime(), 
          struct.getSystemJvmCpuTime(), struct.getGcCpuTime(), struct.getJitCpuTime(),
          struct.getApplicationUserCpuTime());
    }
    catch (IllegalArgumentException e){ 
      // An IllegalArgumentException from initAccess, the struct getters or the constructor yields
      // null, the same result as a null struct; other exceptions propagate.
      return null;
    }
  }

  /**
   * Convert a JvmCpuMonitorInfo instance to a JvmCpuMonitorInfoStruct.
   * 
   * @param info info
   * @return the struct, or null if info is null
   */
  public static JvmCpuMonitorInfoStruct toStruct(Object 
      info) {
    if (info == null) {
      return null;
    }

    // Fields are filled one getter at a time. If any invoke throws, this struct is abandoned and
    // the exception reaches the caller.
    JvmCpuMonitorInfoStruct struct = new JvmCpuMonitorInfoStruct();

    struct.setTimestamp(GET_TIME_STAMP.invokeLong(info));
    struct.setApplicationCpuTime(GET_APPLICATION_CPU_TIME.invokeLong(info));
    struct.setResourceMonitorCpuTime(GET_RESOURCE_MONITOR_CPU_TIME.invokeLong(info));
    struct.setSystemJvmCpuTime(GET_SYSTEM_JVM_CPU_TIME.invokeLong(info));
    struct.setGcCpuTime(GET_GC_CPU_TIME.invokeLong(info));
    struct.setJitCpuTime(GET_JIT_CPU_TIME.invokeLong(info));
    // The array is stored as the getter returned it; this method makes no copy.
    struct.setApplicationUserCpuTime((long[]) GET_APPLICATION_USER_CPU_TIME.invoke(info));

    return struct;
  }

}
