/*
 * Decides which host reflective members guest code may see, and wraps the ones it may use in
 * constructor, method and field backend objects. A single instance is created by initialize and
 * fetched with getInstance. It holds lazily created registries of trapped members, each mapped to
 * a replacement method, and of hidden members; the add methods fill them. Guest lookups are traced
 * and resolved through GuestReflectionFilter, and for non-guest classes a failed lookup is retried
 * by matching names. The newXBackend methods return null unless a trap exists or the matching
 * isAllowed check passes. A separate static step resets the Proxy numbering counter through unsafe
 * field access.
 */
package valvirel.host.lang.reflect;

import sylara.unsafe.Inaccessible;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;
import java.io.Serializable;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.lang.reflect.ReflectAccess;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicLong;

import valvirel.core.SingletonGuard;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.DebugOptions;
import valvirel.core.config.Flag;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ReflectionUtils;
import valvirel.core.utils.UnsafeUtils;
import valvirel.host.config.TraceReflection;
import valvirel.host.lang.AccessHelper;
import valvirel.host.lang.ClassBackend;
import valvirel.host.zones.KernelClassVerifier;
import valvirel.host.zones.NSLRManager;

/**
 * Singleton: the private constructor stores itself in instance. The six registry collections stay
 * null until their first add call, which is why every lookupGuestTrap and isAllowed method
 * null-checks them before use.
 */
@Inaccessible
public final class ReflectBackend
{
	// Fields : constants
	
	private static final MethodAccess<Field> NEW_FIELD = new MethodAccess<>(BuiltInSelfTest.REFLECTION, AccessHelper.JAVA_LANG_ACCESS_CLASS_STRING + 
			 ".newField(Ljava/lang/Class;Ljava/lang/String;Ljava/lang/Class;IILjava/lang/String;[B)Ljava/lang/reflect/Field;");
	
	private static final LogCategory LOG_CATEGORY = LogCategory.REFLECT_BACKEND;

	/**
	 * Read once at class initialization. When true, isAllowedField also admits String's "value"
	 * field even though isSerializationField rejects it.
	 */
	private static final boolean ALLOW_STRING_REFLECTION = Flag.getBoolean(/* property */ "oceanic.AllowStringReflection");
	
	static final boolean IS_DEBUG_REFLECT = DebugOptions.isDebug("valvirel.host.lang.reflect.debug");
	/**
	 * Only gates the warning that isSerializationField logs when it admits a plain non-transient
	 * field.
	 */
	private static final boolean IS_DEBUG = DebugOptions.isDebug();
	
	/**
	 * These cached classes are compared by identity (==) in the serialization checks, so only
	 * exact types match, not subtypes.
	 */
	private static final Class OBJECTINPUTSTREAM_class 			= ObjectInputStream.class;
	private static final Class OBJECTOUTPUTSTREAM_class 		= ObjectOutputStream.class;
	/**
	 * The array class is taken from an empty instance; it is the declared type that a
	 * serialPersistentFields field must have to be admitted.
	 */
	private static final Class AOBJECTSTREAMFIELD_class 		= (new ObjectStreamField[0]).getClass();
	private static final Class SERIALIZABLE_class 				= Serializable.class;
	/**
	 * Assigned once in the static initializer. getLangReflectAccess hands it out, and the last
	 * newFieldBackend overload uses it as the receiver of NEW_FIELD.
	 */
	private static final Object REFLECT_ACCESS;

	// null when java.lang.AbstractStringBuilder is not available
	private static final Class ABSTRACT_STRING_BUILDER_CLASS;	
	
	/**
	 * Wrapper classes whose instance field named "value" isSerializationField admits; membership
	 * is checked by identity against the declaring class.
	 */
	private static final Class[] PRIMITIVE_CLASSES = { Boolean.class, Byte.class, Character.class, Double.class, Float.class, Integer.class, Long.class, Short.class };
	
	// Fields : variables
	
	private static ReflectBackend instance;
	
	/**
	 * Written by setGuestAccessor only while still null; getGuestAccessor throws InternalError
	 * until it has been set.
	 */
	private ReflectionGuestAccessor guestAccessor;
	
	/**
	 * Used only for the nested-class listings; every member lookup goes through the static methods
	 * of GuestReflectionFilter instead.
	 */
	private final GuestReflectionFilter guestReflectionFilter;
	
	/**
	 * Keyed by the host member, with the replacement method as the value. Registering the same key
	 * again replaces the earlier trap, since HashMap.put overwrites.
	 */
	private HashMap<Method, 		Method> 	 	GUEST_TRAPPED_METHODS;	
	private HashMap<Field, 			Method> 	 	GUEST_TRAPPED_FIELDS;	
	private HashMap<Constructor, 	Method> 	 	GUEST_TRAPPED_CONSTRUCTORS;	
	
