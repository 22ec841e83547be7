/*
 * Compiles a patch's Java snippet into a subclass of CodeImpl and returns a new instance of it,
 * doing the compilation once per guest class loader. The source is assembled from a fixed header,
 * the user's imports, a class template and the patch body. javac compiles it through a
 * JavacFileManager, and the output bytes are loaded by a fresh ARMRClassLoader. That loader is
 * cached in activeLoaders, so a later compile with the same loader only creates a new instance.
 * Compile failures are collected, logged, and have the generated class name replaced by the
 * patched class name before they reach the ArmrLogger.
 */
package valvirel.core.armr.patch;

import renlera.api.patch.ArmrPatch;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.Flag;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.env.ClassLoaderReference;
import valvirel.core.env.Environment;

@Inaccessible
public class CodeBlock {

    static final char NEW_LINE = '\n';
    
    private static final LogCategory LOG_CATEGORY = LogCategory.ARMR;
    private static final boolean SHOW_ERRORS = Flag.getBoolean("oceanic.ShowARMRErrors");
    private static final CodeBlockConsoleLogger CODE_BLOCK_CONSOLE_LOGGER = CodeBlockConsoleLogger.makeInstance();
    private static final String PACKAGE = "valvirel.handle.armr.patch";
    public static final String PACKAGE_SLASH_NAME = PACKAGE.replace('.', '/');
    /**
     * Shared by all blocks, so each block gets its own CodeImpl name; numbering starts at 1.
     */
    private static final AtomicInteger UNIQUE_ID = new AtomicInteger(1);
    private static final String PACKAGE_AND_IMPORTS_HEADER = "package " + 
                                                             PACKAGE +
                                                             ";import renlera.patch.*;import renlera.java.*;import renlera.core.*;";
    
    private final String classTemplate;
    private final String language;
    private final String[] imports;
    private final String simpleName;
    private final String patchCode;
    /**
     * Keyed by the guest loader reference and created lazily after the first successful compile.
     */
    private HashMap<ClassLoaderReference, ARMRClassLoader> activeLoaders;
    /**
     * Dotted name of the class being patched, used to rewrite error messages.
     */
    private String patchedClass; 
    
    CodeBlock(String language, String[] imports, String patchCode) {
        this.language = language;
        this.imports = imports;
        // For example, the third block created gets CodeImpl3.
        simpleName = "CodeImpl" + UNIQUE_ID.getAndIncrement(); 
        this.patchCode = patchCode;
        classTemplate = classTemplate(simpleName);
    }
    
    public static boolean isArmrPatchCanonicalSlashNamePrefix(String className) {
        // Matches slash names only, such as "valvirel/handle/armr/patch/CodeImpl12". As a prefix
        // test it covers every block's classes, including names with a '$' suffix.
        return className.startsWith(CodeBlock.PACKAGE_SLASH_NAME + "/" + "CodeImpl");
    }
    
    private static String classTemplate(String simpleName) {
    	// The Inaccessible annotation is prepended only when the application JRE is Java 5 or
    	// later and the environment is virtualized; the brace is left open and closed in
    	// generateSourceCode.
    	return ((Environment.getEnvironment().getApplicationJRE().isJava5Plus() &&
      			 Environment.getEnvironment().isVirtualized() ?
    	         "@" + Inaccessible.class.getName() + " " : "") + 
    			  "final class " + 
                  simpleName + 
                  " extends " + 
                  CodeImpl.class.getName() + 
                  " { ");
    }

    /**
     * Append the source code stripping leading and trailing new lines in order to retain the
     * line numbers of the compiled code from the perspective of the code block.
     * @param builder the builder to which the code is appended
     * @param source the source code string
     */
    static void appendWithoutNewLines(StringBuilder builder, String source) {
    	int end = source.length();
        if (end == 0) {
        	return;
        }
        int offset = 0;
    	// For example, "\n\nx=1;\n" appends just "x=1;"; the bound end > offset makes input made
    	// only of newlines append nothing.
    	while (offset < end && NEW_LINE == source.charAt(offset)) {
    		offset += 1;
    	}
    	// Skip trailing new lines
    	while (end > offset && NEW_LINE == source.charAt(end - 1)) {
    		end -= 1;
    	}
        builder.append(source, offset, end);
    }
    
    private String generateSourceCode() {
        StringBuilder builder = new StringBuilder();
        builder.append(PACKAGE_AND_IMPORTS_HEADER);
        if (imports != null) {
            for (String nextImport : imports) {
                // Each import is trimmed and completed, so " java.util.List " becomes "import
                // java.util.List; ".
                nextImport = nextImport.trim();
            	builder.append("import ").append(nextImport);
                if (! nextImport.endsWith(";")) {
                    builder.append(";");
                }
                builder.append(' ');  // for easier reading
            }
        }
        builder.append(classTemplate);
        appendWithoutNewLines(builder, patchCode);
        // The newline keeps the closing brace out of a trailing // comment on the last patch line.
        builder.append("\n}"); // close class definition
        return builder.toString();
    }

