/*
 * Wraps internal com.ibm runtime methods in plain Java calls. Each MethodAccess field is built
 * once from a "class.method(descriptor)" string, and a matching public method forwards its
 * arguments to it and returns the typed result through invokeLong, invokeInt, invokeBoolean,
 * invokeString or a cast of invoke. The static wrappers pass null as the receiver, as for a static
 * target. The one instance method, loadAgentLibrary, instead uses the Attachment object that
 * newAttachmentBackend allocates and stores in a static field, so newAttachmentBackend must run
 * first or that receiver is null. Some lookups take BuiltInSelfTest.REFLECTION as an extra first
 * argument and others take only the string.
 */
package valvirel.host.ibm;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ObjectAccess;

public class ComIbmBackend {

    // com.ibm.rmi.io.IIOPInputStream$LUDCLStackWalkOptimizer.LUDCLMarkFrame
    // com.ibm.rmi.io.IIOPInputStream$LUDCLStackWalkOptimizer.LUDCLUnmarkFrame

    private static final MethodAccess LUDCLMarkFrameAccess =
            new MethodAccess("com/ibm/rmi/io/IIOPInputStream$LUDCLStackWalkOptimizer.LUDCLMarkFrame()J");

    private static final MethodAccess LUDCLUnmarkFrameAccess =
            new MethodAccess("com/ibm/rmi/io/IIOPInputStream$LUDCLStackWalkOptimizer.LUDCLUnmarkFrame(J)V");

    /**
     * Descriptor "()J" means no arguments and a long result, read through invokeLong so the caller
     * gets a primitive rather than a boxed Object.
     */
    public static long LUDCLMarkFrame() {
        return LUDCLMarkFrameAccess.invokeLong(null);
    }

    /**
     * Descriptor "(J)V" means one long argument and no result, so plain invoke is used and its
     * return value is dropped.
     */
    public static void LUDCLUnmarkFrame(long value) {
        LUDCLUnmarkFrameAccess.invoke(null, value);
    }

    // com.ibm.oti.shared.SharedClassStatistics.maxSizeBytes()J
    // com.ibm.oti.shared.SharedClassStatistics.freeSpaceBytes()J

    private static final MethodAccess SCS_MAX_SIZE_BYTES_IMPL =
            new MethodAccess("com/ibm/oti/shared/SharedClassStatistics.maxSizeBytes()J");

    private static final MethodAccess SCS_FREE_SPACE_BYTES_IMPL =
            new MethodAccess("com/ibm/oti/shared/SharedClassStatistics.freeSpaceBytes()J");

    /**
     * Both shared-class statistics wrappers take no argument and return the long from invokeLong
     * unchanged; this one targets maxSizeBytes even though its own name ends in Impl.
     */
    public static long maxSizeBytesImpl() {
        return SCS_MAX_SIZE_BYTES_IMPL.invokeLong(null);
    }

    public static long freeSpaceBytes() {
        return SCS_FREE_SPACE_BYTES_IMPL.invokeLong(null);
    }

    // com.ibm.oti.util.Util.convertFromUTF8([BII)Ljava/lang/String;

    private static final MethodAccess CONVERT_FROM_UTF8 =
            new MethodAccess("com/ibm/oti/util/Util.convertFromUTF8([BII)Ljava/lang/String;");

    /**
     * Descriptor "([BII)Ljava/lang/String;" means a byte array and two ints, passed in the order
     * buf, offset, utfSize; swapping offset and utfSize would still match the types, so the order
     * must be kept by hand.
     */
    public static String convertFromUTF8(byte[] buf, int offset, int utfSize) {
        return CONVERT_FROM_UTF8.invokeString(null, buf, offset, utfSize);
    }

    // com.ibm.misc.SignalDispatcher.signalInUse(I)Z
    // com.ibm.misc.SignalDispatcher.installSignalHandler(IJZ)J
    // com.ibm.misc.SignalDispatcher.raise(I)V
    // com.ibm.misc.SignalDispatcher.signalNotify(I)V
    // com.ibm.misc.SignalDispatcher.waitForSignal()I
    // com.ibm.misc.SignalDispatcher.setWinIgnoreLogoff()V

