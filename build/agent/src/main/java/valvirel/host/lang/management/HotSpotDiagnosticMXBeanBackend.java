/*
 * Gives the bootstrap layer reflective access to the host HotSpot diagnostic bean and its VMOption
 * objects. A static initialiser looks up the bean through the boot loader and resolves every
 * handle once. Static methods act on that bean, while each instance wraps one host VMOption.
 * Instances come only from getVMOption and getDiagnosticOptions, because the constructor is
 * private. If the bean class cannot be loaded, JVM_BEAN stays null.
 */
package valvirel.host.lang.management;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.PlatformManagedObject;
import java.util.List;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ObjectAccess;

/**
 * Bootstrap-layer backend for the host com.sun.management.HotSpotDiagnosticMXBean and its VMOption values
 */
public class HotSpotDiagnosticMXBeanBackend {

    private static final String HOTSPOT_DIAGNOSTIC_MXBEAN_CLASS_NAME = "com.sun.management.HotSpotDiagnosticMXBean"; // Invisible API
    private static final PlatformManagedObject JVM_BEAN;

    private static final ObjectAccess VM_OPTION;
    private static final MethodAccess DUMP_HEAP;
    private static final MethodAccess<String> GET_NAME; //of com/sun/management/VMOption
    private static final MethodAccess<String> GET_VALUE; //of com/sun/management/VMOption
    private static final MethodAccess IS_WRITEABLE; //of com/sun/management/VMOption
    private static final MethodAccess GET_ORIGIN; //of com/sun/management/VMOption
    private static final MethodAccess SET_VM_OPTION; //of com/sun/management/HotSpotDiagnosticMXBean
    private static final MethodAccess GET_VM_OPTION; //of com/sun/management/HotSpotDiagnosticMXBean
    private static final MethodAccess GET_DIAGNOSTIC_OPTIONS; //of com/sun/management/HotSpotDiagnosticMXBean

    static {
        PlatformManagedObject bean;
        try {
            // A null loader means only the bootstrap loader's copy is found, and false means the
            // class is not initialised. Any exception, such as ClassNotFoundException on a VM
            // without this class, leaves the bean null.
            Class clazz = Class.forName(HOTSPOT_DIAGNOSTIC_MXBEAN_CLASS_NAME, /* initialize */false, null/* with no loader*/);
            bean = ManagementFactory.getPlatformMXBean(clazz);
        }
        catch (Exception failed) {
            bean = null;
        }
        // A local variable is used because a static final field cannot be assigned in both the try
        // and the catch branch.
        JVM_BEAN = bean;

        // These handles are created even when the bean lookup failed.
        VM_OPTION = new ObjectAccess<>(BuiltInSelfTest.JMX,
                "com/sun/management/VMOption");
        DUMP_HEAP = new MethodAccess(BuiltInSelfTest.JMX,
                "com/sun/management/HotSpotDiagnosticMXBean.dumpHeap(Ljava/lang/String;Z)V");
        GET_NAME = new MethodAccess<>(BuiltInSelfTest.JMX,
                "com/sun/management/VMOption.getName()Ljava/lang/String;");
        GET_VALUE = new MethodAccess<>(BuiltInSelfTest.JMX,
                "com/sun/management/VMOption.getValue()Ljava/lang/String;");
        IS_WRITEABLE = new MethodAccess<>(BuiltInSelfTest.JMX,
                "com/sun/management/VMOption.isWriteable()Z");
        GET_ORIGIN = new MethodAccess<>(BuiltInSelfTest.JMX,
                "com/sun/management/VMOption.getOrigin()Lcom/sun/management/VMOption$Origin;");

        SET_VM_OPTION = new MethodAccess<>(BuiltInSelfTest.JMX,
                "com/sun/management/HotSpotDiagnosticMXBean.setVMOption(Ljava/lang/String;Ljava/lang/String;)V");
        GET_VM_OPTION = new MethodAccess<>(BuiltInSelfTest.JMX,
                "com/sun/management/HotSpotDiagnosticMXBean.getVMOption(Ljava/lang/String;)Lcom/sun/management/VMOption;");
        GET_DIAGNOSTIC_OPTIONS = new MethodAccess<>(BuiltInSelfTest.JMX,
                "com/sun/management/HotSpotDiagnosticMXBean.getDiagnosticOptions()Ljava/util/List;");
    }

    /**
     * Throws UnsupportedOperationException when the handle reports no support, before any call on
     * the bean.
     */
    public static void dumpHeap(String outputFile, boolean live) throws IOException {
        if (!DUMP_HEAP.isSupported()) {
            throw new UnsupportedOperationException();
        }
        DUMP_HEAP.invokeOrReturn(JVM_BEAN, outputFile, live);
    }

    //Backend:

    private final Object hostVMOption; //HotSpot Backend

    private HotSpotDiagnosticMXBeanBackend(Object vmOption) {
        // The host object goes through VM_OPTION.cast for com/sun/management/VMOption before it is
        // stored.
        this.hostVMOption = VM_OPTION.cast(vmOption);
    }

    public String getName() {
        return GET_NAME.invokeOrNull(hostVMOption);
    }

    public String getValue() {
        return GET_VALUE.invokeOrNull(hostVMOption);
    }

    public boolean isWriteable() {
        return IS_WRITEABLE.invokeOrFalse(hostVMOption);
    }

    /**
     * The host Origin value is turned into its string so the host enum type is not exposed; a null
     * result stays null.
     */
    public String getOrigin() {
        Object result = GET_ORIGIN.invokeOrNull(hostVMOption);
        return result == null ? null : result.toString();
    }

    public static void setVMOption(String name, String value) {
        // Returns nothing, so the caller gets no result back from the host call.
        SET_VM_OPTION.invokeOrReturn(JVM_BEAN, name, value);
    }

    /**
     * A null result gives a null backend rather than a wrapper around null.
     */
    public static HotSpotDiagnosticMXBeanBackend getVMOption(String name) {
        Object vmOption = GET_VM_OPTION.invokeOrNull(JVM_BEAN, name);
        if (vmOption != null) {
            return new HotSpotDiagnosticMXBeanBackend(vmOption);
        }
        return null;
    }

    /**
     * Wraps each list element in list order; a null list gives null rather than an empty array.
     */
    public static HotSpotDiagnosticMXBeanBackend [] getDiagnosticOptions() {
        List opts = (List)GET_DIAGNOSTIC_OPTIONS.invokeOrNull(JVM_BEAN);
        if (opts == null) {
            return null;
        }
        HotSpotDiagnosticMXBeanBackend [] hostOpts = new HotSpotDiagnosticMXBeanBackend[opts.size()];
        for (int i = 0; i < opts.size(); i++) {
            hostOpts[i] = new HotSpotDiagnosticMXBeanBackend(opts.get(i));
        }
        return hostOpts;
    }

}
