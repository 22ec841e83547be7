/*
 * Answers caller-class queries for guest code by walking the host call stack, which it gets from a
 * SecurityManager subclass's getClassContext. Each instance holds a zeroGuestDepth offset, set
 * once by initGuestCaller when it finds a known calibrator class on the stack, and guest depths
 * are counted from that offset. isValidGuestClass decides which frames count, and a BootHelper
 * frame ends most walks, so frames beyond it are ignored. The guest Method and Constructor classes
 * sit in static fields, so every instance shares whichever pair was constructed last. The class
 * also wraps the host Reflection.getClassAccessFlags.
 */
package valvirel.host.lang.reflect;

import sylara.unsafe.Inaccessible;

import java.util.Arrays;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.config.VMLog;
import valvirel.core.env.ProGuardNames;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ReflectUtilsHostSpecific;
import valvirel.host.BootstrapClassLoader;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.ProxyCallbackClassLoader;
import valvirel.host.jvc.BootHelper;
import valvirel.host.jvc.ContainerReference;
import valvirel.host.lang.ClassBackend;
import valvirel.host.zones.KernelClassVerifier;
import valvirel.host.zones.NSLRManager;

@Inaccessible
public final class SunReflectionBackend
{
	/**
	 * Internal slash-form name: JDK 8 and earlier keep Reflection under sun/reflect, later
	 * releases under jdk/internal/reflect.
	 */
	private static final String REFLECTION_CLASS_STRING = JREInfo.getHostInfo().isJava8Minus()
			? "sun/reflect/Reflection" : "jdk/internal/reflect/Reflection";
	private static final MethodAccess GET_CLASS_ACCESS_FLAGS = new MethodAccess<>(BuiltInSelfTest.REFLECTION,
			REFLECTION_CLASS_STRING + ".getClassAccessFlags(Ljava/lang/Class;)I");

	/**
	 * Read once at class initialisation; when true, getCallerClass checks its fast-path answer
	 * against the full stack walk and throws InternalError if they differ.
	 */
	private static final boolean SELF_TEST = Flag.getBoolean("oceanic.VerifyCallerClass");

	private static final ClassContextCaller HELPER = new ClassContextCaller();
	private static final Class[] EMPTY_CLASS_ARRAY = new Class[0];

	private static final Class METHOD_ACCESSOR_GENERATOR_CLASS;
	static
	{
		try
		{
			// Loaded with initialize=false and a null loader, so the lookup goes through the
			// bootstrap loader without running static initialisers; any failure aborts
			// initialisation of this whole class with InternalError.
			METHOD_ACCESSOR_GENERATOR_CLASS = Class.forName(JREInfo.getHostInfo().isJava8Minus()
					? "sun.reflect.MethodAccessorGenerator"
					: "jdk.internal.reflect.MethodAccessorGenerator", false, null);
		}
		catch(Throwable t)
		{
			VMLog.__assert(false, t);
			throw new InternalError("Reflection error");
		}
	}

	/**
	 * Serves only as an identity token that callers put in classesToKeep; the private constructor
	 * means it is never instantiated.
	 */
	public static final class ReflectionInflationMarker
	{
		private ReflectionInflationMarker() {}
	}

	private final ContainerReference containerReference;
	/**
	 * Stays 0 until initGuestCaller finds the calibrator class, and getCallerClass asserts when it
	 * is 0.
	 */
	private int zeroGuestDepth;

	/**
	 * These fields are static but assigned in the constructor, so each new backend replaces the
	 * values for every instance.
	 */
	private static Class guestMethodClass;
	private static Class guestConstructorClass;

	private SunReflectionBackend(ContainerReference ref, Class methodClass, Class constructorClass)
	{
		if(ref == null)
			throw new IllegalArgumentException("Illegal parameter");

		this.containerReference = ref;
		// Both checks run before the statics are assigned, so a rejected class leaves the previous
		// values in place.
		checkGuestReflectionClass(methodClass, "java.lang.reflect.Method");
		checkGuestReflectionClass(constructorClass, "java.lang.reflect.Constructor");
		guestMethodClass = methodClass;
		guestConstructorClass = constructorClass;
	}

	private void checkGuestReflectionClass(Class clazz, String expectedName)
	{
		if(!((clazz.getClassLoader() instanceof BootstrapClassLoader) &&
				NSLRManager.getName(clazz).equals(expectedName)))
		{
			throw new IllegalArgumentException("Illegal class");
		}
	}

	public static SunReflectionBackend initGuestCaller(ContainerReference ref, Class methodClass,
		Class constructorClass, Class calibratorClass, int calibratorIndex)
	{
		final SunReflectionBackend backend = new SunReflectionBackend(ref, methodClass, constructorClass);
		if(calibratorClass == null)
			return backend;
		// A wrong loader is only reported through VMLog.__assert, and the scan below still runs.
		if(!(calibratorClass.getClassLoader() instanceof ClassLoaderBackend))
			VMLog.__assert(false, "illegal calibrator class");

		// Detect the depth at which calibratorClass will
		// be discovered when calling getCallerClass().
		int i;
		Class<?> clazz;
		// Scans at most 100 frames; for example, a calibrator found at i=7 with calibratorIndex 2
		// gives zeroGuestDepth 5.
		for(i = 0; i < 100; i++)
		{
			clazz = ReflectUtilsHostSpecific.getCallerClass(i);
			if(clazz == calibratorClass) {
				final int zeroDepth = i - calibratorIndex;
				backend.zeroGuestDepth = zeroDepth;
				return backend;
			}
		}
		VMLog.__assert(false, "calibration error");
		throw new InternalError("Reflection initialization error");
	}

