/*
 * Bridges the agent's socket and channel wrappers to static methods of IBM SocketUtils, reached by
 * reflection under the IO self-test category. Each public method unwraps its backend argument into
 * the JDK socket or channel, using null when the backend is null. It then makes a static call with
 * null as the invocation target. Keep-alive configuration either passes no parameter object, or
 * first builds a SocketKeepAliveParameters through its no-argument constructor and three int
 * setters.
 */
package valvirel.host.com.ibm.net;

import sylara.unsafe.Inaccessible;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.host.net.ServerSocketBackend;
import valvirel.host.net.SocketBackend;
import valvirel.host.nio.channels.ServerSocketChannelBackend;
import valvirel.host.nio.channels.SocketChannelBackend;

@Inaccessible
public class SocketUtilBackend {

    /**
     * The descriptor takes a Socket and a SocketKeepAliveParameters and returns void, so both
     * configureKeepAlive overloads go through this one accessor.
     */
    private static final MethodAccess CONFIG_KEEP_ALIVE_ACCESS =
        new MethodAccess(BuiltInSelfTest.IO,
            "com/ibm/net/SocketUtils.configureKeepAlive(Ljava/net/Socket;" +
                "Lcom/ibm/net/SocketKeepAliveParameters;)V");

    /**
     * The four getFileDescriptor accessors differ only in parameter type, and each returns a long
     * array. Each overload below uses the accessor whose descriptor matches the type it unwraps.
     */
    private static final MethodAccess GET_FILE_DESC_SS_ACCESS =
        new MethodAccess(BuiltInSelfTest.IO,
            "com/ibm/net/SocketUtils.getFileDescriptor(Ljava/net/ServerSocket;)[J");

    private static final MethodAccess GET_FILE_DESC_SSC_ACCESS =
        new MethodAccess(BuiltInSelfTest.IO,
            "com/ibm/net/SocketUtils.getFileDescriptor(Ljava/nio/channels/ServerSocketChannel;)[J");

    private static final MethodAccess GET_FILE_DESC_S_ACCESS =
        new MethodAccess(BuiltInSelfTest.IO,
            "com/ibm/net/SocketUtils.getFileDescriptor(Ljava/net/Socket;)[J");

    private static final MethodAccess GET_FILE_DESC_SC_ACCESS =
        new MethodAccess(BuiltInSelfTest.IO,
            "com/ibm/net/SocketUtils.getFileDescriptor(Ljava/nio/channels/SocketChannel;)[J");

    private static final ConstructorAccess SOCK_KEEP_ALIVE_PARAMS_CONSTRUCTOR_ACCESS =
        new ConstructorAccess(BuiltInSelfTest.IO,
            "com/ibm/net/SocketKeepAliveParameters.<init>()V");

    private static final MethodAccess SET_PROBE_COUNT_ACCESS =
        new MethodAccess(BuiltInSelfTest.IO,
            "com/ibm/net/SocketKeepAliveParameters.setProbeCount(I)V");

    private static final MethodAccess SET_IDLE_TIME_ACCESS =
        new MethodAccess(BuiltInSelfTest.IO,
            "com/ibm/net/SocketKeepAliveParameters.setIdleTime(I)V");

    private static final MethodAccess SET_INTERVAL_TIME_ACCESS =
        new MethodAccess(BuiltInSelfTest.IO,
            "com/ibm/net/SocketKeepAliveParameters.setIntervalTime(I)V");


    /**
     * Passes null as the parameters argument instead of building a SocketKeepAliveParameters.
     */
    public static void configureKeepAlive(SocketBackend socketBackend)
        throws SocketException {
        Socket sock = null;
        // A null backend is not rejected here; the resulting null socket is forwarded to the IBM
        // method.
        if (socketBackend != null) {
            sock = socketBackend.getSocket();
        }
        // The first null is the invocation target, because configureKeepAlive is static.
        CONFIG_KEEP_ALIVE_ACCESS.invoke(null, sock, null);
    }

    public static void configureKeepAlive(SocketBackend socketBackend
        , int probeCount
        , int idleTime
        , int intervalTime) throws SocketException {

        Socket sock = null;
        if (socketBackend != null) {
            sock = socketBackend.getSocket();
        }

        // All three setters run on the new object before the configure call. For example,
        // probeCount 5, idleTime 60 and intervalTime 10 are set in that order, so the object
        // passed at the final call already holds all three.
        Object socketKeepAliveParameters = SOCK_KEEP_ALIVE_PARAMS_CONSTRUCTOR_ACCESS.newInstance();
        SET_PROBE_COUNT_ACCESS.invoke(socketKeepAliveParameters, probeCount);
        SET_IDLE_TIME_ACCESS.invoke(socketKeepAliveParameters, idleTime);
        SET_INTERVAL_TIME_ACCESS.invoke(socketKeepAliveParameters, intervalTime);

        CONFIG_KEEP_ALIVE_ACCESS.invoke(null, sock, socketKeepAliveParameters);
    }

    /**
     * Unwraps the ServerSocket, or passes null for a null backend, and returns the IBM result cast
     * to long[] with no further handling.
     */
    public static long[] getFileDescriptor(ServerSocketBackend serverSocketBackend) {
        ServerSocket servSock = null;
        if (serverSocketBackend != null) {
            servSock = serverSocketBackend.getServerSocket();
        }
        return (long[])GET_FILE_DESC_SS_ACCESS.invoke(null, servSock);
    }

    /**
     * Same pattern as the ServerSocket overload, but it unwraps the ServerSocketChannel via
     * getChannel.
     */
    public static long[] getFileDescriptor(ServerSocketChannelBackend serverSocketChannelBackend) {
        ServerSocketChannel servSockChan = null;
        if (serverSocketChannelBackend != null) {
            servSockChan = serverSocketChannelBackend.getChannel();
        }
        return (long[])GET_FILE_DESC_SSC_ACCESS.invoke(null, servSockChan);
    }

    /**
     * Same pattern, but it unwraps a Socket and uses the Socket-typed descriptor.
     */
    public static long[] getFileDescriptor(SocketBackend socketBackend) {
        Socket sock = null;
        if (socketBackend != null) {
            sock = socketBackend.getSocket();
        }
        return (long[])GET_FILE_DESC_S_ACCESS.invoke(null, sock);
    }

    /**
     * Same pattern, but it unwraps a SocketChannel and uses the SocketChannel-typed descriptor.
     */
    public static long[] getFileDescriptor(SocketChannelBackend socketChannelBackend) {
        SocketChannel socketChannel = null;
        if (socketChannelBackend != null) {
            socketChannel = socketChannelBackend.getChannel();
        }
        return (long[])GET_FILE_DESC_SC_ACCESS.invoke(null, socketChannel);
    }

}
