/*
 * Records replacement and appended constant pool entries over a parsed class file, then rebuilds
 * the class bytes with those entries spliced in. The public add and set methods all funnel into
 * editConstantPool, which stores each pending entry in newItems at its pool index. getBytes then
 * copies the source bytes and replaces or appends only those slots, leaving every other byte as it
 * was. Edits must come before getBytes, and reset drops all pending edits. Only Utf8 and Class
 * entries can be written out.
 */
package valvirel.core.recompiler;

import sylara.unsafe.Inaccessible;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import valvirel.core.config.VMLog;
import valvirel.core.utils.ArraysUtils;

/**
 * ConstantPoolEditor modifies the content of a constant pool.
 */
@Inaccessible
public final class ConstantPoolEditor
{
	/**
	 * Spare slots added each time newItems is allocated or grown, so that a few appends in a row
	 * do not each reallocate the array.
	 */
	private static final int NEW_ITEMS_INCREMENT = 8;

	/**
	 * One pending pool entry. type holds a ClassFileInfo CONSTANT_ tag, and value holds a String
	 * for Utf8 or an Integer pool index for Class; these are the only forms getBytes can
	 * serialize.
	 */
	static final class ConstantPoolItem
	{
		final int type;
		final Object value;
		
		ConstantPoolItem(
			int inputType,
			Object inputValue)
		{
			this.type = inputType;
			this.value = inputValue;
		}
	}
	
	private ClassFileInfo classFile;

	/**
	 * Set to -1 while nothing has been edited, in which case getBytes returns the source bytes
	 * unchanged. Otherwise it is the pool count the rebuilt class declares, which is also the
	 * index the next appended entry receives.
	 */
	private int newConstantPoolCount;
	
	/**
	 * Indexed by pool index; a null slot means the source entry is copied as is.
	 */
	private ConstantPoolItem[] newItems;
	
	public ConstantPoolEditor(ClassFileInfo inputClassFile)
	{
		if (inputClassFile == null) throw new NullPointerException();
		
		this.reset(inputClassFile);
	}
	
	public ConstantPoolEditor(byte[] buffer)
	{
		this(new ClassFileInfo(buffer));
	}
	
	public ConstantPoolEditor(byte[] buffer, int off, int len)
	{
		this(new ClassFileInfo(buffer, off, len));
	}
	
	public ConstantPoolEditor reset(ClassFileInfo inputClassFile)
	{
		this.classFile = inputClassFile;
		this.newConstantPoolCount = -1;
		// The array is kept so its capacity can be reused; only its entries are cleared.
		if (this.newItems != null) Arrays.fill(this.newItems, null);
		
		return this;
	}
	
	public ConstantPoolEditor reset(byte[] buffer)
	{
		return this.reset(buffer, 0, buffer.length);
	}
	
	public ConstantPoolEditor reset(byte[] buffer, int off, int len)
	{
		// Needs an existing classFile, which every constructor sets; that same ClassFileInfo is
		// reset over the new bytes.
		return this.reset(this.classFile.reset(buffer, off, len));
	}
	
	public ClassFileInfo getClassFile()
	{
		return this.classFile;
	}
	
	private void allocFields()
	{
		// On the first edit after a reset, the count starts at the original pool count, so
		// appended entries follow the existing ones.
		if (this.newConstantPoolCount < 0)
			this.newConstantPoolCount = this.classFile.getConstantPoolCount();
		
		if (this.newItems == null)
			this.newItems = new ConstantPoolItem[this.newConstantPoolCount + NEW_ITEMS_INCREMENT];
		
		else 
			if (this.newConstantPoolCount >= this.newItems.length) 
				this.newItems = ArraysUtils.copyOf(this.newItems, this.newConstantPoolCount + NEW_ITEMS_INCREMENT);
	}
	
