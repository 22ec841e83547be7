package security.apps;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * A protected web application with a careless servlet: it pastes the request parameter "name" into
 * a query. The main method starts it on a free port, asks it once for each argument (a name) and
 * prints each answer: "done N" when the query ran, or the class and message of what stopped it.
 * Argument 0 is the JDBC URL.
 */
public class SqlApp extends HttpServlet {
    private static String url;

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String answer = Attempt.outcome("done", () -> {
            try (Connection connection = DriverManager.getConnection(url, "postgres", "");
                 ResultSet rows = connection.createStatement().executeQuery("SELECT count(*) FROM pg_roles WHERE rolname = '" + request.getParameter("name") + "'")) {
                rows.next();
                return rows.getInt(1);
            }
        });
        response.setContentType("text/plain");
        response.getWriter().print(answer);
    }

    public static void main(String[] args) throws Exception {
        url = args[0];
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("localhost");
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new SqlApp()), "/users");
        server.setHandler(context);
        server.start();
        try {
            for (int i = 1; i < args.length; i++) {
                URL query = new URL("http://localhost:" + connector.getLocalPort() + "/users?name=" + URLEncoder.encode(args[i], "UTF-8"));
                HttpURLConnection http = (HttpURLConnection) query.openConnection();
                InputStream in = http.getResponseCode() < 400 ? http.getInputStream() : http.getErrorStream();
                byte[] body = new byte[4096];
                int n = 0;
                for (int r; in != null && (r = in.read(body, n, body.length - n)) > 0; n += r) {
                }
                System.out.println(http.getResponseCode() + " " + new String(body, 0, n, StandardCharsets.UTF_8));
            }
        } finally {
            System.out.flush();
            System.exit(0);
        }
    }
}
