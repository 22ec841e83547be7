/*
 * Rewrites a class as it passes through an ASM visitor chain. Every class name that follows a
 * 'java/' prefix in names, descriptors, signatures, constants, handles, annotations and stack map
 * frames gets the NSLR prefix instead, unless it is a listed kernel class. Method bodies are
 * rewritten as well: selected toString and printStackTrace calls go to static hooks, and catch
 * handlers get a call that passes the caught exception to CatchBackend. Each native method is
 * split into a private native twin and a Java body that retries binding on UnsatisfiedLinkError.
 * Static tables built once drive these choices, and the per-class writers are cached and reused.
 */
package valvirel.host.zones.recompiler;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertStoreException;
import java.util.Arrays;
import java.util.HashMap;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Attribute;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.MethodWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.TypePath;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.config.VMLog;
import valvirel.core.env.ProGuardNames;
import valvirel.core.recompiler.AdditionalOpcodes;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.ClassReaderVerifier;
import valvirel.core.recompiler.ClassWriterVisitor;
import valvirel.core.recompiler.InstructionCounter;
import valvirel.core.recompiler.InvokeHookInfo;
import valvirel.core.recompiler.MemberInfo;
import valvirel.core.recompiler.RecompilerError;
import valvirel.core.recompiler.ReentrantClassVisitor;
import valvirel.core.utils.ReflectionUtils;
import valvirel.host.lang.CatchBackend;
import valvirel.host.lang.ThrowableBackend;
import valvirel.host.zones.KernelClassVerifier;
import valvirel.host.zones.NSLRManager;
import valvirel.host.zones.NativeMethodBinder;
import valvirel.unsafe.FTHelper;

/**
 * This writer visitor renames Java prefixed class names in descriptors and
 * injects toString, printStackTrace, catch and native method hooks.
 */
@Inaccessible
final class ClassWriterRenamer extends ClassWriterVisitor implements Opcodes, AdditionalOpcodes
{
	/**
	 * Read once from a flag; when set, the constructor always builds a fresh constant pool instead
	 * of copying the reader's.
	 */
	private static final boolean SUPPORT_DYNATRACE;
	/**
	 * Constant pool item count above which the constructor stops reusing the reader's pool.
	 */
	private static final int COMPACT_CONSTANT_POOL_THRESHOLD;
	/**
	 * When set, each native method body first reports its arguments through NativeMethodBinder
	 * trace calls, and its stack limit is raised by 6.
	 */
	private static final boolean TRACE_JNI = Flag.getBoolean("oceanic.TraceJNI");

	/**
	 * 'java/' prefix searched for in names; its length and String hash let JavaKey hash a name
	 * found inside a longer descriptor without building a substring.
	 */
	private static final String JAVA_PREFIX;
	private static final int JAVA_PREFIX_LENGTH;
	private static final int JAVA_PREFIX_HASHCODE;

	/**
	 * Encoded form of JAVA_PREFIX written in place of 'java/' for every renamed class; kept as
	 * chars for appending.
	 */
	private static final String NSLR_PREFIX;
	private static final char[] NSLR_PREFIX_CHARS;

	/**
	 * Kernel classes by internal name. Lookups use the reusable javaKey, so a name embedded in a
	 * descriptor can be matched without copying it out.
	 */
	private static final HashMap<JavaKey, Class> KERNEL_CLASSES;
	/**
	 * Maps a kernel class to the kernel class that declares the toString() it has, as found by
	 * getKernelClassMember walking up the superclasses.
	 */
	private static final HashMap<Class, Class> TO_STRING_METHODS;
	/**
	 * Member key for toString()Ljava/lang/String;, passed to invoke hooks to ask whether they take
	 * over toString calls.
	 */
	private static final MemberInfo TO_STRING_INFO;
	/**
	 * Cap on the remembered rename buffer capacity, so one very long descriptor does not make
	 * every later writer start with a very large buffer.
	 */
	private static final int MAX_RENAME_BUFFER_CAPACITY = 2048;
	/**
	 * Starting capacity for each new rename buffer, shared by all instances; visitEnd raises it to
	 * the largest capacity seen, up to the cap.
	 */
	private static int peakRenameBufferCapacity = 16;

	/**
	 * Owners whose toString calls needsToStringTrapped never traps.
	 */
	private static final String[] STRING_IMPLS = {"java/lang/String",
												  "java/lang/StringBuilder",
												  "java/lang/StringBuffer"};
	/**
	 * Internal names of helper classes that injected code calls, derived once from class objects
	 * or name constants by turning dots into slashes.
	 */
	private static final String CATCH_BACKEND_CLASS;
	private static final String TO_STRING_HOOKS_CLASS;
	private static final String GUEST_THROWABLE_CLASS;
	private static final String NATIVE_METHOD_BINDER_CLASS;
	/**
	 * Annotation descriptor put on the injected toString method and on each native twin method.
	 */
	private static final String SYLARA_UNSAFE_INACCESSIBLE_DESCRIPTOR;

	/**
	 * <li>Key: String as internal class name.
	 * <li>Value: String as internal superclass name.
	 *
	 * @see #getKernelClassMember(String,String,String)
	 */
	private static final HashMap<String, String> KERNEL_SUPER_CLASSES;

	/**
	 * <li>Key: String as internal class name.
	 * <li>Value: MemberInfo chain of the declared members.
	 *
	 * @see #getKernelClassMember(String,String,String)
	 */
	private static final HashMap<String, MemberInfo> KERNEL_CLASS_MEMBERS;

	/**
	 * Order matters here: the member tables must be filled before the kernel class loop asks
	 * getKernelClassMember about toString, and the JAVA_PREFIX constants must be set before
	 * JavaKey.equals can run during KERNEL_CLASSES insertions.
	 */
	static
	{
		// KERNEL_SUPER_CLASSES and KERNEL_CLASS_MEMBERS initialization
		KERNEL_SUPER_CLASSES = new HashMap<String, String>();
		KERNEL_CLASS_MEMBERS = new HashMap<String, MemberInfo>();

		// Builds the member tables from the FTHelper list: each class's methods, constructors and
		// fields are linked into one MemberInfo chain, and its superclass is recorded so lookups
		// can walk upward. A class that fails to load stops static initialisation with an
		// InternalError.
		String[] ftHelperList = FTHelper.__get_LUNI_core_list();
		for(String name : ftHelperList)
		{
			MemberInfo memberInfo = null;

			try
			{
				Class clazz = Class.forName(name.replace('/', '.'));
				String slashName = clazz.getName().replace('.', '/');
				if (clazz.getSuperclass() != null) {
					KERNEL_SUPER_CLASSES.put(slashName, clazz.getSuperclass().getName().replace('.', '/'));
				}

				for(Method m : clazz.getDeclaredMethods()) {
					memberInfo = new MemberInfo(m).setNextMember(memberInfo);
				}

				for(Constructor c : clazz.getDeclaredConstructors()) {
					memberInfo = new MemberInfo(c).setNextMember(memberInfo);
				}

				for(Field f : clazz.getDeclaredFields()) {
					memberInfo = new MemberInfo(f).setNextMember(memberInfo);
				}

				// A class with no declared members stores null, which ends any superclass walk in
				// getKernelClassMember that reaches it.
				KERNEL_CLASS_MEMBERS.put(slashName, memberInfo);
			}
			catch(Exception e)
			{
				VMLog.__assert(false, e);
				throw new InternalError();
			}
		}

		COMPACT_CONSTANT_POOL_THRESHOLD = Flag.getInteger("oceanic.CompactConstantPoolThreshold");
		SUPPORT_DYNATRACE = Flag.getBoolean("oceanic.SupportDynatrace");

		JAVA_PREFIX = "java/";
		JAVA_PREFIX_LENGTH = JAVA_PREFIX.length();
		JAVA_PREFIX_HASHCODE = JAVA_PREFIX.hashCode();

		// Second pass over the kernel class list: fills KERNEL_CLASSES and TO_STRING_METHODS, then
		// checks that no kernel class that guest code could subclass declares its own toString
		// unless it is one of a few accepted classes.
		KERNEL_CLASSES = new HashMap<JavaKey, Class>();
		TO_STRING_METHODS = new HashMap<Class, Class>();
		String[] list = KernelClassVerifier.getKernelClassList();
		for(String type : list)
		{
			try
			{
				// A null loader with initialize false loads the class through the bootstrap loader
				// without running its static initialiser.
				Class clazz = Class.forName(type.replace('/', '.'), false, null);
				String internalName = type.replace('.', '/');
				KERNEL_CLASSES.put(new JavaKey(internalName), clazz);

				// Finds which class in the superclass chain declares toString(); the injected
				// toString and the super.toString() rewrite later choose their hook from this
				// class.
				String implName = getKernelClassMember(internalName,
													   "toString",
													   "()Ljava/lang/String;");
				if(implName != null)
				{
					Class implClass = KernelClassVerifier.getKernelClass(implName);
					TO_STRING_METHODS.put(clazz, implClass);

				}

				// Classes that cannot be subclassed with a toString override need no check:
				// interfaces, enums, Enum itself and final classes.
				if(clazz.isInterface() || clazz.isEnum() ||
				   (clazz == Enum.class) ||
				   Modifier.isFinal(clazz.getModifiers()))
				{
					continue;
				}

				// A protected constructor counts as well, since a subclass only needs an
				// accessible one.
				boolean hasPublicConstructor = false;
				Constructor[] constructors = clazz.getDeclaredConstructors();
				for(Constructor con : constructors)
				{
					if(Modifier.isPublic(con.getModifiers()) ||
					   Modifier.isProtected(con.getModifiers()))
					{
						hasPublicConstructor = true;
						break;
					}
				}

				if(!hasPublicConstructor)
				{
					continue;
				}

				// A class that does not declare toString itself, or declares it final, also passes
				// the check.
				try
				{
					Method toString = clazz.getDeclaredMethod("toString",
															  ReflectionUtils.NO_ARGUMENT_TYPES);
					if(Modifier.isFinal(toString.getModifiers()))
					{
						continue;
					}
				}
				catch(NoSuchMethodException ignore)
				{
					continue;
				}

				// Accepted overrides; any other subclassable kernel class with a public or
				// protected constructor and its own non-final toString aborts initialisation.
				if((clazz == Object.class) ||
				   (clazz == Throwable.class) ||
				   (clazz == BigDecimal.class) ||
				   (clazz == BigInteger.class) ||

				   (clazz == CertPathBuilderException.class) ||
				   (clazz == CertStoreException.class))
				{
					continue;
				}

				throw RecompilerError.invalidState("Kernel class detected with " +
												   "unexpected toString() method. Please " +
												   "contact the Example Vendor Support team " +
												   "for assistance.");
			}
			catch(Exception e)
			{
				// Load and reflection failures in this pass are asserted and turned into a
				// RecompilerError.
				VMLog.__assert(false, e);
				throw RecompilerError.invalidState();
			}
		}

		// Built after the loop because only the invoke hook checks use it.
		TO_STRING_INFO = new MemberInfo("toString", "()Ljava/lang/String;");

		// NSLR_PREFIX is derived from JAVA_PREFIX, so it must come after it.
		NSLR_PREFIX = NSLRManager.encodeName(JAVA_PREFIX);
		NSLR_PREFIX_CHARS = NSLR_PREFIX.toCharArray();

		CATCH_BACKEND_CLASS = CatchBackend.class.getName().replace('.', '/');
		TO_STRING_HOOKS_CLASS = ProGuardNames.valvirel_handle_lang_ToStringHooks.replace('.', '/');
		GUEST_THROWABLE_CLASS = ProGuardNames.valvirel_handle_lang_GuestThrowable.replace('.', '/');
		NATIVE_METHOD_BINDER_CLASS = NativeMethodBinder.class.getName().replace('.', '/');
		SYLARA_UNSAFE_INACCESSIBLE_DESCRIPTOR = "L"
											   + ProGuardNames.sylara_unsafe_Inaccessible.replace('.', '/')
											   + ";";
	}

	/**
	 * Finds the kernel class declaring the given member, walking up the
	 * superclass chain.
	 *
	 * @return Internal name of the declaring class, or null.
	 */
	private static String getKernelClassMember(String internalName, String name, String desc)
	{
		// Names must be internal slash names; a dot is reported to the self-test as an invalid
		// state.
		if(internalName.indexOf('.') >= 0)
		{
			BuiltInSelfTest.RECOMPILER.fail("invalid state");
		}

		MemberInfo memberInfo = KERNEL_CLASS_MEMBERS.get(internalName);
		// Walks up superclasses while member chains exist. Example: for a kernel class that
		// inherits toString, the first chain misses, the name becomes its recorded superclass, and
		// if that chain holds toString()Ljava/lang/String; that superclass name is returned. A
		// missing superclass or member chain ends the walk with null.
		while(memberInfo != null)
		{
			if(memberInfo.getMember(name, desc) != null) return internalName;
			internalName = KERNEL_SUPER_CLASSES.get(internalName);
			memberInfo = (internalName != null) ? KERNEL_CLASS_MEMBERS.get(internalName) : null;
		}

		return null;
	}

	/**
	 * Hash key for a class name that may sit inside a longer string, described by string, start
	 * and end, so descriptors can be probed against KERNEL_CLASSES without substring allocation.
	 * Each writer resets and reuses one instance per lookup.
	 */
	static final class JavaKey
	{
		private String string;
		private int start;
		private int end;
		private int hashCode;

