/*
 * Rewrites bytecode so that each listed FileInputStream, FileOutputStream or RandomAccessFile
 * constructor call first passes a copy of its arguments to a static method on FileTrampoline.
 * visitClass(ClassFileInfo) scans a class's constant pool to decide whether the class needs
 * rewriting at all. visitClass(ReentrantClassVisitor) then creates a consumer bound to that
 * visitor. consumeMethodInsn injects the trampoline call at each matching constructor instruction.
 * The trampoline method is named after the owner with slashes turned into underscores, for example
 * java_io_FileInputStream.
 */
package valvirel.core.file;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import valvirel.core.agent.secure.SecureModules;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.recompiler.ReentrantClassVisitor;
import valvirel.core.trampolines.FileTrampoline;

public final class FileConstructorConsumer extends MethodConsumer implements Opcodes
{
  /**
   * Each entry is the owner in slash form, then ".<init>", then the descriptor;
   * isTargetConstructor matches against this exact layout.
   */
  private final static String[] FILE_CONSTRUCTORS = new String[]
  {
    "java/io/FileInputStream.<init>(Ljava/lang/String;)V",
    "java/io/FileInputStream.<init>(Ljava/io/File;)V",
    "java/io/FileOutputStream.<init>(Ljava/lang/String;)V",
    "java/io/FileOutputStream.<init>(Ljava/lang/String;Z)V",
    "java/io/FileOutputStream.<init>(Ljava/io/File;)V",
    "java/io/FileOutputStream.<init>(Ljava/io/File;Z)V",
    "java/io/RandomAccessFile.<init>(Ljava/lang/String;Ljava/lang/String;)V",
    "java/io/RandomAccessFile.<init>(Ljava/io/File;Ljava/lang/String;)V",
  };

  private FileConstructorConsumer(ReentrantClassVisitor visitor) {
    super(visitor);
  }

  @Override
  public boolean visitClass(ClassFileInfo file) {
    // With the file module disabled, no class is rewritten.
    if (!SecureModules.FILE.isEnabled()) return false;
    String slashName = file.getName();
    // The agent's own classes and the three target classes themselves are never rewritten.
    if (slashName.startsWith("valvirel/") || isTargetClass(slashName)) {
      return false;
    }
    int count = file.getConstantPoolCount();
    // Constant pool indices start at 1. Entries that yield no method-reference name (null) are
    // passed over.
    for (int i = 1; i < count; i++) {
      String name = file.getMethodrefName(i);
      if (name != null && name.equals("<init>")) {
        String className = file.getMethodrefClass(i);
        if (className != null && isTargetClass(className)) {
          String desc = file.getMethodrefDescriptor(i);
          if (isTargetConstructor(className, desc)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  private static boolean isTargetClass(String slashName) {
    return isTargetConstructor(slashName, null);
  }

  /**
   * For "java/io/FileInputStream" (length 23), the entry must have '.' at index 23, which keeps
   * "java/io/File" from matching "java/io/FileInputStream". The descriptor is then compared from
   * index 30. A null descriptor matches on the class alone.
   */
  private static boolean isTargetConstructor(String slashName, String descriptor) {
    if (slashName == null) return false;
    for (String con : FILE_CONSTRUCTORS) {
      int length = slashName.length();
      if (con.startsWith(slashName) && con.charAt(length) == '.') {
        if (descriptor == null) {
          return true;
        }
        // descriptor follows ".<init>" (7 chars) after the class name
        else if (con.regionMatches(length + 7, descriptor, 0, descriptor.length())) {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public MethodConsumer visitClass(ReentrantClassVisitor visitor) {
    if (!visitClass(visitor.getClassFileInfo())) return null;
    return new FileConstructorConsumer(visitor);
  }

  @Override
  public boolean consumeMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
    // The owner and descriptor must both match a listed constructor, so other constructors of
    // these classes are left alone.
    if (name.equals("<init>") && isTargetConstructor(owner, desc)) {
      injectTrampolineBlock(owner, name, desc);
    }
    return false;
  }

  private void injectTrampolineBlock(String owner, String name, String desc) {
    // ASM packs the argument size shifted left by 2, and that size includes one slot for the
    // implicit receiver. For example, (Ljava/lang/String;)V gives 2, minus 1 is 1, so DUP is used.
    // (Ljava/lang/String;Z)V gives 3 - 1 = 2, so DUP2 is used.
    int totalSlots = (Type.getArgumentsAndReturnSizes(desc) >> 2) - 1;
    getInjector().allocTempStack(totalSlots);
    // Only the argument slots on top of the stack are copied; the uninitialized object references
    // beneath them stay in place for the constructor.
    if (totalSlots == 1) {
      getInjector().visitInsn(DUP);
    }
    else if (totalSlots == 2) {
      getInjector().visitInsn(DUP2);
    }
    else {
      // Any other argument size is reported to the recompiler self-test, and no copy is emitted.
      BuiltInSelfTest.RECOMPILER.fail("not done yet");
    }
    // The static call takes the same descriptor, so it consumes exactly the copied arguments and
    // leaves the originals for the constructor.
    getInjector().visitMethodInsn(
        INVOKESTATIC,
        FileTrampoline.class.getName().replace('.', '/'),
        owner.replace('/', '_'),
        desc,
        false);
  }
}
