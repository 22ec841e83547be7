/*
 * Represents a hook whose method yields an action. The constructor checks the hook descriptor's
 * shape and works out from its second parameter whether the hook targets a static method. It also
 * forbids the override option for static hooks.
 */
package valvirel.core.recompiler;

import sylara.unsafe.Inaccessible;

@Inaccessible
public class ActionHook extends Hook
{
	static String ACTION_RETURN;
	private final static String REQUIRED_DESCRIPTOR_PREFIX;
	private final static String CLASS_TYPE = "java/lang/Class";
	static {
		// Fixed once at class initialization: typed mode expects a Tag first parameter and an
		// Action return, while untyped mode uses Object for both.
		if (Recompiler.getRecompiler().useTypedHookSignatures()) {
			ACTION_RETURN = ")L" + Action.class.getName().replace('.', '/') + ";";
			REQUIRED_DESCRIPTOR_PREFIX = "(L" + Tag.class.getName().replace('.', '/') + ";L";
		}
		else {
			ACTION_RETURN = ")Ljava/lang/Object;";
			// untyped hook signatures
			REQUIRED_DESCRIPTOR_PREFIX = "(Ljava/lang/Object;L";
		}
	}

	final private boolean forStaticMethod;
	final private boolean override;

	@Override
	protected boolean isCompatibleActionDescriptor(final String descriptor)
	{
		// The untyped return is accepted in both modes, so untyped hooks still load when typed
		// signatures are on.
		return descriptor.endsWith(ActionHook.ACTION_RETURN) ||
			// also accept the untyped descriptor
			descriptor.endsWith(")Ljava/lang/Object;");
	}

	public ActionHook(final String hookClass, final String hookMethod, final String hookDescriptor, final boolean overrideMethod)
	{
		super(hookClass, hookMethod, hookDescriptor);
		if (!isCompatibleActionDescriptor(hookDescriptor)) {
			throw RecompilerError.unsupportedOperation("Invalid return type '" + hookDescriptor + "' in method '" +
				hookMethod + "'");
		}
		if (!hookDescriptor.startsWith(REQUIRED_DESCRIPTOR_PREFIX) &&
			// also accept the untyped descriptor prefix
			!hookDescriptor.startsWith("(Ljava/lang/Object;L")) {
			throw RecompilerError.unsupportedOperation();
		}
		// Uses the length of whichever prefix matched, so the offset points at the second
		// parameter's class name. For "(Ljava/lang/Object;Ljava/lang/Class;...)" the offset is 20.
		final int prefixLength = hookDescriptor.startsWith(REQUIRED_DESCRIPTOR_PREFIX) ?
			REQUIRED_DESCRIPTOR_PREFIX.length() : "(Ljava/lang/Object;L".length();
		// A Class second parameter marks a hook for a static method; anything else counts as
		// non-static.
		forStaticMethod = hookDescriptor.startsWith(CLASS_TYPE + ";", prefixLength);
		if (overrideMethod && forStaticMethod) {
			throw RecompilerError.invalidState("Cannot apply override for static hook " + hookClass + "." +
				hookMethod + hookDescriptor);
		}
		override = overrideMethod;
	}

	/**
	 * The base hook asks to replace no local variable.
	 */
	public boolean replace(@SuppressWarnings ("unused") final int localVariable, @SuppressWarnings ("unused") final ValueInfo type)
	{
		return false;
	}

	public boolean forStaticMethod()
	{
		return forStaticMethod;
	}

	public boolean isOverride()
	{
		return override;
	}
}
