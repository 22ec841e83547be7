/*
 * Adapts a host TrueTypeGlyphMapper by registering TrueTypeGlyphMapper.class with the base
 * backend. For each call it casts the stored mapper through Object to that type and forwards the
 * call.
 */
package valvirel.host.awt.font;

import sylara.unsafe.Inaccessible;

import sun.font.CharToGlyphMapper;
import sun.font.TrueTypeGlyphMapper;

@Inaccessible
public class TrueTypeGlyphMapperBackend extends CharToGlyphMapperBackend {

    private TrueTypeGlyphMapperBackend(CharToGlyphMapper hostGlyphMapper) {
        super(hostGlyphMapper, TrueTypeGlyphMapper.class);
    }

    public static CharToGlyphMapperBackend make(CharToGlyphMapper host) {
        return new TrueTypeGlyphMapperBackend(host);
    }

    public int charToGlyph(char c) {
        return ((TrueTypeGlyphMapper) (Object) charToGlyphMapper).charToGlyph(c);
    }

    public int charToGlyph(int codePoint) {
        return ((TrueTypeGlyphMapper) (Object) charToGlyphMapper).charToGlyph(codePoint);
    }

    public boolean hasSupplementaryChars() {
        return PrivilegedAccessor.hasSupplementaryChars((TrueTypeGlyphMapper) (Object) charToGlyphMapper);
    }


    /**
     * Calls hasSupplementaryChars on the mapper from this nested class, the only place in this
     * file where that method is reached.
     */
    static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
        static boolean hasSupplementaryChars(TrueTypeGlyphMapper mapper) {
            return mapper.hasSupplementaryChars();
        }
    }
}
