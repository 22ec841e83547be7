package security.apps;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * A protected web application on Jetty, on the port given as argument, with careless servlets:
 * /echo (and /item) pastes the parameters "name" and "id", the header X-Client and the cookies into
 * its HTML page, which has a script of its own; /raw writes "name" into its page as bytes; /form
 * shows a form that /transfer takes by POST; /upload reads a multipart POST; /build puts "name" and
 * the missing parameter "missing" (null) together with StringBuilder and StringBuffer, and copies
 * out a builder and a buffer of "name" grown by setLength. Prints "started" when it serves.
 */
public class WebApp {
    public static void main(String[] args) throws Exception {
        Server server = new Server(Integer.parseInt(args[0]));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addServlet(Echo.class, "/echo");
        context.addServlet(Form.class, "/form");
        context.addServlet(Transfer.class, "/transfer");
        context.addServlet(Echo.class, "/item");
        context.addServlet(Raw.class, "/raw");
        context.addServlet(Upload.class, "/upload");
        context.addServlet(Build.class, "/build");
        server.setHandler(context);
        server.start();
        System.out.println("started");
        System.out.flush();
        server.join();
    }

    /** Pastes the request's parameters, a header and the cookies into an HTML page as they came. */
    public static class Echo extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            response.setContentType("text/html");
            PrintWriter out = response.getWriter();
            StringBuilder cookies = new StringBuilder();
            if (request.getCookies() != null) {
                for (Cookie cookie : request.getCookies()) {
                    cookies.append(cookie.getName()).append('=').append(cookie.getValue()).append(' ');
                }
            }
            out.print("<html><head><script>var page = 1;</script></head><body><p>Hello " + request.getParameter("name") + "</p><p>Item " + request.getParameter("id")
                + "</p><p>Client " + request.getHeader("X-Client") + "</p><p>Cookies " + cookies + "</p></body></html>");
        }
    }

    /** Pastes the parameter "name" into an HTML page written as bytes. */
    public static class Raw extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            response.setContentType("text/html");
            response.getOutputStream().write(("<html><body>Hello " + request.getParameter("name") + "</body></html>").getBytes("ISO-8859-1"));
        }
    }

    /** Reads a multipart upload line by line, as older upload parsers do, and tells its size. */
    public static class Upload extends HttpServlet {
        @Override
        protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
            ServletInputStream in = request.getInputStream();
            byte[] line = new byte[1024];
            int size = 0;
            for (int n; (n = in.readLine(line, 0, line.length)) != -1; ) {
                size += n;
            }
            response.setContentType("text/plain");
            response.getWriter().print("uploaded " + size);
        }
    }

    /**
     * A form that posts to /transfer; with the parameter "sized" the page sets its own Content-Length, with "split" a
     * script written in two pieces, the first ending in the '<' of its close tag, comes before it.
     */
    public static class Form extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            request.getSession(true);
            String page = "<html><body><form method=\"POST\" action=\"/transfer\"><input name=\"amount\"/></form></body></html>";
            response.setContentType("text/html");
            if (request.getParameter("sized") != null) {
                response.setContentLength(page.length());
            }
            if (request.getParameter("split") != null) {
                response.getWriter().print("<script>var page = 1;<");
                response.getWriter().print("/script>");
            }
            response.getWriter().print(page);
        }
    }

    /** Appends builders to builders and buffers, and a null String, builder and buffer onto request data. */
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
            buffer.append(other.append((StringBuffer) null)).insert(0, (StringBuffer) null);
            StringBuilder grownBuilder = new StringBuilder().append(name);
            grownBuilder.setLength(100);
            grownBuilder.getChars(0, 100, new char[100], 0);
            StringBuffer grownBuffer = new StringBuffer().append(name);
            grownBuffer.setLength(100);
            grownBuffer.getChars(0, 100, new char[100], 0);
            response.setContentType("text/plain");
            response.getWriter().print(buffer);
        }
    }

    /** Takes the form's POST. */
    public static class Transfer extends HttpServlet {
        @Override
        protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
            response.setContentType("text/html");
            response.getWriter().print("<html><body>transferred " + request.getParameter("amount") + "</body></html>");
        }
    }
}
