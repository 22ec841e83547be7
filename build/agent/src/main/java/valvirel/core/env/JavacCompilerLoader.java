package valvirel.core.env;

import java.lang.instrument.Instrumentation;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/**
 * Finds the Java compiler that compiles virtual patches. The agent starts it once; the host JDK's
 * own compiler (ToolProvider.getSystemJavaCompiler) is used, and none is found on a plain JRE.
 */
public final class JavacCompilerLoader {

	private static JavaCompiler compiler;
	private static boolean loaded;

	private JavacCompilerLoader() {
	}

	public static synchronized JavaCompiler loadJavaCompiler(Instrumentation api) {
		if (!loaded) {
			loaded = true;
			try {
				compiler = ToolProvider.getSystemJavaCompiler();
			} catch (Throwable t) {
				// no compiler on this host: patches that need compiling are not applied
				compiler = null;
			}
		}
		return compiler;
	}

	public static synchronized JavaCompiler getJavaCompiler() {
		return loadJavaCompiler(null);
	}

	/**
	 * The only compiler loaded is the host's system compiler.
	 */
	public static boolean isUsingSystemCompiler() {
		return true;
	}

	/**
	 * Source and target level passed to a compiler that is not the system one.
	 */
	public static String getSourceAndTargetVersion() {
		return "1.8";
	}
}
