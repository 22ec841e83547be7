package valvirel.core.access;

import valvirel.core.utils.MegamorphicMethod;

/**
 * XMLInputFactory.createXMLStreamReader calls on factories passed as Object, resolved by JVM descriptor.
 */
public class XMLParserAccess extends Access {

  private static XMLParserAccess access;

  public static void install(final XMLParserAccess impl) {
    checkInstall(access, impl);
    access = impl;
  }

  public static XMLParserAccess get() {
    return access;
  }

  final MegamorphicMethod createInputStream = new MegamorphicMethod(getPlatformLoader(), "javax/xml/stream/XMLInputFactory.createXMLStreamReader(Ljava/io/InputStream;)Ljavax/xml/stream/XMLStreamReader;");
  final MegamorphicMethod createSystemIdInputStream = new MegamorphicMethod(getPlatformLoader(), "javax/xml/stream/XMLInputFactory.createXMLStreamReader(Ljava/lang/String;Ljava/io/InputStream;)Ljavax/xml/stream/XMLStreamReader;");
  final MegamorphicMethod createInputStreamEncoding = new MegamorphicMethod(getPlatformLoader(), "javax/xml/stream/XMLInputFactory.createXMLStreamReader(Ljava/io/InputStream;Ljava/lang/String;)Ljavax/xml/stream/XMLStreamReader;");
  final MegamorphicMethod createReader = new MegamorphicMethod(getPlatformLoader(), "javax/xml/stream/XMLInputFactory.createXMLStreamReader(Ljava/io/Reader;)Ljavax/xml/stream/XMLStreamReader;");
  final MegamorphicMethod createSystemIdReader = new MegamorphicMethod(getPlatformLoader(), "javax/xml/stream/XMLInputFactory.createXMLStreamReader(Ljava/lang/String;Ljava/io/Reader;)Ljavax/xml/stream/XMLStreamReader;");

  public Object xmlInputFactory_createXMLStreamReader_inputStream(final Object factory, final Object inputStream) {
    return createInputStream.invoke(factory, inputStream);
  }

  public Object xmlInputFactory_createXMLStreamReader_inputStream(final Object factory, final String systemId, final Object inputStream) {
    return createSystemIdInputStream.invoke(factory, systemId, inputStream);
  }

  public Object xmlInputFactory_createXMLStreamReader_inputStream(final Object factory, final Object inputStream, final String encoding) {
    return createInputStreamEncoding.invoke(factory, inputStream, encoding);
  }

  public Object xmlInputFactory_createXMLStreamReader_reader(final Object factory, final Object reader) {
    return createReader.invoke(factory, reader);
  }

  public Object xmlInputFactory_createXMLStreamReader_reader(final Object factory, final String systemId, final Object reader) {
    return createSystemIdReader.invoke(factory, systemId, reader);
  }

  /**
   * XMLInputFactory has no (Reader, String) form; the encoding only applies to byte streams, so
   * the reader is read as it is.
   */
  public Object xmlInputFactory_createXMLStreamReader_reader(final Object factory, final Object reader, final String encoding) {
    return createReader.invoke(factory, reader);
  }
}
