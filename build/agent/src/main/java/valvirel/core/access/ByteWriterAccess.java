package valvirel.core.access;

import java.io.IOException;

import valvirel.core.utils.MegamorphicMethod;

/**
 * The byte writing methods of weblogic.servlet.jsp.ByteWriter, resolved by JVM descriptor.
 */
public class ByteWriterAccess extends Access {

  private static ByteWriterAccess access;

  public static void install(final ByteWriterAccess impl) {
    checkInstall(access, impl);
    access = impl;
  }

  public static ByteWriterAccess get() {
    return access;
  }

  final MegamorphicMethod writeBytes = new MegamorphicMethod("weblogic/servlet/jsp/ByteWriter.write([BLjava/lang/String;)V");
  final MegamorphicMethod writeBuffer = new MegamorphicMethod("weblogic/servlet/jsp/ByteWriter.write(Ljava/nio/ByteBuffer;Ljava/lang/String;)V");
  final MegamorphicMethod setInitCharacterEncoding = new MegamorphicMethod("weblogic/servlet/jsp/ByteWriter.setInitCharacterEncoding(Ljava/lang/String;Z)V");

  public void write(final Object writer, final byte[] bytes, final String string) throws IOException {
    writeBytes.invoke(writer, bytes, string);
  }

  /** The buffer is a java.nio.ByteBuffer. */
  public void write(final Object writer, final Object buffer, final String string) throws IOException {
    writeBuffer.invoke(writer, buffer, string);
  }

  public void setInitCharacterEncoding(final Object writer, final String encoding, final boolean value) {
    setInitCharacterEncoding.invoke(writer, encoding, value);
  }
}
