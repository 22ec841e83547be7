/*
 * Glyph mapper backend for composite fonts. make wraps a host mapper, the base constructor checks
 * that it is a CompositeGlyphMapper, and each lookup casts the stored mapper back to that class
 * before delegating. Because the base check only logs a mismatch, a wrong mapper surfaces later as
 * a ClassCastException in these methods.
 */
package valvirel.host.awt.font;

import sylara.unsafe.Inaccessible;

import sun.font.CharToGlyphMapper;
import sun.font.CompositeGlyphMapper;

@Inaccessible
public class CompositeGlyphMapperBackend extends CharToGlyphMapperBackend {
	
	private CompositeGlyphMapperBackend(CharToGlyphMapper hostGlyphMapper) 
	{
		super(hostGlyphMapper, CompositeGlyphMapper.class);		
	}
	
	public static CharToGlyphMapperBackend make (CharToGlyphMapper host) 
	{
		return new CompositeGlyphMapperBackend(host);
	}
	
	public int compositeGlyphCode (int slot, int glyph) 
	{
		return ((CompositeGlyphMapper)charToGlyphMapper).compositeGlyphCode(slot, glyph);
	}
	
	public int charToGlyph (int codePoint) 
	{
		return ((CompositeGlyphMapper)charToGlyphMapper).charToGlyph(codePoint);
	}
	
	public int charToGlyph (int codePoint, int variationSelector) 
	{
		return ((CompositeGlyphMapper)charToGlyphMapper).charToGlyph(codePoint, variationSelector);
	}
	
	public int charToGlyph (char ch) 
	{
		return ((CompositeGlyphMapper)charToGlyphMapper).charToGlyph(ch);
	}
	
}
