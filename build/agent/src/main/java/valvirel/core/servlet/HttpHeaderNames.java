/*
 * Header names used within the servlet package: an agent request-URL name that also serves as an
 * event state key, client IP forwarding headers, and X-Requested-With.
 */
package valvirel.core.servlet;

public class HttpHeaderNames {
  static final String X_OCEANIC_REQUEST_URL = "X-Oceanic-Request-URL";

  static final String CF_CONNECTING_IP = "CF-Connecting-IP"; // Cloudflare
  static final String CF_CONNECTING_IPV6 = "CF-Connecting-IPV6"; // Cloudflare

  static final String X_FORWARDED_FOR = "X-Forwarded-For";
  static final String X_REAL_IP = "X-Real-IP";

  static final String X_REQUESTED_WITH = "X-Requested-With";
}
