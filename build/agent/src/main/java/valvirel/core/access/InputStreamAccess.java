/*
 * Exposes ServletInputStream.readLine(byte[], int, int) through a MegamorphicMethod handle.
 */
package valvirel.core.access;

import valvirel.core.utils.MegamorphicMethod;

public class InputStreamAccess extends Access {
    private static InputStreamAccess access;

    public static void install(InputStreamAccess impl) {
        checkInstall(access, impl);
        access = impl;
    }

    public static InputStreamAccess get() {
        return access;
    }
    
    final MegamorphicMethod servletInputStream_readLine = new MegamorphicMethod(        
        "javax/servlet/ServletInputStream.readLine([BII)I");

    public int servletInputStream_readLine(Object servletInputStream, byte[] buffer, int offset, int length) {
        // Returns the int from readLine: the count of bytes read into buffer starting at offset,
        // or -1 at end of stream, per the servlet API.
        return servletInputStream_readLine.invokeInt(servletInputStream, buffer, offset, length);
    }
}
