/*
 * Wraps the character and byte streams that XML parser entry points receive in secure proxies, but
 * only when MarshalRuleStorage reports external XML as enabled. The getter hooks return either the
 * wrapped stream or the original in place of the getter's own result. The createXMLStreamReader
 * hooks replace the stream argument and then forward the call, with its other arguments unchanged,
 * to XMLParserAccess. Every wrap decision goes through shouldUseSecureProxy, which also keeps a
 * stream that is already a proxy from being wrapped a second time.
 */
package valvirel.core.xml;

import valvirel.core.access.XMLParserAccess;
import valvirel.core.armr.marshal.MarshalRuleStorage;
import valvirel.core.security.io.SecureInputStreamProxy;
import valvirel.core.security.io.SecureReaderProxy;
import valvirel.core.trampolines.XmlParserTrampoline;

//CHECKSTYLE formatter:OFF
public class XmlParserTrampolineImpl extends XmlParserTrampoline {

  /**
   * InputSource#getCharacterStream(ref)
   */
  protected Object inputSource_getCharacterStream_impl(Object ref, Object reader) {
    // The ref argument is not consulted. The returned value replaces what
    // InputSource.getCharacterStream would have given its caller.
    if (shouldUseSecureProxy(reader)) {
      return new SecureReaderProxy(reader).getImpl();
    } else {
      return reader;
    }
  }

  /**
   * StreamSource#getReader(ref)
   */
  protected Object streamSource_getReader_impl(Object ref, Object reader) {
    // Same decision as the InputSource hook. A null reader is passed back as null.
    if (shouldUseSecureProxy(reader)) {
      return new SecureReaderProxy(reader).getImpl();
    } else {
      return reader;
    }
  }

  /**
   * InputSource#getByteStream(ref)
   */
  protected Object inputSource_getByteStream_impl(Object ref, Object inputStream) {
    // A null byte stream, or one that is already a proxy, is returned as it was.
    if (shouldUseSecureProxy(inputStream)) {
      return new SecureInputStreamProxy(inputStream).getImpl();
    } else {
      return inputStream;
    }
  }

  /**
   * XMLInputFactory#createXMLStreamReader(inputStream)
   */
  protected Object xmlInputFactory_createXMLStreamReader_inputStream_impl(Object ref, Object inputStream) {
    // Reassigning the parameter lets one forwarding call serve both the wrapped case and the
    // unwrapped case.
    if (shouldUseSecureProxy(inputStream)) {
      inputStream = new SecureInputStreamProxy(inputStream).getImpl();
    }
    return XMLParserAccess.get().xmlInputFactory_createXMLStreamReader_inputStream(ref, inputStream);
  }

  /**
   * XMLInputFactory#createXMLStreamReader(systemId, inputStream)
   */
  protected Object xmlInputFactory_createXMLStreamReader_inputStream_impl(
      Object ref, String systemId, Object inputStream) {
    // systemId is forwarded untouched. Only the stream is subject to wrapping.
    if (shouldUseSecureProxy(inputStream)) {
      inputStream = new SecureInputStreamProxy(inputStream).getImpl();
    }
    return XMLParserAccess.get().xmlInputFactory_createXMLStreamReader_inputStream(ref, systemId, inputStream);
  }

  /**
   * XMLInputFactory#createXMLStreamReader(inputStream, encoding)
   */
  protected Object xmlInputFactory_createXMLStreamReader_inputStream_impl(
      Object ref, Object inputStream, String encoding) {
    // The encoding is forwarded with the possibly wrapped stream, so the parser still decodes
    // bytes by the caller's charset.
    if (shouldUseSecureProxy(inputStream)) {
      inputStream = new SecureInputStreamProxy(inputStream).getImpl();
    }
    return XMLParserAccess.get().xmlInputFactory_createXMLStreamReader_inputStream(ref, inputStream, encoding);
  }

  /**
   * XMLInputFactory#createXMLStreamReader(reader)
   */
  protected Object xmlInputFactory_createXMLStreamReader_reader_impl(Object ref, Object reader) {
    // Reader variants follow the same pattern with SecureReaderProxy.
    if (shouldUseSecureProxy(reader)) {
      reader = new SecureReaderProxy(reader).getImpl();
    }
    return XMLParserAccess.get().xmlInputFactory_createXMLStreamReader_reader(ref, reader);
  }

  /**
   * XMLInputFactory#createXMLStreamReader(systemId, reader)
   */
  protected Object xmlInputFactory_createXMLStreamReader_reader_impl(Object ref, String systemId, Object reader) {
    if (shouldUseSecureProxy(reader)) {
      reader = new SecureReaderProxy(reader).getImpl();
    }
    return XMLParserAccess.get().xmlInputFactory_createXMLStreamReader_reader(ref, systemId, reader);
  }

  /**
   * XMLInputFactory#createXMLStreamReader(reader, encoding)
   */
  protected Object xmlInputFactory_createXMLStreamReader_reader_impl(Object ref, Object reader, String encoding) {
    if (shouldUseSecureProxy(reader)) {
      reader = new SecureReaderProxy(reader).getImpl();
    }
    return XMLParserAccess.get().xmlInputFactory_createXMLStreamReader_reader(ref, reader, encoding);
  }

  /**
   * True only when the global flag is on and obj is non-null and not already either proxy type.
   * With the flag off, every hook passes its stream through unchanged.
   */
  private static boolean shouldUseSecureProxy(Object obj) {
    return MarshalRuleStorage.isExternalXmlEnabled() && !isNullOrIsSecureProxyClass(obj);
  }

  /**
   * Either proxy check is enough, so a reader proxy also counts as already wrapped in a
   * byte-stream hook.
   */
  private static boolean isNullOrIsSecureProxyClass(Object obj) {
    return (obj == null) || SecureInputStreamProxy.isInstanceOfSecureInputStreamProxy(obj)
      || SecureReaderProxy.isInstanceOfSecureReaderProxy(obj);
  }
}