		JavaKey() {}

		JavaKey(String newString) {reset(newString, 0);}

		/**
		 * Points the key at newString from newStart and returns the end index. Start 0 means the
		 * whole string is the name, which suits plain internal names. Any other start is taken as
		 * the position of 'java/', and the name runs until ';', '<' or the end of the string.
		 */
		int reset(String newString, int newStart)
		{
			string = newString;
			start = newStart;
			if(newStart == 0)
			{
				hashCode = newString.hashCode();
				return end = newString.length();
			}

			// The hash continues from the prefix's String hash, so it equals String.hashCode of
			// the name text. Example: in '(Ljava/util/Map;)V' with start 2, the scan covers
			// indexes 7 to 14 and stops at the ';' at 15, giving the hash of 'java/util/Map' and
			// end 15, the same as a key built from 'java/util/Map' at start 0.
			newStart += JAVA_PREFIX_LENGTH;
			int hash = JAVA_PREFIX_HASHCODE;
			int length = newString.length();
			do
			{
				char nextChar = newString.charAt(newStart);
				if((nextChar == ';') || (nextChar == '<')) break;
				hash = 31 * hash + nextChar;
			}
			while(++newStart < length);

			hashCode = hash;
			return end = newStart;
		}

		@Override
		public int hashCode() {return hashCode;}

		/**
		 * Compares lengths, then characters from the end down to index JAVA_PREFIX_LENGTH; the
		 * first five characters are never compared, because every key is expected to begin with
		 * the prefix.
		 */
		@Override
		public boolean equals(Object other)
		{
			if(!(other instanceof JavaKey)) return false;
			JavaKey otherKey = (JavaKey) other;

			int thisStart = start;
			int len = end - thisStart;
			int otherStart = otherKey.start;
			if(len != otherKey.end - otherStart) return false;
			String thisString = string;
			String otherString = otherKey.string;
			for(int i = len;;)
			{
				i--;
				if(i < JAVA_PREFIX_LENGTH) return true;
				if(thisString.charAt(thisStart + i)
				   != otherString.charAt(otherStart + i)) return false;
			}
		}
	}

	/**
	 * Class file major version, read from the class reader.
	 */
	private final int majorVersion;

	/**
	 * Exports the Oceanic renamed descriptor as string of internal class
	 * name.
	 */
	private String renamedClass;

	/**
	 * Exports the Oceanic renamed descriptor as a Type. The type is
	 * computed only once when getRenamedType() is called.
	 */
	private Type renamedType;

	/**
	 * Exports the Oceanic renamed descriptor as string of superclass name.
	 */
	private String renamedSuperclass;

	/**
	 * Caches the single annotation writer for this class adapter.
	 */
	private AnnotationWriterRenamer annotationWriter;

	/**
	 * Caches the single field writer for this class adapter.
	 */
	private FieldWriterRenamer fieldWriter;

	/**
	 * Caches the single method writer for this class adapter.
	 */
	private MethodWriterRenamer methodWriter;

	/**
	 * Caches the native method writer for this class adapter.
	 */
	private NativeMethodWriterRenamer nativeMethodWriter;

	/**
	 * Temporary composition buffer for descriptor renaming.
	 */
	private final StringBuilder renameBuffer;
	/**
	 * Reusable lookup key; checkDescriptor, needsToStringTrapped and getKernelToStringMethod each
	 * reset it, so these lookups must not nest.
	 */
	private final JavaKey javaKey = new JavaKey();
	/**
	 * Set in visit when the class's own name was rewritten, detected by checkDescriptor returning
	 * a different instance.
	 */
	private boolean isRenamed;
	/**
	 * Set in visit for renamed classes that are neither interfaces nor enums, cleared when the
	 * class declares its own instance toString; if still set at visitEnd, a toString is injected.
	 */
	private boolean needsToStringMethod;
	/**
	 * Upstream visitor; supplies the class reader, the superclass name, the recompiler and member
	 * registration.
	 */
	private final ReentrantClassVisitor classVisitor;
	/**
	 * Lets visitEnd call visitSource itself when the class had no source attribute.
	 */
	private boolean visitedSource;

	ClassWriterRenamer(ReentrantClassVisitor visitor)
	{
		super(visitor);
		majorVersion = visitor.getClassReader().getMajorVersion();
		// The ClassWriter is made with flags 0, so ASM computes neither frames nor maximum sizes;
		// the injected code in this class therefore supplies its own visitFrame and visitMaxs
		// calls. Copying the reader's pool is skipped when the flag asks for it or the pool
		// exceeds the threshold.
		if(SUPPORT_DYNATRACE ||
		   (visitor.getClassReader().getItemCount() > COMPACT_CONSTANT_POOL_THRESHOLD))
		{
			/**
			 * Builds a new constant pool from the visited constants.
			 */
			cv = new ClassWriter(0);
		}
		else
		{
			/**
			 * Reuses the constant pool of the class reader.
			 */
			cv = new ClassWriter(visitor.getClassReader(), 0);
		}
		// Starts at the largest capacity earlier writers needed, up to MAX_RENAME_BUFFER_CAPACITY.
		renameBuffer = new StringBuilder(peakRenameBufferCapacity);
		classVisitor = visitor;
	}

	/**
	 * Provides the renamed class descriptor and class name for external
	 * reference.
	 *
	 * @return Internal class name as renamed descriptor.
	 */
	public String getRenamedClass() {return renamedClass;}

	/**
	 * Provides the renamed class descriptor as a Type for external
	 * reference.
	 *
	 * @return Renamed type.
	 */
	public Type getRenamedType()
	{
		// Built on the first call; valid only after visit has set renamedClass.
		if(renamedType == null)
		{
			renamedType = Type.getObjectType(getRenamedClass());
		}

		return renamedType;
	}

	/**
	 * Provides the renamed superclass descriptor for external
	 * reference.
	 *
	 * @return Internal name as renamed superclass.
	 */
	public String getRenamedSuperclass() {return renamedSuperclass;}

	public boolean isRenamed() {return isRenamed;}

	@Override
	public ClassWriter getClassWriter() {return (ClassWriter) cv;}

	public ReentrantClassVisitor getClassVisitor() {return classVisitor;}

	/**
	 * Looks up the superclass of the visited class as a kernel class and returns the class
	 * declaring the toString it inherits. Returns null when the superclass is not a kernel class
	 * or no declaring class was recorded.
	 */
	private Class getKernelToStringMethod()
	{
		javaKey.reset(classVisitor.getSuperclass(), 0);
		Class clazz = KERNEL_CLASSES.get(javaKey);
		if(clazz == null) return null;
		return TO_STRING_METHODS.get(clazz);
	}

	/**
	 * Decides whether an invokevirtual of toString() on owner clazz becomes the static
	 * ToStringHooks.toString call. Only kernel classes with a recorded toString declaring class
	 * qualify. The check is skipped inside the hooks class, for owners whose invoke hook handles
	 * toString, and for the three string classes.
	 */
	boolean needsToStringTrapped(String clazz)
	{
		// Calls inside the ToStringHooks class itself are left untrapped.
		if(getRenamedClass().equals(TO_STRING_HOOKS_CLASS)) return false;

		// An invoke hook that returns non-null for toString takes over the call, so no trap is
		// added.
		InvokeHookInfo info = classVisitor.getRecompiler().getInvokeHook(clazz);
		if((info != null) &&
		   (info.onInvoke(TO_STRING_INFO, classVisitor.getClassName()) != null))
		{
			return false;
		}

		// String implementations are left untrapped.
		for(String next : STRING_IMPLS)
		{
			if(clazz.equals(next)) return false;
		}

		javaKey.reset(clazz, 0);
		Class kernelClass = KERNEL_CLASSES.get(javaKey);
		if((kernelClass != null) && TO_STRING_METHODS.containsKey(kernelClass))
		{
			return true;
		}

		return false;
	}

	/**
	 * True when an invoke hook for clazz handles toString for the current class, or when the class
	 * being written is the hooks class itself.
	 */
	private boolean hasToStringInvokeHook(String clazz)
	{
		InvokeHookInfo info = classVisitor.getRecompiler().getInvokeHook(clazz);
		if((info != null) &&
		   (info.onInvoke(TO_STRING_INFO, classVisitor.getClassName()) != null))
		{
			return true;
		}

		return getRenamedClass().equals(TO_STRING_HOOKS_CLASS);
	}

	/**
	 * Appends a renamed descriptor fragment to the rename buffer. A zero
	 * refIndex restarts the buffer with the descriptor text before
	 * javaStart; otherwise the text from refIndex to javaStart is appended.
	 * The Java prefix at javaStart is then replaced by the NSLR prefix and
	 * the class name up to javaEnd is appended.
	 *
	 * @param ref       Contains descriptor string.
	 * @param refIndex  End of the previously renamed fragment, or 0.
	 * @param javaStart Position of the Java prefix.
	 * @param javaEnd   End position of the class name.
	 * @return javaEnd, the new refIndex.
	 */
	private int renameToBuffer(String ref, int refIndex, int javaStart, int javaEnd)
	{
		// delete(0, MAX_VALUE) empties the shared builder and keeps its capacity; StringBuilder
		// clamps the end to the length.
		final StringBuilder buffer;
		if(refIndex == 0)
		{
			buffer = renameBuffer.delete(0, Integer.MAX_VALUE);
			if(javaStart > 0) buffer.append(ref, 0, javaStart);
		}
		else
		{
			buffer = renameBuffer.append(ref, refIndex, javaStart);
		}

		// Example: ref '(Ljava/util/Map;)V', refIndex 0, javaStart 2 and javaEnd 15 leave '(L',
		// the NSLR prefix chars and 'util/Map' in the buffer and return 15.
		buffer.append(NSLR_PREFIX_CHARS).append(ref, javaStart + JAVA_PREFIX_LENGTH,
												javaEnd);
		return javaEnd;
	}

	private static boolean isToStringMethod(String name, String desc)
	{
		return name.equals("toString") &&
			   desc.equals("()Ljava/lang/String;");
	}

	/**
	 * Matches only printStackTrace calls whose owner is a kernel class assignable to Throwable and
	 * whose descriptor is one of the three standard overloads.
	 */
	private static boolean isPrintStackTraceMethod(String target,
												   String name,
												   String desc)
	{
		if(!name.equals("printStackTrace")) return false;
		Class clazz = KernelClassVerifier.getKernelClass(target);
		if((clazz == null) ||
		   !Throwable.class.isAssignableFrom(clazz))
		{
			return false;
		}

		return desc.equals("()V") ||
			   desc.equals("(Ljava/io/PrintStream;)V") ||
			   desc.equals("(Ljava/io/PrintWriter;)V");
	}

	/**
	 * Rewrites each 'java/' class name in desc that is not a kernel class, and returns the very
	 * same String instance when nothing changed. Callers rely on that identity: visit, checkTypes,
	 * checkType and checkHandle compare results with == to learn whether anything was renamed.
	 */
	private String checkDescriptor(String desc)
	{
		if(desc == null) return desc;

		// Null comes back as null; a negative index means no prefix was found, so desc comes back
		// untouched.
		int javaIndex = NSLRManager.nextDecodedPrefix(desc, 0);
		if(javaIndex < 0) return desc;

		int lastRenameEnd = 0;
		do
		{
			// Kernel classes keep their names; any other name found at javaIndex is copied to the
			// buffer with its prefix replaced.
			int end = javaKey.reset(desc, javaIndex);
			if(KERNEL_CLASSES.get(javaKey) == null)
			{
				lastRenameEnd = renameToBuffer(desc, lastRenameEnd,
											   javaIndex, end);
			}

			// The next search starts after the ';' or '<' that ended this name.
			javaIndex = NSLRManager.nextDecodedPrefix(desc, end + 1);
		}
		while(javaIndex >= 0);

		// lastRenameEnd stays 0 only when nothing was rewritten, since renameToBuffer returns a
		// positive end. Otherwise the tail after the last rename is appended. Example:
		// '(Ljava/util/Map;)V' gets ';)V' appended, giving '(L' plus the NSLR prefix plus
		// 'util/Map;)V'.
		if(lastRenameEnd == 0) return desc;
		int end = desc.length();
		if(lastRenameEnd < end)
		{
			renameBuffer.append(desc, lastRenameEnd, end);
		}

		// toString copies the buffer, so the shared buffer can be reused by the next call.
		return renameBuffer.toString();
	}

	/**
	 * Renames each entry in place and returns the same array, so the caller's array is modified.
	 */
	private String[] checkTypes(String[] types)
	{
		if(types == null) return types;

		for(int i = 0; i < types.length; i++)
		{
			String type = types[i];
			String checkedType = checkDescriptor(type);
			if(type == checkedType) continue;
			types[i] = checkedType;
		}

		return types;
	}

	/**
	 * Renames each constant in place and returns the same array, so the caller's array is
	 * modified.
	 */
	private Object[] checkValues(Object[] constants)
	{
		if(constants == null) return constants;

		for(int i = 0; i < constants.length; i++)
		{
			Object constant = constants[i];
			Object checkedConstant = checkValue(constant);
			if(constant == checkedConstant) continue;
			constants[i] = checkedConstant;
		}

		return constants;
	}

