package valvirel.core.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * HTTP request helpers that work on raw request data, without the servlet API.
 */
public final class HttpUtils {
	private static final String MULTIPART = "multipart/";

	private HttpUtils() {
		throw new AgentInstantiationError();
	}

	/**
	 * @return true for a POST request whose content type is multipart/..., ignoring case
	 */
	public static boolean isMultipartContent(String method, String contentType) {
		return "POST".equalsIgnoreCase(method) && contentType != null
				&& contentType.toLowerCase().startsWith(MULTIPART);
	}

	/**
	 * Splits a query string into its parameters, in the order they first appear. Pairs are
	 * separated by '&amp;'; a parameter without '=' is a flag and gets the value "". Names and
	 * values are kept as they are in the query, without URL decoding.
	 *
	 * @return the values of each parameter name, or null for a null or empty query string
	 */
	public static Map<String, List<String>> getParameters(String queryString) {
		if (queryString == null || queryString.length() == 0) {
			return null;
		}
		Map<String, List<String>> parameters = new LinkedHashMap<String, List<String>>();
		int start = 0;
		while (start <= queryString.length()) {
			int end = queryString.indexOf('&', start);
			if (end < 0) {
				end = queryString.length();
			}
			if (end > start) {
				String pair = queryString.substring(start, end);
				int equals = pair.indexOf('=');
				String name = equals < 0 ? pair : pair.substring(0, equals);
				String value = equals < 0 ? "" : pair.substring(equals + 1);
				List<String> values = parameters.get(name);
				if (values == null) {
					values = new ArrayList<String>(1);
					parameters.put(name, values);
				}
				values.add(value);
			}
			start = end + 1;
		}
		return parameters;
	}
}
