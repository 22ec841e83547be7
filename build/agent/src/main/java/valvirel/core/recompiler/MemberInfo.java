/*
 * Pairs a member name with a descriptor, building the descriptor from reflection objects or class
 * arrays through ASM's Type and passing it through NSLRSupport.decodeDescriptor. Instances also
 * link through nextMember into a singly linked list, which addMember, removeMember and getMember
 * treat as a set keyed by name and descriptor. Equality needs both fields set, so an unset
 * instance equals nothing, not even itself, and hashes to 0.
 */
package valvirel.core.recompiler;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;

import org.objectweb.asm.Type;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.NSLRSupport;

@Inaccessible
public final class MemberInfo
{
	private String name;
	private String descriptor;

	/**
	 * Link to the next entry of the member list; null at the tail.
	 */
	private MemberInfo nextMember;

	public MemberInfo()
	{

	}

	public MemberInfo(String memberName, String memberDescriptor)
	{
		set(memberName, memberDescriptor);
	}

	public MemberInfo(Member member)
	{
		if(member instanceof Field)
			set((Field)member);
		else if(member instanceof Method)
			set((Method)member);
		else if(member instanceof Constructor<?>)
			set((Constructor<?>)member);
		else
		{
			// Null fails every instanceof test above, so it is reported here as a
			// NullPointerException instead of as an unsupported member.
			if(member == null)
				throw new NullPointerException();
			throw BuiltInSelfTest.REFLECTION.failIfEnabledWithThrow("Unsupported member '" + member + "' of type '" + member.getClass() + "'");
		}
	}
	
	public MemberInfo(Field field)
	{
		set(field);
	}

	public MemberInfo(java.lang.reflect.Constructor<?> constructor)
	{
		set(constructor);
	}

	public MemberInfo(Method method)
	{
		set(method);
	}

	public MemberInfo(String name, Class<?> type)
	{
		set(name, type);
	}

	public MemberInfo(String name, Class<?>[] paramTypes, Class<?> returnType)
	{
		set(name, paramTypes, returnType);
	}

	public MemberInfo(Class<?>[] paramTypes)
	{
		set(paramTypes);
	}

	public MemberInfo set(String memberName, String memberDescriptor)
	{
		this.name = memberName;
		this.descriptor = memberDescriptor;
		return this;
	}

	public MemberInfo set(Field field)
	{
		// Descriptors from reflection objects are decoded with the declaring class's loader; the
		// class-based overloads below call the overload without a loader.
		return set(
				field.getName(),
				NSLRSupport.decodeDescriptor(
						field.getDeclaringClass().getClassLoader(),
						Type.getDescriptor(field.getType())));
	}

	public MemberInfo set(Method method)
	{
		return set(
				method.getName(),
				NSLRSupport.decodeDescriptor(
						method.getDeclaringClass().getClassLoader(),
						Type.getMethodDescriptor(method)));
	}

	public MemberInfo set(java.lang.reflect.Constructor<?> constructor)
	{
		return set(
				"<init>",
				NSLRSupport.decodeDescriptor(
						constructor.getDeclaringClass().getClassLoader(),
						Type.getConstructorDescriptor(constructor)));
	}

	public MemberInfo set(String name, Class<?> type)
	{
		return set(name, NSLRSupport.decodeDescriptor(Type.getDescriptor(type)));
	}

	public MemberInfo set(String name, Class<?>[] paramTypes, Class<?> returnType)
	{
		// Builds a method descriptor by hand, e.g. name f with {int.class, String.class} and
		// void.class gives (ILjava/lang/String;)V before decoding.
		StringBuilder desc = new StringBuilder();
		desc.append('(');
		for(Class<?> param : paramTypes)
			desc.append(Type.getDescriptor(param));
		desc.append(')');
		desc.append(Type.getDescriptor(returnType));
		return set(name, NSLRSupport.decodeDescriptor(desc.toString()));
	}

	public MemberInfo set(Class<?>[] paramTypes)
	{
		return set("<init>", paramTypes, void.class);
	}

	public String getName()
	{
		return this.name;
	}

	public String getDescriptor()
	{
		return this.descriptor;
	}

	@Override
	public int hashCode()
	{
		String thisName = this.name;
		String thisDescriptor = this.descriptor;
		// Consistent with equals, which never holds for an instance missing either field.
		if(thisName != null && thisDescriptor != null)
			return thisName.hashCode() + thisDescriptor.hashCode();
		else
			return 0;
	}

