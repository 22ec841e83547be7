/*
 * Wraps javax.servlet.http.HttpSession calls as MegamorphicMethod handles so that a session from
 * any loader can be passed as an Object; each public method forwards to the handle with the
 * matching descriptor.
 */
package valvirel.core.access;

import java.util.Enumeration;

import valvirel.core.utils.MegamorphicMethod;

/** javax.servlet.http.HttpSession. */
public class HttpSessionAccess extends Access {
    private static HttpSessionAccess access;

    public static void install(HttpSessionAccess impl) {
        checkInstall(access, impl);
        access = impl;
    }

    public static HttpSessionAccess get() {
        return access;
    }

    final MegamorphicMethod getId = new MegamorphicMethod(
        "javax/servlet/http/HttpSession.getId()Ljava/lang/String;");
    final MegamorphicMethod isNew = new MegamorphicMethod(
        "javax/servlet/http/HttpSession.isNew()Z");
    final MegamorphicMethod getAttribute = new MegamorphicMethod(
        "javax/servlet/http/HttpSession.getAttribute(Ljava/lang/String;)Ljava/lang/Object;");
    final MegamorphicMethod getAttributeNames = new MegamorphicMethod(
        "javax/servlet/http/HttpSession.getAttributeNames()Ljava/util/Enumeration;");
    final MegamorphicMethod setAttribute = new MegamorphicMethod(
        "javax/servlet/http/HttpSession.setAttribute(Ljava/lang/String;Ljava/lang/Object;)V");
    final MegamorphicMethod invalidate = new MegamorphicMethod(
        "javax/servlet/http/HttpSession.invalidate()V");
    
    public void invalidate(Object session) {
        // After this call, the servlet API has further attribute calls on the same session throw
        // IllegalStateException.
        invalidate.invoke(session);
    }
    
    public void setAttribute(Object session, String name, Object value) {
        // Argument order follows the descriptor: name first, then value.
        setAttribute.invoke(session, name, value);
    }
    
    public Enumeration<String> getAttributeNames(Object session) {
        // Unchecked cast: the String element type comes from the servlet contract and is not
        // checked here.
        return (Enumeration)getAttributeNames.invoke(session);
    }
    
    public Object getAttribute(Object session, String attr) {
        return getAttribute.invoke(session, attr);
    }
    
    public boolean isNew(Object session) {
        // Uses the boolean-typed invoke variant to match the Z return in the isNew descriptor.
        return isNew.invokeBoolean(session);
    } 
    
    public String getId(Object session) {
        return getId.invokeString(session);
    }
}
