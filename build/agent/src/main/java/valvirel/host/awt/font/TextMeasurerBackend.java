/*
 * Wraps a TextMeasurer for callers that pass AWT text objects as Object. make builds the measurer
 * over an iterator of an AttributedString and a FontRenderContext. Later calls measure, break or
 * lay out index ranges of that text, and insertChar and deleteChar keep the measurer in step with
 * edits made to the string.
 */
package valvirel.host.awt.font;

import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.font.TextMeasurer;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;

import valvirel.core.utils.MethodAccess;
import valvirel.host.awt.TextLayoutBackend;

public final class TextMeasurerBackend {
    public static TextMeasurerBackend make(Object hostAttributedString, Object hostFRC) {
        AttributedString string = (AttributedString) hostAttributedString;
        AttributedCharacterIterator iterator = string.getIterator();
        FontRenderContext frc = (FontRenderContext) hostFRC;
        return new TextMeasurerBackend(new TextMeasurer(iterator, frc));
    }

    private TextMeasurer impl;

    private TextMeasurerBackend(TextMeasurer impl) {
        this.impl = impl;
    }

    private static MethodAccess cloneAccess =
            new MethodAccess("java/lang/Object.clone()Ljava/lang/Object;");

    /**
     * Object.clone is invoked through MethodAccess rather than called directly, and the copy gets
     * its own new wrapper.
     */
    public TextMeasurerBackend makeClone() {
        return new TextMeasurerBackend((TextMeasurer) cloneAccess.invoke(impl));
    }

    public int getLineBreakIndex(int startIndex, float maxAdvance) {
        return impl.getLineBreakIndex(startIndex, maxAdvance);
    }

    public float getAdvanceBetween(int startIndex, int limitIndex) {
        return impl.getAdvanceBetween(startIndex, limitIndex);
    }

    public TextLayoutBackend getLayout(int startIndex, int limitIndex) {
        TextLayout layout = impl.getLayout(startIndex, limitIndex);
        return new TextLayoutBackend(layout);
    }

    /**
     * The string must already hold the text after the insertion, with index at the new char, and a
     * fresh iterator is taken on each call; deleteChar follows the same rule after a removal.
     */
    public void insertChar(Object hostAttributedString, int index) {
        AttributedString string = (AttributedString) hostAttributedString;
        AttributedCharacterIterator iterator = string.getIterator();
        impl.insertChar(iterator, index);
    }

    public void deleteChar(Object hostAttributedString, int index) {
        AttributedString string = (AttributedString) hostAttributedString;
        AttributedCharacterIterator iterator = string.getIterator();
        impl.deleteChar(iterator, index);
    }

    private static MethodAccess<char[]> getCharsAccess =
            new MethodAccess<>("java/awt/font/TextMeasurer.getChars()[C");

    public char[] getChars() {
        return getCharsAccess.invoke(impl);
    }
}
