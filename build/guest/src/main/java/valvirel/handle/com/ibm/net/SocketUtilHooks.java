/*
 * Stands in for the socket utility methods named in each annotation and passes each call to
 * SocketUtilBackend. For plain Socket and ServerSocket arguments, the hooks read the impl field
 * through the nested accessor and cast it to a frontend type. They then reuse the backend already
 * attached to that frontend, or attach a new one and store it back so later hooks on the same
 * socket find it. Channel arguments differ: their backend is only read here, never created.
 * Keep-alive settings are read from the parameter object by reflection before the backend call.
 */
package valvirel.handle.com.ibm.net;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketImpl;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.utils.MethodAccess;
import valvirel.handle.net.InetAddressHandle;
import valvirel.handle.net.ServerSocketImplFrontend;
import valvirel.handle.net.SocketImplFrontend;
import valvirel.handle.nio.channels.ServerSocketChannelImplJava4Plus;
import valvirel.handle.nio.channels.SocketChannelImplJava4Plus;
import valvirel.host.com.ibm.net.SocketUtilBackend;
import valvirel.host.net.ServerSocketBackend;
import valvirel.host.net.ServerSocketBackendFactory;
import valvirel.host.net.SocketBackend;
import valvirel.host.nio.channels.ServerSocketChannelBackend;
import valvirel.host.nio.channels.SocketChannelBackend;

/**
 * Holds only static hooks; each takes the Tag and a receiver Class first, followed by the
 * arguments from the hooked method's descriptor.
 */
@Inaccessible
public class SocketUtilHooks {