	/**
	 * Only Type and Handle constants can carry class names; strings, numbers and other values pass
	 * through unchanged.
	 */
	private Object checkValue(Object constant)
	{
		if(constant instanceof Type)
		{
			return checkType((Type) constant);
		}
		else if(constant instanceof Handle)
		{
			return checkHandle((Handle) constant);
		}
		else
		{
			return constant;
		}
	}

	/**
	 * Primitive types have no class name; object, array and method types are renamed through their
	 * descriptor and rebuilt only when it changed.
	 */
	private Type checkType(Type constantType)
	{
		switch(constantType.getSort())
		{
			case Type.OBJECT:
			case Type.ARRAY:
			case Type.METHOD:
			{
				String desc = constantType.getDescriptor();
				String checkedDesc = checkDescriptor(desc);
				if(checkedDesc == desc) return constantType;
				constantType = Type.getType(checkedDesc);
			}
		}

		return constantType;
	}

	/**
	 * Renames the owner and descriptor of a method handle; the member name stays. A new Handle,
	 * keeping tag and interface flag, is built only when either string changed.
	 */
	private Handle checkHandle(Handle constantHandle)
	{
		String owner = constantHandle.getOwner();
		String checkedOwner = checkDescriptor(owner);
		String desc = constantHandle.getDesc();
		String checkedDesc = checkDescriptor(desc);
		if((owner == checkedOwner) &&
		   (desc == checkedDesc))
		{
			return constantHandle;
		}

		return new Handle(constantHandle.getTag(),
						  checkedOwner,
						  constantHandle.getName(),
						  checkedDesc,
						  constantHandle.isInterface());
	}

	/**
	 * One annotation writer is cached per class writer; the writer hands out a fresh instance
	 * itself when the cached one is still bound.
	 */
	private AnnotationWriterRenamer getAnnotationWriter()
	{
		AnnotationWriterRenamer writer = annotationWriter;
		if(writer == null)
		{
			annotationWriter = writer = new AnnotationWriterRenamer(this);
		}

		return writer;
	}

	/**
	 * visitField binds the cached field writer to visitor, or returns a new writer when the cached
	 * one is still in use.
	 */
	private FieldWriterRenamer getFieldWriter(FieldVisitor visitor)
	{
		FieldWriterRenamer writer = fieldWriter;
		if(writer == null)
		{
			fieldWriter = writer = new FieldWriterRenamer(this);
		}

		return writer.visitField(visitor);
	}

	/**
	 * Chooses the writer for one method. With the self-test on, the downstream visitor is wrapped
	 * first. Native methods other than constructors and static initialisers go to the native
	 * writer, which splits them. The original, unrenamed descriptor is passed on, and the writers
	 * rename it where they emit it.
	 */
	private MethodWriterRenamer getMethodWriter(MethodVisitor visitor, int accessFlags, String methodName, String methodDescriptor)
	{
		if(BuiltInSelfTestInjector.isEnabled())
		{
			visitor = new BuiltInSelfTestInjector(this, visitor);
		}

		if(((accessFlags & ACC_NATIVE) != 0) &&
		   !methodName.equals("<clinit>") &&
		   !methodName.equals("<init>"))
		{
			NativeMethodWriterRenamer nativeWriter = nativeMethodWriter;
			if(nativeWriter == null)
			{
				nativeMethodWriter = nativeWriter = new NativeMethodWriterRenamer(this);
			}

			return nativeWriter.visitMethod(visitor, accessFlags, methodName, methodDescriptor);
		}

		MethodWriterRenamer writer = methodWriter;
		if(writer == null)
		{
			methodWriter = writer = new MethodWriterRenamer(this);
		}

		return writer.visitMethod(visitor, methodName, methodDescriptor);
	}

	@Override
	public byte[] toByteArray() {return getClassWriter().toByteArray();}

	@Override
	public void visit(int version,
					  int access,
					  String name,
					  String signature,
					  String superName,
					  String[] interfaces)
	{
		// isRenamed compares identities: checkDescriptor returns name itself when the name was
		// kept.
		renamedClass = checkDescriptor(name);
		isRenamed = renamedClass != name;
		renamedSuperclass = checkDescriptor(superName);
		if(isRenamed)
		{
			needsToStringMethod = ((access & ACC_INTERFACE) == 0) &&
								  ((access & ACC_ENUM) == 0);
		}

		// Classes whose superclass is a kernel Throwable type are also made to implement
		// GUEST_THROWABLE_CLASS, the interface that rewritten printStackTrace calls target.
		Class superClass = KernelClassVerifier.getKernelClass(superName);
		if((superClass != null) &&
		   Throwable.class.isAssignableFrom(superClass))
		{
			if(interfaces == null)
			{
				interfaces = new String[]{GUEST_THROWABLE_CLASS};
			}
			else
			{
				// Interfaces are renamed before the copy, and GUEST_THROWABLE_CLASS goes in the
				// extra last slot. Example: two interfaces become a three-element array with
				// GUEST_THROWABLE_CLASS at index 2.
				int nextIndex = interfaces.length;
				interfaces = Arrays.copyOf(checkTypes(interfaces), nextIndex + 1);
				interfaces[nextIndex] = GUEST_THROWABLE_CLASS;
			}
		}

		// checkTypes here also renames the freshly built interface array.
		super.visit(version, access, renamedClass,
					checkDescriptor(signature), renamedSuperclass,
					checkTypes(interfaces));
	}

	@Override
	public void visitSource(String source, String debug)
	{
		source = ThrowableBackend.encodeFileNameForContainer(source);
		super.visitSource(source, debug);
		// Set after forwarding, so visitEnd knows a source entry has already been written.
		visitedSource = true;
	}

	@Override
	public void visitOuterClass(String owner, String name, String desc)
	{
		super.visitOuterClass(checkDescriptor(owner), name, checkDescriptor(desc));
	}

	@Override
	public AnnotationVisitor visitAnnotation(String type, boolean visible)
	{
		// Each returned annotation visitor is wrapped so nested values, enum types and nested
		// annotation types are renamed too.
		return getAnnotationWriter().visitAnnotation(super.visitAnnotation(checkDescriptor(type), visible));
	}

	@Override
	public AnnotationVisitor visitTypeAnnotation(int typeRef,
												 TypePath typePath,
												 String desc,
												 boolean visible)
	{
		return getAnnotationWriter()
				.visitAnnotation(super.visitTypeAnnotation(typeRef, typePath,
														   checkDescriptor(desc),
														   visible));
	}

	@Override
	public void visitInnerClass(String name,
								String outerName,
								String innerName,
								int access)
	{
		super.visitInnerClass(checkDescriptor(name),
							  checkDescriptor(outerName),
							  innerName, access);
	}

	@Override
	public FieldVisitor visitField(int access,
								   String name,
								   String type,
								   String signature,
								   Object value)
	{
		// The constant value is checked too, although only Type and Handle values can change.
		return getFieldWriter(super.visitField(access, name, checkDescriptor(type),
											   checkDescriptor(signature),
											   checkValue(value)));
	}

	@Override
	public MethodVisitor visitMethod(int access,
									 String name,
									 String desc,
									 String signature,
									 String[] exceptions)
	{
		// A renamed class that declares its own instance toString()Ljava/lang/String; needs no
		// injected one; the check uses the original descriptor.
		if(needsToStringMethod && !Modifier.isStatic(access) &&
		   isToStringMethod(name, desc))
		{
			needsToStringMethod = false;
		}

		return getMethodWriter(super.visitMethod(access, name, checkDescriptor(desc),
												 checkDescriptor(signature),
												 checkTypes(exceptions)),
							   access, name, desc);
	}

	@Override
	public void visitEnd()
	{
		// Makes sure visitSource runs once for every class, including classes read without a
		// source attribute.
		if(!visitedSource)
		{
			visitSource(null, null);
		}

		// The injected method must be added before super.visitEnd closes the class.
		if(needsToStringMethod)
		{
			injectToStringMethod();
		}

		super.visitEnd();

		// Remembers the largest buffer capacity for later writers, capped at
		// MAX_RENAME_BUFFER_CAPACITY. Example: a capacity of 4096 is stored as 2048, while 34
		// replaces a peak of 16.
		int lastCapacity = renameBuffer.capacity();
		if(lastCapacity > peakRenameBufferCapacity)
		{
			if(lastCapacity > MAX_RENAME_BUFFER_CAPACITY)
			{
				lastCapacity = MAX_RENAME_BUFFER_CAPACITY;
			}

			peakRenameBufferCapacity = lastCapacity;
		}
	}

	/**
	 * Adds a public synthetic toString to a renamed class that lacks one, but only when the
	 * superclass's toString is declared by Object or by a Throwable type; any other declaring
	 * class leaves the class unchanged. The body loads this and returns the result of the matching
	 * static hook.
	 */
	private void injectToStringMethod()
	{
		Class implClass = getKernelToStringMethod();
		if(implClass == null) return;

		boolean isThrowableType = Throwable.class.isAssignableFrom(implClass);
		if(!isThrowableType && (implClass != Object.class)) return;

		// Registers the new member with the upstream visitor before writing it.
		classVisitor.addMemberInfo("toString", "()Ljava/lang/String;");
		// Calls super.visitMethod directly, so the method skips getMethodWriter and its rewriting.
		MethodVisitor toString = super.visitMethod(ACC_PUBLIC |
												   ACC_SYNTHETIC, "toString",
												   "()Ljava/lang/String;",
												   null, null);
		toString.visitAnnotation(SYLARA_UNSAFE_INACCESSIBLE_DESCRIPTOR, true).visitEnd();
		toString.visitCode();

		toString.visitVarInsn(ALOAD, 0);
		if(isThrowableType)
		{
			toString.visitMethodInsn(INVOKESTATIC,
									 TO_STRING_HOOKS_CLASS,
									 "Throwable_toString",
									 "(Ljava/lang/Throwable;)Ljava/lang/String;",
									 false);
		}
		else
		{
			toString.visitMethodInsn(INVOKESTATIC,
									 TO_STRING_HOOKS_CLASS,
									 "Object_toString",
									 "(Ljava/lang/Object;)Ljava/lang/String;",
									 false);
		}

		toString.visitInsn(ARETURN);
		// Stack and locals each need one slot, for this and then the returned string; the
		// ClassWriter does not compute them.
		toString.visitMaxs(1, 1);
		toString.visitEnd();
	}

	/**
	 * Renames class names inside one annotation: Type values, enum types and nested annotation
	 * types. visitAnnotation binds a delegate when the instance is free and otherwise returns a
	 * new instance; visitEnd frees it again, so one instance serves consecutive annotations.
	 */
	static final class AnnotationWriterRenamer extends AnnotationVisitor
	{
		private ClassWriterRenamer classWriter;
		private AnnotationWriterRenamer annotationWriter;

		AnnotationWriterRenamer(ClassWriterRenamer writer)
		{
			super(Opcodes.ASM7);
			classWriter = writer;
		}

		/**
		 * av is null only while the writer is free.
		 */
		AnnotationWriterRenamer visitAnnotation(AnnotationVisitor visitor)
		{
			if(av == null)
			{
				av = visitor;
				return this;
			}

			return new AnnotationWriterRenamer(classWriter).visitAnnotation(visitor);
		}

		/**
		 * Nested annotations and arrays share one cached child writer, which allocates a fresh
		 * writer itself when still bound.
		 */
		private AnnotationWriterRenamer getAnnotationWriter()
		{
			AnnotationWriterRenamer writer = annotationWriter;
			if(writer == null)
			{
				annotationWriter = writer = new AnnotationWriterRenamer(classWriter);
			}

			return writer;
		}

		@Override
		public void visit(String name, Object value)
		{
			// Only Type values carry descriptors; primitive and string values go through
			// unchanged.
			if(value instanceof Type)
			{
				value = classWriter.checkValue(value);
			}
			super.visit(name, value);
		}

		@Override
		public void visitEnum(String name, String type, String value)
		{
			super.visitEnum(name, classWriter.checkDescriptor(type), value);
		}

		@Override
		public AnnotationVisitor visitAnnotation(String name, String type)
		{
			return getAnnotationWriter().visitAnnotation(super.visitAnnotation(name,
																			   classWriter.checkDescriptor(type)));
		}

		@Override
		public AnnotationVisitor visitArray(String name)
		{
			return getAnnotationWriter().visitAnnotation(super.visitArray(name));
		}

		@Override
		public void visitEnd()
		{
			super.visitEnd();
			// Clearing the delegate after forwarding visitEnd frees this writer for the next
			// visitAnnotation.
			av = null;
		}
	}

	/**
	 * Renames descriptors in field annotations and reuses one instance per class writer, bound and
	 * freed the same way as the annotation writer.
	 */
	static final class FieldWriterRenamer extends FieldVisitor
	{
		private ClassWriterRenamer classWriter;
		private AnnotationWriterRenamer annotationWriter;

		FieldWriterRenamer(ClassWriterRenamer writer)
		{
			super(Opcodes.ASM7);
			classWriter = writer;
		}

		FieldWriterRenamer visitField(FieldVisitor visitor)
		{
			if(fv == null)
			{
				fv = visitor;
				return this;
			}

			return new FieldWriterRenamer(classWriter).visitField(visitor);
		}

		private AnnotationWriterRenamer getAnnotationWriter()
		{
			AnnotationWriterRenamer writer = annotationWriter;
			if(writer == null)
			{
				annotationWriter = writer = new AnnotationWriterRenamer(classWriter);
			}

			return writer;
		}

