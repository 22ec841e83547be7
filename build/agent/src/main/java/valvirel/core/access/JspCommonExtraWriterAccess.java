package valvirel.core.access;

import java.io.IOException;

import valvirel.core.utils.MegamorphicMethod;

/**
 * The byte write of com.evermind.server.http.JspCommonExtraWriter, resolved by JVM descriptor.
 */
public class JspCommonExtraWriterAccess extends Access {

  private static JspCommonExtraWriterAccess access;

  public static void install(final JspCommonExtraWriterAccess impl) {
    checkInstall(access, impl);
    access = impl;
  }

  public static JspCommonExtraWriterAccess get() {
    return access;
  }

  final MegamorphicMethod write = new MegamorphicMethod("com/evermind/server/http/JspCommonExtraWriter.write([B)V");

  public void write(final Object writer, final byte[] bytes) throws IOException {
    write.invoke(writer, bytes);
  }
}
