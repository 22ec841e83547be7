package valvirel.core.jaf;

import sylara.unsafe.Inaccessible;

import valvirel.core.env.NSLRSupport;
import valvirel.core.utils.ArraysUtils;

@Inaccessible
public class TraceLogThrowable extends Throwable {

	@Override
	public StackTraceElement[] getStackTrace() {
		return getStackTraceImpl(false);
	}

	/** sanitizes frames in place without compacting the array; removed frames are left as null */
	public StackTraceElement[] getZeroCopyStackTrace() {
		return getStackTraceImpl(true);
	}

	/**
	 * Frames from "valvirel." classes are dropped and other class names are decoded. By default,
	 * surviving frames shift forward in order, and the array is trimmed only if any were dropped.
	 */
	private StackTraceElement[] getStackTraceImpl(boolean zeroCopy) {
		StackTraceElement[] ste = super.getStackTrace();
		int kept = 0;
		for(int i = 0; i < ste.length; i++) {
			StackTraceElement beforeFrame = ste[i];
			StackTraceElement afterFrame = sanitize(beforeFrame);

			if(zeroCopy) {
				if(afterFrame != beforeFrame) {
					ste[i] = afterFrame;
				}
			}
			else if(afterFrame != null) {
				ste[kept++] = afterFrame;
			}
		}

		if(!zeroCopy && kept < ste.length) {
			ste = ArraysUtils.copyOf(ste, kept);
		}

		return ste;
	}

	private static StackTraceElement sanitize(StackTraceElement frame) {
		if(frame == null) {
			return null;
		}

		String className = frame.getClassName();
		if(className.startsWith("valvirel.")) {
			return null;
		}
		String decodedName = NSLRSupport.decodeName(className);
		// Identity check: the original frame is reused unless decodeName returned a different
		// string instance.
		if(className == decodedName) {
			return frame;
		}
		return new StackTraceElement(decodedName, frame.getMethodName(), frame.getFileName(), frame.getLineNumber());
	}

}
