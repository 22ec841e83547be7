/*
 * Static queries that decide which host Class objects guest code may see, plus helpers to load,
 * initialize and inspect them. Listings from the instrumentation API are filtered through
 * isSafeGuestClass, which admits kernel classes and application classes. Application classes are
 * those defined by a ClassLoaderBackend that are not Obnonex classes. Other methods forward to
 * AttributeUtils, UnsafeUtils, GuestReflectionFilter or Class.forName. A MethodAccess built on
 * first use answers whether a class has a static initializer, and the class itself cannot be
 * instantiated.
 */
package valvirel.host.lang;

import sylara.unsafe.Inaccessible;

import java.util.ArrayList;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.UnsafeUtils;
import valvirel.host.AnnotationClassLoader;
import valvirel.host.BootstrapClassLoader;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.HostInit;
import valvirel.host.lang.reflect.GuestReflectionFilter;
import valvirel.host.zones.KernelClassVerifier;
import valvirel.host.zones.utils.AttributeUtils;

@Inaccessible
public final class ClassBackend
{
	/**
	 * Read once; chooses between UnsafeUtils initialization and a Class.forName call in
	 * forNameForInitialize.
	 */
	private static final boolean USE_CLASS_FOR_NAME_INITIALIZE = Flag.getBoolean("oceanic.UseClassForNameInitialize");
	
    public static Class[] getInitiatedGuestClasses(final ClassLoaderBackend backend)
	{
		final Class[] classes = HostInit.getInstrumentationAPI().getInitiatedClasses((ClassLoader)backend);
		
		// Only classes that pass the filter are copied, so the returned array can be shorter than
		// the listing.
		ArrayList<Class> list = new ArrayList<Class>(classes.length + KernelClassVerifier.getKernelClassCount());
		copySafeGuestClasses(classes, list);
		return list.toArray(new Class[0]);
	}
	
	public static Class[] getAllLoadedGuestClasses()
	{
		final Class[] classes = HostInit.getInstrumentationAPI().getAllLoadedClasses();
		
        ArrayList<Class> list = new ArrayList<Class>(classes.length + KernelClassVerifier.getKernelClassCount());
		copySafeGuestClasses(classes, list);
		return list.toArray(new Class[0]);
	}
	
	/**
	 * A null listing adds nothing.
	 */
	private static void copySafeGuestClasses(final Class[] fromList, final ArrayList<Class> toList)
	{
		if ( fromList != null )
		{
			for ( Class clazz : fromList )
			{
				if ( isSafeGuestClass(clazz) )
				{
					toList.add(clazz);
				}
			}
		}
	}

	/**
	 * Filter out all host classes, except kernel classes and application classes
	 */
	public static boolean isSafeGuestClass(final Class clazz)
	{
		if ( clazz == null )
		{
			return false;
		}

		if ( KernelClassVerifier.isKernelClass(clazz) || isApplicationClass(clazz) )
		{
			return true;
		}

		return false;
	}
	
	public static boolean isNotArrayAndNotSythetic(final Class clazz)
	{
		return clazz.isArray() == clazz.isSynthetic();
	}

    /**
     * Arrays are judged by their innermost element type. int[][] reaches int, whose loader is
     * null, so it is rejected, while an array of a guest class follows that class. Classes from an
     * AnnotationClassLoader count only when they are annotation types.
     */
    public static boolean isApplicationClass(Class clazz)
    {
        if (clazz == null)
        {
            return false;
        }

        while (clazz.isArray())
        {
            clazz = clazz.getComponentType();
        }

        final ClassLoader loader = clazz.getClassLoader();
        if ( ! (loader instanceof ClassLoaderBackend) )
        {
			return false;
		}
		
		if ( BootstrapClassLoader.isObnonexClass(clazz.getName()) )
		{
			return false;
		}

		if ( loader instanceof AnnotationClassLoader )
		{
			return clazz.isAnnotation();
		}
		
        return true;
    }

	private ClassBackend()
	{
		throw new AssertionError("ClassBackend cannot be instantiated");
	}

    //-- Class file queries --//
    
    public static String getGenericSignature(final Class clazz)
	{
		return AttributeUtils.getGenericSignature(clazz);
	}
    
	public static byte[] getTypeAnnotationBytes(final Class clazz)
	{
		return AttributeUtils.getTypeAnnotationBytes(clazz);
	}
	
