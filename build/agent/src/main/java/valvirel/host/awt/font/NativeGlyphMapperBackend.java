/*
 * Maps characters and code points to glyph codes for a host mapper of the platform's
 * NativeGlyphMapper class. That class is found by name and called only through MethodAccess
 * descriptors. The class lookup runs once, at class initialization, and each method accessor is
 * created on its first use.
 */
package valvirel.host.awt.font;

import sylara.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.MethodAccess;

import sun.font.CharToGlyphMapper;

@Inaccessible
public class NativeGlyphMapperBackend extends CharToGlyphMapperBackend {
    private static final Class nativeGlyphMapper;
    private static MethodAccess charToGlyphChar;
    private static MethodAccess charToGlyphInt;

    static {
        // The bootstrap loader (null) is searched without initializing the class; if the class is
        // absent, type stays null and construction still proceeds.
        Class type = null;
        try {
            type = Class.forName("sun.font.NativeGlyphMapper", false, null);
        } catch (ClassNotFoundException e) {
        }

        nativeGlyphMapper = type;
    }

    private NativeGlyphMapperBackend(CharToGlyphMapper hostGlyphMapper) {
        super(hostGlyphMapper, nativeGlyphMapper);
        if (nativeGlyphMapper == null) {
            BuiltInSelfTest.AWT.failIfEnabled("NativeGlyphMapper is not found");
        }
    }

    public static CharToGlyphMapperBackend make(CharToGlyphMapper host) {
        return new NativeGlyphMapperBackend(host);
    }

    public int charToGlyph(char c) {
        // Built on first use and kept in a static field shared by all instances; the boxed Integer
        // from invoke is unboxed on return.
        if (charToGlyphChar == null) {
            charToGlyphChar = new
                    MethodAccess("sun/font/NativeGlyphMapper.charToGlyph(C)I");
        }
        Integer value = (Integer) charToGlyphChar.invoke(
                charToGlyphMapper, c);
        return value;
    }

    public int charToGlyph(int codePoint) {
        if (charToGlyphInt == null) {
            charToGlyphInt = new
                    MethodAccess("sun/font/NativeGlyphMapper.charToGlyph(I)I");
        }
        Integer value = (Integer) charToGlyphInt.invoke(
                charToGlyphMapper, codePoint);
        return value;
    }
}
