package valvirel.core.jaf.csrf;

import sylara.unsafe.Inaccessible;

/**
 * Encapsulate in one location supported HTTP methods and their attribute token keys
 *
 */
@Inaccessible
public enum CSRFHttpMethod {

	GET("_OBNONEX_GET_CSRF_TOKEN"),

	POST("_OBNONEX_POST_CSRF_TOKEN"),

	/**
	 * Used when the HTTP method is not supported.
	 */
	UNIDENTIFIED("");

	/**
	 * Only the supported methods have keys here; UNIDENTIFIED is left out.
	 */
	public static final String[] TOKEN_KEYS = {GET.tokenKey(), POST.tokenKey()};
	
	private String tokenKey;
	
	private CSRFHttpMethod(String attribute){
		this.tokenKey = attribute;
	}
	
	public String tokenKey(){
		return this.tokenKey;
	}

	/**
	 * Matches the enum name ignoring case, so "get" resolves to GET; null or any other method
	 * resolves to UNIDENTIFIED.
	 */
	public static CSRFHttpMethod resolve(String method) {
		if(method != null){
			if (GET.name().equalsIgnoreCase(method)) {
				return GET;
			} else if (POST.name().equalsIgnoreCase(method)) {
				return POST;
			}
		}
		return UNIDENTIFIED;
	}
	
	public boolean isSupported(){
		return this != UNIDENTIFIED;
	}
	
	public static boolean isSupported(String method){
		return resolve(method) != UNIDENTIFIED;
	}
}
