/*
 * ASM ClassVisitor that routes each class-file event to the Recompiler's class consumers before
 * the class writer held in cv sees it. For most events the consumers are asked in order, and the
 * first one that takes the event stops the search and marks the class modified; otherwise the
 * event goes to the writer. Unconsumed fields and methods are wrapped by one shared
 * ReentrantFieldVisitor and ReentrantMethodVisitor. recompile() drives the reader over this
 * visitor and returns the writer's bytes only when the class was marked modified.
 */
package valvirel.core.recompiler;

import sylara.unsafe.Inaccessible;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Attribute;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassTooLargeException;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodTooLargeException;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.DebugOptions;
import valvirel.core.config.Flag;
import valvirel.core.dynatrace.DynatraceBackendWrapper;
import valvirel.core.env.Environment;
import valvirel.core.env.NSLRSupport;

@Inaccessible
public final class ReentrantClassVisitor extends ClassVisitor implements Opcodes {

	private static final boolean IS_DEBUG = DebugOptions.isDebug();
	/**
	 * When set, every class is marked modified in the constructor and is therefore always
	 * rewritten.
	 */
	private static final boolean compileAllClasses;
	static {
		final String flag = "oceanic.CompileAllClasses";
		compileAllClasses = Flag.getBoolean(flag);
	}

	public static final int ASM_VERSION = ASM7;
	public static final int EMPTY_FLAGS = 0x0;

	private final Recompiler recompiler;
	private final ReentrantFieldVisitor fieldConsumers;
	private final ReentrantMethodVisitor methodConsumers;
	private final ReentrantClass reentrantClass;
	/**
	 * Slots are overwritten with the consumer returned from visitClass, and a null slot is skipped
	 * in every later event.
	 */
	private final ClassConsumer[] classConsumers;
	private final ClassReaderVerifier classReader;

	private boolean markedAsModified;
	/**
	 * Linked list with the newest entry first; it is passed to the class loader when the class is
	 * defined.
	 */
	private MemberInfo memberInfo;

	ReentrantClassVisitor(
			Recompiler recompiler,
			ReentrantClass rc, String name,
			byte[] data, int off, int len)
	{
		super(ASM_VERSION);
		this.recompiler = recompiler;

		reentrantClass = rc;

		try {
			// Failures while building the reader or the writer are reported through
			// classFileErrorDuringLoading, together with the raw bytes.
			classReader = new ClassReaderVerifier(this, name, data, off, len);
			// cv is the writer, so every super.visitX call below forwards the event to it.
			cv = recompiler.makeClassWriter(this);
		}
		catch (Exception failed) {
			if (IS_DEBUG || BuiltInSelfTest.RECOMPILER.isEnabled()) {
				ConsoleLogger.warning("error loading classfile '" + name + "'");
				failed.printStackTrace();
			}

			Exception decodedFailure = (Exception) NSLRSupport.decode(failed);
			throw ClassReaderVerifier.classFileErrorDuringLoading(name, decodedFailure, null, data, off, len);
		}

		classConsumers = recompiler.getClassConsumers();
		fieldConsumers = new ReentrantFieldVisitor(this);
		methodConsumers = new ReentrantMethodVisitor(this);

		if (compileAllClasses) {
			markModified();
		}
	}

	public ClassFileInfo getClassFileInfo() {
		return reentrantClass.getClassFileInfo();
	}

	public void markModified() {
		markedAsModified = true;
	}

	boolean isCodeModified() {
		return markedAsModified;
	}

	public ClassReaderVerifier getClassReader() {
		return classReader;
	}

	ClassWriterVisitor getClassWriter() {
		return (ClassWriterVisitor) cv;
	}

	public ReentrantClass getReentrantClass() {
		return reentrantClass;
	}

	boolean isAlreadyLoaded() {
		return reentrantClass.isAlreadyLoaded();
	}

	public Recompiler getRecompiler() {
		return recompiler;
	}

	public int getModifiers() {
		return classReader.getAccess();
	}

	public String getClassName() {
		return classReader.getClassName();
	}

	public String getSuperclass() {
		return classReader.getSuperName();
	}

