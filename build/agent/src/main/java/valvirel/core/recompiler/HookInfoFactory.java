/*
 * Registers hook methods with the shared Recompiler by reading their HookFor annotations, either
 * by reflection over loaded classes or by ASM visitors over class bytes. Both paths split a target
 * signature of the form class.method(descriptor) into class name, method name and descriptor.
 * Hooks whose os or jre lists match nothing on this host are skipped. Each remaining hook becomes
 * an InvokeHook, CallerHook, ActionHook, ReturnHook or LocalVariableHook, filed under a
 * per-target-class info object that the Recompiler holds and that is created on first use. On the
 * ASM path, values are collected while the annotation is visited, and all registration happens in
 * visitEnd.
 */
package valvirel.core.recompiler;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.ClassLoaderSupport;
import valvirel.core.env.Environment;
import valvirel.core.env.ProGuardNames;
import valvirel.core.trampolines.BootstrapTrampoline;
import valvirel.core.utils.DescriptorVerifier;

public final class HookInfoFactory {

	/**
	 * Annotation type descriptors in internal form, for example
	 * "Lvalvirel/core/recompiler/EnterHookFor;", compared against the desc string ASM passes to
	 * visitAnnotation.
	 */
	private static final String ENTER_HOOK_FOR_DESCRIPTOR =
		"L" + EnterHookFor.class.getName().replace('.', '/') + ";";
	private static final String EXIT_HOOK_FOR_DESCRIPTOR =
		"L" + ExitHookFor.class.getName().replace('.', '/') + ";";
	private static final String METHOD_HOOK_FOR_DESCRIPTOR =
		"L" + MethodHookFor.class.getName().replace('.', '/') + ";";
	private static final String LOCAL_VARIABLE_HOOK_FOR_DESCRIPTOR =
		"L" + LocalVariableHookFor.class.getName().replace('.', '/') + ";";
	private static final String INVOKE_HOOK_FOR_DESCRIPTOR =
		"L" + InvokeHookFor.class.getName().replace('.', '/') + ";";
	private static final String CALLER_HOOK_FOR_DESCRIPTOR =
		"L" + CallerHookFor.class.getName().replace('.', '/') + ";";

	/**
	 * Internal-name prefix with slashes, matched against ASM class names, not against dotted Java
	 * names.
	 */
	private static final String VALVIREL_PACKAGE = "valvirel/";

	/**
	 * Scans the trampoline's runtime class, so hooks declared on its superclasses are also
	 * registered.
	 */
	public static void loadHooks(final BootstrapTrampoline trampoline) {
		loadHooks(trampoline.getClass());
	}

	/**
	 * Walks from clazz up to Object. A non-public class contributes nothing, but its superclasses
	 * are still visited, because continue runs the loop's update step.
	 */
	public static void loadHooks(Class clazz) {
		for(;clazz != null; clazz = clazz.getSuperclass()) {
			if(!java.lang.reflect.Modifier.isPublic(clazz.getModifiers())) {
				continue;
			}

			// getDeclaredMethods includes non-public methods, so every method is inspected;
			// loadHook decides afterwards whether an annotated one is legal.
			final Method[] methods = clazz.getDeclaredMethods();

			for(final Method m: methods) {
				loadHook(m);
			}
		}
	}