		@Override
		public AnnotationVisitor visitAnnotation(String type, boolean visible)
		{
			return getAnnotationWriter().visitAnnotation(super.visitAnnotation(classWriter.checkDescriptor(type),
																			   visible));
		}

		@Override
		public AnnotationVisitor visitTypeAnnotation(int typeRef,
													 TypePath typePath,
													 String desc,
													 boolean visible)
		{
			return getAnnotationWriter()
					.visitAnnotation(super.visitTypeAnnotation(typeRef,
															   typePath,
															   classWriter.checkDescriptor(desc),
															   visible));
		}

		@Override
		public void visitEnd()
		{
			super.visitEnd();
			// Frees the writer for the next field.
			fv = null;
		}
	}

	/**
	 * Rewrites one method body. Besides renaming descriptors, it records handlers in
	 * catchBlockChain, redirects uses of try end labels to trap labels placed after any injected
	 * code, replaces selected toString and printStackTrace calls, and inserts a
	 * CatchBackend.catchException call at handler entries. Positions reported through
	 * nextInstruction let it read the original bytecode that follows.
	 */
	public static class MethodWriterRenamer extends MethodVisitor implements
																  InstructionCounter
	{
		/**
		 * Selects the stack buffer in checkFrameTypes().
		 */
		private static final boolean STACK_TYPES = true;

		/**
		 * Selects the locals buffer in checkFrameTypes().
		 */
		private static final boolean LOCAL_TYPES = false;

		/**
		 * Owning class writer; gives access to renaming and to the class reader.
		 */
		protected ClassWriterRenamer classWriter;
		private AnnotationWriterRenamer annotationWriter;
		/**
		 * Reused buffers for copied frame arrays, sized from the reader's peak max locals and max
		 * stack.
		 */
		private Object[] localsBuffer;
		private Object[] stackBuffer;
		/**
		 * Head of the per-method chain of handlers; it is reset rather than reallocated for each
		 * method.
		 */
		private CatchBlock catchBlockChain;

		/**
		 * Minimum stack size needed by injected catch handling.
		 */
		private int injectedCatchSlots;

		/**
		 * Extra stack slots for injected throw handling.
		 */
		private int injectedThrowSlots;

		/**
		 * Catch block whose exception is decoded after the next frame.
		 */
		private CatchBlock injectDecodeExceptionWithFrame;

		/**
		 * Method index of the current instruction, or -1 if unknown.
		 */
		private int methodIndex = -1;

		/**
		 * Bytecode offset of the current instruction.
		 */
		private int opcodeOffset = -1;

		/**
		 * Bytecode length of the current instruction.
		 */
		private int opcodeLength = -1;

		/**
		 * Local slot the caught exception is stored to, or -1.
		 */
		private int caughtExceptionVar = -1;

		/**
		 * Whether the caught exception is on the stack awaiting its store.
		 */
		private boolean caughtExceptionOnStack;

		/**
		 * Whether the caught exception has been stored to
		 * caughtExceptionVar.
		 */
		private boolean caughtExceptionStored;

		/**
		 * Catch block of the pending caught exception.
		 */
		private CatchBlock caughtExceptionBlock;

		/**
		 * Name and descriptor of the visited method.
		 */
		private String methodName;
		private String methodDescriptor;

		MethodWriterRenamer(ClassWriterRenamer writer)
		{
			super(Opcodes.ASM7);
			classWriter = writer;
		}

		/**
		 * Binds this writer to the next method and resets all per-method catch state; a writer
		 * still bound to another method leaves it alone and hands out a new instance.
		 */
		MethodWriterRenamer visitMethod(MethodVisitor visitor,
										String name, String desc)
		{
			if(mv == null)
			{
				mv = visitor;
				methodIndex = -1;
				opcodeOffset = -1;
				opcodeLength = -1;
				caughtExceptionVar = -1;
				caughtExceptionOnStack = false;
				caughtExceptionStored = false;
				caughtExceptionBlock = null;
				injectDecodeExceptionWithFrame = null;
				injectedCatchSlots = 0;
				if(catchBlockChain != null)
				{
					// Blocks are kept but emptied, and addTryCatch claims them again.
					catchBlockChain.resetChain();
				}
				methodName = name;
				methodDescriptor = desc;
				return this;
			}

			return new MethodWriterRenamer(classWriter).visitMethod(visitor, name, desc);
		}

		/**
		 * Records the most recently reported method index and original bytecode offset and length;
		 * the catch checks treat opcodeOffset + opcodeLength as the start of the handler code.
		 */
		@Override
		public void nextInstruction(int methodIndex, int opcodeOffset, int opcodeLength)
		{
			this.methodIndex = methodIndex;
			this.opcodeOffset = opcodeOffset;
			this.opcodeLength = opcodeLength;
		}

		protected AnnotationWriterRenamer getAnnotationWriter()
		{
			AnnotationWriterRenamer writer = annotationWriter;
			if(writer == null)
			{
				annotationWriter = writer = new AnnotationWriterRenamer(classWriter);
			}

			return writer;
		}

		/**
		 * ANDs flags into the underlying ASM MethodWriter's access flags and returns the result.
		 * Example: passing ~ACC_NATIVE clears only the native bit.
		 */
		public int resetAccessFlagsByAND(int newFlags)
		{
			return resetAccessFlagsByANDImpl(getWriterForResetAccessFlags(), newFlags);
		}

		/**
		 * The self-test wrapper sits between this writer and the MethodWriter, so it is stepped
		 * over to reach the real writer.
		 */
		private MethodVisitor getWriterForResetAccessFlags()
		{
			MethodVisitor visitor = mv;
			if(visitor instanceof BuiltInSelfTestInjector)
			{
				visitor = ((BuiltInSelfTestInjector) visitor).getSuperVisitor();
			}

			return visitor;
		}

		@Override
		public void visitParameter(String name, int access)
		{
			super.visitParameter(name, access);
		}

		@Override
		public AnnotationVisitor visitAnnotationDefault()
		{
			return getAnnotationWriter().visitAnnotation(super.visitAnnotationDefault());
		}

		@Override
		public AnnotationVisitor visitAnnotation(String type, boolean visible)
		{
			return getAnnotationWriter().visitAnnotation(super.visitAnnotation(classWriter.checkDescriptor(type),
																			   visible));
		}

		@Override
		public AnnotationVisitor visitTypeAnnotation(int typeRef, TypePath typePath,
													 String desc, boolean visible)
		{
			return getAnnotationWriter()
					.visitAnnotation(super.visitTypeAnnotation(typeRef,
															   typePath,
															   classWriter.checkDescriptor(desc),
															   visible));
		}

		@Override
		public AnnotationVisitor visitParameterAnnotation(int parameter,
														  String type,
														  boolean visible)
		{
			return getAnnotationWriter()
					.visitAnnotation(super.visitParameterAnnotation(parameter,
																	classWriter.checkDescriptor(type),
																	visible));
		}

		@Override
		public void visitAttribute(Attribute attr)
		{
			super.visitAttribute(attr);
		}

		@Override
		public void visitFrame(int type, int nLocal, Object[] locals,
							   int nStack, Object[] stack)
		{
			// A stored exception still waiting to be decoded is decoded before the frame, so the
			// injected load and call belong to the code before it.
			if(caughtExceptionStored)
			{
				injectDecodeExceptionWithALOAD();
			}

			// Frame entries are renamed, and labels that stand for uninitialised objects are
			// redirected like every other label use.
			Object[] checkedLocals = checkFrameTypes(LOCAL_TYPES, locals, nLocal);
			Object[] checkedStack = checkFrameTypes(STACK_TYPES, stack, nStack);
			super.visitFrame(type, nLocal, checkedLocals, nStack, checkedStack);
			// For a handler whose exception is still on the stack, the DUP and call are emitted
			// right after the frame that marks the handler entry.
			if(injectDecodeExceptionWithFrame != null)
			{
				injectDecodeExceptionWithDUP();
			}
		}

		/**
		 * Copy on write: the input array is returned unless an entry changes. The first changed
		 * entry at index i makes copyFrameTypes copy entries 0 to i-1 into a reused buffer, and
		 * every later entry is written to the copy. Example: locals {'A', 'java/util/Map',
		 * INTEGER} with only the second renamed yield a buffer holding 'A', the renamed name and
		 * INTEGER.
		 */
		private Object[] checkFrameTypes(boolean isStack, Object[] types, int count)
		{
			Object[] copy = null;
			for(int i = 0; i < count; i++)
			{
				Object beforeValue = types[i];
				Object afterValue = null;
				if(beforeValue instanceof String)
				{
					afterValue = classWriter.checkDescriptor((String) beforeValue);
				}
				else if(beforeValue instanceof Label)
				{
					afterValue = trapTryCatchEndLabel((Label) beforeValue);
				}

				// null means the entry is neither a string nor a label, or a label with no trap
				// label, so the original stays.
				if(afterValue == null)
				{
					afterValue = beforeValue;
				}
				else if((afterValue != beforeValue) && (copy == null))
				{
					copy = copyFrameTypes(isStack, types, i);
				}

				if(copy != null)
				{
					copy[i] = afterValue;
				}
			}

			return (copy == null) ? types : copy;
		}

		/**
		 * Reuses the stack or locals buffer when it is long enough, otherwise allocates one of at
		 * least the reader's peak size so later methods rarely allocate again. Only the copyLength
		 * leading entries are copied here; the caller fills the rest.
		 */
		private Object[] copyFrameTypes(boolean isStack, Object[] types, int copyLength)
		{
			Object[] copy = isStack ? stackBuffer : localsBuffer;
			if((copy != null) && (copy.length >= types.length))
			{
				System.arraycopy(types, 0, copy, 0, copyLength);
				return copy;
			}

			final ClassReaderVerifier verifier = classWriter.getClassVisitor().getClassReader();
			if(isStack)
			{
				int peak = verifier.getPeakMaxStack();
				copy = new Object[(peak >= types.length) ? peak : types.length];
				stackBuffer = copy;
			}
			else
			{
				int peak = verifier.getPeakMaxLocals();
				copy = new Object[(peak >= types.length) ? peak : types.length];
				localsBuffer = copy;
			}

			System.arraycopy(types, 0, copy, 0, copyLength);
			return copy;
		}

		@Override
		public void visitInsn(int opcode)
		{
			// Every instruction visit first emits the pending decode of a stored exception, so the
			// decode runs right after the handler's store.
			if(caughtExceptionStored)
			{
				injectDecodeExceptionWithALOAD();
			}
			super.visitInsn(opcode);
		}

		@Override
		public void visitIntInsn(int opcode, int val)
		{
			if(caughtExceptionStored)
			{
				injectDecodeExceptionWithALOAD();
			}
			super.visitIntInsn(opcode, val);
		}

		@Override
		public void visitVarInsn(int opcode, int var)
		{
			if(caughtExceptionStored)
			{
				injectDecodeExceptionWithALOAD();
			}
			super.visitVarInsn(opcode, var);
			// The handler's astore to the recorded slot marks the exception as stored, and the
			// decode is emitted before the next instruction, frame or label. Example: a handler
			// starting 'astore_2; aload_0' becomes 'astore_2; aload_2; invokestatic
			// catchException; aload_0'.
			if(caughtExceptionOnStack && (opcode == ASTORE) &&
			   (var == caughtExceptionVar))
			{
				caughtExceptionStored = true;
			}
		}

		@Override
		public void visitTypeInsn(int opcode, String type)
		{
			if(caughtExceptionStored)
			{
				injectDecodeExceptionWithALOAD();
			}
			super.visitTypeInsn(opcode, classWriter.checkDescriptor(type));
		}

		@Override
		public void visitFieldInsn(int opcode, String owner, String name, String type)
		{
			if(caughtExceptionStored)
			{
				injectDecodeExceptionWithALOAD();
			}
			super.visitFieldInsn(opcode, classWriter.checkDescriptor(owner), name, classWriter.checkDescriptor(type));
		}

		@Override
		@Deprecated
		public void visitMethodInsn(int opcode, String owner, String name, String desc)
		{
			// Only the five-argument form is supported.
			throw RecompilerError.unsupportedOperation();
		}

		@Override
		public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf)
		{
			if(caughtExceptionStored)
			{
				injectDecodeExceptionWithALOAD();
			}

			// super.toString() inside a renamed class goes to a static hook when the superclass's
			// toString is declared by Object or a Throwable type; the receiver already on the
			// stack becomes the hook's argument, so the stack shape stays the same.
			if(opcode == Opcodes.INVOKESPECIAL)
			{
				if(!classWriter.isRenamed() || !isToStringMethod(name, desc))
					;
				else if(injectToStringInvokeSpecial(owner))
				{
					return;
				}
			}
			else if(opcode == Opcodes.INVOKEVIRTUAL)
			{
				// Virtual toString calls on trapped kernel classes become
				// ToStringHooks.toString(Object), and printStackTrace on kernel Throwable types
				// becomes an interface call on GuestThrowable. Both paths emit their call and
				// return without forwarding the original.
				if(isToStringMethod(name, desc))
				{
					if(injectToStringInvokeVirtual(owner)) return;
				}
				else if(isPrintStackTraceMethod(owner, name, desc))
				{
					injectGuestThrowablePrintStackTrace(desc);
					return;
				}
			}

			// All other calls are forwarded with owner and descriptor renamed.
			super.visitMethodInsn(opcode, classWriter.checkDescriptor(owner), name,
								  classWriter.checkDescriptor(desc), itf);
		}