	/**
	 * getClassContext is protected in SecurityManager; this override makes it callable and returns
	 * one class per frame of the current stack, innermost first.
	 */
	static final class ClassContextCaller extends SecurityManager
	{
		@Override
		public Class[] getClassContext() { return super.getClassContext(); }
	}

	/**
	 * Bootstrap-loaded guest classes count unless they are the guest Method/Constructor classes or
	 * in the valvirel package. Non-guest classes count only if kernel classes.
	 */
	private boolean isValidGuestClass(Class clazz)
	{
		if(ClassBackend.isGuestClassUnchecked(clazz))
		{
			final ClassLoader loader = clazz.getClassLoader();
			if(loader instanceof BootstrapClassLoader)
				return (clazz != guestMethodClass) && (clazz != guestConstructorClass) &&
					!clazz.getName().startsWith(ProGuardNames.VALVIREL_PACKAGE);
			return true;
		}
		return(KernelClassVerifier.isKernelClass(clazz));
	}

	private boolean isBootHelperClass(Class clazz)
	{
		return(clazz == BootHelper.class);
	}

	/**
	 * Depth is 0-based and counts only valid guest classes from stack index zeroGuestDepth onward.
	 * For example, with zeroGuestDepth 4 and guestDepth 1, the fast path checks frame 5 alone,
	 * while the walk skips indices 0–3 and returns the second valid guest class it meets.
	 */
	public Class<?> getCallerClass(int guestDepth)
	{
		if(zeroGuestDepth == 0)
			VMLog.__assert(false, "getCallerClass() not initialized for this backend");

		if(guestDepth < 0)
			return null;

		Class fastPathResult = null;
		// Optimization: for guestDepth <= 2 this avoids creating an array a few classes long.
		if(guestDepth <= 2)
		{
			int depth = guestDepth + zeroGuestDepth;
			Class<?> clazz = ReflectUtilsHostSpecific.getCallerClass(guestDepth + zeroGuestDepth);
			if(clazz != null)
			{
				if(isValidGuestClass(clazz))
				{
					// Without self-test a valid fast-path class is returned at once; with it, the
					// class is kept so it can be compared with the slow walk's answer.
					if(!SELF_TEST)
						return clazz;
					fastPathResult = clazz;
				}
			}
		}

		// The walk is also reached when the single fast-path frame is not a valid guest class,
		// because the walk skips invalid frames rather than counting them.
		final Class[] stack = HELPER.getClassContext();
		int guestCount = 0;
		for(int i = zeroGuestDepth; i < stack.length; i++)
		{
			final Class clazz = stack[i];
			if(clazz != null)
			{
				if(isValidGuestClass(clazz))
				{
					if(guestCount == guestDepth)
					{
						if(SELF_TEST && (fastPathResult != null) && (fastPathResult != clazz))
						{
							VMLog.__assert(false, "fast=" + fastPathResult + ", slow=" + clazz);
							throw new InternalError("Caller class error");
						}
						return clazz;
					}
					guestCount++;
				}
				else if(isBootHelperClass(clazz))
					break;
			}
		}
		// A fast-path answer with no slow-path match is a mismatch under self-test.
		if(SELF_TEST && (fastPathResult != null))
		{
			VMLog.__assert(false, "fast=" + fastPathResult + ", slow=null");
			throw new InternalError("Caller class error");
		}
		return null;
	}

	/**
	 * Counting begins after the first calleeMarkerClass frame and is 1-based: with the marker at
	 * index 3 and valid guest classes at 5 and 7, n=2 returns the class at 7. Frames before the
	 * marker are never counted, and a null stack returns null before n is checked.
	 */
	public Class getNthGuestCallerClassOf(Class calleeMarkerClass, int n)
	{
		final Class[] stack = HELPER.getClassContext();
		if(stack == null)
			return null;

		// Only caller levels 2 and 3 are supported
		if((n != 3) && (n != 2))
		{
			VMLog.__assert(false, "Caller class level not supported");
			throw new IllegalArgumentException("Caller class level requested not supported");
		}
		boolean markerClassFound = false;
		int callerCount = 0;
		for(final Class clazz : stack)
		{
			if(isBootHelperClass(clazz))
				break;

			if(markerClassFound)
			{
				if(isValidGuestClass(clazz))
				{
					callerCount++;
					if(callerCount == n)
						return clazz;
				}
			}
			else if(clazz == calleeMarkerClass)
				markerClassFound = true;
		}
		return null;
	}

