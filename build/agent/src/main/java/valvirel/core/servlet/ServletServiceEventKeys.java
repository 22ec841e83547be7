package valvirel.core.servlet;

/**
 * The keys under which a servlet service event holds the state of the request it serves.
 */
final class ServletServiceEventKeys {
  static final String HTTP_REQUEST_URI = "X-Oceanic-Request-URI";
  static final String HTTP_CURRENT_REQUEST_URI = "X-Oceanic-Current-Request-URI";
  static final String HTTP_REQUEST_METHOD = "X-Oceanic-Request-Method";
  static final String REQUEST_HTTP_SESSION_ID = "X-Oceanic-Session-Id";
  static final String REQUEST_REMOTE_IP_ADDRESS = "X-Oceanic-Remote-Address";
  static final String REQUEST_REMOTE_USER = "X-Oceanic-Remote-User";
  static final String SERVLET_RESPONSE = "X-Oceanic-Servlet-Response";
  static final String REQUEST_LOCAL_IP_ADDRESS = "X-Oceanic-Local-Address";
  static final String REQUEST_LOCAL_PORT = "X-Oceanic-Local-Port";
  static final String LOCAL_NAME = "X-Oceanic-Local-Name";
  static final String REQUEST_SERVER_NAME = "X-Oceanic-Server-Name";
  static final String IS_HTTP_REQUEST = "X-Oceanic-Is-Http-Request";
  static final String REQUEST_HTTP_COOKIES_CSV = "X-Oceanic-Cookies";
  static final String SERVLET_REQUEST_TAINT_DESCRIPTION = "X-Oceanic-Taint-Description";
  static final String CSRF_ORIGIN_VALIDATION_FAILED = "X-Oceanic-CSRF-Origin-Failed";
  static final String INJECTED_HTTP_RESPONSE_HEADERS = "X-Oceanic-Injected-Headers";

  private ServletServiceEventKeys() {
  }
}
