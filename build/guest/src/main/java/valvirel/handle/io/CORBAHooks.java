/*
 * Wraps CORBA and RMI-IIOP operations in static hooks: DataInputStream and DataOutputStream,
 * portable and CORBA_2_3 streams, Any accessors, javax.rmi.CORBA.Util and PortableRemoteObject.
 * Every hook follows one of two patterns. Most get a token from
 * ObjectStreamHandle.startDeserialEvent(caller), run the original operation with unchanged
 * arguments, and pass the token to endDeserialEvent in a finally block. The CORBA_2_3 read_Object,
 * read_TypeCode and read_any hooks, and the CORBA_2_3 write_Object, write_TypeCode, write_any and
 * write_Context hooks, instead forward to their portable-stream counterparts, so one call still
 * makes a single start/end pair. Apart from that per-call token, the hooks share no state.
 */
package valvirel.handle.io;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.rmi.CORBA.Util;
import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.Any;
import org.omg.CORBA.AnySeqHolder;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.DataInputStream;
import org.omg.CORBA.DataOutputStream;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;
import org.omg.CORBA_2_3.portable.InputStream;

import valvirel.core.cache.ThreadStackEvent;
import valvirel.core.recompiler.CallerHookFor;

/**
 * Static hooks for CORBA and RMI-IIOP calls: Data and portable stream reads and writes, Any
 * accessors, javax.rmi.CORBA.Util and PortableRemoteObject. Each hook makes the original call with
 * the same arguments. It brackets that call with ObjectStreamHandle.startDeserialEvent and
 * endDeserialEvent for the class that made the call. The class is final and holds no fields; the
 * only state a hook carries is the ThreadStackEvent token passed from the start call to the end call.
 */
public final class CORBAHooks
{
	/**
	 * The descriptor string names the matched method by internal class name, method name and JVM
	 * signature. The Java parameters mirror it: the receiver comes first, then the original
	 * arguments in order, then the caller Class. Every instance-method hook below keeps this
	 * layout, so a new hook must match both the descriptor and that parameter order.
	 */
	@CallerHookFor( method = "org/omg/CORBA/DataInputStream.read_any()Lorg/omg/CORBA/Any;" )
	public static org.omg.CORBA.Any DataInputStream_read_any(final DataInputStream ois, final Class caller)
	{
		// The token is taken before the try so that the finally block can see it. If
		// startDeserialEvent itself throws, the try is never entered and no end call is made for
		// that attempt.
		final ThreadStackEvent currentEvent = ObjectStreamHandle.startDeserialEvent(caller);
		
		try
		{
			// The Any from the stream is handed back as is. Any exception from read_any propagates
			// to the caller only after the finally block has closed the event.
			return ois.read_any();
		}
		finally
		{
			// This runs on both normal return and exception. Each start that returned a token
			// therefore gets exactly one end with that same token, even when the read fails
			// partway through the stream.
			ObjectStreamHandle.endDeserialEvent(currentEvent);
		}
	}
	
	/**
	 * The result type is spelled org.omg.CORBA.Object because the plain name Object in this file
	 * means java.lang.Object. The hook otherwise uses the same bracket as read_any.
	 */
	@CallerHookFor( method = "org/omg/CORBA/DataInputStream.read_Object()Lorg/omg/CORBA/Object;" )
	public static org.omg.CORBA.Object DataInputStream_read_Object(final DataInputStream ois, final Class caller)
	{
		final ThreadStackEvent currentEvent = ObjectStreamHandle.startDeserialEvent(caller);
		
		try
		{
			return ois.read_Object();
		}
		finally
		{
			ObjectStreamHandle.endDeserialEvent(currentEvent);
		}
	}
	
	/**
	 * read_Abstract returns a plain java.lang.Object, which may be either an object reference or a
	 * value, so the return type stays unqualified.
	 */
	@CallerHookFor( method = "org/omg/CORBA/DataInputStream.read_Abstract()Ljava/lang/Object;" )
	public static Object DataInputStream_read_Abstract(final DataInputStream ois, final Class caller)
	{
		final ThreadStackEvent currentEvent = ObjectStreamHandle.startDeserialEvent(caller);
		
		try
		{
			return ois.read_Abstract();
		}
		finally
		{
			ObjectStreamHandle.endDeserialEvent(currentEvent);
		}
	}
	
	/**
	 * Same start/end bracket around DataInputStream.read_Value. The Serializable result passes
	 * through unchanged.
	 */
	@CallerHookFor( method = "org/omg/CORBA/DataInputStream.read_Value()Ljava/io/Serializable;" )
	public static Serializable DataInputStream_read_Value(final DataInputStream ois, final Class caller)
	{
		final ThreadStackEvent currentEvent = ObjectStreamHandle.startDeserialEvent(caller);
		
		try
		{
			return ois.read_Value();
		}
		finally
		{
			ObjectStreamHandle.endDeserialEvent(currentEvent);
		}
	}
	
	/**
	 * Same bracket around DataInputStream.read_TypeCode. The TypeCode is returned without
	 * inspection.
	 */
	@CallerHookFor( method = "org/omg/CORBA/DataInputStream.read_TypeCode()Lorg/omg/CORBA/TypeCode;" )
	public static TypeCode DataInputStream_read_TypeCode(final DataInputStream ois, final Class caller)
	{
		final ThreadStackEvent currentEvent = ObjectStreamHandle.startDeserialEvent(caller);
		
		try
		{
			return ois.read_TypeCode();
		}
		finally
		{
			ObjectStreamHandle.endDeserialEvent(currentEvent);
		}
	}
	
	/**
	 * read_any_array returns nothing, because the values are placed in the supplied AnySeqHolder.
	 * offset and length are forwarded exactly as given, with no range check here, so bounds
	 * handling is left entirely to the stream implementation.
	 */
	@CallerHookFor( method = "org/omg/CORBA/DataInputStream.read_any_array(Lorg/omg/CORBA/AnySeqHolder;II)V" )
	public static void DataInputStream_read_any_array(final DataInputStream ois, final AnySeqHolder seqh,
	                                                  final int offset, final int length, final Class caller)
	{
		final ThreadStackEvent currentEvent = ObjectStreamHandle.startDeserialEvent(caller);
		
		try
		{
			ois.read_any_array(seqh, offset, length);
		}
		finally
		{
			ObjectStreamHandle.endDeserialEvent(currentEvent);
		}
	}
	
