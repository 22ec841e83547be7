/*
 * Replaces the methods of java.awt.font.TextMeasurer with hooks that keep the real measuring work
 * in a host-side TextMeasurerBackend. The constructor hook converts the guest text and render
 * context through TextLayoutHooks, builds the backend and stores it against the object's tag.
 * Every other hook fetches that backend through the shared access field and forwards its
 * arguments, so each one relies on the constructor hook having run for the same object first.
 * Results that are guest types, such as the TextLayout from getLayout, are wrapped back through
 * TextLayoutHooks before returning.
 */
package valvirel.handle.awt;

import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.font.TextMeasurer;
import java.text.AttributedCharacterIterator;

import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.utils.TagAccess;
import valvirel.core.utils.UnsafeUtils;
import valvirel.host.awt.TextLayoutBackend;
import valvirel.host.awt.font.TextMeasurerBackend;

public final class TextMeasurerHooks {

    /**
     * Single lookup shared by every hook to store and fetch the TextMeasurerBackend attached to a
     * guest object or its tag.
     */
    private static TagAccess<TextMeasurerBackend> access = new TagAccess<TextMeasurerBackend>(TextMeasurerBackend.class);

    @MethodHookFor(
            override = false,
            method = "java/awt/font/TextMeasurer.<init>(Ljava/text/AttributedCharacterIterator;Ljava/awt/font/FontRenderContext;)V"
    )
    public static void init(Tag tag, TextMeasurer thisRef, AttributedCharacterIterator text, FontRenderContext frc) {
        TextMeasurerBackend impl = TextMeasurerBackend.make(
                TextLayoutHooks.toHostAttributedString(text),
                TextLayoutHooks.toHostFontRenderContext(frc));
        access.setReference(tag, impl);
    }

    @MethodHookFor(
            override = false,
            method = "java/awt/font/TextMeasurer.clone()Ljava/lang/Object;"
    )
    public static Object clone(
            Tag tag,
            Object ref) {
        // The copy is created without calling a TextMeasurer constructor, so its backend is
        // attached right here from makeClone on the source backend rather than by the init hook.
        Object impl = UnsafeUtils.allocateInstance(TextMeasurer.class);
        access.setReference(impl, access.getReference(tag).makeClone());
        return impl;
    }

    @MethodHookFor(
            override = false,
            method = "java/awt/font/TextMeasurer.getLineBreakIndex(IF)I"
    )
    public static int getLineBreakIndex(
            Tag tag,
            Object ref,
            int start,
            float maxAdvance) {
        return access.getReference(tag).getLineBreakIndex(start, maxAdvance);
    }

    @MethodHookFor(
            override = false,
            method = "java/awt/font/TextMeasurer.getAdvanceBetween(II)F"
    )
    public static float getAdvanceBetween(
            Tag tag,
            Object ref,
            int start,
            int limit) {
        return access.getReference(tag).getAdvanceBetween(start, limit);
    }

    @MethodHookFor(
            override = false,
            method = "java/awt/font/TextMeasurer.getLayout(II)Ljava/awt/font/TextLayout;"
    )
    public static TextLayout getLayout(
            Tag tag,
            Object ref,
            int start,
            int limit) {
        // The backend returns a host-side layout, which TextLayoutHooks.make wraps in a guest
        // TextLayout so callers receive the type the signature promises.
        TextLayoutBackend hostLayout = access.getReference(tag).getLayout(start, limit);
        return TextLayoutHooks.make(hostLayout);
    }

    @MethodHookFor(
            override = false,
            method = "java/awt/font/TextMeasurer.insertChar(Ljava/text/AttributedCharacterIterator;I)V"
    )
    public static void insertChar(
            Tag tag,
            Object ref,
            AttributedCharacterIterator iter,
            int index) {
        // The edited text arrives as a guest iterator and is converted the same way as in init
        // before the backend applies the insertion at index.
        access.getReference(tag).insertChar(TextLayoutHooks.toHostAttributedString(iter), index);
    }

    @MethodHookFor(
            override = false,
            method = "java/awt/font/TextMeasurer.deleteChar(Ljava/text/AttributedCharacterIterator;I)V"
    )
    public static void deleteChar(
            Tag tag,
            Object ref,
            AttributedCharacterIterator iter,
            int index) {
        access.getReference(tag).deleteChar(TextLayoutHooks.toHostAttributedString(iter), index);
    }

    @MethodHookFor(
            override = false,
            method = "java/awt/font/TextMeasurer.getChars()[C"
    )
    public static char[] getChars(final Tag tag, final Object ref) {
        final char[] ret = access.getReference(tag).getChars();
        // TODO: copy measurer chars to retain the heap protection mechanism
        return ret;
    }
}
