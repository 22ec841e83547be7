package valvirel.core.recompiler;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;

import valvirel.core.trampolines.UncatchableThrowablesTrampoline;

/**
 * Keeps the application's catch blocks from swallowing the agent's UncatchableThrowable. Each
 * exception handler whose type can catch it (Throwable, Error) or the InvocationTargetException
 * that wraps it after a reflective call (Exception, ReflectiveOperationException,
 * InvocationTargetException) starts with a call to UncatchableThrowablesTrampoline.evaluate,
 * which rethrows the agent's throwable and lets every other one through to the handler.
 * Catch-all handlers (finally, synchronized) are left as they are: they rethrow on their own.
 */
public final class UncatchableThrowablesConsumer extends MethodConsumer implements Opcodes {

    private static final String[] CATCH_TYPES = {
        "java/lang/Throwable",
        "java/lang/Error",
        "java/lang/Exception",
        "java/lang/ReflectiveOperationException",
        "java/lang/reflect/InvocationTargetException",
    };

    private static final String TRAMPOLINE_CLASS = UncatchableThrowablesTrampoline.class.getName().replace('.', '/');

    /** Handlers of the current method that get the check. */
    private final List<Label> handlers = new ArrayList<Label>();
    /** A handler label was visited and its first instruction is still to come. */
    private boolean atHandler;

    private UncatchableThrowablesConsumer(ReentrantClassVisitor visitor) {
        super(visitor);
    }

    private static boolean isCatchType(String type) {
        for (String catchType : CATCH_TYPES) {
            if (catchType.equals(type)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean visitClass(ClassFileInfo info) {
        final String slashName = info.getName();
        // The agent's own handlers are the ones that must see the throwable.
        if (slashName == null || slashName.startsWith("valvirel/")) {
            return false;
        }
        // A handler type is a class constant of the pool, so a class without one has no handler
        // to rewrite.
        for (int i = 1, count = info.getConstantPoolCount(); i < count; i++) {
            if (isCatchType(info.getClassConstant(i))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public MethodConsumer visitClass(ReentrantClassVisitor visitor) {
        if (!visitClass(visitor.getClassFileInfo())) {
            return null;
        }
        return new UncatchableThrowablesConsumer(visitor);
    }

    @Override
    public boolean consumeMethod(int access, String name, String desc, String signature, String[] exceptions) {
        handlers.clear();
        atHandler = false;
        return super.consumeMethod(access, name, desc, signature, exceptions);
    }

    @Override
    public boolean consumeTryCatchBlock(Label start, Label end, Label handler, String type) {
        // The exception table comes before the code, so every handler is known by its label.
        if (type != null && isCatchType(type) && !handlers.contains(handler)) {
            handlers.add(handler);
        }
        return false;
    }

    @Override
    public boolean consumeLabel(Label label) {
        // The reader gives one label per offset, so any other label means the handler's first
        // instruction went to an earlier consumer and the stack no longer holds the throwable.
        atHandler = handlers.contains(label);
        return false;
    }

    // The check goes after the handler's frame, right before its first instruction.

    @Override
    public boolean consumeFrame(int type, int nLocal, Object[] local, int nStack, Object[] stack) {
        return false;
    }

    @Override
    public boolean consumeLineNumber(int line, Label start) {
        return false;
    }

    @Override
    public boolean consumeLocalVariable(String name, String desc, String signature, Label start, Label end, int index) {
        return false;
    }

    @Override
    public boolean consumeInstructions() {
        if (atHandler) {
            atHandler = false;
            // The caught throwable is alone on the stack: evaluate takes a copy of it.
            getInjector().allocTempStack(1);
            getInjector().visitInsn(DUP);
            getInjector().visitMethodInsn(INVOKESTATIC, TRAMPOLINE_CLASS, "evaluate", "(Ljava/lang/Throwable;)V", false);
        }
        // The instruction itself goes on unchanged.
        return false;
    }
}
