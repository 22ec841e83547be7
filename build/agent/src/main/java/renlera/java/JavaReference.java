package renlera.java;

import renlera.core.Reference;

import sylara.unsafe.Inaccessible;

/**
 * Wraps any object as a Reference, and toObject returns it unchanged.
 */
@Inaccessible
public final class JavaReference extends Reference
{
  public JavaReference(Object value)
  {
    reference = value;
  }

  public Object toObject()
  {
    return reference;
  }

  private final Object reference;
}
