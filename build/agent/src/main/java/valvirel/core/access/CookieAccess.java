/*
 * Reads and writes javax.servlet.http.Cookie fields through MegamorphicMethod handles and builds
 * new cookies by reflection. newCookie loads the Cookie class from the loader of an existing
 * cookie and caches its (String, String) constructor, replacing the cache when a cookie of a
 * different Cookie class arrives. getCookieValue searches a cookie array by name through the
 * installed instance.
 */
package valvirel.core.access;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.MegamorphicMethod;
import valvirel.core.utils.UnsafeUtils;

/** 
 * <pre>
 *  javax.servlet.http.Cookie
 * </pre>
 */ 
public class CookieAccess extends Access {    
    private static CookieAccess access;

    public static void install(CookieAccess impl) {
        checkInstall(access, impl);
        access = impl;
    }

    public static CookieAccess get() {
        return access;
    }
    
    final MegamorphicMethod getName = new MegamorphicMethod(        
        "javax/servlet/http/Cookie.getName()Ljava/lang/String;");
    final MegamorphicMethod getValue = new MegamorphicMethod(        
        "javax/servlet/http/Cookie.getValue()Ljava/lang/String;");
    final MegamorphicMethod getDomain = new MegamorphicMethod(        
        "javax/servlet/http/Cookie.getDomain()Ljava/lang/String;");
    final MegamorphicMethod getPath = new MegamorphicMethod(        
        "javax/servlet/http/Cookie.getPath()Ljava/lang/String;");
    final MegamorphicMethod getComment = new MegamorphicMethod(        
        "javax/servlet/http/Cookie.getComment()Ljava/lang/String;");
    final MegamorphicMethod setDomain = new MegamorphicMethod(        
        "javax/servlet/http/Cookie.setDomain(Ljava/lang/String;)V");
    final MegamorphicMethod setPath = new MegamorphicMethod(        
        "javax/servlet/http/Cookie.setPath(Ljava/lang/String;)V");
    final MegamorphicMethod setComment = new MegamorphicMethod(        
        "javax/servlet/http/Cookie.setComment(Ljava/lang/String;)V");

    /**
     * Cached constructor for the most recently seen Cookie class; it holds one entry only, so
     * cookies that alternate between two loaders reload it on each switch.
     */
    private Constructor newStringString;

    /**
     * Create a new Cookie object with Constructor(String name, String value).
     * The cookie is created with the class loader of prevCookie to insure
     * the loader has the cookie class.
     */
    public Object newCookie(Object prevCookie, Object name, String value) {
        try {
            Constructor con = newStringString;
            // Reuses the cache only when prevCookie is an instance of the cached constructor's
            // class; a cookie whose Cookie class comes from another loader fails this test and
            // triggers a fresh lookup.
            if (con == null || !con.getDeclaringClass().isAssignableFrom(
                prevCookie.getClass())) {
                // A null prevCookie fails here with NullPointerException, which the catch below
                // hands to UnsafeUtils.throwException unchanged.
                Class newType = prevCookie.getClass().getClassLoader().loadClass(
                    "javax.servlet.http.Cookie");
                con = newType.getConstructor(String.class, String.class);
                con.setAccessible(true);
                newStringString = con;                
            }
            return con.newInstance(name , value);
        } catch (Throwable e) {
            Throwable error = e;        
            // Unwraps an exception thrown by the Cookie constructor itself so the caller sees the
            // original cause.
            if (error instanceof InvocationTargetException) {
                error = ((InvocationTargetException)error).getTargetException();
            } else if (error instanceof InstantiationException || 
                error instanceof IllegalAccessError ||
                error instanceof IllegalArgumentException) {
                // Reflection setup failures are also reported to the SERVLET self-test before
                // being passed on.
                BuiltInSelfTest.SERVLET.failIfEnabled(error);
            }
            UnsafeUtils.throwException(error);
            // Reached only if throwException returns; it satisfies the method's return type.
            return null;
        }
    }

    public String getName(Object cookie) {
        return getName.invokeString(cookie);
    }
    
    public String getValue(Object cookie) {
        return getValue.invokeString(cookie);
    }
    
    public String getDomain(Object cookie) {
        return getDomain.invokeString(cookie);
    }
    
    public void setDomain(Object cookie, String domain) {        
        setDomain.invoke(cookie, domain);
    }

    public String getPath(Object cookie) {
        return getPath.invokeString(cookie);
    }
    
    public void setPath(Object cookie, String path) {        
        setPath.invoke(cookie, path);
    }

    public String getComment(Object cookie) {
        return getComment.invokeString(cookie);
    }
    
    public void setComment(Object cookie, String comment) {        
        setComment.invoke(cookie, comment);
    }
    
    /**
     * Extract a cookie value from the cookies list.
     * @param cookies cookies array.
     * @param cookieName the name of the cookie.
     * @return the value or null if not found.
     */
    public static String getCookieValue(Object[] cookies, String cookieName)  {
        if (cookies != null) {
            for (Object cookie : cookies) {
                // Null entries are skipped, and the first cookie whose name matches wins, so for
                // duplicate names the earliest in the array is returned; cookieName must be
                // non-null once any non-null entry is present.
                if (	cookie != null &&
                	cookieName.equals(get().getName(cookie))) {
                    return get().getValue(cookie);
                }
            }
        }
        return null;
    }
}
