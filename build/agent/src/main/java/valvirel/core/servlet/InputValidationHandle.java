/*
 * Filters request cookies and query-string parameters through the HTTP rule backend, keeping only
 * entries the backend accepts. When anything throws, each method reports to the servlet self-test
 * if it is enabled and returns its input unchanged.
 */
package valvirel.core.servlet;

import sylara.unsafe.Inaccessible;

import java.util.List;
import java.util.Map;

import valvirel.core.access.CookieAccess;
import valvirel.core.armr.http.HttpRuleBackend;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.ArraysUtils;
import valvirel.core.utils.HttpUtils;

@Inaccessible
final class InputValidationHandle {

  private InputValidationHandle() {}

  static Object[] getValidatedCookies(Object[] cookies) {
    try {
      // Kept cookies are written from index 0 of this same-length array, so it cannot overflow,
      // and the prefix up to totalValidCookies is the result.
      Object[] validatedCookies = ArraysUtils.copyOf(cookies, cookies.length);

      int totalValidCookies = 0;

      for ( Object cookie : cookies ) {
        // Null entries are skipped and so are dropped from the result.
        if ( cookie == null ) continue;

        final String name = CookieAccess.get().getName(cookie);
        final String value = CookieAccess.get().getValue(cookie);
        final String sanitizedValue = HttpRuleBackend.validateRequestCookie(name, value);

        // The sanitized value only decides keep or drop; a kept cookie is returned with its value
        // as it was.
        if ( sanitizedValue != null ) {
          validatedCookies[totalValidCookies++] = cookie;
        }
      }

      // When nothing was dropped, the caller's own array is returned. Otherwise it is trimmed:
      // three cookies with the middle one rejected give an array of the first and third.
      if ( cookies.length == totalValidCookies ) {
        return cookies;
      } else {
        return ArraysUtils.copyOf(validatedCookies, totalValidCookies);
      }
    }
    catch (Throwable t) {
      if ( BuiltInSelfTest.SERVLET.isEnabled() ) {
        BuiltInSelfTest.SERVLET.fail(t);
      }
    }
    // A null cookies array throws at cookies.length and is returned here as null.
    return cookies;
  }

  static String getValidatedQueryString(String queryString) {
    try {
      // queryString may be composed of:
      // 1) key=value pairs separated by the '&' character
      // 2) flags, which have no equal sign and no value

      Map<String, List<String>> parameters = HttpUtils.getParameters(queryString);

      if ( parameters == null ) return queryString;

      StringBuilder sb = new StringBuilder();

      for ( Map.Entry<String, List<String>> entry : parameters.entrySet() ) {
        List<String> values = entry.getValue();
        String paramName = entry.getKey();

        for ( String value : values ) {
          // The validated value replaces the original in the rebuilt string, and a null result
          // drops that name and value pair.
          value = HttpRuleBackend.validateParameter(paramName, value);

          if ( value != null ) {
            sb.append(paramName);
            sb.append("=");
            sb.append(value);
            // Each kept pair is followed by '&', so a non-empty result ends with one; pairs follow
            // the map's iteration order.
            sb.append("&");
          }
        }
      }

      return sb.toString();
    }
    catch (Throwable t) {
      if ( BuiltInSelfTest.SERVLET.isEnabled() ) {
        BuiltInSelfTest.SERVLET.fail(t);
      }
    }
    return queryString;
  }
}
