/*
 * Rewrites markup held in a DataWrapper so it carries a CSRF token, either as a query parameter
 * added to a URL span or as a hidden form input inserted at the wrapper's current offset. The GET
 * and POST token values are fixed at construction, and the parameter name is read once from the
 * backend. The isInjectable checks resolve a target against the request URL and allow injection
 * only for an HTTP or HTTPS target on the request's host whose path is not whitelisted and whose
 * method the backend protects. The inject methods do not run these checks themselves.
 */
package valvirel.core.jaf.csrf;

import sylara.unsafe.Inaccessible;

import java.net.MalformedURLException;
import java.net.URL;

import valvirel.core.config.VMLog;
import valvirel.core.lexer.DataWrapper;

/**
 * Injects a generated CSRF token into target destinations while applying the Same Origin Policy by comparing
 * requested target destinations with the current requested resource.
 *
 */
@Inaccessible
public class CSRFInjector {

	/**
	 * Built per instance because it embeds the configured token name, so it ends just inside the
	 * value attribute's opening quote.
	 */
	private final String INJECTED_HTML_CSRF_TOKEN_PRE;

	private static final String INJECTED_HTML_CSRF_TOKEN_POST = "\" />";

	private final CsrfStpBackend csrfStpBackend;
	
	private final String csrfTokenName;
	private final String csrfTokenValueGet;
	private final String csrfTokenValuePost;
	
	/**
	 * The URL of the current request, used to resolve relative target destinations
	 * and compare their host with it.
	 */
	private final URL requestURL;
	
