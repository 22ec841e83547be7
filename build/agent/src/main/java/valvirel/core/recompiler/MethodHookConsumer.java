/*
 * Rewrites the bytecode of hooked classes so that registered hooks run around or instead of their
 * methods. visitClass(ReentrantClassVisitor) picks classes with hooks of their own or on a direct
 * interface and creates one consumer per class. Each method then passes through consumeMethod,
 * consumeCode, the per-instruction consume calls and consumeEnd, which share per-method state that
 * consumeMethod resets. Enter hooks run at method start and can force an early return or replace
 * parameters; execute hooks replace the body (in constructors, right after the superclass
 * constructor call); exit hooks see each return value; error hooks get a catch-all handler.
 * visitClassEnd runs last, adding the tag field and public synthetic overrides for hooked methods
 * the class does not declare.
 */
package valvirel.core.recompiler;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Iterator;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import valvirel.core.trampolines.ActionTrampoline;
import valvirel.core.trampolines.TagTrampoline;

@Inaccessible
public class MethodHookConsumer extends MethodConsumer {
	/**
	 * Passed where other onEnter/onExecute calls pass access flags, when asking about methods the
	 * class does not declare.
	 */
	private static final int INVALID_LOCAL_VARIABLE = -1;

	/**
	 * Protected instance field named tag; its declared type is fixed in the static block, and
	 * injectTagLoad reuses its name and descriptor.
	 */
	static FieldInjector TAG_FIELD;

	/**
	 * Annotation descriptor written on injected override methods; null means no annotation is
	 * written.
	 */
	private static String SYLARA_UNSAFE_INACCESSIBLE_CLASS;

	private static final String TAG_CLASS = Tag.class.getName().replace('.',
			'/');
	private static final String TAG_TRAMPOLINE_CLASS = TagTrampoline.class
			.getName().replace('.', '/');
	private static final String TAG_TRAMPOLINE_DESCRIPTOR = "(Ljava/lang/Object;)Ljava/lang/Object;";

	private static final String ACTION_TRAMPOLINE;
	static {
		// Typed signatures declare the tag field as Tag and mark overrides with the annotation;
		// otherwise the field is a plain Object and no annotation is written.
		if (Recompiler.getRecompiler().useTypedHookSignatures()) {
			TAG_FIELD = new FieldInjector("tag", Tag.class, Opcodes.ACC_PROTECTED);
			SYLARA_UNSAFE_INACCESSIBLE_CLASS = "L"
					+ Inaccessible.class.getName().replace('.', '/') + ";";
		}
		else {
			TAG_FIELD = new FieldInjector("tag", Object.class,
					Opcodes.ACC_PROTECTED);
			SYLARA_UNSAFE_INACCESSIBLE_CLASS = null;
		}

		ACTION_TRAMPOLINE = ActionTrampoline.class.getName().replace('.', '/');
	}

	/**
	 * Hooks for this class, merged with those of its direct interfaces.
	 */
	private MethodHookInfo hookInfo;
	private String injectedTagClass;
	/**
	 * Chain of every method seen by consumeMethod, newest first; visitClassEnd uses it to find
	 * hooked methods the class lacks, so every method must be consumed before visitClassEnd.
	 */
	private MemberInfo listOfMethods;
	/**
	 * Decides in injectThisLoad whether a class constant can be pushed.
	 */
	private final int majorVersion;

	/**
	 * This and the fields below it are reset by consumeMethod and read by the inject helpers while
	 * that method is emitted.
	 */
	private int accessFlags;
	private String methodName;
	private String descriptor;
	/**
	 * Slot holding the copy of this and the parameters, or -1 when hooks read the original slots.
	 * Example: instance method (IJ)V saved at 5 keeps this in 5, the int in 6 and the long in 7-8.
	 */
	private int savedFirstVariable;
	/**
	 * Labels of the catch-all range and handler for an error hook; null unless consumeCode set
	 * them.
	 */
	private Label errorHookStart;
	private Label errorHookEnd;
	private Label errorHookHandler;
	/**
	 * Set once the execute hook's call and return are emitted; every later original instruction is
	 * then swallowed.
	 */
	private boolean injectedMethodHook;
	/**
	 * Execute hook of a constructor, held until the superclass constructor call is seen.
	 */
	private ReturnHook constructorMethodHook;
	