	private int editConstantPool(
		int constantPoolItem,
		int constantPoolType,
		Object newValue)
	{
		allocFields();
		
		// A negative index means append. For example, with a count of 10, appending a Long returns
		// index 10 and leaves the count at 12, because Long and Double entries take two pool
		// indexes.
		if (constantPoolItem < 0)
		{
			// append a new constant		
			constantPoolItem = this.newConstantPoolCount;
			
			// take into account double sized items
			if (constantPoolType == ClassFileInfo.CONSTANT_Double || constantPoolType == ClassFileInfo.CONSTANT_Long)
				this.newConstantPoolCount++;

			this.newConstantPoolCount++;
		}

		this.newItems[constantPoolItem] = new ConstantPoolItem(constantPoolType, newValue);
		
		return constantPoolItem;
	}
	
	private int setConstant(
		int constantPoolItem,
		int constantPoolType,
		Object newValue)
	{
		if (constantPoolItem < 0)
			throw RecompilerError.invalidState("Illegal constant pool index");
		
		// Only indexes inside the original pool are type-checked; an index at or past its count is
		// an appended entry and can be overwritten.
		if (constantPoolItem < this.classFile.getConstantPoolCount())
		{
			final int storedType = this.classFile.getConstantPoolType(constantPoolItem);
			if (storedType != constantPoolType)
				throw RecompilerError.invalidState("Incompatible constant pool type");
		}
		
		return editConstantPool(constantPoolItem, constantPoolType, newValue);
	}
	
	public int addUTF8Constant(String value)
	{
		return this.editConstantPool(-1, ClassFileInfo.CONSTANT_Utf8, value);
	}

	public int addClassConstant(String value)
	{
		final int nameItem = addUTF8Constant(value);
		// The name string is appended first, so the returned Class entry can point to its index.
		return this.editConstantPool(-1, ClassFileInfo.CONSTANT_Class, nameItem);
	}

	public void setUTF8Constant(
		int constantPoolItem,
		String newValue)
	{
		setConstant(constantPoolItem, ClassFileInfo.CONSTANT_Utf8, newValue);
	}

	public void setClassConstant(
		int constantPoolItem,
		String newValue) 
	{
		// A fresh Utf8 entry is appended instead of the old name being edited, so other entries
		// that share the old string keep it.
		final int newItem = addUTF8Constant(newValue); 
		setConstant(constantPoolItem, ClassFileInfo.CONSTANT_Class, newItem);
	}

	public boolean setMatchingUTF8Constants(
		String matching, 
		boolean exactMatch,
		String newValue)
	{
		boolean modified = false;
		
		// The finder returns the next matching index at or after item, and the loop stops on zero
		// or below; item++ makes the next search start after the current hit.
		for (int item = 1; (item = this.classFile.findMatchingUTF8Constant(item, matching, exactMatch)) > 0; item++)
		{
			modified = true;

			String replaceValue = newValue;
			if (exactMatch == false)
			{
				final String itemValue = this.classFile.getUTF8Constant(item);
				// The first matching.length() characters are replaced. For example, matching
				// "a/b/" with newValue "x/" turns "a/b/C" into "x/C".
				replaceValue = newValue.concat(itemValue.substring(matching.length(), itemValue.length()));
				
			}
			setUTF8Constant(item, replaceValue);
		}
		
		return modified;
	}
	
	public boolean setMatchingClassConstants(
		String matching, 
		boolean exactMatch,
		String newValue)
	{
		boolean modified = false;
		
		for (int item = 1; (item = this.classFile.findMatchingClassConstant(item, matching, exactMatch)) > 0; item++)
		{
			modified = true;

			String replaceValue = newValue;
			if (exactMatch == false)
			{
				final String itemValue = this.classFile.getClassConstant(item);
				replaceValue = newValue.concat(itemValue.substring(matching.length(), itemValue.length()));
				
			}
			// Each hit appends its own Utf8 entry, even when two replacement strings are equal.
			setClassConstant(item, replaceValue);
		}
		
		return modified;
	}
	