	/**
	 * Dispatches each recognised HookFor annotation on m to its loader and counts them. The
	 * legality and duplicate checks run only after the loaders have been called.
	 */
	private static void loadHook(final Method m) {
		int foundHooks = 0;

		final Annotation[] annos = m.getDeclaredAnnotations();

		// The branches are exclusive per annotation. A method carrying, for example, both
		// InvokeHookFor and EnterHookFor reaches two loaders and ends with foundHooks at 2.
		for(final Annotation anno: annos) {
			if(anno instanceof InvokeHookFor) {
				foundHooks++;
				loadInvokeHookFor(m, (InvokeHookFor)anno);
			} else if(anno instanceof CallerHookFor) {
				foundHooks++;
				loadCallerHookFor(m, (CallerHookFor)anno);
			} else if(anno instanceof MethodHookFor) {
				foundHooks++;
				loadMethodHookFor(m, (MethodHookFor)anno);
			} else if(anno instanceof EnterHookFor) {
				foundHooks++;
				loadEnterHookFor(m, (EnterHookFor)anno);
			} else if(anno instanceof ExitHookFor) {
				foundHooks++;
				loadExitHookFor(m, (ExitHookFor)anno);
			} else if(anno instanceof LocalVariableHookFor) {
				foundHooks++;
				loadLocalVariableHookFor(m, (LocalVariableHookFor)anno);
			}
		}

		// One annotation on a method that is not public, not static, or rejected by
		// ClassLoaderSupport fails the self test. Two or more annotations fail it whatever the
		// modifiers are. Zero annotations pass silently.
		if(foundHooks == 1 && !isLegalHookForMethod(m)) {
			BuiltInSelfTest.RECOMPILER.fail("Illegal HookFor annotation on '" + m + "'");
		} else if(foundHooks > 1) {
			BuiltInSelfTest.RECOMPILER.fail(
				"Duplicate HookFor annotation on '" + m + "'");
		}
	}

	/**
	 * A hook must be public and static before the class-loader compatibility check is even
	 * consulted.
	 */
	private static boolean isLegalHookForMethod(final Method method) {
		if(!java.lang.reflect.Modifier.isPublic(method.getModifiers())
			|| !java.lang.reflect.Modifier.isStatic(method.getModifiers())) {
			return false;
		}

		return ClassLoaderSupport.isCompatibleMethod(method);
	}

