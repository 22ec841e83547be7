/*
 * Rewrites allocations of selected exception types into calls on a hooks class, passing the
 * enclosing class and method names. For the four built-in types, NEW becomes a newX(className,
 * methodName) call that returns the instance, and the matching INVOKESPECIAL <init> becomes
 * initX(instance, args...). For types that StacklessExceptions reports as user stackless, NEW
 * loads the exception Class from a lazily filled private static field and calls
 * newStacklessException, and the <init> call is replaced by pops. consumeMethod records the
 * current method name for these calls.
 */
package valvirel.host.zones.recompiler;

import java.util.HashMap;

import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import valvirel.core.env.ProGuardNames;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.FieldInjector;
import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.recompiler.ReentrantClassVisitor;
import valvirel.host.lang.StacklessExceptions;
import valvirel.host.zones.NSLRManager;

public final class StacklessExceptionConsumer extends MethodConsumer
{
	private static final String[] BUILT_IN_TYPES =
		{
			"java/lang/ClassNotFoundException",
			"java/lang/NoSuchMethodException",
			"java/lang/NoSuchFieldException",
			"java/security/PrivilegedActionException"
		};
	private static final String HOOKS_CLASS = ProGuardNames.valvirel_handle_lang_StacklessExceptionHooks.replace('.', '/');

	/**
	 * Set by consumeMethod and passed to each hook call as the name of the method creating the
	 * exception.
	 */
	private String methodName;
	/**
	 * Maps each user exception type to the static Class field injected for it. The map is created
	 * on first need, so a type used several times in one class gets a single field.
	 */
	private HashMap<String, FieldInjector> injectedClassFields;

	private StacklessExceptionConsumer(ReentrantClassVisitor visitor)
	{
		super(visitor);
	}

	@Override
	public boolean visitClass(ClassFileInfo classFileInfo)
	{
		return true;
	}

	@Override
	public MethodConsumer visitClass(ReentrantClassVisitor staticClassVisitor)
	{
		// Returns null when the feature is off, and for the hooks class itself, so the hooks' own
		// code is left as written.
		return StacklessExceptions.ENABLED && !staticClassVisitor.getClassName().equals(HOOKS_CLASS) ? new StacklessExceptionConsumer(staticClassVisitor) : null;
	}

	@Override
	public boolean consumeMethod(int access, String name, String desc, String signature, String[] exceptions)
	{
		methodName = name;
		return super.consumeMethod(access, name, desc, signature, exceptions);
	}

	@Override
	public boolean consumeTypeInsn(int opcode, String type)
	{
		if(opcode == Opcodes.NEW)
		{
			for(String fast : BUILT_IN_TYPES)
			{
				if(type.equals(fast))
				{
					return injectNewException(type);
				}
			}
			if(StacklessExceptions.isUserStacklessException(type))
			{
				return injectNewUserDefinedException(type);
			}
		}
		return false;
	}

	@Override
	public boolean consumeMethodInsn(int opcode, String owner, String name, String desc, boolean itf)
	{
		if(opcode == Opcodes.INVOKESPECIAL && name.equals("<init>"))
		{
			for(String fast : BUILT_IN_TYPES)
			{
				if(owner.equals(fast))
				{
					return injectInitException(owner, desc);
				}
			}
			if(StacklessExceptions.isUserStacklessException(owner))
			{
				return injectInitUserDefinedException(owner, desc);
			}
		}
		return false;
	}