	/**
	 * From here on, the unqualified InputStream is the imported
	 * org.omg.CORBA_2_3.portable.InputStream. The unqualified OutputStream further down is
	 * org.omg.CORBA.portable.OutputStream. Other stream levels are written out in full, so check
	 * which package a hook's receiver belongs to before editing it.
	 */
	@CallerHookFor( method = "org/omg/CORBA_2_3/portable/InputStream.read_value()Ljava/io/Serializable;" )
	public static Serializable InputStream23_read_value(final InputStream ois, final Class caller)
	{
		final ThreadStackEvent currentEvent = ObjectStreamHandle.startDeserialEvent(caller);
		
		try
		{
			return ois.read_value();
		}
		finally
		{
			ObjectStreamHandle.endDeserialEvent(currentEvent);
		}
	}
	
	/**
	 * The five InputStream23_read_value overloads are distinguished only by their middle
	 * parameter: none, Class, BoxedValueHelper, String or Serializable. This matches the
	 * read_value descriptors. Because caller is always last, this overload has two Class
	 * parameters: the first is the expected value type and the second is only for the event.
	 */
	@CallerHookFor( method = "org/omg/CORBA_2_3/portable/InputStream.read_value(Ljava/lang/Class;)Ljava/io/Serializable;" )
	public static Serializable InputStream23_read_value(final InputStream ois, final Class clazz,
	                                                    final Class caller)
	{
		final ThreadStackEvent currentEvent = ObjectStreamHandle.startDeserialEvent(caller);
		
		try
		{
			// clazz goes to read_value as the expected type, while caller is used only for the
			// start call above.
			return ois.read_value(clazz);
		}
		finally
		{
			ObjectStreamHandle.endDeserialEvent(currentEvent);
		}
	}
	
	/**
	 * The BoxedValueHelper is forwarded to read_value as given, and the hook does not touch it.
	 */
	@CallerHookFor( method = "org/omg/CORBA_2_3/portable/InputStream.read_value(Lorg/omg/CORBA/portable/BoxedValueHelper;)Ljava/io/Serializable;" )
	public static Serializable InputStream23_read_value(final InputStream ois,
	                                                    final BoxedValueHelper factory, final Class caller)
	{
		final ThreadStackEvent currentEvent = ObjectStreamHandle.startDeserialEvent(caller);
		
		try
		{
			return ois.read_value(factory);
		}
		finally
		{
			ObjectStreamHandle.endDeserialEvent(currentEvent);
		}
	}
	
	/**
	 * The String is passed on as read_value's repository-id argument. The caller Class still comes
	 * after it.
	 */
	@CallerHookFor( method = "org/omg/CORBA_2_3/portable/InputStream.read_value(Ljava/lang/String;)Ljava/io/Serializable;" )
	public static Serializable InputStream23_read_value(final InputStream ois, final String id,
	                                                    final Class caller)
	{
		final ThreadStackEvent currentEvent = ObjectStreamHandle.startDeserialEvent(caller);
		
		try
		{
			return ois.read_value(id);
		}
		finally
		{
			ObjectStreamHandle.endDeserialEvent(currentEvent);
		}
	}
	
	/**
	 * The Serializable argument is handed to read_value unchanged. Whatever read_value returns is
	 * what the caller receives.
	 */
	@CallerHookFor( method = "org/omg/CORBA_2_3/portable/InputStream.read_value(Ljava/io/Serializable;)Ljava/io/Serializable;" )
	public static Serializable InputStream23_read_value(final InputStream ois, final Serializable value,
	                                                    final Class caller)
	{
		final ThreadStackEvent currentEvent = ObjectStreamHandle.startDeserialEvent(caller);
		
		try
		{
			return ois.read_value(value);
		}
		finally
		{
			ObjectStreamHandle.endDeserialEvent(currentEvent);
		}
	}
	
	/**
	 * Same bracket around the no-argument read_abstract_interface on the CORBA_2_3 stream.
	 */
	@CallerHookFor( method = "org/omg/CORBA_2_3/portable/InputStream.read_abstract_interface()Ljava/lang/Object;" )
	public static Object InputStream23_read_abstract_interface(final InputStream ois, final Class caller)
	{
		final ThreadStackEvent currentEvent = ObjectStreamHandle.startDeserialEvent(caller);
		
		try
		{
			return ois.read_abstract_interface();
		}
		finally
		{
			ObjectStreamHandle.endDeserialEvent(currentEvent);
		}
	}
	
	/**
	 * As with read_value(Class), the first Class is the expected type passed to
	 * read_abstract_interface and the last is the caller.
	 */
	@CallerHookFor( method = "org/omg/CORBA_2_3/portable/InputStream.read_abstract_interface(Ljava/lang/Class;)Ljava/lang/Object;" )
	public static Object InputStream23_read_abstract_interface(final InputStream ois, final Class clazz,
	                                                           final Class caller)
	{
		final ThreadStackEvent currentEvent = ObjectStreamHandle.startDeserialEvent(caller);
		
		try
		{
			return ois.read_abstract_interface(clazz);
		}
		finally
		{
			ObjectStreamHandle.endDeserialEvent(currentEvent);
		}
	}
	
	/**
	 * The receiver is written as org.omg.CORBA.portable.InputStream because the unqualified name
	 * here means the CORBA_2_3 subclass. The CORBA_2_3 read_Object, read_TypeCode and read_any
	 * hooks below reuse this portable group.
	 */
	@CallerHookFor( method = "org/omg/CORBA/portable/InputStream.read_Object()Lorg/omg/CORBA/Object;" )
	public static org.omg.CORBA.Object InputStream_read_Object(final org.omg.CORBA.portable.InputStream ois,
	                                                           final Class caller)
	{
		final ThreadStackEvent currentEvent = ObjectStreamHandle.startDeserialEvent(caller);
		
		try
		{
			return ois.read_Object();
		}
		finally
		{
			ObjectStreamHandle.endDeserialEvent(currentEvent);
		}
	}
	
