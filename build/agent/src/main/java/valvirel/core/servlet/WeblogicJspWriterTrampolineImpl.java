package valvirel.core.servlet;

import java.io.IOException;
import java.io.Writer;

import valvirel.core.access.JspWriterAccess;
import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.ReturnAction;
import valvirel.core.trampolines.WeblogicJspWriterTrampoline;

import static valvirel.core.servlet.WeblogicServletOutputStreamTrampolineImpl.getVerifiedOutput;

/**
 * Sends the calls on a WebLogic JSP writer stand-in, whose tag refers to its output verifier, to
 * the verified writer, and lets the calls on every other instance run unchanged.
 */
public final class WeblogicJspWriterTrampolineImpl extends WeblogicJspWriterTrampoline {

	@Override
	protected Object writeImpl(Object self, int c) throws IOException {
		Writer out = getVerifiedOutput(self);
		if (out == null) {
			return Action.NOP;
		}
		out.write(c);
		return ReturnAction.RETURN_VOID;
	}

	@Override
	protected Object writeImpl(Object self, char[] cbuf) throws IOException {
		Writer out = getVerifiedOutput(self);
		if (out == null) {
			return Action.NOP;
		}
		out.write(cbuf);
		return ReturnAction.RETURN_VOID;
	}

	@Override
	protected Object writeImpl(Object self, char[] cbuf, int off, int len) throws IOException {
		Writer out = getVerifiedOutput(self);
		if (out == null) {
			return Action.NOP;
		}
		out.write(cbuf, off, len);
		return ReturnAction.RETURN_VOID;
	}

	@Override
	protected Object writeImpl(Object self, String str) throws IOException {
		Writer out = getVerifiedOutput(self);
		if (out == null) {
			return Action.NOP;
		}
		out.write(str);
		return ReturnAction.RETURN_VOID;
	}

	@Override
	protected Object writeImpl(Object self, String str, int off, int len) throws IOException {
		Writer out = getVerifiedOutput(self);
		if (out == null) {
			return Action.NOP;
		}
		out.write(str, off, len);
		return ReturnAction.RETURN_VOID;
	}

	@Override
	protected Object printImpl(Object self, String s) throws IOException {
		Writer out = getVerifiedOutput(self);
		if (out == null) {
			return Action.NOP;
		}
		JspWriterAccess.get().print(out, s);
		return ReturnAction.RETURN_VOID;
	}

	@Override
	protected Object printlnImpl(Object self, String s) throws IOException {
		Writer out = getVerifiedOutput(self);
		if (out == null) {
			return Action.NOP;
		}
		JspWriterAccess.get().println(out, s);
		return ReturnAction.RETURN_VOID;
	}

	@Override
	protected Object printlnImpl(Object self) throws IOException {
		Writer out = getVerifiedOutput(self);
		if (out == null) {
			return Action.NOP;
		}
		JspWriterAccess.get().println(out);
		return ReturnAction.RETURN_VOID;
	}

	@Override
	protected Object newLineImpl(Object self) throws IOException {
		Writer out = getVerifiedOutput(self);
		if (out == null) {
			return Action.NOP;
		}
		JspWriterAccess.get().newLine(out);
		return ReturnAction.RETURN_VOID;
	}

	@Override
	protected Object flushImpl(Object self) throws IOException {
		Writer out = getVerifiedOutput(self);
		if (out == null) {
			return Action.NOP;
		}
		out.flush();
		return ReturnAction.RETURN_VOID;
	}

	@Override
	protected Object closeImpl(Object self) throws IOException {
		Writer out = getVerifiedOutput(self);
		if (out == null) {
			return Action.NOP;
		}
		out.close();
		return ReturnAction.RETURN_VOID;
	}
}
