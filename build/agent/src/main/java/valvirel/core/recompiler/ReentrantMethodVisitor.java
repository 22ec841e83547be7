/*
 * Sits between an ASM class reader and a MethodInjector and routes every method event to a chain
 * of MethodConsumer plug-ins or, when none claims it, on to the injector. For each method,
 * visitMethod resets the per-method state and lets the first consumer that accepts the method own
 * all of its events. Otherwise each event is offered to the consumers in array order until one
 * takes it. Each bytecode instruction is first checked against the class reader, which advances a
 * running byte offset. Type names seen in descriptors and operands are checked against a list of
 * package prefixes. Any consumed event marks the class as modified.
 */
package valvirel.core.recompiler;

import sylara.unsafe.Inaccessible;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Attribute;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.TypePath;

import valvirel.core.agent.AgentEnvironment;
import valvirel.core.config.DebugOptions;
import valvirel.core.config.VMLog;
import valvirel.core.env.Environment;
import valvirel.core.env.TraceExceptions;

@Inaccessible
final class ReentrantMethodVisitor extends MethodVisitor implements Opcodes, AdditionalOpcodes
	{
	/**
	 * Package prefixes, in internal-name form, that the checked class may not reference; in host
	 * unit-test mode the array is empty, so verifyTypeAccess never finds a match.
	 */
	private static String[] ILLEGAL_ACCESS_TYPES;
	/**
	 * Characters that may come right before the 'L' of an object type in a descriptor: the start
	 * or end of a parameter list, an array dimension, or the end of a previous object type.
	 */
	private static final String TYPE_DELIMITERS;

	static
		{
		if ( DebugOptions.isHostUnitTestsRunAndExitMode() )
			ILLEGAL_ACCESS_TYPES = new String[0];
		else
			ILLEGAL_ACCESS_TYPES = new String[]{"valvirel/", "obnonex/", "sylara/"};

		TYPE_DELIMITERS = "()[;";
		}

	/**
	 * Owning class visitor, used for the class name, the already-loaded flag and markModified.
	 */
	private final ReentrantClassVisitor reentrantClassVisitor;
	private final boolean isObnonexClass;
	/**
	 * Active consumers, in priority order; visitClass may replace or null out slots, and null
	 * slots are skipped everywhere.
	 */
	private final MethodConsumer[] consumers;
	/**
	 * Consumer that accepted the whole current method; when set it alone receives every event of
	 * that method.
	 */
	private MethodConsumer methodConsumer;
	/**
	 * Consumer that accepted only the Code of the current method in visitCode; it gets instruction
	 * events only when methodConsumer is null.
	 */
	private MethodConsumer codeConsumer;
	private ClassReaderVerifier classReader;
	/**
	 * Index of the current method in visit order, starting at -1 so the first visitMethod makes it
	 * 0; it selects per-method data in the class reader.
	 */
	private int methodIndex = -1;
	/**
	 * Byte offset of the current instruction, or Integer.MIN_VALUE before the first instruction of
	 * a method.
	 */
	private int currentOpcodeOffset;
	private int currentOpcodeLength;

	// -------------------------------------------------------------------------------------------

	ReentrantMethodVisitor(final ReentrantClassVisitor rcv)
		{
		// The injector is stored as the delegate mv, so every unconsumed event reaches it through
		// super and getInjector can simply cast mv.
		super(Opcodes.ASM7, new MethodInjector(rcv));

		this.reentrantClassVisitor = rcv;
		this.consumers = rcv.getRecompiler().getMethodConsumers();
		this.isObnonexClass = rcv.getReentrantClass().isObnonexClass();
		this.classReader = rcv.getClassReader();
		}

	private MethodInjector getInjector()
		{
		// Relies on mv never being replaced after construction.
		return (MethodInjector) mv;
		}

	ClassReaderVerifier getClassReader()
		{
		return this.classReader;
		}

	void visitClass()
		{
		// Gives each consumer a chance to join this class: the result of visitClass replaces the
		// slot, so a consumer returning null is left out for the rest of the class, and each one
		// kept is told which visitor drives it.
		for ( int i = 0; i < consumers.length; ++i )
			{
			MethodConsumer mc = consumers[i];
			if ( mc != null )
				{
				consumers[i] = mc = mc.visitClass( reentrantClassVisitor );
				if ( mc != null )
					mc.setReentrantMethodVisitor( this );
				}
			}
		}

	/**
	 * Clears the consumers chosen for the previous method and moves to the next method index, so
	 * it must run exactly once per method and in class-file order.
	 */
	private void resetForNextMethod( MethodVisitor visitor, int access, String name, String desc )
		{
		this.methodConsumer = null;
		this.codeConsumer = null;
		this.methodIndex++;
		this.currentOpcodeOffset = Integer.MIN_VALUE;
		this.currentOpcodeLength = Integer.MIN_VALUE;

		// Injector cannot compute the max stack or max locals so it uses values from the original class
		int maxStack, maxLocals;
		// Operator precedence makes this (not abstract and not native) or <clinit>, so a static
		// initializer always takes its limits from the class reader.
		if ( ( access & Opcodes.ACC_ABSTRACT ) == 0 && ( access & Opcodes.ACC_NATIVE ) == 0 || name.equals( "<clinit>" ) )
			{
			maxStack = this.classReader.getMaxStack( this.methodIndex );
			maxLocals = this.classReader.getMaxLocals( this.methodIndex );
			}
		else // for abstract or native methods max stack is zero and max locals is the parameter size
			{
			maxStack = 0;
			// ASM packs the argument size, which counts a receiver slot, into the upper bits and
			// the return size into the low two bits; for "(IJ)V" that is (1+1+2)<<2 | 0 = 16, and
			// 16>>2 gives 4 locals.
			maxLocals = Type.getArgumentsAndReturnSizes( desc ) >> 2;
			}

		// Opens the method on the injector before any consumer is asked, so consumers see the
		// injector already set up for this method.
		getInjector().visitMethod( visitor, access, name, desc, maxStack, maxLocals );
		}

	void visitMethod( MethodVisitor visitor, int access, String name, String desc, String signature, String[] exceptions )
		{
		// Checked before the reset, so an IllegalAccessError leaves the previous method's state in
		// place.
		verifyTypeAccess( desc );
		resetForNextMethod( visitor, access, name, desc );

		boolean consumed = false;
		// Stops at the first consumer that accepts; consumers after it get neither setInjector nor
		// consumeMethod for this method.
		for ( int i = 0; i < consumers.length && !consumed; i++ )
			{
			MethodConsumer mc = consumers[i];
			if ( mc != null )
				{
				mc.setInjector( getInjector() );
				consumed = mc.consumeMethod( access, name, desc, signature, exceptions );
				if ( consumed )
					this.methodConsumer = mc;
				}
			}

		if ( consumed )
			this.reentrantClassVisitor.markModified();
		}

	void visitClassEnd()
		{
		// Every remaining consumer is told the class is done before the injector, so consumers can
		// still emit output through it.
		for ( int i = 0; i < consumers.length; i++ )
			{
			MethodConsumer mc = consumers[i];
			if ( mc != null )
				mc.visitClassEnd();
			}

		getInjector().visitClassEnd();
		}

	private MethodConsumer getMethodOrCodeConsumer()
		{
		// A method-level consumer takes priority over one that claimed only the code.
		return this.methodConsumer != null ? this.methodConsumer : this.codeConsumer;
		}

	/**
	 * Assumes instructions are visited in bytecode order: the first gets offset 0 and each later
	 * one adds the previous length. A 1-byte instruction at 0 followed by a 3-byte one puts the
	 * third at offset 4.
	 */
	private void verifyOpcode()
		{
		if ( this.currentOpcodeOffset == Integer.MIN_VALUE )
			this.currentOpcodeOffset = 0;
		else
			this.currentOpcodeOffset += this.currentOpcodeLength;

		// The class reader returns the length of the instruction it verified at this offset, which
		// sets where the next one starts.
		this.currentOpcodeLength = this.classReader.verifyOpcode( this.methodIndex, this.currentOpcodeOffset );
		getInjector().nextInstruction( this.methodIndex, this.currentOpcodeOffset, this.currentOpcodeLength );
		}

	public int getCurrentMethod()
		{
		return this.methodIndex;
		}

	int getCurrentInstruction()
		{
		// Reports 0 until the first instruction of the method has been verified.
		if ( this.currentOpcodeOffset != Integer.MIN_VALUE )
			return this.currentOpcodeOffset;
		return 0;
		}

	private void verifyTypeAccess( String type )
		{
		// Checks are skipped while exception tracing is on, for classes already loaded, and for
		// classes flagged by isObnonexClass or named under sun/reflect/.
		if ( TraceExceptions.ENABLED )
			return;
		// Any other state skips the check, so the same descriptor may pass for one class and fail
		// for another.
		if ( this.reentrantClassVisitor.isAlreadyLoaded() )
			return;

		if ( isObnonexClass || this.reentrantClassVisitor.getClassName().startsWith( "sun/reflect/" ) )
			return;

		// type is either a single one, surrounded by L;
		// or a compound one in the case of method descriptors, with L; separators
		// but there are cases where no separator precedes the type
		// like so: "([B[I)Lsun/jvm/hotspot/code/CodeBlob;"

		for ( String illegalType : ILLEGAL_ACCESS_TYPES )
			{
			// Every occurrence of each prefix is checked, since an earlier one may be a harmless
			// substring; when throwIllegalAccess returns without throwing, the scan goes on.
			for ( int index = type.indexOf( illegalType ); index >= 0; index = type.indexOf( illegalType, index + 1 ) )
				if ( isIllegalType( type, illegalType, index ) )
					throwIllegalAccess( type );
			}
		}

	/**
	 * Decides whether the prefix found at illegalIndex begins a real type name rather than the
	 * middle of a longer one. Traces: "valvirel/A" at 0 and "Lvalvirel/A;" at 1 match at once;
	 * "(Lvalvirel/A;)V" at 2 matches because '(' precedes the 'L'.
	 */
	private boolean isIllegalType( String type, String illegalType, int illegalIndex )
		{
		if ( illegalIndex == 0 )
			return true;

		// A prefix not preceded by 'L' is inside some other name, e.g. "com/valvirel/".
		if ( type.charAt( illegalIndex - 1 ) != 'L' )
			return false;

		if ( illegalIndex == 1 )
			return true;

		// in case of a single type, this will properly check for ";"
		if ( TYPE_DELIMITERS.indexOf( type.charAt( illegalIndex - 2 ) ) >= 0 )
			return true;

		// checking for case of no L; separator inserted with arrays
		// otherwise false positive happens when for instance we have
		// ([[Ljava/lang/Object;[[I)I

		Type[] argTypes = Type.getArgumentTypes( type );
		for ( Type t : argTypes )
			{
			int sort = t.getSort();
			if ( ( sort == Type.OBJECT || sort == Type.ARRAY ) && t.getInternalName().contains( illegalType ) )
				return true;
			}
		return false;
		}

	private void throwIllegalAccess( String type )
		{
		// Under an agent environment violations are silently tolerated; everywhere else the first
		// match aborts the visit.
		if ( Environment.getEnvironment() instanceof AgentEnvironment )
			return;

		throw new IllegalAccessError( "tried to access " + type + " from class " + this.reentrantClassVisitor.getClassName() );
		}

	// --------------------------------------------------------------------------------------------

	@Override
	public AnnotationVisitor visitAnnotationDefault()
		{
		// The same dispatch as visitAnnotation, with no type check because there is no descriptor.
		AnnotationVisitor visitor = null;
		// With no method owner, the first consumer that returns a non-null visitor handles this
		// method's default value.
		if ( this.methodConsumer == null )
			{
			for ( int i = 0; i < this.consumers.length && visitor == null; i++ )
				{
				MethodConsumer mc = this.consumers[i];
				if ( mc != null )
					visitor = mc.consumeAnnotationDefault();
				}
			}
		else
			{
			visitor = this.methodConsumer.consumeAnnotationDefault();
			}

		// A null visitor from every consumer means the event goes unchanged to the injector.
		if ( visitor == null )
			visitor = super.visitAnnotationDefault();
		else
			this.reentrantClassVisitor.markModified();

		return visitor;
		}

	@Override
	public AnnotationVisitor visitAnnotation( String desc, boolean visible )
		{
		verifyTypeAccess( desc );

		AnnotationVisitor visitor = null;
		if ( this.methodConsumer == null )
			{
			for ( int i = 0; i < this.consumers.length && visitor == null; i++ )
				{
				MethodConsumer mc = this.consumers[i];
				if ( mc != null )
					visitor = mc.consumeAnnotation( desc, visible );
				}
			}
		else
			{
			visitor = this.methodConsumer.consumeAnnotation( desc, visible );
			}

		if ( visitor == null )
			visitor = super.visitAnnotation( desc, visible );
		else
			this.reentrantClassVisitor.markModified();

		return visitor;
		}

	@Override
	public AnnotationVisitor visitTypeAnnotation( int typeRef, TypePath typePath, String desc, boolean visible )
		{
		// A type annotation without a descriptor is dropped: neither the consumers nor the
		// injector see it, and the caller gets null.
		if ( desc == null )
			return null;

		verifyTypeAccess( desc );

		AnnotationVisitor visitor = null;
		if ( this.methodConsumer == null )
			{
			for ( int i = 0; i < this.consumers.length && visitor == null; i++ )
				{
				MethodConsumer mc = this.consumers[i];
				if ( mc != null )
					visitor = mc.consumeTypeAnnotation( typeRef, typePath, desc, visible );
				}
			}
		else
			{
			visitor = this.methodConsumer.consumeTypeAnnotation( typeRef, typePath, desc, visible );
			}

		if ( visitor == null )
			visitor = super.visitTypeAnnotation( typeRef, typePath, desc, visible );
		else
			this.reentrantClassVisitor.markModified();

		return visitor;
		}

	@Override
	public AnnotationVisitor visitParameterAnnotation( int parameter, String desc, boolean visible )
		{
		verifyTypeAccess( desc );

		AnnotationVisitor visitor = null;
		if ( this.methodConsumer == null )
			{
			for ( int i = 0; i < this.consumers.length && visitor == null; i++ )
				{
				MethodConsumer mc = this.consumers[i];
				if ( mc != null )
					visitor = mc.consumeParameterAnnotation( parameter, desc, visible );
				}
			}
		else
			{
			visitor = this.methodConsumer.consumeParameterAnnotation( parameter, desc, visible );
			}

		if ( visitor == null )
			visitor = super.visitParameterAnnotation( parameter, desc, visible );
		else
			this.reentrantClassVisitor.markModified();

		return visitor;
		}

	@Override
	public void visitAttribute( Attribute attr )
		{
		// Attributes follow the same first-taker rule as other events; one left unconsumed is
		// forwarded to the injector as is.
		boolean consumed = false;
		if ( this.methodConsumer == null )
			{
			for ( int i = 0; i < this.consumers.length && !consumed; i++ )
				{
				MethodConsumer mc = this.consumers[i];
				if ( mc != null )
					consumed = mc.consumeAttribute( attr );
				}
			}
		else
			{
			consumed = this.methodConsumer.consumeAttribute( attr );
			}

		if ( !consumed )
			super.visitAttribute( attr );
		else
			this.reentrantClassVisitor.markModified();
		}

	@Override
	public void visitCode()
		{
		// Starts code verification for the current method in the class reader; visitEnd closes it.
		this.classReader.startVerifyCode();

		boolean consumed = false;
		// Only here can a consumer claim just the code, and it then receives the instruction
		// events that follow through getMethodOrCodeConsumer.
		if ( this.methodConsumer == null )
			{
			for ( int i = 0; i < this.consumers.length && !consumed; i++ )
				{
				MethodConsumer mc = this.consumers[i];
				if ( mc != null )
					{
					consumed = mc.consumeCode();
					if ( consumed )
						this.codeConsumer = mc;
					}
				}
			}
		else
			{
			// The method owner is asked but not recorded as codeConsumer; it already receives
			// instruction events.
			consumed = this.methodConsumer.consumeCode();
			}

		if ( !consumed )
			super.visitCode();
		else
			this.reentrantClassVisitor.markModified();
		}

	@Override
	public void visitFrame( int type, int nLocal, Object[] local, int nStack, Object[] stack )
		{
		// Frames take part in dispatch but not in offset tracking, since they are not
		// instructions.
		boolean consumed = false;

		MethodConsumer consumer = getMethodOrCodeConsumer();
		if ( consumer == null )
			{
			for ( int i = 0; i < this.consumers.length && !consumed; i++ )
				{
				MethodConsumer mc = this.consumers[i];
				if ( mc != null )
					consumed = mc.consumeFrame( type, nLocal, local, nStack, stack );
				}
			}
		else
			{
			consumed = consumer.consumeFrame( type, nLocal, local, nStack, stack );
			}

		if ( !consumed )
			super.visitFrame( type, nLocal, local, nStack, stack );
		else
			this.reentrantClassVisitor.markModified();
		}

	@Override
	public void visitInsn( int opcode )
		{
		// Verification runs before any consumer sees the instruction, so a replaced instruction
		// still advances the offset by the original length.
		verifyOpcode();

		boolean consumed = false;

		MethodConsumer consumer = getMethodOrCodeConsumer();
		if ( consumer == null )
			{
			for ( int i = 0; i < this.consumers.length && !consumed; i++ )
				{
				MethodConsumer mc = this.consumers[i];
				if ( mc != null )
					consumed = mc.consumeInsn( opcode );
				}
			}
		else
			{
			consumed = consumer.consumeInsn( opcode );
			}

		if ( !consumed )
			super.visitInsn( opcode );
		else
			this.reentrantClassVisitor.markModified();
		}

	@Override
	public void visitIntInsn( int opcode, int operand )
		{
		verifyOpcode();

		boolean consumed = false;

		MethodConsumer consumer = getMethodOrCodeConsumer();
		if ( consumer == null )
			{
			for ( int i = 0; i < this.consumers.length && !consumed; i++ )
				{
				MethodConsumer mc = this.consumers[i];
				if ( mc != null )
					consumed = mc.consumeIntInsn( opcode, operand );
				}
			}
		else
			{
			consumed = consumer.consumeIntInsn( opcode, operand );
			}

		if ( !consumed )
			super.visitIntInsn( opcode, operand );
		else
			this.reentrantClassVisitor.markModified();
		}

	@Override
	public void visitVarInsn( int opcode, int var )
		{
		verifyOpcode();

		boolean consumed = false;

		MethodConsumer consumer = getMethodOrCodeConsumer();
		if ( consumer == null )
			{
			for ( int i = 0; i < this.consumers.length && !consumed; i++ )
				{
				MethodConsumer mc = this.consumers[i];
				if ( mc != null )
					consumed = mc.consumeVarInsn( opcode, var );
				}
			}
		else
			{
			consumed = consumer.consumeVarInsn( opcode, var );
			}

		if ( !consumed )
			super.visitVarInsn( opcode, var );
		else
			this.reentrantClassVisitor.markModified();
		}

	@Override
	public void visitTypeInsn( int opcode, String type )
		{
		verifyOpcode();
		// For NEW, ANEWARRAY, CHECKCAST and INSTANCEOF the operand is an internal name or an array
		// descriptor, and both forms are handled by isIllegalType.
		verifyTypeAccess( type );

		boolean consumed = false;

		MethodConsumer consumer = getMethodOrCodeConsumer();
		if ( consumer == null )
			{
			for ( int i = 0; i < this.consumers.length && !consumed; i++ )
				{
				MethodConsumer mc = this.consumers[i];
				if ( mc != null )
					consumed = mc.consumeTypeInsn( opcode, type );
				}
			}
		else
			{
			consumed = consumer.consumeTypeInsn( opcode, type );
			}

		if ( !consumed )
			super.visitTypeInsn( opcode, type );
		else
			this.reentrantClassVisitor.markModified();
		}

	@Override
	public void visitFieldInsn( int opcode, String owner, String name, String desc )
		{
		verifyOpcode();
		// Both the field's owning class and its type are checked.
		verifyTypeAccess( owner );
		verifyTypeAccess( desc );

		boolean consumed = false;

		MethodConsumer consumer = getMethodOrCodeConsumer();
		if ( consumer == null )
			{
			for ( int i = 0; i < this.consumers.length && !consumed; i++ )
				{
				MethodConsumer mc = this.consumers[i];
				if ( mc != null )
					consumed = mc.consumeFieldInsn( opcode, owner, name, desc );
				}
			}
		else
			{
			consumed = consumer.consumeFieldInsn( opcode, owner, name, desc );
			}

		if ( !consumed )
			super.visitFieldInsn( opcode, owner, name, desc );
		else
			this.reentrantClassVisitor.markModified();
		}

	@Override
	@Deprecated
	public final void visitMethodInsn( int opcode, String owner, String name, String desc )
		{
		// Exists only to catch callers of the old four-argument form; the five-argument overload
		// below is the one actually used.
		VMLog.__assert( false, "ASM4 version of visitMethodInsn is being called by ASM5+ API" );
		throw RecompilerError.invalidState();
		}

	@Override
	public void visitMethodInsn( int opcode, String owner, String name, String desc, boolean itf )
		{
		verifyOpcode();
		verifyTypeAccess( owner );
		verifyTypeAccess( desc );
		// Passes the offset computed just above, so verifyOpcode must run first.
		this.classReader.verifyMethodInsn( opcode, desc, itf, this.methodIndex, this.currentOpcodeOffset );

		boolean consumed = false;

		MethodConsumer consumer = getMethodOrCodeConsumer();
		if ( consumer == null )
			{
			for ( int i = 0; i < this.consumers.length && !consumed; i++ )
				{
				MethodConsumer mc = this.consumers[i];
				if ( mc != null )
					consumed = mc.consumeMethodInsn( opcode, owner, name, desc, itf );
				}
			}
		else
			{
			consumed = consumer.consumeMethodInsn( opcode, owner, name, desc, itf );
			}

		if ( !consumed )
			super.visitMethodInsn( opcode, owner, name, desc, itf );
		else
			this.reentrantClassVisitor.markModified();
		}

	@Override
	public void visitInvokeDynamicInsn( String name, String desc, Handle bsm, Object... bsmArgs )
		{
		verifyOpcode();
		// Only the call-site descriptor is checked; bootstrap handle and arguments are passed on
		// unchecked.
		verifyTypeAccess( desc );

		boolean consumed = false;

		MethodConsumer consumer = getMethodOrCodeConsumer();
		if ( consumer == null )
			{
			for ( int i = 0; i < this.consumers.length && !consumed; i++ )
				{
				MethodConsumer mc = this.consumers[i];
				if ( mc != null )
					consumed = mc.consumeInvokeDynamicInsn( name, desc, bsm, bsmArgs );
				}
			}
		else
			{
			consumed = consumer.consumeInvokeDynamicInsn( name, desc, bsm, bsmArgs );
			}

		if ( !consumed )
			super.visitInvokeDynamicInsn( name, desc, bsm, bsmArgs );
		else
			this.reentrantClassVisitor.markModified();
		}

	private void verifyJumpInsn( int opcode, Label label )
		{
		// The jump is checked against its target label before the offset advances, unlike most
		// other instructions.
		this.classReader.verifyJumpInsn( opcode, label );
		verifyOpcode();
		}

	@Override
	public void visitJumpInsn( int opcode, Label label )
		{
		verifyJumpInsn( opcode, label );

		boolean consumed = false;

		MethodConsumer consumer = getMethodOrCodeConsumer();
		if ( consumer == null )
			{
			for ( int i = 0; i < this.consumers.length && !consumed; i++ )
				{
				MethodConsumer mc = this.consumers[i];
				if ( mc != null )
					consumed = mc.consumeJumpInsn( opcode, label );
				}
			}
		else
			{
			consumed = consumer.consumeJumpInsn( opcode, label );
			}

		if ( !consumed )
			super.visitJumpInsn( opcode, label );
		else
			this.reentrantClassVisitor.markModified();
		}

	@Override
	public void visitLabel( Label label )
		{
		// Labels mark positions rather than instructions, so they do not advance the offset.
		boolean consumed = false;

		MethodConsumer consumer = getMethodOrCodeConsumer();
		if ( consumer == null )
			{
			for ( int i = 0; i < this.consumers.length && !consumed; i++ )
				{
				MethodConsumer mc = this.consumers[i];
				if ( mc != null )
					consumed = mc.consumeLabel( label );
				}
			}
		else
			{
			consumed = consumer.consumeLabel( label );
			}

		if ( !consumed )
			super.visitLabel( label );
		else
			this.reentrantClassVisitor.markModified();
		}

	@Override
	public void visitLdcInsn( Object cst )
		{
		verifyOpcode();

		// Only class constants are checked; numbers, strings and other constants go straight to
		// dispatch.
		if ( cst instanceof Type )
			verifyTypeAccess( ( (Type) cst ).getInternalName() );

		boolean consumed = false;

		MethodConsumer consumer = getMethodOrCodeConsumer();
		if ( consumer == null )
			{
			for ( int i = 0; i < this.consumers.length && !consumed; i++ )
				{
				MethodConsumer mc = this.consumers[i];
				if ( mc != null )
					consumed = mc.consumeLdcInsn( cst );
				}
			}
		else
			{
			consumed = consumer.consumeLdcInsn( cst );
			}

		if ( !consumed )
			super.visitLdcInsn( cst );
		else
			this.reentrantClassVisitor.markModified();
		}

	@Override
	public void visitIincInsn( int var, int increment )
		{
		verifyOpcode();

		boolean consumed = false;

		MethodConsumer consumer = getMethodOrCodeConsumer();
		if ( consumer == null )
			{
			for ( int i = 0; i < this.consumers.length && !consumed; i++ )
				{
				MethodConsumer mc = this.consumers[i];
				if ( mc != null )
					consumed = mc.consumeIincInsn( var, increment );
				}
			}
		else
			{
			consumed = consumer.consumeIincInsn( var, increment );
			}

		if ( !consumed )
			super.visitIincInsn( var, increment );
		else
			this.reentrantClassVisitor.markModified();
		}

	private void verifySwitchInsn( Label dflt, Label[] labels )
		{
		// As with jumps, labels are checked before the offset is advanced.
		this.classReader.verifySwitchInsn( dflt, labels );
		verifyOpcode();
		}

	@Override
	public void visitTableSwitchInsn( int min, int max, Label dflt, Label... labels )
		{
		verifySwitchInsn( dflt, labels );

		boolean consumed = false;

		MethodConsumer consumer = getMethodOrCodeConsumer();
		if ( consumer == null )
			{
			for ( int i = 0; i < this.consumers.length && !consumed; i++ )
				{
				MethodConsumer mc = this.consumers[i];
				if ( mc != null )
					consumed = mc.consumeTableSwitchInsn( min, max, dflt, labels );
				}
			}
		else
			{
			consumed = consumer.consumeTableSwitchInsn( min, max, dflt, labels );
			}

		if ( !consumed )
			super.visitTableSwitchInsn( min, max, dflt, labels );
		else
			this.reentrantClassVisitor.markModified();
		}

	@Override
	public void visitLookupSwitchInsn( Label dflt, int[] keys, Label[] labels )
		{
		verifySwitchInsn( dflt, labels );

		boolean consumed = false;

		MethodConsumer consumer = getMethodOrCodeConsumer();
		if ( consumer == null )
			{
			for ( int i = 0; i < this.consumers.length && !consumed; i++ )
				{
				MethodConsumer mc = this.consumers[i];
				if ( mc != null )
					consumed = mc.consumeLookupSwitchInsn( dflt, keys, labels );
				}
			}
		else
			{
			consumed = consumer.consumeLookupSwitchInsn( dflt, keys, labels );
			}

		if ( !consumed )
			super.visitLookupSwitchInsn( dflt, keys, labels );
		else
			this.reentrantClassVisitor.markModified();
		}

	@Override
	public void visitMultiANewArrayInsn( String desc, int dims )
		{
		verifyOpcode();
		// desc is an array descriptor such as "[[Lvalvirel/A;", whose prefix is preceded by 'L'
		// and then '['.
		verifyTypeAccess( desc );

		boolean consumed = false;

		MethodConsumer consumer = getMethodOrCodeConsumer();
		if ( consumer == null )
			{
			for ( int i = 0; i < this.consumers.length && !consumed; i++ )
				{
				MethodConsumer mc = this.consumers[i];
				if ( mc != null )
					consumed = mc.consumeMultiANewArrayInsn( desc, dims );
				}
			}
		else
			{
			consumed = consumer.consumeMultiANewArrayInsn( desc, dims );
			}

		if ( !consumed )
			super.visitMultiANewArrayInsn( desc, dims );
		else
			this.reentrantClassVisitor.markModified();
		}

	private void verifyTryCatchBlock( Label start, Label end, Label handler, String type )
		{
		// The class reader checks the block first; type is null for catch-all (finally) handlers,
		// which are not type-checked.
		this.classReader.verifyTryCatchBlock( start, end, handler, type );

		if ( type != null )
			verifyTypeAccess( type );
		}

	@Override
	public void visitTryCatchBlock( Label start, Label end, Label handler, String type )
		{
		verifyTryCatchBlock( start, end, handler, type );

		boolean consumed = false;

		MethodConsumer consumer = getMethodOrCodeConsumer();
		if ( consumer == null )
			{
			for ( int i = 0; i < this.consumers.length && !consumed; i++ )
				{
				MethodConsumer mc = this.consumers[i];
				if ( mc != null )
					consumed = mc.consumeTryCatchBlock( start, end, handler, type );
				}
			}
		else
			{
			consumed = consumer.consumeTryCatchBlock( start, end, handler, type );
			}

		if ( !consumed )
			super.visitTryCatchBlock( start, end, handler, type );
		else
			this.reentrantClassVisitor.markModified();
		}

	private void verifyLocalVariable( String name, String desc )
		{
		this.classReader.verifyLocalVariable( name, desc );
		}

	@Override
	public void visitLocalVariable( String name, String desc, String signature, Label start, Label end, int index )
		{
		// The class reader checks every local variable entry, even ones dropped below.
		verifyLocalVariable( name, desc );

		// skip local variables whose label offsets are not available
		try
			{
			// ASM's Label.getOffset throws IllegalStateException while the label is not yet
			// resolved; such an entry is dropped entirely, reaching neither consumers nor
			// injector.
			start.getOffset();
			end.getOffset();
			} catch ( IllegalStateException e )
			{
			return;
			}

		boolean consumed = false;

		MethodConsumer consumer = getMethodOrCodeConsumer();
		if ( consumer == null )
			{
			for ( int i = 0; i < this.consumers.length && !consumed; i++ )
				{
				MethodConsumer mc = this.consumers[i];
				if ( mc != null )
					consumed = mc.consumeLocalVariable( name, desc, signature, start, end, index );
				}
			}
		else
			{
			consumed = consumer.consumeLocalVariable( name, desc, signature, start, end, index );
			}

		if ( !consumed )
			super.visitLocalVariable( name, desc, signature, start, end, index );
		else
			this.reentrantClassVisitor.markModified();
		}

	@Override
	public void visitLineNumber( int line, Label start )
		{
		// Line numbers take part in dispatch but not in offset tracking.
		boolean consumed = false;

		MethodConsumer consumer = getMethodOrCodeConsumer();
		if ( consumer == null )
			{
			for ( int i = 0; i < this.consumers.length && !consumed; i++ )
				{
				MethodConsumer mc = this.consumers[i];
				if ( mc != null )
					consumed = mc.consumeLineNumber( line, start );
				}
			}
		else
			{
			consumed = consumer.consumeLineNumber( line, start );
			}

		if ( !consumed )
			super.visitLineNumber( line, start );
		else
			this.reentrantClassVisitor.markModified();
		}

	@Override
	public void visitMaxs( int maxStack, int maxLocals )
		{
		// The values passed in are those from the reader; the injector was already given its own
		// limits in resetForNextMethod.
		boolean consumed = false;

		MethodConsumer consumer = getMethodOrCodeConsumer();
		if ( consumer == null )
			{
			for ( int i = 0; i < this.consumers.length && !consumed; i++ )
				{
				MethodConsumer mc = this.consumers[i];
				if ( mc != null )
					consumed = mc.consumeMaxs( maxStack, maxLocals );
				}
			}
		else
			{
			consumed = consumer.consumeMaxs( maxStack, maxLocals );
			}

		if ( !consumed )
			super.visitMaxs( maxStack, maxLocals );
		else
			this.reentrantClassVisitor.markModified();
		}

	@Override
	public void visitEnd()
		{
		// Closes the verification opened in visitCode; it also runs for methods without code.
		this.classReader.endVerifyCode();

		boolean consumed = false;
		// Only the method owner or, without one, the first consumer to accept may take the end
		// event; a code-only consumer is not given priority here.
		if ( this.methodConsumer == null )
			{
			for ( int i = 0; i < this.consumers.length && !consumed; i++ )
				{
				MethodConsumer mc = this.consumers[i];
				if ( mc != null )
					consumed = mc.consumeEnd();
				}
			}
		else
			{
			consumed = this.methodConsumer.consumeEnd();
			}

		if ( !consumed )
			super.visitEnd();
		else
			this.reentrantClassVisitor.markModified();
		}
	}