	private MethodHookConsumer(ReentrantClassVisitor visitor,
			MethodHookInfo hook, String tagClass) {
		super(visitor);
		this.hookInfo = hook;
		this.injectedTagClass = tagClass;
		this.majorVersion = visitor.getClassReader().getMajorVersion();

		if (hook == null || tagClass == null) {
			RecompilerError.invalidState();
		}
	}

	/**
	 * Returns true when the file declares at least one method and a hook is registered under the
	 * class name; the lookup does not depend on the method being looped over, so a class with no
	 * methods yields false.
	 */
	@Override
	public boolean visitClass(ClassFileInfo file) {
		String className = file.getName();

		for (MemberInfo methods = file.getMethodInfo(); methods != null; methods = methods
				.getNextMember()) {

			MethodHookInfo info = getRecompiler().getMethodHook(className);
			if (info != null)
				return true;
		}

		return false;
	}

	@Override
	public MethodConsumer visitClass(ReentrantClassVisitor visitor) {
		String name = visitor.getClassName();

		// Classes under valvirel/ are never hooked.
		if (name.startsWith("valvirel/"))
			return null;

		Recompiler recompiler = visitor.getRecompiler();
		MethodHookInfo info = recompiler.getMethodHook(name);

		// Hooks on each directly implemented interface are merged in, so a class with no hooks of
		// its own can still be hooked through an interface.
		for (String iface : visitor.getInterfaces()) {
			MethodHookInfo ifaceInfo = recompiler.getMethodHook(iface);

			if (ifaceInfo != null)
				info = CompoundMethodHookInfo.combine(info, ifaceInfo);
		}

		if (info == null)
			return null;

		// The tag field owner ends up as the visited class itself, since the null check below
		// replaces the null with name.
		String tagClass = null;

		if (tagClass == null)
			tagClass = name;

		return new MethodHookConsumer(visitor, info, tagClass);
	}

	@Override
	public void visitClassEnd() {
		// Interfaces get neither a tag field nor overrides.
		if (hookInfo == null || Modifier.isInterface(getClassModifiers()))
			return;

		// The tag field is added only when this class owns it and injected members are allowed;
		// TagAccessor is then given the owning class.
		if (injectedTagClass.equals(getClassName())
				&& getRecompiler().useInjectedMembers(getClassName())) {
			TAG_FIELD.injectField(getClassVisitor());
			TagAccessor.tagClass(injectedTagClass);
		}

		Iterator<MemberInfo> allEnterHooks = hookInfo.enterHooks();
		Iterator<MemberInfo> allMethodHooks = hookInfo.executeHooks();

		if (!allEnterHooks.hasNext() && !allMethodHooks.hasNext())
			return;

		// The set merges members that have both an enter and an execute hook, so each gets at most
		// one override.
		HashSet<MemberInfo> overrideMethods = new HashSet<MemberInfo>();

		while (allEnterHooks.hasNext()) {
			overrideMethods.add(allEnterHooks.next());
		}

		while (allMethodHooks.hasNext()) {
			overrideMethods.add(allMethodHooks.next());
		}

		for (MemberInfo nextHook : overrideMethods) {
			// Only undeclared methods get an override; an enter hook marked as override wins over
			// an execute hook for the same member.
			if (listOfMethods.getMember(nextHook) == null) {
				ActionHook enterHook = hookInfo.onEnter(nextHook,
						INVALID_LOCAL_VARIABLE);

				if (enterHook != null && enterHook.isOverride()) {
					injectOverrideMethod(nextHook, enterHook);
					continue;
				}

				ReturnHook methodHook = hookInfo.onExecute(nextHook,
						INVALID_LOCAL_VARIABLE);
				if (methodHook != null && methodHook.isOverride()) {
					injectOverrideMethod(nextHook, methodHook);
				}
			}
		}
	}

