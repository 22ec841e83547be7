/*
 * Rewrites bytecode so that chosen constructor calls on the string types are followed by a static
 * init call on the constructor trampoline. That call receives the new object and the same
 * arguments. visitClass scans the constant pool to decide whether a class references any such
 * constructor at all. consumeMethodInsn then matches each constructor instruction against the type
 * and descriptor tables and emits both calls. One-argument constructors are handled by duplicating
 * the stack; the others spill the receiver and arguments to temporary locals and reload them
 * twice.
 */
package valvirel.core.tainting;

import static org.objectweb.asm.Opcodes.ALOAD;
import static org.objectweb.asm.Opcodes.ASTORE;
import static org.objectweb.asm.Opcodes.DUP2;
import static org.objectweb.asm.Opcodes.ILOAD;
import static org.objectweb.asm.Opcodes.INVOKESTATIC;
import static org.objectweb.asm.Opcodes.ISTORE;

import org.objectweb.asm.Type;

import valvirel.core.env.ProGuardNames;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.MethodConsumer;

/**
 * This class follows a set of String, StringBuilder and StringBuffer constructor calls
 * with a call to their tainted-aware counterpart:
 *  
 * <pre>
 * {@code new String(<paramtype> p1)} --> StringConstructorTrampoline.init(newString, p1);
 * </pre>
 */
public final class StringConstructorConsumer extends MethodConsumer {

	private static final String[] TYPES = {
	    	"java/lang/String",
	    	"java/lang/StringBuilder",
	    	"java/lang/StringBuffer",
	    	"java/lang/CharSequence"
	};
	
	/**
	 * Accepted for any owner in TYPES, because isTaintedObjectDescriptor never looks at the owner.
	 */
	private static final String[] OBJECT_DESCRIPTORS = {
		"(Ljava/lang/String;)V",
    	"(Ljava/lang/StringBuilder;)V",
    	"(Ljava/lang/StringBuffer;)V",
    	"(Ljava/lang/CharSequence;)V"
	};

	/**
	 * Matched only when the owner is String, and each parameter listed here takes a single stack
	 * word.
	 */
	private static final String[] ARRAY_DESCRIPTORS = {
    	"([C)V",
    	"([CII)V",
    	"([B)V",
    	"([BI)V",
    	"([BII)V",
    	"([BIII)V",
    	"([BLjava/lang/String;)V",
    	"([BLjava/nio/charset/Charset;)V",
    	"([BIILjava/lang/String;)V",
    	"([BIILjava/nio/charset/Charset;)V"
	};

