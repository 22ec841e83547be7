/*
 * Drives the JDK's jdk.net.SolarisSocketOptions by reflection. Each instance owns one
 * SolarisSocketOptions object created in the constructor, and every method forwards to a method on
 * that object through MethodAccess handles named by JVM descriptor strings. Flow queries build a
 * jdk.net.SocketFlow from plain priority, bandwidth and status values, so callers never handle
 * that type.
 */
package valvirel.host.net;

import sylara.unsafe.Inaccessible;

import java.net.SocketException;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.MethodAccess;

@Inaccessible
public final class SolarisSocketOptionsBackend {
    /**
     * The jdk.net.SolarisSocketOptions instance every call runs against, held as a plain Object.
     */
    private final Object options;

    private static final ConstructorAccess INIT = new ConstructorAccess(BuiltInSelfTest.NET,
            "jdk/net/SolarisSocketOptions.<init>()V");
    private static final MethodAccess INIT0 = new MethodAccess(BuiltInSelfTest.NET,
            "jdk/net/SolarisSocketOptions.init0()V");
    private static final MethodAccess SET_FLOW_OPTION0 = new MethodAccess(BuiltInSelfTest.NET,
            "jdk/net/SolarisSocketOptions.setFlowOption0(IIJ)I");
    private static final MethodAccess GET_FLOW_OPTION0 = new MethodAccess(BuiltInSelfTest.NET,
            "jdk/net/SolarisSocketOptions.getFlowOption0(ILjdk/net/SocketFlow;)I");
    private static final MethodAccess FLOW_SUPPORTED0 = new MethodAccess(BuiltInSelfTest.NET,
            "jdk/net/SolarisSocketOptions.flowSupported0()Z");
    private static final MethodAccess SOCKET_FLOW_CREATE = new MethodAccess(BuiltInSelfTest.NET,
            "jdk/net/SocketFlow.create()Ljdk/net/SocketFlow;");
    private static final MethodAccess SOCKET_FLOW_SET_PRIORITY = new MethodAccess(BuiltInSelfTest.NET,
            "jdk/net/SocketFlow.priority(I)Ljdk/net/SocketFlow;");
    private static final MethodAccess SOCKET_FLOW_SET_BANDWIDTH = new MethodAccess(BuiltInSelfTest.NET,
            "jdk/net/SocketFlow.bandwidth(J)Ljdk/net/SocketFlow;");
    private static final MethodAccess SOCKET_FLOW_SET_STATUS = new MethodAccess(BuiltInSelfTest.NET,
            "jdk/net/SocketFlow.status(Ljdk/net/SocketFlow$Status;)V");
    private static final MethodAccess SOCKET_FLOW_STATUS_VALUE_OF = new MethodAccess(BuiltInSelfTest.NET,
            "jdk/net/SocketFlow$Status.valueOf(I)Ljdk/net/SocketFlow$Status;");

    private SolarisSocketOptionsBackend() {
        options = INIT.newInstance();
    }

    public static SolarisSocketOptionsBackend newInstance() {
        return new SolarisSocketOptionsBackend();
    }

    public void init0() {
        INIT0.invoke(options, new Object[0]);
    }

    public int setFlowOption0(int fd, int priority, long bandwidth) throws SocketException {
        return SET_FLOW_OPTION0.invokeInt(options, fd, priority, bandwidth);
    }

    /**
     * Builds a SocketFlow with the given priority and bandwidth, maps statusInt to a
     * SocketFlow.Status through valueOf and sets it, then passes fd and the flow to
     * getFlowOption0. Only that int result reaches the caller.
     */
    public int getFlowOption0(int fd, int priority, long bandwidth, int statusInt) throws SocketException {
        Object socketFlow = SOCKET_FLOW_CREATE.invokeStatic();
        SOCKET_FLOW_SET_PRIORITY.invoke(socketFlow, Integer.valueOf(priority));
        SOCKET_FLOW_SET_BANDWIDTH.invoke(socketFlow, Long.valueOf(bandwidth));
        Object status = SOCKET_FLOW_STATUS_VALUE_OF.invoke(socketFlow, Integer.valueOf(statusInt));
        SOCKET_FLOW_SET_STATUS.invoke(socketFlow, status);
        return GET_FLOW_OPTION0.invokeInt(options, fd, socketFlow);
    }

    public boolean flowSupported0() {
        return FLOW_SUPPORTED0.invokeBoolean(options);
    }
}