	/**
	 * Hidden members are checked first in each isAllowed method, so they lose visibility even
	 * inside guest classes. A member that also has a trap is still wrapped, because newXBackend
	 * checks the trap before calling isAllowed.
	 */
	private HashSet<Field> 			GUEST_HIDDEN_FIELDS;	
	private HashSet<Method> 		GUEST_HIDDEN_METHODS;
	private HashSet<Constructor> 	GUEST_HIDDEN_CONSTRUCTORS;
	
	/**
	 * Its only member constructs the ReflectAccess object that becomes REFLECT_ACCESS.
	 */
	@Inaccessible
	private static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor
	{
		// Instantiation
		
		private static Object newReflectAccess() { return new ReflectAccess(); }
	}
	
	/**
	 * Any failure other than a missing AbstractStringBuilder ends in InternalError, so the class
	 * fails to initialize and REFLECT_ACCESS is never left unset.
	 */
	static
	{
		try 
		{
			REFLECT_ACCESS = PrivilegedAccessor.newReflectAccess();
			
			Class abstractStringBuilderClass = null;
			
			try 
			{
				// Passing false loads the class without running its static initializer, and a null
				// loader asks the bootstrap loader. If the class is absent the catch below leaves
				// the local null, and the final field becomes null.
				abstractStringBuilderClass = Class.forName("java.lang.AbstractStringBuilder", false, /* classLoader */ null);
			}
			catch(ClassNotFoundException e) {}
			
			ABSTRACT_STRING_BUILDER_CLASS = abstractStringBuilderClass;
		}
		catch(Throwable e) 
		{
			// The self-test is told of the failure before the assertion and the throw, so it sees
			// the cause even if the assertion aborts.
			BuiltInSelfTest.REFLECTION.failIfEnabled(e);
			
			VMLog.__assert(false, e);
			throw new InternalError("Reflection initialization error\n" + e.getMessage());
		}
	}
	 
	/**
	 * Sets the unique number counter of the Proxy class to Long.MIN_VALUE
	 */
	@SuppressWarnings("unchecked")
	public static void initProxyNumberMangling()
	{
		// Candidates are Proxy itself followed by its nested classes, searched in that order; the
		// first one that declares nextUniqueNumber is used.
		ArrayList<Class> proxyClassList = new ArrayList<Class>();

		proxyClassList.add(Proxy.class);
		proxyClassList.addAll(Arrays.asList(Proxy.class.getDeclaredClasses()));
		
		Field numberField = null;
		
		for(Class clazz : proxyClassList) 
		{
			try 
			{
				numberField = clazz.getDeclaredField("nextUniqueNumber");
				numberField.setAccessible(true);
				
				// The read confirms that setAccessible took effect. If it throws
				// IllegalAccessException, the assertion fires, but if that returns the loop still
				// breaks with numberField set.
				numberField.get(null);
			}
			catch(NoSuchFieldException e) 
			{
				/* keep going */ continue;
			}
			catch(IllegalAccessException e) 
			{
				VMLog.__assert(
						/* condition */ false, 
						/* exception */ e);
			}
			
			// Reached only after the field was found, so later candidate classes are not examined.
			break;
		}

		// Still null here only when none of the candidates declared the field.
		if (numberField == null) 
		{
			VMLog.__assert(false, "Unable to initialize number mangling of java.lang.reflect.Proxy class");
			throw new InternalError();
		}
		
		VMLog.debug(LogCategory.PROXY_MANGLE, "Detected number field=" + numberField);
		
		// The new value is written through the static field base and offset rather than through
		// Field.set.
		Object base   = UnsafeUtils.staticFieldBase(numberField);
		long   offset = UnsafeUtils.staticFieldOffset(numberField);

		if(numberField.getType() == long.class) 
		{
			VMLog.debug(LogCategory.PROXY_MANGLE, "Previous number value=" + UnsafeUtils.getLong(base, offset));
			// A plain long counter is overwritten in place with Long.MIN_VALUE.
			UnsafeUtils.putLong(base, offset, -(1L << 63L));
			VMLog.debug(LogCategory.PROXY_MANGLE, "Mangled number value=" + UnsafeUtils.getLong(base, offset));
		}
		else if(numberField.getType() == AtomicLong.class) 
		{
			// For an AtomicLong counter the existing object is fetched and set, so the field keeps
			// referring to the same instance.
			AtomicLong atomicLong = (AtomicLong) 
					UnsafeUtils.getObject(base, offset);
			VMLog.debug(LogCategory.PROXY_MANGLE, "Previous number value=" + atomicLong);
			atomicLong.set(-(1L << 63L));
			VMLog.debug(LogCategory.PROXY_MANGLE, "Mangled number value=" + atomicLong); 
		}
		else
		{
			// Any other field type is a hard failure, just like a missing field.
			VMLog.__assert(false, "Unknown field type=" + numberField.getType());
			throw new InternalError();
		}
	}
	