    /**
     * Because this body runs instead of the class initializer, none of the hooks below reads
     * static state that SocketUtils would have set up; they work only through frontends and
     * backends.
     */
    @MethodHookFor(
        method = "com/ibm/net/SocketUtils.<clinit>()V",
        jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8},
        override = false)
    public static void clinit (Tag tag, Class receiver) {
        // does nothing;
        // prevents the real class initializer from running
    }

    /**
     * The parameter object is only ever seen as Object here, so its three getters are reached
     * through these reflective accessors rather than through direct calls.
     */
    private static final MethodAccess GET_PROBE_COUNT_ACCESS = new MethodAccess (BuiltInSelfTest.IO,
            "com/ibm/net/SocketKeepAliveParameters.getProbeCount()I");
    private static final MethodAccess GET_IDLE_TIME_ACCESS = new MethodAccess (BuiltInSelfTest.IO,
            "com/ibm/net/SocketKeepAliveParameters.getIdleTime()I");
    private static final MethodAccess GET_INTERVAL_TIME_ACCESS = new MethodAccess (BuiltInSelfTest.IO,
            "com/ibm/net/SocketKeepAliveParameters.getIntervalTime()I");

    /**
     * Resolves or attaches the socket's backend first, then picks the default keep-alive call or
     * the explicit one depending on whether parameters were given.
     */
    @MethodHookFor(
        method = "com/ibm/net/SocketUtils.configureKeepAlive(Ljava/net/Socket;Lcom/ibm/net/SocketKeepAliveParameters;)V",
        jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8},
        override = false)
    public static void configureKeepAlive (Tag tag,
                                           Class receiver,
                                           Socket socket,
                                           /* SocketKeepAliveParameters */ Object kaParams)
        throws SocketException
    {
        // The cast requires the socket's impl to be a SocketImplFrontend; any other impl type ends
        // in a ClassCastException here.
        SocketImplFrontend socketImplFrontend = (SocketImplFrontend) PrivilegedAccessor.getImplField(socket);
        SocketBackend backend = null;

        // With a null impl, backend stays null and is still handed to SocketUtilBackend below.
        if (socketImplFrontend != null) {
            backend = socketImplFrontend.getAttachedBackend();
            // Attaching on first use and storing the result through setAttachedBackend means a
            // later getFileDescriptor on the same socket reuses this backend instead of attaching
            // again.
            if (backend == null) {
                // A failed attach is swallowed, so backend stays null and the keep-alive call
                // below still runs; the getFileDescriptor hooks instead return {-1} on the same
                // failure.
                try {
                    backend = SocketBackend.attachToPrime(socketImplFrontend);
                    socketImplFrontend.setAttachedBackend(backend);
                }
                catch (IOException e) {
                    // ignored
                }
            }
        }

        // A null parameter object selects the one-argument backend overload, which takes no
        // explicit timing values.
        if (kaParams == null) {
            SocketUtilBackend.configureKeepAlive(backend);
        }
        else {
            // Each getter is invoked with an empty argument array; the three ints go to the
            // backend in the order probe count, idle time, interval time.
            int probeCount = GET_PROBE_COUNT_ACCESS.invokeInt(kaParams, new Object[0]);
            int idleTime = GET_IDLE_TIME_ACCESS.invokeInt(kaParams, new Object[0]);
            int intervalTime = GET_INTERVAL_TIME_ACCESS.invokeInt(kaParams, new Object[0]);

            SocketUtilBackend.configureKeepAlive(backend, probeCount, idleTime, intervalTime);
        }

    }

    /**
     * Server sockets get a newly created backend rather than an attached one: the first call
     * builds it from the socket's address and local port and caches it on the frontend.
     */
    @MethodHookFor(
        method = "com/ibm/net/SocketUtils.getFileDescriptor(Ljava/net/ServerSocket;)[J",
        jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8},
        override = false)
    public static long[] getFileDescriptor (Tag tag, Class receiver, ServerSocket socket) {
        // The cast requires the impl to be a ServerSocketImplFrontend; a null impl leaves
        // serverBackend null for the backend call.
        ServerSocketImplFrontend socketImplFrontend = (ServerSocketImplFrontend) PrivilegedAccessor.getImplField(socket);
        ServerSocketBackend serverBackend = null;

        if (socketImplFrontend != null) {
            serverBackend = socketImplFrontend.getAttachedBackend();
            if (serverBackend == null) {
                try {
                    // The backend is built from the socket's state at the moment of this call; for
                    // example, a socket reporting local port 8080 gets a backend for port 8080
                    // with the fixed arguments 50 and false.
                    serverBackend = ServerSocketBackendFactory.createServerSocketBackend(
                            InetAddressHandle.toStruct(socket.getInetAddress()),
                            socket.getLocalPort(),
                            50,
                            false);

                    socketImplFrontend.setAttachedBackend(serverBackend);
                }
                catch (IOException e) {
                    // Creation failure is reported as a one-element array holding -1 rather than
                    // as an exception, and nothing is stored on the frontend, so the next call
                    // tries again.
                    return new long[] {-1L};
                }
            }
        }

        // Reached with a cached backend, a freshly created one, or null when the impl was null.
        return SocketUtilBackend.getFileDescriptor(serverBackend);
    }

    /**
     * Nothing is attached here: if the channel layer has not attached a backend yet, null goes to
     * SocketUtilBackend.
     */
    @MethodHookFor(
        method = "com/ibm/net/SocketUtils.getFileDescriptor(Ljava/nio/channels/ServerSocketChannel;)[J",
        jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8},
        override = false)
    public static long[] getFileDescriptor (Tag tag, Class receiver, ServerSocketChannel socketChannel) {
        ServerSocketChannelBackend serverChannelBackend = null;

        // A null channel skips the cast and passes a null backend; a non-null channel that is not
        // ServerSocketChannelImplJava4Plus throws ClassCastException.
        if (socketChannel != null) {
            // we expect nio/channels layer to attach backends using ServerSocketChannel
            serverChannelBackend = ((ServerSocketChannelImplJava4Plus)socketChannel).getAttachedBackend();
        }

        return SocketUtilBackend.getFileDescriptor(serverChannelBackend);
    }

    /**
     * Same lazy attach as in configureKeepAlive, except that an attach failure returns {-1}
     * instead of carrying on with a null backend.
     */
    @MethodHookFor(
        method = "com/ibm/net/SocketUtils.getFileDescriptor(Ljava/net/Socket;)[J",
        jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8},
        override = false)
    public static long[] getFileDescriptor (Tag tag, Class receiver, Socket socket) {
        SocketImplFrontend socketImplFrontend = (SocketImplFrontend) PrivilegedAccessor.getImplField(socket);
        SocketBackend socketBackend = null;

        if (socketImplFrontend != null) {
            socketBackend = socketImplFrontend.getAttachedBackend();
            if (socketBackend == null) {
                try {
                    socketBackend = SocketBackend.attachToPrime(socketImplFrontend);
                    socketImplFrontend.setAttachedBackend(socketBackend);
                }
                catch (IOException e) {
                    // The frontend keeps no backend after this failure, so a later call on the
                    // same socket attempts the attach again.
                    return new long[] {-1L};
                }
            }
        }

        return SocketUtilBackend.getFileDescriptor(socketBackend);
    }

    /**
     * Like the server channel variant, this only reads an already attached backend; a null channel
     * passes null through.
     */
    @MethodHookFor(
        method = "com/ibm/net/SocketUtils.getFileDescriptor(Ljava/nio/channels/SocketChannel;)[J",
        jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8},
        override = false)
    public static long[] getFileDescriptor (Tag tag, Class receiver, SocketChannel socketChannel) {
        SocketChannelBackend socketChannelBackend = null;

        if (socketChannel != null) {
            // we expect nio/channels layer to attach backends using SocketChannel
            socketChannelBackend = ((SocketChannelImplJava4Plus)socketChannel).getAttachedBackend();
        }

        return SocketUtilBackend.getFileDescriptor(socketChannelBackend);
    }

    /**
     * Reads the impl field that Socket and ServerSocket hold; the hooks above cast the returned
     * SocketImpl to their frontend types.
     */
    @Inaccessible
    static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
        public static SocketImpl getImplField (Socket socket) {
            return socket.impl;
        }

        public static SocketImpl getImplField (ServerSocket socket) {
            return socket.impl;
        }
    }
}
