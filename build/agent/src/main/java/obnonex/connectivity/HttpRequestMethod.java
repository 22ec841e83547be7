package obnonex.connectivity;

/**
 * HTTP methods the transports send; the constant name is the method name on the wire.
 */
public enum HttpRequestMethod {
    GET,
    HEAD,
    POST,
    PUT
}