	/**
	 * The backend must be non-null, since its token name is read immediately.
	 */
	public CSRFInjector(CsrfStpBackend backend, String csrfTokenValueGet, String csrfTokenValuePost, String requestURL){
		this.csrfStpBackend = backend;
		this.csrfTokenName = backend.getRequestCSRFTokenName();
		this.csrfTokenValueGet = csrfTokenValueGet;
		this.csrfTokenValuePost = csrfTokenValuePost;
		this.INJECTED_HTML_CSRF_TOKEN_PRE = "\n<input type=\"hidden\" name=\"" + this.csrfTokenName + "\" value=\"";
		
		// A null or malformed request URL leaves requestURL null, which makes both isInjectable
		// checks return false.
		URL createdURL = null;
		if(requestURL != null){
			try {
				createdURL = new URL(requestURL);
			} catch (MalformedURLException e) {
				VMLog.__assert(false, e);
			}
		}
		this.requestURL = createdURL;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	//***Processing handlers
	//////////////////////////////////////////////////////////////////////////////////////////////
	public void injectCSRFTokenForGet(DataWrapper data, int urlStart, int urlEnd){
		// Replaces the urlEnd - urlStart characters starting at urlStart with the rewritten URL;
		// offset is set first because replace takes only a length, then moved past the new text so
		// scanning resumes after it.
		String newUrl = injectCSRFTokenIntoUrl(data.toString(urlStart, urlEnd));
		data.offset = urlStart;
		data.replace(urlEnd - urlStart, newUrl);
		data.offset = urlStart + newUrl.length();
	}
	
	/**
	 * With name _X-CSRF-TOKEN and token abc, "/a#f" becomes "/a?_X-CSRF-TOKEN=abc#f" and "/a?x=1"
	 * becomes "/a?_X-CSRF-TOKEN=abc&x=1"; a null URL or empty GET token returns the input
	 * unchanged.
	 */
	public String injectCSRFTokenIntoUrl(String url){ 
		String token = this.csrfTokenValueGet;
		if(url == null || token == null || token.length() == 0){
			return url;
		}
		
		StringBuilder tokenParameterValuePair = getCSRFTokenParameterValuePair(token);
		int injectIndex = getUrlInjectIndex(url);

		//Inject right after an existing '?', otherwise start a new query string
		if(injectIndex != 0 && url.charAt(injectIndex - 1) == '?'){
			//Token already present at the start of the query string
			if(url.startsWith(tokenParameterValuePair.toString(), injectIndex)){
				// The token already leads the query, so inserting it again would duplicate the
				// parameter.
				return url;
			}
			// Separates the token from the parameters that follow; for "/a?" this leaves a
			// trailing '&'.
			tokenParameterValuePair.append('&');
		}else{
			// No '?' exists in the URL here, so a new query string is started; the injectIndex !=
			// 0 test above only keeps charAt from reading index -1 when the URL is empty or starts
			// with '#'.
			tokenParameterValuePair.insert(0,'?');
		}

		StringBuilder urlInjected = new StringBuilder(url);
		urlInjected.insert(injectIndex, tokenParameterValuePair);
		return urlInjected.toString();
	}
	
	/**
	 * Returns the index just past the first '?', else the index of the first '#', else the length;
	 * e.g. "/p#top" gives 2.
	 */
	private int getUrlInjectIndex(String url){
		int injectIndex = url.indexOf('?');
		if (injectIndex != -1) {
			return injectIndex + 1;
		}
		//Without a query string, inject before the fragment if there is one.
		injectIndex = url.indexOf('#');
		if (injectIndex == -1) {
			injectIndex = url.length();
		}
		return injectIndex;
	}

	/**
	 * The method name is matched case-insensitively; anything other than GET or POST yields a null
	 * token and nothing is inserted.
	 */
	public void injectCSRFTokenAsHiddenInput(DataWrapper data, String httpMethod){
		CSRFHttpMethod csrfHttpMethod = CSRFHttpMethod.resolve(httpMethod);
		String token =  getCSRFTokenValue(csrfHttpMethod);
		if(token == null || token.length() == 0){
			return;
		}
		String htmlCode = getHTMLCodeForFormField(token);
		data.insert(htmlCode);
		data.moveOffset(htmlCode.length());
	}
	
	private String getCSRFTokenValue(CSRFHttpMethod csrfHttpMethod) {
		switch (csrfHttpMethod) {
		case GET : return this.csrfTokenValueGet;
		case POST: return this.csrfTokenValuePost;
		default: return null;
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	//***Same origin policy handler and validators
	//////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Applies same origin policy to avoid CSRF-token leakage.
	 */
	public boolean isInjectableAttributeURL(CSRFHttpMethod method, String relativeURL) {
		// Blank targets are rejected here but not in isInjectableFormUrl, where an empty action
		// resolves to the request URL itself and so passes the host test.
		return requestURL != null && relativeURL != null && !isWhitespace(relativeURL) && isInjectableUrl(method, relativeURL);
	}

	/**
	 * Allowed : same principal as {@link #isInjectableAttributeURL}
	 */
	public boolean isInjectableFormUrl(CSRFHttpMethod method, String relativeURL) {
		return requestURL != null && relativeURL != null && isInjectableUrl(method, relativeURL);
	}

	private boolean isInjectableUrl(CSRFHttpMethod method, String relativeURL){
		URL url = getAbsoluteURL(relativeURL);
		if (url == null) {
			return false;
		}
		return csrfStpBackend.isSchemeSupported(url.getProtocol()) &&
				url.getHost().equals(requestURL.getHost()) &&
				!csrfStpBackend.isURIWhitelisted(url.getPath()) &&
				csrfStpBackend.isRuleEnforcingProtectionForMethod(method.name());
	}

	/**
	 * Resolves relative forms such as "../y" or "?q=1" against the request URL; null means the
	 * target cannot be parsed.
	 */
	private URL getAbsoluteURL(String relativeURL) {
		try {
			return new URL(this.requestURL, relativeURL);
		} catch (MalformedURLException e) {
			return null;
		}
	}

	private boolean isWhitespace(String value){
		return value.trim().length() == 0; 
	}

	/**
	 * Capacity is exact: name, '=', then value.
	 */
	StringBuilder getCSRFTokenParameterValuePair(String csrfTokenValue){
		StringBuilder sb = new StringBuilder(this.csrfTokenName.length() + 1 + csrfTokenValue.length());
		sb.append(this.csrfTokenName).append('=').append(csrfTokenValue);
		return sb;
	}
	
	/**
	 * Yields a newline followed by <input type="hidden" name="NAME" value="TOKEN" />.
	 */
	String getHTMLCodeForFormField(String csrfToken) {
		return new StringBuilder(150)
				.append(INJECTED_HTML_CSRF_TOKEN_PRE)
				.append(csrfToken)
				.append(INJECTED_HTML_CSRF_TOKEN_POST).toString(); 
	}

}