	public String[] getInterfaces() {
		return classReader.getInterfaces();
	}

	public void addMemberInfo(String name, String desc) {
		// Prepends: the new entry links to the previous head.
		memberInfo = new MemberInfo(name, desc).setNextMember(memberInfo);
	}
	
	MemberInfo getMemberInfo() {
		return memberInfo;
	}

	byte[] recompile() throws RecompilerInterrupt {
		try {
			// EXPAND_FRAMES makes ASM pass stack map frames in expanded form to the method
			// visitors.
			classReader.accept(this, ClassReader.EXPAND_FRAMES);

			// Null tells ReentrantClass to keep its existing bytes.
			if (!isCodeModified()) {
				return null;
			}

			return getClassWriter().toByteArray();
		}
		catch (RecompilerInterrupt ri) {
			throw ri;
		}
		catch (Throwable e) {
			Throwable error = e;

			if (IS_DEBUG ||
			BuiltInSelfTest.RECOMPILER.isEnabled() ||
			Boolean.getBoolean("org.objectweb.asm.TraceErrors")) {
				ConsoleLogger.warning("error recompiling classfile '" + getClassName() + "'");
				error.printStackTrace();
			}

			// with dynatrace active, access errors are passed on unchanged
			final DynatraceBackendWrapper dynatraceBackendWrapper = Environment.getEnvironment().getDynatraceBackendWrapper();
			// With Dynatrace supported, an IllegalAccessError passes through unchanged.
			if (dynatraceBackendWrapper.isSupported() &&
			error instanceof IllegalAccessError) {
				throw (IllegalAccessError) error;
			}
			else {
				// report too large code as unsupported, keeping the original stack trace
				if (error instanceof MethodTooLargeException ||
				error instanceof ClassTooLargeException) {
					StackTraceElement[] ste = error.getStackTrace();

					error = new UnsupportedOperationException(error.getMessage());
					error.setStackTrace(ste);
				}

				Throwable decodedError = NSLRSupport.decode(error);
				throw classReader.classFileErrorDuringRecompiling(decodedError);
			}
		}
	}

	private boolean visitClassConsumers() {
		boolean visitClassConsumers = false;

		for (int i = 0; i < classConsumers.length; i++) {
			ClassConsumer cc = classConsumers[i];
			if (cc != null) {
				// For example, with slots [a, b] where b.visitClass returns null, the array
				// becomes [a', null] and b takes no part in the rest of this class.
				classConsumers[i] = cc = cc.visitClass(this);

				if (cc != null) {
					visitClassConsumers = true;
				}
			}
		}

		return visitClassConsumers;
	}

	private void visitMemberConsumers() {
		fieldConsumers.visitClass();
		methodConsumers.visitClass();
	}
	
	/**
	 * Called at the start of visitEnd, so consumers finish before any of them may consume the end
	 * event.
	 */
	private void visitClassEnd() {
		for (int i = 0; i < classConsumers.length; i++) {
			if (classConsumers[i] != null) {
				classConsumers[i].visitClassEnd();
			}
		}

		fieldConsumers.visitClassEnd();
		methodConsumers.visitClassEnd();
	}

	@Override
	public void visit(int version, int access, String name,
	String signature, String superName, String[] interfaces) {
		// The consume loop is skipped when no consumer remains; a consumer that takes the header
		// keeps the writer from seeing it.
		final boolean visitClassConsumers = visitClassConsumers();

		boolean consumed = false;
		if (visitClassConsumers) {
			for (int i = 0;
			i < classConsumers.length && !consumed;
			i++) {
				ClassConsumer cc = classConsumers[i];
				if (cc != null) {
					consumed = cc.consume(version, access, name, signature, superName, interfaces);
				}
			}
		}
		
		if (!consumed) {
			super.visit(version, access, name, signature, superName, interfaces);
		}
		else {
			markModified();
		}

		// Member consumers are started after the header whether or not it was consumed.
		visitMemberConsumers();
	}

