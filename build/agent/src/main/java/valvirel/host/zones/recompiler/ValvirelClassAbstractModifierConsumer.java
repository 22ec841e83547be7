/*
 * Clears ACC_ABSTRACT from the header of certain handle classes, depending on the running JRE. On
 * Java 5 or Java 4 this applies to the matching guest toolkit class; on Java 6 and below it
 * applies to the three NIO channel implementation classes. visitClass selects the classes and
 * returns null for the rest; consume rewrites the access flags and writes the header.
 */
package valvirel.host.zones.recompiler;

import sylara.unsafe.Inaccessible;

import org.objectweb.asm.Opcodes;

import valvirel.core.env.ProGuardNames;
import valvirel.core.recompiler.ClassConsumer;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.ReentrantClassVisitor;
import valvirel.host.jvc.BootInfo;

@Inaccessible
public final class ValvirelClassAbstractModifierConsumer extends ClassConsumer
{
	private static final String VALVIREL_HANDLE_AWT_GUESTTOOLKIT_JAVA5PLUS = ProGuardNames.valvirel_handle_awt_GuestToolkitJava5Plus.replace('.', '/');
	private static final String VALVIREL_HANDLE_AWT_GUESTTOOLKIT_JAVA4 = ProGuardNames.valvirel_handle_awt_GuestToolkitJava4.replace('.', '/');
	private static final String VALVIREL_HANDLE_NIO_CHANNELS_DATAGRAMCHANNELIMPL_JAVA4PLUS = ProGuardNames.valvirel_handle_nio_channels_DatagramChannelImplJava4Plus.replace('.', '/');
	private static final String VALVIREL_HANDLE_NIO_CHANNELS_SERVERSOCKETCHANNELIMPL_JAVA4PLUS = ProGuardNames.valvirel_handle_nio_channels_ServerSocketChannelImplJava4Plus.replace('.', '/');
	private static final String VALVIREL_HANDLE_NIO_CHANNELS_SOCKETCHANNELIMPL_JAVA4PLUS = ProGuardNames.valvirel_handle_nio_channels_SocketChannelImplJava4Plus.replace('.', '/');

	private ValvirelClassAbstractModifierConsumer(ReentrantClassVisitor visitor)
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
		int modifiers = staticClassVisitor.getModifiers();

		// Only abstract classes are taken, which consume relies on when it flips the bit.
		if((modifiers & Opcodes.ACC_ABSTRACT) != 0)
		{
			String className = staticClassVisitor.getClassName();

			// Matching is by prefix, so nested classes (the name plus $...) and any other name
			// starting with the same text are taken too.
			if((BootInfo.getJRE().isJava5() && className.startsWith(VALVIREL_HANDLE_AWT_GUESTTOOLKIT_JAVA5PLUS))
			|| (BootInfo.getJRE().isJava4() && className.startsWith(VALVIREL_HANDLE_AWT_GUESTTOOLKIT_JAVA4))
			|| (BootInfo.getJRE().isJava6Minus() && (className.startsWith(VALVIREL_HANDLE_NIO_CHANNELS_DATAGRAMCHANNELIMPL_JAVA4PLUS)
			                                         || className.startsWith(VALVIREL_HANDLE_NIO_CHANNELS_SERVERSOCKETCHANNELIMPL_JAVA4PLUS)
			                                         || className.startsWith(VALVIREL_HANDLE_NIO_CHANNELS_SOCKETCHANNELIMPL_JAVA4PLUS))))
			{
				return new ValvirelClassAbstractModifierConsumer(staticClassVisitor);
			}
		}

		return null;
	}

	@Override
	public boolean consume(int version, int access, String name, String signature, String superName, String[] interfaces)
	{
		// drop the abstract modifier
		access ^= Opcodes.ACC_ABSTRACT;
		// The XOR above clears the bit here because visitClass created this consumer for a class
		// whose header was abstract.
		getClassWriter().visit(version, access, name, signature, superName, interfaces);
		return true;
	}
}