	private static boolean isTaintedType(final String type) {
		for (String sign : TYPES) {
			if (type.equals(sign)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean visitClass(final ClassFileInfo file) {
		// shortcut to avoid recompiling tainted string classes
		if (isTaintedType(file.getName())) {
			return false;
		}

		final int count = file.getConstantPoolCount();
		// Constant pool indices start at 1. Entries that yield no method reference class are
		// skipped, and the first matching constructor reference ends the scan with true.
		for (int i = 1; i < count; i++) {
			final String className = file.getMethodrefClass(i);
			if ((className != null) && isTaintedType(className)) {
				final String name = file.getMethodrefName(i);
				if (name.equals("<init>")) {
					final String desc = file.getMethodrefDescriptor(i);
					// search for the correct constructor, otherwise leave the class unchanged
					if (isTaintedDescriptor(className, desc)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private static boolean isTaintedDescriptor(String type, String desc) {
		return isTaintedObjectDescriptor(type, desc) || isTaintedArrayDescriptor(type, desc);
	}
	
	private static boolean isTaintedObjectDescriptor(final String type, final String desc) {
		for(final String son : OBJECT_DESCRIPTORS) {
			if (desc.equals(son)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isTaintedArrayDescriptor(final String type, final String desc) {
		// array constructors are only handled for String
		if (type.equals("java/lang/String")) {
			for(String son : ARRAY_DESCRIPTORS) {
				if (desc.equals(son)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean consumeMethodInsn(final int opcode, final String owner, final String name, final String desc, final boolean itf) {
		if (name.equals("<init>") && isTaintedType(owner) && isTaintedDescriptor(owner, desc)) {
			return consumeConstructor(opcode, owner, name, desc, itf);
		}
		return false;
	}

	private boolean consumeConstructor(final int opcode, final String owner, final String name, final String desc, final boolean itf) {

	    // argsSize is the number of words of all the method arguments, including the receiver
		int argsSize = Type.getArgumentsAndReturnSizes(desc) >> 2;
	    
		// A value of 2 means exactly one single-word argument, so the receiver and that argument
		// are the top two stack words.
		if (argsSize == 2) { // one arg
			return consumeSingleArgConstructor(opcode, owner, name, desc, itf);
		}
	    else {
	    	return consumeMultiArgConstructor(opcode, owner, name, desc, itf, argsSize);
		}
	}
	
	private boolean consumeMultiArgConstructor(final int opcode, final String owner, final String name,
		final String desc, final boolean itf, final int argsSize) {

	    final Type[] args = Type.getArgumentTypes(desc);

	    // The stack holds ..., newRef, arg1..argN. The constructor and the trampoline each consume
	    // the receiver and all arguments, so they are reloaded once for each call, and whatever
	    // sits below the receiver is left alone.
	    int spillVar = popAllArgs(argsSize, args);
	    pushAllArgs(args, spillVar);
	    getInjector().visitMethodInsn(opcode, owner, name, desc, itf);

	    pushAllArgs(args, spillVar);
	    // The dotted class name is turned into the slash-separated internal form that the
	    // instruction expects.
	    getInjector().visitMethodInsn(INVOKESTATIC,
	    		ProGuardNames.valvirel_core_trampolines_StringConstructorTrampoline.replace('.', '/'),
	    		"init",
	    		toTrampolineDescriptor(owner, desc),
	    		false);

	    return true;
	}

	private int popAllArgs(final int argsSize, final Type[] args) {
		// Worked example for ([CII)V with base slot b: the last int goes to b, the middle int to
		// b+1, the array to b+2 and the receiver to b+3, which is the value returned.
		int spillVar = getInjector().allocTempVariables(argsSize);
	    // assign arguments to temporary variables in reverse order (pop from the stack)
	    for (int i = args.length - 1; i >= 0; i--) {
	    	final Type next = args[i];
		    getInjector().injectVarInsn(next.getOpcode(ISTORE), spillVar);
	    	spillVar += next.getSize();
	    }
		getInjector().injectVarInsn(ASTORE, spillVar);

		return spillVar;
	}

	private void pushAllArgs(final Type[] args, int spillVar) {
		// Loading downward from the receiver slot restores the original push order. With the slots
		// above it reads b+3, b+2, b+1 and b.
		getInjector().injectVarInsn(ALOAD, spillVar);
		spillVar--;
	    for (int i = 0; i < args.length; i++) {
	    	final Type next = args[i];
		    getInjector().injectVarInsn(next.getOpcode(ILOAD), spillVar);
	    	spillVar -= next.getSize();
	    }
	}

	private boolean consumeSingleArgConstructor(final int opcode, final String owner, final String name, final String desc, final boolean itf) {
	    // Reserves two extra stack words for the DUP2 copies.
	    getInjector().allocTempStack(2);
	    // Copies the receiver and its argument, so the constructor consumes one pair and the
	    // trampoline the other.
	    getInjector().visitInsn(DUP2);
	    getInjector().visitMethodInsn(opcode, owner, name, desc, itf);
	    getInjector().visitMethodInsn(INVOKESTATIC,
	    		ProGuardNames.valvirel_core_trampolines_StringConstructorTrampoline.replace('.', '/'),
	    		"init",
	    		toTrampolineDescriptor(owner, desc),
	    		false);

	    return true;
	}

	/**
	 * Inserts the owner as the first parameter. For example, owner java/lang/String with ([CII)V
	 * gives (Ljava/lang/String;[CII)V.
	 */
	private static String toTrampolineDescriptor(final String owner, final String desc) {
	    StringBuilder builder = new StringBuilder();
	    builder.append("(L").append(owner).append(";");
	    builder.append(desc, 1, desc.length());
	    return builder.toString();
	}
}
