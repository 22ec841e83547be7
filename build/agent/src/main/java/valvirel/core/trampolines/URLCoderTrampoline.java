/*
 * Intercepts the results of URL, path, Base64 and SQL encoding and decoding calls so that one
 * registered implementation can inspect or replace each result. Each static hook is tied by an
 * ExitHookFor descriptor to one library method. It receives that method's arguments followed by
 * the value the method returned, and passes them to the matching abstract method. When no
 * implementation has been constructed, every hook returns the original result unchanged. impl is
 * set by the first subclass instance.
 */
package valvirel.core.trampolines;

import valvirel.core.recompiler.ExitHookFor;

public abstract class URLCoderTrampoline extends BootstrapTrampoline
{
	///////////////////////////////////////////////////////////////////////

	private static URLCoderTrampoline impl;

	///////////////////////////////////////////////////////////////////////

	protected URLCoderTrampoline( )
	{
		// The first instance wins; later instances do not replace impl.
		if( impl == null )
			impl = this;
	}

	///////////////////////////////////////////////////////////////////////

	protected abstract String URLEncoder_encodeImpl( String value, String encoding, String returnString );
	/**
	 * Each Impl method gets the hooked call's input with the original return value last, and its
	 * result is what the static hook returns.
	 */
	protected abstract String URLDecoder_decodeImpl( String value, String encoding, String returnString );
	protected abstract String ParseUtil_encodePathImpl( String value, boolean flag, String returnString );
	protected abstract String ParseUtil_decodeImpl( String value, String returnString );
	protected abstract byte[] ApacheBase64_encodeBase64Impl( byte[] value, byte[] returnBytes );
	protected abstract byte[] ApacheBase64_decodeBase64Impl( byte[] value, byte[] returnBytes );
	protected abstract byte[] JavaBase64_encodeImpl( byte[] value, byte[] returnBytes );
	protected abstract String JavaBase64_encodeToStringImpl( byte[] value, String returnString );
	protected abstract byte[] JavaBase64_decodeImpl( byte[] value, byte[] returnBytes );
	protected abstract byte[] JavaBase64_decodeImpl( String value, byte[] returnBytes );
	/**
	 * The sun.misc encoder and decoder variants also take the receiving encoder or decoder object
	 * as their first argument.
	 */
	protected abstract String JavaBASE64Encoder_encodeImpl( Object ignore, byte[] value, String returnString );
	protected abstract String JavaBASE64Encoder_encodeBufferImpl( Object ignore, byte[] value, String returnString );
	protected abstract byte[] JavaBASE64Decoder_decodeBufferImpl( Object ignore, String value, byte[] returnBytes );
	protected abstract String DefaultEncoder_encodeForSQLImpl( String value, String returnString );

	///////////////////////////////////////////////////////////////////////

		@ExitHookFor( method = "java/net/URLEncoder.encode(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;" )
		public static String encode( Object tag, Class argTypes, String value, String encoding, String returnString )
		{
			// The descriptor reads as a static encode taking two Strings and returning a String;
			// here they arrive as value and encoding, followed by that call's returned string,
			// which is passed back as is when there is no implementation.
			if( impl != null )
				return impl.URLEncoder_encodeImpl( value, encoding, returnString );
			else
				return returnString;
		}

		@ExitHookFor( method = "java/net/URLDecoder.decode(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;" )
		public static String decode( Object tag, Class argTypes, String value, String encoding, String returnString )
		{
			if( impl != null )
				return impl.URLDecoder_decodeImpl( value, encoding, returnString );
			else
				return returnString;
		}

		/**
		 * The Z in the descriptor is a boolean parameter, and it arrives here as flag.
		 */
		@ExitHookFor( method = "sun/net/www/ParseUtil.encodePath(Ljava/lang/String;Z)Ljava/lang/String;" )
		public static String ParseUtil_encodePath( Object tag, Class argTypes, String value, boolean flag, String returnString )
		{
			if( impl != null )
				return impl.ParseUtil_encodePathImpl( value, flag, returnString );
			else
				return returnString;
		}

		@ExitHookFor( method = "sun/net/www/ParseUtil.decode(Ljava/lang/String;)Ljava/lang/String;" )
		public static String ParseUtil_decode( Object tag, Class argTypes, String value, String returnString )
		{
			if( impl != null )
				return impl.ParseUtil_decodeImpl( value, returnString );
			else
				return returnString;
		}

