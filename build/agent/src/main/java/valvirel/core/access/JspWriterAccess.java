/*
 * Exposes javax.servlet.jsp.JspWriter through one MegamorphicMethod handle per method. Each handle
 * is keyed by its exact JVM descriptor, so every print and println overload reaches the matching
 * target overload rather than one picked at run time. Buffer queries and printing go through these
 * handles. write, append, flush and close are Writer methods and are forwarded to the installed
 * WriterAccess instead. The JspWriter is passed as a plain Object throughout.
 */
package valvirel.core.access;

import java.io.IOException;

import valvirel.core.utils.MegamorphicMethod;

public class JspWriterAccess
    extends Access {
    private static JspWriterAccess access;

    public static void install(JspWriterAccess impl) {
        checkInstall(access, impl);
        access = impl;
    }

    public static JspWriterAccess get() {
        return access;
    }

    final MegamorphicMethod isAutoFlush = new MegamorphicMethod(        
        "javax/servlet/jsp/JspWriter.isAutoFlush()Z");

    /**
     * Under the JspWriter contract, true means the writer flushes by itself when the buffer fills,
     * and false means an overflow raises an IOException.
     */
    public boolean isAutoFlush(Object writer) {
        return isAutoFlush.invokeBoolean(writer);
    }
    
    final MegamorphicMethod getBufferSize = new MegamorphicMethod(        
        "javax/servlet/jsp/JspWriter.getBufferSize()I");

    /**
     * Buffer size in bytes as JspWriter reports it, 0 when the writer is unbuffered.
     */
    public int getBufferSize(Object writer) {
        return getBufferSize.invokeInt(writer);
    }
    
    final MegamorphicMethod clear = new MegamorphicMethod(        
        "javax/servlet/jsp/JspWriter.clear()V");

    /**
     * JspWriter.clear throws IOException if the buffer was already flushed, while clearBuffer
     * below discards the current contents without that check; choose between them by whether a
     * flush may already have happened.
     */
    public void clear(Object writer) {
        clear.invoke(writer);
    }
    
    final MegamorphicMethod clearBuffer = new MegamorphicMethod(        
        "javax/servlet/jsp/JspWriter.clearBuffer()V");

    public void clearBuffer(Object writer) {
        clearBuffer.invoke(writer);
    }
    
    final MegamorphicMethod getRemaining = new MegamorphicMethod(        
        "javax/servlet/jsp/JspWriter.getRemaining()I");

    /**
     * Bytes still unused in the buffer, 0 for an unbuffered writer.
     */
    public int getRemaining(Object writer) {
        return getRemaining.invokeInt(writer);
    }
    
    final MegamorphicMethod newLine = new MegamorphicMethod(        
        "javax/servlet/jsp/JspWriter.newLine()V");

    public void newLine(Object writer) {
        newLine.invoke(writer);
    }

    /**
     * Each print and println handle names one exact parameter type. A primitive is boxed when it
     * is passed, and the descriptor decides the overload, so print(writer, 'a') reaches print(C)V
     * and prints a, not 97.
     */
    final MegamorphicMethod printBoolean = new MegamorphicMethod(        
        "javax/servlet/jsp/JspWriter.print(Z)V");

    public void print(Object writer, boolean value) {
        printBoolean.invoke(writer, value);
    }
    
    final MegamorphicMethod printChar = new MegamorphicMethod(        
        "javax/servlet/jsp/JspWriter.print(C)V");

    public void print(Object writer, char ch) {
        printChar.invoke(writer, ch);
    }

    final MegamorphicMethod printCharArray = new MegamorphicMethod(        
        "javax/servlet/jsp/JspWriter.print([C)V");

    public void print(Object writer, char[] chars) {
        // The array goes in a one-element Object[] so the call carries the whole char[] as a
        // single argument.
        printCharArray.invoke(writer, new Object[] {chars});
    }

    final MegamorphicMethod printDouble = new MegamorphicMethod(        
        "javax/servlet/jsp/JspWriter.print(D)V");

    public void print(Object writer, double value) {
        printDouble.invoke(writer, value);
    }
    
    final MegamorphicMethod printFloat = new MegamorphicMethod(        
        "javax/servlet/jsp/JspWriter.print(F)V");

    public void print(Object writer, float value) {
        printFloat.invoke(writer, value);
    }
    
    final MegamorphicMethod printInt = new MegamorphicMethod(        
        "javax/servlet/jsp/JspWriter.print(I)V");

    public void print(Object writer, int value) {
        printInt.invoke(writer, value);
    }

    final MegamorphicMethod printLong = new MegamorphicMethod(        
        "javax/servlet/jsp/JspWriter.print(J)V");

    public void print(Object writer, long value) {
        printLong.invoke(writer, value);
    }

    final MegamorphicMethod printObject = new MegamorphicMethod(        
        "javax/servlet/jsp/JspWriter.print(Ljava/lang/Object;)V");

    public void print(Object writer, Object value) {
        // JspWriter prints String.valueOf of the value, so a null value prints as "null".
        printObject.invoke(writer, value);
    }

    final MegamorphicMethod printString = new MegamorphicMethod(        
        "javax/servlet/jsp/JspWriter.print(Ljava/lang/String;)V");

    public void print(Object writer, String string) {
        printString.invoke(writer, string);
    }
    
    final MegamorphicMethod println = new MegamorphicMethod(        
        "javax/servlet/jsp/JspWriter.println()V");

    /**
     * Writes only the line separator; the other println overloads print their value and then the
     * separator.
     */
    public void println(Object writer) {
        println.invoke(writer);
    }
    
    final MegamorphicMethod printlnBoolean = new MegamorphicMethod(        
        "javax/servlet/jsp/JspWriter.println(Z)V");

    public void println(Object writer, boolean value) {
        printlnBoolean.invoke(writer, value);
    }
    
    final MegamorphicMethod printlnChar = new MegamorphicMethod(        
        "javax/servlet/jsp/JspWriter.println(C)V");

    public void println(Object writer, char ch) {
        printlnChar.invoke(writer, ch);
    }

    final MegamorphicMethod printlnCharArray = new MegamorphicMethod(        
        "javax/servlet/jsp/JspWriter.println([C)V");

    public void println(Object writer, char[] chars) {
        // Wrapped the same way as the array in print(Object, char[]).
        printlnCharArray.invoke(writer, new Object[] {chars});
    }

    final MegamorphicMethod printlnDouble = new MegamorphicMethod(        
        "javax/servlet/jsp/JspWriter.println(D)V");

    public void println(Object writer, double value) {
        printlnDouble.invoke(writer, value);
    }
    
    final MegamorphicMethod printlnFloat = new MegamorphicMethod(        
        "javax/servlet/jsp/JspWriter.println(F)V");

    public void println(Object writer, float value) {
        printlnFloat.invoke(writer, value);
    }
    
    final MegamorphicMethod printlnInt = new MegamorphicMethod(        
        "javax/servlet/jsp/JspWriter.println(I)V");

    public void println(Object writer, int value) {
        printlnInt.invoke(writer, value);
    }

    final MegamorphicMethod printlnLong = new MegamorphicMethod(        
        "javax/servlet/jsp/JspWriter.println(J)V");

    public void println(Object writer, long value) {
        printlnLong.invoke(writer, value);
    }

    final MegamorphicMethod printlnObject = new MegamorphicMethod(        
        "javax/servlet/jsp/JspWriter.println(Ljava/lang/Object;)V");

    public void println(Object writer, Object value) {
        printlnObject.invoke(writer, value);
    }

    final MegamorphicMethod printlnString = new MegamorphicMethod(        
        "javax/servlet/jsp/JspWriter.println(Ljava/lang/String;)V");

    public void println(Object writer, String string) {
        printlnString.invoke(writer, string);
    }
    
    /**
     * JspWriter inherits write, append, flush and close from Writer, so they go through
     * WriterAccess and need it installed; write(int) writes the low 16 bits of ch as one
     * character.
     */
    public void write(Object writer, int ch) throws IOException {
        WriterAccess.get().write(writer, ch);
    }

    public void write(Object writer, char[] chars) throws IOException {
        WriterAccess.get().write(writer, chars);
    }

    public void write(Object writer, char[] chars, int offset, int length) throws IOException {
        WriterAccess.get().write(writer, chars, offset, length);
    }
    
    public void write(Object writer, String string) throws IOException {
        WriterAccess.get().write(writer, string);
    }
    
    public void write(Object writer, String string, int offset, int length) throws IOException {
        WriterAccess.get().write(writer, string, offset, length);
    }
    
    public Object append(Object writer, CharSequence sequence) throws IOException {
        // Returns whatever the writer's append returns, which under the Writer contract is the
        // writer itself.
        return WriterAccess.get().append(writer, sequence);
    }
    
    public Object append(Object writer, CharSequence sequence, int start, int end) throws IOException {
        // start is inclusive and end exclusive, as in Writer.append(CharSequence, int, int).
        return WriterAccess.get().append(writer, sequence, start, end);
    }

    public Object append(Object writer, char ch) throws IOException {
        return WriterAccess.get().append(writer, ch);
    }

    public void flush(Object writer) throws IOException {
        WriterAccess.get().flush(writer);
    }

    public void close(Object writer) throws IOException {
        // JspWriter.close flushes the stream before closing it.
        WriterAccess.get().close(writer);
    }
}
