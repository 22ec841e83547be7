/*
 * Builds the bytecode of a final class that forwards selected methods to an ObjectProxy instance.
 * The constructor walks the impl's class chain up to ObjectProxy and collects methods annotated
 * with ObjectProxyMethod. For each one it records which impl signature serves each proxied
 * signature. getProxyCode then emits the class: it extends the super type, or Object when that
 * type is an interface, and implements ObjectProxyImpl plus the extra interfaces. It holds a
 * private transient "proxy" field, one forwarder per recorded signature whose types resolve in the
 * loader, and a getProxy method returning the field.
 */
package valvirel.core.proxies;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.NSLRSupport;

final class ObjectProxyGenerator implements Opcodes
{
	/**
	 * Shared by all generators and only incremented inside the synchronized generateName, so each
	 * generated name in this class's loader gets a distinct numeric suffix.
	 */
	private static int generatedCount = 0;

	final private ClassLoader loader;
	final private Class superType;
	final private Class[] superInterfaces;
	final private ObjectProxy typeProxy;
	final private String proxyName;
	/**
	 * Maps a proxied signature "name(desc)" to the impl signature "name(desc)" that serves it;
	 * getProxyCode emits one forwarder per key.
	 */
	final private HashMap<String, String> implMethods;

	ObjectProxyGenerator(final ClassLoader loader, final Class superType, final Class[] interfaces, final ObjectProxy impl)
	{
		implMethods = new HashMap<String, String>();
		this.loader = loader;
		this.superType = superType;
		superInterfaces = interfaces;
		typeProxy = impl;
		this.proxyName = generateName(superType, impl);
		//
		// process method annotations, walking up the class hierarchy
		for (Class nextClass = impl.getClass(); nextClass != ObjectProxy.class; nextClass = nextClass.getSuperclass()) {
			// Subclasses are scanned before their superclasses, so when both map the same proxied
			// signature, the subclass mapping is kept.
			final Method[] methods = nextClass.getDeclaredMethods();
			for (final Method method : methods) {
				final ObjectProxyMethod methodAnno = method.getAnnotation(ObjectProxyMethod.class);
				if (methodAnno != null) {
					// Only public instance methods may carry the annotation, because the generated
					// code calls them with INVOKEVIRTUAL on the field; anything else is reported
					// and construction aborts.
					if (!Modifier.isPublic(method.getModifiers()) || Modifier.isStatic(method.getModifiers())) {
						BuiltInSelfTest.RECOMPILER.fail("Invalid ObjectProxyMethod '" + method + "'");
						throw new UnsupportedOperationException("Invalid ObjectProxyMethod");
					}
					final String methodDesc = Type.getMethodDescriptor(method);
					String[] proxiedMethods = methodAnno.value();
					// An empty or null value proxies the method under its own signature, e.g. "int
					// size()" maps "size()I" to "size()I".
					if (proxiedMethods == null || proxiedMethods.length == 0) {
						proxiedMethods = new String[] { method.getName() + methodDesc};
					}
					else {
						for (int i = 0; i < proxiedMethods.length; i ++) {
							String proxMeth = proxiedMethods[i];
							// Everything up to and including the first dot is dropped, so
							// "Foo.bar(I)V" becomes "bar(I)V".
							final int dotIndex = proxMeth.indexOf('.');
							if (dotIndex >= 0) {
								proxMeth = proxMeth.substring(dotIndex + 1, proxMeth.length());
							}
							final String encodedMeth = NSLRSupport.encodeDescriptor(proxMeth);
							// This is a reference comparison, so the entry is rewritten whenever
							// encodeDescriptor returns a different String instance, even one with
							// equal content.
							if (dotIndex >= 0 || encodedMeth != proxMeth) {
								proxiedMethods[i] = encodedMeth;
							}
						}
					}
					for (final String proxMeth : proxiedMethods) {
						// Keys are proxied signatures and values the impl signature; the first
						// mapping for a key is kept.
						if (!implMethods.containsKey(proxMeth)) {
							implMethods.put(proxMeth, method.getName() + methodDesc);
						}
					}
				}
			}
		}
	} // ObjectProxyGenerator()

	private static synchronized String generateName(final Class superType, final ObjectProxy impl)
	{
		// Produces an internal name with slashes inside the impl's package, e.g. impl a.b.Impl on
		// the third call gives "a/b/Impl$Proxy3".
		return impl.getClass().getName().replace('.', '/') + "$Proxy" + String.valueOf(++generatedCount);
	}

	String getProxyName()
	{
		return proxyName;
	}

	String getProxyField()
	{
		return "proxy";
	}