	/**
	 * Emits a public synthetic method with the hooked member's name and descriptor and runs it
	 * through the same consume steps as a real method, so enter, execute, exit and error hooks are
	 * woven in. Throws when injected members are disabled for this class.
	 */
	private void injectOverrideMethod(MemberInfo methodInfo, Hook hook) {
		if (!getRecompiler().useInjectedMembers(getClassName()))
			throw RecompilerError.invalidState();

		MethodVisitor overrideMethod = getClassWriter().visitMethod(
				Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC,
				methodInfo.getName(), methodInfo.getDescriptor(), null,
				null);

		if (SYLARA_UNSAFE_INACCESSIBLE_CLASS != null)
			overrideMethod.visitAnnotation(SYLARA_UNSAFE_INACCESSIBLE_CLASS,
					true).visitEnd();

		// getArgumentsAndReturnSizes packs the argument slot count, including one for this, above
		// two bits of return size; shifting by 2 keeps the slot count. Example: (IJ)V gives 1+1+2
		// = 4.
		int maxLocals = Type.getArgumentsAndReturnSizes(methodInfo
				.getDescriptor()) >> 2;
		getInjector().visitMethod(overrideMethod,
				Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC, methodInfo.getName(),
				methodInfo.getDescriptor(), maxLocals, maxLocals);

		consumeMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC,
				methodInfo.getName(), methodInfo.getDescriptor(), null, null);

		// Without an execute hook, the body forwards to the superclass method with the same
		// arguments and returns its result.
		boolean consumedCode = consumeCode();
		if (!consumedCode) {
			getInjector().visitVarInsn(Opcodes.ALOAD, 0);
			injectLoadParams(hook);
			getInjector().visitMethodInsn(Opcodes.INVOKESPECIAL,
					getSuperclassName(), methodInfo.getName(),
					methodInfo.getDescriptor(), false);
			injectReturn();
		}

		getInjector().visitMaxs(getInjector().getMaxStack(),
				getInjector().getMaxLocals());

