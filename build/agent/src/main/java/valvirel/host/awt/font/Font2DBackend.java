/*
 * Wraps a host Font2D, classifies it as composite or physical at construction, and gives access to
 * its strikes and its character-to-glyph mapper. getStrike unwraps the two transforms from Pair
 * holders into a FontStrikeDesc and wraps the resulting strike. getMapper picks a backend subclass
 * by testing the host mapper's class in a fixed order. When built with a root Font, the instance
 * also keeps that Font for deriveFont along with a 16-entry LRU cache.
 */
package valvirel.host.awt.font;

import sylara.unsafe.Inaccessible;

import java.awt.Font;
import java.awt.geom.AffineTransform;

import valvirel.core.cache.LRUCache;
import valvirel.core.cache.Pair;
import valvirel.core.cache.PairCache;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.VMLog;
import valvirel.host.awt.FontStrikeBackend;

import sun.font.CharToGlyphMapper;
import sun.font.CompositeFont;
import sun.font.CompositeGlyphMapper;
import sun.font.Font2D;
import sun.font.FontStrike;
import sun.font.FontStrikeDesc;
import sun.font.PhysicalFont;
import sun.font.TrueTypeGlyphMapper;
import sun.font.Type1GlyphMapper;

@Inaccessible
public class Font2DBackend {	
	
	public enum FontType {
		COMPOSITE, PHYSICAL, TYPE1, TRUE_TYPE, NATIVE;
	}
	
	// NativeGlyphMapper is not present on every host, so it is looked up reflectively
	private static final Class nativeGlyphMapper;
	static {
		Class type = null;
		try {
			// A null loader means the bootstrap loader, and false defers class initialization. A
			// missing class leaves the field null, so getMapper skips that branch.
			type = Class.forName("sun.font.NativeGlyphMapper", false, null);
		} catch (ClassNotFoundException e) {}
		nativeGlyphMapper = type;
	}

	Font2D hostFont;
	Font createdFont;
	public final PairCache createdFontCache;
	public final boolean isCreatedFont;
	
	public final FontType type;
	
	private PairCache newCreatedCache() 
	{
		return new LRUCache(16);

	}
	
	Font2DBackend(Font2D font, Font rootFont) 
	{
		this.hostFont = font;
		// A non-null rootFont marks a created font. Only then are createdFont and the cache set;
		// otherwise both stay null.
		this.isCreatedFont = rootFont != null;
		if (isCreatedFont) {
			this.createdFont = rootFont;
			this.createdFontCache = this.newCreatedCache();
		} else createdFontCache = null;
		
		FontType hostType;
		// CompositeFont is tested before PhysicalFont. A font that is neither triggers the
		// assertion and gets a null type.
		if (font instanceof CompositeFont) hostType = FontType.COMPOSITE;
		else if (font instanceof PhysicalFont) hostType = FontType.PHYSICAL;
		else {
			VMLog.__assert(false, "unknown font type="+font.getClass());
			hostType = null;
		}
		this.type = hostType;
	}
	
	public FontStrikeBackend getStrike (Pair devTx, Pair glyphTx, int style, int aaHint, int fmHint, boolean copy) 
	{
		final AffineTransform hostDevTx = (AffineTransform)devTx.valueRef;
		final AffineTransform hostGlyphTx = (AffineTransform)glyphTx.valueRef;
		
		final FontStrike strike;
		strike = PrivilegedAccessor.getStrike(hostFont, 
				new FontStrikeDesc(hostDevTx, hostGlyphTx, style, aaHint, fmHint), copy);
		
		return new FontStrikeBackend(strike);
	}
	
	public CharToGlyphMapperBackend getMapper()
	{
		final CharToGlyphMapper hostMapper = PrivilegedAccessor.getMapper(this.hostFont);
		if (hostMapper == null) return null;
		if (hostMapper instanceof TrueTypeGlyphMapper) {
			return TrueTypeGlyphMapperBackend.make(hostMapper);
		}
		if (hostMapper instanceof CompositeGlyphMapper) {
			return CompositeGlyphMapperBackend.make(hostMapper);
		}
		if (hostMapper instanceof Type1GlyphMapper) {
			return Type1GlyphMapperBackend.make(hostMapper);
		}
		// The native mapper class can only be tested through isAssignableFrom because it is known
		// only reflectively. A mapper matching no branch fails the self-test when that is enabled,
		// and the method returns null.
		if (nativeGlyphMapper != null && nativeGlyphMapper.isAssignableFrom(hostMapper.getClass())) {
			return NativeGlyphMapperBackend.make(hostMapper);
		}
		BuiltInSelfTest.AWT.failIfEnabled("unknown host CharToGlyphMapper type="+hostMapper);
		return null;
	}
	
	public final Object deriveFont (int style, float size) {
		final Font createdFont = this.createdFont;
		if (createdFont != null) {
			return createdFont.deriveFont(style, size);
		}
		VMLog.__assert(false, "should not be called");
		return null;
	}
	
	@Inaccessible
	static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {

		static FontStrike getStrike (Font2D font, FontStrikeDesc desc, boolean copy) 
		{
			// Font2D's own getStrike(desc, copy) is private, so the call reaches it directly.
			return font.getStrike(desc, copy);
		}
		
		static CharToGlyphMapper getMapper (Font2D hostFont) 
		{
			return hostFont.getMapper();
		}
		
	}
	
}
