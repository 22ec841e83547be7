package obnonex.connectivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import obnonex.Messages;
import obnonex.controller.Controller;
import obnonex.properties.ObnonexProperties;
import obnonex.safezone.Configuration;
import obnonex.safezone.Logger;

/**
 * The relay of a secure console or Elasticsearch connection: a process of its own, run with the Java
 * of ControllerRelayJavaPath (default: this JVM's), that listens on localhost at the relay port and
 * forwards every connection over TLS to the server, so that the agent talks plain HTTP to it. The
 * relay checks the server's certificate with the agent's trust settings, which it gets through its
 * environment (oceanic_trustStore, oceanic_trustStorePassword). It stops with the JVM that started
 * it, unless ControllerRelayDaemon is set.
 *
 *   java -cp core.jar:connect.jar obnonex.connectivity.Relay relay-port host port validate-certificate
 */
public final class Relay {

    private static final String LOCALHOST = "localhost";
    private static final int START_WAIT_MS = 20000;

    private Relay() {
    }

    /**
     * The relay port for a destination when its relay setting is on and its connection is secure,
     * once a relay listens there (one already running is used); else 0, for a direct connection.
     */
    public static int port(Logger logger, HttpDestinationImpl destination, String relaySetting, String portSetting,
                           String defaultPort, String ignoringMessage) {
        final ObnonexProperties settings = Configuration.OBNONEX_PROPERTIES;
        if (!settings.getObnonexBooleanOrFalse(relaySetting)) {
            return 0;
        }
        if (!destination.isSecure()) {
            logger.warning(ignoringMessage);
            return 0;
        }
        final String configured = settings.getObnonexProperty(portSetting);
        final int port = Integer.parseInt((configured == null ? defaultPort : configured).trim());
        if (isListening(port)) {
            logger.info(Messages.WARN_RELAY_ALREADY_RUNNING);
            return port;
        }
        try {
            start(settings, destination, port);
        } catch (Exception failed) {
            logger.severe(failed.toString());
            return 0;
        }
        return port;
    }

    private static void start(ObnonexProperties settings, HttpDestinationImpl destination, int port) throws Exception {
        String java = settings.getObnonexProperty("ControllerRelayJavaPath");
        if (java == null) {
            java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        }
        final File jar = new File(Relay.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        final String classPath = jar.getPath() + File.pathSeparator + Configuration.getJarFileForObnonexAgent();
        final ProcessBuilder builder = new ProcessBuilder(java, "-cp", classPath, Relay.class.getName(),
                String.valueOf(port), destination.getHost(), String.valueOf(destination.getPort()),
                String.valueOf(settings.getObnonexBooleanOrTrue(Controller.PROPERTY_CONTROLLER_SSL_VALIDATION))).inheritIO();
        final Map<String, String> environment = builder.environment();
        for (String name : new String[] {ObnonexProperties.PROPERTY_TRUST_STORE, ObnonexProperties.PROPERTY_TRUST_STORE_PASSWORD}) {
            final String value = settings.getObnonexProperty(name);
            if (value != null) {
                environment.put(ObnonexProperties.OS_ENVIRONMENT_VARIABLE_OBNONEX_PREFIX + name, value);
            }
        }
        final Process relay = builder.start();
        if (!settings.getObnonexBooleanOrFalse(Controller.PROPERTY_CONTROLLER_RELAY_DAEMON)) {
            Runtime.getRuntime().addShutdownHook(new Thread() {
                public void run() {
                    relay.destroy();
                }
            });
        }
        final long end = System.currentTimeMillis() + START_WAIT_MS;
        boolean listening;
        while (!(listening = isListening(port)) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        if (!listening) {
            throw new IOException("Relay not listening on port " + port);
        }
    }

    private static boolean isListening(int port) {
        try {
            new Socket(LOCALHOST, port).close();
            return true;
        } catch (IOException notListening) {
            return false;
        }
    }

    public static void main(String[] args) throws IOException {
        final String host = args[1];
        final int port = Integer.parseInt(args[2]);
        final boolean validate = Boolean.parseBoolean(args[3]);
        final SSLSocketFactory tls = HttpConnection.socketFactory(
                System.getenv(ObnonexProperties.OS_ENVIRONMENT_VARIABLE_OBNONEX_PREFIX + ObnonexProperties.PROPERTY_TRUST_STORE),
                System.getenv(ObnonexProperties.OS_ENVIRONMENT_VARIABLE_OBNONEX_PREFIX + ObnonexProperties.PROPERTY_TRUST_STORE_PASSWORD),
                validate);
        final ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName(LOCALHOST));
        while (true) {
            final Socket client = server.accept();
            try {
                final SSLSocket remote = (SSLSocket) tls.createSocket(host, port);
                if (validate) {
                    final SSLParameters parameters = remote.getSSLParameters();
                    parameters.setEndpointIdentificationAlgorithm("HTTPS");
                    remote.setSSLParameters(parameters);
                }
                forward(client, remote);
                forward(remote, client);
            } catch (IOException failed) {
                System.err.println(failed);
                client.close();
            }
        }
    }

    /** Copies what one socket reads to the other until either ends, then closes both. */
    private static void forward(final Socket from, final Socket to) {
        new Thread("Relay") {
            public void run() {
                final byte[] buffer = new byte[8192];
                try {
                    final InputStream in = from.getInputStream();
                    final OutputStream out = to.getOutputStream();
                    for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
                        out.write(buffer, 0, read);
                        out.flush();
                    }
                } catch (IOException closed) {
                    // the other direction closed the sockets
                } finally {
                    close(from);
                    close(to);
                }
            }
        }.start();
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