	private boolean injectNewUserDefinedException(String type)
	{
		if(injectedClassFields == null)
		{
			injectedClassFields = new HashMap<String, FieldInjector>();
		}

		FieldInjector injector = injectedClassFields.get(type);

		if(injector == null)
		{
			// The field name is the internal name with slashes turned into underscores, e.g.
			// com/x/MyError gives com_x_MyError.
			injector = new FieldInjector(type.replace('/', '_'), Class.class, Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC);
			injectedClassFields.put(type, injector);
			injector.injectField(getClassVisitor());
		}

		// load the cached exception class, resolving it on first use
		getInjector().allocTempStack(3);
		getInjector().visitFieldInsn(Opcodes.GETSTATIC, getClassName(), injector.getName(), injector.getDescriptor());
		getInjector().visitInsn(Opcodes.DUP);

		Label afterNullCheck = new Label();
		// If the field already holds the Class, IFNONNULL consumes the DUP'd copy and one Class
		// reference stays. Otherwise the null is popped and Class.forName fills the field, leaving
		// the same single reference at the label.
		getInjector().visitJumpInsn(Opcodes.IFNONNULL, afterNullCheck);
		getInjector().visitInsn(Opcodes.POP);

		getInjector().visitLdcInsn(NSLRManager.encodeName(type.replace('/', '.')));
		getInjector().visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Class", "forName", "(Ljava/lang/String;)Ljava/lang/Class;", false);
		getInjector().visitInsn(Opcodes.DUP);
		getInjector().visitFieldInsn(Opcodes.PUTSTATIC, getClassName(), injector.getName(), injector.getDescriptor());

		getInjector().visitLabel(afterNullCheck);
		// The stack now holds the Class; with the two name strings it reaches the three slots
		// reserved above.
		getInjector().visitLdcInsn(getClassName().replace('/', '.'));
		getInjector().visitLdcInsn(methodName);
		getInjector().visitMethodInsn(Opcodes.INVOKESTATIC, HOOKS_CLASS, "newStacklessException", "(Ljava/lang/Class;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Throwable;", false);
		// The hook returns Throwable, so the cast restores the exact type that later code,
		// including the rewritten <init>, expects.
		getInjector().visitTypeInsn(Opcodes.CHECKCAST, type);
		return true;
	}

	private boolean injectNewException(String type)
	{
		// Two slots cover the class and method name strings; the hook's return value takes the
		// place of the NEW result.
		getInjector().allocTempStack(2);
		getInjector().visitLdcInsn(getClassName().replace('/', '.'));
		getInjector().visitLdcInsn(methodName);
		// Example: java/lang/NoSuchFieldException calls newNoSuchFieldException with descriptor
		// (Ljava/lang/String;Ljava/lang/String;)Ljava/lang/NoSuchFieldException;.
		getInjector().visitMethodInsn(Opcodes.INVOKESTATIC, HOOKS_CLASS, "new" + getTypeName(type), "(Ljava/lang/String;Ljava/lang/String;)L" + type + ";", false);
		return true;
	}

	private static String getTypeName(String type)
	{
		int nameIndex = type.lastIndexOf('/');
		return type.substring(nameIndex + 1, type.length());
	}

	private boolean injectInitUserDefinedException(String type, String desc)
	{
		// the instance is already built, so discard the constructor arguments and the duplicated reference
		Type[] args = Type.getArgumentTypes(desc);

		// Arguments are popped from last to first; long and double take two slots and need POP2.
		for(int i = args.length - 1; i >= 0; i--)
		{
			if(args[i].getSize() == 1)
			{
				getInjector().visitInsn(Opcodes.POP);
			}
			else
			{
				getInjector().visitInsn(Opcodes.POP2);
			}
		}
		// Removes the reference copy that INVOKESPECIAL would have consumed, leaving the one
		// produced by the NEW rewrite.
		getInjector().visitInsn(Opcodes.POP);
		return true;
	}

	private boolean injectInitException(String type, String desc)
	{
		// The init hook takes the instance followed by the constructor's arguments and keeps the
		// void return. For example, (Ljava/lang/String;)V becomes
		// (Ljava/lang/ClassNotFoundException;Ljava/lang/String;)V.
		getInjector().visitMethodInsn(Opcodes.INVOKESTATIC, HOOKS_CLASS, "init" + getTypeName(type), "(L" + type + ";" + desc.substring(1, desc.length()), false);
		return true;
	}
}
