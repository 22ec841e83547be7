/*
 * Tracks a user-set timeout for a ServerSocket or DatagramSocket and pushes it to the socket as
 * SO_TIMEOUT. The one-argument constructor reads the socket's current timeout and passes it
 * through setupTimeout, which validates, stores and applies it. hasTimeoutExpired then compares an
 * elapsed time against the stored value. hasData is volatile, so writes made by one thread are
 * visible to others, and setReceiving clears it when receiving stops.
 */
package valvirel.host.util;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.ServerSocket;

import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;

@Inaccessible
public class SocketUtils {
    private static final LogCategory LOG_CATEGORY = LogCategory.NETWORK;

    public volatile boolean hasData;


    private int userTimeout;

    /**
     * Holds the socket being configured; setupTimeout only applies a timeout when this is a
     * ServerSocket or DatagramSocket, so after the no-argument constructor nothing is applied to
     * any socket.
     */
    private Object socketEnv = 0;

    public SocketUtils() {
        hasData = false;
        userTimeout = 0;
    }

    public SocketUtils(Object sockEnv) {
        // Runs the no-argument constructor first, so hasData and userTimeout start at false and 0
        // before the socket is inspected.
        this();
        socketEnv = sockEnv;
        int soTimeout = 0;
        if (sockEnv instanceof ServerSocket) {
            try {
                soTimeout = ((ServerSocket) sockEnv).getSoTimeout();
                ServerSocket serverSocket = (ServerSocket) socketEnv;
                serverSocket.setSoTimeout(soTimeout);
            } catch (IOException ex) {
                VMLog.debugWithTrace(LogCategory.WARN, "This should not happen.");
                VMLog.debug(LogCategory.WARN, ex);
            }
        } else if (sockEnv instanceof DatagramSocket) {
            try {
                soTimeout = ((DatagramSocket) sockEnv).getSoTimeout();
                DatagramSocket datagramSocket = (DatagramSocket) socketEnv;
                datagramSocket.setSoTimeout(userTimeout);
            } catch (IOException ex) {
                VMLog.debugWithTrace(LogCategory.WARN, "This should not happen.");
                VMLog.debug(LogCategory.WARN, ex);
            }
        } else {
            // Any other socket type fails the assertion; soTimeout stays 0, so setupTimeout below
            // stores 0.
            VMLog.__assert(false, "The provided socket is not supported");
        }
        // Stores the timeout read above and applies it to the socket; if reading it threw, the
        // value stays 0.
        setupTimeout(soTimeout);
    }

    public void setupTimeout(int timeout) {
        // Negative values are rejected before any state changes; zero is accepted.
        if (timeout < 0) {
            throw new IllegalArgumentException("connect: timeout can't be negative");
        }

        this.userTimeout = timeout;
        try {
            if (socketEnv instanceof ServerSocket) {
                ServerSocket serverSocketEnv = ((ServerSocket) socketEnv);
                serverSocketEnv.setSoTimeout(userTimeout);
            } else if (socketEnv instanceof DatagramSocket) {
                DatagramSocket datagramSocketEnv = ((DatagramSocket) socketEnv);
                datagramSocketEnv.setSoTimeout(userTimeout);
            }
        } catch (Throwable t) {
            VMLog.errorWithTrace(LOG_CATEGORY, "Setup of SoTimeout failed.\n" + t.getMessage());
        }
    }

    public void setReceiving(Thread currentThread, boolean isReceiving) {
        // Only the false case acts, by resetting hasData; passing true leaves the flag unchanged.
        if (!isReceiving) {
            hasData = false;
        }
    }

    public boolean hasTimeoutExpired(long elapsedTime) {
        // Add a fixed margin of 30 before comparing against the user timeout
        elapsedTime = elapsedTime + 30;
        // Example: with userTimeout 100, an elapsed time of 71 becomes 101 and reports expiry,
        // while 70 becomes 100 and does not; a userTimeout of 0 never expires.
        if (userTimeout > 0 && elapsedTime > userTimeout) {
            return true;
        } else {
            return false;
        }
    }

    public int getUserTimeout() {
        return userTimeout;
    }

    public void setUserTimeout(int userTimeout) {
        // Unlike setupTimeout, this only stores the value: it neither rejects negatives nor
        // applies the value to the socket.
        this.userTimeout = userTimeout;
    }
}