		/**
		 * The Apache Commons Codec descriptors name static methods from byte array to byte array,
		 * so value holds the input bytes and returnBytes the output.
		 */
		@ExitHookFor( method = "org/apache/commons/codec/binary/Base64.encodeBase64([B)[B" )
		public static byte[] ApacheBase64_encodeBase64( Object tag, Class argTypes, byte[] value, byte[] returnBytes )
		{
			if( impl != null )
				return impl.ApacheBase64_encodeBase64Impl( value, returnBytes );
			else
				return returnBytes;
		}

		@ExitHookFor( method = "org/apache/commons/codec/binary/Base64.decodeBase64([B)[B" )
		public static byte[] ApacheBase64_decodeBase64( Object tag, Class argTypes, byte[] value, byte[] returnBytes )
		{
			if( impl != null )
				return impl.ApacheBase64_decodeBase64Impl( value, returnBytes );
			else
				return returnBytes;
		}

		/**
		 * The java.util.Base64 methods are instance methods, so the second parameter holds the
		 * Encoder receiver; the implementation receives only the input and the result.
		 */
		@ExitHookFor( method = "java/util/Base64$Encoder.encode([B)[B" )
		public static byte[] JavaBase64_encode( Object tag, Object thisEncoder, byte[] value, byte[] returnBytes )
		{
			if( impl != null )
				return impl.JavaBase64_encodeImpl( value, returnBytes );
			else
				return returnBytes;
		}

		@ExitHookFor( method = "java/util/Base64$Encoder.encodeToString([B)Ljava/lang/String;" )
		public static String JavaBase64_encodeToString( Object tag, Object thisEncoder, byte[] value, String returnString )
		{
			if( impl != null )
				return impl.JavaBase64_encodeToStringImpl( value, returnString );
			else
				return returnString;
		}

		@ExitHookFor( method = "java/util/Base64$Decoder.decode([B)[B" )
		public static byte[] JavaBase64_decode( Object tag, Object thisDecoder, byte[] value, byte[] returnBytes )
		{
			if( impl != null )
				return impl.JavaBase64_decodeImpl( value, returnBytes );
			else
				return returnBytes;
		}

		/**
		 * This overload of JavaBase64_decode serves the String-input decode method; Java picks it
		 * by the static type of value, and it reaches the String-taking JavaBase64_decodeImpl.
		 */
		@ExitHookFor( method = "java/util/Base64$Decoder.decode(Ljava/lang/String;)[B" )
		public static byte[] JavaBase64_decode( Object tag, Object thisDecoder, String value, byte[] returnBytes )
		{
			if( impl != null )
				return impl.JavaBase64_decodeImpl( value, returnBytes );
			else
				return returnBytes;
		}

		/**
		 * Unlike the java.util.Base64 hooks, these pass the receiver on to the implementation as
		 * its first argument.
		 */
		@ExitHookFor( method = "sun/misc/CharacterEncoder.encode([B)Ljava/lang/String;" )
		public static String JavaBASE64Encoder_encode( Object tag, Object thisCharacterEncoder, byte[] value, String returnString )
		{
			if( impl != null )
				return impl.JavaBASE64Encoder_encodeImpl( thisCharacterEncoder, value, returnString );
			else
				return returnString;
		}

		@ExitHookFor( method = "sun/misc/CharacterEncoder.encodeBuffer([B)Ljava/lang/String;" )
		public static String JavaBASE64Encoder_encodeBuffer( Object tag, Object thisCharacterEncoder, byte[] value, String returnString )
		{
			if( impl != null )
				return impl.JavaBASE64Encoder_encodeBufferImpl( thisCharacterEncoder, value, returnString );
			else
				return returnString;
		}

		@ExitHookFor( method = "sun/misc/CharacterDecoder.decodeBuffer(Ljava/lang/String;)[B" )
		public static byte[] JavaBASE64Decoder_decodeBuffer( Object tag, Object thisCharacterDecoder, String value, byte[] returnBytes )
		{
			if( impl != null )
				return impl.JavaBASE64Decoder_decodeBufferImpl( thisCharacterDecoder, value, returnBytes );
			else
				return returnBytes;
		}

		/**
		 * The descriptor's first argument is an ESAPI Codec and arrives here as dontCare after the
		 * receiver; value is the string given for SQL encoding and returnString is what
		 * encodeForSQL returned.
		 */
		@ExitHookFor( method = "org/owasp/esapi/reference/DefaultEncoder.encodeForSQL(Lorg/owasp/esapi/codecs/Codec;Ljava/lang/String;)Ljava/lang/String;" )
		public static String DefaultEncoder_encodeForSQL( Object tag, Object thisDefaultEncoder, Object dontCare, String value, String returnString )
		{
			if( impl != null )
				return impl.DefaultEncoder_encodeForSQLImpl( value, returnString );
			else
				return returnString;
		}
}
