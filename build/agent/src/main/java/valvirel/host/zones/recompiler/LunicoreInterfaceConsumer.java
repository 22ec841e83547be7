/*
 * On Java 8 or later, rewrites a class header so that a class directly implementing CharSequence,
 * or one of the listed java.lang.reflect interfaces, also implements a matching hook interface.
 * The hook is inserted just before the interface that matched. visitClass accepts every class and
 * gives each one a fresh consumer. consume returns false and writes nothing when no hook is added;
 * otherwise it emits the header with the widened interface list.
 */
package valvirel.host.zones.recompiler;

import sylara.unsafe.Inaccessible;

import valvirel.core.env.ProGuardNames;
import valvirel.core.recompiler.ClassConsumer;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.ReentrantClassVisitor;
import valvirel.host.jvc.BootInfo;

@Inaccessible
public final class LunicoreInterfaceConsumer extends ClassConsumer
{
	/**
	 * Read once when the class loads; below Java 8, consume never adds a hook.
	 */
	private static final boolean IS_JAVA8PLUS = BootInfo.getJRE().isJava8Plus();
	/**
	 * Slash-separated internal form of the hook names, which is the form that class-file interface
	 * lists use.
	 */
	private static final String DEFAULT_CHAR_SEQUENCE_METHOD_HOOKS = ProGuardNames.valvirel_handle_lunicore_DefaultCharSequenceMethodHooks.replace('.', '/');
	private static final String DEFAULT_ANNOTATED_ELEMENT_METHOD_HOOKS = ProGuardNames.valvirel_handle_lunicore_DefaultAnnotatedElementMethodHooks.replace('.', '/');

	private LunicoreInterfaceConsumer(ReentrantClassVisitor visitor)
	{
		super(visitor);
	}

	@Override
	public boolean visitClass(ClassFileInfo classFileInfo)
	{
		return true;
	}

	@Override
	public ClassConsumer visitClass(ReentrantClassVisitor staticClassVisitor)
	{
		return new LunicoreInterfaceConsumer(staticClassVisitor);
	}

	@Override
	public boolean consume(int version, int access, String name, String signature, String superName, String[] interfaces)
	{
		if((interfaces == null) || (interfaces.length == 0))
		{
			return false;
		}

		// The hook classes themselves are skipped so that neither is given itself as a
		// superinterface, which would be circular.
		if(!IS_JAVA8PLUS || (name.equals(DEFAULT_CHAR_SEQUENCE_METHOD_HOOKS) || name.equals(DEFAULT_ANNOTATED_ELEMENT_METHOD_HOOKS)))
		{
			return false;
		}

		// Each flag caps its hook at one insertion. A class listing both AnnotatedType and
		// TypeVariable gets the annotated-element hook only once, because a repeated interface is
		// invalid in a class file.
		boolean patchedCharSequence = false;
		boolean patchedAnnotatedElement = false;

		for(int i = 0; i < interfaces.length; i++)
		{
			String iface = interfaces[i];

			if(iface != null)
			{
				String addInterface = null;

				if(!patchedCharSequence && iface.equals("java/lang/CharSequence"))
				{
					patchedCharSequence = true;
					addInterface = DEFAULT_CHAR_SEQUENCE_METHOD_HOOKS;
				}
				else if(!patchedAnnotatedElement && (iface.equals("java/lang/reflect/AnnotatedElement") || iface.equals("java/lang/reflect/AnnotatedArrayType") || iface.equals("java/lang/reflect/AnnotatedParameterizedType") || iface.equals("java/lang/reflect/AnnotatedType") || iface.equals("java/lang/reflect/AnnotatedTypeVariable") || iface.equals("java/lang/reflect/AnnotatedWildcardType") || iface.equals("java/lang/reflect/GenericDeclaration") || iface.equals("java/lang/reflect/TypeVariable")))
				{
					patchedAnnotatedElement = true;
					addInterface = DEFAULT_ANNOTATED_ELEMENT_METHOD_HOOKS;
				}
				else
				{
					continue;
				}

				// insert the hook interface before the matched one and skip past it
				String[] newInterfaces = new String[interfaces.length + 1];
				// Example: [A, CharSequence, B] matched at i = 1 becomes [A, hook, CharSequence,
				// B]. The extra i++ moves i to 2, the matched entry, and the loop step then
				// continues at B.
				System.arraycopy(interfaces, 0, newInterfaces, 0, i);
				newInterfaces[i] = addInterface;
				System.arraycopy(interfaces, i, newInterfaces, i + 1, interfaces.length - i);
				interfaces = newInterfaces;
				i++;
			}
		}

		if(!patchedCharSequence && !patchedAnnotatedElement)
		{
			return false;
		}
		else
		{
			getClassWriter().visit(version, access, name, signature, superName, interfaces);
			return true;
		}
	}
}