	byte[] getProxyCode()
	{
		// Flag 0 means ASM computes neither frames nor max values, so each visitMaxs below must be
		// exact. The emitted methods have no branches, so they need no stack map frames.
		final ClassWriter cv = new ClassWriter(0);
		//
		// 1. construct class-header and proxy field
		final ArrayList<String> superIfaces = new ArrayList<String>();
		superIfaces.add(ObjectProxyImpl.class.getName().replace('.', '/'));
		final String superName;
		// An interface cannot be a superclass, so Object becomes the super and the type is added
		// to the interface list.
		if (superType.isInterface()) {
			superName = "java/lang/Object";
			superIfaces.add(superType.getName().replace('.', '/'));
		}
		else {
			superName = superType.getName().replace('.', '/');
		}
		if (superInterfaces != null) {
			for (int i = 0; i < superInterfaces.length; i ++) {
				superIfaces.add(superInterfaces[i].getName().replace('.', '/'));
			}
		}
		cv.visit(V1_6, ACC_PUBLIC | ACC_FINAL | ACC_SUPER, getProxyName(), null, superName, superIfaces.toArray(new String[0]));
		//
		final String typeProxyName = typeProxy.getClass().getName().replace('.', '/');
		// field for ObjectProxy
		FieldVisitor fv = cv.visitField(ACC_PRIVATE | ACC_TRANSIENT, "proxy", "L" + typeProxyName + ";", null, null);
		fv.visitEnd();
		//
		// 2. construct a delegating method for each proxied method
		for (final String addSig : implMethods.keySet()) {
			final String addName = getName(addSig);
			final String addDesc = getDesc(addSig);
			// A signature naming a class the loader cannot resolve under the same name is skipped
			// without error, and the proxy simply lacks that method.
			if (!isMethodSupported(addDesc)) {
				continue;
			}
			final MethodVisitor mv = cv.visitMethod(ACC_PUBLIC | ACC_FINAL, addName, addDesc, null, null);
			mv.visitCode();
			mv.visitVarInsn(ALOAD, 0);
			mv.visitFieldInsn(GETFIELD, getProxyName(), "proxy", "L" + typeProxyName + ";");
			//
			int varSlots = 1;
			final Type[] args = Type.getArgumentTypes(addDesc);
			for (final Type arg : args) {
				// getOpcode(ILOAD) gives the load instruction for the argument's type: ILOAD,
				// LLOAD, FLOAD, DLOAD or ALOAD. Slot 0 holds this.
				mv.visitVarInsn(arg.getOpcode(ILOAD), varSlots);
				// long/double take 2 slots
				if (arg.getSort() == Type.LONG || arg.getSort() == Type.DOUBLE) {
					// For "(JI)V" the long loads from slot 1 and the int from slot 3, and varSlots
					// ends at 4.
					varSlots ++;
				}
				varSlots++;
			}
			// delegate to the implementing method of the proxy
			final String implSig = implMethods.get(addSig);
			final String implName = getName(implSig);
			final String implDesc = getDesc(implSig);
			mv.visitMethodInsn(INVOKEVIRTUAL, typeProxyName, implName, implDesc, false);
			//
			final Type retType = Type.getReturnType(addDesc);
			if ((retType.getSort() == Type.OBJECT || retType.getSort() == Type.ARRAY) &&
				!retType.equals(Type.getReturnType(implDesc))) {
				// A cast is only needed when the reference return types differ, e.g. impl returns
				// Object and the proxied method returns String, giving CHECKCAST java/lang/String.
				mv.visitTypeInsn(CHECKCAST, retType.getInternalName());
			}
			mv.visitInsn(retType.getOpcode(IRETURN));
			// At the call the stack holds the receiver plus all arguments, which is varSlots
			// words. A no-arg method returning long still needs 2, hence the max with the return
			// size.
			mv.visitMaxs(Math.max(varSlots, retType.getSize()), varSlots);
			mv.visitEnd();
		}
		// getProxy() for ObjectProxyImpl
		final MethodVisitor mv = cv.visitMethod(ACC_PUBLIC | ACC_FINAL, "getProxy", "()L" +
			ObjectProxy.class.getName().replace('.', '/') + ";", null, null);
		mv.visitCode();
		mv.visitVarInsn(ALOAD, 0);
		mv.visitFieldInsn(GETFIELD, getProxyName(), "proxy", "L" + typeProxyName + ";");
		mv.visitInsn(ARETURN);
		// Only this and the loaded field are ever on the stack, and the sole local is this.
		mv.visitMaxs(1, 1);
		mv.visitEnd();
		//
		cv.visitEnd();
		return cv.toByteArray();
	}

	private boolean isMethodSupported(final String desc)
	{
		final Type[] argTypes = Type.getArgumentTypes(desc);
		for (final Type t : argTypes) {
			if (!isTypeSupported(t)) {
				return false;
		}
		}
		final Type retType = Type.getReturnType(desc);
		return isTypeSupported(retType);
	}

	private boolean isTypeSupported(Type type)
	{
		// Strips array dimensions so "[[Ljava/lang/String;" is judged by String. Primitives and
		// void pass at once.
		for (;type.getSort() == Type.ARRAY; type = type.getElementType()) {
		}
		if (type.getSort() != Type.OBJECT) {
			return true;
		}
		//
		try {
			// check that the class is visible to the loader under the same name
			final String name = NSLRSupport.encodeName(type.getInternalName().replace('/', '.'));
			// Passing false avoids running static initializers while probing.
			final Class clazz = Class.forName(name, false, loader);
			return clazz != null && name.equals(clazz.getName());
		} catch (final ClassNotFoundException missing) {
			return false;
		} catch (final Throwable error) {
			// Any other failure, such as a linkage error, is reported when self-testing is enabled
			// and treated as unsupported.
			BuiltInSelfTest.RECOMPILER.failIfEnabled(error);
			return false;
		}
	}

	private static String getName(final String sig)
	{
		// Splits "bar(I)V" into "bar" and "(I)V". A signature without '(' makes indexOf return -1,
		// and substring throws.
		return sig.substring(0, sig.indexOf('('));
	}

	private static String getDesc(final String sig)
	{
		return sig.substring(sig.indexOf('('), sig.length());
	}
}
