/*
 * Rewrites String fields of exceptions from bootstrap-loaded classes so that names encoded by
 * NSLRManager appear decoded before guest code sees them. One static initializer records, for each
 * kernel Throwable class, the UnsafeUtils offsets of its non-static String fields; a second lists
 * the exception types decoded by default. The catchException entry points walk the cause chain and
 * decode the fields of qualifying links. They also record the exception in lastThrownException, so
 * a repeat of the same object is skipped. A NeverCatchException reaching the decoder is rethrown
 * instead, except for a Thread caller in the two-argument form.
 */
package valvirel.host.lang;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.env.KeepClassMember;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.utils.UnsafeUtils;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.zones.KernelClassVerifier;
import valvirel.host.zones.NSLRManager;

@Inaccessible
public final class CatchBackend
{
    private static final String JAVA_LANG_THREAD_NSLR_NAME = NSLRManager.encodeName("java.lang.Thread");
	private static final Class NEVER_CATCH_EXCEPTION = NeverCatchException.class;
    private static final boolean DECODE_UNKNOWN_VM_EXCEPTIONS = Flag.getBoolean("oceanic.DecodeUnknownVMExceptions");
	/**
	 * Keyed by declaring class only; inherited String fields are reached by walking superclasses
	 * in decodeAllFields.
	 */
	private static final HashMap<Class, long[]> ALL_VM_EXCEPTIONS_WITH_STRINGS = new HashMap<Class, long[]>();
    private static final Class[] KNOWN_VM_EXCEPTIONS;
	
	static {
		try
		{
			final Iterator iterator = KernelClassVerifier.getKernelClassIterator();
			while (iterator.hasNext())
			{
				final Class clazz = (Class) iterator.next();
				if (Throwable.class.isAssignableFrom(clazz) == false)
				{
					continue;
				}
				
				final Field[] ff = clazz.getDeclaredFields();
				if (ff.length == 0)
				{
					continue;
				}
				
				// The offsets array is sized for all declared fields and trimmed to the kept
				// count. Only classes that declare at least one instance String field get a map
				// entry, and any failure goes to the class-loading self-test.
				int kept = 0;
				final long[] offsets = new long[ff.length];
				
				for (Field f : ff)
				{
					if (f.getType() == String.class && Modifier.isStatic(f.getModifiers()) == false)
					{
						f.setAccessible(true);
						
						offsets[kept] = UnsafeUtils.objectFieldOffset(f);
						kept++;
					}
				}
				
				if (kept > 0)
				{
					ALL_VM_EXCEPTIONS_WITH_STRINGS.put(clazz, Arrays.copyOf(offsets, kept));
				}
			}
		}
		catch (Throwable failed)
		{
			BuiltInSelfTest.CLASSLOADING.fail(failed);
		}
	}
	
    static {
        // These types are decoded by default; other bootstrap-loaded exceptions are decoded only
        // when the DecodeUnknownVMExceptions flag is set. The lambda conversion exception is
        // looked up by name, and only on Java 8 or later hosts.
        final ArrayList<Class> knownVMExceptions = new ArrayList<>();
        
        knownVMExceptions.add(NoSuchMethodError.class);
        knownVMExceptions.add(NoSuchFieldError.class);
        knownVMExceptions.add(AbstractMethodError.class);
        knownVMExceptions.add(IllegalAccessException.class);
        knownVMExceptions.add(ClassCastException.class);
        knownVMExceptions.add(ArrayStoreException.class);
        knownVMExceptions.add(InstantiationException.class);
        knownVMExceptions.add(TypeNotPresentException.class);
        knownVMExceptions.add(BootstrapMethodError.class);
        
        // Added in Java 8
        if (JREInfo.getHostInfo().isJava8Plus())
        {
            try
            {
                final Class clazz = Class.forName("java.lang.invoke.LambdaConversionException");
                knownVMExceptions.add(clazz);
            }
            catch (ClassNotFoundException e)
            {
                BuiltInSelfTest.CLASSLOADING.failIfEnabled(e);
            }
        }
        
        KNOWN_VM_EXCEPTIONS = knownVMExceptions.toArray(new Class[knownVMExceptions.size()]);
    }
    
    
	/**
	 * When decoding changed any field, a fresh wrapper around the same cause is returned;
	 * otherwise the original wrapper comes back unchanged.
	 */
	public static InvocationTargetException decodeInvocationTargetException(InvocationTargetException wrapper, final Class callerClass)
	{
		final Throwable cause = wrapper.getTargetException();
		if ( catchException(cause, callerClass.getName()) )
		{
			wrapper = new InvocationTargetException(cause);
		}
		
		return wrapper;
	}
	
	/**
	 * Written and read without synchronization.
	 */
	@KeepClassMember
	private static Throwable lastThrownException;
	
	@KeepClassMember
	public static void throwException(final Throwable thrown)
	{
		lastThrownException = thrown;
	}
	