	/**
	 * Portable-level read_TypeCode, bracketed like the others. InputStream23_read_TypeCode also
	 * goes through this method.
	 */
	@CallerHookFor( method = "org/omg/CORBA/portable/InputStream.read_TypeCode()Lorg/omg/CORBA/TypeCode;" )
	public static TypeCode InputStream_read_TypeCode(final org.omg.CORBA.portable.InputStream ois,
	                                                 final Class caller)
	{
		final ThreadStackEvent currentEvent = ObjectStreamHandle.startDeserialEvent(caller);
		
		try
		{
			return ois.read_TypeCode();
		}
		finally
		{
			ObjectStreamHandle.endDeserialEvent(currentEvent);
		}
	}
	
	/**
	 * Portable-level read_any. The CORBA_2_3 variant forwards here, so that path also gets its
	 * single event here.
	 */
	@CallerHookFor( method = "org/omg/CORBA/portable/InputStream.read_any()Lorg/omg/CORBA/Any;" )
	public static org.omg.CORBA.Any InputStream_read_any(final org.omg.CORBA.portable.InputStream ois,
	                                                     final Class caller)
	{
		final ThreadStackEvent currentEvent = ObjectStreamHandle.startDeserialEvent(caller);
		
		try
		{
			return ois.read_any();
		}
		finally
		{
			ObjectStreamHandle.endDeserialEvent(currentEvent);
		}
	}
	
	/**
	 * The two-argument read_Object hook: clazz is forwarded as the type argument and caller is
	 * kept only for the event.
	 */
	@CallerHookFor( method = "org/omg/CORBA/portable/InputStream.read_Object(Ljava/lang/Class;)Lorg/omg/CORBA/Object;" )
	public static org.omg.CORBA.Object InputStream_read_Object(final org.omg.CORBA.portable.InputStream ois,
	                                                           final Class clazz, final Class caller)
	{
		final ThreadStackEvent currentEvent = ObjectStreamHandle.startDeserialEvent(caller);
		
		try
		{
			return ois.read_Object(clazz);
		}
		finally
		{
			ObjectStreamHandle.endDeserialEvent(currentEvent);
		}
	}
	
	/**
	 * A CORBA_2_3 InputStream is also a portable InputStream, so this hook hands the receiver and
	 * caller to InputStream_read_Object, and that method opens and closes the event. Adding a
	 * bracket here as well would call startDeserialEvent twice for one read.
	 */
	@CallerHookFor( method = "org/omg/CORBA_2_3/portable/InputStream.read_Object()Lorg/omg/CORBA/Object;" )
	public static org.omg.CORBA.Object InputStream23_read_Object(final org.omg.CORBA_2_3.portable.InputStream ois,
	                                                             final Class caller)
	{
		return InputStream_read_Object(ois, caller);
	}
	
	/**
	 * Forwards to the portable read_TypeCode hook with the same receiver and caller, without an
	 * event of its own.
	 */
	@CallerHookFor( method = "org/omg/CORBA_2_3/portable/InputStream.read_TypeCode()Lorg/omg/CORBA/TypeCode;" )
	public static TypeCode InputStream23_read_TypeCode(final org.omg.CORBA_2_3.portable.InputStream ois,
	                                                   final Class caller)
	{
		return InputStream_read_TypeCode(ois, caller);
	}
	
	/**
	 * Forwards to InputStream_read_any, which does the bracketing.
	 */
	@CallerHookFor( method = "org/omg/CORBA_2_3/portable/InputStream.read_any()Lorg/omg/CORBA/Any;" )
	public static org.omg.CORBA.Any InputStream23_read_any(final org.omg.CORBA_2_3.portable.InputStream ois,
	                                                       final Class caller)
	{
		return InputStream_read_any(ois, caller);
	}
	
	/**
	 * Passes clazz together with caller to the portable two-argument read_Object hook, keeping the
	 * argument order intact.
	 */
	@CallerHookFor( method = "org/omg/CORBA_2_3/portable/InputStream.read_Object(Ljava/lang/Class;)Lorg/omg/CORBA/Object;" )
	public static org.omg.CORBA.Object InputStream23_read_Object(final org.omg.CORBA_2_3.portable.InputStream ois,
	                                                             final Class clazz, final Class caller)
	{
		return InputStream_read_Object(ois, clazz, caller);
	}
	
	/**
	 * Any accessors that read no stream, such as type, are still wrapped in the same start/end
	 * bracket as the stream reads.
	 */
	@CallerHookFor( method = "org/omg/CORBA/Any.type()Lorg/omg/CORBA/TypeCode;" )
	public static TypeCode Any_type(final org.omg.CORBA.Any any, final Class caller)
	{
		final ThreadStackEvent currentEvent = ObjectStreamHandle.startDeserialEvent(caller);
		
		try
		{
			return any.type();
		}
		finally
		{
			ObjectStreamHandle.endDeserialEvent(currentEvent);
		}
	}
	
	/**
	 * read_value fills this Any from stream according to tc and returns nothing. MARSHAL is a
	 * CORBA system exception and therefore unchecked, so the throws clause documents it rather
	 * than forcing callers to handle it. The finally block still closes the event when it is
	 * thrown.
	 */
	@CallerHookFor( method = "org/omg/CORBA/Any.read_value(Lorg/omg/CORBA/portable/InputStream;Lorg/omg/CORBA/TypeCode;)V" )
	public static void Any_read_value(final org.omg.CORBA.Any any, final org.omg.CORBA.portable.InputStream stream,
	                                  final TypeCode tc, final Class caller) throws MARSHAL
	{
		final ThreadStackEvent currentEvent = ObjectStreamHandle.startDeserialEvent(caller);
		
		try
		{
			any.read_value(stream, tc);
		}
		finally
		{
			ObjectStreamHandle.endDeserialEvent(currentEvent);
		}
	}
	
