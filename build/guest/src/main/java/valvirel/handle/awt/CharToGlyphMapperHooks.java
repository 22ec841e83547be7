/*
 * Connects the JDK's sun.font glyph mapper classes to host-side mapper backends. makeHandle picks
 * a concrete guest mapper class from the backend's runtime type and allocates it without running a
 * constructor. It then attaches the backend to the new object through the TagAccess for that kind.
 * Each hook annotated with MethodHookFor takes the place of one guest mapper method: it resolves
 * its Tag to the attached backend and forwards the arguments unchanged. The receiver object itself
 * is never read. Hooks for one kind need makeHandle to have already built a handle of that kind,
 * because the TagAccess they use is created there.
 */
package valvirel.handle.awt;

import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.utils.TagAccess;
import valvirel.core.utils.UnsafeUtils;
import valvirel.host.awt.font.CharToGlyphMapperBackend;
import valvirel.host.awt.font.CompositeGlyphMapperBackend;
import valvirel.host.awt.font.NativeGlyphMapperBackend;
import valvirel.host.awt.font.TrueTypeGlyphMapperBackend;
import valvirel.host.awt.font.Type1GlyphMapperBackend;

import sun.font.CharToGlyphMapper;
import sun.font.CompositeGlyphMapper;
import sun.font.TrueTypeGlyphMapper;
import sun.font.Type1GlyphMapper;

public final class CharToGlyphMapperHooks {
	/**
	 * Filled in by init: the NativeGlyphMapper class if the bootstrap loader can find it,
	 * otherwise null.
	 */
	private static Class nativeGlyphMapper;
	/**
	 * Written only after nativeGlyphMapper is set. Because the flag is volatile, a thread that
	 * reads true also sees the stored class. Nothing resets it, so the class lookup runs at most
	 * once per thread race, not once per call.
	 */
	private static volatile boolean ready;
	/**
	 * All four TagAccess fields start null and are created in makeHandle the first time a backend
	 * of that kind arrives. The hooks dereference them directly, so each hook group works only
	 * after that point.
	 */
	private static TagAccess<TrueTypeGlyphMapperBackend> trueTypeAccess;
	private static TagAccess<CompositeGlyphMapperBackend> compositeAccess;
	private static TagAccess<Type1GlyphMapperBackend> type1Access;
	private static TagAccess<NativeGlyphMapperBackend> nativeAccess;

	// sun.font.NativeGlyphMapper is not present on every platform, so it is looked up lazily
	private static void init() {
		// Fast path: once a lookup has finished, makeHandle pays only this volatile read.
		if(ready) {
			return;
		}

		Class type = null;

		try {
			// Passing false for initialize and a null loader asks the bootstrap loader for the
			// class without running its static initialisers.
			type = Class.forName("sun.font.NativeGlyphMapper", false, null);
		} catch(ClassNotFoundException ignore) {}

		// Stays null when the lookup threw ClassNotFoundException.
		nativeGlyphMapper = type;
		// Must come after the field store, so a reader that sees ready as true also sees
		// nativeGlyphMapper.
		ready = true;
	}