    String getLanguage() {
        return language;
    }
        
    private String getClassName() {
        return PACKAGE + "." + simpleName;
    }

    synchronized CodeImpl compile(ArmrLogger logger, ArmrPatch patch, 
                                  ClassLoaderReference loader, String function, byte[] currentClass) {
    	String compileError = null;
        JavacFileManager fileManager = null;
        try {
            // Takes the part before the first dot, with slashes turned into dots, so "a/b/C.m()V"
            // gives "a.b.C".
            patchedClass = function.substring(0, function.indexOf(".")).replace('/', '.');
            if (activeLoaders != null) {
                // A loader already used with this block gets a new instance of its defined class
                // without recompiling.
                ARMRClassLoader codeBlockLoader = activeLoaders.get(loader);
                if (codeBlockLoader != null) {
                    Class<?> codeImplClass = codeBlockLoader.findLoadedGuestClass(getClassName());
                    if (codeImplClass == null) {
                        BuiltInSelfTest.ARMR.failIfEnabled("Unexpected compilation state");
                    }
                    return CodeBlockTrampoline.runNewInstance(codeImplClass);
                }
            }
            // The file manager is closed in finally on every path once it has been created.
            fileManager = JavacFileManager.getInstance(loader, imports, function, currentClass);
            String sourceCode = generateSourceCode();
            CODE_BLOCK_CONSOLE_LOGGER.showCompilation(function, patch.getLocation(), sourceCode);
            List<JavaFileObject> files = new ArrayList<JavaFileObject>();
            files.add(new JavacFileManager.SourceCodeBuffer(getClassName(), sourceCode));
            DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();
            JavaCompiler compiler = JavacFileManager.getJavaCompiler();
            StringWriter writer = new StringWriter();
            boolean success;
            // The compiler object is shared, so compilation is serialized on it in addition to
            // this method's lock on the block.
            synchronized (compiler) {
                success = compiler.getTask(writer, fileManager, diagnostics, JavacFileManager.getJavaCompilerOptions(), null, files).call();
            }
            if (!success) {
                // The message is the compiler writer output, then one line per diagnostic, then a
                // count such as "2 errors".
                StringBuilder buffer = new StringBuilder();
                List<Diagnostic<? extends JavaFileObject>> diags = diagnostics.getDiagnostics();
                buffer.append(writer.toString());
                if (!diags.isEmpty()) {
                    buffer.append('\n');
                    for (Diagnostic<? extends JavaFileObject> message : diags) {
                        buffer.append(message).append('\n');
                    }
                    // empty line before error count
                    buffer.append('\n').append(diags.size()).append(diags.size() == 1 ? " error" : " errors");
                }
                compileError = buffer.toString();
                // compileError is set, so the finally block reports it.
                return null;
            }
            ARMRClassLoader codeBlockLoader = Environment.getEnvironment().newARMRClassLoader(loader, fileManager.getGeneratedClasses());
            // Loading the generated name makes the new loader define it from the compiled buffers.
            Class<?> codeImplClass = codeBlockLoader.loadClass(getClassName());
            CodeImpl codeImpl = CodeBlockTrampoline.runNewInstance(codeImplClass);
            if (activeLoaders == null) {
                activeLoaders = new HashMap<ClassLoaderReference, ARMRClassLoader>();
            }
            // The loader is cached only after instantiation succeeds, so a failed attempt is
            // retried on the next call.
            activeLoaders.put(loader, codeBlockLoader);
            return codeImpl;
        } catch (Throwable error) {
        	VMLog.error(LOG_CATEGORY, error);
            if (error instanceof ClassNotFoundException) {
                // A ClassNotFoundException keeps its class name via toString; other errors use
                // their message, and the class name is the fallback when the message is null or
                // empty.
                compileError = error.toString();
            } else {
                compileError = error.getMessage();
            }
            if (compileError == null || compileError.length() == 0) {
                compileError = error.getClass().getName();
            }
            return null;
        } finally {
            if (fileManager != null) {
                try {
                    fileManager.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            if (compileError != null) {
                VMLog.info(LOG_CATEGORY, "Javac error: " + compileError);
				// Users see their own class, so "valvirel.handle.armr.patch.CodeImpl3" turns into,
				// say, "a.b.C".
				String renamedCompileError = compileError.replace(getClassName(), patchedClass);
                if (SHOW_ERRORS) {
                	StringBuilder show = new StringBuilder("invalid ARMR patch for ").append(function).append(" at ").append(patch.getLocation());
                	// Keeps the error text on its own line after the heading.
                	if (! renamedCompileError.startsWith("\n")) {
                		show.append("\n");
                	}
                	show.append(renamedCompileError);
                    ConsoleLogger.severe(show.toString());
                }
                // The ArmrLogger receives the error whether or not SHOW_ERRORS is set.
                logger.logRuleLinkError(patch, renamedCompileError);
            }
        }
    }
}