	// accessors 
	public static ReflectBackend getInstance()
	{
		// If SingletonGuard returns instead of throwing, null is returned to the caller.
		if(instance == null)
		{
			SingletonGuard.onNeverInitialized(BuiltInSelfTest.REFLECTION, "ReflectBackend was never initialized");
		}
		
		return instance;
	}
	 
	public void setGuestAccessor(ReflectionGuestAccessor accessor)
	{
		// Only the first non-null accessor sticks. Passing null leaves the field unset, so a later
		// call can still set it.
		if(guestAccessor == null)
		{
			guestAccessor = accessor;
		}
	}
	
	static Object getLangReflectAccess()
	{
		return REFLECT_ACCESS;
	}
	
	// Initialization
	
	public static void initialize()
	{
		// The constructor publishes itself through instance, so the new object does not need to be
		// kept here.
		new ReflectBackend();
	}
	
	private ReflectBackend()
	{
		// If onAttemptToSetAgain returns normally, the newer object still replaces instance below.
		if (instance != null)
		{
			SingletonGuard.onAttemptToSetAgain("Reflection initialization error");
		}
		instance = this;

		guestReflectionFilter = new GuestReflectionFilter();		
	}
	
	// Internal API used by guest trap registry 
	
	// methods 
	
	public final void addGuestTrappedMethod(
			/* Real method */ Object realMethod, 
			/* Special guest method */ Object trapMethod) 
	{
		// The parameters are typed Object and checked here; any other type combination asserts and
		// throws InternalError. The trap is made accessible before it is stored, so a backend can
		// invoke it regardless of its access modifiers.
		if(realMethod instanceof Method &&
		      trapMethod instanceof Method)
		{
			if (GUEST_TRAPPED_METHODS == null) GUEST_TRAPPED_METHODS = new HashMap<>();
			
			Method meth = (Method) trapMethod;
			meth.setAccessible(/* accessible */ true);
			
			GUEST_TRAPPED_METHODS.put(
					/* key   */ (Method) realMethod, 
					/* value */ meth);
			
			VMLog.info(LOG_CATEGORY, "Trapped method " + realMethod + " with " + trapMethod);
		}
		else
		{
			VMLog.__assert(false, "should not happen");
			throw new InternalError("Reflection intialization error");
		}
	}
	
	public final Method lookupGuestTrap(Method method) 
	{
		// The field is read into a local once, so the null check and the get use the same map.
		HashMap<Method, Method> traps = GUEST_TRAPPED_METHODS;

		if (traps != null) 
		{
			return traps.get(method);
		}
		else 
		{
			return null;
		}
	}
	
	// fields
	
	public final void addGuestTrappedField(
			/* Real field */ Object realField, 
			/* Special guest method */ Object trapMethod) 
	{
		// Same contract as addGuestTrappedMethod, but the key is a Field and its replacement is
		// still a Method.
		if(realField instanceof Field &&
		      trapMethod instanceof Method)
		{
			if (GUEST_TRAPPED_FIELDS == null) GUEST_TRAPPED_FIELDS = new HashMap<>();
			
			Method meth = (Method) trapMethod;
			meth.setAccessible(/* accessible */ true);
			
			GUEST_TRAPPED_FIELDS.put(
					/* key   */ (Field) realField, 
					/* value */ meth);
			
			VMLog.info(LOG_CATEGORY, "Trapped field " + realField + " with " + trapMethod);
		}
		else
		{
			VMLog.__assert(false, "should not happen");
			throw new InternalError("Reflection initialization error");
		}
	}
	
	public final Method lookupGuestTrap(Field field) 
	{
		HashMap<Field, Method> traps = GUEST_TRAPPED_FIELDS;

		if (traps != null) 
		{
			return traps.get(field);
		}
		else 
		{
			return null;
		}
	}
	
	// constructors 
	
	public final void addGuestTrappedConstructor(
			/* Real constructor */ Object realCon, 
			/* Special guest method */ Object trapMethod) 
	{
		// Same contract as addGuestTrappedMethod, with a Constructor key.
		if(realCon      instanceof Constructor &&
		      trapMethod instanceof Method)
		{
			if (GUEST_TRAPPED_CONSTRUCTORS == null) GUEST_TRAPPED_CONSTRUCTORS = new HashMap<>();
			
			Method meth = (Method) trapMethod;
			meth.setAccessible(/* accessible */ true);
			
			GUEST_TRAPPED_CONSTRUCTORS.put(
					/* key   */ (Constructor) realCon, 
					/* value */ meth);
			
			VMLog.info(LOG_CATEGORY, "Trapped constructor " + realCon + " with " + trapMethod);
		}
		else
		{
			VMLog.__assert(false, "should not happen");
			throw new InternalError("Reflection initialization error");
		}
	}
	