	@Override
	public boolean equals(Object other)
	{
		String thisName = this.name;
		String thisDescriptor = this.descriptor;
		if(thisName != null && thisDescriptor != null && other instanceof MemberInfo)
		{
			MemberInfo otherInfo = (MemberInfo)other;
			return thisName.equals(otherInfo.name) && thisDescriptor.equals(otherInfo.descriptor);
		}
		else
			return false;
	}

	public boolean equals(String name, String desc)
	{
		String thisName = this.name;
		String thisDescriptor = this.descriptor;
		if(thisName != null && thisDescriptor != null)
			return thisName.equals(name) && thisDescriptor.equals(desc);
		else
			return false;
	}

	@Override
	public String toString()
	{
		String thisName = this.name;
		String thisDescriptor = this.descriptor;
		// An unset field prints as null, e.g. null:null for an empty instance.
		if(thisName == null || thisDescriptor == null)
			return thisName + ":" + thisDescriptor;
		else
		{
			// The extra character leaves room for the colon added before a field descriptor.
			StringBuilder builder = new StringBuilder(thisName.length() + thisDescriptor.length() + 1);
			appendToImpl(builder, thisName, thisDescriptor);
			return builder.toString();
		}
	}

	public void appendTo(StringBuilder builder)
	{
		String thisName = this.name;
		String thisDescriptor = this.descriptor;
		if(thisName == null || thisDescriptor == null)
			builder.append(thisName).append(':').append(thisDescriptor);
		else
			appendToImpl(builder, thisName, thisDescriptor);
	}

	private static void appendToImpl(StringBuilder builder, String thisName, String thisDescriptor)
	{
		builder.append(thisName);
		// Method descriptors start with '(' and follow the name directly, as in size()I, while
		// field descriptors get a colon, as in count:I.
		if(thisDescriptor.charAt(0) != '(')
			builder.append(':');
		builder.append(thisDescriptor);
	}

	@Override
	public MemberInfo clone()
	{
		String thisName = this.name;
		String thisDescriptor = this.descriptor;
		// Copies only name and descriptor; the copy starts with no nextMember.
		if(thisName != null && thisDescriptor != null)
			return new MemberInfo(this.name, this.descriptor);
		else
			return new MemberInfo();
	}
	
	public MemberInfo getNextMember()
	{
		return this.nextMember;
	}
	
	public MemberInfo setNextMember(MemberInfo next)
	{
		this.nextMember = next;
		return this;
	}

	public MemberInfo addMember(MemberInfo add)
	{
		// Walks the whole chain from this head; if any entry already has the same name and
		// descriptor nothing changes. Otherwise add is linked after the tail together with any
		// chain it already carries. Returns the head either way.
		MemberInfo next = this, prev;
		do
		{
			if(next.equals(add.name, add.descriptor))
				return this;
			prev = next;
		}
		while((next = next.nextMember) != null);
		prev.nextMember = add;
		return this;
	}

	public MemberInfo removeMember(MemberInfo remove)
	{
		MemberInfo next = this, prev = null;
		do
		{
			// Only the first matching entry is unlinked.
			if(next.equals(remove.name, remove.descriptor))
			{
				// Removing the head returns its successor, possibly null, as the new head, so
				// callers must use the returned value; the removed entry keeps its own nextMember
				// link.
				if(prev == null)
					return next.nextMember;
				prev.nextMember = next.nextMember;
				return this;
			}
			prev = next;
		}
		while((next = next.nextMember) != null);
		return this;
	}

	public MemberInfo getMember(MemberInfo info)
	{
		return getMember(info.getName(), info.getDescriptor());
	}

	public boolean hasMember(MemberInfo info)
	{
		return getMember(info) != null;
	}
	
	public MemberInfo getMember(String name, String descriptor)
	{
		MemberInfo next = this;
		// Linear scan from this head that returns the first entry with equal name and descriptor,
		// or null; entries with an unset field never match.
		do
		{
			if(next.equals(name, descriptor))
				return next;
		}
		while((next = next.nextMember) != null);
		return null;
	}

	public boolean hasMember(String name, String descriptor)
	{
		return getMember(name, descriptor) != null;
	}
	
}
