package valvirel.core.recompiler;

import java.util.ArrayList;
import java.util.List;

import sylara.unsafe.Inaccessible;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AnalyzerAdapter;

/**
 * The last method visitor before the class writer. Consumers emit their injected code through it:
 * it tracks the operand stack and locals of the rewritten code (with an AnalyzerAdapter), hands
 * out temporary and fixed local variables above the method's own, keeps the max stack and max
 * locals that the writer needs (the writer computes neither), and writes F_NEW stack map frames
 * for injected jump targets and exception handlers when the class version needs them (Java 6+).
 */
@Inaccessible
public final class MethodInjector extends MethodVisitor implements Opcodes, InstructionCounter
	{
	/**
	 * A stack map frame in the form of MethodVisitor.visitFrame: one entry per value (a long or
	 * double is one entry), types as Opcodes constants, internal names or NEW labels.
	 */
	public static final class Frame
		{
		public int localCount;
		public Object[] locals;
		public int stackCount;
		public Object[] stack;
		/** False when the state was not known where the frame was saved (unreachable code). */
		boolean known;

		Frame copy()
			{
			Frame f = new Frame();
			f.localCount = localCount;
			f.locals = locals.clone();
			f.stackCount = stackCount;
			f.stack = stack.clone();
			f.known = known;
			return f;
			}
		}

	/** A try-catch block whose writing waits until visitMaxs, to order the exception table. */
	private static final class TryCatchBlock
		{
		final Label start, end, handler;
		final String type;

		TryCatchBlock( Label start, Label end, Label handler, String type )
			{
			this.start = start;
			this.end = end;
			this.handler = handler;
			this.type = type;
			}
		}

	private final ReentrantClassVisitor reentrantClassVisitor;

	private MethodVisitor methodWriter;
	private AnalyzerAdapter analyzer;
	private String methodName;
	private String methodDesc;
	private int methodAccess;
	private boolean useFrames;

	private int originalMaxStack;
	private int originalMaxLocals;
	private int tempStack;
	private int peakStack;
	private int peakLocals;
	private int fixedVariablesEnd;
	private int tempVariablesEnd;

	private int methodIndex = -1;
	private int instructionOffset;

	private Frame savedFrame;
	private Frame pendingFrame;
	private boolean codeStarted;
	private final List<Label> handlers = new ArrayList<Label>();
	private final List<TryCatchBlock> injectedBlocks = new ArrayList<TryCatchBlock>();
	private final List<TryCatchBlock> codeBlocks = new ArrayList<TryCatchBlock>();
	private final List<TryCatchBlock> outerBlocks = new ArrayList<TryCatchBlock>();
	/**
	 * The type of each local from the method's own maximum on: null where no fixed variable is,
	 * TOP for a fixed variable not stored yet. The frames of the method get these locals added.
	 */
	private final List<Object> fixedTypes = new ArrayList<Object>();

	// -------------------------------------------------------------------------------------------

	MethodInjector( final ReentrantClassVisitor rcv )
		{
		super( Opcodes.ASM7 );
		this.reentrantClassVisitor = rcv;
		}

	/**
	 * Starts a method: writer is the class writer's visitor for it, maxStack and maxLocals are
	 * the method's own maxima, which the injector raises by what the injected code needs.
	 */
	public void visitMethod( MethodVisitor writer, int access, String name, String desc, int maxStack, int maxLocals )
		{
		this.methodWriter = writer;
		this.methodAccess = access;
		this.methodName = name;
		this.methodDesc = desc;
		this.useFrames = this.reentrantClassVisitor.getClassReader().getMajorVersion() >= Opcodes.V1_6;

		// Classes before Java 6 have no frames to keep the analysis going after a jump, and may
		// hold JSR/RET, which the analyzer does not take: their code goes straight to the writer.
		if ( this.useFrames && writer != null )
			this.analyzer = new AnalyzerAdapter( this.reentrantClassVisitor.getClassName(), access, name, desc, writer );
		else
			this.analyzer = null;
		this.mv = this.analyzer != null ? this.analyzer : writer;

		this.originalMaxStack = maxStack;
		this.originalMaxLocals = maxLocals;
		this.tempStack = 0;
		this.peakStack = 0;
		this.peakLocals = 0;
		this.fixedVariablesEnd = maxLocals;
		this.tempVariablesEnd = maxLocals;

		this.instructionOffset = 0;
		this.savedFrame = null;
		this.pendingFrame = null;
		this.codeStarted = false;
		this.handlers.clear();
		this.injectedBlocks.clear();
		this.codeBlocks.clear();
		this.outerBlocks.clear();
		this.fixedTypes.clear();
		}

	/** Ends the class: drops the state of its last method. */
	public void visitClassEnd()
		{
		this.methodWriter = null;
		this.analyzer = null;
		this.mv = null;
		this.savedFrame = null;
		this.pendingFrame = null;
		this.handlers.clear();
		this.injectedBlocks.clear();
		this.codeBlocks.clear();
		this.outerBlocks.clear();
		this.methodIndex = -1;
		}

	/** The class writer's visitor of the current method (what visitMethod was given). */
	public MethodVisitor getMethodWriter()
		{
		return this.methodWriter;
		}

	/**
	 * Called before each original instruction. Temporary variables of the previous instruction
	 * are free again; the call is passed on to a writer that counts instructions.
	 */
	@Override
	public void nextInstruction( int methodIndex, int opcodeOffset, int opcodeLength )
		{
		this.methodIndex = methodIndex;
		this.instructionOffset = opcodeOffset;
		this.tempVariablesEnd = this.fixedVariablesEnd;

		if ( this.methodWriter instanceof InstructionCounter )
			( (InstructionCounter) this.methodWriter ).nextInstruction( methodIndex, opcodeOffset, opcodeLength );
		}

	public int getCurrentMethod()
		{
		return this.methodIndex;
		}

	public int getCurrentInstruction()
		{
		return this.instructionOffset;
		}

	// -------------------------------------------------------------------------------------------
	// stack and locals

	/** The injected code at this point needs up to size more stack words than the method had. */
	public void allocTempStack( int size )
		{
		if ( size > this.tempStack )
			this.tempStack = size;
		}

	/**
	 * Reserves count local slots for the code injected around the current instruction and
	 * returns the first. They are free again at the next original instruction.
	 */
	public int allocTempVariables( int count )
		{
		int first = this.tempVariablesEnd;
		this.tempVariablesEnd += count;
		return first;
		}

	/** Reserves count local slots for the rest of the method and returns the first. */
	public int allocFixedVariables( int count )
		{
		int first = Math.max( this.fixedVariablesEnd, this.tempVariablesEnd );
		this.fixedVariablesEnd = first + count;
		this.tempVariablesEnd = this.fixedVariablesEnd;
		while ( this.fixedTypes.size() < this.fixedVariablesEnd - this.originalMaxLocals )
			this.fixedTypes.add( null );
		for ( int i = first; i < this.fixedVariablesEnd; i++ )
			this.fixedTypes.set( i - this.originalMaxLocals, Opcodes.TOP );
		return first;
		}

	public int getMaxStack()
		{
		return Math.max( this.originalMaxStack + this.tempStack, this.peakStack );
		}

	public int getMaxLocals()
		{
		int max = Math.max( this.originalMaxLocals, this.fixedVariablesEnd );
		return Math.max( max, this.peakLocals );
		}

	/** Emits an injected load or store of a local variable (of the method or allocated here). */
	public void injectVarInsn( int opcode, int var )
		{
		visitVarInsn( opcode, var );
		}

	// -------------------------------------------------------------------------------------------
	// frames

	/** Saves the frame at this point of the code for a later visitSavedFrame(Label). */
	public Frame saveFrame()
		{
		this.savedFrame = saveFrame( null );
		return this.savedFrame;
		}

	/** Stores the frame at this point of the code into frame, or into a new one when null. */
	public Frame saveFrame( Frame frame )
		{
		if ( frame == null )
			frame = new Frame();

		if ( this.pendingFrame != null )
			{
			Frame pending = this.pendingFrame;
			frame.localCount = pending.localCount;
			frame.locals = pending.locals.clone();
			frame.stackCount = pending.stackCount;
			frame.stack = pending.stack.clone();
			frame.known = pending.known;
			return frame;
			}

		AnalyzerAdapter analyzer = this.analyzer;
		if ( analyzer == null || analyzer.locals == null || analyzer.stack == null )
			{
			frame.localCount = 0;
			frame.locals = new Object[0];
			frame.stackCount = 0;
			frame.stack = new Object[0];
			frame.known = false;
			return frame;
			}

		frame.locals = toFrameTypes( analyzer.locals, true );
		frame.localCount = frame.locals.length;
		frame.stack = toFrameTypes( analyzer.stack, false );
		frame.stackCount = frame.stack.length;
		frame.known = true;
		return frame;
		}

	/** Places label here with the frame of the last saveFrame(). */
	public void visitSavedFrame( Label label )
		{
		visitSavedFrame( this.savedFrame, label );
		}

	/** Places label here with the given frame, as the target of injected jumps. */
	public void visitSavedFrame( Frame frame, Label label )
		{
		startCode();
		if ( this.mv != null )
			this.mv.visitLabel( label );

		if ( this.useFrames && frame != null )
			{
			Frame pending = frame.copy();
			// The frame was set up by hand (a handler frame): trust it.
			if ( !pending.known && ( pending.localCount > 0 || pending.stackCount > 0 ) )
				pending.known = true;
			if ( pending.known )
				this.pendingFrame = pending;
			}
		}

	/**
	 * Turns a list of AnalyzerAdapter slots into visitFrame entries: the TOP after a long or
	 * double is dropped, and trailing TOP locals too.
	 */
	private static Object[] toFrameTypes( List<Object> slots, boolean trimTop )
		{
		List<Object> types = new ArrayList<Object>( slots.size() );
		for ( int i = 0; i < slots.size(); i++ )
			{
			Object type = slots.get( i );
			types.add( type );
			if ( type == Opcodes.LONG || type == Opcodes.DOUBLE )
				i++;
			}

		if ( trimTop )
			while ( !types.isEmpty() && types.get( types.size() - 1 ) == Opcodes.TOP )
				types.remove( types.size() - 1 );

		return types.toArray();
		}

	/** The locals at method entry, for exception handlers reached from anywhere in the method. */
	private Object[] entryLocals()
		{
		List<Object> locals = new ArrayList<Object>();
		if ( ( this.methodAccess & Opcodes.ACC_STATIC ) == 0 )
			{
			if ( "<init>".equals( this.methodName ) )
				locals.add( Opcodes.UNINITIALIZED_THIS );
			else
				locals.add( this.reentrantClassVisitor.getClassName() );
			}

		for ( Type t : Type.getArgumentTypes( this.methodDesc ) )
			{
			switch ( t.getSort() )
				{
				case Type.BOOLEAN:
				case Type.CHAR:
				case Type.BYTE:
				case Type.SHORT:
				case Type.INT:
					locals.add( Opcodes.INTEGER );
					break;
				case Type.FLOAT:
					locals.add( Opcodes.FLOAT );
					break;
				case Type.LONG:
					locals.add( Opcodes.LONG );
					break;
				case Type.DOUBLE:
					locals.add( Opcodes.DOUBLE );
					break;
				case Type.ARRAY:
					locals.add( t.getDescriptor() );
					break;
				default:
					locals.add( t.getInternalName() );
					break;
				}
			}
		return locals.toArray();
		}

	/** Writes a frame waiting for the next instruction. */
	private void flushFrame()
		{
		startCode();
		Frame frame = this.pendingFrame;
		// Code after a jump, return or throw with no frame of its own (an injected guard that is
		// never reached) still needs one: the locals of the method entry and an empty stack.
		if ( frame == null && this.useFrames && this.analyzer != null && this.analyzer.locals == null )
			{
			frame = new Frame();
			frame.locals = entryLocals();
			frame.localCount = frame.locals.length;
			frame.stack = new Object[0];
			frame.stackCount = 0;
			}
		if ( frame != null )
			{
			this.pendingFrame = null;
			if ( this.mv != null )
				this.mv.visitFrame( Opcodes.F_NEW, frame.localCount, frame.locals, frame.stackCount, frame.stack );
			}
		}

	private void startCode()
		{
		this.codeStarted = true;
		}

	/**
	 * A version 50 class may still use JSR/RET (the VM then verifies it the old way): the rest of
	 * the method goes straight to the writer, without frames of its own.
	 */
	private void stopAnalysis()
		{
		if ( this.analyzer != null )
			{
			track();
			this.analyzer = null;
			this.mv = this.methodWriter;
			this.useFrames = false;
			}
		}

	/** Records the stack and locals reached by the code so far. */
	private void track()
		{
		AnalyzerAdapter analyzer = this.analyzer;
		if ( analyzer == null )
			return;
		if ( analyzer.stack != null && analyzer.stack.size() > this.peakStack )
			this.peakStack = analyzer.stack.size();
		if ( analyzer.locals != null && analyzer.locals.size() > this.peakLocals )
			this.peakLocals = analyzer.locals.size();
		}

	// -------------------------------------------------------------------------------------------
	// exception table

	/**
	 * Adds a try-catch block around injected code. It goes first in the exception table, before
	 * the blocks of the method, so that it is found before any block enclosing it.
	 */
	public void injectTryCatchBlock( Label start, Label end, Label handler, String type )
		{
		this.injectedBlocks.add( new TryCatchBlock( start, end, handler, type ) );
		this.handlers.add( handler );
		}

	@Override
	public void visitTryCatchBlock( Label start, Label end, Label handler, String type )
		{
		// Blocks given before the code starts enclose the whole method, so they go last.
		( this.codeStarted ? this.codeBlocks : this.outerBlocks ).add( new TryCatchBlock( start, end, handler, type ) );
		this.handlers.add( handler );
		}

	private void writeTryCatchBlocks( List<TryCatchBlock> blocks )
		{
		if ( this.mv != null )
			for ( TryCatchBlock b : blocks )
				this.mv.visitTryCatchBlock( b.start, b.end, b.handler, b.type );
		blocks.clear();
		}

	// -------------------------------------------------------------------------------------------
	// MethodVisitor

	@Override
	public void visitCode()
		{
		startCode();
		super.visitCode();
		}

	@Override
	public void visitFrame( int type, int nLocal, Object[] local, int nStack, Object[] stack )
		{
		// A frame of the code replaces one this injector was about to write at the same place.
		this.pendingFrame = null;
		startCode();
		// The frames of the code know only the method's own locals: the fixed variables stored
		// so far are added after them.
		if ( type == Opcodes.F_NEW && !this.fixedTypes.isEmpty() )
			{
			List<Object> locals = new ArrayList<Object>();
			int slots = 0;
			for ( int i = 0; i < nLocal; i++ )
				{
				locals.add( local[i] );
				slots += local[i] == Opcodes.LONG || local[i] == Opcodes.DOUBLE ? 2 : 1;
				}
			for ( ; slots < this.originalMaxLocals; slots++ )
				locals.add( Opcodes.TOP );
			// A copy of 'this' taken before the super constructor call is initialized where the
			// frame's own locals no longer hold an uninitialized 'this'.
			boolean initialized = !locals.contains( Opcodes.UNINITIALIZED_THIS );
			for ( int i = 0; i < this.fixedTypes.size(); i++ )
				{
				Object t = this.fixedTypes.get( i );
				if ( t == Opcodes.UNINITIALIZED_THIS && initialized )
					t = this.reentrantClassVisitor.getClassName();
				locals.add( t == null ? Opcodes.TOP : t );
				if ( t == Opcodes.LONG || t == Opcodes.DOUBLE )
					i++;
				}
			while ( !locals.isEmpty() && locals.get( locals.size() - 1 ) == Opcodes.TOP )
				locals.remove( locals.size() - 1 );
			local = locals.toArray();
			nLocal = local.length;
			}
		super.visitFrame( type, nLocal, local, nStack, stack );
		track();
		}

	@Override
	public void visitLabel( Label label )
		{
		startCode();
		super.visitLabel( label );

		// An exception handler needs a frame. If the code does not give one, the handler gets the
		// locals of the method entry and the caught exception on the stack.
		if ( this.useFrames && this.handlers.contains( label ) )
			{
			String type = "java/lang/Throwable";
			for ( List<TryCatchBlock> list : lists() )
				for ( TryCatchBlock b : list )
					if ( b.handler == label && b.type != null )
						type = b.type;

			Frame frame = new Frame();
			frame.locals = entryLocals();
			frame.localCount = frame.locals.length;
			frame.stack = new Object[]{ type };
			frame.stackCount = 1;
			frame.known = true;
			this.pendingFrame = frame;
			}
		}

	private List<List<TryCatchBlock>> lists()
		{
		List<List<TryCatchBlock>> lists = new ArrayList<List<TryCatchBlock>>( 3 );
		lists.add( this.injectedBlocks );
		lists.add( this.codeBlocks );
		lists.add( this.outerBlocks );
		return lists;
		}

	@Override
	public void visitInsn( int opcode )
		{
		flushFrame();
		super.visitInsn( opcode );
		track();
		}

	@Override
	public void visitIntInsn( int opcode, int operand )
		{
		flushFrame();
		super.visitIntInsn( opcode, operand );
		track();
		}

	@Override
	public void visitVarInsn( int opcode, int var )
		{
		flushFrame();
		if ( opcode == RET )
			stopAnalysis();
		super.visitVarInsn( opcode, var );
		int fixed = var - this.originalMaxLocals;
		if ( opcode >= ISTORE && opcode <= ASTORE && fixed >= 0 && fixed < this.fixedTypes.size() && this.fixedTypes.get( fixed ) != null
			&& this.analyzer != null && this.analyzer.locals != null && var < this.analyzer.locals.size() )
			this.fixedTypes.set( fixed, this.analyzer.locals.get( var ) );
		int end = var + ( opcode == LLOAD || opcode == DLOAD || opcode == LSTORE || opcode == DSTORE ? 2 : 1 );
		if ( end > this.peakLocals )
			this.peakLocals = end;
		track();
		}

	@Override
	public void visitTypeInsn( int opcode, String type )
		{
		flushFrame();
		super.visitTypeInsn( opcode, type );
		track();
		}

	@Override
	public void visitFieldInsn( int opcode, String owner, String name, String desc )
		{
		flushFrame();
		super.visitFieldInsn( opcode, owner, name, desc );
		track();
		}

	@Override
	public void visitMethodInsn( int opcode, String owner, String name, String desc, boolean itf )
		{
		flushFrame();
		super.visitMethodInsn( opcode, owner, name, desc, itf );
		track();
		}

	@Override
	public void visitInvokeDynamicInsn( String name, String desc, Handle bsm, Object... bsmArgs )
		{
		flushFrame();
		super.visitInvokeDynamicInsn( name, desc, bsm, bsmArgs );
		track();
		}

	@Override
	public void visitJumpInsn( int opcode, Label label )
		{
		flushFrame();
		if ( opcode == JSR )
			stopAnalysis();
		track();
		super.visitJumpInsn( opcode, label );
		track();
		}

	@Override
	public void visitLdcInsn( Object cst )
		{
		flushFrame();
		super.visitLdcInsn( cst );
		track();
		}

	@Override
	public void visitIincInsn( int var, int increment )
		{
		flushFrame();
		super.visitIincInsn( var, increment );
		if ( var + 1 > this.peakLocals )
			this.peakLocals = var + 1;
		track();
		}

	@Override
	public void visitTableSwitchInsn( int min, int max, Label dflt, Label... labels )
		{
		flushFrame();
		super.visitTableSwitchInsn( min, max, dflt, labels );
		track();
		}

	@Override
	public void visitLookupSwitchInsn( Label dflt, int[] keys, Label[] labels )
		{
		flushFrame();
		super.visitLookupSwitchInsn( dflt, keys, labels );
		track();
		}

	@Override
	public void visitMultiANewArrayInsn( String desc, int dims )
		{
		flushFrame();
		super.visitMultiANewArrayInsn( desc, dims );
		track();
		}

	/** Writes the exception table (injected blocks first) and the maxima of the rewritten code. */
	@Override
	public void visitMaxs( int maxStack, int maxLocals )
		{
		// A frame with no instruction after it has nothing to describe.
		this.pendingFrame = null;

		writeTryCatchBlocks( this.injectedBlocks );
		writeTryCatchBlocks( this.codeBlocks );
		writeTryCatchBlocks( this.outerBlocks );
		this.handlers.clear();

		super.visitMaxs( Math.max( maxStack, getMaxStack() ), Math.max( maxLocals, getMaxLocals() ) );
		}

	@Override
	public void visitEnd()
		{
		this.pendingFrame = null;
		super.visitEnd();
		}
	}