	/**
	 * extract_any may throw the unchecked BAD_OPERATION. The event is closed before the exception
	 * reaches the caller.
	 */
	@CallerHookFor( method = "org/omg/CORBA/Any.extract_any()Lorg/omg/CORBA/Any;" )
	public static org.omg.CORBA.Any Any_extract_any(final org.omg.CORBA.Any any, final Class caller)
			throws BAD_OPERATION
	{
		final ThreadStackEvent currentEvent = ObjectStreamHandle.startDeserialEvent(caller);
		
		try
		{
			return any.extract_any();
		}
		finally
		{
			ObjectStreamHandle.endDeserialEvent(currentEvent);
		}
	}
	
	/**
	 * Same pattern for extract_Object: the result is returned untouched, and BAD_OPERATION
	 * propagates after the end call.
	 */
	@CallerHookFor( method = "org/omg/CORBA/Any.extract_Object()Lorg/omg/CORBA/Object;" )
	public static org.omg.CORBA.Object Any_extract_Object(final org.omg.CORBA.Any any, final Class caller)
			throws BAD_OPERATION
	{
		final ThreadStackEvent currentEvent = ObjectStreamHandle.startDeserialEvent(caller);
		
		try
		{
			return any.extract_Object();
		}
		finally
		{
			ObjectStreamHandle.endDeserialEvent(currentEvent);
		}
	}
	
	/**
	 * Same pattern for extract_Value, returning the Serializable held by the Any.
	 */
	@CallerHookFor( method = "org/omg/CORBA/Any.extract_Value()Ljava/io/Serializable;" )
	public static Serializable Any_extract_Value(final org.omg.CORBA.Any any, final Class caller)
			throws BAD_OPERATION
	{
		final ThreadStackEvent currentEvent = ObjectStreamHandle.startDeserialEvent(caller);
		
		try
		{
			return any.extract_Value();
		}
		finally
		{
			ObjectStreamHandle.endDeserialEvent(currentEvent);
		}
	}
	
	/**
	 * Same pattern for extract_TypeCode.
	 */
	@CallerHookFor( method = "org/omg/CORBA/Any.extract_TypeCode()Lorg/omg/CORBA/TypeCode;" )
	public static TypeCode Any_extract_TypeCode(final org.omg.CORBA.Any any, final Class caller)
			throws BAD_OPERATION
	{
		final ThreadStackEvent currentEvent = ObjectStreamHandle.startDeserialEvent(caller);
		
		try
		{
			return any.extract_TypeCode();
		}
		finally
		{
			ObjectStreamHandle.endDeserialEvent(currentEvent);
		}
	}
	
	/**
	 * extract_Streamable declares BAD_INV_ORDER rather than BAD_OPERATION, matching the Any method
	 * it stands in for. That exception is unchecked as well.
	 */
	@CallerHookFor( method = "org/omg/CORBA/Any.extract_Streamable()Lorg/omg/CORBA/portable/Streamable;" )
	public static Streamable Any_extract_Streamable(final org.omg.CORBA.Any any, final Class caller)
			throws BAD_INV_ORDER
	{
		final ThreadStackEvent currentEvent = ObjectStreamHandle.startDeserialEvent(caller);
		
		try
		{
			return any.extract_Streamable();
		}
		finally
		{
			ObjectStreamHandle.endDeserialEvent(currentEvent);
		}
	}
	
	/**
	 * write_value copies this Any's contents to os. Although it writes, it opens its event through
	 * startDeserialEvent, like every other hook in the class.
	 */
	@CallerHookFor( method = "org/omg/CORBA/Any.write_value(Lorg/omg/CORBA/portable/OutputStream;)V" )
	public static void Any_write_value(final org.omg.CORBA.Any any, final org.omg.CORBA.portable.OutputStream os,
	                                   final Class caller)
	{
		final ThreadStackEvent currentEvent = ObjectStreamHandle.startDeserialEvent(caller);
		
		try
		{
			any.write_value(os);
		}
		finally
		{
			ObjectStreamHandle.endDeserialEvent(currentEvent);
		}
	}
	
	/**
	 * The insert hooks return nothing and change the receiver Any in place. The inserted value is
	 * passed through unchanged.
	 */
	@CallerHookFor( method = "org/omg/CORBA/Any.insert_any(Lorg/omg/CORBA/Any;)V" )
	public static void Any_insert_any(final org.omg.CORBA.Any any, final org.omg.CORBA.Any a, final Class caller)
	{
		final ThreadStackEvent currentEvent = ObjectStreamHandle.startDeserialEvent(caller);
		
		try
		{
			any.insert_any(a);
		}
		finally
		{
			ObjectStreamHandle.endDeserialEvent(currentEvent);
		}
	}
	
	/**
	 * This single-argument insert_Object overload is chosen over the TypeCode overload further
	 * down by its parameter count. Both keep caller last.
	 */
	@CallerHookFor( method = "org/omg/CORBA/Any.insert_Object(Lorg/omg/CORBA/Object;)V" )
	public static void Any_insert_Object(final org.omg.CORBA.Any any, final org.omg.CORBA.Object o,
	                                     final Class caller)
	{
		final ThreadStackEvent currentEvent = ObjectStreamHandle.startDeserialEvent(caller);
		
		try
		{
			any.insert_Object(o);
		}
		finally
		{
			ObjectStreamHandle.endDeserialEvent(currentEvent);
		}
	}
	
	/**
	 * insert_Value without a TypeCode, wrapped in the same bracket.
	 */
	@CallerHookFor( method = "org/omg/CORBA/Any.insert_Value(Ljava/io/Serializable;)V" )
	public static void Any_insert_Value(final org.omg.CORBA.Any any, final java.io.Serializable v,
	                                    final Class caller)
	{
		final ThreadStackEvent currentEvent = ObjectStreamHandle.startDeserialEvent(caller);
		
		try
		{
			any.insert_Value(v);
		}
		finally
		{
			ObjectStreamHandle.endDeserialEvent(currentEvent);
		}
	}
	
