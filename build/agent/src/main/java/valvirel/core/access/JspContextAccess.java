/*
 * Wraps JspContext and PageContext calls as MegamorphicMethod handles. getOut and popBody each
 * hold one handle per type and choose between them by type test, so an object that passes only the
 * PageContext test still works. Any other object is reported to the SERVLET self-test.
 */
package valvirel.core.access;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.MegamorphicMethod;

/**
 * Access methods for:
 *      javax.servlet.jsp.JspContext
 *      javax.servlet.jsp.PageContext
 */
public class JspContextAccess extends Access {
    private static JspContextAccess access;

    public static void install(JspContextAccess impl) {
        checkInstall(access, impl);
        access = impl;
    }

    public static JspContextAccess get() {
        return access;
    }
    
    final MegamorphicMethod jspContext_getOut = new MegamorphicMethod(        
        "javax/servlet/jsp/JspContext.getOut()Ljavax/servlet/jsp/JspWriter;");
    final MegamorphicMethod pageContext_getOut = new MegamorphicMethod(        
        "javax/servlet/jsp/PageContext.getOut()Ljavax/servlet/jsp/JspWriter;");

    final MegamorphicMethod getResponse = new MegamorphicMethod(        
        "javax/servlet/jsp/PageContext.getResponse()Ljavax/servlet/ServletResponse;");

    public Object getResponse(Object pageContext) {
        // There is no JspContext variant; the handle's descriptor names PageContext only.
        return getResponse.invoke(pageContext);
    }

    /**
     * The JspContext test runs first, so an object that passes both tests goes through the
     * JspContext handle; the PageContext handle covers objects that pass only its own test.
     */
    public Object getOut(Object jspContext) {
        if (jspContext_getOut.isInstanceOf(jspContext)) {
            return jspContext_getOut.invoke(jspContext);
        }
        if (pageContext_getOut.isInstanceOf(jspContext)) {
            return pageContext_getOut.invoke(jspContext);
        }
        // Throws whatever failIfEnabledWithThrow returns, so no null writer is returned for an
        // unknown type.
        throw BuiltInSelfTest.SERVLET.failIfEnabledWithThrow(
            "Unknown type in JspContextAccess.getOut(): " + jspContext);
    }
    
    final MegamorphicMethod jspContext_popBody = new MegamorphicMethod(        
        "javax/servlet/jsp/JspContext.popBody()Ljavax/servlet/jsp/JspWriter;");
    final MegamorphicMethod pageContext_popBody = new MegamorphicMethod(        
        "javax/servlet/jsp/PageContext.popBody()Ljavax/servlet/jsp/JspWriter;");

    /**
     * Returns the writer from popBody, choosing the handle by the same type order as getOut.
     */
    public Object popBody(Object jspContext) {
        if (jspContext_popBody.isInstanceOf(jspContext)) {
            return jspContext_popBody.invoke(jspContext);
        }
        if (pageContext_popBody.isInstanceOf(jspContext)) {
            return pageContext_popBody.invoke(jspContext);
        }
        throw BuiltInSelfTest.SERVLET.failIfEnabledWithThrow(
            "Unknown type in JspContextAccess.popBody(): " + jspContext);
    }
}
