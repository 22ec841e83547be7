/*
 * Hooks into XML input so that one registered implementation can see or substitute the readers and
 * streams given to SAX, TrAX and StAX parsing. The ExitHookFor hooks receive a getter's receiver
 * and the Reader or InputStream it returned, and they return what the implementation gives back.
 * The InvokeHookFor hooks receive the XMLInputFactory and the createXMLStreamReader arguments but
 * no earlier result, so the implementation itself must produce the stream reader. impl is set by
 * the first subclass instance.
 */
package valvirel.core.trampolines;

import valvirel.core.recompiler.ExitHookFor;
import valvirel.core.recompiler.InvokeHookFor;

public abstract class XmlParserTrampoline extends BootstrapTrampoline
{
	///////////////////////////////////////////////////////////////////////

	private static XmlParserTrampoline impl = null;

	///////////////////////////////////////////////////////////////////////

	protected XmlParserTrampoline( )
	{
		// Only the first subclass instance is stored, and later ones do not replace it.
		if( impl == null )
			impl = this;
	}

	///////////////////////////////////////////////////////////////////////

	protected abstract Object inputSource_getCharacterStream_impl( Object inputSource, Object returnValue );
	protected abstract Object streamSource_getReader_impl( Object streamSource, Object returnValue );
	protected abstract Object inputSource_getByteStream_impl( Object inputSource, Object returnValue );
	/**
	 * Three overloads share this name and are told apart by parameter order: factory and stream;
	 * factory, systemId and stream; factory, stream and encoding. The reader group follows the
	 * same pattern.
	 */
	protected abstract Object xmlInputFactory_createXMLStreamReader_inputStream_impl( Object xmlInputFactory, Object inputStream );
	protected abstract Object xmlInputFactory_createXMLStreamReader_inputStream_impl( Object xmlInputFactory, String systemId, Object inputStream );
	protected abstract Object xmlInputFactory_createXMLStreamReader_inputStream_impl( Object xmlInputFactory, Object inputStream, String encoding );
	protected abstract Object xmlInputFactory_createXMLStreamReader_reader_impl( Object xmlInputFactory, Object reader );
	protected abstract Object xmlInputFactory_createXMLStreamReader_reader_impl( Object xmlInputFactory, String systemId, Object reader );
	protected abstract Object xmlInputFactory_createXMLStreamReader_reader_impl( Object xmlInputFactory, Object reader, String encoding );

	///////////////////////////////////////////////////////////////////////

	@ExitHookFor( override = true, method = "org/xml/sax/InputSource.getCharacterStream()Ljava/io/Reader;" )
	public static Object inputSource_getCharacterStream( Object tag, Object inputSource, Object returnValue )
	{
		// returnValue is the Reader the getter produced and may be null when none was set; the
		// hook returns the implementation's result in its place.
		return impl.inputSource_getCharacterStream_impl( inputSource, returnValue );
	}

	@ExitHookFor( override = true, method = "javax/xml/transform/stream/StreamSource.getReader()Ljava/io/Reader;" )
	public static Object streamSource_getReader( Object tag, Object streamSource, Object returnValue )
	{
		return impl.streamSource_getReader_impl( streamSource, returnValue );
	}

	@ExitHookFor( override = true, method = "org/xml/sax/InputSource.getByteStream()Ljava/io/InputStream;" )
	public static Object inputSource_getByteStream( Object tag, Object inputSource, Object returnValue )
	{
		// This has the same shape as the character-stream hook, but returnValue is the InputStream
		// from getByteStream.
		return impl.inputSource_getByteStream_impl( inputSource, returnValue );
	}

	/**
	 * There is no returnValue parameter: as an invoke hook it gets the factory as receiver plus
	 * the original arguments, and it returns the implementation's result as the reader.
	 */
	@InvokeHookFor( method = "javax/xml/stream/XMLInputFactory.createXMLStreamReader(Ljava/io/InputStream;)Ljavax/xml/stream/XMLStreamReader;" )
	public static Object xmlInputFactory_createXMLStreamReader_inputStream( Object xmlInputFactory, Object inputStream )
	{
		return impl.xmlInputFactory_createXMLStreamReader_inputStream_impl( xmlInputFactory, inputStream );
	}

	/**
	 * The String here is the systemId, which comes before the stream in this descriptor; overload
	 * resolution depends on that order, since the encoding variant puts its String last.
	 */
	@InvokeHookFor( method = "javax/xml/stream/XMLInputFactory.createXMLStreamReader(Ljava/lang/String;Ljava/io/InputStream;)Ljavax/xml/stream/XMLStreamReader;" )
	public static Object xmlInputFactory_createXMLStreamReader_inputStream( Object xmlInputFactory, String systemId, Object inputStream )
	{
		return impl.xmlInputFactory_createXMLStreamReader_inputStream_impl( xmlInputFactory, systemId, inputStream );
	}

	@InvokeHookFor( method = "javax/xml/stream/XMLInputFactory.createXMLStreamReader(Ljava/io/InputStream;Ljava/lang/String;)Ljavax/xml/stream/XMLStreamReader;" )
	public static Object xmlInputFactory_createXMLStreamReader_inputStream( Object xmlInputFactory, Object inputStream, String encoding )
	{
		return impl.xmlInputFactory_createXMLStreamReader_inputStream_impl( xmlInputFactory, inputStream, encoding );
	}

	/**
	 * These are the Reader-based counterparts of the three stream overloads, with the same
	 * argument orders.
	 */
	@InvokeHookFor( method = "javax/xml/stream/XMLInputFactory.createXMLStreamReader(Ljava/io/Reader;)Ljavax/xml/stream/XMLStreamReader;" )
	public static Object xmlInputFactory_createXMLStreamReader_reader( Object xmlInputFactory, Object reader )
	{
		return impl.xmlInputFactory_createXMLStreamReader_reader_impl( xmlInputFactory, reader );
	}

	@InvokeHookFor( method = "javax/xml/stream/XMLInputFactory.createXMLStreamReader(Ljava/lang/String;Ljava/io/Reader;)Ljavax/xml/stream/XMLStreamReader;" )
	public static Object xmlInputFactory_createXMLStreamReader_reader( Object xmlInputFactory, String systemId, Object reader )
	{
		return impl.xmlInputFactory_createXMLStreamReader_reader_impl( xmlInputFactory, systemId, reader );
	}

	@InvokeHookFor( method = "javax/xml/stream/XMLInputFactory.createXMLStreamReader(Ljava/io/Reader;Ljava/lang/String;)Ljavax/xml/stream/XMLStreamReader;" )
	public static Object xmlInputFactory_createXMLStreamReader_reader( Object xmlInputFactory, Object reader, String encoding )
	{
		return impl.xmlInputFactory_createXMLStreamReader_reader_impl( xmlInputFactory, reader, encoding );
	}
}