    private static final MethodAccess SIGNAL_IN_USE =
            new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/misc/SignalDispatcher.signalInUse(I)Z");

    /**
     * Descriptor "(IJZ)J" means an int, a long and a boolean returning a long, which
     * installSignalHandler supplies in the order signal, j9sigfuncPtr, setJolImpl.
     */
    private static final MethodAccess INSTALL_SIGNAL_HANDLER =
            new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/misc/SignalDispatcher.installSignalHandler(IJZ)J");

    private static final MethodAccess RAISE =
            new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/misc/SignalDispatcher.raise(I)V");

    private static final MethodAccess SIGNAL_NOTIFY =
            new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/misc/SignalDispatcher.signalNotify(I)V");

    private static final MethodAccess WAIT_FOR_SIGNAL =
            new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/misc/SignalDispatcher.waitForSignal()I");

    private static final MethodAccess SET_WIN_IGNORE_LOGOFF =
            new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/misc/SignalDispatcher.setWinIgnoreLogoff()V");

    public static boolean signalInUse(int signal) {
        return SIGNAL_IN_USE.invokeBoolean(null, signal);
    }

    public static long installSignalHandler(int signal, long j9sigfuncPtr, boolean setJolImpl) {
        return INSTALL_SIGNAL_HANDLER.invokeLong(null, signal, j9sigfuncPtr, setJolImpl);
    }

    public static void raise(int signal) {
        RAISE.invoke(null, signal);
    }

    public static void signalNotify(int signal) {
        SIGNAL_NOTIFY.invoke(null, signal);
    }

    public static int waitForSignal() {
        return WAIT_FOR_SIGNAL.invokeInt(null);
    }

    public static void setWinIgnoreLogoff() {
        SET_WIN_IGNORE_LOGOFF.invoke(null);
    }

    // com.ibm.misc.SystemIntialization.getJCLVersion()Ljava/lang/String;
    // com.ibm.misc.SystemIntialization.setInitialisationComplete()V

    private static final MethodAccess GET_JCL_VERSION =
            new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/misc/SystemIntialization.getJCLVersion()Ljava/lang/String;");

    private static final MethodAccess SET_INITIALIZATION_COMPLETE =
            new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/misc/SystemIntialization.setInitialisationComplete()V");

    public static String getJCLVersion() {
        return GET_JCL_VERSION.invokeString(null);
    }

    public static void setInitialisationComplete() {
        SET_INITIALIZATION_COMPLETE.invoke(null);
    }

    // com.ibm.tools.attach.javaSE.Attachment.loadAgentLibrary(Ljava/lang/String;Ljava/lang/String;Z)Ljava/lang/String;

    private static final ObjectAccess ATTACHMENT_OBJECT =
            new ObjectAccess(BuiltInSelfTest.REFLECTION, "com/ibm/tools/attach/javaSE/Attachment");

    private static final MethodAccess LOAD_AGENT_LIBRARY =
            new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/tools/attach/javaSE/Attachment.loadAgentLibrary(Ljava/lang/String;Ljava/lang/String;Z)Ljava/lang/String;");

    /**
     * Static, so the object from the most recent constructor call is the receiver every instance's
     * loadAgentLibrary uses; it stays null until newAttachmentBackend has run once.
     */
    private static Object genericHelper;

    /**
     * Private: instances come only from newAttachmentBackend, and the constructor's only work is
     * to store the helper in the shared static field.
     */
    private ComIbmBackend(Object genericHelper) {
        ComIbmBackend.genericHelper = genericHelper;
    }

    /**
     * Returns Object rather than ComIbmBackend, so a caller must cast the result before it can
     * call loadAgentLibrary on it.
     */
    public static Object newAttachmentBackend() {
        // Allocate an Attachment helper instance without running its constructor.
        return new ComIbmBackend(ATTACHMENT_OBJECT.allocateInstance());
    }

