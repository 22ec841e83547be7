/*
 * Routes one class's field events to a set of field consumers. The first consumer that claims a
 * field also receives that field's annotations, attributes and end event. visitClass first narrows
 * the consumer array to those that opt in for the current class. visitField then records which
 * consumer claimed the field and points the delegate at the supplied visitor. Later callbacks go
 * to that claimant, or, when none claimed the field, to each consumer in turn until one accepts.
 * Any accepted event marks the owning class visitor as modified, and unaccepted events fall
 * through to the delegate.
 */
package valvirel.core.recompiler;

import sylara.unsafe.Inaccessible;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Attribute;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Dispatches visited fields, their annotations and attributes to the registered field consumers. The methods of this
 * class must be called in the following order: <tt>( {@link #visitField visitField} |
 * {@link #visitAnnotation visitAnnotation} | {@link #visitAttribute visitAttribute})* {@link #visitEnd visitEnd}</tt>.
 */
@Inaccessible
final class ReentrantFieldVisitor extends FieldVisitor implements Opcodes {
  /**
   * Slots are overwritten in place by visitClass; a null slot means that consumer declined the
   * current class, and every loop below skips it.
   */
  private final FieldConsumer[] consumers;
  private final ReentrantClassVisitor reentrantClassVisitor;
  /**
   * The consumer that claimed the field now being visited, or null when none did; it is reset on
   * each visitField and at visitClassEnd.
   */
  private FieldConsumer fieldConsumer;

  ReentrantFieldVisitor(ReentrantClassVisitor rcv) {
    super(ASM7);

    consumers = rcv.getRecompiler().getFieldConsumers();
    reentrantClassVisitor = rcv;
  }

  void visitClass() {
    for (int i = 0; i < consumers.length; i++) {
      if (consumers[i] != null) {
        // A consumer may replace itself with another instance, or return null to opt out of this
        // class.
        consumers[i] = consumers[i].visitClass(reentrantClassVisitor);
        if (consumers[i] != null)
          consumers[i].setReentrantFieldVisitor(this);
      }
    }
  }

  void visitField(FieldVisitor visitor, int access, String name, String desc, String signature, Object value) {
    // Unclaimed events are passed on through super to this delegate, so it must be set before the
    // field's annotation, attribute and end callbacks arrive.
    fv = visitor;
    fieldConsumer = null;
    boolean consumed = false;
    // The first claimant wins: the loop stops at the first consumer returning true, so later
    // consumers never see this field.
    for (int i = 0; i < consumers.length && !consumed; i++) {
      if (consumers[i] != null) {
        consumed = consumers[i].consumeField(visitor, access, name, desc, signature, value);
        if (consumed) {
          fieldConsumer = consumers[i];
        }
      }
    }
    if (consumed) {
      reentrantClassVisitor.markModified();
    }
  }

  void visitClassEnd() {
    fieldConsumer = null;
    for (int i = 0; i < consumers.length; i++) {
      if (consumers[i] != null) {
        consumers[i].visitClassEnd();
      }
    }
  }

  @Override
  public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
    AnnotationVisitor visitor = null;
    // With no claimant, any consumer may take the annotation, and the first non-null visitor ends
    // the search.
    if (fieldConsumer == null) {
      for (int i = 0; i < consumers.length && visitor == null; i++) {
        if (consumers[i] != null) {
          visitor = consumers[i].consumeAnnotation(desc, visible);
        }
      }
    } else {
      visitor = fieldConsumer.consumeAnnotation(desc, visible);
    }
    if (visitor == null) {
      visitor = super.visitAnnotation(desc, visible);
    } else {
      reentrantClassVisitor.markModified();
    }
    return visitor;
  }

  @Override
  public void visitAttribute(Attribute attr) {
    boolean consumed = false;
    if (fieldConsumer == null) {
      for (int i = 0; i < consumers.length && !consumed; i++) {
        if (consumers[i] != null) {
          consumed = consumers[i].consumeAttribute(attr);
        }
      }
    } else {
      consumed = fieldConsumer.consumeAttribute(attr);
    }
    if (!consumed) {
      super.visitAttribute(attr);
    } else {
      reentrantClassVisitor.markModified();
    }
  }

  @Override
  public void visitEnd() {
    boolean consumed = false;
    if (fieldConsumer == null) {
      for (int i = 0; i < consumers.length && !consumed; i++) {
        if (consumers[i] != null) {
          consumed = consumers[i].consumeEnd();
        }
      }
    } else {
      consumed = fieldConsumer.consumeEnd();
    }
    // When a consumer takes the end event, super.visitEnd is skipped, so the delegate gets no end
    // call for this field.
    if (!consumed) {
      super.visitEnd();
    } else {
      reentrantClassVisitor.markModified();
    }
  }
}
