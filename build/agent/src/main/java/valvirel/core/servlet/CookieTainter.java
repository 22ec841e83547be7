package valvirel.core.servlet;

import sylara.unsafe.Inaccessible;

import valvirel.core.access.CookieAccess;
import valvirel.core.tainting.TaintBackend;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.Tainter;

/**
 * Cookie tainter.
 * 
 */
@Inaccessible
public class CookieTainter extends Tainter {
	
	/**
	 * Constructs a new instance of this class.
	 */
	public CookieTainter() {
		super(TaintSource.HTTP_COOKIE);
	}
	
	/**
	 * Taints the passed <code>cookies</code>.
	 * @param cookies, an array of cookies.
	 */
	public void taintCookies(Object[] cookies) {
		int length;
		if (cookies != null && (length = cookies.length) > 0 && TaintBackend.isTaintSourceEnabled(taintSource)) {
			TaintData taintData = null;
			for (int i = 0; i < length; i++) {
				Object cookie = cookies[i];
				if (cookie != null) {
					taintData = taintData == null ? taintDataForString() : taintData.copy();
					cookies[i] = taintCookie(cookie, taintData);
				}
			}
		}
	}
	
	/**
	 * Taints a <code>cookie</code> using the specified <code>taintData</code>.
	 * @param cookie, a cookie.
	 * @param taintData, taint.
	 * @return a tainted cookie.
	 */
	public Object taintCookie(Object cookie, TaintData taintData) {
		CookieAccess access = CookieAccess.get();
		
		String originalName = access.getName(cookie);
		String originalValue = access.getValue(cookie);
		
		
		final Object newCookie = access.newCookie(cookie, newTaintedString(originalName, taintData), newTaintedString(originalValue, taintData.copy()));			
		final String originalDomain = access.getDomain(cookie);
		if (originalDomain != null) {
			access.setDomain(newCookie, newTaintedString(originalDomain, taintData.copy()));
		}
		final String originalPath = access.getPath(cookie);
		if (originalPath!= null) {
			access.setPath(newCookie, newTaintedString(originalPath, taintData.copy()));
		}			
		final String originalComment = access.getComment(cookie);
		if (originalComment != null) {
			access.setComment(newCookie, newTaintedString(originalComment, taintData.copy()));
		}
		return newCookie;
	}
	
	/**
	 * Creates a tainted string from the passed <code>constant</code> using the passed <code>taintData</code>.
	 * @param constant, String constant.
	 * @param taintData, a taint.
	 * @return, a tainted string.
	 */
	public String newTaintedString(String constant, TaintData taintData) {
		return TaintBackend.newTaintedString(constant, taintData);
	}
}
