/*
 * Wraps XMLDecoder.readObject and the result of StringElementHandler.getValue so that one
 * registered implementation can observe and control XML bean decoding. readObject brackets the
 * read with entry and exit events. It passes the decoder's original exception listener to
 * setCustomExceptionListener before the read and to setExceptionListener after it. impl is set by
 * the first subclass instance constructed.
 */
package valvirel.core.trampolines;

import java.beans.ExceptionListener;
import java.beans.XMLDecoder;

import valvirel.core.recompiler.ExitHookFor;
import valvirel.core.recompiler.InvokeHookFor;

public abstract class XmlDecoderTrampoline extends BootstrapTrampoline
{
	///////////////////////////////////////////////////////////////////////

	private static XmlDecoderTrampoline impl;

	///////////////////////////////////////////////////////////////////////

	protected XmlDecoderTrampoline( )
	{
		if( impl == null )
			impl = this;
	}

	///////////////////////////////////////////////////////////////////////

	protected abstract void readObjectEntryEvent( );
	protected abstract void readObjectExitEvent( );
	protected abstract Object readObjectImpl( XMLDecoder xmlDecoder );
	protected abstract void setCustomExceptionListener( XMLDecoder xmlDecoder, ExceptionListener exceptionListener );
	protected abstract void setExceptionListener( XMLDecoder xmlDecoder, ExceptionListener exceptionListener );
	protected abstract Object getStringElementValue( Object object, String string, Object rtValue );

	///////////////////////////////////////////////////////////////////////

	@InvokeHookFor( method = "java/beans/XMLDecoder.readObject()Ljava/lang/Object;" )
	public static Object readObject( XMLDecoder xmlDecoder )
	{
		// If the getter throws, the listener is neither replaced nor restored, since there is no
		// original value to put back; a null result still counts as success, and null is restored.
		boolean failedToGetExceptionListener = false;

		ExceptionListener originalExceptionListener = null;

		try
		{
			originalExceptionListener = xmlDecoder.getExceptionListener( );
		}
		catch( Throwable exception )
		{
			failedToGetExceptionListener = true;
		}

		try
		{
			impl.readObjectEntryEvent( );

			if( !failedToGetExceptionListener )
				impl.setCustomExceptionListener( xmlDecoder, originalExceptionListener );

			return impl.readObjectImpl( xmlDecoder );
		}
		finally
		{
			// This runs whether readObjectImpl returns or throws, and even if the entry event or
			// the listener install failed; the exit event fires before the original listener is
			// put back.
			impl.readObjectExitEvent( );

			if( !failedToGetExceptionListener )
				impl.setExceptionListener( xmlDecoder, originalExceptionListener );
		}
	}

	@ExitHookFor( method = "com/sun/beans/decoder/StringElementHandler.getValue(Ljava/lang/String;)Ljava/lang/Object;" )
	public static Object stringElementHandler_getValue( Object objectCall, Object object, String string, Object rtValue )
	{
		return impl.getStringElementValue( object, string, rtValue );
	}
}