	/**
	 * Allocates an uninitialised guest glyph mapper matching the backend type and tags it with the backend.
	 */
	public static CharToGlyphMapper makeHandle(final CharToGlyphMapperBackend backend) {
		// The NativeGlyphMapperBackend branch reads nativeGlyphMapper, which only init sets, so
		// this call must come before the type dispatch.
		init();

		final CharToGlyphMapper impl;

		if(backend instanceof TrueTypeGlyphMapperBackend) {
			if(trueTypeAccess == null) {
				trueTypeAccess = new TagAccess<TrueTypeGlyphMapperBackend>(TrueTypeGlyphMapperBackend.class);
			}

			// allocateInstance skips the constructor, so the guest mapper's own fields stay at
			// their defaults. The hooked methods answer from the backend instead of those fields.
			impl = (CharToGlyphMapper)UnsafeUtils.allocateInstance(TrueTypeGlyphMapper.class);
			// Links the backend to this object. When a hooked method later runs on the object, the
			// hook gets a Tag, and getReference on that Tag returns this backend.
			trueTypeAccess.setReference(impl, (TrueTypeGlyphMapperBackend)backend);
		} else if(backend instanceof CompositeGlyphMapperBackend) {
			if(compositeAccess == null) {
				compositeAccess = new TagAccess<CompositeGlyphMapperBackend>(CompositeGlyphMapperBackend.class);
			}

			impl = (CharToGlyphMapper)UnsafeUtils.allocateInstance(CompositeGlyphMapper.class);
			compositeAccess.setReference(impl, (CompositeGlyphMapperBackend)backend);
		} else if(backend instanceof Type1GlyphMapperBackend) {
			if(type1Access == null) {
				type1Access = new TagAccess<Type1GlyphMapperBackend>(Type1GlyphMapperBackend.class);
			}

			impl = (CharToGlyphMapper)UnsafeUtils.allocateInstance(Type1GlyphMapper.class);
			type1Access.setReference(impl, (Type1GlyphMapperBackend)backend);
		} else if(backend instanceof NativeGlyphMapperBackend) {
			if(nativeAccess == null) {
				nativeAccess = new TagAccess<NativeGlyphMapperBackend>(NativeGlyphMapperBackend.class);
			}

			// The class here comes from init rather than a class literal, so this branch depends
			// on the init call at the top of the method.
			impl = (CharToGlyphMapper)UnsafeUtils.allocateInstance(nativeGlyphMapper);
			nativeAccess.setReference(impl, (NativeGlyphMapperBackend)backend);
		} else {
			// A backend of any other type produces no mapper, and the caller gets null.
			impl = null;
		}

		return impl;
	}


//--------------------------------------------------------------------------------------------------------------

	@MethodHookFor(override = true,
	               method = "sun/font/NativeGlyphMapper.charToGlyph(C)I")
	public static int Native_charToGlyph(final Tag tag, final Object thiz, final char char_) {
		// The backend registered for this tag in makeHandle does the mapping. The thiz argument is
		// unused because every result comes from the backend.
		return nativeAccess.getReference(tag).charToGlyph(char_);
	}

	@MethodHookFor(override = true,
	               method = "sun/font/NativeGlyphMapper.charToGlyph(I)I")
	public static int Native_charToGlyph(final Tag tag, final Object thiz, final int char_) {
		// Code-point overload: the int is passed on as is, so supplementary characters reach the
		// backend unsplit.
		return nativeAccess.getReference(tag).charToGlyph(char_);
	}

	@MethodHookFor(override = true,
	               method = "sun/font/NativeGlyphMapper.getNumGlyphs()I")
	public static int Native_getNumGlyphs(final Tag tag, final Object thiz) {
		return nativeAccess.getReference(tag).getNumGlyphs();
	}

	@MethodHookFor(override = true,
	               method = "sun/font/NativeGlyphMapper.charsToGlyphsNS(I[C[I)Z")
	public static boolean Native_charsToGlyphsNS(final Tag tag, final Object thiz, final int offset,
	                                             final char[] text, final int[] glyphs) {
		// The NS variant's boolean comes straight from the backend. The text and glyphs arrays are
		// handed over as is, and offset is not checked here.
		return nativeAccess.getReference(tag).charsToGlyphsNS(offset, text, glyphs);
	}

	@MethodHookFor(override = true,
	               method = "sun/font/NativeGlyphMapper.charsToGlyphs(I[C[I)V")
	public static void Native_charsToGlyphs(final Tag tag, final Object thiz, final int offset,
	                                        final char[] text, final int[] glyphs) {
		nativeAccess.getReference(tag).charsToGlyphs(offset, text, glyphs);
	}

	@MethodHookFor(override = true,
	               method = "sun/font/NativeGlyphMapper.charsToGlyphs(I[I[I)V")
	public static void Native_charsToGlyphs(final Tag tag, final Object thiz, final int offset,
	                                        final int[] text, final int[] glyphs) {
		nativeAccess.getReference(tag).charsToGlyphs(offset, text, glyphs);
	}


//--------------------------------------------------------------------------------------------------------------

