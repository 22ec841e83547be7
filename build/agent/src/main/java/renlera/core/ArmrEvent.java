package renlera.core;

import renlera.api.core.ArmrRule;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import valvirel.core.armr.patch.CodeBlockTrampoline;
import valvirel.core.armr.patch.CodeImpl;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefEventType;
import valvirel.core.logging.CefSeverity;

/**
 * Wraps a CefEvent bound to the rule of the code block that CodeBlockTrampoline reports as
 * current. Every factory returns null when no code block is current, so callers must check for
 * null before addExtension or commit.
 */
public class ArmrEvent {
    private CefEvent event;

    public static ArmrEvent load(String eventName) {
        return makeEvent(eventName, CefSeverity.LOW);
    }

    public static ArmrEvent load(String eventName, int severity) {
        return makeEvent(eventName, CefSeverity.fromInt(severity));
    }

    public static ArmrEvent load(String eventName, String severityLabel) {
        return makeEvent(eventName, CefSeverity.fromString(severityLabel));
    }

    /**
     * A null name is logged under the type parsed from "Unknown Event". The type is parsed from
     * the name here, while the patch* factories take it fixed from the caller.
     */
    private static ArmrEvent makeEvent(String eventName, CefSeverity severity) {
        eventName = (eventName == null) ? "Unknown Event" : eventName;

        CefEventType cefEventType = CefEventType.fromString(eventName);
        CodeImpl code = CodeBlockTrampoline.currentCodeImpl();
        if (code == null) {
            return null;
        }

        return new ArmrEvent(CodeBlockTrampoline.getRule(code), cefEventType, severity);
    }

    private ArmrEvent (ArmrRule rule, CefEventType cefEventType, CefSeverity severity) {
        event = new CefEvent(rule, cefEventType, severity, false);
    }

    public void addExtension(String name, String value) {
        event.addUserDefinedExtension(name, value);
    }

    public void commit() {
        event.commit();
    }

    /**
     * Keeps the caller's wording as an "eventType" extension only when it parses to a different
     * type than the one the event was built with. A null name adds nothing.
     */
    private void appendEventNameIfDoesNotMatchEventType(String eventName, CefEventType correctEventType) {
        if (eventName == null) {
            return;
        }
        CefEventType cefEventType = CefEventType.fromString(eventName);
        if (cefEventType == correctEventType) {
            return;
        }

        event.addExtension("eventType", eventName);
    }

    /**
     * The event type comes from the caller, never from the name, so a mismatched name cannot
     * change which kind of patch event is logged.
     */
    private static ArmrEvent makeCorrectPatchEvent(String eventName, CefSeverity severity, CefEventType correctCefEventType) {
        CodeImpl code = CodeBlockTrampoline.currentCodeImpl();
        if (code == null) {
            return null;
        }

        ArmrEvent event = new ArmrEvent(CodeBlockTrampoline.getRule(code), correctCefEventType, severity);
        event.appendEventNameIfDoesNotMatchEventType(eventName, correctCefEventType);
        return event;
    }

    /**
     * ArmrEvent.load calls inside a CodeImpl subclass's load()V are rewritten to call this.
     * Default severity is LOW, as in load.
     */
    public static ArmrEvent patchLinkEvent(String eventName) {
        return makeCorrectPatchEvent(eventName, CefSeverity.LOW, CefEventType.LINK_RULE);
    }

    public static ArmrEvent patchLinkEvent(String eventName, int severity) {
        return makeCorrectPatchEvent(eventName,CefSeverity.fromInt(severity), CefEventType.LINK_RULE);
    }

    public static ArmrEvent patchLinkEvent(String eventName, String severityLabel) {
        return makeCorrectPatchEvent(eventName,CefSeverity.fromString(severityLabel), CefEventType.LINK_RULE);
    }

    public static ArmrEvent patchExecuteEvent(String eventName) {
        return makeCorrectPatchEvent(eventName, CefSeverity.LOW, CefEventType.EXECUTE_RULE);
    }

    public static ArmrEvent patchExecuteEvent(String eventName, int severity) {
        return makeCorrectPatchEvent(eventName,CefSeverity.fromInt(severity), CefEventType.EXECUTE_RULE);
    }

    public static ArmrEvent patchExecuteEvent(String eventName, String severityLabel) {
        return makeCorrectPatchEvent(eventName,CefSeverity.fromString(severityLabel), CefEventType.EXECUTE_RULE);
    }

    public static ArmrEvent patchUnlinkEvent(String eventName) {
        return makeCorrectPatchEvent(eventName, CefSeverity.LOW, CefEventType.UNLINK_RULE);
    }

    public static ArmrEvent patchUnlinkEvent(String eventName, int severity) {
        return makeCorrectPatchEvent(eventName,CefSeverity.fromInt(severity), CefEventType.UNLINK_RULE);
    }

    public static ArmrEvent patchUnlinkEvent(String eventName, String severityLabel) {
        return makeCorrectPatchEvent(eventName,CefSeverity.fromString(severityLabel), CefEventType.UNLINK_RULE);
    }

    /**
     * Rewrites ArmrEvent.load calls only in classes whose direct superclass is CodeImpl. Indirect
     * subclasses and all other classes pass through unchanged.
     */
    private static class CodeBlockClassVisitor extends ClassVisitor {
        private boolean isCodeImplBytecode;

        CodeBlockClassVisitor(ClassVisitor visitor) {
            super(Opcodes.ASM7, visitor);
        }

        public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
            super.visit(version, access, name, signature, superName, interfaces);
            // Check whether this class is subclass of CodeImpl.
            isCodeImplBytecode = "valvirel/core/armr/patch/CodeImpl".equals(superName);
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
            MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
            if (! isCodeImplBytecode) {
                return mv;
            }

            // load()V maps to patchLinkEvent and unload()V to patchUnlinkEvent. Every other
            // method, including load or unload with parameters, maps to patchExecuteEvent.
            if (name.equals("load") && descriptor.equals("()V")) {
                return new CodeImplMethodVisitor(mv, "patchLinkEvent");
            } else if (name.equals("unload") && descriptor.equals("()V")) {
                return new CodeImplMethodVisitor(mv, "patchUnlinkEvent");
            } else {
                return new CodeImplMethodVisitor(mv, "patchExecuteEvent");
            }
        }

    }

    private static class CodeImplMethodVisitor extends MethodVisitor {
        private final String correctArmrEventMethodName;

        CodeImplMethodVisitor(MethodVisitor methodVisitor, String armrEventMethodName) {
            super(Opcodes.ASM7, methodVisitor);
            this.correctArmrEventMethodName = armrEventMethodName;
        }

        /**
         * Only the name changes. Opcode, owner and descriptor are kept, which relies on every load
         * overload having a patch* twin with the same parameters: load(String,int) becomes
         * patchLinkEvent(String,int).
         */
        @Override
        public void visitMethodInsn(final int opcode, final String owner, final String name, final String descriptor, final boolean isInterface) {
            if (owner.equals("renlera/core/ArmrEvent") && name.equals("load")) {
                super.visitMethodInsn(opcode, owner, correctArmrEventMethodName, descriptor, isInterface);
            } else {
                super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
            }
        }
    }

    /**
     * Flags 0 means stack sizes and frames are not recomputed. That holds because a rename leaves
     * operand stack use unchanged.
     */
    public static byte[] transformArmrPatch(byte[] code) {
        ClassReader reader = new ClassReader(code);
        ClassWriter writer = new ClassWriter(reader, 0);
        reader.accept(new CodeBlockClassVisitor(writer), ClassReader.EXPAND_FRAMES);
        return writer.toByteArray();
    }
}
