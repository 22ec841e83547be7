/*
 * Stand-in for the servers the agent reports to, which can't be had here: the management console
 * (node registration, node status, rules download), Elasticsearch (POST /_bulk, HEAD /), the web
 * portal (events, API discovery) and a syslog receiver. Test use only; not part of the product.
 *
 *   java stubs/console/ConsoleStub.java <port> [rules folder [key store password]]
 *
 * HTTP on <port>, or HTTPS when a PKCS12 key store with the server's key and certificate and its
 * password are given (e.g. made with the JDK's keytool -genkeypair); syslog over UDP on <port> and over TCP on <port>+1. Point the agent at it with
 * oceanic.ControllerHost=localhost, oceanic.ControllerPort=<port>, oceanic.ElasticsearchHost=localhost,
 * oceanic.ElasticsearchPort=<port> and oceanic.log.host=localhost:<port> (or tcp:localhost:<port+1>).
 *
 * A node is assigned to an application once the rules folder holds "<nodeId>.armr" or, for every
 * node, "rules.armr"; that file is what the rules download serves. What the agent delivered can be
 * read back: GET /nodes, /events, /discoveries and /syslog give JSON arrays. POST /discover asks
 * every node for an API discovery: from then on the status answers trigger it.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ConsoleStub {

    private static final Pattern NODE_ROUTE = Pattern.compile("/api(?:/[12])?/nodes/([0-9]+)/(status|rules)");
    private static final Pattern REGISTER_ROUTE = Pattern.compile("/api(?:/[12])?/nodes");
    private static final Pattern RULES_MD5 = Pattern.compile("\"rulesMd5\":\"([0-9a-fA-F]+)\"");
    private static final Pattern INDEX = Pattern.compile("\"_index\":\\s*\"([^\"]*)\"");

    static final class Node {
        final long id;
        final String password;
        final String registration;
        volatile String lastStatusReport;

        Node(long id, String password, String registration) {
            this.id = id;
            this.password = password;
            this.registration = registration;
        }
    }

    private final File rulesFolder;
    private final AtomicLong nextNodeId = new AtomicLong(1);
    private final Map<Long, Node> nodes = new ConcurrentHashMap<>();
    private final List<String> events = new ArrayList<>();
    private final List<String> discoveries = new ArrayList<>();
    private final List<String> syslog = new ArrayList<>();
    private volatile boolean triggerApiDiscovery;

    ConsoleStub(File rulesFolder) {
        this.rulesFolder = rulesFolder;
    }

    public static void main(String[] args) throws Exception {
        final int port = Integer.parseInt(args[0]);
        final ConsoleStub stub = new ConsoleStub(new File(args.length > 1 ? args[1] : "."));
        final HttpServer server = args.length > 3 ? httpsServer(port, args[2], args[3].toCharArray())
                : HttpServer.create(new InetSocketAddress(port), 50);
        server.createContext("/", exchange -> {
            try {
                stub.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                respond(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.start();
        stub.startSyslog(port);
        System.out.println("ConsoleStub listening on " + port + ", rules from " + stub.rulesFolder.getAbsolutePath());
    }

    /** An HTTPS server with the key and certificate of a PKCS12 key store. */
    private static HttpServer httpsServer(int port, String keyStore, char[] password) throws Exception {
        final KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password);
        }
        final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        final SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        final HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        return server;
    }

    private void handle(HttpExchange exchange) throws Exception {
        final String method = exchange.getRequestMethod();
        final String path = exchange.getRequestURI().getPath();
        Matcher node = NODE_ROUTE.matcher(path);

        if (method.equals("POST") && REGISTER_ROUTE.matcher(path).matches()) {
            register(exchange);
        } else if (node.matches() && method.equals("PUT") && node.group(2).equals("status")) {
            status(exchange, Long.parseLong(node.group(1)));
        } else if (node.matches() && method.equals("GET") && node.group(2).equals("rules")) {
            rules(exchange, Long.parseLong(node.group(1)));
        } else if (path.equals("/_bulk") && method.equals("POST")) {
            bulk(exchange);
        } else if (path.equals("/events/2") && method.equals("POST")) {
            // A JSON array of events: its elements are kept, so /events stays one flat array.
            final String array = body(exchange).trim();
            if (array.length() > 2) {
                keep(events, array.substring(1, array.length() - 1));
            }
            respond(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/api_discovery/1") && method.equals("POST")) {
            keep(discoveries, body(exchange));
            respond(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/discover") && method.equals("POST")) {
            triggerApiDiscovery = true;
            respond(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
        } else if (method.equals("HEAD") && (path.equals("/") || path.equals("/events/2"))) {
            exchange.sendResponseHeaders(200, -1);
        } else if (method.equals("GET") && path.equals("/nodes")) {
            final List<String> list = new ArrayList<>();
            for (Node n : nodes.values()) {
                list.add("{\"nodeId\":" + n.id + ",\"registration\":" + n.registration
                        + ",\"lastStatusReport\":" + n.lastStatusReport + "}");
            }
            list(exchange, list);
        } else if (method.equals("GET") && path.equals("/events")) {
            list(exchange, events);
        } else if (method.equals("GET") && path.equals("/discoveries")) {
            list(exchange, discoveries);
        } else if (method.equals("GET") && path.equals("/syslog")) {
            final List<String> quoted = new ArrayList<>();
            synchronized (syslog) {
                for (String line : syslog) {
                    quoted.add(quote(line));
                }
            }
            list(exchange, quoted);
        } else {
            respond(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void register(HttpExchange exchange) throws IOException {
        final String registration = body(exchange);
        final long id = nextNodeId.getAndIncrement();
        final byte[] secret = new byte[12];
        new SecureRandom().nextBytes(secret);
        final Node node = new Node(id, hex(secret), registration.isEmpty() ? "null" : registration);
        nodes.put(id, node);
        System.out.println("registered node " + id);
        respond(exchange, 201, "application/json",
                ("{\"nodeId\":" + id + ",\"password\":\"" + node.password + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 404 for an unknown node, 401 for wrong credentials; else REGISTERED without rules for the
     * node, ASSIGNED when the agent's rules MD5 matches them and REFRESH_REQUIRED when not.
     */
    private void status(HttpExchange exchange, long id) throws Exception {
        final String report = body(exchange);
        final Node node = nodes.get(id);
        if (node == null) {
            respond(exchange, 404, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (!authorized(exchange, node)) {
            respond(exchange, 401, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        node.lastStatusReport = report.isEmpty() ? "null" : report;
        final File rules = rulesFile(id);
        final String status;
        if (rules == null) {
            status = "REGISTERED";
        } else {
            final Matcher md5 = RULES_MD5.matcher(report);
            final String current = hex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(rules.toPath())));
            status = md5.find() && md5.group(1).equalsIgnoreCase(current) ? "ASSIGNED" : "REFRESH_REQUIRED";
        }
        respond(exchange, 200, "application/json",
                ("{\"status\":\"" + status + "\",\"apiVersions\":[1,2],\"eventsBatchSize\":100,\"triggerApiDiscovery\":" + triggerApiDiscovery + "}")
                        .getBytes(StandardCharsets.UTF_8));
    }

    private void rules(HttpExchange exchange, long id) throws IOException {
        final Node node = nodes.get(id);
        if (node == null || !authorized(exchange, node)) {
            respond(exchange, node == null ? 404 : 401, "text/plain", new byte[0]);
            return;
        }
        final File rules = rulesFile(id);
        if (rules == null) {
            respond(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        respond(exchange, 200, "application/octet-stream", Files.readAllBytes(rules.toPath()));
    }

    /**
     * Newline-delimited pairs of action line and document; every document is kept and answered
     * with status 201 in its index.
     */
    private void bulk(HttpExchange exchange) throws IOException {
        final String[] lines = body(exchange).split("\n");
        final StringBuilder items = new StringBuilder();
        for (int i = 0; i + 1 < lines.length; i += 2) {
            final Matcher index = INDEX.matcher(lines[i]);
            final String indexName = index.find() ? index.group(1) : "";
            if (indexName.equals("api_discovery")) {
                keep(discoveries, lines[i + 1]);
            } else {
                keep(events, lines[i + 1]);
            }
            items.append(items.length() == 0 ? "" : ",")
                    .append("{\"index\":{\"_index\":\"").append(indexName).append("\",\"status\":201,\"result\":\"created\"}}");
        }
        respond(exchange, 200, "application/json",
                ("{\"took\":1,\"errors\":false,\"items\":[" + items + "]}").getBytes(StandardCharsets.UTF_8));
    }

    private File rulesFile(long id) {
        File rules = new File(rulesFolder, id + ".armr");
        if (!rules.isFile()) {
            rules = new File(rulesFolder, "rules.armr");
        }
        return rules.isFile() ? rules : null;
    }

    /**
     * Basic authentication with node id and password, in Authorization (console) or X-WTK-Auth
     * (portal).
     */
    private static boolean authorized(HttpExchange exchange, Node node) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null) {
            auth = exchange.getRequestHeaders().getFirst("X-WTK-Auth");
        }
        if (auth == null || !auth.startsWith("Basic ")) {
            return false;
        }
        final String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        return pair.equals(node.id + ":" + node.password);
    }

    private static String body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static void keep(List<String> list, String json) {
        synchronized (list) {
            list.add(json);
        }
    }

    private static void list(HttpExchange exchange, List<String> items) throws IOException {
        final String json;
        synchronized (items) {
            json = "[" + String.join(",", items) + "]";
        }
        respond(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void respond(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /**
     * Keeps every syslog line: UDP datagrams on the port, and TCP lines on the port above.
     */
    private void startSyslog(int port) throws IOException {
        final DatagramSocket udp = new DatagramSocket(port);
        final ServerSocket tcp = new ServerSocket(port + 1);
        daemon(() -> {
            final byte[] buffer = new byte[65535];
            while (true) {
                final DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                keep(syslog, new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).trim());
            }
        });
        daemon(() -> {
            while (true) {
                final Socket client = tcp.accept();
                daemon(() -> {
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            keep(syslog, line);
                        }
                    }
                });
            }
        });
    }

    interface IoTask {
        void run() throws IOException;
    }

    private static void daemon(IoTask task) {
        final Thread thread = new Thread(() -> {
            try {
                task.run();
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private static String quote(String text) {
        final StringBuilder json = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                json.append('\\').append(c);
            } else if (c < 0x20) {
                json.append(String.format("\\u%04x", (int) c));
            } else {
                json.append(c);
            }
        }
        return json.append('"').toString();
    }

    private static String hex(byte[] bytes) {
        final StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