	public final Method lookupGuestTrap(Constructor con) 
	{
		HashMap<Constructor, Method> traps = GUEST_TRAPPED_CONSTRUCTORS;

		if (traps != null) 
		{
			return traps.get(con);
		}
		else 
		{
			return null;
		}
	}
	
	// Internal API used by guest hidden members registry
	
	public final void addGuestHiddenField(Object realField)
	{
		// Adding a field that is already present has no effect beyond the log line, since HashSet
		// ignores duplicates.
		if (realField instanceof Field)
		{
			if (GUEST_HIDDEN_FIELDS == null) GUEST_HIDDEN_FIELDS = new HashSet<>();
			GUEST_HIDDEN_FIELDS.add((Field) realField);
			
			VMLog.info(LOG_CATEGORY, "Hidden field " + realField);
		}
		else
		{
			VMLog.__assert(false, "should not happen");
			throw new InternalError("Reflection initialization error");
		}
	}
	
	public final void addGuestHiddenMethod(Object realMethod) 
	{
		if (realMethod instanceof Method)
		{
			if (GUEST_HIDDEN_METHODS == null) GUEST_HIDDEN_METHODS = new HashSet<>();
			GUEST_HIDDEN_METHODS.add((Method) realMethod);
			
			VMLog.info(LOG_CATEGORY, "Hidden method " + realMethod);
		}
		else 
		{
			VMLog.__assert(false, "should not happen");
			throw new InternalError("Reflection initialization error");
		}
	}

	
	public final void addGuestHiddenConstructor(Object realCon)
	{
		if(realCon instanceof Constructor)
		{
			if (GUEST_HIDDEN_CONSTRUCTORS == null) GUEST_HIDDEN_CONSTRUCTORS = new HashSet<>();
			GUEST_HIDDEN_CONSTRUCTORS.add((Constructor) realCon);
			
			VMLog.info(LOG_CATEGORY, "Hidden constructor " + realCon);
		}
		else
		{
			VMLog.__assert(false, "should not happen");
			throw new InternalError("Reflection initialization error");
		}
	}
	
	// Internal members filter checks
	
	private static final boolean isSerializationMethod(Class decClass, Method method) 
	{
		// Admits the Serializable hook methods by name and parameter shape only; the return type
		// and modifiers are not checked. For example, writeObject(ObjectOutputStream) on a
		// Serializable class gives true, while writeObject(ObjectInputStream) gives false.
		if(!SERIALIZABLE_class.isAssignableFrom(decClass))
		{
			return false; // not serializable at all so there is no serialization methods
		}
		
		Class params[] = method.getParameterTypes();
		boolean result = false;
		
		int paramsLen = params.length;
		
		if(paramsLen == 1)
		{
			String name  = method.getName();
			Class  param = params[0];
			
			result = (param == OBJECTINPUTSTREAM_class  && name.equals("readObject")) ||
					 (param == OBJECTOUTPUTSTREAM_class && name.equals("writeObject"));
		}
		else if(paramsLen == 0)
		{
			String name = method.getName();
			
			result = (name.equals("readResolve"))     ||
					 (name.equals("writeReplace"))    ||
				     (name.equals("readObjectNoData"));
		}
		
		return result;
	}
	
	private static final boolean isSerializationConstructor(Class decClass, Constructor con) 
	{
		// AbstractStringBuilder is let through even though it is not Serializable. For any
		// admitted class, every no-argument constructor counts.
		if(!SERIALIZABLE_class.isAssignableFrom(decClass) && ABSTRACT_STRING_BUILDER_CLASS != decClass)
		{
			return false; // not serializable at all so there is no serialization methods
		}
		
		Class params[] = con.getParameterTypes();
		return (params.length == 0);
	}
	