	/**
	 * The two-argument insert_Value forwards both v and tc. The declared MARSHAL is unchecked and
	 * passes through after the end call.
	 */
	@CallerHookFor( method = "org/omg/CORBA/Any.insert_Value(Ljava/io/Serializable;Lorg/omg/CORBA/TypeCode;)V" )
	public static void Any_insert_Value(final org.omg.CORBA.Any any, final Serializable v, final TypeCode tc,
	                                    final Class caller) throws MARSHAL
	{
		final ThreadStackEvent currentEvent = ObjectStreamHandle.startDeserialEvent(caller);
		
		try
		{
			any.insert_Value(v, tc);
		}
		finally
		{
			ObjectStreamHandle.endDeserialEvent(currentEvent);
		}
	}
	
	/**
	 * insert_Object with an explicit TypeCode declares BAD_PARAM, another unchecked system
	 * exception. The finally block still runs if it is thrown.
	 */
	@CallerHookFor( method = "org/omg/CORBA/Any.insert_Object(Lorg/omg/CORBA/Object;Lorg/omg/CORBA/TypeCode;)V" )
	public static void Any_insert_Object(final org.omg.CORBA.Any any, final org.omg.CORBA.Object o,
	                                     final TypeCode tc, final Class caller) throws BAD_PARAM
	{
		final ThreadStackEvent currentEvent = ObjectStreamHandle.startDeserialEvent(caller);
		
		try
		{
			any.insert_Object(o, tc);
		}
		finally
		{
			ObjectStreamHandle.endDeserialEvent(currentEvent);
		}
	}
	
	/**
	 * Stores tc into the Any within the usual bracket.
	 */
	@CallerHookFor( method = "org/omg/CORBA/Any.insert_TypeCode(Lorg/omg/CORBA/TypeCode;)V" )
	public static void Any_insert_TypeCode(final org.omg.CORBA.Any any, final TypeCode tc,
	                                       final Class caller)
	{
		final ThreadStackEvent currentEvent = ObjectStreamHandle.startDeserialEvent(caller);
		
		try
		{
			any.insert_TypeCode(tc);
		}
		finally
		{
			ObjectStreamHandle.endDeserialEvent(currentEvent);
		}
	}
	
	/**
	 * Stores the Streamable into the Any within the usual bracket.
	 */
	@CallerHookFor( method = "org/omg/CORBA/Any.insert_Streamable(Lorg/omg/CORBA/portable/Streamable;)V" )
	public static void Any_insert_Streamable(final org.omg.CORBA.Any any, final Streamable s,
	                                         final Class caller)
	{
		final ThreadStackEvent currentEvent = ObjectStreamHandle.startDeserialEvent(caller);
		
		try
		{
			any.insert_Streamable(s);
		}
		finally
		{
			ObjectStreamHandle.endDeserialEvent(currentEvent);
		}
	}
	
	/**
	 * insert_fixed forwards the BigDecimal and its TypeCode as given. BAD_INV_ORDER is declared
	 * here as the Any method declares it.
	 */
	@CallerHookFor( method = "org/omg/CORBA/Any.insert_fixed(Ljava/math/BigDecimal;Lorg/omg/CORBA/TypeCode;)V" )
	public static void Any_insert_fixed(final org.omg.CORBA.Any any, final BigDecimal bd, final TypeCode tc,
	                                    final Class caller) throws BAD_INV_ORDER
	{
		final ThreadStackEvent currentEvent = ObjectStreamHandle.startDeserialEvent(caller);
		
		try
		{
			any.insert_fixed(bd, tc);
		}
		finally
		{
			ObjectStreamHandle.endDeserialEvent(currentEvent);
		}
	}
	
	/**
	 * DataOutputStream writes use the same start/end pair as the reads. The receiver is named oos,
	 * but it is a CORBA DataOutputStream, not java.io.ObjectOutputStream.
	 */
	@CallerHookFor( method = "org/omg/CORBA/DataOutputStream.write_any(Lorg/omg/CORBA/Any;)V" )
	public static void DataOutputStream_write_any(final DataOutputStream oos, final org.omg.CORBA.Any a,
	                                              final Class caller)
	{
		final ThreadStackEvent currentEvent = ObjectStreamHandle.startDeserialEvent(caller);
		
		try
		{
			oos.write_any(a);
		}
		finally
		{
			ObjectStreamHandle.endDeserialEvent(currentEvent);
		}
	}
	
	/**
	 * Same bracket around DataOutputStream.write_Object. The parameter holds an
	 * org.omg.CORBA.Object reference.
	 */
	@CallerHookFor( method = "org/omg/CORBA/DataOutputStream.write_Object(Lorg/omg/CORBA/Object;)V" )
	public static void DataOutputStream_write_Object(final DataOutputStream oos, final org.omg.CORBA.Object o2,
	                                                 final Class caller)
	{
		final ThreadStackEvent currentEvent = ObjectStreamHandle.startDeserialEvent(caller);
		
		try
		{
			oos.write_Object(o2);
		}
		finally
		{
			ObjectStreamHandle.endDeserialEvent(currentEvent);
		}
	}
	
	/**
	 * write_Abstract takes a java.lang.Object and forwards it unchanged.
	 */
	@CallerHookFor( method = "org/omg/CORBA/DataOutputStream.write_Abstract(Ljava/lang/Object;)V" )
	public static void DataOutputStream_write_Abstract(final DataOutputStream oos, final Object o2,
	                                                   final Class caller)
	{
		final ThreadStackEvent currentEvent = ObjectStreamHandle.startDeserialEvent(caller);
		
		try
		{
			oos.write_Abstract(o2);
		}
		finally
		{
			ObjectStreamHandle.endDeserialEvent(currentEvent);
		}
	}
	
	/**
	 * Same bracket around DataOutputStream.write_Value.
	 */
	@CallerHookFor( method = "org/omg/CORBA/DataOutputStream.write_Value(Ljava/io/Serializable;)V" )
	public static void DataOutputStream_write_Value(final DataOutputStream oos, final Serializable s,
	                                                final Class caller)
	{
		final ThreadStackEvent currentEvent = ObjectStreamHandle.startDeserialEvent(caller);
		
		try
		{
			oos.write_Value(s);
		}
		finally
		{
			ObjectStreamHandle.endDeserialEvent(currentEvent);
		}
	}
	
