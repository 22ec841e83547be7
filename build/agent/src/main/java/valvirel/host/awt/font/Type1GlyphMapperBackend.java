/*
 * Adapts a host Type1GlyphMapper by registering Type1GlyphMapper.class with the base backend.
 * Every method casts the stored mapper through Object to that type and forwards one call, covering
 * the missing-glyph code, the display check, and char or code-point lookup.
 */
package valvirel.host.awt.font;

import sylara.unsafe.Inaccessible;

import sun.font.CharToGlyphMapper;
import sun.font.Type1GlyphMapper;

@Inaccessible
public class Type1GlyphMapperBackend extends CharToGlyphMapperBackend {

    private Type1GlyphMapperBackend(CharToGlyphMapper hostGlyphMapper) {
        super(hostGlyphMapper, Type1GlyphMapper.class);
    }

    public static CharToGlyphMapperBackend make(CharToGlyphMapper host) {
        return new Type1GlyphMapperBackend(host);
    }

    public int getMissingGlyphCode() {
        return ((Type1GlyphMapper) (Object) charToGlyphMapper).getMissingGlyphCode();
    }

    public boolean canDisplay(char c) {
        return ((Type1GlyphMapper) (Object) charToGlyphMapper).canDisplay(c);
    }

    public int charToGlyph(char c) {
        return ((Type1GlyphMapper) (Object) charToGlyphMapper).charToGlyph(c);
    }

    public int charToGlyph(int codePoint) {
        return ((Type1GlyphMapper) (Object) charToGlyphMapper).charToGlyph(codePoint);
    }
}
