package valvirel.host.zones.recompiler;

import sylara.unsafe.Inaccessible;

import valvirel.core.recompiler.ClassConsumer;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.ReentrantClassVisitor;

/**
 * For classes whose names start with "java/lang/Character$" or "java/lang/String$", returns a
 * consumer that answers true for the InnerClasses entries of Character$UnicodeScript,
 * Character$UnicodeBlock, Character$Subset and String$CaseInsensitiveComparator. Every other class
 * gets no consumer.
 */
@Inaccessible
public final class LunicoreInnerClassConsumer
        extends ClassConsumer {
    @Override
    public boolean visitClass(ClassFileInfo fileInfo) {
        return true;
    }

    @Override
    public ClassConsumer visitClass(ReentrantClassVisitor injector) {
        String className = injector.getClassName();
        if (className.startsWith("java/lang/Character$")
                || className.startsWith("java/lang/String$"))
            return new LunicoreInnerClassConsumer(injector);
        return null;
    }


    private LunicoreInnerClassConsumer(ReentrantClassVisitor injector) {
        super(injector);
    }


    @Override
    public boolean consumeInnerClass(String name, String outerName,
                                     String innerName, int access) {
        // String.valueOf turns a null outer name into "null", so entries without an outer class
        // fail the comparisons instead of throwing.
        String outerClass = String.valueOf(outerName);
        if (outerClass.equals("java/lang/Character")) {
            String innerClass = String.valueOf(name);
            if (innerClass.equals("java/lang/Character$UnicodeScript")
                    || innerClass.equals("java/lang/Character$UnicodeBlock")
                    || innerClass.equals("java/lang/Character$Subset"))
                return true;
        } else if (outerClass.equals("java/lang/String")) {
            String innerClass = String.valueOf(name);
            if (innerClass.equals("java/lang/String$CaseInsensitiveComparator"))
                return true;
        }
        // Any entry not listed above, including other nested classes of Character or String,
        // returns false.
        return false;
    }
}