	/**
	 * Same bracket around DataOutputStream.write_TypeCode.
	 */
	@CallerHookFor( method = "org/omg/CORBA/DataOutputStream.write_TypeCode(Lorg/omg/CORBA/TypeCode;)V" )
	public static void DataOutputStream_write_TypeCode(final DataOutputStream oos, final TypeCode tc,
	                                                   final Class caller)
	{
		final ThreadStackEvent currentEvent = ObjectStreamHandle.startDeserialEvent(caller);
		
		try
		{
			oos.write_TypeCode(tc);
		}
		finally
		{
			ObjectStreamHandle.endDeserialEvent(currentEvent);
		}
	}
	
	/**
	 * As with read_any_array, offset and length go straight to write_any_array with no checking
	 * here. For example, offset 2 and length 3 ask the stream to write a[2] through a[4].
	 */
	@CallerHookFor( method = "org/omg/CORBA/DataOutputStream.write_any_array([Lorg/omg/CORBA/Any;II)V" )
	public static void DataOutputStream_write_any_array(final DataOutputStream oos, final Any[] a,
	                                                    final int offset, final int length, final Class caller)
	{
		final ThreadStackEvent currentEvent = ObjectStreamHandle.startDeserialEvent(caller);
		
		try
		{
			oos.write_any_array(a, offset, length);
		}
		finally
		{
			ObjectStreamHandle.endDeserialEvent(currentEvent);
		}
	}
	
	/**
	 * The receiver is written as org.omg.CORBA_2_3.portable.OutputStream because the unqualified
	 * OutputStream in this file is the portable level, which has no write_value.
	 */
	@CallerHookFor( method = "org/omg/CORBA_2_3/portable/OutputStream.write_value(Ljava/io/Serializable;)V" )
	public static void OutputStream23_write_value(final org.omg.CORBA_2_3.portable.OutputStream oos,
	                                              final java.io.Serializable value, final Class caller)
	{
		final ThreadStackEvent currentEvent = ObjectStreamHandle.startDeserialEvent(caller);
		
		try
		{
			oos.write_value(value);
		}
		finally
		{
			ObjectStreamHandle.endDeserialEvent(currentEvent);
		}
	}
	
	/**
	 * Like the read_value overloads, the write_value hooks differ only in their middle parameter.
	 * Here clazz is the value type passed to write_value, and caller follows it.
	 */
	@CallerHookFor( method = "org/omg/CORBA_2_3/portable/OutputStream.write_value(Ljava/io/Serializable;Ljava/lang/Class;)V" )
	public static void OutputStream23_write_value(final org.omg.CORBA_2_3.portable.OutputStream oos, final Serializable obj,
	                                              final Class clazz, final Class caller)
	{
		final ThreadStackEvent currentEvent = ObjectStreamHandle.startDeserialEvent(caller);
		
		try
		{
			oos.write_value(obj, clazz);
		}
		finally
		{
			ObjectStreamHandle.endDeserialEvent(currentEvent);
		}
	}
	
	/**
	 * The String is forwarded to write_value as its repository-id argument.
	 */
	@CallerHookFor( method = "org/omg/CORBA_2_3/portable/OutputStream.write_value(Ljava/io/Serializable;Ljava/lang/String;)V" )
	public static void OutputStream23_write_value(final org.omg.CORBA_2_3.portable.OutputStream oos,
	                                              final Serializable value, final String s, final Class caller)
	{
		final ThreadStackEvent currentEvent = ObjectStreamHandle.startDeserialEvent(caller);
		
		try
		{
			oos.write_value(value, s);
		}
		finally
		{
			ObjectStreamHandle.endDeserialEvent(currentEvent);
		}
	}
	
	/**
	 * The BoxedValueHelper is forwarded to write_value unchanged.
	 */
	@CallerHookFor( method = "org/omg/CORBA_2_3/portable/OutputStream.write_value(Ljava/io/Serializable;Lorg/omg/CORBA/portable/BoxedValueHelper;)V" )
	public static void OutputStream23_write_value(final org.omg.CORBA_2_3.portable.OutputStream oos, final Serializable obj,
	                                              final BoxedValueHelper bvh, final Class caller)
	{
		final ThreadStackEvent currentEvent = ObjectStreamHandle.startDeserialEvent(caller);
		
		try
		{
			oos.write_value(obj, bvh);
		}
		finally
		{
			ObjectStreamHandle.endDeserialEvent(currentEvent);
		}
	}
	
	/**
	 * Same bracket around write_abstract_interface on the CORBA_2_3 output stream.
	 */
	@CallerHookFor( method = "org/omg/CORBA_2_3/portable/OutputStream.write_abstract_interface(Ljava/lang/Object;)V" )
	public static void OutputStream23_write_abstract_interface(final org.omg.CORBA_2_3.portable.OutputStream oos,
	                                                           final java.lang.Object obj, final Class caller)
	{
		final ThreadStackEvent currentEvent = ObjectStreamHandle.startDeserialEvent(caller);
		
		try
		{
			oos.write_abstract_interface(obj);
		}
		finally
		{
			ObjectStreamHandle.endDeserialEvent(currentEvent);
		}
	}
	
	/**
	 * These four hooks take the unqualified OutputStream, which is the org.omg.CORBA.portable
	 * level. They are the targets that the CORBA_2_3 output hooks further down forward to.
	 */
	@CallerHookFor( method = "org/omg/CORBA/portable/OutputStream.write_Object(Lorg/omg/CORBA/Object;)V" )
	public static void OutputStream_write_Object(final OutputStream os,
	                                             final org.omg.CORBA.Object o, final Class caller)
	{
		final ThreadStackEvent currentEvent = ObjectStreamHandle.startDeserialEvent(caller);
		
		try
		{
			os.write_Object(o);
		}
		finally
		{
			ObjectStreamHandle.endDeserialEvent(currentEvent);
		}
	}
	