	@Override
	public AnnotationVisitor visitAnnotation(
	String desc, boolean visible) {
		// A null descriptor returns no visitor and forwards nothing.
		if (desc == null) {
			return null;
		}

		AnnotationVisitor av = null;
		for (int i = 0;
		i < classConsumers.length && av == null;
		i++) {
			if (classConsumers[i] != null) {
				av = classConsumers[i].consumeAnnotation(desc, visible);
			}
		}

		if (av == null) {
			av = super.visitAnnotation(desc, visible);
		} else {
			markModified();
		}

		return av;
	}

	@Override
	public void visitAttribute(Attribute attr) {
		boolean consumed = false;
		for (int i = 0;
		i < classConsumers.length && !consumed;
		i++) {
			if (classConsumers[i] != null) {
				consumed = classConsumers[i].consumeAttribute(attr);
			}
		}

		if (!consumed) {
			super.visitAttribute(attr);
		} else {
			markModified();
		}
	}

	@Override
	public FieldVisitor visitField(int access, String name,
	String desc, String signature, Object value) {
		FieldVisitor fv = null;
		for (int i = 0;
		i < classConsumers.length && fv == null;
		i++) {
			if (classConsumers[i] != null) {
				fv = classConsumers[i].consumeField(access, name, desc, signature, value);
			}
		}

		// An unconsumed field hands the writer's FieldVisitor to the shared fieldConsumers, which
		// is returned. The same instance serves every field, relying on the reader finishing one
		// field before visiting the next.
		if (fv == null) {
			fieldConsumers.
					visitField(
							super.visitField(access, name, desc, signature, value),
							access, name, desc, signature, value
					);

			fv = fieldConsumers;

		} else {
			markModified();
		}

		return fv;
	}

	@Override
	public void visitInnerClass(
	String name, String outerName, String innerName, int access) {
		boolean consumed = false;
		for (int i = 0;
		i < classConsumers.length && !consumed;
		i++) {
			if (classConsumers[i] != null) {
				consumed = classConsumers[i].consumeInnerClass(name, outerName, innerName, access);
			}
		}

		if (!consumed) {
			super.visitInnerClass(name, outerName, innerName, access);
		}
		else {
			markModified();
		}
	}

	@Override
	public MethodVisitor visitMethod(int access, String name,
	String desc, String signature, String[] exceptions) {
		MethodVisitor mv = null;
		for (int i = 0;
		i < classConsumers.length && mv == null;
		i++) {
			if (classConsumers[i] != null) {
				mv = classConsumers[i].consumeMethod(access, name, desc, signature, exceptions);
			}
		}

		if (mv == null) {
			// Same scheme as fields: the writer's MethodVisitor is handed to the single shared
			// methodConsumers, which is returned.
			methodConsumers.visitMethod(
					super.visitMethod(access, name, desc, signature, exceptions),
					access, name, desc, signature, exceptions
			);
			mv = methodConsumers;

		} else {
			markModified();
		}

		return mv;
	}

	@Override
	public void visitOuterClass(
	String owner, String name, String desc) {
		boolean consumed = false;
		for (int i = 0;
		i < classConsumers.length && !consumed;
		i++) {
			if (classConsumers[i] != null) {
				consumed = classConsumers[i].consumeOuterClass(owner, name, desc);
			}
		}

		if (!consumed) {
			super.visitOuterClass(owner, name, desc);
		}
		else {
			markModified();
		}
	}

	@Override
	public void visitSource(String source, String debug) {
		boolean consumed = false;
		for (int i = 0;
		i < classConsumers.length && !consumed;
		i++) {
			if (classConsumers[i] != null) {
				consumed = classConsumers[i].consumeSource(source, debug);
			}
		}

		if (!consumed) {
			super.visitSource(source, debug);
		}
		else {
			markModified();
		}
	}

	@Override
	public void visitEnd() {
		visitClassEnd();
		
		boolean consumed = false;
		for (int i = 0;
		i < classConsumers.length && !consumed;
		i++) {
			if (classConsumers[i] != null) {
				consumed = classConsumers[i].consumeEnd();
			}
		}

		// A consumer that takes the end event keeps visitEnd from reaching the writer.
		if (!consumed) {
			super.visitEnd();
		}
		else {
			markModified();
		}
	}
}
