/*
 * Helpers the host uses when exposing annotations to guest code. They read an annotation proxy's
 * member values, decide which annotation types a guest may see, and unpack
 * AnnotationTypeMismatchException details into backend objects. getHostMemberValues takes the
 * member map out of the annotation's invocation handler and wraps it in HostMemberValues.
 * HostMemberValues is a forward-only cursor: hasNext advances it, and nextKey and nextValue read
 * the current entry. Instances come only from newBackend and hold no state, and the debug flag is
 * read once when the class loads.
 */
package valvirel.host.lang;

import sylara.unsafe.Inaccessible;

import java.lang.annotation.Annotation;
import java.lang.annotation.AnnotationTypeMismatchException;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import valvirel.core.config.DebugOptions;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.env.ProGuardNames;
import valvirel.host.lang.reflect.MethodBackend;
import valvirel.host.lang.reflect.ReflectBackend;
import valvirel.host.zones.KernelClassVerifier;
import valvirel.host.zones.utils.ClassUtils;

@Inaccessible
public final class AnnotationBackend
{
	private static final boolean IS_DEBUG = DebugOptions.isDebug();
	
	/**
	 * Call hasNext before each nextKey/nextValue pair, because those methods read the entry
	 * hasNext fetched. Before the first hasNext, nextEntry is null and they throw
	 * NullPointerException.
	 */
	public static final class HostMemberValues
	{
		private final Map<String, Object> memberValues;
		private final Iterator<Map.Entry<String, Object>> entryIterator;
		private Map.Entry<String, Object> nextEntry;
		
		HostMemberValues(final Map<String, Object> values)
		{
			this.memberValues = values;
			this.entryIterator = values.entrySet().iterator();
		}
		
		public int size()
		{
			return this.memberValues.size();
		}
		
		/**
		 * Unlike a usual iterator check, this method advances the cursor, so calling it twice in a
		 * row skips an entry.
		 */
		public boolean hasNext()
		{
			if ( this.entryIterator.hasNext() )
			{
				this.nextEntry = this.entryIterator.next();
				return true;
			}
			
			return false;
		}
		
		public String nextKey()
		{
			return this.nextEntry.getKey();
		}
		
		/**
		 * Array values are returned as copies of the same runtime array type, so changing them
		 * leaves the map untouched; for Object[] the copy is shallow. Null and non-array values
		 * are returned exactly as stored.
		 */
		public Object nextValue()
		{
			Object nextValue = this.nextEntry.getValue();
			if ( nextValue != null && nextValue.getClass().isArray() )
			{
				
				int length = Array.getLength(nextValue);
				
				if ( nextValue instanceof Object[] )
				{
					nextValue = Arrays.copyOf((Object[])nextValue, length);
				}
				else if ( nextValue instanceof boolean[] )
				{
					nextValue = Arrays.copyOf((boolean[])nextValue, length);
				}
				else if ( nextValue instanceof byte[] )
				{
					nextValue = Arrays.copyOf((byte[])nextValue, length);
				}
				else if ( nextValue instanceof char[] )
				{
					nextValue = Arrays.copyOf((char[])nextValue, length);
				}
				else if ( nextValue instanceof short[] )
				{
					nextValue = Arrays.copyOf((short[])nextValue, length);
				}
				else if ( nextValue instanceof int[] )
				{
					nextValue = Arrays.copyOf((int[])nextValue, length);
				}
				else if ( nextValue instanceof float[] )
				{
					nextValue = Arrays.copyOf((float[])nextValue, length);
				}
				else if ( nextValue instanceof long[] )
				{
					nextValue = Arrays.copyOf((long[])nextValue, length);
				}
				else if ( nextValue instanceof double[] )
				{
					nextValue = Arrays.copyOf((double[])nextValue, length);
				}
			}
			
			return nextValue;
		}
	}
	
	public static AnnotationBackend newBackend()
	{
		return new AnnotationBackend();
	}
	
	private AnnotationBackend()
	{
	}
	
	/**
	 * The cast throws ClassCastException if the annotation is not a Proxy instance. ClassUtils
	 * then reads the member map out of the handler, and that map is wrapped as it is, not copied.
	 */
	public HostMemberValues getHostMemberValues(final Annotation hostAnnotation)
    {
		final InvocationHandler handler = Proxy.getInvocationHandler((Proxy)hostAnnotation);
		final Map<String, Object> memberValues = ClassUtils.getAnnotationMemberValues(handler);
		return new HostMemberValues(memberValues);
    }
	
	@SuppressWarnings("rawtypes")
	public boolean isAnnotationClassSafeForGuest(AnnotatedElement fromElement, final Class annotationType)
	{
		if ( checkFromObnonex(annotationType) )
		{
			return false;
		}
		
		if ( ClassBackend.isGuestClass(annotationType) )
		{
			return true;
		}

		if ( KernelClassVerifier.isKernelClass(annotationType) )
		{
			return true;
		}
		
		if ( IS_DEBUG )
		{
			VMLog.warn(LogCategory.ANNOTATION_BACKEND, "Hiding annotation=" + annotationType + " from annotated element=" + fromElement);
		}
		
		return false;
	}
	
	@SuppressWarnings("rawtypes")
	private boolean checkFromObnonex(final Class clazz)
	{
		final String annotationName = clazz.getName();
		if ( annotationName.startsWith(ProGuardNames.SYLARA_UNSAFE_PACKAGE) || annotationName.startsWith(ProGuardNames.VALVIREL_PACKAGE) )
		{
			return true;
		}
		return false;
	}
	
	public boolean isAnnotationTypeMismatchException(final RuntimeException maybeATME)
	{
		return maybeATME instanceof AnnotationTypeMismatchException;
	}
	
	/**
	 * Converts the exception's host Method into a MethodBackend through the given ReflectBackend.
	 * Null is returned when the exception carries no method or when the backend produces none; the
	 * second case also trips a debug-only assertion. Any other exception type fails the assertion
	 * and throws InternalError.
	 */
	public MethodBackend AnnotationTypeMismatchException_element(final RuntimeException atme, final ReflectBackend backend)
	{
		if ( atme instanceof AnnotationTypeMismatchException )
		{
			final Method hostMethod = ((AnnotationTypeMismatchException)atme).element();
			if ( hostMethod == null )
            {
                return null;
            }
            
			final MethodBackend methodBackend = backend.newMethodBackend(hostMethod);
			if ( methodBackend != null )
			{
				return methodBackend;
			}
			else
			{
				if ( IS_DEBUG )
				{
					VMLog.__assert(false, "Lunicore filtered method is accessible: " + atme);
				}
				return null;
			}
		}
		
		VMLog.__assert(false, "should not happen");
		throw new InternalError("Annotation exception");
	}
	
	/**
	 * Returns the found-type string unchanged, and throws InternalError for other exception types,
	 * so callers can test with isAnnotationTypeMismatchException first.
	 */
	public String AnnotationTypeMismatchException_foundType(final RuntimeException atme)
	{
		if ( atme instanceof AnnotationTypeMismatchException )
		{
			return ((AnnotationTypeMismatchException)atme).foundType();
		}
		
		VMLog.__assert(false, "should not happen");
		throw new InternalError("Annotation exception");
	}
}
