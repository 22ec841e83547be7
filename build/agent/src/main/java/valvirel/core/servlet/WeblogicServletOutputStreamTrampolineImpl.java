package valvirel.core.servlet;

import java.io.IOException;
import java.io.OutputStream;

import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.ReturnAction;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.trampolines.WeblogicServletOutputStreamTrampoline;
import valvirel.core.utils.MegamorphicMethod;

/**
 * Sends the calls on a WebLogic output stream stand-in, whose tag refers to its output verifier,
 * to the verified output stream, and lets the calls on every other instance run unchanged.
 */
public final class WeblogicServletOutputStreamTrampolineImpl extends WeblogicServletOutputStreamTrampoline {

	private static final MegamorphicMethod PRINT_STRING = new MegamorphicMethod("javax/servlet/ServletOutputStream.print(Ljava/lang/String;)V");
	private static final MegamorphicMethod PRINTLN_STRING = new MegamorphicMethod("javax/servlet/ServletOutputStream.println(Ljava/lang/String;)V");
	private static final MegamorphicMethod PRINTLN = new MegamorphicMethod("javax/servlet/ServletOutputStream.println()V");

	/**
	 * Returns the verified stream or writer that stands behind the instance, or null for an
	 * ordinary one; the JSP writer trampoline uses it as well.
	 */
	@SuppressWarnings("unchecked")
	static <T> T getVerifiedOutput(Object stream) {
		Tag tag = TagAccessor.getTag(stream);
		Object verifier = tag != null ? tag.reference : null;
		if (verifier instanceof ServletOutputVerifier) {
			return (T) ((ServletOutputVerifier) verifier).getVerifiedOutput();
		}
		return null;
	}

	@Override
	protected Object writeImpl(Object self, int b) throws IOException {
		OutputStream out = getVerifiedOutput(self);
		if (out == null) {
			return Action.NOP;
		}
		out.write(b);
		return ReturnAction.RETURN_VOID;
	}

	@Override
	protected Object writeImpl(Object self, byte[] b) throws IOException {
		OutputStream out = getVerifiedOutput(self);
		if (out == null) {
			return Action.NOP;
		}
		out.write(b);
		return ReturnAction.RETURN_VOID;
	}

	@Override
	protected Object writeImpl(Object self, byte[] b, int off, int len) throws IOException {
		OutputStream out = getVerifiedOutput(self);
		if (out == null) {
			return Action.NOP;
		}
		out.write(b, off, len);
		return ReturnAction.RETURN_VOID;
	}

	@Override
	protected Object printImpl(Object self, String s) throws IOException {
		OutputStream out = getVerifiedOutput(self);
		if (out == null) {
			return Action.NOP;
		}
		PRINT_STRING.invoke(out, s);
		return ReturnAction.RETURN_VOID;
	}

	@Override
	protected Object printlnImpl(Object self, String s) throws IOException {
		OutputStream out = getVerifiedOutput(self);
		if (out == null) {
			return Action.NOP;
		}
		PRINTLN_STRING.invoke(out, s);
		return ReturnAction.RETURN_VOID;
	}

	@Override
	protected Object printlnImpl(Object self) throws IOException {
		OutputStream out = getVerifiedOutput(self);
		if (out == null) {
			return Action.NOP;
		}
		PRINTLN.invoke(out);
		return ReturnAction.RETURN_VOID;
	}

	@Override
	protected Object flushImpl(Object self) throws IOException {
		OutputStream out = getVerifiedOutput(self);
		if (out == null) {
			return Action.NOP;
		}
		out.flush();
		return ReturnAction.RETURN_VOID;
	}

	@Override
	protected Object closeImpl(Object self) throws IOException {
		OutputStream out = getVerifiedOutput(self);
		if (out == null) {
			return Action.NOP;
		}
		out.close();
		return ReturnAction.RETURN_VOID;
	}
}
