/*
 * Abstract host-side bridge for guest agents: a concrete subclass is constructed once with the
 * container it serves, and it is stored in a static slot. After enableJavaAgents it is also
 * registered with that container. Subclasses supply class transformation and bytecode lookup. The
 * shared methods send bootstrap class path additions, object sizes and modifiability checks to the
 * container's bootstrap loader or to the instrumentation API returned by HostInit. RedefineClasses
 * collects recompiled definitions through addClass and submits them in a single redefineClasses
 * call when redefine runs.
 */
package valvirel.host.lang;

import sylara.unsafe.Inaccessible;

import java.io.File;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.UnmodifiableClassException;
import java.net.MalformedURLException;
import java.util.ArrayList;

import valvirel.core.config.VMLog;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.host.BootstrapClassLoader;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.ClassLoaderProxy;
import valvirel.host.HostInit;
import valvirel.host.jvc.Container;
import valvirel.host.jvc.ContainerReference;
import valvirel.host.zones.recompiler.GuestRecompiler;

@Inaccessible
public abstract class AgentGuestAccessor
{
	private static AgentGuestAccessor SINGLETON;
	private Container container;
	
	/**
	 * Dereferences the container first and then refuses a second instance: if a singleton already
	 * exists, it fails the assertion and throws InternalError. As a result, only the first
	 * subclass constructed becomes what getSingleton returns.
	 */
	protected AgentGuestAccessor(final ContainerReference containerReference)
	{
		this.container = containerReference.dereference();
		if ( SINGLETON != null )
		{
			VMLog.__assert(false, "attempting to initialize duplicate agent handler class");
			throw new InternalError("Agent error");
		}
        
        // Setting singleton at the very end of constructor
        SINGLETON = this;
	}
	
	/**
	 * Returns null until a subclass constructor has completed.
	 */
	public static AgentGuestAccessor getSingleton()
	{
		return SINGLETON;
	}
	
	/**
	 * Registration is separate from construction, so the container is not handed this accessor
	 * until this method runs.
	 */
	public void enableJavaAgents()
	{
		this.container.setAgentGuestAccessor(this);
	}

	public abstract byte[] transformClassFromHost(String name, byte[] bytecode, int offset, int length, ClassLoaderProxy loader);
	
	public abstract ClassFileInfo getBytecodeForClass(Class clazz);
	
	/**
	 * The string is treated as a file path, relative paths resolving against the working
	 * directory. It is converted to a URL and appended to the container's bootstrap loader.
	 */
	public void addToBootstrapClassPath(final String fileResource) throws MalformedURLException
	{
		final BootstrapClassLoader bootstrapLoader = this.container.getBootstrapClassLoader();
		bootstrapLoader.addURL(new File(fileResource).toURL());
	}
	
	public static long getObjectSize(final Object objectToSize)
	{
		return HostInit.getInstrumentationAPI().getObjectSize(objectToSize);
	}
	
	/**
	 * Classes that the bootstrap loader reports as Obnonex are always reported as unmodifiable.
	 * Every other class gets the instrumentation API's answer.
	 */
	public static boolean isModifiableClass(final Class<?> theClass)
	{
		// internal bootstrap loader classes should not be known to guest
		if ( BootstrapClassLoader.isObnonexClass(theClass.getName()) )
		{
			return false;
		}
		
		return HostInit.getInstrumentationAPI().isModifiableClass(theClass);
	}

	/**
	 * Accumulates class redefinitions. The list is created only when the first class is accepted,
	 * so calling redefine on an instance with nothing added does nothing.
	 */
	public static final class RedefineClasses
	{
		private ArrayList<ClassDefinition> newDefs;
		
		/**
		 * When recompilation returns null, the class is dropped silently and nothing is reported
		 * to the caller.
		 */
		public void addClass(final Class<?> clazz, final byte[] newData)
		{
			final byte[] recompiled = recompileClass(clazz, newData);
			if ( recompiled != null )
			{
				if ( this.newDefs == null )
				{
					this.newDefs = new ArrayList<ClassDefinition>();
				}
				
				this.newDefs.add(new ClassDefinition(clazz, recompiled));
			}
		}
		
		/**
		 * Only classes whose defining loader is a ClassLoaderBackend are recompiled, and the whole
		 * array is passed as the range 0 to length. Any exception from the recompiler is turned
		 * into null.
		 */
		private byte[] recompileClass(final Class<?> clazz, final byte[] source)
		{
			final ClassLoader loader = clazz.getClassLoader();
			if ( !(loader instanceof ClassLoaderBackend) )
			{
				return null;
			}
			
			try
			{
				return GuestRecompiler.getRecompiler().recompileClass(clazz, source, 0, source.length);
			}
			catch ( Exception failed )
			{
				return null;
			}
		}
		
		/**
		 * Exceptions from the instrumentation API propagate to the caller. The list is never
		 * cleared, so a second call resubmits the same definitions.
		 */
		public void redefine() throws ClassNotFoundException, UnmodifiableClassException
		{
			if ( this.newDefs == null || this.newDefs.size() <= 0 )
			{
				return;
			}
			
			HostInit.getInstrumentationAPI().redefineClasses(this.newDefs.toArray(new ClassDefinition[0]));
		}
	}
}
