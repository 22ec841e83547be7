package security.apps;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * A protected web application on Jetty, on the port given as argument: /build puts the parameter
 * "name" and the missing parameter "missing" (null) together with StringBuilder and StringBuffer,
 * as ordinary pages do. Prints "started" when it serves.
 */
public class BuilderApp {
    public static void main(String[] args) throws Exception {
        Server server = new Server(Integer.parseInt(args[0]));
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(Build.class, "/build");
        server.setHandler(context);
        server.start();
        System.out.println("started");
        System.out.flush();
        server.join();
    }

    /** Appends builders to builders and buffers, and a null String onto request data. */
    public static class Build extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String name = request.getParameter("name");
            String missing = request.getParameter("missing");
            StringBuilder other = new StringBuilder("Hello ").append(name);
            StringBuilder builder = new StringBuilder().append(name).append(other).append(missing);
            builder.insert(0, missing);
            StringBuffer buffer = new StringBuffer().append(name).append(builder).append(missing);
            buffer.insert(0, missing);
            response.setContentType("text/plain");
            response.getWriter().print(buffer);
        }
    }
}