	@MethodHookFor(override = true,
	               method = "sun/font/Type1GlyphMapper.getMissingGlyphCode()I")
	public static int T1_getMissingGlyphCode(final Tag tag, final Object thiz) {
		// Type 1 hooks take the backend from type1Access, so they need a Type1 handle to have been
		// built by makeHandle first.
		return type1Access.getReference(tag).getMissingGlyphCode();
	}

	@MethodHookFor(override = true,
	               method = "sun/font/Type1GlyphMapper.canDisplay(C)Z")
	public static boolean T1_canDisplay(final Tag tag, final Object thiz, final char char_) {
		return type1Access.getReference(tag).canDisplay(char_);
	}

	@MethodHookFor(override = true,
	               method = "sun/font/Type1GlyphMapper.charToGlyph(C)I")
	public static int T1_charToGlyph(final Tag tag, final Object thiz, final char char_) {
		return type1Access.getReference(tag).charToGlyph(char_);
	}

	@MethodHookFor(override = true,
	               method = "sun/font/Type1GlyphMapper.charToGlyph(I)I")
	public static int T1_charToGlyph(final Tag tag, final Object thiz, final int char_) {
		return type1Access.getReference(tag).charToGlyph(char_);
	}

	@MethodHookFor(override = true,
	               method = "sun/font/Type1GlyphMapper.getNumGlyphs()I")
	public static int T1_getNumGlyphs(final Tag tag, final Object thiz) {
		return type1Access.getReference(tag).getNumGlyphs();
	}

	@MethodHookFor(override = true,
	               method = "sun/font/Type1GlyphMapper.charsToGlyphsNS(I[C[I)Z")
	public static boolean T1_charsToGlyphsNS(final Tag tag, final Object thiz, final int offset,
	                                         final char[] text, final int[] glyphs) {
		return type1Access.getReference(tag).charsToGlyphsNS(offset, text, glyphs);
	}

	@MethodHookFor(override = true,
	               method = "sun/font/Type1GlyphMapper.charsToGlyphs(I[C[I)V")
	public static void T1_charsToGlyphs(final Tag tag, final Object thiz, final int offset,
	                                    final char[] text, final int[] glyphs) {
		type1Access.getReference(tag).charsToGlyphs(offset, text, glyphs);
	}

	@MethodHookFor(override = true,
	               method = "sun/font/Type1GlyphMapper.charsToGlyphs(I[I[I)V")
	public static void T1_charsToGlyphs(final Tag tag, final Object thiz, final int offset,
	                                    final int[] text, final int[] glyphs) {
		type1Access.getReference(tag).charsToGlyphs(offset, text, glyphs);
	}


//--------------------------------------------------------------------------------------------------------------

	@MethodHookFor(override = true,
	               method = "sun/font/CompositeGlyphMapper.compositeGlyphCode(II)I")
	public static int compositeGlyphCode(final Tag tag, final Object thiz,
	                                     final int slot, final int glyphCode) {
		// Both slot and glyphCode go to the backend unchanged. Any packing of them into a single
		// glyph code happens there.
		return compositeAccess.getReference(tag).compositeGlyphCode(slot, glyphCode);
	}

	@MethodHookFor(override = true,
	               method = "sun/font/CompositeGlyphMapper.getNumGlyphs()I")
	public static int getNumGlyphs(final Tag tag, final Object thiz) {
		return compositeAccess.getReference(tag).getNumGlyphs();
	}

	@MethodHookFor(override = true,
	               method = "sun/font/CompositeGlyphMapper.charToGlyph(I)I")
	public static int charToGlyph(final Tag tag, final Object thiz, final int char_) {
		return compositeAccess.getReference(tag).charToGlyph(char_);
	}

	@MethodHookFor(override = true,
	               method = "sun/font/CompositeGlyphMapper.charToGlyph(II)I")
	public static int charToGlyph(final Tag tag, final Object thiz,
	                              final int char_, final int variantSelector) {
		// Two-argument form: the variation selector is passed on next to the code point.
		return compositeAccess.getReference(tag).charToGlyph(char_, variantSelector);
	}