	// Returns the first class found directly after the hooks marker class followed by the guest access controller
	public Class getPrivilegedGuestCallerClassOf(Class doPrivilegedHooksMarkerClass, Class guestAccessControllerClass)
	{
		// The index i is kept by hand because the for-each loop has none. For the stack [A, Hooks,
		// Controller, G], G is returned because the two frames before it are the marker and then
		// the controller, in that order.
		final Class[] stack = HELPER.getClassContext();
		if(stack == null)
			return null;
		int i = 0;
		for(final Class clazz : stack)
		{
			if(isBootHelperClass(clazz))
				break;

			if(i >= 2)
			{
				if((stack[i - 2] == doPrivilegedHooksMarkerClass) && (stack[i - 1] == guestAccessControllerClass))
					return clazz;
			}
			i++;
		}
		return null;
	}

	/**
	 * Valid guest classes are packed in order to the front of the array, and the range from
	 * startingGuestOffset to kept is returned. For example, guests at indices 1, 3 and 4 give
	 * kept=3, and offset 1 returns the classes from 3 and 4. An offset above kept makes
	 * copyOfRange throw IllegalArgumentException.
	 */
	public Class[] getCallerClasses(int startingGuestOffset)
	{
		final Class[] classes = HELPER.getClassContext();
		int kept = 0;
		for(int i = 0; i < classes.length; i++)
		{
			final Class clazz = classes[i];
			if(clazz != null)
			{
				if(isValidGuestClass(clazz))
				{
					classes[kept] = clazz;
					kept++;
				}
				else if(isBootHelperClass(clazz))
					break;
			}
		}
		if((kept < classes.length) || (startingGuestOffset > 0))
		{
			return Arrays.copyOfRange(classes, startingGuestOffset, kept);
		}
		// The array is returned without copying only when every frame was kept and the offset is
		// 0.
		return classes;
	}

	// Non-guest classes not listed in classesToKeep are replaced by null;
	// everything from the boot helper class onwards is cleared
	public Class[] getCallerClassesUnsafe(Class[] classesToKeep)
	{
		// A null list is treated as empty, so every non-guest frame before BootHelper becomes
		// null.
		if(classesToKeep == null)
			classesToKeep = EMPTY_CLASS_ARRAY;
		final Class[] classes = HELPER.getClassContext();
		for(int i = 0; i < classes.length; i++)
		{
			final Class clazz = classes[i];
			if(clazz != null)
			{
				if(!isValidGuestClass(clazz))
				{
					if(isBootHelperClass(clazz))
					{
						// Clears the BootHelper frame together with every frame beyond it.
						Arrays.fill(classes, i, classes.length, null);
						break;
					}
					else
					{
						// The result is the class itself, the marker class, or null, and the slot
						// is written only when it differs.
						final Class keptClass = keepCallerClass(classesToKeep, clazz);
						if(keptClass != clazz)
							classes[i] = keptClass;
					}
				}
			}
		}
		return classes;
	}

	/**
	 * If ReflectionInflationMarker is listed, a MethodAccessorGenerator frame is reported as the
	 * marker instead of being nulled; the first match in list order decides the result.
	 */
	private Class keepCallerClass(Class[] classesToKeep, Class callerClass)
	{
		for(final Class keeper : classesToKeep)
		{
			if(keeper == callerClass)
				return callerClass;
			if(keeper == ReflectionInflationMarker.class && callerClass == METHOD_ACCESSOR_GENERATOR_CLASS)
				return ReflectionInflationMarker.class;
		}
		return null;
	}

	public static int getClassAccessFlags(Class c)
	{
		// Calls the host static method with a null receiver.
		return(GET_CLASS_ACCESS_FLAGS.invokeInt(null, c));
	}

	// returns null if no ProxyCallbackClassLoader could be found in caller stack
	public static ClassLoaderBackend latestUserDefinedLoaderForReadObject()
	{
		// Because the scan goes innermost first, it returns the loader of the nearest frame whose
		// class came from a ProxyCallbackClassLoader.
		final Class[] raw = HELPER.getClassContext();
		if(raw != null)
		{
			for(final Class next : raw)
			{
				final ClassLoader loader = next.getClassLoader();
				if((loader instanceof ProxyCallbackClassLoader))
					return(ProxyCallbackClassLoader) loader;
			}
		}
		return null;
	}

	/**
	 * After the first accessController frame, returns the first later frame that is not the hooks
	 * class, is not the guest Method class, and was loaded by a ClassLoaderBackend. For example,
	 * [X, ACC, Hooks, G] returns G. Because the method is static, it reads whichever
	 * guestMethodClass was set last.
	 */
	public static Class getDoPrivilegedCallerClass(Class accessController, Class doPrivilegedCallerHooks)
	{
		final Class[] raw = HELPER.getClassContext();
		if(raw != null)
		{
			boolean foundACC = false;
			for(final Class next : raw)
			{
				if(next == accessController)
					foundACC = true;
				else if(foundACC && next != doPrivilegedCallerHooks)
				{
					final ClassLoader loader = next.getClassLoader();
					if((loader instanceof ClassLoaderBackend) && (next != guestMethodClass))
						return next;
				}
			}
		}
		return null;
	}
}
