package security.apps;

import java.io.IOException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.security.Credential;

/**
 * A protected web application on Jetty for the response jobs: it sets a header or a cookie from a
 * parameter, redirects to a parameter, logs in keeping or renewing the session, and serves a plain
 * page. Users log in with HTTP basic authentication (alice, password secret); like many
 * applications it does not renew the session on login itself. Argument: the port. Prints
 * "started" when it serves.
 */
public class HeadersApp {
    public static void main(String[] args) throws Exception {
        Server server = new Server(Integer.parseInt(args[0]));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS | ServletContextHandler.SECURITY);
        UserStore users = new UserStore();
        users.addUser("alice", Credential.getCredential("secret"), new String[] {"user"});
        HashLoginService login = new HashLoginService("app");
        login.setUserStore(users);
        ConstraintSecurityHandler security = (ConstraintSecurityHandler) context.getSecurityHandler();
        security.setLoginService(login);
        security.setAuthenticator(new BasicAuthenticator());
        security.setSessionRenewedOnAuthentication(false);
        context.addServlet(new ServletHolder(new Page()), "/page");
        context.addServlet(new ServletHolder(new Header()), "/header");
        context.addServlet(new ServletHolder(new SetCookie()), "/cookie");
        context.addServlet(new ServletHolder(new Redirect()), "/redirect");
        context.addServlet(new ServletHolder(new Login()), "/login");
        server.setHandler(context);
        server.start();
        System.out.println("started");
        System.out.flush();
        server.join();
    }

    static void write(HttpServletResponse response, String text) throws IOException {
        response.setContentType("text/plain");
        response.getWriter().print(text);
    }

    /** A plain page. */
    static class Page extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            write(response, "page");
        }
    }

    /** Sets the header X-Name to the parameter v. */
    static class Header extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            response.setHeader("X-Name", request.getParameter("v"));
            write(response, "header");
        }
    }

    /** Sets the cookie name to the parameter v. */
    static class SetCookie extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            response.addCookie(new Cookie("name", request.getParameter("v")));
            write(response, "cookie");
        }
    }

    /** Redirects to the parameter to. */
    static class Redirect extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            response.sendRedirect(request.getParameter("to"));
        }
    }

    /** Greets the user (or a guest) in the session; with renew=true in a new session, else in the session the request came with. */
    static class Login extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            HttpSession session = request.getSession(true);
            if ("true".equals(request.getParameter("renew"))) {
                session.invalidate();
                session = request.getSession(true);
            }
            session.setAttribute("user", request.getUserPrincipal() == null ? "guest" : request.getUserPrincipal().getName());
            write(response, "welcome " + session.getAttribute("user"));
        }
    }
}
