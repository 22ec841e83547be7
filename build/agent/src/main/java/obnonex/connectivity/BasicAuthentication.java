package obnonex.connectivity;

import java.nio.charset.Charset;
import java.util.Base64;

/**
 * A user name and password sent as HTTP basic authentication.
 */
public class BasicAuthentication {

    /**
     * Placeholder for requests sent before the agent has credentials; transports send no
     * authentication header for it.
     */
    public static final BasicAuthentication AGENT_NOT_REGISTERED = new BasicAuthentication(null, null);

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final String username;
    private final String password;

    public BasicAuthentication(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * Gives "Basic " and the Base64 of "username:password", or null without a user name.
     */
    public String basicAuthFormat() {
        if (username == null) {
            return null;
        }
        final String pair = username + ':' + (password == null ? "" : password);
        return "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(UTF_8));
    }
}