	/**
	 * A null or empty list means the hook applies everywhere. Otherwise one compatible entry is
	 * enough.
	 */
	private static boolean isForCurrentOS(final OSInfo[] forList) {
		if(forList == null || forList.length == 0) {
			return true;
		}

		// Compared against the host OS, whereas HookForVisitor compares against OSInfo in the same
		// way but takes its JRE from the Environment.
		final OSInfo currentOS = OSInfo.getHostInfo();

		for(final OSInfo next: forList) {
			if(currentOS.isCompatible(next)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * The same any-match rule as isForCurrentOS, here checked against JREInfo.getHostInfo.
	 */
	private static boolean isForCurrentJRE(final JREInfo[] forList) {
		if(forList == null || forList.length == 0) {
			return true;
		}

		final JREInfo currentJRE = JREInfo.getHostInfo();

		for(final JREInfo next: forList) {
			if(currentJRE.isCompatible(next)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * The descriptor is verified before the OS and JRE filter, so a malformed signature is
	 * reported even for a hook that this host would skip.
	 */
	private static void loadInvokeHookFor(final Method m,
		final InvokeHookFor hookFor) {

		final String sig = hookFor.method();

		DescriptorVerifier.testMethodDescriptor(
			BuiltInSelfTest.RECOMPILER, sig);

		// A platform mismatch silently drops the hook. Nothing is registered, and no target class
		// entry is created.
		if(!isForCurrentOS(hookFor.os()) ||
			!isForCurrentJRE(hookFor.jre())) {

			return;
		}

		// The hook is identified by its declaring class in internal form, its name and its ASM
		// descriptor. The InvokeHook constructor throws when that descriptor passes Hook's
		// isActionDescriptor check.
		final InvokeHook hook = new InvokeHook(
			m.getDeclaringClass().getName().replace('.', '/'),
			m.getName(), Type.getMethodDescriptor(m));

		// rejectCaller turns dots into slashes and ignores repeats. An entry ending in '*' later
		// rejects every caller whose name starts with the text before the star.
		final String[] rejectCallers = hookFor.reject();

		if(rejectCallers != null) {
			for(final String reject: rejectCallers) {
				hook.rejectCaller(reject);
			}
		}

		// For a sig such as "java/lang/System.exit(I)V", these three calls are expected to give
		// "java/lang/System", "exit" and "(I)V".
		final String targetClass = ClassFileInfo.getClassName(sig);
		final String targetMethod = ClassFileInfo.getMethodName(sig);
		final String targetDesc =
			ClassFileInfo.getMethodDescriptor(sig);

		// The same hook instance is shared by the main target and every extra type, so a reject
		// list applies to all of them.
		addInvokeHookFor(targetClass, targetMethod, targetDesc, hook);

		// Each extra type receives the same method name and descriptor, registering the hook
		// against that method on other classes.
		final String[] additionalTypes = hookFor.types();

		if(additionalTypes != null) {
			for(final String addType: additionalTypes) {
				addInvokeHookFor(addType, targetMethod, targetDesc, hook);
			}
		}
	}

	/**
	 * Mirrors loadInvokeHookFor, but builds a CallerHook, registers only the one target class, and
	 * has no extra types.
	 */
	private static void loadCallerHookFor(final Method m,
		final CallerHookFor hookFor) {

		final String sig = hookFor.method();

		DescriptorVerifier.testMethodDescriptor(
			BuiltInSelfTest.RECOMPILER, sig);

		if(!isForCurrentOS(hookFor.os()) ||
			!isForCurrentJRE(hookFor.jre())) {
			return;
		}

		// Unlike the annotation-visitor path in visitEnd, no reject entry for the handle package
		// is added here, only the annotation's own reject list.
		final CallerHook hook = new CallerHook(
			m.getDeclaringClass().getName().replace('.', '/'),
			m.getName(), Type.getMethodDescriptor(m));

		final String[] rejectCallers = hookFor.reject();

		if(rejectCallers != null) {
			for(final String reject: rejectCallers) {
				hook.rejectCaller(reject);
			}
		}

		final String targetClass = ClassFileInfo.getClassName(sig);
		final String targetMethod = ClassFileInfo.getMethodName(sig);
		final String targetDesc =
			ClassFileInfo.getMethodDescriptor(sig);

		addCallerHookFor(targetClass, targetMethod, targetDesc, hook);
	}

	/**
	 * Gets or creates the InvokeHookInfo for targetClass, so repeated hooks on one class share a
	 * single info object.
	 */
	private static void addInvokeHookFor(
		final String targetClass, final String targetMethod,
		final String targetDescriptor, final InvokeHook hook) {

		// A null result means no invoke hook has been registered yet for this class.
		InvokeHookInfo info =
			Recompiler.getRecompiler().getInvokeHook(targetClass);

		if(info == null) {
			info = new InvokeHookInfo(targetClass);
			Recompiler.getRecompiler().addInvokeHook(info);
		}

		// Keyed by a new MemberInfo of method name and descriptor. Overloads with different
		// descriptors are therefore separate entries.
		info.addInvokeHook(
			new MemberInfo(targetMethod, targetDescriptor), hook);
	}

	private static void addCallerHookFor(
		final String targetClass, final String targetMethod,
		final String targetDescriptor, final CallerHook hook) {

		CallerHookInfo info =
			Recompiler.getRecompiler().getCallerHook(targetClass);

		if(info == null) {
			info = new CallerHookInfo(targetClass);
			Recompiler.getRecompiler().addCallerHook(info);
		}

		info.addCallerHook(
			new MemberInfo(targetMethod, targetDescriptor), hook);
	}

	/**
	 * The hook wraps the target method body as a ReturnHook, carrying the annotation's override
	 * flag.
	 */
	private static void loadMethodHookFor(
		final Method m, final MethodHookFor hookFor) {

		final String sig = hookFor.method();

		DescriptorVerifier.testMethodDescriptor(
			BuiltInSelfTest.RECOMPILER, sig);

		if(!isForCurrentOS(hookFor.os()) ||
			!isForCurrentJRE(hookFor.jre())) {
			return;
		}

		final String targetClass = ClassFileInfo.getClassName(sig);
		final String targetMethod = ClassFileInfo.getMethodName(sig);
		final String targetDescriptor =
			ClassFileInfo.getMethodDescriptor(sig);

		final MethodHookInfo info = getMethodHookInfo(targetClass);

		// A ReturnHook, the same hook type that ExitHookFor builds, but registered with
		// addMethodHook instead of addExitHook.
		final ReturnHook hook = new ReturnHook(
			m.getDeclaringClass().getName().replace('.', '/'),
			m.getName(),
			Type.getMethodDescriptor(m),
			hookFor.override());

		info.addMethodHook(new MemberInfo(targetMethod, targetDescriptor),
			hook);
	}

	/**
	 * Builds an ActionHook run on entry to the target method.
	 */
	private static void loadEnterHookFor(final Method m,
		final EnterHookFor hookFor) {

		final String sig = hookFor.method();

		DescriptorVerifier.testMethodDescriptor(
			BuiltInSelfTest.RECOMPILER, sig);

		if(!isForCurrentOS(hookFor.os()) ||
			!isForCurrentJRE(hookFor.jre())) {
			return;
		}

		final String targetClass = ClassFileInfo.getClassName(sig);
		final String targetMethod = ClassFileInfo.getMethodName(sig);
		final String targetDescriptor =
			ClassFileInfo.getMethodDescriptor(sig);

		final MethodHookInfo info = getMethodHookInfo(targetClass);

		// An ActionHook is used here, whereas MethodHookFor and ExitHookFor use ReturnHook.
		final ActionHook hook = new ActionHook(
			m.getDeclaringClass().getName().replace('.', '/'),
			m.getName(),
			Type.getMethodDescriptor(m),
			hookFor.override());

		info.addEnterHook(new MemberInfo(targetMethod, targetDescriptor),
			hook);
	}

	/**
	 * The same steps as loadMethodHookFor, but the ReturnHook is registered with addExitHook.
	 */
	private static void loadExitHookFor(
		final Method m, final ExitHookFor hookFor) {

		final String sig = hookFor.method();

		DescriptorVerifier.testMethodDescriptor(
			BuiltInSelfTest.RECOMPILER, sig);

		if(!isForCurrentOS(hookFor.os()) ||
			!isForCurrentJRE(hookFor.jre())) {
			return;
		}

		final String targetClass = ClassFileInfo.getClassName(sig);
		final String targetMethod = ClassFileInfo.getMethodName(sig);
		final String targetDescriptor =
			ClassFileInfo.getMethodDescriptor(sig);
		final MethodHookInfo info = getMethodHookInfo(targetClass);
		final ReturnHook hook = new ReturnHook(
			m.getDeclaringClass().getName().replace('.', '/'),
			m.getName(),
			Type.getMethodDescriptor(m),
			hookFor.override());
		info.addExitHook(new MemberInfo(targetMethod, targetDescriptor),
			hook);
	}

	/**
	 * Maps each listed local-variable index to the hook parameter that receives it, then registers
	 * the hook as an enter hook.
	 */
	private static void loadLocalVariableHookFor(final Method m,
		final LocalVariableHookFor hookFor) {

		final String sig = hookFor.method();

		DescriptorVerifier.testMethodDescriptor(
			BuiltInSelfTest.RECOMPILER, sig);

		if(!isForCurrentOS(hookFor.os()) ||
			!isForCurrentJRE(hookFor.jre())) {
			return;
		}

		final String targetClass = ClassFileInfo.getClassName(sig);
		final String targetMethod = ClassFileInfo.getMethodName(sig);
		final String targetDescriptor =
			ClassFileInfo.getMethodDescriptor(sig);
		final MethodHookInfo info = getMethodHookInfo(targetClass);
		final String hookDescriptor =
			Type.getMethodDescriptor(m);

		final LocalVariableHook hook = new LocalVariableHook(
			m.getDeclaringClass().getName().replace('.', '/'),
			m.getName(),
			hookDescriptor,
			hookFor.override());

		// Leading hook parameters that are not variables are skipped: 2 when forStaticMethod is
		// true, otherwise 1. With a static hook taking 4 parameters, indices 0 and 1 map to
		// parameters 2 and 3, and an index of 2 or more is rejected.
		final int varOffset = hook.forStaticMethod() ? 2 : 1;
		final Type[] params = Type.getArgumentTypes(hookDescriptor);

		// Each variable is a char holding a numeric index, not a character. The error message
		// prints it with an int cast for that reason.
		for(final char variable: hookFor.variables()) {
			if(variable >= params.length - varOffset) {
				RecompilerError.invalidState("Invalid index " + (int)variable);
			}

			// The parameter type determines the ValueInfo stored for that variable index.
			final ValueInfo paramInfo =
				ValueInfo.getInfo(params[variable + varOffset]);
			hook.set(variable, paramInfo);
		}

		info.addEnterHook(
			new MemberInfo(targetMethod, targetDescriptor), hook);
	}

	/**
	 * Gets or creates the shared MethodHookInfo for a class. Enter, exit, method and
	 * local-variable hooks all land in this one object.
	 */
	private static MethodHookInfo getMethodHookInfo(final String targetClass) {
		MethodHookInfo info = Recompiler.getRecompiler().getMethodHook(targetClass);

		if(info == null) {
			info = new MethodHookInfo(targetClass);
			Recompiler.getRecompiler().addMethodHook(info);
		}

		return info;
	}

	/**
	 * Reads raw class bytes and registers hooks from their annotations without loading the class.
	 * Flags of 0 ask ClassReader to skip nothing.
	 */
	@Deprecated
	public static void loadHooks(final byte[] classfile) {
		final ClassReader reader = new ClassReader(classfile);

		// Visiting pushes the class name into ClassVisitorImpl, which hands it to a
		// MethodVisitorImpl for each method.
		reader.accept(new ClassVisitorImpl(), 0);
	}

	/**
	 * Remembers the internal class name from visit, which ASM calls before any visitMethod.
	 */
	static final class ClassVisitorImpl extends ClassVisitor {

		private String className;

		ClassVisitorImpl() {
			super(Opcodes.ASM7);
		}

		@Override
		public void visit(int version, int access, String name,
			String signature, String superName, String[] interfaces) {

			// Overwritten on each visit, so one instance tracks one class at a time.
			className = name;
		}

		@Override
		public MethodVisitor visitMethod(int access, String name,
			String descriptor, String signature, String[] exceptions) {

			// Every method gets a visitor holding its access flags and name. Only annotations are
			// inspected.
			return new MethodVisitorImpl(className,
				access, name, descriptor);
		}
	}

	/**
	 * Forwards each method annotation to the static loadHooks, together with that method's owner,
	 * MemberInfo and flags.
	 */
	static final class MethodVisitorImpl extends MethodVisitor {

		private String className;
		private int accessFlags;
		private String methodName;
		private String methodDesc;

		MethodVisitorImpl(final String className, final int access,
			final String methodName, final String methodDesc) {

			super(Opcodes.ASM7);

			this.className = className;
			this.accessFlags = access;
			this.methodName = methodName;
			this.methodDesc = methodDesc;
		}

		@Override
		public AnnotationVisitor visitAnnotation(final String desc,
			final boolean visible) {

			// A null delegate is passed, so there is no downstream visitor to chain to.
			return loadHooks(null, desc, visible,
				className, new MemberInfo(methodName, methodDesc),
				accessFlags);
		}
	}

	/**
	 * Returns av unchanged for classes outside the valvirel package and for other annotation
	 * types. For a HookFor annotation, returns a HookForVisitor wrapping av, so a caller in a
	 * visitor chain still forwards to av.
	 */
	public static AnnotationVisitor loadHooks(final AnnotationVisitor av,
		final String desc, final boolean visible,
		final String className, final MemberInfo currentMethod,
		final int accessFlags) {

		// Only classes under the "valvirel/" internal package are scanned for hooks.
		if(!className.startsWith(VALVIREL_PACKAGE)) {
			return av;
		}

		// The six HookFor descriptors are compared exactly, so they match only these annotation
		// types in this package.
		if(desc.equals(ENTER_HOOK_FOR_DESCRIPTOR) ||
			desc.equals(METHOD_HOOK_FOR_DESCRIPTOR) ||
			desc.equals(EXIT_HOOK_FOR_DESCRIPTOR) ||
			desc.equals(LOCAL_VARIABLE_HOOK_FOR_DESCRIPTOR) ||
			desc.equals(INVOKE_HOOK_FOR_DESCRIPTOR) ||
			desc.equals(CALLER_HOOK_FOR_DESCRIPTOR)) {

			// Checks the same public and static rule as isLegalHookForMethod, but using raw
			// class-file access flags.
			if((accessFlags & Opcodes.ACC_PUBLIC) == 0 ||
				(accessFlags & Opcodes.ACC_STATIC) == 0) {
				RecompilerError.invalidState("Invalid modifiers for " +
					className + "." + currentMethod);
			}

			// The hook class stays in internal form here, while the reflection path converts dots
			// itself.
			return new HookForVisitor(
				desc, av, className, currentMethod);
		}

		return av;
	}

	/**
	 * Collects one HookFor annotation's values while ASM visits them, then builds and registers
	 * the hook in visitEnd once every value has arrived.
	 */
	static final class HookForVisitor extends AnnotationVisitor {

		private final String annotationType;
		private final String hookClass;
		private final MemberInfo hookMethod;
		/**
		 * Holds the raw "class.method(descriptor)" string until visitEnd splits it.
		 */
		private String targetMethod;
		private ArrayValueVisitor jreInfo;
		private ArrayValueVisitor osInfo;
		private ArrayValueVisitor invokeHookTypes;
		private boolean override;
		private char[] variables;
		private ArrayValueVisitor rejectCallers;

		HookForVisitor(final String type,
			final AnnotationVisitor av,
			final String hookClass, final MemberInfo hookMethod) {

			super(Opcodes.ASM7, av);

			this.annotationType = type;
			this.hookClass = hookClass;
			this.hookMethod = hookMethod;
		}

		/**
		 * Values are routed by Java type, not by attribute name. Any String becomes the target,
		 * any Boolean the override flag, and any char[] the variables. Any other value type is
		 * reported as invalid.
		 */
		public void visit(final String name, final Object value) {
			super.visit(name, value);

			// A repeated value of the same type overwrites the earlier one.
			if(value instanceof String) {
				this.targetMethod = (String)value;
			} else if(value instanceof Boolean) {
				this.override = (Boolean)value;
			} else if(value instanceof char[]) {
				this.variables = (char[])value;
			} else {
				RecompilerError.invalidState("Invalid value type " +
					(value != null ? value.getClass() : null));
			}
		}

		/**
		 * Wraps the named array attributes in collectors that still delegate to the original
		 * visitor. Unknown array names pass straight through.
		 */
		public AnnotationVisitor visitArray(final String name) {
			AnnotationVisitor visitor = super.visitArray(name);

			// reject, jre and os may each be visited once per annotation; a second visit throws.
			if(name.equals("reject")) {
				if(this.rejectCallers != null) {
					throw RecompilerError.invalidState();
				}

				this.rejectCallers = new ArrayValueVisitor(this, visitor);
				visitor = this.rejectCallers;
			} else if(name.equals("jre")) {
				if(this.jreInfo != null) {
					throw RecompilerError.invalidState();
				}

				this.jreInfo = new ArrayValueVisitor(this, visitor);
				visitor = this.jreInfo;
			} else if(name.equals("os")) {
				if(this.osInfo != null) {
					throw RecompilerError.invalidState();
				}

				this.osInfo = new ArrayValueVisitor(this, visitor);
				visitor = this.osInfo;
			} else if(name.equals("types")) {
				// types replaces any earlier collector instead of throwing.
				this.invokeHookTypes = new ArrayValueVisitor(this, visitor);
				visitor = this.invokeHookTypes;
			}

			// Returning the collector keeps the delegate chain intact, because each
			// ArrayValueVisitor calls super first.
			return visitor;
		}

		/**
		 * No jre array means no restriction. Otherwise the entries are compared as strings, which
		 * holds as long as they arrived through visitEnum as constant names.
		 */
		private boolean forThisJRE() {
			if(jreInfo == null) {
				return true;
			}

			// Uses the application's JRE from the Environment, not JREInfo.getHostInfo as the
			// reflection path does.
			final JREInfo thisJRE =
				Environment.getEnvironment().getApplicationJRE();

			for(int i = 0; i < jreInfo.size(); i++) {
				if(thisJRE.isCompatible((String)jreInfo.get(i))) {
					return true;
				}
			}

			return false;
		}

		/**
		 * No os array means no restriction, and one compatible entry is enough.
		 */
		private boolean forThisOS() {
			if(osInfo == null) {
				return true;
			}

			final OSInfo thisOS = OSInfo.getHostInfo();

			for(int i = 0; i < osInfo.size(); i++) {
				if(thisOS.isCompatible((String)osInfo.get(i))) {
					return true;
				}
			}

			return false;
		}

		/**
		 * Registration happens only here, after ASM has delivered every value and array of the
		 * annotation.
		 */
		public void visitEnd() {
			super.visitEnd();

			DescriptorVerifier.testMethodDescriptor(
				BuiltInSelfTest.RECOMPILER, this.targetMethod);

			// Requires exactly one dot: "a/B.m()V" passes, while "a.B.m()V" or a name with no dot
			// is reported as invalid.
			if(this.targetMethod == null
				|| this.targetMethod.indexOf('.') == -1
				|| this.targetMethod.indexOf('.',
					this.targetMethod.indexOf('.') + 1) >= 0) {

				RecompilerError.invalidState(
					"Invalid method " + this.targetMethod);
			}

			// Platform filtering runs after validation, so malformed targets are still reported on
			// every host.
			if(!forThisOS() || !forThisJRE()) {
				return;
			}

			final String signature = this.targetMethod;
			int dot = signature.indexOf('.');

			if(dot < 0) {
				throw RecompilerError.invalidState();
			}

			// The bracket is searched from the dot onward, so the method name is the text between
			// them.
			final int bracket = signature.indexOf('(', dot);

			if(bracket < 0) {
				throw RecompilerError.invalidState();
			}

			// For "java/lang/System.exit(I)V" this gives class "java/lang/System", method "exit"
			// and descriptor "(I)V".
			final String targetClass = signature.substring(0, dot);
			final String targetMethod = signature.substring(dot + 1, bracket);
			final String targetDescriptor = signature.substring(
				bracket, signature.length());

			// Invoke hooks also register on each extra class listed in types, sharing one hook
			// instance.
			if(this.annotationType.equals((INVOKE_HOOK_FOR_DESCRIPTOR))) {
				final InvokeHook hook = new InvokeHook(this.hookClass,
					this.hookMethod.getName(), this.hookMethod.getDescriptor());

				if(rejectCallers != null) {
					for(int i = 0; i < rejectCallers.size(); i++) {
						hook.rejectCaller((String)rejectCallers.get(i));
					}
				}

				addInvokeHookFor(targetClass, targetMethod,
					targetDescriptor, hook);

				// Each extra type gets the same method name and descriptor as the main target.
				if(this.invokeHookTypes != null) {
					for(int i = 0; i < this.invokeHookTypes.size(); i++) {
						final String type = (String)this.invokeHookTypes.get(i);

						addInvokeHookFor(type, targetMethod,
							targetDescriptor, hook);
					}
				}

				return;
			}

			// Caller hooks are filed in their own CallerHookInfo table, not in MethodHookInfo.
			if(this.annotationType.equals((CALLER_HOOK_FOR_DESCRIPTOR))) {
				final CallerHook hook = new CallerHook(this.hookClass,
					this.hookMethod.getName(), this.hookMethod.getDescriptor());

				// The handle package is always rejected as a caller here, before the annotation's
				// own reject entries are added.
				hook.rejectCaller(ProGuardNames.VALVIREL_HANDLE_PACKAGE);

				if(this.rejectCallers != null) {
					for(int i = 0; i < this.rejectCallers.size(); i++) {
						hook.rejectCaller((String)this.rejectCallers.get(i));
					}
				}

				addCallerHookFor(targetClass, targetMethod,
					targetDescriptor, hook);
				return;
			}

			// Reached only by the four method-hook types, so the MethodHookInfo is created only
			// for them.
			final MethodHookInfo info = getMethodHookInfo(targetClass);

			if(this.annotationType.equals((ENTER_HOOK_FOR_DESCRIPTOR))) {
				final ActionHook hook = new ActionHook(
					this.hookClass,
					this.hookMethod.getName(), this.hookMethod.getDescriptor(),
					this.override);
				info.addEnterHook(
					new MemberInfo(targetMethod, targetDescriptor), hook);
			} else if(this.annotationType.equals((METHOD_HOOK_FOR_DESCRIPTOR))) {
				final ReturnHook hook = new ReturnHook(
					this.hookClass,
					this.hookMethod.getName(), this.hookMethod.getDescriptor(),
					this.override);
				info.addMethodHook(
					new MemberInfo(targetMethod, targetDescriptor), hook);
			} else if(this.annotationType.equals((EXIT_HOOK_FOR_DESCRIPTOR))) {
				final ReturnHook hook = new ReturnHook(
					this.hookClass,
					this.hookMethod.getName(), this.hookMethod.getDescriptor(),
					this.override);
				info.addExitHook(
					new MemberInfo(targetMethod, targetDescriptor), hook);
			} else if(this.annotationType.equals(
				(LOCAL_VARIABLE_HOOK_FOR_DESCRIPTOR))) {

				// A LocalVariableHookFor must name at least one variable, otherwise visitEnd
				// throws.
				if(this.variables == null || this.variables.length == 0) {
					throw RecompilerError.invalidState();
				}

				final LocalVariableHook hook = new LocalVariableHook(
					this.hookClass,
					this.hookMethod.getName(), this.hookMethod.getDescriptor(),
					this.override);

				// Same offset rule as loadLocalVariableHookFor: 2 leading parameters skipped for a
				// static hook, otherwise 1.
				final int varOffset = hook.forStaticMethod() ? 2 : 1;

				final Type[] params =
					Type.getArgumentTypes(hookMethod.getDescriptor());

				// The parameter types come from the hook method's own descriptor, not from the
				// target method.
				for(final char variable: this.variables) {
					if(variable >= params.length - varOffset) {
						RecompilerError.invalidState("Invalid index " +
							(int)variable);
					}

					final ValueInfo paramInfo =
						ValueInfo.getInfo(params[variable + varOffset]);
					hook.set(variable, paramInfo);
				}

				info.addEnterHook(
					new MemberInfo(targetMethod, targetDescriptor), hook);
			} else {
				throw RecompilerError.invalidState();
			}
		}
	}

	/**
	 * Collects the elements of one annotation array, such as reject, jre, os or types, while still
	 * passing each element to the wrapped visitor.
	 */
	static final class ArrayValueVisitor extends AnnotationVisitor {

		private final HookForVisitor hookForVisitor;
		private ArrayList elements;

		public ArrayValueVisitor(
			final HookForVisitor visitor,
			final AnnotationVisitor av) {

			super(Opcodes.ASM7, av);

			this.hookForVisitor = visitor;
		}

		/**
		 * Enum elements are stored as their constant name strings, which forThisJRE and forThisOS
		 * cast back to String.
		 */
		public void visitEnum(final String name, final String desc,
			final String value) {

			super.visitEnum(name, desc, value);

			if(elements == null) {
				elements = new ArrayList();
			}

			elements.add(value);
		}

		/**
		 * Plain elements, such as the strings in reject or types, are stored as the objects ASM
		 * supplies.
		 */
		public void visit(final String name, final Object value) {
			super.visit(name, value);

			if(elements == null) {
				elements = new ArrayList();
			}

			elements.add(value);
		}

		/**
		 * An array that was visited but had no elements reports 0, so the loops that use it simply
		 * do nothing.
		 */
		int size() {
			if(elements == null) {
				return 0;
			}

			return elements.size();
		}

		/**
		 * Throws when nothing was collected. Callers guard with size() first, so an empty array
		 * never reaches this call.
		 */
		Object get(final int index) {
			if(elements == null) {
				throw RecompilerError.invalidState();
			}

			return elements.get(index);
		}
	}
}