	@MethodHookFor(override = true,
	               method = "sun/font/CompositeGlyphMapper.charToGlyph(C)I")
	public static int charToGlyph(final Tag tag, final Object thiz, final char char_) {
		return compositeAccess.getReference(tag).charToGlyph(char_);
	}

	@MethodHookFor(override = true,
	               method = "sun/font/CompositeGlyphMapper.charsToGlyphsNS(I[C[I)Z")
	public static boolean charsToGlyphsNS(final Tag tag, final Object thiz,
	                                      final int offset, final char[] text, final int[] glyphs) {
		return compositeAccess.getReference(tag).charsToGlyphsNS(offset, text, glyphs);
	}

	@MethodHookFor(override = true,
	               method = "sun/font/CompositeGlyphMapper.charsToGlyphs(I[C[I)V")
	public static void charsToGlyphs(final Tag tag, final Object thiz,
	                                 final int offset, final char[] text, final int[] glyphs) {
		compositeAccess.getReference(tag).charsToGlyphs(offset, text, glyphs);
	}

	@MethodHookFor(override = true,
	               method = "sun/font/CompositeGlyphMapper.charsToGlyphs(I[I[I)V")
	public static void charsToGlyphs(final Tag tag, final Object thiz,
	                                 final int offset, final int[] unicodes, final int[] glyphs) {
		compositeAccess.getReference(tag).charsToGlyphs(offset, unicodes, glyphs);
	}


//--------------------------------------------------------------------------------------------------------------

	@MethodHookFor(override = true,
	               method = "sun/font/TrueTypeGlyphMapper.getNumGlyphs()I")
	public static int TTGM_getNumGlyphs(final Tag tag, final Object thiz) {
		// TrueType hooks resolve through trueTypeAccess, which makeHandle fills on the first
		// TrueTypeGlyphMapperBackend.
		return trueTypeAccess.getReference(tag).getNumGlyphs();
	}

	@MethodHookFor(override = true,
	               method = "sun/font/TrueTypeGlyphMapper.charToGlyph(I)I")
	public static int TTGM_charToGlyph(final Tag tag, final Object thiz, final int unicode) {
		return trueTypeAccess.getReference(tag).charToGlyph(unicode);
	}

	@MethodHookFor(override = true,
	               method = "sun/font/TrueTypeGlyphMapper.charToGlyph(C)I")
	public static int TTGM_charToGlyph(final Tag tag, final Object thiz, final char unicode) {
		return trueTypeAccess.getReference(tag).charToGlyph(unicode);
	}

	@MethodHookFor(override = true,
	               method = "sun/font/TrueTypeGlyphMapper.charsToGlyphsNS(I[C[I)Z")
	public static boolean TTGM_charsToGlyphsNS(final Tag tag, final Object thiz,
	                                           final int offset, final char[] unicodes, final int[] glyphs) {
		return trueTypeAccess.getReference(tag).charsToGlyphsNS(offset, unicodes, glyphs);
	}

	@MethodHookFor(override = true,
	               method = "sun/font/TrueTypeGlyphMapper.charsToGlyphs(I[C[I)V")
	public static void TTGM_charsToGlyphs(final Tag tag, final Object thiz,
	                                      final int offset, final char[] unicodes, final int[] glyphs) {
		trueTypeAccess.getReference(tag).charsToGlyphs(offset, unicodes, glyphs);
	}

	@MethodHookFor(override = true,
	               method = "sun/font/TrueTypeGlyphMapper.charsToGlyphs(I[I[I)V")
	public static void TTGM_charsToGlyphs(final Tag tag, final Object thiz,
	                                      final int offset, final int[] unicodes, final int[] glyphs) {
		trueTypeAccess.getReference(tag).charsToGlyphs(offset, unicodes, glyphs);
	}

	@MethodHookFor(override = true,
	               method = "sun/font/TrueTypeGlyphMapper.hasSupplementaryChars()Z")
	public static boolean TTGM_hasSupplementaryChars(final Tag tag, final Object thiz) {
		// The answer comes entirely from the backend, since the guest TrueTypeGlyphMapper was
		// never constructed.
		return trueTypeAccess.getReference(tag).hasSupplementaryChars();
	}
}
