package obnonex.connectivity;

import obnonex.Messages;
import obnonex.safezone.Configuration;

/**
 * A server the agent talks to, with its host, port and scheme taken from the settings when asked
 * for, so later setting changes are seen. The portal's cloud API may be moved to another host
 * name with {@link #setDifferentHost(String)}.
 */
public final class HttpDestinationImpl {

    public static final HttpDestinationImpl CONTROLLER = new HttpDestinationImpl(Messages.LABEL_CONTROLLER,
            "ControllerHost", "ControllerPort", "ControllerSecure", null, false);
    public static final HttpDestinationImpl ELASTICSEARCH = new HttpDestinationImpl(Messages.LABEL_ELASTICSEARCH,
            "ElasticsearchHost", "ElasticsearchPort", "ElasticsearchSecure", null, false);
    /**
     * The portal shares the controller settings; without ControllerHost it is the public cloud
     * API over HTTPS.
     */
    public static final HttpDestinationImpl CLOUD_API = new HttpDestinationImpl(Messages.LABEL_WEB_PORTAL,
            "ControllerHost", "ControllerPort", "ControllerSecure", "api.northwind.example", true);

    private static final int DEFAULT_ELASTICSEARCH_PORT = 9200;

    private final String label;
    private final String hostProperty;
    private final String portProperty;
    private final String secureProperty;
    private final String defaultHost;
    private final boolean secureByDefault;
    private volatile String differentHost;

    private HttpDestinationImpl(String label, String hostProperty, String portProperty, String secureProperty,
                                String defaultHost, boolean secureByDefault) {
        this.label = label;
        this.hostProperty = hostProperty;
        this.portProperty = portProperty;
        this.secureProperty = secureProperty;
        this.defaultHost = defaultHost;
        this.secureByDefault = secureByDefault;
    }

    public String getLabel() {
        return label;
    }

    /**
     * The host set by setDifferentHost, else the configured one, else the default (null for the
     * console and Elasticsearch).
     */
    public String getHost() {
        if (differentHost != null) {
            return differentHost;
        }
        final String host = Configuration.OBNONEX_PROPERTIES.getObnonexProperty(hostProperty);
        return host == null || host.trim().length() == 0 ? defaultHost : host.trim();
    }

    public void setDifferentHost(String host) {
        this.differentHost = host;
    }

    public boolean isConfigured() {
        return getHost() != null;
    }

    public boolean isSecure() {
        return secureByDefault
                ? Configuration.OBNONEX_PROPERTIES.getObnonexBooleanOrTrue(secureProperty)
                : Configuration.OBNONEX_PROPERTIES.getObnonexBooleanOrFalse(secureProperty);
    }

    /**
     * The configured port, else 9200 for Elasticsearch and the scheme's port for the others.
     */
    public int getPort() {
        final String port = Configuration.OBNONEX_PROPERTIES.getObnonexProperty(portProperty);
        if (port != null && port.trim().length() > 0) {
            try {
                return Integer.parseInt(port.trim());
            } catch (NumberFormatException notANumber) {
                throw new NumberFormatException("Invalid \"" + portProperty + "\"=" + port);
            }
        }
        if (this == ELASTICSEARCH) {
            return DEFAULT_ELASTICSEARCH_PORT;
        }
        return isSecure() ? 443 : 80;
    }
}