    /**
     * Unlike the static wrappers, this passes genericHelper as the receiver, so the target runs on
     * the allocated Attachment object with agentLibrary, options and decorate in descriptor order.
     */
    public String loadAgentLibrary(String agentLibrary, String options, boolean decorate) {
        return LOAD_AGENT_LIBRARY.invokeString(genericHelper, agentLibrary, options, decorate);
    }
    // com.ibm.oti.vm.VM.getVMArgs()[Ljava/lang/String;
    // com.ibm.oti.vm.VM.localGC()V
    // com.ibm.oti.vm.VM.globalGC()V
    // com.ibm.oti.vm.VM.useNatives()Z
    // com.ibm.oti.vm.VM.allInstances(Ljava/lang/Class;[Ljava/lang/Object;)I
    // com.ibm.oti.vm.VM.markCurrentThreadAsSystemImpl()I
    // com.ibm.oti.vm.VM.setCommonData(Ljava/lang/String;Ljava/lang/String;)I
    // com.ibm.oti.vm.VM.getProcessId()J
    // com.ibm.oti.vm.VM.getUid()J

    private static final MethodAccess GET_VM_ARGS_ACCESS =
            new MethodAccess("com/ibm/oti/vm/VM.getVMArgs()[Ljava/lang/String;");

    private static final MethodAccess LOCAL_GC_ACCESS =
            new MethodAccess("com/ibm/oti/vm/VM.localGC()V");

    private static final MethodAccess GLOBAL_GC_ACCESS =
            new MethodAccess("com/ibm/oti/vm/VM.globalGC()V");

    private static final MethodAccess USE_NATIVES_ACCESS =
            new MethodAccess("com/ibm/oti/vm/VM.useNatives()Z");

    private static final MethodAccess ALL_INSTANCES =
            new MethodAccess("com/ibm/oti/vm/VM.allInstances(Ljava/lang/Class;[Ljava/lang/Object;)I");

    private static final MethodAccess MARK_CURRENT_THREAD_AS_SYSTEM_IMPL =
            new MethodAccess("com/ibm/oti/vm/VM.markCurrentThreadAsSystemImpl()I");

    private static final MethodAccess SET_COMMON_DATA =
            new MethodAccess("com/ibm/oti/vm/VM.setCommonData(Ljava/lang/String;Ljava/lang/String;)I");

    private static final MethodAccess GET_PROCESS_ID =
            new MethodAccess("com/ibm/oti/vm/VM.getProcessId()J");

    private static final MethodAccess GET_UID =
            new MethodAccess("com/ibm/oti/vm/VM.getUid()J");

    /**
     * invoke returns an untyped Object, so the result of descriptor "()[Ljava/lang/String;" is
     * cast here; any other runtime type would surface as ClassCastException.
     */
    public static String[] getVMArgs() {
        return (String[]) GET_VM_ARGS_ACCESS.invoke(null);
    }

    public static void localGC() {
        LOCAL_GC_ACCESS.invoke(null);
    }

    public static void globalGC() {
        GLOBAL_GC_ACCESS.invoke(null);
    }

    public static boolean useNatives() {
        return USE_NATIVES_ACCESS.invokeBoolean(null);
    }

    /**
     * Passes the Class and the caller's Object[] exactly as given and returns the int result; the
     * descriptor fixes the order as Class first, array second.
     */
    public static int allInstances(Class clazz, Object[] objects) {
        return ALL_INSTANCES.invokeInt(null, clazz, objects);
    }

    public static int markCurrentThreadAsSystemImpl() {
        return MARK_CURRENT_THREAD_AS_SYSTEM_IMPL.invokeInt(null);
    }

    public static int setCommonData(String key, String value) {
        return SET_COMMON_DATA.invokeInt(null, key, value);
    }

    public static long getProcessId() {
        return GET_PROCESS_ID.invokeLong(null);
    }

    public static long getUid() {
        return GET_UID.invokeLong(null);
    }
}
