/*
 * Recompiler consumer that handles only annotation types. It moves each one onto the host loader
 * for guest annotations, records the access flags it had and writes the class header as public.
 */
package valvirel.host.zones.recompiler;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.Modifier;

import org.objectweb.asm.Opcodes;

import valvirel.core.config.VMLog;
import valvirel.core.recompiler.ClassConsumer;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.ReentrantClass;
import valvirel.core.recompiler.ReentrantClassVisitor;
import valvirel.host.AnnotationClassLoader;
import valvirel.host.ClassLoaderBackend;

@Inaccessible
public final class AnnotationClassLoaderConsumer extends ClassConsumer
{
    private AnnotationClassLoaderConsumer(ReentrantClassVisitor visitor)
    {
        super(visitor);
    }

    @Override
    public boolean visitClass(ClassFileInfo info)
    {
        // Accepts every class at this stage; annotation types are picked out by the visitor
        // overload below.
        return true;
    }

    @Override
    public ClassConsumer visitClass(ReentrantClassVisitor visitor)
    {
        final int modifiers = visitor.getModifiers();

        // Non-annotation types get no consumer, so this rewrite does not apply to them.
        if((modifiers & Opcodes.ACC_ANNOTATION) == 0)
        {
            return null;
        }
        return new AnnotationClassLoaderConsumer(visitor);
    }

    @Override
    public boolean consume(int version, int access, String name, String signature, String superName, String[] interfaces)
    {
        final ReentrantClass rc = getReentrantClass();

        // Use the annotation class loader as the backend of this class.
        final ClassLoaderBackend backend = ((ClassLoaderBackend)rc.getClassLoaderReference()).getHostClassLoaderForGuestAnnotations();
        rc.setClassLoaderBackend(backend);

        // Only an AnnotationClassLoader can record the original modifiers, so any other backend is
        // an internal error.
        if(!(backend instanceof AnnotationClassLoader))
        {
            VMLog.__assert(false, "illegal class loader");
            throw new InternalError("Class loader error");
        }
        ((AnnotationClassLoader)backend).setOriginalModifiers(name, access);

        // Make this annotation class accessible
        if((access & Modifier.PUBLIC) == 0)
        {
            access |= Modifier.PUBLIC;
        }
        // Writes the header with PUBLIC added, while the flags recorded above keep the original
        // access.
        getClassWriter().visit(version, access, name, signature, superName, interfaces);
        return true;
    }
}
