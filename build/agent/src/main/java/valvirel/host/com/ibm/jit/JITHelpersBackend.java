package valvirel.host.com.ibm.jit;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import valvirel.host.lang.reflect.FieldBackend;

/**
 * Host side of the guest's com.ibm.jit.JITHelpers: the figures and addresses are those of the
 * host VM, so each call is made on the host's own JITHelpers instance (an IBM host VM). A host
 * without JITHelpers answers with UnsupportedOperationException.
 */
@Inaccessible
public final class JITHelpersBackend
{
	private static final String HOST_CLASS = "com.ibm.jit.JITHelpers";

	private final Object hostHelpers;

	private JITHelpersBackend(Object hostHelpers)
	{
		this.hostHelpers = hostHelpers;
	}

	/**
	 * The backend of the guest's single JITHelpers instance, bound to the host's instance.
	 */
	public static JITHelpersBackend newHelpers()
	{
		try
		{
			Field helpers = hostClass().getDeclaredField("helpers");
			helpers.setAccessible(true);
			return new JITHelpersBackend(helpers.get(null));
		}
		catch (NoSuchFieldException x)
		{
			throw new UnsupportedOperationException(x);
		}
		catch (IllegalAccessException x)
		{
			throw new UnsupportedOperationException(x);
		}
	}

	public static int javaLangClassJ9ClassOffset()
	{
		return ((Integer) invokeOn(null, "javaLangClassJ9ClassOffset", new Class[0])).intValue();
	}

	public Class getSuperclass(Class param)
	{
		return (Class) invoke("getSuperclass", new Class[] {Class.class}, param);
	}

	public int transformedEncodeUTF16Big(long param1, long param2, int param3)
	{
		return ((Integer) invoke("transformedEncodeUTF16Big", new Class[] {long.class, long.class, int.class}, param1, param2, param3)).intValue();
	}

	public int transformedEncodeUTF16Little(long param1, long param2, int param3)
	{
		return ((Integer) invoke("transformedEncodeUTF16Little", new Class[] {long.class, long.class, int.class}, param1, param2, param3)).intValue();
	}

	public void GPUHelper()
	{
		invoke("GPUHelper", new Class[] {});
	}

	public boolean is32Bit()
	{
		return ((Boolean) invoke("is32Bit", new Class[] {})).booleanValue();
	}

	public int getNumBitsInReferenceField()
	{
		return ((Integer) invoke("getNumBitsInReferenceField", new Class[] {})).intValue();
	}

	public int getNumBytesInReferenceField()
	{
		return ((Integer) invoke("getNumBytesInReferenceField", new Class[] {})).intValue();
	}

	public int getNumBitsInDescriptionWord()
	{
		return ((Integer) invoke("getNumBitsInDescriptionWord", new Class[] {})).intValue();
	}

	public int getNumBytesInDescriptionWord()
	{
		return ((Integer) invoke("getNumBytesInDescriptionWord", new Class[] {})).intValue();
	}

	public int getNumBytesInJ9ObjectHeader()
	{
		return ((Integer) invoke("getNumBytesInJ9ObjectHeader", new Class[] {})).intValue();
	}

	public int getJ9ClassFromClass32(Class param)
	{
		return ((Integer) invoke("getJ9ClassFromClass32", new Class[] {Class.class}, param)).intValue();
	}

	public Class getClassFromJ9Class32(int param)
	{
		return (Class) invoke("getClassFromJ9Class32", new Class[] {int.class}, param);
	}

	public int getTotalInstanceSizeFromJ9Class32(int param)
	{
		return ((Integer) invoke("getTotalInstanceSizeFromJ9Class32", new Class[] {int.class}, param)).intValue();
	}

	public int getInstanceDescriptionFromJ9Class32(int param)
	{
		return ((Integer) invoke("getInstanceDescriptionFromJ9Class32", new Class[] {int.class}, param)).intValue();
	}

	public int getDescriptionWordFromPtr32(int param)
	{
		return ((Integer) invoke("getDescriptionWordFromPtr32", new Class[] {int.class}, param)).intValue();
	}

	public long getJ9ClassFromClass64(Class param)
	{
		return ((Long) invoke("getJ9ClassFromClass64", new Class[] {Class.class}, param)).longValue();
	}

	public Class getClassFromJ9Class64(long param)
	{
		return (Class) invoke("getClassFromJ9Class64", new Class[] {long.class}, param);
	}

	public long getTotalInstanceSizeFromJ9Class64(long param)
	{
		return ((Long) invoke("getTotalInstanceSizeFromJ9Class64", new Class[] {long.class}, param)).longValue();
	}

	public long getInstanceDescriptionFromJ9Class64(long param)
	{
		return ((Long) invoke("getInstanceDescriptionFromJ9Class64", new Class[] {long.class}, param)).longValue();
	}

	public long getDescriptionWordFromPtr64(long param)
	{
		return ((Long) invoke("getDescriptionWordFromPtr64", new Class[] {long.class}, param)).longValue();
	}

