/*
 * Records the expected type of each local variable slot in a list and checks queries against it.
 * Unrecorded slots read as SKIP and the second slot of a long or double reads as VOID. replace
 * returns true for a matching type and false for an unrecorded slot, and it throws for a
 * conflicting type.
 */
package valvirel.core.recompiler;

import sylara.unsafe.Inaccessible;

import java.util.ArrayList;

@Inaccessible
public class LocalVariableHook extends ActionHook
{
	private final ArrayList<ValueInfo> localVariables;

	public LocalVariableHook(String hookClass, String hookMethod, String hookDescriptor, boolean override, ValueInfo... variables)
	{
		super(hookClass, hookMethod, hookDescriptor, override);
		this.localVariables = new ArrayList<>(variables.length);
		// The array is laid out by slot, so the entry after LONG or DOUBLE is skipped: for {INT,
		// LONG, x, FLOAT}, slots 0, 1 and 3 are set and x is ignored.
		for(int index = 0; index < variables.length; index++)
		{
			final ValueInfo varType = variables[index];
			set(index, varType);
			if(varType == ValueInfo.LONG || varType == ValueInfo.DOUBLE)
				index++;
		}
	}

	public LocalVariableHook(String hookClass, String hookMethod, String hookDescriptor, boolean override,
						int maxLocalVariables)
	{
		super(hookClass, hookMethod, hookDescriptor, override);
		this.localVariables = new ArrayList<>(maxLocalVariables);
	}

	public LocalVariableHook(String hookClass, String hookMethod, String hookDescriptor, boolean override)
	{
		super(hookClass, hookMethod, hookDescriptor, override);
		this.localVariables = new ArrayList<>();
	}

	public void set(int localVariable, ValueInfo varType)
	{
		if(varType == null || varType == ValueInfo.VOID || varType == ValueInfo.COMPOUND)
			throw RecompilerError.unsupportedOperation();
		ensureCapacity(localVariable, varType);
		this.localVariables.set(localVariable, varType);
		// Wide values occupy the following slot as well
		if(varType == ValueInfo.LONG || varType == ValueInfo.DOUBLE)
			this.localVariables.set(localVariable + 1, ValueInfo.VOID);
		if(localVariable == 0)
			return;

		// Writing into the second slot of an earlier wide variable breaks that variable, so its
		// entry becomes VOID and later get calls on it throw.
		final ValueInfo prevType = this.localVariables.get(localVariable - 1);
		if(prevType == ValueInfo.LONG || prevType == ValueInfo.DOUBLE)
			this.localVariables.set(localVariable - 1, ValueInfo.VOID);
	}

	public ValueInfo get(int localVariable)
	{
		// Slots past the recorded list are unknown rather than wrong, so they report SKIP;
		// negative slots and second halves throw.
		if(localVariable >= this.localVariables.size())
			return ValueInfo.SKIP;
		if(localVariable < 0 || this.localVariables.get(localVariable) == ValueInfo.VOID)
			throw RecompilerError.invalidState();
		return this.localVariables.get(localVariable);
	}

	@Override
	public boolean replace(int localVariable, ValueInfo type)
	{
		final ValueInfo replacedType = get(localVariable);
		if(replacedType == type)
			return true;
		else if(replacedType != ValueInfo.SKIP)
			throw RecompilerError.invalidState();
		else
			return false;
	}

	private void ensureCapacity(int localVariable, ValueInfo type)
	{
		// Wide types also need their second slot: on an empty list, set(2, LONG) grows it to four
		// entries, ending SKIP, SKIP, LONG, VOID.
		if(type == ValueInfo.LONG || type == ValueInfo.DOUBLE)
			localVariable++;
		for(int i = this.localVariables.size(); i <= localVariable; i++)
			this.localVariables.add(ValueInfo.SKIP);
	}
}
