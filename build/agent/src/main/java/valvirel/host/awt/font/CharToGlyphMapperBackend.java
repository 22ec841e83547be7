/*
 * Wraps a host sun.font CharToGlyphMapper and forwards glyph-count queries and
 * character-array-to-glyph conversions to it unchanged. The constructor stores the mapper first,
 * then checks it against an expected class. On a mismatch it reports through the VM log assertion
 * and the AWT self-test rather than throwing, so construction completes with the mapper still
 * stored.
 */
package valvirel.host.awt.font;

import sylara.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.VMLog;

import sun.font.CharToGlyphMapper;

@Inaccessible
public abstract class CharToGlyphMapperBackend {
	
	/**
	 * Package-private so subclasses can cast it to their specific host mapper class before
	 * delegating.
	 */
	CharToGlyphMapper charToGlyphMapper;
	
	CharToGlyphMapperBackend(CharToGlyphMapper hostGlyphMapper, Class type) 
	{
		this.charToGlyphMapper = hostGlyphMapper;
		if (type != null && !type.isAssignableFrom(hostGlyphMapper.getClass())) {
			VMLog.__assert(false, "incompatible type, "+ hostGlyphMapper + " is not compatible with " + type);
			BuiltInSelfTest.AWT.failIfEnabled("incompatible type, "+ hostGlyphMapper + " is not compatible with " + type);		
		}
	}
	
	public void charsToGlyphs (int count, char[] unicodes, int[] glyphs) {
		charToGlyphMapper.charsToGlyphs(count, unicodes, glyphs);		
	}
	
	public void charsToGlyphs (int count, int[] unicodes, int[] glyphs) 
	{
		charToGlyphMapper.charsToGlyphs(count, unicodes, glyphs);		
	}
	
	public boolean charsToGlyphsNS (int count, char[] unicodes, int[] glyphs) {
		return charToGlyphMapper.charsToGlyphsNS(count, unicodes, glyphs);
	}
	
	public int getNumGlyphs () 
	{
		return charToGlyphMapper.getNumGlyphs();
	}
	
}