	public int getNumSlotsInObject(Class param)
	{
		return ((Integer) invoke("getNumSlotsInObject", new Class[] {Class.class}, param)).intValue();
	}

	public int getSlotIndex(Field param)
	{
		return ((Integer) invoke("getSlotIndex", new Class[] {Field.class}, param)).intValue();
	}

	/**
	 * The slot of the host field behind the guest's Field.
	 */
	public int getSlotIndex(FieldBackend param)
	{
		return ((Integer) invoke("getSlotIndex", new Class[] {Field.class}, param.getBackendField())).intValue();
	}

	public boolean isDescriptorPointerTagged(int param1, long param2)
	{
		return ((Boolean) invoke("isDescriptorPointerTagged", new Class[] {int.class, long.class}, param1, param2)).booleanValue();
	}

	public int getRomClassFromJ9Class32(int param)
	{
		return ((Integer) invoke("getRomClassFromJ9Class32", new Class[] {int.class}, param)).intValue();
	}

	public int getSuperClassesFromJ9Class32(int param)
	{
		return ((Integer) invoke("getSuperClassesFromJ9Class32", new Class[] {int.class}, param)).intValue();
	}

	public int getClassDepthAndFlagsFromJ9Class32(int param)
	{
		return ((Integer) invoke("getClassDepthAndFlagsFromJ9Class32", new Class[] {int.class}, param)).intValue();
	}

	public int getBackfillOffsetFromJ9Class32(int param)
	{
		return ((Integer) invoke("getBackfillOffsetFromJ9Class32", new Class[] {int.class}, param)).intValue();
	}

	public int getArrayShapeFromRomClass32(int param)
	{
		return ((Integer) invoke("getArrayShapeFromRomClass32", new Class[] {int.class}, param)).intValue();
	}

	public int getModifiersFromRomClass32(int param)
	{
		return ((Integer) invoke("getModifiersFromRomClass32", new Class[] {int.class}, param)).intValue();
	}

	public long getRomClassFromJ9Class64(long param)
	{
		return ((Long) invoke("getRomClassFromJ9Class64", new Class[] {long.class}, param)).longValue();
	}

	public long getSuperClassesFromJ9Class64(long param)
	{
		return ((Long) invoke("getSuperClassesFromJ9Class64", new Class[] {long.class}, param)).longValue();
	}

	public long getClassDepthAndFlagsFromJ9Class64(long param)
	{
		return ((Long) invoke("getClassDepthAndFlagsFromJ9Class64", new Class[] {long.class}, param)).longValue();
	}

	public long getBackfillOffsetFromJ9Class64(long param)
	{
		return ((Long) invoke("getBackfillOffsetFromJ9Class64", new Class[] {long.class}, param)).longValue();
	}

	public int getArrayShapeFromRomClass64(long param)
	{
		return ((Integer) invoke("getArrayShapeFromRomClass64", new Class[] {long.class}, param)).intValue();
	}

	public int getModifiersFromRomClass64(long param)
	{
		return ((Integer) invoke("getModifiersFromRomClass64", new Class[] {long.class}, param)).intValue();
	}

	public int getClassFlagsFromJ9Class32(int param)
	{
		return ((Integer) invoke("getClassFlagsFromJ9Class32", new Class[] {int.class}, param)).intValue();
	}

	public int getClassFlagsFromJ9Class64(long param)
	{
		return ((Integer) invoke("getClassFlagsFromJ9Class64", new Class[] {long.class}, param)).intValue();
	}

	public Object optimizedClone(Object param)
	{
		return invoke("optimizedClone", new Class[] {Object.class}, param);
	}

	public boolean isPackedObject32(int param)
	{
		return ((Boolean) invoke("isPackedObject32", new Class[] {int.class}, param)).booleanValue();
	}

	public boolean isPackedObject64(long param)
	{
		return ((Boolean) invoke("isPackedObject64", new Class[] {long.class}, param)).booleanValue();
	}

	private Object invoke(String name, Class[] parameterTypes, Object... args)
	{
		return invokeOn(hostHelpers, name, parameterTypes, args);
	}

	private static Class<?> hostClass()
	{
		try
		{
			return Class.forName(HOST_CLASS, false, null);
		}
		catch (ClassNotFoundException x)
		{
			throw new UnsupportedOperationException(HOST_CLASS + " is not available on the host", x);
		}
	}

	private static Object invokeOn(Object target, String name, Class[] parameterTypes, Object... args)
	{
		Method method;
		try
		{
			method = hostClass().getDeclaredMethod(name, parameterTypes);
			method.setAccessible(true);
		}
		catch (NoSuchMethodException x)
		{
			throw new UnsupportedOperationException(x);
		}
		try
		{
			return method.invoke(target, args);
		}
		catch (IllegalAccessException x)
		{
			throw new UnsupportedOperationException(x);
		}
		catch (InvocationTargetException x)
		{
			Throwable cause = x.getCause();
			if (cause instanceof RuntimeException)
			{
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error)
			{
				throw (Error) cause;
			}
			throw new IllegalStateException(cause);
		}
	}
}