	/**
	 * Portable-level write_TypeCode, bracketed like the rest.
	 */
	@CallerHookFor( method = "org/omg/CORBA/portable/OutputStream.write_TypeCode(Lorg/omg/CORBA/TypeCode;)V" )
	public static void OutputStream_write_TypeCode(final OutputStream os, final TypeCode tc,
	                                               final Class caller)
	{
		final ThreadStackEvent currentEvent = ObjectStreamHandle.startDeserialEvent(caller);
		
		try
		{
			os.write_TypeCode(tc);
		}
		finally
		{
			ObjectStreamHandle.endDeserialEvent(currentEvent);
		}
	}
	
	/**
	 * Portable-level write_any. OutputStream23_write_any ends up here.
	 */
	@CallerHookFor( method = "org/omg/CORBA/portable/OutputStream.write_any(Lorg/omg/CORBA/Any;)V" )
	public static void OutputStream_write_any(final OutputStream os, final org.omg.CORBA.Any any,
	                                          final Class caller)
	{
		final ThreadStackEvent currentEvent = ObjectStreamHandle.startDeserialEvent(caller);
		
		try
		{
			os.write_any(any);
		}
		finally
		{
			ObjectStreamHandle.endDeserialEvent(currentEvent);
		}
	}
	
	/**
	 * Both ctx and ctxList are forwarded to write_Context in their original order.
	 */
	@CallerHookFor( method = "org/omg/CORBA/portable/OutputStream.write_Context(Lorg/omg/CORBA/Context;Lorg/omg/CORBA/ContextList;)V" )
	public static void OutputStream_write_Context(final OutputStream os, final Context ctx,
	                                              final ContextList ctxList, final Class caller)
	{
		final ThreadStackEvent currentEvent = ObjectStreamHandle.startDeserialEvent(caller);
		
		try
		{
			os.write_Context(ctx, ctxList);
		}
		finally
		{
			ObjectStreamHandle.endDeserialEvent(currentEvent);
		}
	}
	
	/**
	 * A CORBA_2_3 OutputStream is a portable OutputStream, so this hook reuses
	 * OutputStream_write_Object with the same caller and lets that method do the single start/end
	 * pair.
	 */
	@CallerHookFor( method = "org/omg/CORBA_2_3/portable/OutputStream.write_Object(Lorg/omg/CORBA/Object;)V" )
	public static void OutputStream23_write_Object(final org.omg.CORBA_2_3.portable.OutputStream os,
	                                               final org.omg.CORBA.Object o, final Class caller)
	{
		CORBAHooks.OutputStream_write_Object(os, o, caller);
	}
	
	/**
	 * Forwards to the portable write_TypeCode hook without bracketing here.
	 */
	@CallerHookFor( method = "org/omg/CORBA_2_3/portable/OutputStream.write_TypeCode(Lorg/omg/CORBA/TypeCode;)V" )
	public static void OutputStream23_write_TypeCode(final org.omg.CORBA_2_3.portable.OutputStream os,
	                                                 final TypeCode tc, final Class caller)
	{
		CORBAHooks.OutputStream_write_TypeCode(os, tc, caller);
	}
	
	/**
	 * Forwards to the portable write_any hook, which opens and closes the event.
	 */
	@CallerHookFor( method = "org/omg/CORBA_2_3/portable/OutputStream.write_any(Lorg/omg/CORBA/Any;)V" )
	public static void OutputStream23_write_any(final org.omg.CORBA_2_3.portable.OutputStream os,
	                                            final org.omg.CORBA.Any any, final Class caller)
	{
		CORBAHooks.OutputStream_write_any(os, any, caller);
	}
	
	/**
	 * Forwards ctx and ctxList unchanged to the portable write_Context hook.
	 */
	@CallerHookFor( method = "org/omg/CORBA_2_3/portable/OutputStream.write_Context(Lorg/omg/CORBA/Context;Lorg/omg/CORBA/ContextList;)V" )
	public static void OutputStream23_write_Context(final org.omg.CORBA_2_3.portable.OutputStream os,
	                                                final Context ctx, final ContextList ctxList, final Class caller)
	{
		CORBAHooks.OutputStream_write_Context(os, ctx, ctxList, caller);
	}
	
	/**
	 * Util methods are static, so there is no receiver parameter. The hook's parameters are the
	 * original arguments followed by caller, matching the static descriptor.
	 */
	@CallerHookFor( method = "javax/rmi/CORBA/Util.writeAny(Lorg/omg/CORBA/portable/OutputStream;Ljava/lang/Object;)V" )
	public static void Util_writeAny(final org.omg.CORBA.portable.OutputStream os, final Object object,
	                                 final Class caller)
	{
		final ThreadStackEvent currentEvent = ObjectStreamHandle.startDeserialEvent(caller);
		
		try
		{
			Util.writeAny(os, object);
		}
		finally
		{
			ObjectStreamHandle.endDeserialEvent(currentEvent);
		}
	}
	
	/**
	 * Util.readAny returns a java.lang.Object, which is passed back after the event is closed.
	 */
	@CallerHookFor( method = "javax/rmi/CORBA/Util.readAny(Lorg/omg/CORBA/portable/InputStream;)Ljava/lang/Object;" )
	public static java.lang.Object Util_readAny(final org.omg.CORBA.portable.InputStream is, final Class caller)
	{
		final ThreadStackEvent currentEvent = ObjectStreamHandle.startDeserialEvent(caller);
		
		try
		{
			return Util.readAny(is);
		}
		finally
		{
			ObjectStreamHandle.endDeserialEvent(currentEvent);
		}
	}
	
	/**
	 * Same bracket around Util.writeRemoteObject.
	 */
	@CallerHookFor( method = "javax/rmi/CORBA/Util.writeRemoteObject(Lorg/omg/CORBA/portable/OutputStream;Ljava/lang/Object;)V" )
	public static void Util_writeRemoteObject(final org.omg.CORBA.portable.OutputStream oos,
	                                          final Object object, final Class caller)
	{
		final ThreadStackEvent currentEvent = ObjectStreamHandle.startDeserialEvent(caller);
		
		try
		{
			Util.writeRemoteObject(oos, object);
		}
		finally
		{
			ObjectStreamHandle.endDeserialEvent(currentEvent);
		}
	}
	
