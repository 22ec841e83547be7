/*
 * Mutable model of a JVM frame that tracks the verification types of locals and stack while
 * instructions are simulated. A type is an ASM Opcodes constant, an internal class name or array
 * descriptor String, a label for an uninitialized object, or null for an unset slot. Long and
 * double take two slots, the second holding TOP. push, pop, load, store and the descriptor helpers
 * update the arrays in place. readFromASM and the write methods convert to and from ASM's compact
 * frame form, and reset lets one instance be reused across methods.
 */
package valvirel.core.recompiler;

import java.util.Arrays;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import valvirel.core.utils.ArraysUtils;

/**
 * FrameInfo computes frame entries of a method. 
 */
public final class FrameInfo
implements Opcodes
{
	/**
	 * Frame type marker meaning the frame has not been set by readFromASM or copyTo.
	 */
	public static final int UNDEFINED_TYPE = Short.MIN_VALUE;
	
	/**
	 * Shared instance with no arrays, so it must not be pushed to or stored into.
	 */
	public static final FrameInfo EMPTY_FRAME = new FrameInfo();
	
	public int frameType;

	public int localsCount;
	
	public Object[] locals;
	
	public int stackCount;
	
	public Object[] stack;
	
	private FrameInfo()
	{
		super();
		
		this.frameType = UNDEFINED_TYPE;
	}
	
	public FrameInfo(int maxStack, int maxLocals)
	{
		reset(maxStack, maxLocals);
	}

	public void reset(int maxStack, int maxLocals)
	{
		this.frameType = UNDEFINED_TYPE;
		
		this.stackCount = 0;
		if (this.stack == null || this.stack.length < maxStack)
			this.stack = new Object[maxStack];
		else
			Arrays.fill(this.stack, null);
		
		this.localsCount = 0;
		if (this.locals == null || this.locals.length < maxLocals)
			this.locals = new Object[maxLocals];
		else
			Arrays.fill(this.locals, null);
	}
	
	public int getStackCount()
	{
		return this.stackCount;
	}
	
	/**
	 * peek(0) is the top slot, so with a long on top peek(0) is TOP and peek(1) is LONG.
	 */
	public Object peek(int offsetFromTop)
	{
		return this.stack[this.stackCount - (offsetFromTop + 1)];
	}
	
	public void push(Object type)
	{
		// Pushing LONG at count 3 stores LONG at 3 and TOP at 4 and leaves the count at 5; the
		// char cast keeps the count in 0..65535.
		final int size = type == Opcodes.LONG || type == Opcodes.DOUBLE ? 2 : 1;
		final int newCount = this.stackCount + size;
		
		this.stackCount = (char)newCount;
		this.stack[newCount - size] = type;
		if (size == 2)
			this.stack[newCount - 1] = Opcodes.TOP;
	}

	public Object pop(int size)
	{
		if (size <= 0) return null;
		
		// Returns the slot at the new top, so pop(2) after a long returns LONG, while pop(1)
		// returns its TOP half.
		return this.stack[this.stackCount -= size];
	}
	
	public void load(int local)
	{
		push(this.locals[local]);
	}
	

	public void store(int local)
	{
		Object type = pop(1);
		// A TOP on top is the second half of a long or double, so one more pop gets the real type.
		if (type == Opcodes.TOP) type = pop(1);
		store(local, type);
	}
	
	public int store(int local, Object type)
	{
		final int size = type == Opcodes.LONG || type == Opcodes.DOUBLE ? 2 : 1;
		// store(2, DOUBLE) sets locals 2 and 3 to DOUBLE and TOP, raises localsCount to at least 4
		// and returns 2.
		if ((local += size) > this.localsCount)
			this.localsCount = (char)local;
		
		if (size == 2) this.locals[local - 1] = Opcodes.TOP;
		this.locals[local - size] = type;
		return size;
	}
	
	public void pushDescriptor(String descriptor, int offset)
	{
		storeDescriptor(-1, descriptor, offset);
	}

	public int storeDescriptor(int local, String descriptor, int offset)
	{
		do
		{
			Object type;
			switch(descriptor.charAt(offset))
			{
			case '(':
				offset++;
				continue;
				
			case ')':
				return local;
				
			case 'V': // void
				return local;
			
			case 'Z': // boolean
			case 'S': // short
			case 'I': // int
			case 'B': // byte
			case 'C': // char
				type = Opcodes.INTEGER;
				break;
				
			case 'F': // float
				type = Opcodes.FLOAT;
				break;
				
			case 'D': // double
				type = Opcodes.DOUBLE;
				break;
				
			case 'J': // long
				type = Opcodes.LONG;
				break;
			
			// "Ljava/lang/String;" yields "java/lang/String", with offset left on ';'.
			case 'L': // object
				int startType = ++offset;
				offset = descriptor.indexOf(';', offset);
				type = descriptor.substring(startType, offset);
				break;
			
			// Arrays keep the full descriptor: for "[[I", startDim moves to 2, offset becomes 2
			// and the type is "[[I".
			case '[': // array
				final int arrayStart = offset;
				int startDim = offset;
				do
				{
					startDim++;
				}
				while(descriptor.charAt(startDim) == '[');
				final char elementChar = descriptor.charAt(startDim);
				offset = elementChar != 'L' ? startDim : descriptor.indexOf(';', startDim);
				type = descriptor.substring(arrayStart, offset + 1);
				break;
				
			default:
				throw RecompilerError.invalidState();
			}
			
			offset++;
			if (local < 0)
				push(type);
			else
				local += store(local, type);
		}
		while(offset < descriptor.length());
		
		return local;
	}

	/**
	 * Gives the stack type produced by loading the constant cst; any other constant class is
	 * rejected.
	 */
	public void pushConstant(Object cst)
	{
		final Class type = cst.getClass();
		if (type == String.class)
		{
			push("java/lang/String");
		}
		else if (type == Integer.class)
		{
			push(Opcodes.INTEGER);
		}
		else if (type == Type.class)
		{
			switch(((Type)cst).getSort())
			{
			case Type.OBJECT:
			case Type.ARRAY:
				push("java/lang/Class");
				break;
			case Type.METHOD:
				push("java/lang/invoke/MethodType");
				break;
			default:
				throw RecompilerError.invalidState();
			}
		}
		else if (type == Handle.class)
		{
			push("java/lang/invoke/MethodHandle");
		}
		else if (type == Float.class)
		{
			push(Opcodes.FLOAT);
		}
		else if (type == Long.class)
		{
			push(Opcodes.LONG);
		}
		else if (type == Double.class)
		{
			push(Opcodes.DOUBLE);
		}
		else
		{
			throw RecompilerError.invalidState();
		}
	}
	
	public FrameInfo copy()
	{
		return copyTo(null);
	}
	
	public FrameInfo copyTo(FrameInfo copy)
	{
		if (copy == null)
			copy = new FrameInfo();
		
		// The copy is marked F_NEW. Destination arrays are reused when they are large enough, and
		// otherwise replaced by a copy of the whole source array.
		copy.frameType = Opcodes.F_NEW;
		copy.localsCount = this.localsCount;
		if (copy.locals == null || copy.locals.length < this.localsCount)
			copy.locals = ArraysUtils.copyOf(this.locals, this.locals.length);
		else
			System.arraycopy(this.locals, 0, copy.locals, 0, this.localsCount);
		
		copy.stackCount = this.stackCount;
		if (copy.stack == null || copy.stack.length < this.stackCount)
			copy.stack = ArraysUtils.copyOf(this.stack, this.stack.length);
		else
			System.arraycopy(this.stack, 0, copy.stack, 0, this.stackCount);
		
		return copy;
	}

	public void readFromASM(int asmType, int nLocal, Object[] asmLocal, int nStack, Object[] asmStack)
	{
		this.frameType = asmType;
		// Needs arrays at least as large as the expanded counts, which reset provides from
		// maxStack and maxLocals.
		this.stackCount = (char)readFromASM(asmStack, this.stack, nStack);
		this.localsCount = (char)readFromASM(asmLocal, this.locals, nLocal);
	}
	
	/**
	 * Writes the {@code stack} array to the ASM frame.
	 * @param asmStack null to retrieve the stack count only
	 * @return the stack count of the frame. 
	 */
	public int writeStackToASM(Object[] asmStack)
	{
		return writeToASM(this.stack, asmStack, this.stackCount);
	}
	
	/**
	 * Writes the {@code locals} array to the ASM frame.
	 * @param asmLocals null to retrieve the locals count only
	 * @return the locals count of the frame. 
	 */
	public int writeLocalsToASM(Object[] asmLocals)
	{
		return writeToASM(this.locals, asmLocals, this.localsCount);
	}
	
	private static int readFromASM(Object[] fields, Object[] data, int nElts)
	{
		Object type;
		Object lastType = null;
		int iElt = 0;
		for(int i = 0; i < nElts; i++)
		{
			// ASM gives long and double one entry each and uses TOP for unset slots. For example,
			// [INTEGER, LONG, "A"] expands to [INTEGER, LONG, TOP, "A"] with count 4, and a TOP
			// entry becomes null.
			data[iElt++] = type = fields[i] == Opcodes.TOP ? null : fields[i];

			if ((type == Opcodes.LONG) || (type == Opcodes.DOUBLE))
			{
				data[iElt++] = Opcodes.TOP;
			}
			
			lastType = type;
		}
		
		return iElt;
	}
	
	private static int writeToASM(Object[] data, Object[] fields, int nElts)
	{
		Object type;
		Object lastType = null;
		int iElt = 0;
		for(int i = 0; i < nElts; i++)
		{
			type = data[i];

			// The TOP after a long or double is dropped, so [INTEGER, LONG, TOP, "A"] writes back
			// as three entries. When that slot holds something else, the long's own entry is
			// overwritten with TOP, so [LONG, INTEGER] writes [TOP, INTEGER].
			if ((lastType == Opcodes.LONG) || (lastType == Opcodes.DOUBLE))
				if (type == Opcodes.TOP)
				{
					lastType = type;
					continue;
				}
				else
				{
					writeType(fields, iElt - 1, Opcodes.TOP);
				}
			
			writeType(fields, iElt++, type == null ? Opcodes.TOP : type);

			lastType = type;
		}
		
		return iElt;
	}
	
	private static void writeType(Object[] fields, int i, Object fieldType)
	{
		// A null target only counts the entries, which the write methods use to size ASM arrays.
		if (fields != null) fields[i] = fieldType;
	}
	
	@Override
	public String toString()
	{
		final StringBuilder str = new StringBuilder ("{"); 
		
		str.append("locals(").append(this.localsCount).append(")=[");
		
		if (this.locals != null)
			for (int i =0; i < this.localsCount; i++)
			{
				if (i > 0) str.append(", ");
				str.append(toString(this.locals[i]));
			}
		
		str.append("], stack(").append(this.stackCount).append(")=[");
		
		if (this.stack != null)
			for (int i =0; i < this.stackCount; i++)
			{
				if (i > 0) str.append(", ");
				str.append(toString(this.stack[i]));
			}
		
		str.append("]}");
		return str.toString();
	}
	
	static String toString(Object type)
	{
		// Integers 0 to 7 are the ASM frame constants named in this switch; any other Integer or
		// unknown object is rejected.
		if (type == null) return "<uninitialized>"; 
		
		if (type instanceof String) return (String) type;

		if (type instanceof Integer)
			switch (((Integer) type).intValue())
			{
			case 0: return "TOP";
			case 1: return "I";
			case 2: return "F";
			case 3: return "D";
			case 4: return "J";
			case 5: return "ACONST_NULL";
			case 6: return "UNINITIALIZED_THIS";
			case 7: return "RETURN_ADDRESS";
			}
		
		if (type instanceof NewLabel)
			return "new "+((NewLabel) type).type;
			
		throw RecompilerError.invalidState();
	}

	// Label carrying the type created by a NEW instruction.
	public static final class NewLabel
	extends Label
	{
		public final String type;
		
		public NewLabel(String type_)
		{
			super();
			
			this.type = type_;
		}
	}

	/**
	 * Maps a NEWARRAY operand code to the descriptor of the array it creates; indexes not listed
	 * stay null.
	 */
	public static final String[] NEWARRAY_TYPES;
	static 
	{
		NEWARRAY_TYPES = new String[12];
		
		NEWARRAY_TYPES[Opcodes.T_BOOLEAN] = "[Z";
		NEWARRAY_TYPES[Opcodes.T_CHAR] = "[C";
		NEWARRAY_TYPES[Opcodes.T_FLOAT] = "[F";
		NEWARRAY_TYPES[Opcodes.T_DOUBLE] = "[D";
		NEWARRAY_TYPES[Opcodes.T_BYTE] = "[B";
		NEWARRAY_TYPES[Opcodes.T_SHORT] = "[S";
		NEWARRAY_TYPES[Opcodes.T_INT] = "[I";
		NEWARRAY_TYPES[Opcodes.T_LONG] = "[J";
	}

}