		/**
		 * For the no-argument form the receiver is on top and goes straight to the interface call.
		 * For the stream forms the stack holds receiver then stream: SWAP puts the receiver on
		 * top, CHECKCAST types it as GuestThrowable, and the second SWAP restores the order before
		 * invokeinterface.
		 */
		private void injectGuestThrowablePrintStackTrace(String desc)
		{
			if(!desc.equals("()V"))
			{
				// Brings the receiver above the stream argument, casts it to
				// GuestThrowable and restores the argument order.
				super.visitInsn(Opcodes.SWAP);
				super.visitTypeInsn(Opcodes.CHECKCAST, GUEST_THROWABLE_CLASS);
				super.visitInsn(Opcodes.SWAP);
			}
			super.visitMethodInsn(INVOKEINTERFACE,
								  GUEST_THROWABLE_CLASS,
								  "printStackTrace",
								  classWriter.checkDescriptor(desc),
								  true);
		}

		/**
		 * Returns false when the original call should be forwarded unchanged.
		 */
		private boolean injectToStringInvokeVirtual(String targetClass)
		{
			if(!classWriter.needsToStringTrapped(targetClass)) return false;

			super.visitMethodInsn(INVOKESTATIC,
								  TO_STRING_HOOKS_CLASS,
								  "toString",
								  "(Ljava/lang/Object;)Ljava/lang/String;",
								  false);
			return true;
		}

		/**
		 * The hook is chosen from the class declaring the superclass's toString, not from the
		 * call's owner. Returns false, so the original call is forwarded, when that class is
		 * neither Object nor a Throwable type.
		 */
		private boolean injectToStringInvokeSpecial(String targetClass)
		{
			Class implClass = classWriter.getKernelToStringMethod();
			if(implClass == null) return false;

			boolean isThrowableType = Throwable.class.isAssignableFrom(implClass);
			if(!isThrowableType && (implClass != Object.class))
			{
				return false;
			}

			if(isThrowableType)
			{
				super.visitMethodInsn(INVOKESTATIC,
									  TO_STRING_HOOKS_CLASS,
									  "Throwable_toString",
									  "(Ljava/lang/Throwable;)Ljava/lang/String;",
									  false);
			}
			else
			{
				super.visitMethodInsn(INVOKESTATIC,
									  TO_STRING_HOOKS_CLASS,
									  "Object_toString",
									  "(Ljava/lang/Object;)Ljava/lang/String;",
									  false);
			}

			return true;
		}