	/**
	 * @return {@code true} if exception object had been decoded
	 */
	@KeepClassMember
	public static boolean catchException(final Throwable thrown, final String callerClassDotName)
	{
		// An object identical to the last one processed, or to the one throwException last
		// recorded, is skipped and reported as not decoded.
		if ( lastThrownException == thrown )
		{
			return false;
		}
		
		return decodeException(thrown, callerClassDotName);
	}
	/**
	 * NeverCatchException propagates out for every caller except code whose class name equals the
	 * encoded name of java.lang.Thread; for that caller it falls through to decodeVMException.
	 */
	private static boolean decodeException(final Throwable thrown, final String callerClassDotName)
    {
        final Class clazz;
		if ( (clazz=thrown.getClass()) == NEVER_CATCH_EXCEPTION && ! JAVA_LANG_THREAD_NSLR_NAME.equals(callerClassDotName) )
		{
			throw (NeverCatchException) thrown;
		}
		
        return decodeVMException(thrown, clazz);
    }
    
    /**
     * Decodes the cause chain while its classes are loaded by the host bootstrap loader.
     * 
     * Returns {@code true} if at least one String field was decoded
     */
    private static boolean decodeVMException(final Throwable thrown, Class clazz)
    {
        int decoded = 0;
        // The walk stops at the first link whose class has a non-null loader, leaving deeper
        // causes untouched. Example: a NoSuchMethodError caused by a guest exception has its own
        // fields decoded, and the walk stops at the guest link. Stopping at a non-bootstrap link
        // or at the end of the chain records thrown. Meeting lastThrownException as a cause stops
        // the walk without recording thrown.
        for ( Throwable next = thrown;; clazz=next.getClass() )
        {
            if ( clazz.getClassLoader() != null )
            {
                lastThrownException = thrown;
                break;
            }
            
            if ( DECODE_UNKNOWN_VM_EXCEPTIONS || isKnownVMException(clazz) )
            {
                decoded += decodeAllFields(next, clazz);
            }

            next = next.getCause();
            if (next == null)
            {
                lastThrownException = thrown;
                break;
            }
            if (next == lastThrownException)
            {
                break;
            }
		}
        
        return decoded!=0;
	}
    
    /**
     * Linear identity scan, so subclasses of a listed type do not match.
     */
    private static boolean isKnownVMException(final Class clazz)
    {
        final Class[] knowns = KNOWN_VM_EXCEPTIONS;
        for (int i = 0; i < knowns.length; i++)
        {
            if (clazz == knowns[i])
            {
                return true;
            }
        }
        
        return false;
    }

	/**
	 * Walks clazz and its superclasses up to but excluding Object, decoding each recorded String
	 * field at every level. Returns how many fields changed.
	 */
	private static int decodeAllFields(final Throwable thrown, Class clazz)
	{
		int decoded = 0;

        do {
			final long[] offsets = ALL_VM_EXCEPTIONS_WITH_STRINGS.get(clazz);
			if (offsets != null)
			{
				for (long offset : offsets)
				{
					decoded += decodeField(thrown, offset);
				}
			}

            clazz = clazz.getSuperclass();
        } while (clazz != Object.class);
		
		return decoded;
	}
	/**
	 * Reads the field through its offset and writes it back only when NSLRManager returns a
	 * different object; an unchanged reference counts as zero. Any exception becomes an NSLR
	 * self-test failure and is thrown.
	 */
	private static int decodeField(final Throwable thrown, long offset)
	{
		try {
			final String message = (String) UnsafeUtils.getObject(thrown, offset);
			final String decodedMessage = NSLRManager.decodeAnyCompatibleJava$(message);
			if ( message == decodedMessage )
			{
				return 0;
			}
			
			UnsafeUtils.putObject(thrown, offset, decodedMessage);
			return 1;
		}
		catch (Exception failed)
		{
			throw BuiltInSelfTest.NSLR.failWithThrow(failed);
		}
	}

    /**
     * Decodes every link of the chain regardless of its loader or the known-exception list. It
     * returns the same object and leaves lastThrownException untouched.
     */
    public static Throwable decodeClassFileError(Throwable error)
    {
		for ( Throwable next = error; next != null; next = next.getCause() )
        {
            decodeAllFields(next, next.getClass());
        }
        
		return error;
    }

    
	/**
	 * Applies the same skip rule as the two-argument form, but takes no caller name and discards
	 * the result.
	 */
	@KeepClassMember
	public static void catchException(Throwable thrown)
	{
		if (lastThrownException == thrown)
        {
            return;
        }

        decodeVMException(thrown);
	}

    /**
     * @return {@code true} if exception object had been decoded
     */
    private static boolean decodeVMException(Throwable thrown)
    {
        // Differs from the two-argument walk in three ways. NeverCatchException is always
        // rethrown. The walk stops only at links loaded by a ClassLoaderBackend, so links from
        // other non-bootstrap loaders are still examined. thrown is recorded on every exit.
        Class clazz = thrown.getClass();
        if (clazz == NEVER_CATCH_EXCEPTION)
        {
            throw (NeverCatchException) thrown;
        }
        
        int decoded = 0;
        for ( Throwable next = thrown;; clazz=next.getClass() )
        {
            if ( clazz.getClassLoader() instanceof ClassLoaderBackend )
            {
                break;
            }
            
            if ( DECODE_UNKNOWN_VM_EXCEPTIONS || isKnownVMException(clazz) )
            {
                decoded += decodeAllFields(next, clazz);
            }

            next = next.getCause();
            if (next == null || next == lastThrownException)
            {
                break;
            }
        }

        lastThrownException = thrown;
        return decoded!=0;
    }
}
