package oceanic.log4j.helpers;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.Socket;

/**
 * Writes syslog lines over TCP, the counterpart of {@link SyslogWriter} for hosts given as
 * "tcp:host" or "tcp:host:port" (port 514 when none is given). The connection is opened on the
 * first write and opened again after a failed one.
 */
public class TCPSyslogWriter extends Writer {

    private static final int SYSLOG_PORT = 514;

    private final String host;
    private final int port;
    private Socket socket;
    private OutputStream out;

    public TCPSyslogWriter(String syslogHost) {
        String address = syslogHost.regionMatches(true, 0, "tcp:", 0, 4) ? syslogHost.substring(4) : syslogHost;
        int colon = address.lastIndexOf(':');
        if (colon > 0 && address.indexOf(']') < colon) {
            this.port = Integer.parseInt(address.substring(colon + 1));
            address = address.substring(0, colon);
        } else {
            this.port = SYSLOG_PORT;
        }
        if (address.startsWith("[") && address.endsWith("]")) {
            address = address.substring(1, address.length() - 1);
        }
        this.host = address;
    }

    public synchronized void write(char[] buf, int off, int len) throws IOException {
        write(new String(buf, off, len));
    }

    public synchronized void write(String string) throws IOException {
        try {
            if (out == null) {
                socket = new Socket(host, port);
                out = socket.getOutputStream();
            }
            out.write(string.getBytes("UTF-8"));
            out.flush();
        } catch (IOException e) {
            close();
            throw e;
        }
    }

    public synchronized void flush() throws IOException {
        if (out != null) {
            out.flush();
        }
    }

    public synchronized void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignore) {
            // the socket is dropped either way
        }
        socket = null;
        out = null;
    }
}
