/*
 * Wraps javax.servlet.jsp.tagext.BodyContent calls as MegamorphicMethod handles, each keyed by a
 * class name plus JVM method descriptor, so callers pass the body content as a plain Object.
 */
package valvirel.core.access;

import valvirel.core.utils.MegamorphicMethod;

public class BodyContentAccess extends Access {
    /**
     * Set once by install; Access.checkAllInstalled looks this field up by the name access, so
     * renaming it breaks that check.
     */
    private static BodyContentAccess access;

    public static void install(BodyContentAccess impl) {
        checkInstall(access, impl);
        access = impl;
    }

    public static BodyContentAccess get() {
        return access;
    }
    
    final MegamorphicMethod clearBody = new MegamorphicMethod(        
        "javax/servlet/jsp/tagext/BodyContent.clearBody()V");

    /**
     * The type test goes through the getEnclosingWriter handle, whose descriptor names
     * BodyContent, rather than through a separate handle.
     */
    public boolean isInstanceOf(Object ref) {
        return getEnclosingWriter.isInstanceOf(ref);
    }
    
    public void clearBody(Object bodyContent) {
        clearBody.invoke(bodyContent);
    }
    
    final MegamorphicMethod getEnclosingWriter = new MegamorphicMethod(        
        "javax/servlet/jsp/tagext/BodyContent.getEnclosingWriter()Ljavax/servlet/jsp/JspWriter;");

    public Object getEnclosingWriter(Object bodyContent) {
        return getEnclosingWriter.invoke(bodyContent);
    }
    
    final MegamorphicMethod getReader = new MegamorphicMethod(        
        "javax/servlet/jsp/tagext/BodyContent.getReader()Ljava/io/Reader;");

    public Object getReader(Object bodyContent) {
        return getReader.invoke(bodyContent);
    }
    
    final MegamorphicMethod getString = new MegamorphicMethod(        
        "javax/servlet/jsp/tagext/BodyContent.getString()Ljava/lang/String;");

    public String getString(Object bodyContent) {
        // Uses the String-typed invoke variant to match the Ljava/lang/String; return in the
        // getString descriptor.
        return getString.invokeString(bodyContent);
    }
    
    final MegamorphicMethod writeOut = new MegamorphicMethod(        
        "javax/servlet/jsp/tagext/BodyContent.writeOut(Ljava/io/Writer;)V");

    public void writeOut(Object bodyContent, Object writer) {
        // The writer is passed untyped to a handle whose descriptor takes a java.io.Writer.
        writeOut.invoke(bodyContent, writer);
    }
}