	/**
	 * Same bracket around Util.writeAbstractObject.
	 */
	@CallerHookFor( method = "javax/rmi/CORBA/Util.writeAbstractObject(Lorg/omg/CORBA/portable/OutputStream;Ljava/lang/Object;)V" )
	public static void Util_writeAbstractObject(final org.omg.CORBA.portable.OutputStream oos,
	                                            final Object object, final Class caller)
	{
		final ThreadStackEvent currentEvent = ObjectStreamHandle.startDeserialEvent(caller);
		
		try
		{
			Util.writeAbstractObject(oos, object);
		}
		finally
		{
			ObjectStreamHandle.endDeserialEvent(currentEvent);
		}
	}
	
	/**
	 * copyObjects declares the checked RemoteException. It propagates from this hook only after
	 * endDeserialEvent has run, and the array it returns is handed back as is.
	 */
	@CallerHookFor( method = "javax/rmi/CORBA/Util.copyObjects([Ljava/lang/Object;Lorg/omg/CORBA/ORB;)[Ljava/lang/Object;" )
	public static java.lang.Object[] Util_copyObjects(final java.lang.Object[] obj, final org.omg.CORBA.ORB orb,
	                                                  final Class caller) throws java.rmi.RemoteException
	{
		final ThreadStackEvent currentEvent = ObjectStreamHandle.startDeserialEvent(caller);
		
		try
		{
			return Util.copyObjects(obj, orb);
		}
		finally
		{
			ObjectStreamHandle.endDeserialEvent(currentEvent);
		}
	}
	
	/**
	 * Single-object form of the copy. RemoteException is handled the same way as in copyObjects.
	 */
	@CallerHookFor( method = "javax/rmi/CORBA/Util.copyObject(Ljava/lang/Object;Lorg/omg/CORBA/ORB;)Ljava/lang/Object;" )
	public static java.lang.Object Util_copyObject(final java.lang.Object obj, final org.omg.CORBA.ORB orb,
	                                               final Class caller)
			throws java.rmi.RemoteException
	{
		final ThreadStackEvent currentEvent = ObjectStreamHandle.startDeserialEvent(caller);
		
		try
		{
			return Util.copyObject(obj, orb);
		}
		finally
		{
			ObjectStreamHandle.endDeserialEvent(currentEvent);
		}
	}
	
	/**
	 * PortableRemoteObject methods are static too, so obj is the first parameter and caller
	 * follows it. The checked RemoteException from exportObject passes through after the end call.
	 */
	@CallerHookFor( method = "javax/rmi/PortableRemoteObject.exportObject(Ljava/rmi/Remote;)V" )
	public static void PortableRemoteObject_exportObject(final java.rmi.Remote obj, final Class caller)
			throws java.rmi.RemoteException
	{
		final ThreadStackEvent currentEvent = ObjectStreamHandle.startDeserialEvent(caller);
		
		try
		{
			PortableRemoteObject.exportObject(obj);
		}
		finally
		{
			ObjectStreamHandle.endDeserialEvent(currentEvent);
		}
	}
	
	/**
	 * toStub declares NoSuchObjectException, and the stub it returns is passed straight back.
	 */
	@CallerHookFor( method = "javax/rmi/PortableRemoteObject.toStub(Ljava/rmi/Remote;)Ljava/rmi/Remote;" )
	public static java.rmi.Remote PortableRemoteObject_toStub(final java.rmi.Remote obj, final Class caller)
			throws java.rmi.NoSuchObjectException
	{
		final ThreadStackEvent currentEvent = ObjectStreamHandle.startDeserialEvent(caller);
		
		try
		{
			return PortableRemoteObject.toStub(obj);
		}
		finally
		{
			ObjectStreamHandle.endDeserialEvent(currentEvent);
		}
	}
	
	/**
	 * unexportObject also declares NoSuchObjectException, which propagates once the event is
	 * closed.
	 */
	@CallerHookFor( method = "javax/rmi/PortableRemoteObject.unexportObject(Ljava/rmi/Remote;)V" )
	public static void PortableRemoteObject_unexportObject(final java.rmi.Remote obj, final Class caller)
			throws java.rmi.NoSuchObjectException
	{
		final ThreadStackEvent currentEvent = ObjectStreamHandle.startDeserialEvent(caller);
		
		try
		{
			PortableRemoteObject.unexportObject(obj);
		}
		finally
		{
			ObjectStreamHandle.endDeserialEvent(currentEvent);
		}
	}
	
	/**
	 * narrowTo is the target type passed to narrow, and caller is only for the event. The declared
	 * ClassCastException is unchecked and passes through after the finally block.
	 */
	@CallerHookFor( method = "javax/rmi/PortableRemoteObject.narrow(Ljava/lang/Object;Ljava/lang/Class;)Ljava/lang/Object;" )
	public static java.lang.Object PortableRemoteObject_narrow(final java.lang.Object obj, final Class narrowTo,
	                                                           final Class caller)
			throws java.lang.ClassCastException
	{
		final ThreadStackEvent currentEvent = ObjectStreamHandle.startDeserialEvent(caller);
		
		try
		{
			return PortableRemoteObject.narrow(obj, narrowTo);
		}
		finally
		{
			ObjectStreamHandle.endDeserialEvent(currentEvent);
		}
	}
	
	/**
	 * target and source are forwarded to connect in the same order they arrive.
	 */
	@CallerHookFor( method = "javax/rmi/PortableRemoteObject.connect(Ljava/rmi/Remote;Ljava/rmi/Remote;)V" )
	public static void PortableRemoteObject_connect(final java.rmi.Remote target, final java.rmi.Remote source,
	                                                final Class caller)
			throws java.rmi.RemoteException
	{
		final ThreadStackEvent currentEvent = ObjectStreamHandle.startDeserialEvent(caller);
		
		try
		{
			PortableRemoteObject.connect(target, source);
		}
		finally
		{
			ObjectStreamHandle.endDeserialEvent(currentEvent);
		}
	}
}