		// Closes any error-hook range that consumeCode opened.
		consumeEnd();
	}

	@Override
	public boolean consumeMethod(int access, String name, String desc,
			String signature, String[] exceptions) {
		super.consumeMethod(access, name, desc, signature, exceptions);

		// Reset first so hook state from the previous method cannot carry into this one.
		accessFlags = access;
		methodName = name;
		descriptor = desc;
		savedFirstVariable = -1;
		errorHookStart = null;
		errorHookEnd = null;
		errorHookHandler = null;
		injectedMethodHook = false;
		constructorMethodHook = null;

		MemberInfo memberInfo = new MemberInfo(name, desc);
		listOfMethods = memberInfo.setNextMember(listOfMethods);

		boolean isNative = (access & Opcodes.ACC_NATIVE) != 0;

		// A native method has no body to wrap, so enter, exit or error hooks throw. A native
		// non-constructor with an execute hook returns true, and consumeEnd later turns it into a
		// normal method whose body is the hook call.
		if (isNative) {
			if (hookInfo.onEnter(memberInfo, access) != null
					|| hookInfo.onExit(memberInfo, access) != null
					|| hookInfo.onError(memberInfo, access) != null)
				throw RecompilerError.unsupportedOperation();

			ReturnHook methodHook = hookInfo.onExecute(memberInfo, access);
			if (methodHook != null && !name.equals("<init>"))
				return true;
		}

		return false;
	}

	@Override
	public boolean consumeCode() {
		if (hookInfo == null)
			return false;

		MemberInfo memberInfo = toMemberInfo(methodName, descriptor);
		ReturnHook errorHook = hookInfo.onError(memberInfo, accessFlags);
		ReturnHook methodHook = hookInfo.onExecute(memberInfo, accessFlags);

		// Exit and error hooks run after the body, which may overwrite parameter slots, so this
		// and the parameters are copied at entry and those hooks read the copies.
		if (errorHook != null || hookInfo.onExit(memberInfo, accessFlags) != null) {
			injectSaveAllVariables();
		} else if (methodHook != null) {
			if (methodName.equals("<init>")) {
				// We can only inject a method hook after we know that the
				// superclass constructor is called, so postpone it to when we
				// get a superclass constructor invocation.
				
				injectSaveAllVariables();
			} else {
				// Hooks read this and the parameters from their original slots, the same slots -1
				// gives.
				savedFirstVariable = 0;
			}
		}

		// The enter hook runs after any copies are made, so exit and error hooks see values from
		// before any replacement it makes.
		ActionHook enterHook = hookInfo.onEnter(memberInfo, accessFlags);
		if (enterHook != null) {
			injectEnterHook(enterHook);
		}

		if (methodHook != null) {
			if (!methodName.equals("<init>")) {
				// Marks the injected code with the method's first source line, so frames from the
				// hook call point into the method.
				injectZeroInstructionLineNumber();
				injectMethodHook(methodHook);
				injectedMethodHook = true;

				return true;
			} else {
				constructorMethodHook = methodHook;
			}
		}

		if (errorHook != null) {
			errorHookStart = new Label();
			errorHookEnd = new Label();
			errorHookHandler = new Label();

			// A null type makes the handler catch any throwable; the range starts here and is
			// closed in consumeEnd.
			getInjector().visitTryCatchBlock(errorHookStart, errorHookEnd,
					errorHookHandler, null);
			getInjector().visitLabel(errorHookStart);
		}

		return false;
	}

	private void injectZeroInstructionLineNumber() {
		ClassFileInfo info = getClassFileInfo();
		int lineNumberAttrIndex = info.getLineNumberAttributeIndex(methodName,
				descriptor);

		if (lineNumberAttrIndex >= 0) {
			int lines = info.readShort(lineNumberAttrIndex + 6);
			int lowestPC = Integer.MAX_VALUE;
			int lowestLineNumber = Integer.MAX_VALUE;
			for (int i = 0; i < lines; i++) {
				int nextIndex = lineNumberAttrIndex + 8 + i * 4;

				int nextPC = info.readShort(nextIndex);
				int nextLineNumber = info.readShort(nextIndex + 2);

				if (nextPC >= 0 && nextPC < lowestPC) {
					lowestPC = nextPC;
					lowestLineNumber = nextLineNumber;
				}
			}

			if (lowestLineNumber != Integer.MAX_VALUE) {
				Label lineLabel = new Label();

				getInjector().visitLabel(lineLabel);
				getInjector().visitLineNumber(lowestLineNumber, lineLabel);
			}
		}
	}

	@Override
	public boolean consumeInstructions() {
		return injectedMethodHook;
	}

	@Override
	public boolean consumeInsn(int opcode) {
		if (consumeInstructions())
			return true;

		// IRETURN through RETURN covers every typed return opcode; the exit hook is emitted before
		// it, and returning false lets the original return run on the hook's result.
		if (opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN
				&& hookInfo != null) {
			MemberInfo memberInfo = toMemberInfo(methodName, descriptor);
			ReturnHook exitHook = hookInfo.onExit(memberInfo, accessFlags);
			if (exitHook != null) {
				injectExitHook(exitHook);
			}

			return false;
		}

		return false;
	}

	@Override
	public boolean consumeMethodInsn(int opcode, String owner, String name,
			String desc, boolean itf) {
		if (consumeInstructions())
			return true;

		if (constructorMethodHook == null)
			return false;

		// Matches only the super(...) call: an INVOKESPECIAL of the superclass <init> inside a
		// constructor; a this(...) call has this class as owner. The call is re-emitted first so
		// this is initialized before the hook reads it.
		if (opcode == Opcodes.INVOKESPECIAL && methodName.equals("<init>")
				&& name.equals("<init>") && owner.equals(getSuperclassName())) {
			getInjector().visitMethodInsn(opcode, owner, name, desc, itf);

			injectMethodHook(constructorMethodHook);
			injectedMethodHook = true;
			return true;
		}

		return false;
	}

	@Override
	public boolean consumeTryCatchBlock(Label start, Label end, Label handler,
			String type) {
		// Original exception-table entries are swallowed while a constructor hook is pending or
		// once the body has been replaced.
		return constructorMethodHook != null || consumeInstructions();
	}

	@Override
	public boolean consumeEnd() {
		if (hookInfo == null)
			return false;

		if (errorHookStart != null) {
			MemberInfo memberInfo = toMemberInfo(methodName, descriptor);
			ReturnHook errorHook = hookInfo.onError(memberInfo, accessFlags);
			if (errorHook != null)
				injectErrorHook(errorHook);
		} else if ((accessFlags & Opcodes.ACC_NATIVE) != 0) {
			MemberInfo memberInfo = toMemberInfo(methodName, descriptor);
			ReturnHook methodHook = hookInfo.onExecute(memberInfo, accessFlags);

			if (methodHook != null) {
				// The method was native: clear the native flag and emit the
				// hook invocation as its body.

				getClassWriter().resetAccessFlagsByAND(getInjector().getMethodWriter(),
						~Opcodes.ACC_NATIVE);

				// Here consumeCode emits the hook call and return as the whole new body.
				consumeCode();

				getInjector().visitMaxs(getInjector().getMaxStack(),
						getInjector().getMaxLocals());
			}
		}

		return false;
	}

	/**
	 * Sits between the end of the protected range and its handler, so execution reaches the
	 * handler only by a thrown exception, never by falling through; two stack slots hold the new
	 * object and its duplicate.
	 */
	private void injectVerifyErrorGuard() {
		getInjector().allocTempStack(2);

		getInjector().visitTypeInsn(Opcodes.NEW, "java/lang/VerifyError");
		getInjector().visitInsn(Opcodes.DUP);
		getInjector().visitMethodInsn(Opcodes.INVOKESPECIAL,
				"java/lang/VerifyError", "<init>", "()V", false);
		getInjector().visitInsn(Opcodes.ATHROW);
	}

	/**
	 * Runs just before a return with the return value, if any, on top of the stack. The hook gets
	 * tag, this, the parameters and that value, and its result, cast to the method's return type,
	 * is what the original return instruction then returns.
	 */
	private void injectExitHook(ReturnHook exitHook) {
		int argsSize = Type.getArgumentsAndReturnSizes(descriptor) >> 2;
		getInjector().allocTempStack(argsSize + 3);

		injectTagLoad();

		Type returnType = Type.getReturnType(descriptor);
		int savedReturnVar = 0;

		if (returnType.getSort() != Type.VOID) {
			int sort = returnType.getSort();
			// Moves the tag beneath the return value: for an int, [ret, tag] becomes [tag, ret,
			// tag] after DUP_X1 and [tag, ret] after POP; DUP_X2 does the same across a two-slot
			// long or double.
			getInjector().visitInsn(
					(sort == Type.LONG || sort == Type.DOUBLE) ? Opcodes.DUP_X2
							: Opcodes.DUP_X1);
			getInjector().visitInsn(Opcodes.POP);

			// The value waits in a temp slot so this and the parameters can be pushed between the
			// tag and it.
			savedReturnVar = getInjector().allocTempVariables(
					returnType.getSize());

			int storeOpcode = returnType.getOpcode(Opcodes.ISTORE);
			getInjector().injectVarInsn(storeOpcode, savedReturnVar);
		}

		injectThisLoad();
		injectLoadParams(exitHook);

		if (returnType.getSort() != Type.VOID) {
			int loadOpcode = returnType.getOpcode(Opcodes.ILOAD);
			getInjector().injectVarInsn(loadOpcode, savedReturnVar);
		}

		injectInvokeHook(exitHook);

		injectCastForReturn(exitHook.getHookDescriptor());
	}

	/**
	 * Returns the slot size of the hook's return type: 0 for void, 2 for long or double, else 1.
	 */
	private int injectInvokeHook(Hook hook) {
		getInjector().visitMethodInsn(Opcodes.INVOKESTATIC, hook.getHookClass(),
				hook.getHookMethod(), hook.getHookDescriptor(), false);

		int returnSize = Type.getReturnType(hook.getHookDescriptor()).getSize();

		return returnSize;
	}

	/**
	 * Emitted at method end: the handler stores the caught throwable, calls the hook with tag,
	 * this, the parameters and the throwable, and returns the hook's result as the method's own.
	 */
	private void injectErrorHook(ReturnHook errorHook) {
		if (errorHookStart == null)
			throw RecompilerError.invalidState();

		getInjector().visitLabel(errorHookEnd);
		injectVerifyErrorGuard();
		getInjector().visitLabel(errorHookHandler);

		int throwVar = getInjector().allocTempVariables(1);
		getInjector().injectVarInsn(Opcodes.ASTORE, throwVar);

		injectTagLoad();
		injectThisLoad();
		int loads = injectLoadParams(errorHook);
		getInjector().injectVarInsn(Opcodes.ALOAD, throwVar);
		loads++;

		// loads counts parameter slots plus the throwable; 2 more cover tag and this.
		getInjector().allocTempStack(loads + 2);

		injectInvokeHook(errorHook);

		injectCastForReturn(errorHook.getHookDescriptor());
		injectReturn();
	}

	/**
	 * Replaces the body: tag, this and the parameters go to the hook, and its cast result is
	 * returned at once.
	 */
	private void injectMethodHook(ReturnHook methodHook) {
		int tempSize = Type.getArgumentsAndReturnSizes(descriptor) >> 2;
		getInjector().allocTempStack(tempSize + 3);

		injectTagLoad();
		injectThisLoad();
		int loads = injectLoadParams(methodHook);
		loads = injectInvokeHook(methodHook);

		injectCastForReturn(methodHook.getHookDescriptor());
		injectReturn();
	}

	private void injectEnterHook(ActionHook enterHook) {
		int tempSize = Type.getArgumentsAndReturnSizes(descriptor) >> 2;
		getInjector().allocTempStack(tempSize + 3);

		// Before super(...) this is uninitialized and may not be read, so null is pushed in place
		// of both the tag and this.
		if (methodName.equals("<init>")) {
			getInjector().visitInsn(Opcodes.ACONST_NULL);
			getInjector().visitInsn(Opcodes.ACONST_NULL);
		} else {
			injectTagLoad();
			injectThisLoad();
		}

		int loads = injectLoadParams(enterHook);
		loads = injectInvokeHook(enterHook);

		injectEnterHookAction(enterHook);
	}

	/**
	 * Pushes every parameter and returns the slots used. Parameters start after this, or at slot 0
	 * when static, offset by savedFirstVariable when copies exist. Example: unsaved instance (IJ)V
	 * loads the int from 1 and the long from 2 and returns 3.
	 */
	private int injectLoadParams(Hook hook) {
		int thisVar = 0;

		if (savedFirstVariable != -1)
			thisVar = savedFirstVariable;

		if ((accessFlags & Opcodes.ACC_STATIC) == 0)
			thisVar++;

		int loads = 0;

		Type[] paramTypes = Type.getArgumentTypes(descriptor);
		for (Type type : paramTypes) {
			getInjector().injectVarInsn(type.getOpcode(Opcodes.ILOAD),
					loads + thisVar);

			loads += type.getSize();
		}

		return loads;
	}

	/**
	 * When the hook's return type differs from the method's, a CHECKCAST to the method's type
	 * follows the compatibility check. Example: a hook returning Object for a method returning
	 * String passes, both being objects, and gets CHECKCAST java/lang/String.
	 */
	private void injectCastForReturn(String fromType) {
		Type realReturn = Type.getReturnType(descriptor);
		Type hookReturn = Type.getReturnType(fromType);

		if (!realReturn.equals(hookReturn)) {
			checkCompatibleTypes(realReturn, hookReturn);

			getInjector().visitTypeInsn(Opcodes.CHECKCAST,
					realReturn.getInternalName());
		}
	}

	/**
	 * Accepts types of the same sort and rejects an object return paired with a hook that returns
	 * anything but an array; other combinations are not rejected here.
	 */
	private void checkCompatibleTypes(Type destType, Type sourceType) {
		if (destType.getSort() == sourceType.getSort())
			return;

		if (destType.getSort() == Type.OBJECT
				&& sourceType.getSort() != Type.ARRAY)
			throw RecompilerError.unsupportedOperation();
	}

	/**
	 * getOpcode maps IRETURN to the typed form, such as LRETURN for long, ARETURN for objects and
	 * RETURN for void.
	 */
	private void injectReturn() {
		Type returnType = Type.getReturnType(descriptor);
		int returnOpcode = returnType.getOpcode(Opcodes.IRETURN);

		getInjector().visitInsn(returnOpcode);
	}

	/**
	 * The enter hook's result is on the stack. Outside constructors, ActionTrampoline.isReturn on
	 * a duplicate decides whether to return at once through injectReturnAction; otherwise
	 * execution jumps past that block with the saved frame. Parameters may then be replaced, and
	 * the result is popped.
	 */
	private void injectEnterHookAction(ActionHook hook) {
		getInjector().saveFrame();

		if (!methodName.equals("<init>")) {
			MethodInjector.Frame frame = getInjector().saveFrame(null);

			getInjector().allocTempStack(2);

			getInjector().visitInsn(Opcodes.DUP);
			getInjector().visitMethodInsn(Opcodes.INVOKESTATIC,
					ACTION_TRAMPOLINE, "isReturn", "(Ljava/lang/Object;)Z", false);

			Label afterReturnBlock = new Label();
			getInjector().visitJumpInsn(Opcodes.IFEQ, afterReturnBlock);

			injectReturnAction(hook);
			getInjector().visitSavedFrame(frame, afterReturnBlock);
		}

		if (hook instanceof LocalVariableHook) {
			injectReplaceAction((LocalVariableHook) hook);
		}

		getInjector().visitInsn(Opcodes.POP);
	}

	/**
	 * For each parameter the hook asks to replace, ActionTrampoline.replace gets the hook result,
	 * the slot and the current value, and its return is stored back into the original slot for the
	 * body to use. Slots start at 1 in instance methods. The stack peaks at result, duplicate,
	 * slot and a one- or two-slot value, hence 4 or 5.
	 */
	private void injectReplaceAction(LocalVariableHook hook) {
		int nextVar = ((accessFlags & Opcodes.ACC_STATIC) == 0) ? 1 : 0;
		Type[] paramTypes = Type.getArgumentTypes(descriptor);
		boolean replacedLongOrDouble = false;

		for (Type type : paramTypes) {
			ValueInfo info = ValueInfo.getInfo(type);
			if (hook.replace(nextVar, info)) {
				getInjector().visitInsn(Opcodes.DUP);
				getInjector().visitIntInsn(Opcodes.SIPUSH, nextVar);
				getInjector().injectVarInsn(type.getOpcode(Opcodes.ILOAD),
						nextVar);

				String replaceDescriptor = toReplaceDescriptor(type);
				getInjector().visitMethodInsn(Opcodes.INVOKESTATIC,
						ACTION_TRAMPOLINE, "replace", replaceDescriptor, false);

				if (info == ValueInfo.OBJECT) {
					getInjector().visitTypeInsn(Opcodes.CHECKCAST,
							type.getInternalName());
				}

				getInjector().injectVarInsn(type.getOpcode(Opcodes.ISTORE),
						nextVar);

				if (info == ValueInfo.LONG || info == ValueInfo.DOUBLE) {
					replacedLongOrDouble = true;
				}
			}

			nextVar += type.getSize();
		}

		getInjector().allocTempStack(replacedLongOrDouble ? 5 : 4);
	}

	/**
	 * Objects and arrays share the Object overload; any other non-primitive sort is an error.
	 */
	private String toReplaceDescriptor(Type type) {
		switch (type.getSort()) {
		case Type.BOOLEAN:
			return "(Ljava/lang/Object;IZ)Z";
		case Type.CHAR:
			return "(Ljava/lang/Object;IC)C";
		case Type.BYTE:
			return "(Ljava/lang/Object;IB)B";
		case Type.SHORT:
			return "(Ljava/lang/Object;IS)S";
		case Type.INT:
			return "(Ljava/lang/Object;II)I";
		case Type.FLOAT:
			return "(Ljava/lang/Object;IF)F";
		case Type.LONG:
			return "(Ljava/lang/Object;IJ)J";
		case Type.DOUBLE:
			return "(Ljava/lang/Object;ID)D";
		case Type.OBJECT:
		case Type.ARRAY:
			return "(Ljava/lang/Object;ILjava/lang/Object;)Ljava/lang/Object;";
		default:
			throw RecompilerError.invalidState();
		}
	}

	/**
	 * Void methods pop the enter result and return; others unpack a typed value with the matching
	 * ActionTrampoline method, cast objects to the real return type and return it.
	 */
	private void injectReturnAction(ActionHook hook) {
		Type returnType = Type.getReturnType(descriptor);

		if (returnType.getSort() == Type.VOID) {
			getInjector().visitInsn(Opcodes.POP);
			getInjector().visitInsn(Opcodes.RETURN);
			return;
		}

		int sort = returnType.getSort();

		getInjector().allocTempStack(
				(sort == Type.LONG || sort == Type.DOUBLE) ? 2 : 1);

		String returnMethod;
		String returnDescriptor;
		switch (sort) {
		case Type.BOOLEAN:
			returnMethod = "returnBoolean";
			returnDescriptor = "(Ljava/lang/Object;)Z";
			break;
		case Type.CHAR:
			returnMethod = "returnChar";
			returnDescriptor = "(Ljava/lang/Object;)C";
			break;
		case Type.BYTE:
			returnMethod = "returnByte";
			returnDescriptor = "(Ljava/lang/Object;)B";
			break;
		case Type.SHORT:
			returnMethod = "returnShort";
			returnDescriptor = "(Ljava/lang/Object;)S";
			break;
		case Type.INT:
			returnMethod = "returnInt";
			returnDescriptor = "(Ljava/lang/Object;)I";
			break;
		case Type.FLOAT:
			returnMethod = "returnFloat";
			returnDescriptor = "(Ljava/lang/Object;)F";
			break;
		case Type.LONG:
			returnMethod = "returnLong";
			returnDescriptor = "(Ljava/lang/Object;)J";
			break;
		case Type.DOUBLE:
			returnMethod = "returnDouble";
			returnDescriptor = "(Ljava/lang/Object;)D";
			break;
		case Type.OBJECT:
		case Type.ARRAY:
			returnMethod = "returnObject";
			returnDescriptor = "(Ljava/lang/Object;)Ljava/lang/Object;";
			break;
		default:
			throw RecompilerError.invalidState();
		}

		getInjector().visitMethodInsn(Opcodes.INVOKESTATIC, ACTION_TRAMPOLINE,
				returnMethod, returnDescriptor, false);

		injectCastForReturn(returnDescriptor);
		injectReturn();
	}

	/**
	 * Copies this and every parameter into newly allocated fixed slots; a second call for one
	 * method throws. Example: static (J)V gives 3 slots from the packed size, minus the unused
	 * this slot, leaving 2.
	 */
	private void injectSaveAllVariables() {
		if (savedFirstVariable != -1)
			throw RecompilerError.invalidState();

		// Two stack slots let a long or double pass through while it is copied.
		getInjector().allocTempStack(2);

		int saveSlots = Type.getArgumentsAndReturnSizes(descriptor) >> 2;
		if ((accessFlags & Opcodes.ACC_STATIC) != 0) {
			saveSlots--;
		}

		savedFirstVariable = getInjector().allocFixedVariables(saveSlots);

		int nextSaveVar = savedFirstVariable;
		int nextLoadVar = 0;

		if ((accessFlags & Opcodes.ACC_STATIC) == 0) {
			getInjector().injectVarInsn(Opcodes.ALOAD, 0);
			getInjector().injectVarInsn(Opcodes.ASTORE, nextSaveVar);

			nextLoadVar++;
			nextSaveVar++;
		}

		Type[] args = Type.getArgumentTypes(descriptor);
		for (Type arg : args) {
			int loadOpcode = arg.getOpcode(Opcodes.ILOAD);
			getInjector().injectVarInsn(loadOpcode, nextLoadVar);

			int storeOpcode = arg.getOpcode(Opcodes.ISTORE);
			getInjector().injectVarInsn(storeOpcode, nextSaveVar);

			int argSize = arg.getSize();
			nextLoadVar += argSize;
			nextSaveVar += argSize;
		}
	}

	private void injectThisLoad() {
		if ((accessFlags & Opcodes.ACC_STATIC) == 0) {
			// Instance methods read this from slot 0 or from its saved copy.
			int thisSlot = (savedFirstVariable == -1) ? 0 : savedFirstVariable;

			getInjector().injectVarInsn(Opcodes.ALOAD, thisSlot);
		} else {
			// Static method: push the class object, or null for class files
			// too old to load class constants.
			if (majorVersion >= Opcodes.V1_5) {
				getInjector()
						.visitLdcInsn(Type.getObjectType(getClassName()));
			} else {
				getInjector().visitInsn(Opcodes.ACONST_NULL);
			}
		}
	}

	/**
	 * For instance methods with injected members, pushes the tag field of this, or, when it is
	 * null, the result of TagTrampoline.getTag(this), cast to Tag under typed signatures; both
	 * paths meet at nonNull with the saved frame. Otherwise null is pushed.
	 */
	private void injectTagLoad() {
		if ((accessFlags & Opcodes.ACC_STATIC) == 0 && getRecompiler().useInjectedMembers(getClassName())) {
			injectThisLoad();
			getInjector().visitFieldInsn(Opcodes.GETFIELD, injectedTagClass,
					TAG_FIELD.getName(), TAG_FIELD.getDescriptor());

			getInjector().saveFrame();
			getInjector().visitInsn(Opcodes.DUP);

			Label nonNull = new Label();

			getInjector().visitJumpInsn(Opcodes.IFNONNULL, nonNull);

			getInjector().visitInsn(Opcodes.POP);
			injectThisLoad();
			getInjector().visitMethodInsn(Opcodes.INVOKESTATIC,
					TAG_TRAMPOLINE_CLASS, "getTag",
					TAG_TRAMPOLINE_DESCRIPTOR, false);

			if (getRecompiler().useTypedHookSignatures())
				getInjector().visitTypeInsn(Opcodes.CHECKCAST, TAG_CLASS);

			getInjector().visitSavedFrame(nonNull);
		}
		else {
			getInjector().visitInsn(Opcodes.ACONST_NULL);
		}
	}
}
