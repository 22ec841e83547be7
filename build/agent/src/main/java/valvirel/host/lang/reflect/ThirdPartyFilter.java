/*
 * Holds stateless checks over reflected host members. Three of them resolve a member's signature
 * types and return false when one cannot be loaded, reported as NoClassDefFoundError.
 * isSafeObnonexMember decides, from modifiers, package prefixes and the superclass chain, whether
 * a member may be exposed.
 */
package valvirel.host.lang.reflect;

import sylara.unsafe.PrivilegedAccessor;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import valvirel.core.env.ProGuardNames;

class ThirdPartyFilter
{
	boolean isObnonexMethodTypeDefined(Method method)
	{
		try
		{
			// Only NoClassDefFoundError is turned into false; any other error raised while
			// resolving types propagates.
			method.getParameterTypes();
			method.getReturnType();
			return true;
		}
		catch(NoClassDefFoundError ncdfe)
		{
			return false;
		}
	}

	boolean isObnonexFieldTypeDefined(Field field)
	{
		try
		{
			field.getType();
			return true;
		}
		catch(NoClassDefFoundError ncdfe)
		{
			return false;
		}
	}

	boolean isObnonexConstructorTypeDefined(Constructor con)
	{
		try
		{
			con.getParameterTypes();
			return true;
		}
		catch(NoClassDefFoundError ncdfe)
		{
			return false;
		}
	}

	/**
	 * Exposed only if class and member are public, the class is in the handle package, and it does
	 * not extend PrivilegedAccessor. Also, no field, parameter or return type may be in the
	 * valvirel package. Other member kinds give false.
	 */
	boolean isSafeObnonexMember(Class clazz, Member member)
	{
		if(Modifier.isPublic(clazz.getModifiers()) && Modifier.isPublic(member.getModifiers()) &&
			clazz.getName().startsWith(ProGuardNames.VALVIREL_HANDLE_PACKAGE))
		{
			// The walk starts at clazz itself, so PrivilegedAccessor and all of its subclasses are
			// rejected.
			for(Class superClass = clazz; superClass != null; superClass = superClass.getSuperclass())
			{
				if(superClass == PrivilegedAccessor.class)
					return false;
			}
			if(member instanceof Field)
			{
				final Class type = ((Field) member).getType();
				return !type.getName().startsWith(ProGuardNames.VALVIREL_PACKAGE);
			}
			else if(member instanceof Method || member instanceof Constructor)
			{
				// Parameter types are checked first; constructors have no return type, so they
				// pass once their parameters do.
				final Class[] paramTypes = member instanceof Method ? ((Method) member).getParameterTypes() :
					((Constructor) member).getParameterTypes();
				for(Class type : paramTypes)
				{
					if(type.getName().startsWith(ProGuardNames.VALVIREL_PACKAGE))
						return false;
				}
				if(member instanceof Constructor)
					return true;
				final Class returnType = ((Method) member).getReturnType();
				return !returnType.getName().startsWith(ProGuardNames.VALVIREL_PACKAGE);
			}
		}
		return false;
	}
}
