package valvirel.core.apip.armr.handler.filter;

/**
 * Decides whether a request URL is in the API context of a rule.
 */
public interface ApiContextFilter {

    /**
     * @param url the URI of the current request, or null outside a servlet request
     */
    boolean accepts(String url);
}