	/**
	 * Accepts only names made of one or more '[' characters followed by exactly one character, and
	 * loads them through the bootstrap loader. Example: "[[I" has two dimensions and length 3, so
	 * it is accepted. "[Ljava.lang.String;" and every other name throw ClassNotFoundException.
	 */
	public static Class forNameForPrimitiveArrayClass(final String name, boolean initialize) throws ClassNotFoundException
	{
		if ( name != null && name.startsWith("[") )
		{
			int dims = 0;
			for ( int i = 0, len = name.length(); i < len && name.charAt(i) == '['; i++ )
			{
				dims++;
			}
			
			if ( (dims > 0) && ((name.length() == dims + 1)) )
			{
				return Class.forName(name, initialize, null);
			}
		}
		
		throw new ClassNotFoundException(name);
	}
	
	public static void initializeClassForGuest(final Class clazz)
	{
		UnsafeUtils.ensureClassInitialized(clazz);
	}
	
	/**
	 * By default the class is initialized through UnsafeUtils. With the UseClassForNameInitialize
	 * flag set, it calls Class.forName with initialize true on the class's own loader. A different
	 * result or a lookup failure is only reported to the self-test.
	 */
	public static void forNameForInitialize(final Class clazz)
	{
		if ( ! USE_CLASS_FOR_NAME_INITIALIZE )
		{
			initializeClassForGuest(clazz);
			return;
		}
		
		forNameForInitializeSlow(clazz);
	}
	
	private static void forNameForInitializeSlow(final Class clazz)
	{
		try
		{
			final Class same = Class.forName(clazz.getName(), true, clazz.getClassLoader());
			if ( same != clazz )
			{
				BuiltInSelfTest.CLASSLOADING.failIfEnabled("Not the same");
			}
		}
		catch (ClassNotFoundException failed)
		{
			BuiltInSelfTest.CLASSLOADING.failIfEnabled(failed);
		}
	}
	
	public static Object newInstanceForGuest(Class ref) throws InstantiationException, IllegalAccessException
	{
		return GuestReflectionFilter.newInstance(ref);
	}
	
	/**
	 * Returns the guest-side loader object for classes from a ClassLoaderBackend, and null for
	 * every other class, including bootstrap classes.
	 */
	public static Object getGuestLoaderFromGuestClass(final Class guestClass)
	{
		final ClassLoader hostLoader = guestClass.getClassLoader();
		if ( hostLoader instanceof ClassLoaderBackend )
		{
			return ((ClassLoaderBackend)hostLoader).getGuestClassLoader();
		}
		return null;
	}

    public static boolean isGuestClass(final Class clazz)
    {
        return clazz != null && (clazz.getClassLoader() instanceof ClassLoaderBackend);
    }

    /**
     * Same test as isGuestClass without the null guard, so a null argument throws
     * NullPointerException.
     */
    public static boolean isGuestClassUnchecked(final Class clazz)
    {
        return clazz.getClassLoader() instanceof ClassLoaderBackend;
    }

	public static boolean isHostBootstrapClassNoNull(final Class clazz)
	{
		return clazz.getClassLoader() == null;
	}
	
	/**
	 * True for every class with a null loader, which means every host bootstrap class.
	 */
	public static boolean isPossibleLunicoreClass(final Class clazz)
	{
		final ClassLoader hostLoader = clazz.getClassLoader();
		return hostLoader == null;
	}
	
	/**
	 * Returns null both for bootstrap classes and for classes from loaders other than
	 * ClassLoaderBackend.
	 */
	public static ClassLoaderBackend getClassLoaderBackendFromClass(Class clazz)
	{
		final ClassLoader hostLoader = clazz.getClassLoader();
		if (hostLoader == null)
		{
			return null;
		}
		
		if ( hostLoader instanceof ClassLoaderBackend )
		{
			return (ClassLoaderBackend) hostLoader;
		}
		
		return null;
	}
	
	private static MethodAccess hasStaticInitializerMethodAccess = null;
	/**
	 * Calls the static hasStaticInitializer method of com/sun/corba/se/impl/io/ObjectStreamClass,
	 * by its descriptor, through a MethodAccess created on first use. If the runtime lacks that
	 * method, the answer is false, which cannot be told apart from a class that has no static
	 * initializer.
	 */
	public static boolean hasStaticInitializer(final Class<?> clazz)
	{
		if (hasStaticInitializerMethodAccess == null)
		{
			hasStaticInitializerMethodAccess = new MethodAccess<Class<?>>(BuiltInSelfTest.CLASSLOADING,
					"com/sun/corba/se/impl/io/ObjectStreamClass.hasStaticInitializer(Ljava/lang/Class;)Z");
		}
		
		if (hasStaticInitializerMethodAccess.isSupported())
		{
			return hasStaticInitializerMethodAccess.invokeBoolean(null, clazz);
		}
		
		// Unknown when the method is not accessible
		return false;
	}
}