	/**
	 * Checks run in order: static fields (only serialVersionUID as long and
	 * serialPersistentFields); the StringBuffer and AbstractStringBuilder state fields; wrapper
	 * "value" fields; the fixed exclusions; and finally any non-transient field. For example,
	 * Integer.value passes at the wrapper loop, while String.value falls through to the exclusion
	 * and returns false.
	 */
	private final boolean isSerializationField(Class decClass, Field field) 
	{
		if(!SERIALIZABLE_class.isAssignableFrom(decClass) && ABSTRACT_STRING_BUILDER_CLASS != decClass)
		{
			return false; // not serializable at all so there is no serialization fields
		}
		
		int modifiers = field.getModifiers();
		
		if (Modifier.isStatic(modifiers)) 
		{
			String name = field.getName();
			Class  retType = field.getType();
			
			// A static field of an admitted class that is neither of these two is rejected here
			// and never reaches the later checks.
			return (retType == long.class && name.equals("serialVersionUID")) || (retType == AOBJECTSTREAMFIELD_class && name.equals("serialPersistentFields"));
		}
		// string buffer state fields
		if(decClass == StringBuffer.class || decClass == ABSTRACT_STRING_BUILDER_CLASS)
		{
			String fieldName = field.getName();
			boolean selectedField = fieldName.equals("count") || fieldName.equals("value") || fieldName.equals("shared");
			return selectedField;
		}
		// value field of the primitive wrapper classes
		if(field.getName().equals("value"))
		{
			for(Class prim : PRIMITIVE_CLASSES)
			{
				if(prim == decClass)
				{
					return true;
				}
			}
		}
		
		if(decClass == Class.class || decClass == String.class || decClass == MethodType.class)
		{
			return false;  // all other non-public fields of these classes stay hidden
		}
			
		// For every other admitted class, any non-transient instance field is admitted whatever
		// its access modifier.
		boolean visibleForSerial = !Modifier.isTransient(modifiers);
		
		if (visibleForSerial)
		{
			if (IS_DEBUG)
			{
				VMLog.warn(LogCategory.REFLECT_BACKEND, "Returning private lunicore field for serialization, field=" + field);
			}
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Only the modifiers of the member are consulted: public or protected passes, while private
	 * and package-private members fail.
	 */
	private final boolean isPublicOrProtected(Class decClass, Member member)
	{
		// fixme: add package private visibility checks
		
		int memberModifiers = member.getModifiers();
		boolean visibleMember = Modifier.isPublic(memberModifiers) ||
		              			Modifier.isProtected(memberModifiers);
		
		return visibleMember;
	}
	
	// Constructor reflection checkers
	
	public final boolean isAllowedConstructor(Constructor con)
	{
		// Order: hidden set, then guest class (always allowed), then kernel class (visibility or
		// serialization rules). A class that is neither guest nor kernel exposes no constructors.
		HashSet hiddenConstructors;
		
		if((hiddenConstructors = GUEST_HIDDEN_CONSTRUCTORS) != null)
		{
			if(hiddenConstructors.contains(con)) return false;
		}
		
		Class decClass = con.getDeclaringClass();
		
		if(ClassBackend.isGuestClass(decClass))
		{
			return true;
		}
		
		if(KernelClassVerifier.isKernelClass(decClass))
		{
			return isPublicOrProtected(decClass, con) || isSerializationConstructor(decClass, con);
		}
		
		return false;
	}
	
	/**
	 * Public entry taking Object; passing anything that is not a Constructor fails with
	 * ClassCastException at the cast.
	 */
	public final ConstructorBackend newConstructorBackend(Object con)
	{
		return newConstructorBackend((Constructor /* downcast */) con);
	}
	
	private final ConstructorBackend newConstructorBackend(Constructor con)
	{
		// With a trap registered, the backend is built even when isAllowedConstructor would reject
		// the constructor.
		Method trapCon = lookupGuestTrap(con);
		
		if(trapCon == null && !isAllowedConstructor(con))
		{
			return null;
		}
		else 
		{
			ConstructorBackend backend = new ConstructorBackend(this, con, trapCon);
			return backend;
		}
	}
	
	// Constructor resolution methods
	
	public final Object[] getDeclaredConstructorsForGuest(Class clazz)
	{
		// The list comes straight from the filter; no isAllowedConstructor check or trap lookup
		// happens here.
		TraceReflection.traceGetDeclaredConstructors(clazz);
		return GuestReflectionFilter.getDeclaredConstructors(clazz);
	}
	
	public final Object[] getConstructorsForGuest(Class clazz)
	{
		TraceReflection.traceGetConstructors(clazz);
		return GuestReflectionFilter.getConstructors(clazz);
	}

	public final ConstructorBackend getDeclaredConstructorForGuest(Class clazz, Class[] paramTypes)
	{
		TraceReflection.traceGetDeclaredConstructor(clazz, paramTypes);
		try
		{
			// A constructor the filter finds can still yield null if newConstructorBackend rejects
			// it.
			return newConstructorBackend(GuestReflectionFilter.getDeclaredConstructor(clazz, paramTypes));
		}
		catch(NoSuchMethodException e)
		{
			// Guest classes get no fallback. For other classes the filtered list is searched by
			// parameter-type names, which can match where the identity-based filter lookup threw.
			if(ClassBackend.isGuestClass(clazz))
			{
				return null;
			}
			
			// deeper reflection checks
			Constructor con = getConstructorBySignature(GuestReflectionFilter.getDeclaredConstructors(clazz), paramTypes);
			
			if(con != null)
			{
				return newConstructorBackend(con);
			}
			
			return null;
		}
	}
	
	public final ConstructorBackend getConstructorForGuest(Class clazz, Class[] paramTypes)
	{
		TraceReflection.traceGetConstructor(clazz, paramTypes);
		try
		{
			return newConstructorBackend(GuestReflectionFilter.getConstructor(clazz, paramTypes));
		}
		catch(NoSuchMethodException e)
		{
			if(ClassBackend.isGuestClass(clazz))
			{
				return null;
			}
			
			// deeper reflection checks
			Constructor con = getConstructorBySignature(GuestReflectionFilter.getConstructors(clazz), paramTypes);
			
			if(con != null)
			{
				return newConstructorBackend(con);
			}
			
			return null;
		}
	}
	
	/**
	 * Returns the first constructor in array order whose parameter count matches and whose types
	 * at each position are either identical or have equal names from NSLRManager.getName. For
	 * example, two distinct Class objects with the same name still match.
	 */
	private final Constructor getConstructorBySignature(Constructor cons[], Class[] paramTypes)
	{
		if(cons != null)
		{
			for(Constructor c : cons)
			{
				Class cTypes[] = c.getParameterTypes();
	
				if(paramTypes.length == cTypes.length)
				{
					Class pc;
					Class cc;
					boolean matches = true;
					
					for(int i = 0; i < paramTypes.length; i++)
					{
						// A null requested type counts as a mismatch unless the declared type is
						// identical to it.
						if( ((pc = paramTypes[i]) != (cc = cTypes[i])) && (pc == null || !NSLRManager.getName(pc).equals(NSLRManager.getName(cc))) )
						{
							matches = false;
							break;
						}
					}
					
					if(matches)
					{
						return c;
					}
				}
			}
		}
		
		return null;
	}

	/**
	 * When the filter reports no enclosing constructor, null is returned without building a
	 * backend.
	 */
	public final ConstructorBackend getEnclosingConstructorForGuest(Class clazz)
	{
		Constructor con = GuestReflectionFilter.getEnclosingConstructor(clazz);
		
		if(con != null)
		{
			return newConstructorBackend(con);
		}
		else 
		{
			return null;
		}
	}
	
	// Method reflection checkers 
	
	public final boolean isAllowedMethod(Method method)
	{
		// Same order as isAllowedConstructor. For kernel classes, two specific private Object
		// methods are also allowed.
		HashSet hiddenMethods;
		
		if((hiddenMethods = GUEST_HIDDEN_METHODS) != null)
		{
			if(hiddenMethods.contains(method)) return false;
		}
		
		Class decClass = method.getDeclaringClass();
		
		if(ClassBackend.isGuestClass(decClass))
		{
			return true;
		}
		
		if(KernelClassVerifier.isKernelClass(decClass))
		{
			return isPublicOrProtected(decClass, method)    ||
				   isSerializationMethod(decClass, method)  ||
				   isAllowedPrivateMethodInJavaLangObject(method);
		}
		
		return false;
	}
	
	/**
	 * Admits only registerNatives() returning void and newInstancePrototype(Class) returning
	 * Object, and only when declared by java.lang.Object itself.
	 */
	private static boolean isAllowedPrivateMethodInJavaLangObject(Method method) 
	{
		if(method.getDeclaringClass() != Object.class)
		{
			return false;
		}
		
		String name = method.getName();
		
		if(name.equals("registerNatives") && method.getReturnType() == void.class && method.getParameterTypes().length == 0)
		{
			return true;
		}
		
		if(name.equals("newInstancePrototype") && method.getReturnType() == Object.class)
		{
			Class params[] = method.getParameterTypes();
			
			return (params.length == 1 && params[0] == Class.class);
		}
		
		return false;
	}
	
	// Method reflection resolution
	
	public final MethodBackend newMethodBackend(Object method)
	{
		return newMethodBackend((Method /* downcast */) method);
	}
	
	private final MethodBackend newMethodBackend(Method method)
	{
		// A registered trap bypasses isAllowedMethod, so a trapped method is wrapped even when it
		// is hidden or private.
		Method trapMethod = lookupGuestTrap(method);
		
		if(trapMethod == null && !isAllowedMethod(method))
		{
			return null;
		}
		else 
		{
			MethodBackend backend = new MethodBackend(this, method, trapMethod);
			return backend;
		}
	}
	
	/**
	 * Listings are returned as the filter produces them, without per-member allow checks.
	 */
	public final Object[] getDeclaredMethodsForGuest(Class clazz)
	{
		TraceReflection.traceGetDeclaredMethods(clazz);
		return GuestReflectionFilter.getDeclaredMethods(clazz);
	}
	
	public final Object[] getMethodsForGuest(Class clazz)
	{
		TraceReflection.traceGetMethods(clazz);
		return GuestReflectionFilter.getMethods(clazz);
	}
	
	public final MethodBackend getDeclaredMethodForGuest(Class clazz, String name, Class[] paramTypes)
	{
		TraceReflection.traceGetDeclaredMethod(clazz, name, paramTypes);
		try
		{
			// A method the filter finds can still yield null if newMethodBackend rejects it.
			return newMethodBackend(GuestReflectionFilter.getDeclaredMethod(clazz, name, paramTypes));
		}
		catch(NoSuchMethodException e)
		{
			// Guest classes get no fallback. For other classes the filtered list is searched by
			// name and by parameter-type names.
			if(ClassBackend.isGuestClass(clazz))
			{
				return null;
			}
			
			// deeper reflection checks
			Method method = getMethodBySignature(GuestReflectionFilter.getDeclaredMethods(clazz), name, paramTypes);
			
			if(method != null)
			{
				return newMethodBackend(method);
			}
			
			return null;
		}
	}
	
	public final MethodBackend getMethodForGuest(Class clazz, String name, Class[] paramTypes)
	{
		TraceReflection.traceGetMethod(clazz, name, paramTypes);
		try
		{
			return newMethodBackend(GuestReflectionFilter.getMethod(clazz, name, paramTypes));
		}
		catch(NoSuchMethodException e)
		{
			if(ClassBackend.isGuestClass(clazz))
			{
				return null;
			}
			
			// deeper reflection checks
			Method method = getMethodBySignature(GuestReflectionFilter.getMethods(clazz), name, paramTypes);
			
			if(method != null)
			{
				return newMethodBackend(method);
			}
			
			return null;
		}
	}
	
	/**
	 * Skips methods with a different name, then compares parameter types position by position by
	 * identity or NSLRManager name. The first matching method in array order wins, so among
	 * overloads that compare equal, the earlier one is returned.
	 */
	private final Method getMethodBySignature(Method methods[], String name, Class[] paramTypes)
	{
		if(methods != null)
		{
			for(Method m : methods)
			{
				if(!name.equals(m.getName())) continue;
				
				Class mTypes[] = m.getParameterTypes();
	
				if(paramTypes.length == mTypes.length)
				{
					Class pc;
					Class mc;
					boolean matches = true;
					
					for(int i = 0; i < paramTypes.length; i++)
					{
						if((pc= paramTypes[i]) != (mc = mTypes[i]) && !NSLRManager.getName(pc).equals(NSLRManager.getName(mc)))
						{
							matches = false;
							break;
						}
					}
					
					if(matches)
					{
						return m;
					}
				}
			}
		}
		
		return null;
	}

	/**
	 * When the filter reports no enclosing method, null is returned without building a backend.
	 */
	public final MethodBackend getEnclosingMethodForGuest(Class clazz)
	{
		Method method = GuestReflectionFilter.getEnclosingMethod(clazz);
		
		if(method != null)
		{
			return newMethodBackend(method);
		}
		else 
		{
			return null;
		}
	}

	// Field reflection checkers
	
	public final boolean isAllowedField(Field field)
	{
		// Same order as the other checks. For kernel classes, String's "value" field is also
		// allowed when the String reflection flag is set.
		HashSet hiddenFields;
		
		if((hiddenFields = GUEST_HIDDEN_FIELDS) != null)
		{
			if(hiddenFields.contains(field)) return false;
		}
		
		Class decClass = field.getDeclaringClass();
		
		if(ClassBackend.isGuestClass(decClass))
		{
			return true;
		}
		
		if(KernelClassVerifier.isKernelClass(decClass))
		{
			return isPublicOrProtected(decClass, field)    ||
			       isSerializationField(decClass, field)   ||
			       (ALLOW_STRING_REFLECTION && decClass == String.class && field.getName().equals("value"));
		}
		
		return false;
	}
	
	// Field reflection resolution
	
	public final FieldBackend newFieldBackend(Object hostField) 
	{
		return newFieldBackend((Field /* downcast */) hostField);
	}
	
	private final FieldBackend newFieldBackend(Field field)
	{
		// A registered trap bypasses isAllowedField, just as in the constructor and method paths.
		Method trapMethod = lookupGuestTrap(field);
		
		if(trapMethod == null && !isAllowedField(field))
		{
			return null;
		}
		else 
		{
			// Backends built here never override final fields.
			FieldBackend backend = new FieldBackend(this, field, /* override final */ false, trapMethod);
			return backend;
		}
	}
	
	public final FieldBackend getFieldForGuest(Class clazz, String name)
	{
		TraceReflection.traceGetField(clazz, name);
		try
		{
			// A field the filter finds can still yield null if newFieldBackend rejects it.
			return newFieldBackend(GuestReflectionFilter.getField(clazz, name));
		}
		catch(NoSuchFieldException e)
		{
			// The fallback searches the public field listing, not the declared one, for the first
			// field with the requested name.
			if(ClassBackend.isGuestClass(clazz))
			{
				return null;
			}
			
			// deeper reflection checks
			Field field = getFieldBySignature(GuestReflectionFilter.getFields(clazz), name);
			
			if(field != null)
			{
				return newFieldBackend(field);
			}
			
			return null;
		}
	}
	
	public final FieldBackend getDeclaredFieldForGuest(Class clazz, String name)
	{
		TraceReflection.traceGetDeclaredField(clazz, name);
		try
		{
			// A field the filter finds can still yield null if newFieldBackend rejects it.
			return newFieldBackend(GuestReflectionFilter.getDeclaredField(clazz, name));
		}
		catch(NoSuchFieldException e)
		{
			// The fallback searches the declared field listing for the first field with the
			// requested name.
			if(ClassBackend.isGuestClass(clazz))
			{
				return null;
			}
			
			// deeper reflection checks
			Field field = getFieldBySignature(GuestReflectionFilter.getDeclaredFields(clazz), name);
			
			if(field != null)
			{
				return newFieldBackend(field);
			}
			
			return null;
		}
	}

	public final Object[] getDeclaredFieldsForGuest(Class clazz)
	{
		TraceReflection.traceGetDeclaredFields(clazz);
		return GuestReflectionFilter.getDeclaredFields(clazz);
	}
	
	public final Object[] getFieldsForGuest(Class clazz)
	{
		TraceReflection.traceGetFields(clazz);
		return GuestReflectionFilter.getFields(clazz);
	}
	
	/**
	 * Matches by name only. If the array holds two fields with the same name, for example one
	 * inherited and one declared, whichever comes first is returned.
	 */
	private final Field getFieldBySignature(Field fields[], String name)
	{
		if(fields != null)
		{
			for(Field f : fields)
			{
				if(!name.equals(f.getName())) continue;
				
				return f;
			}
		}
		
		return null;
	}
	
	// Class reflection support 
	
	public Class[] getClassesForGuest(Class clazz) 
	{
		// Unlike the member lookups, the class listings are neither traced nor wrapped.
		return guestReflectionFilter.getClasses(clazz);
	}
	
	public Class[] getDeclaredClassesForGuest(Class clazz) 
	{
		return guestReflectionFilter.getDeclaredClasses(clazz);
	}
	
	// low-level api only for guest accessors
	
	public final Object[] getDeclaredMethodsUNSAFE(Class clazz)
	{
		// Returns ReflectionUtils' result directly, with no tracing, no filtering and no allow
		// checks.
		return ReflectionUtils.getDeclaredMethodsUnsafe(clazz);
	}

	// internal interface to program<-->VM access
	
	public ReflectionGuestAccessor getGuestAccessor() 
	{
		// Calling this before setGuestAccessor has stored a non-null accessor triggers the
		// assertion and then throws InternalError.
		if(guestAccessor != null)
		{
			return guestAccessor;
		}
		else
		{
			VMLog.__assert(
					/* condition */ false, 
					/* message   */ "should not happen");

			throw new InternalError("Reflection error");
		}
	}
	
	// interface to REFLECT_ACCESS support 
	
	public final FieldBackend newFieldBackend( Class declaringClass, String name, Class type, int modifiers, int slot, String signature, byte[] annotations) throws NoSuchFieldException
	{
		// Unlike the Object overload, this one builds the Field from raw parts and wraps it
		// without a trap lookup or an isAllowedField call.
		VMLog.warn(LOG_CATEGORY, "TODO: This method is potentially unsafe for guest code to call, investigate who is calling this and why");
		// Calls the newField method handle (NEW_FIELD) on REFLECT_ACCESS. The int arguments are
		// boxed because they are passed as objects, and the arguments follow the order given in
		// the method descriptor.
		Field hostField = NEW_FIELD.invoke(REFLECT_ACCESS, 
										   /* declaringClass */ declaringClass, 
										   /* name 			 */ name,
				                           /* type 			 */ type, 
				                           /* modifiers 	 */ Integer.valueOf(modifiers), 
				                           /* slot 			 */ Integer.valueOf(slot), 
				                           /* signature 	 */ signature,
				                           /* annotations 	 */ annotations);
		
		// The backend gets no guest trap and never overrides final fields, the same as the default
		// path in newFieldBackend.
		FieldBackend backend = new FieldBackend(this, hostField, /* override final */ false, /** no guest trap **/ null);
		return backend;
	}
}