		@Override
		public void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs)
		{
			if(caughtExceptionStored)
			{
				injectDecodeExceptionWithALOAD();
			}
			// The bootstrap handle and each bootstrap argument are renamed; checkValues edits the
			// argument array in place.
			super.visitInvokeDynamicInsn(name,
										 classWriter.checkDescriptor(desc),
										 classWriter.checkHandle(bsm),
										 classWriter.checkValues(bsmArgs));
		}

		@Override
		public void visitJumpInsn(int opcode, Label label)
		{
			if(caughtExceptionStored)
			{
				injectDecodeExceptionWithALOAD();
			}
			// A jump to a try end label lands on its trap label instead, after any decode code
			// placed between the two.
			label = trapTryCatchEndLabel(label);
			super.visitJumpInsn(opcode, label);
		}

		/**
		 * Maps a try end label to its trap label: finds the handler block owning the label, then
		 * the trap label paired with it. Labels that end no try range come back unchanged.
		 */
		private Label trapTryCatchEndLabel(Label label)
		{
			CatchBlock startBlock = catchBlockChain;
			if(startBlock != null)
			{
				CatchBlock matched = startBlock.getCatchBlockForEnd(label);
				if(matched != null)
				{
					Label afterTrap = matched.trapTryCatchEndLabel(label);
					if(afterTrap != null) return afterTrap;
				}
			}

			return label;
		}

		/**
		 * Rewrites the array in place.
		 */
		private Label[] trapTryCatchEndLabels(Label[] labels)
		{
			if(labels != null)
			{
				for(int i = 0; i < labels.length; i++)
				{
					labels[i] = trapTryCatchEndLabel(labels[i]);
				}
			}

			return labels;
		}

		@Override
		public void visitLabel(Label label)
		{
			// With a stored exception pending, a label that ends a try range of the same handler
			// gets the decode between the end label and its trap label: the protected range still
			// ends at the end label, and jumps already redirected to the trap label skip the
			// decode. Any other label gets the decode before it.
			if(caughtExceptionStored)
			{
				if(caughtExceptionBlock == null)
				{
					RecompilerError.invalidState();
				}

				Label afterTrap = caughtExceptionBlock.trapTryCatchEndLabel(label);
				if(afterTrap != null)
				{
					// At a try block end of the pending catch block, decode
					// the stored exception between the end label and its
					// trap label.
					super.visitLabel(label);
					injectDecodeExceptionWithALOAD();
					if(afterTrap != label)
					{
						super.visitLabel(afterTrap);
					}
					return;
				}

				// Otherwise decode the stored exception before this label.
				injectDecodeExceptionWithALOAD();
			}

			super.visitLabel(label);

			/**
			 * A try block end label is followed by its trap label.
			 */
			Label trapLabel = trapTryCatchEndLabel(label);
			// Labels that end no try range come back unchanged and are not visited a second time.
			if((trapLabel != null) && (trapLabel != label))
			{
				super.visitLabel(trapLabel);
			}

			// A label that starts a handler triggers catch hook injection for that handler.
			if(catchBlockChain != null)
			{
				CatchBlock block = catchBlockChain.getCatchBlockForHandler(label);
				if(block != null)
				{
					injectCatchHook(block, null);
				}
			}
		}

		/**
		 * Plans how the caught exception at a handler entry reaches CatchBackend.catchException.
		 * When the first handler instruction stores the exception, the decode follows the store
		 * and loads it from that local. Otherwise the exception is duplicated on the stack, at
		 * once for class files before V1_7 or after the next frame for newer ones. Handlers that
		 * only rethrow, pop, return a constant or release a monitor and rethrow get no hook.
		 */
		private void injectCatchHook(CatchBlock block, String frameType)
		{
			// One method of one class, named by ThrowableBackend constants, is never hooked.
			if(ThrowableBackend.INVOKE_RUN_INTERN.equals(methodName) &&
			   ThrowableBackend.JAVA$_LANG_THREAD_INTERN.equals(classWriter.renamedClass))
			{
				return;
			}
			// Without a reported instruction position the original bytecode cannot be inspected.
			if(methodIndex < 0) return;
			if(isStartOfMonitorExitCatchThrowBlock() ||
			   isStartOfCatchThrowBlock() ||
			   isStartOfCatchPopBlock() ||
			   isStartOfConstReturnBlock())
			{
				return;
			}

			// Reads the first handler instruction from the original bytecode; ASTORE takes a
			// one-byte slot operand, while astore_0 to astore_3 are single bytes.
			ClassReaderVerifier reader = classWriter.classVisitor.getClassReader();
			int index = reader.getInstructionIndex(methodIndex,
												   opcodeOffset +
												   opcodeLength);
			int opcode = reader.readByte(index);
			final int catchVar;
			if(opcode == Opcodes.ASTORE)
			{
				catchVar = reader.readByte(index + 1);
				index += 2;
			}
			else if(opcode == 75) // astore_0
			{
				catchVar = 0;
				index += 1;
			}
			else if(opcode == 76) // astore_1
			{
				catchVar = 1;
				index += 1;
			}
			else if(opcode == 77) // astore_2
			{
				catchVar = 2;
				index += 1;
			}
			else if(opcode == 78) // astore_3
			{
				catchVar = 3;
				index += 1;
			}
			else
			{
				/**
				 * No store follows the handler entry: decode the exception on
				 * the stack, after the next frame when stack maps are used.
				 */
				if(classWriter.majorVersion >= Opcodes.V1_7)
				{
					injectDecodeExceptionWithFrame = block;
				}
				else
				{
					injectDecodeExceptionWithDUP();
				}

				return;
			}

			// Decode the exception once it has been stored.
			caughtExceptionOnStack = true;
			// The exception is now on the stack; visitVarInsn sets caughtExceptionStored once it
			// sees the store to catchVar.
			caughtExceptionVar = catchVar;
			caughtExceptionBlock = block;
		}

		/**
		 * Recognises an athrow that ends a handler which releases a monitor and rethrows, in
		 * either of two byte layouts.
		 */
		private boolean isEndOfMonitorExitCatchThrowBlock()
		{
			return isEndOfJavacMonitorExitCatchThrowBlock() ||
				   isEndOfScalaMonitorExitCatchThrowBlock();
		}

		private boolean isEndOfScalaMonitorExitCatchThrowBlock()
		{
			try
			{
				// Matches monitorexit; athrow ending a handler.
				ClassReaderVerifier reader = classWriter.classVisitor.getClassReader();
				int offset = opcodeOffset;
				int index = reader.getInstructionIndex(methodIndex, offset);
				int opcode = reader.readByte(index);
				if(opcode != Opcodes.ATHROW) return false;

				// Steps back one byte to the monitorexit; a handler must start one or two bytes
				// before it, which fits a one-byte aload_n or a two-byte aload.
				offset -= 1;
				index -= 1;
				opcode = reader.readByte(index);
				if(opcode != Opcodes.MONITOREXIT) return false;

				int count = reader.getExceptionTableLength(methodIndex);
				for(int i = 0; i < count; i++)
				{
					int handlerPC = reader.getExceptionHandlerPC(methodIndex, i);
					if((handlerPC == offset - 1) ||
					   (handlerPC == offset - 2))
					{
						return true;
					}
				}

				return false;
			}
			catch(Throwable suppress)
			{
				BuiltInSelfTest.RECOMPILER.failIfEnabled(suppress);
				return false;
			}
		}

		private boolean isEndOfJavacMonitorExitCatchThrowBlock()
		{
			try
			{
				// Matches monitorexit; aload; athrow ending a handler.
				ClassReaderVerifier reader = classWriter.classVisitor.getClassReader();
				int offset = opcodeOffset;
				int index = reader.getInstructionIndex(methodIndex, offset);
				int opcode = reader.readByte(index);
				if(opcode != Opcodes.ATHROW) return false;

				// Steps back over the load before athrow: either a one-byte aload_n directly after
				// monitorexit, or a two-byte aload whose opcode sits two bytes back. offset then
				// points at the expected monitorexit.
				offset -= 1;
				index -= 1;
				int throwVar = 0;
				int prevOpcode = reader.readByte(index);
				int prevPrevOpcode = reader.readByte(index - 1);
				if((prevOpcode == 42) && // aload_0
				   (prevPrevOpcode == Opcodes.MONITOREXIT))
				{
					throwVar = 0;
					offset -= 1;
					index -= 1;
				}
				else if((prevOpcode == 43) && // aload_1
						(prevPrevOpcode == Opcodes.MONITOREXIT))
				{
					throwVar = 1;
					offset -= 1;
					index -= 1;
				}
				else if((prevOpcode == 44) && // aload_2
						(prevPrevOpcode == Opcodes.MONITOREXIT))
				{
					throwVar = 2;
					offset -= 1;
					index -= 1;
				}
				else if((prevOpcode == 45) && // aload_3
						(prevPrevOpcode == Opcodes.MONITOREXIT))
				{
					throwVar = 3;
					offset -= 1;
					index -= 1;
				}
				else if(prevPrevOpcode == Opcodes.ALOAD)
				{
					throwVar = prevOpcode;
					offset -= 2;
					index -= 2;
				}
				else
				{
					return false;
				}

				prevOpcode = reader.readByte(index);
				if(prevOpcode != Opcodes.MONITOREXIT) return false;

				// A handler must start two to four bytes before the monitorexit, covering an
				// astore and an aload, each in short or long form.
				int count = reader.getExceptionTableLength(methodIndex);
				for(int i = 0; i < count; i++)
				{
					int handlerPC = reader.getExceptionHandlerPC(methodIndex, i);
					if((handlerPC == offset - 2) ||
					   (handlerPC == offset - 3) ||
					   (handlerPC == offset - 4))
					{
						return true;
					}
				}

				return false;
			}
			catch(Throwable suppress)
			{
				BuiltInSelfTest.RECOMPILER.failIfEnabled(suppress);
				return false;
			}
		}

		private boolean isStartOfMonitorExitCatchThrowBlock()
		{
			return isStartOfJavacMonitorExitCatchThrowBlock() ||
				   isStartOfScalaMonitorExitCatchThrowBlock();
		}

		/**
		 * True when the handler starts with POP, discarding the exception.
		 */
		private boolean isStartOfCatchPopBlock()
		{
			try
			{
				ClassReaderVerifier reader = classWriter.classVisitor.getClassReader();
				int index = reader.getInstructionIndex(methodIndex, opcodeOffset + opcodeLength);
				int opcode = reader.readByte(index);
				if(opcode != Opcodes.POP) return false;
				return true;
			}
			catch(Throwable suppress)
			{
				BuiltInSelfTest.RECOMPILER.failIfEnabled(suppress);
				return false;
			}
		}

		/**
		 * True when the handler starts with athrow, rethrowing at once.
		 */
		private boolean isStartOfCatchThrowBlock()
		{
			try
			{
				ClassReaderVerifier reader = classWriter.classVisitor.getClassReader();
				int index = reader.getInstructionIndex(methodIndex, opcodeOffset + opcodeLength);
				int opcode = reader.readByte(index);
				if(opcode != Opcodes.ATHROW) return false;
				return true;
			}
			catch(Throwable suppress)
			{
				BuiltInSelfTest.RECOMPILER.failIfEnabled(suppress);
				return false;
			}
		}

		/**
		 * True when the current athrow is itself the first instruction of some handler.
		 */
		private boolean isEndOfCatchThrowBlock()
		{
			try
			{
				ClassReaderVerifier reader = classWriter.classVisitor.getClassReader();
				int offset = opcodeOffset;
				int index = reader.getInstructionIndex(methodIndex, offset);
				int opcode = reader.readByte(index);
				if((opcode != Opcodes.ATHROW)) return false;

				int count = reader.getExceptionTableLength(methodIndex);
				for(int i = 0; i < count; i++)
				{
					int handlerPC = reader.getExceptionHandlerPC(methodIndex, i);
					if(handlerPC == offset) return true;
				}

				return false;
			}
			catch(Throwable suppress)
			{
				BuiltInSelfTest.RECOMPILER.failIfEnabled(suppress);
				return false;
			}
		}

		/**
		 * True when the handler is a constant followed by a return; ACONST_NULL to DCONST_1 are
		 * all single-byte opcodes, so the return is read at the next index.
		 */
		private boolean isStartOfConstReturnBlock()
		{
			try
			{
				ClassReaderVerifier reader = classWriter.classVisitor.getClassReader();
				int index = reader.getInstructionIndex(methodIndex, opcodeOffset + opcodeLength);
				int opcode = reader.readByte(index);
				if(!((opcode >= Opcodes.ACONST_NULL) && (opcode <= Opcodes.DCONST_1))) return false;

				index += 1;
				opcode = reader.readByte(index);
				if(!((opcode >= Opcodes.IRETURN) && (opcode <= Opcodes.ARETURN))) return false;

				return true;
			}
			catch(Throwable suppress)
			{
				BuiltInSelfTest.RECOMPILER.failIfEnabled(suppress);
				return false;
			}
		}

		private boolean isStartOfScalaMonitorExitCatchThrowBlock()
		{
			try
			{
				// Matches aload; monitorexit; athrow at the handler start.
				ClassReaderVerifier reader = classWriter.classVisitor.getClassReader();
				int index = reader.getInstructionIndex(methodIndex, opcodeOffset + opcodeLength);
				int opcode = reader.readByte(index);
				// ALOAD has a one-byte operand, so the next opcode is two bytes on; aload_0 to
				// aload_3 are one byte.
				if(opcode == Opcodes.ALOAD)
				{
					index += 2;
				}
				else if((opcode >= 42) && // aload_0
						(opcode <= 45))   // aload_3
				{
					index += 1;
				}
				else
				{
					return false;
				}

				opcode = reader.readByte(index);
				if(opcode != Opcodes.MONITOREXIT) return false;

				index += 1;
				opcode = reader.readByte(index);
				if(opcode != Opcodes.ATHROW) return false;

				return true;
			}
			catch(Throwable suppress)
			{
				BuiltInSelfTest.RECOMPILER.failIfEnabled(suppress);
				return false;
			}
		}

		private boolean isStartOfJavacMonitorExitCatchThrowBlock()
		{
			try
			{
				// Matches astore; aload; monitorexit; aload; athrow at the
				// handler start, rethrowing the stored exception.
				ClassReaderVerifier reader = classWriter.classVisitor.getClassReader();
				int index = reader.getInstructionIndex(methodIndex, opcodeOffset + opcodeLength);
				int opcode = reader.readByte(index);
				final int catchVar;
				if(opcode == Opcodes.ASTORE)
				{
					catchVar = reader.readByte(index + 1);
					index += 2;
				}
				else if(opcode == 75) // astore_0
				{
					caughtExceptionVar = 0;
					catchVar = 0;
					index += 1;
				}
				else if(opcode == 76) // astore_1
				{
					caughtExceptionVar = 1;
					catchVar = 1;
					index += 1;
				}
				else if(opcode == 77) // astore_2
				{
					caughtExceptionVar = 2;
					catchVar = 2;
					index += 1;
				}
				else if(opcode == 78) // astore_3
				{
					caughtExceptionVar = 3;
					catchVar = 3;
					index += 1;
				}
				else
				{
					return false;
				}

				opcode = reader.readByte(index);
				if(opcode == Opcodes.ALOAD)
				{
					index += 2;
				}
				else if((opcode >= 42) && // aload_0
						(opcode <= 45))   // aload_3
				{
					index += 1;
				}
				else
				{
					return false;
				}

				opcode = reader.readByte(index);
				if(opcode != Opcodes.MONITOREXIT) return false;

				index += 1;
				opcode = reader.readByte(index);
				final int throwVar;
				if(opcode == Opcodes.ALOAD)
				{
					throwVar = reader.readByte(index + 1);
					index += 2;
				}
				else if(opcode == 42) // aload_0
				{
					throwVar = 0;
					index += 1;
				}
				else if(opcode == 43) // aload_1
				{
					throwVar = 1;
					index += 1;
				}
				else if(opcode == 44) // aload_2
				{
					throwVar = 2;
					index += 1;
				}
				else if(opcode == 45) // aload_3
				{
					throwVar = 3;
					index += 1;
				}
				else
				{
					return false;
				}

				opcode = reader.readByte(index);
				if(opcode != Opcodes.ATHROW) return false;

				// Matches only when the rethrown local is the one the handler stored to.
				return catchVar == throwVar;
			}
			catch(Throwable suppress)
			{
				BuiltInSelfTest.RECOMPILER.failIfEnabled(suppress);
				return false;
			}
		}

		/**
		 * Used when the exception is still on the stack at handler entry: DUP keeps the original
		 * for the handler's own code. injectedCatchSlots = 2 makes visitMaxs reserve room for the
		 * exception and its copy. All pending catch state is cleared afterwards.
		 */
		private void injectDecodeExceptionWithDUP()
		{
			// Passes a copy of the caught exception on the stack to the
			// catch backend.
			injectedCatchSlots = 2;
			super.visitInsn(Opcodes.DUP);
			super.visitMethodInsn(INVOKESTATIC,
								  CATCH_BACKEND_CLASS,
								  "catchException",
								  "(Ljava/lang/Throwable;)V",
								  false);
			caughtExceptionVar = -1;
			caughtExceptionOnStack = false;
			caughtExceptionStored = false;
			caughtExceptionBlock = null;
			injectDecodeExceptionWithFrame = null;
		}

		/**
		 * Loads the stored exception back from its local and passes it to catchException, then
		 * clears the pending state so the handler is decoded once.
		 */
		private void injectDecodeExceptionWithALOAD()
		{
			if(caughtExceptionVar < 0)
			{
				RecompilerError.invalidState();
			}

			super.visitVarInsn(ALOAD, caughtExceptionVar);
			super.visitMethodInsn(INVOKESTATIC,
								  CATCH_BACKEND_CLASS,
								  "catchException",
								  "(Ljava/lang/Throwable;)V",
								  false);
			caughtExceptionVar = -1;
			caughtExceptionOnStack = false;
			caughtExceptionStored = false;
			caughtExceptionBlock = null;
			injectDecodeExceptionWithFrame = null;
		}

		@Override
		public void visitLdcInsn(Object constant)
		{
			if(caughtExceptionStored)
			{
				injectDecodeExceptionWithALOAD();
			}
			// Class constants and method handles loaded by ldc are renamed.
			super.visitLdcInsn(classWriter.checkValue(constant));
		}

		@Override
		public void visitIincInsn(int var, int inc)
		{
			if(caughtExceptionStored)
			{
				injectDecodeExceptionWithALOAD();
			}
			super.visitIincInsn(var, inc);
		}

		@Override
		public void visitTableSwitchInsn(int min, int max, Label defaultLabel,
										 Label... labels)
		{
			if(caughtExceptionStored)
			{
				injectDecodeExceptionWithALOAD();
			}
			// Switch targets that are try end labels are redirected like jump targets; the label
			// array is changed in place.
			defaultLabel = trapTryCatchEndLabel(defaultLabel);
			labels = trapTryCatchEndLabels(labels);
			super.visitTableSwitchInsn(min, max, defaultLabel, labels);
		}

		@Override
		public void visitLookupSwitchInsn(Label defaultLabel, int[] keys,
										  Label[] labels)
		{
			if(caughtExceptionStored)
			{
				injectDecodeExceptionWithALOAD();
			}
			defaultLabel = trapTryCatchEndLabel(defaultLabel);
			labels = trapTryCatchEndLabels(labels);
			super.visitLookupSwitchInsn(defaultLabel, keys, labels);
		}

		@Override
		public void visitMultiANewArrayInsn(String type, int dims)
		{
			if(caughtExceptionStored)
			{
				injectDecodeExceptionWithALOAD();
			}
			super.visitMultiANewArrayInsn(classWriter.checkDescriptor(type), dims);
		}

		@Override
		public AnnotationVisitor visitInsnAnnotation(int typeRef,
													 TypePath typePath,
													 String desc, boolean visible)
		{
			return getAnnotationWriter()
					.visitAnnotation(super.visitInsnAnnotation(typeRef,
															   typePath,
															   classWriter.checkDescriptor(desc),
															   visible));
		}

		/**
		 * Installs an exception handling block and records it for catch
		 * hook injection.
		 *
		 * @param start      The try block start label.
		 * @param endLabel   The try block end label.
		 * @param catchLabel The handler label.
		 * @param catchType  The catch type matched by this handler.
		 */
		@Override
		public void visitTryCatchBlock(Label start, Label endLabel, Label catchLabel,
									   String catchType)
		{
			// The catch type is renamed before both forwarding and recording, so catchBlockChain
			// holds renamed names. Entries are grouped by handler label.
			catchType = classWriter.checkDescriptor(catchType);
			super.visitTryCatchBlock(start, endLabel, catchLabel, catchType);
			if(catchBlockChain == null)
			{
				// The first entry creates the head block, which addTryCatch then claims itself.
				catchBlockChain = new CatchBlock(null);
			}
			catchBlockChain.addTryCatch(endLabel, catchLabel, catchType);
		}

		@Override
		public AnnotationVisitor visitTryCatchAnnotation(int typeRef,
														 TypePath typePath,
														 String desc, boolean visible)
		{
			return getAnnotationWriter()
					.visitAnnotation(super.visitTryCatchAnnotation(typeRef,
																   typePath,
																   classWriter.checkDescriptor(desc),
																   visible));
		}

		@Override
		public void visitLocalVariable(String name, String type, String sig,
									   Label start, Label end, int index)
		{
			// Local variable ranges that start or end at a try end label are moved to its trap
			// label.
			start = trapTryCatchEndLabel(start);
			end = trapTryCatchEndLabel(end);
			super.visitLocalVariable(name,
									 classWriter.checkDescriptor(type),
									 classWriter.checkDescriptor(sig),
									 start, end, index);
		}

		@Override
		public AnnotationVisitor visitLocalVariableAnnotation(int typeRef,
															  TypePath typePath,
															  Label[] start,
															  Label[] end,
															  int[] index,
															  String desc,
															  boolean visible)
		{
			return getAnnotationWriter()
					.visitAnnotation(super.visitLocalVariableAnnotation(typeRef,
																		typePath,
																		start, end, index,
																		classWriter.checkDescriptor(desc),
																		visible));
		}

		@Override
		public void visitLineNumber(int number, Label label)
		{
			// A line number at a try end label is moved to its trap label.
			label = trapTryCatchEndLabel(label);
			super.visitLineNumber(number, label);
		}

		/**
		 * Example: with maxStack 1, no throw slots and a DUP decode in some handler, the method
		 * gets max(1 + 0, 2) = 2.
		 */
		@Override
		public void visitMaxs(int maxStack, int maxLocals)
		{
			// Reserve stack slots for injected instructions.
			maxStack = Math.max(maxStack + injectedThrowSlots,
								injectedCatchSlots);
			super.visitMaxs(maxStack, maxLocals);
		}

		@Override
		public void visitEnd()
		{
			super.visitEnd();
			// Frees this writer for reuse by the next method.
			mv = null;
		}
	}

	/**
	 * Singly linked list node for one exception handler: its handler label, the end labels of
	 * every try range it protects, each paired with a new trap label, and the catch types it
	 * matches. Blocks are reused across methods: resetChain clears them and addTryCatch claims
	 * free blocks before allocating.
	 */
	public static final class CatchBlock
	{
		/**
		 * The default number of slots to grow a catch block types cache.
		 */
		private static final int CACHE_SIZE_INCREMENT = 4;

		CatchBlock nextBlock;
		Label handlerLabel;
		EndLabel endLabels;
		int typesCount;
		Object types;
		private CatchBlock(CatchBlock next) {nextBlock = next;}

		/**
		 * Searches only this block's end labels; returns null when none matches.
		 */
		public Label trapTryCatchEndLabel(Label beforeTrapLabel)
		{
			for(EndLabel next = endLabels; next != null; next = next.next)
			{
				if(beforeTrapLabel == next.beforeTrap)
				{
					return next.afterTrap;
				}
			}

			return null;
		}

		/**
		 * Searches this block and every later block for the one owning the end label.
		 */
		public CatchBlock getCatchBlockForEnd(Label endLabel)
		{
			for(CatchBlock block = this; block != null; block = block.nextBlock)
			{
				for(EndLabel next = block.endLabels; next != null; next = next.next)
				{
					if(endLabel == next.beforeTrap) return block;
				}
			}

			return null;
		}

		public int getTypeCount() {return typesCount;}

		/**
		 * A single type is stored as a bare String; two or more use a String array.
		 */
		public String getType(int index)
		{
			if((index == 0) && (types instanceof String)) return (String) types;
			return ((String[]) types)[index];
		}

		/**
		 * Keeps the blocks and their type arrays but drops labels and counts; a null handlerLabel
		 * marks a block free.
		 */
		public void resetChain()
		{
			for(CatchBlock block = this; block != null; block = block.nextBlock)
			{
				block.handlerLabel = null;
				block.endLabels = null;
				block.typesCount = 0;
			}
		}

		/**
		 * Returns null when no block has this handler label.
		 */
		public CatchBlock getCatchBlockForHandler(Label forLabel)
		{
			CatchBlock block = this;
			while((block != null) && (block.handlerLabel != forLabel))
			{
				block = block.nextBlock;
			}
			return block;
		}

		/**
		 * Adds one exception table entry to the block of its handler label, claiming the first
		 * free block along the way. If no block matches or is free, a new block is linked right
		 * after this one and the recursive call claims it.
		 */
		public CatchBlock addTryCatch(Label forEnd, Label forHandler,
									  String catchType)
		{
			CatchBlock block = this;
			do
			{
				if(block.matchHandlerLabel(forHandler))
				{
					block.addEndLabel(forEnd);
					block.addCatchType(catchType);
					return block;
				}

				block = block.nextBlock;
			}
			while(block != null);

			nextBlock = new CatchBlock(nextBlock);
			return nextBlock.addTryCatch(forEnd, forHandler, catchType);
		}

		/**
		 * A free block adopts forHandler, so it then matches.
		 */
		private boolean matchHandlerLabel(Label forHandler)
		{
			if(handlerLabel == null)
			{
				handlerLabel = forHandler;
			}

			return handlerLabel == forHandler;
		}

		/**
		 * Appends the end label unless it is already present, so its trap label is created once.
		 * Example: two try ranges sharing an end label give one EndLabel.
		 */
		private void addEndLabel(Label endLabelBeforeTrap)
		{
			for(EndLabel next = endLabels; next != null; next = next.next)
			{
				if(endLabelBeforeTrap == next.beforeTrap) return;

				if(next.next == null)
				{
					next.next = new EndLabel(endLabelBeforeTrap);
					return;
				}
			}

			endLabels = new EndLabel(endLabelBeforeTrap);
		}

		private void addCatchType(String catchType)
		{
			// A null catch type, as for finally handlers, is recorded as java/lang/Throwable.
			catchType = (catchType != null) ? catchType : "java/lang/Throwable";

			typesCount += 1;

			// Walkthrough: 'A' is stored as a String; a second 'A' folds the count back to 1; a
			// different 'B' switches to the array {A, B, null, null}. Later types are appended,
			// and the array grows when the count passes its length, so a fifth type grows four
			// slots to 9.
			if(!(types instanceof String[]))
			{
				if(typesCount == 1)
				{
					types = catchType;
					return;
				}

				if(catchType.equals(types))
				{
					typesCount = 1;
					return;
				}

				final String[] stringTypes = new String[CACHE_SIZE_INCREMENT];
				stringTypes[0] = (String) types;
				stringTypes[1] = catchType;
				types = stringTypes;
				return;
			}

			String[] stringTypes = (String[]) types;
			if(typesCount > stringTypes.length)
			{
				types = stringTypes = Arrays.copyOf(stringTypes,
													typesCount + CACHE_SIZE_INCREMENT);
			}

			stringTypes[typesCount - 1] = catchType;
		}

		/**
		 * Pairs an original try end label with the trap label that replaces it in branches,
		 * frames, line numbers and local ranges.
		 */
		static final class EndLabel
		{
			final Label beforeTrap;
			final Label afterTrap;
			EndLabel next;
			EndLabel(Label endLabelBeforeTrap)
			{
				beforeTrap = endLabelBeforeTrap;
				afterTrap = new Label();
			}
		}
	}

	/**
	 * Splits a native method in two: a private synthetic native twin under an encoded name,
	 * written straight to the class writer, and the original method, turned into a body that calls
	 * the twin. If that call throws UnsatisfiedLinkError, the handler passes the error, class,
	 * name and descriptor to NativeMethodBinder.rebind and jumps back to retry. While the method
	 * is still native, code events go to the twin.
	 */
	static final class NativeMethodWriterRenamer extends MethodWriterRenamer
	{
		/**
		 * Class file major version from which the generated body carries stack map frames.
		 */
		private static final int JAVA_7_PLUS = 51;
		private static final Object[] ZERO_INSTRUCTION_STACK = new Object[0];
		/**
		 * Stack of the handler frame: the caught UnsatisfiedLinkError.
		 */
		private static final Object[] CATCH_BLOCK_STACK = {"java/lang/UnsatisfiedLinkError"};
		private int accessFlags;
		private String methodName;
		private String methodDescriptor;
		private String nativeMethodName;
		private MethodVisitor nativeMethod;

		NativeMethodWriterRenamer(ClassWriterRenamer writer)
		{
			super(writer);
		}

		/**
		 * Binds this writer to a native method, adds the synthetic flag and creates the twin right
		 * away; a writer still bound hands out a new instance.
		 */
		MethodWriterRenamer visitMethod(MethodVisitor visitor, int flags, String name, String desc)
		{
			if(mv == null)
			{
				mv = visitor;
				accessFlags = flags | ACC_SYNTHETIC;
				if(!ClassFileInfo.isSynthetic(accessFlags))
				{
					BuiltInSelfTest.RECOMPILER.failIfEnabled("Missing synthetic modifier for injected native method");
				}
				methodName = name;
				methodDescriptor = desc;
				nativeMethodName = NativeMethodBinder.encodeName(methodName);
				nativeMethod = injectPrefixedNativeMethod(nativeMethodName);
				return this;
			}

			return new NativeMethodWriterRenamer(classWriter).visitMethod(visitor, flags, name, desc);
		}

		/**
		 * Keeps accessFlags in step with the underlying writer when flags are reset from outside.
		 */
		@Override
		public int resetAccessFlagsByAND(int flags) {return accessFlags = super.resetAccessFlagsByAND(flags);}

		@Override
		public void visitEnd()
		{
			// The twin is closed first; the original method gets code only when it is still
			// native.
			nativeMethod.visitEnd();

			if((accessFlags & ACC_NATIVE) != 0)
			{
				if(TRACE_JNI) traceMethodInvokeWithArgs();

				// Clearing ACC_NATIVE on the underlying writer lets the method carry code.
				super.resetAccessFlagsByAND(~ACC_NATIVE);
				super.visitCode();

				final Object[] locals;
				Type[] paramTypes = Type.getArgumentTypes(methodDescriptor);
				// From version 51 on, a full frame describes the parameters at entry.
				if(classWriter.majorVersion >= JAVA_7_PLUS)
				{
					locals = computeStackMapLocals(paramTypes);
					super.visitFrame(F_NEW, locals.length, locals, 0, ZERO_INSTRUCTION_STACK);
				}
				else
				{
					locals = null;
				}

				Label tryStart = new Label();
				Label tryEnd = new Label();
				Label tryCatch = new Label();
				super.visitTryCatchBlock(tryStart, tryEnd, tryCatch, "java/lang/UnsatisfiedLinkError");

				super.visitLabel(tryStart);

				int nextSlot = 0;
				boolean isStatic = isStaticMethod();
				if(!isStatic)
				{
					super.visitVarInsn(ALOAD, 0);
					nextSlot += 1;
				}
				for(Type type : paramTypes)
				{
					super.visitVarInsn(type.getOpcode(ILOAD), nextSlot);
					nextSlot += type.getSize();
				}

				// The twin is private, so instance calls use INVOKESPECIAL; its descriptor is
				// renamed to match the twin's.
				super.visitMethodInsn((isStatic ? INVOKESTATIC : INVOKESPECIAL),
									  classWriter.getRenamedClass(),
									  nativeMethodName,
									  classWriter.checkDescriptor(methodDescriptor),
									  false);
				Type returnType = Type.getReturnType(methodDescriptor);
				super.visitInsn(returnType.getOpcode(IRETURN));

				super.visitLabel(tryEnd);

				super.visitLabel(tryCatch);

				if(classWriter.majorVersion >= JAVA_7_PLUS)
				{
					// The handler frame has the same locals with the caught error on the stack.
					super.visitFrame(F_NEW, locals.length, locals, 1, CATCH_BLOCK_STACK);
				}

				// The stack now holds error, class, name and descriptor, matching rebind's four
				// parameters; after the call the loop goes back to tryStart.
				loadMethodSignature();
				super.visitMethodInsn(INVOKESTATIC,
									  NATIVE_METHOD_BINDER_CLASS,
									  "rebind",
									  "(Ljava/lang/UnsatisfiedLinkError;Ljava/lang/Class;" +
									  "Ljava/lang/String;Ljava/lang/String;)V",
									  false);

				super.visitJumpInsn(GOTO, tryStart);

				// maxLocals is the parameter slot count, since the body adds no locals.
				super.visitMaxs(computeMaxStack(nextSlot), nextSlot);
			}
			super.visitEnd();
		}

		/**
		 * Loading the arguments needs as many stack slots as parameter slots, and the handler
		 * needs 4 for rebind's arguments. Example: 4 slots give max(4, 4) = 4; with tracing on, 4
		 * + 6 gives 10.
		 */
		private int computeMaxStack(int localVars)
		{
			if(TRACE_JNI) localVars += 6;
			return Math.max(localVars, 4);
		}

		private boolean isStaticMethod()
		{
			return (accessFlags & ACC_STATIC) != 0;
		}

		/**
		 * Emits a trace: pushes class, name and descriptor, then a null accumulator. Each argument
		 * is loaded with its typed load and passed with the accumulator to the matching traceArg
		 * overload, whose result replaces the accumulator. traceInvoke finally takes class, name,
		 * descriptor and accumulator.
		 */
		private void traceMethodInvokeWithArgs()
		{
			if(!TRACE_JNI)
			{
				BuiltInSelfTest.JNI.fail("TraceJNI is not enabled");
			}

			loadMethodSignature();
			super.visitInsn(ACONST_NULL);

			Type[] paramTypes = Type.getArgumentTypes(methodDescriptor);
			int nextLocalVar = isStaticMethod() ? 0 : 1;
			for(Type arg : paramTypes)
			{
				int sort = arg.getSort();
				switch(sort)
				{
					case Type.BOOLEAN:
					{
						super.visitVarInsn(ILOAD, nextLocalVar);
						emitTraceMethod("traceArg",
										"(Ljava/lang/Object;Z)Ljava/lang/Object;");
						nextLocalVar += 1;
						break;
					}

					case Type.CHAR:
					{
						super.visitVarInsn(ILOAD, nextLocalVar);
						emitTraceMethod("traceArg",
										"(Ljava/lang/Object;C)Ljava/lang/Object;");
						nextLocalVar += 1;
						break;
					}

					case Type.BYTE:
					{
						super.visitVarInsn(ILOAD, nextLocalVar);
						emitTraceMethod("traceArg",
										"(Ljava/lang/Object;B)Ljava/lang/Object;");
						nextLocalVar += 1;
						break;
					}

					case Type.SHORT:
					{
						super.visitVarInsn(ILOAD, nextLocalVar);
						emitTraceMethod("traceArg",
										"(Ljava/lang/Object;S)Ljava/lang/Object;");
						nextLocalVar += 1;
						break;
					}

					case Type.INT:
					{
						super.visitVarInsn(ILOAD, nextLocalVar);
						emitTraceMethod("traceArg",
										"(Ljava/lang/Object;I)Ljava/lang/Object;");
						nextLocalVar += 1;
						break;
					}

					case Type.LONG:
					{
						super.visitVarInsn(LLOAD, nextLocalVar);
						emitTraceMethod("traceArg",
										"(Ljava/lang/Object;J)Ljava/lang/Object;");
						nextLocalVar += 2;
						break;
					}

					case Type.FLOAT:
					{
						super.visitVarInsn(FLOAD, nextLocalVar);
						emitTraceMethod("traceArg",
										"(Ljava/lang/Object;F)Ljava/lang/Object;");
						nextLocalVar += 1;
						break;
					}

					case Type.DOUBLE:
					{
						super.visitVarInsn(DLOAD, nextLocalVar);
						emitTraceMethod("traceArg",
										"(Ljava/lang/Object;D)Ljava/lang/Object;");
						nextLocalVar += 2;
						break;
					}

					case Type.ARRAY:
					case Type.OBJECT:
					{
						super.visitVarInsn(ALOAD, nextLocalVar);
						emitTraceMethod("traceArg",
										"(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
						nextLocalVar += 1;
						break;
					}

					// Parameter types can only be primitives, objects or arrays; any other sort is
					// an invalid state.
					default:
						throw RecompilerError.invalidState();
				}
			}

			emitTraceMethod("traceInvoke",
							"(Ljava/lang/Class;Ljava/lang/String;" +
							"Ljava/lang/String;Ljava/lang/Object;)V");
		}

		private void emitTraceMethod(String name, String desc)
		{
			super.visitMethodInsn(INVOKESTATIC,
								  NATIVE_METHOD_BINDER_CLASS,
								  name,
								  desc,
								  false);
		}

		/**
		 * Pushes class, method name and descriptor. From version 51 the class comes from an ldc
		 * class constant; earlier versions load the dotted name and call Class.forName. The name
		 * and descriptor pushed are the original, unrenamed ones.
		 */
		private void loadMethodSignature()
		{
			if(classWriter.majorVersion >= JAVA_7_PLUS)
			{
				super.visitLdcInsn(Type.getObjectType(classWriter.getRenamedClass()));
			}
			else
			{
				super.visitLdcInsn(classWriter.getRenamedClass().replace('/', '.'));
				super.visitMethodInsn(INVOKESTATIC, "java/lang/Class", "forName",
									  "(Ljava/lang/String;)Ljava/lang/Class;", false);
			}
			super.visitLdcInsn(methodName);
			super.visitLdcInsn(methodDescriptor);
		}

		/**
		 * Builds the entry frame locals: the renamed class for this on instance methods, then one
		 * entry per parameter. ASM frames use a single LONG or DOUBLE entry for two-slot types, so
		 * the length is the parameter count plus the receiver. Example: instance (JI)V gives
		 * {class, LONG, INTEGER}.
		 */
		private Object[] computeStackMapLocals(Type[] paramTypes)
		{
			int nextLocal = 0;
			final Object[] locals;
			if((accessFlags & ACC_STATIC) == 0)
			{
				locals = new Object[paramTypes.length + 1];
				locals[0] = classWriter.getRenamedClass();
				nextLocal += 1;
			}
			else
			{
				// static => no receiver local
				locals = new Object[paramTypes.length];
			}

			for(int i = 0; i < paramTypes.length; i++)
			{
				Type type = paramTypes[i];
				switch(type.getSort())
				{
					case Type.BOOLEAN:
					case Type.BYTE:
					case Type.SHORT:
					case Type.CHAR:
					case Type.INT:
						locals[nextLocal + i] = INTEGER;
						break;

					case Type.FLOAT:
						locals[nextLocal + i] = FLOAT;
						break;

					case Type.LONG:
						locals[nextLocal + i] = LONG;
						break;

					case Type.DOUBLE:
						locals[nextLocal + i] = DOUBLE;
						break;

					case Type.OBJECT:
					case Type.ARRAY:
						locals[nextLocal + i] = type.getInternalName();
						break;

					default:
						throw RecompilerError.invalidState("Unknown type " + type);
				}
			}

			return locals;
		}

		/**
		 * Registers and writes the native twin with the renamed descriptor, keeping the original
		 * flags but made private. Public and protected are toggled only when set, so the XOR can
		 * only clear them. Example: PUBLIC, NATIVE, SYNTHETIC becomes PRIVATE, NATIVE, SYNTHETIC.
		 */
		private MethodVisitor injectPrefixedNativeMethod(String prefixedName)
		{
			String checkedDescriptor = classWriter.checkDescriptor(methodDescriptor);
			classWriter.getClassVisitor().addMemberInfo(prefixedName, checkedDescriptor);
			int nativeFlags = accessFlags | ACC_PRIVATE;
			if((nativeFlags & ACC_PUBLIC) != 0) nativeFlags ^= ACC_PUBLIC;
			if((nativeFlags & ACC_PROTECTED) != 0) nativeFlags ^= ACC_PROTECTED;
			MethodVisitor injectedMethod =
					classWriter.getClassWriter().visitMethod(nativeFlags, prefixedName,
															 checkedDescriptor,
															 null, null);
			injectedMethod.visitAnnotation(SYLARA_UNSAFE_INACCESSIBLE_DESCRIPTOR,
										   true).visitEnd();
			return injectedMethod;
		}

		/**
		 * Each override below sends the event to the normal method writer when the method is not
		 * native, and otherwise to the native twin.
		 */
		@Override
		public void visitCode()
		{
			if((accessFlags & ACC_NATIVE) == 0)
			{
				super.visitCode();
			}
			else
			{
				nativeMethod.visitCode();
			}
		}

		@Override
		public void visitFrame(int type, int nLocals, Object[] locals, int nStack, Object[] stack)
		{
			if((accessFlags & ACC_NATIVE) == 0)
			{
				super.visitFrame(type, nLocals, locals, nStack, stack);
			}
			else
			{
				nativeMethod.visitFrame(type, nLocals, locals, nStack, stack);
			}
		}

		@Override
		public void visitInsn(int opcode)
		{
			if((accessFlags & ACC_NATIVE) == 0)
			{
				super.visitInsn(opcode);
			}
			else
			{
				nativeMethod.visitInsn(opcode);
			}
		}

		@Override
		public void visitIntInsn(int opcode, int operand)
		{
			if((accessFlags & ACC_NATIVE) == 0)
			{
				super.visitIntInsn(opcode, operand);
			}
			else
			{
				nativeMethod.visitIntInsn(opcode, operand);
			}
		}

		@Override
		public void visitVarInsn(int opcode, int var)
		{
			if((accessFlags & ACC_NATIVE) == 0)
			{
				super.visitVarInsn(opcode, var);
			}
			else
			{
				nativeMethod.visitVarInsn(opcode, var);
			}
		}

		@Override
		public void visitTypeInsn(int opcode, String type)
		{
			if((accessFlags & ACC_NATIVE) == 0)
			{
				super.visitTypeInsn(opcode, type);
			}
			else
			{
				nativeMethod.visitTypeInsn(opcode, type);
			}
		}

		@Override
		public void visitFieldInsn(int opcode, String clazz, String name, String desc)
		{
			if((accessFlags & ACC_NATIVE) == 0)
			{
				super.visitFieldInsn(opcode, clazz, name, desc);
			}
			else
			{
				nativeMethod.visitFieldInsn(opcode, clazz, name, desc);
			}
		}

		@Override
		@Deprecated
		public void visitMethodInsn(int opcode, String clazz, String name, String desc)
		{
			if((accessFlags & ACC_NATIVE) == 0)
			{
				super.visitMethodInsn(opcode, clazz, name, desc);
			}
			else
			{
				nativeMethod.visitMethodInsn(opcode, clazz, name, desc);
			}
		}

		@Override
		public void visitMethodInsn(int opcode, String clazz, String name, String desc, boolean iface)
		{
			if((accessFlags & ACC_NATIVE) == 0)
			{
				super.visitMethodInsn(opcode, clazz, name, desc, iface);
			}
			else
			{
				nativeMethod.visitMethodInsn(opcode, clazz, name, desc, iface);
			}
		}

		@Override
		public void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs)
		{
			if((accessFlags & ACC_NATIVE) == 0)
			{
				super.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
			}
			else
			{
				nativeMethod.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
			}
		}

		@Override
		public void visitJumpInsn(int opcode, Label target)
		{
			if((accessFlags & ACC_NATIVE) == 0)
			{
				super.visitJumpInsn(opcode, target);
			}
			else
			{
				nativeMethod.visitJumpInsn(opcode, target);
			}
		}

		@Override
		public void visitLdcInsn(Object value)
		{
			if((accessFlags & ACC_NATIVE) == 0)
			{
				super.visitLdcInsn(value);
			}
			else
			{
				nativeMethod.visitLdcInsn(value);
			}
		}

		@Override
		public void visitIincInsn(int opcode, int increment)
		{
			if((accessFlags & ACC_NATIVE) == 0)
			{
				super.visitIincInsn(opcode, increment);
			}
			else
			{
				nativeMethod.visitIincInsn(opcode, increment);
			}
		}

		@Override
		public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels)
		{
			if((accessFlags & ACC_NATIVE) == 0)
			{
				super.visitTableSwitchInsn(min, max, dflt, labels);
			}
			else
			{
				nativeMethod.visitTableSwitchInsn(min, max, dflt, labels);
			}
		}

		@Override
		public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels)
		{
			if((accessFlags & ACC_NATIVE) == 0)
			{
				super.visitLookupSwitchInsn(dflt, keys, labels);
			}
			else
			{
				nativeMethod.visitLookupSwitchInsn(dflt, keys, labels);
			}
		}

		@Override
		public void visitMultiANewArrayInsn(String desc, int dims)
		{
			if((accessFlags & ACC_NATIVE) == 0)
			{
				super.visitMultiANewArrayInsn(desc, dims);
			}
			else
			{
				nativeMethod.visitMultiANewArrayInsn(desc, dims);
			}
		}

		@Override
		public void visitLabel(Label label)
		{
			if((accessFlags & ACC_NATIVE) == 0)
			{
				super.visitLabel(label);
			}
			else
			{
				nativeMethod.visitLabel(label);
			}
		}

		@Override
		public AnnotationVisitor visitInsnAnnotation(int typeRef, TypePath typePath, String desc, boolean visible)
		{
			if((accessFlags & ACC_NATIVE) == 0)
			{
				return super.visitInsnAnnotation(typeRef, typePath, desc, visible);
			}
			else
			{
				// On the twin route the annotation descriptor is renamed here and the result
				// wrapped, as the normal route does.
				AnnotationVisitor nativeMethodVisitor = nativeMethod.visitInsnAnnotation(typeRef,
																						 typePath,
																						 classWriter.checkDescriptor(desc),
																						 visible);
				return getAnnotationWriter().visitAnnotation(nativeMethodVisitor);
			}
		}

		@Override
		public void visitTryCatchBlock(Label start, Label end, Label handler, String type)
		{
			if((accessFlags & ACC_NATIVE) == 0)
			{
				super.visitTryCatchBlock(start, end, handler, type);
			}
			else
			{
				nativeMethod.visitTryCatchBlock(start, end, handler, type);
			}
		}

		@Override
		public AnnotationVisitor visitTryCatchAnnotation(int typeRef, TypePath typePath, String desc, boolean visible)
		{
			if((accessFlags & ACC_NATIVE) == 0)
			{
				return super.visitTryCatchAnnotation(typeRef, typePath, desc, visible);
			}
			else
			{
				AnnotationVisitor nativeMethodVisitor = nativeMethod.visitTryCatchAnnotation(typeRef,
																							 typePath,
																							 classWriter.checkDescriptor(desc),
																							 visible);
				return getAnnotationWriter().visitAnnotation(nativeMethodVisitor);
			}
		}

		@Override
		public void visitLocalVariable(String name, String desc, String signature,
									   Label start, Label end, int index)
		{
			if((accessFlags & ACC_NATIVE) == 0)
			{
				super.visitLocalVariable(name, desc, signature, start, end, index);
			}
			else
			{
				nativeMethod.visitLocalVariable(name, desc, signature, start, end, index);
			}
		}

		@Override
		public AnnotationVisitor visitLocalVariableAnnotation(int typeRef, TypePath typePath,
															  Label[] start, Label[] end,
															  int[] index, String desc,
															  boolean visible)
		{
			if((accessFlags & ACC_NATIVE) == 0)
			{
				return super.visitLocalVariableAnnotation(typeRef, typePath,
														  start, end, index, desc, visible);
			}
			else
			{
				AnnotationVisitor nativeMethodVisitor = nativeMethod.visitLocalVariableAnnotation(typeRef,
																								  typePath,
																								  start,
																								  end,
																								  index,
																								  classWriter.checkDescriptor(desc),
																								  visible);
				return getAnnotationWriter().visitAnnotation(nativeMethodVisitor);
			}
		}

		@Override
		public void visitLineNumber(int line, Label start)
		{
			if((accessFlags & ACC_NATIVE) == 0)
			{
				super.visitLineNumber(line, start);
			}
			else
			{
				nativeMethod.visitLineNumber(line, start);
			}
		}

		@Override
		public void visitMaxs(int maxStack, int maxLocals)
		{
			if((accessFlags & ACC_NATIVE) == 0)
			{
				super.visitMaxs(maxStack, maxLocals);
			}
			else
			{
				nativeMethod.visitMaxs(maxStack, maxLocals);
			}
		}
	}

	/**
	 * Entry point for access flag changes from outside; only MethodWriterRenamer visitors are
	 * accepted, and for any other the self-test is told and 0 is returned.
	 */
	@Override
	public int resetAccessFlagsByAND(MethodVisitor visitor, int flags)
	{
		if(visitor instanceof MethodWriterRenamer)
		{
			return ((MethodWriterRenamer) visitor).resetAccessFlagsByAND(flags);
		}
		else
		{
			BuiltInSelfTest.RECOMPILER.failIfEnabled("Invalid type '" +
													 ((visitor != null) ? visitor.getClass() : null) +
													 "'");
			return 0;
		}
	}

	/**
	 * Changes the ASM MethodWriter's access flags field directly and returns the new value.
	 */
	private static int resetAccessFlagsByANDImpl(MethodVisitor visitor, int flags)
	{
		if(visitor instanceof MethodWriter)
		{
			return ((MethodWriter) visitor).accessFlags &= flags;
		}
		else
		{
			BuiltInSelfTest.RECOMPILER.fail("Invalid type '" +
											((visitor != null) ? visitor.getClass() : null) +
											"'");
			return 0;
		}
	}
}