	public byte[] getBytes()
	{
		final byte[] sourceBytes = this.classFile.getBytes();
		
		if (this.newConstantPoolCount < 0) return sourceBytes;
		
		final ByteArrayOutputStream bout = new ByteArrayOutputStream(sourceBytes.length);
		
		// write magic, version
		int copyFromIndex = this.classFile.getMagicIndex();
		// Magic, minor version and major version make up the first 8 bytes and are copied
		// unchanged; the original 2-byte count is then skipped and rewritten.
		write(bout, sourceBytes, copyFromIndex, 8);
		
		copyFromIndex += 8;
		
		// write the new constant pool count
		writeShort(bout, this.newConstantPoolCount);
		copyFromIndex += 2;
		
		// Entries are visited in index order, so the output pool keeps its order, and each run of
		// unchanged source entries is copied as one block.
		for (int item = 1; item < this.newItems.length; item++)
		{
			final ConstantPoolItem newItem = this.newItems[item];
			if (newItem == null) continue;
			
			// While still inside the original pool, the code copies up to the start of entry item,
			// then skips that entry (two indexes for Long or Double). When a lookup gives a
			// negative index, the access-flags position is used, so copying stops at the end of
			// the pool and appended entries are written one after another.
			if (copyFromIndex < this.classFile.getAccessFlagsIndex())
			{
				int copyToIndex = this.classFile.getConstantPoolIndex(item);
				if (copyToIndex < 0) copyToIndex = this.classFile.getAccessFlagsIndex();
				
				write(bout, sourceBytes, copyFromIndex, copyToIndex - copyFromIndex);
				
				int typeSize = 1;
				if (newItem.type == ClassFileInfo.CONSTANT_Double || newItem.type == ClassFileInfo.CONSTANT_Long)
					typeSize++;
				
				copyFromIndex = this.classFile.getConstantPoolIndex(item + typeSize);
				if (copyFromIndex < 0) copyFromIndex = this.classFile.getAccessFlagsIndex();
			}
			
			final int newItemType = newItem.type;
			
			writeByte(bout, newItemType);
			if (newItemType == ClassFileInfo.CONSTANT_Class)
			{
				final int value = (Integer) newItem.value;
				writeShort(bout, value);
			}
			else if (newItemType == ClassFileInfo.CONSTANT_Utf8)
			{
				final String value = (String) newItem.value;
				writeModifiedUTF8(bout, value);
			}
			else
			{
				VMLog.__assert( // PRQA S 4547
					false,
					"not done yet for type=" + newItemType);
				throw RecompilerError.unsupportedOperation();
			}
		}
		
		// write the end of the source bytes
		write(bout, sourceBytes, copyFromIndex, this.classFile.getEndIndex() - copyFromIndex);
		
		return bout.toByteArray();
	}
	
	private static void writeByte(ByteArrayOutputStream bout, int value)
	{
		bout.write(value);
	}
	
	private static void writeModifiedUTF8(ByteArrayOutputStream bout, String value)
	{
		final ByteArrayOutputStream encoded = new ByteArrayOutputStream(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			final char c = value.charAt(i);
			// A NUL character fails the first test and takes the two-byte branch, giving C0 80 as
			// modified UTF-8 requires. For example, 0xE9 becomes C3 A9, and characters above
			// 0x7FF, surrogate halves included, take three bytes each.
			if (c != 0 && c < 0x80)
			{
				encoded.write(c);
			}
			else if (c < 0x800)
			{
				encoded.write(0xC0 | c >>> 6);
				encoded.write(0x80 | c & 0x3F);
			}
			else
			{
				encoded.write(0xE0 | c >>> 12);
				encoded.write(0x80 | c >>> 6 & 0x3F);
				encoded.write(0x80 | c & 0x3F);
			}
		}
		// The length prefix counts encoded bytes, not characters.
		writeShort(bout, encoded.size());
		write(bout, encoded.toByteArray());
	}

	/**
	 * Big-endian, so 0x1234 is written as 12 then 34.
	 */
	private static void writeShort(ByteArrayOutputStream bout, int value)
	{
		bout.write(value >>> 8 & 0xFF);
		bout.write(value >>> 0 & 0xFF);
	}

	private static void write(ByteArrayOutputStream bout, byte[] source)
	{
		write(bout, source, 0, source.length);
	}
	
	private static void write(ByteArrayOutputStream bout, byte[] source, int off, int len)
	{
		bout.write(source, off, len);
	}
}
