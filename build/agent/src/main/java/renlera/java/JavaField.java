package renlera.java;

import valvirel.core.armr.patch.CodeBlockTrampoline;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.Environment;
import valvirel.core.env.NSLRSupport;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.ReflectionUtils;

/**
 * Reflective handle to one field. Failures never throw: reads return false, 0 or null, and writes
 * return false when the field is unresolved or the access throws.
 */
public final class JavaField
{
  private static CachedMembers<JavaField> cachedFields
                               = new CachedMembers<JavaField>();

  /**
   * Cached per current code block. Outside a code block nothing is stored, so each call builds a
   * new instance. An unresolved symbol is cached too, as an instance with no access.
   */
  public static JavaField load(String symbol)
  {
    JavaField field = cachedFields.findMember(symbol);
    if(field == null)
    {
      field = cachedFields.saveMember(symbol, new JavaField().initCachedJavaField(symbol));
    }
    return field;
  }

  public static JavaField load(Class<?> clazz, String fieldName)
  {
    JavaField field = cachedFields.findMember(clazz, fieldName);
    if(field == null)
      field = cachedFields.saveMember(clazz, fieldName,
                                      new JavaField(clazz, fieldName));
    return field;
  }

  @Deprecated
  public JavaField(String symbol)
  {
    initCachedJavaField(symbol);
  }

  /**
   * Symbols under these internal prefixes are never resolved. The instance comes back with no
   * access, so every read and write reports failure.
   */
  private JavaField initCachedJavaField(String symbol)
  {
    if(symbol == null ||
       symbol.startsWith("valvirel/core/") ||
       symbol.startsWith("com/obnonex/")     ||
       symbol.startsWith("renlera/")       ||
       symbol.startsWith("armr/"))
      return this;

    // The loader of the current code block wins. Only when there is none does the loader of the
    // class from ReflectionUtils.getCallerClass(2) resolve the symbol.
    ClassLoader backend = CodeBlockTrampoline.currentCodeImplLoader();
    if(backend == null)
    {
      Class<?> callerClass = ReflectionUtils.getCallerClass(2);
      if(callerClass != null)
        backend = callerClass.getClassLoader();
    }

    if(backend == null || symbol == null)
      return this;

    // The access may still be unsupported, and isReadSupported and isWriteSupported check that on
    // every call.
    fieldAccess = new FieldAccess(BuiltInSelfTest.ARMR,
                                  backend, symbol);

    return this;
  }

  private JavaField() { }

  /**
   * Builds the symbol from the name after NSLRSupport.decodeName: class a.b.C with field "count"
   * becomes "a/b/C.count". The access is kept only if supported and the environment does not flag
   * its declaring class.
   */
  @Deprecated
  public JavaField(Class clazz, String field)
  {
    if(clazz == null || field == null)
      return;

    String decodedName = NSLRSupport.decodeName(clazz.getName());
    FieldAccess access = new FieldAccess(BuiltInSelfTest.ARMR,
                                         clazz.getClassLoader(),
                                         decodedName.replace('.', '/') + "." + field);
    if(!access.isSupported() ||
        Environment.getEnvironment().isObnonexClass(access.getDeclaringClass()))
      return;

    fieldAccess = access;
  }

  /**
   * Read and write support use the same test.
   */
  public boolean isReadSupported ()
  {
    return fieldAccess != null && fieldAccess.isSupported();
  }

  public boolean isWriteSupported ()
  {
    return fieldAccess != null && fieldAccess.isSupported();
  }

  public boolean readBoolean ()
  {
    return readBoolean(null);
  }

  /**
   * Exceptions from the access are swallowed, so a false result cannot be told apart from a stored
   * false.
   */
  public boolean readBoolean (Object ref)
  {
    if(!isReadSupported())
      return false;

    try
    {
      return fieldAccess.getBoolean(ref);
    }
    catch(Exception e)
    {
      return false;
    }
  }

  public byte readByte ()
  {
    return readByte(null);
  }

  /**
   * 0 is also the failure value, so a zero result may mean the read failed. The other numeric
   * reads behave the same way.
   */
  public byte readByte (Object ref)
  {
    if(!isReadSupported())
      return 0;

    try
    {
      return fieldAccess.getByte(ref);
    }
    catch(Exception e)
    {
      return 0;
    }
  }

  public double readDouble ()
  {
    return readDouble(null);
  }

  public double readDouble (Object ref)
  {
    if(!isReadSupported())
      return 0;

    try
    {
      return fieldAccess.getDouble(ref);
    }
    catch(Exception e)
    {
      return 0;
    }
  }

  public char readChar ()
  {
    return readChar(null);
  }

  public char readChar (Object ref)
  {
    if(!isReadSupported())
      return 0;

    try
    {
      return fieldAccess.getChar(ref);
    }
    catch(Exception e)
    {
      return 0;
    }
  }


  public short readShort ()
  {
    return readShort(null);
  }

  public short readShort (Object ref)
  {
    if(!isReadSupported())
      return 0;

    try
    {
      return fieldAccess.getShort(ref);
    }
    catch(Exception e)
    {
      return 0;
    }
  }

  public int readInt ()
  {
    return readInt(null);
  }

  public int readInt (Object ref)
  {
    if(!isReadSupported())
      return 0;

    try
    {
      return fieldAccess.getInt(ref);
    }
    catch(Exception e)
    {
      return 0;
    }
  }

  public float readFloat ()
  {
    return readFloat(null);
  }

  public float readFloat (Object ref)
  {
    if(!isReadSupported())
      return 0;

    try
    {
      return fieldAccess.getFloat(ref);
    }
    catch(Exception e)
    {
      return 0;
    }
  }

  public long readLong ()
  {
    return readLong(null);
  }

  public long readLong (Object ref)
  {
    if(!isReadSupported())
      return 0;

    try
    {
      return fieldAccess.getLong(ref);
    }
    catch(Exception e)
    {
      return 0;
    }
  }

  public Object readObject ()
  {
    return readObject(null);
  }

  /**
   * Null means either a null field value or a failed read.
   */
  public Object readObject (Object ref)
  {
    if(!isReadSupported())
      return null;

    try
    {
      return fieldAccess.getObject(ref);
    }
    catch(Exception e)
    {
      return null;
    }
  }

  public String readString ()
  {
    return readString(null);
  }

  public String readString (Object ref)
  {
    if(!isReadSupported())
      return null;

    try
    {
      return fieldAccess.getString(ref);
    }
    catch(Exception e)
    {
      return null;
    }
  }

  public boolean writeBoolean(boolean b)
  {
    return writeBoolean(null, b);
  }

  /**
   * True only when the set call completed without throwing. The other writes follow the same rule.
   */
  public boolean writeBoolean(Object ref, boolean b)
  {
    if(!isWriteSupported())
      return false;

    try
    {
      fieldAccess.setBoolean(ref, b);
    }
    catch(Exception e)
    {
      return false;
    }

    return true;
  }

  public boolean writeByte(byte b)
  {
    return writeByte(null, b);
  }

  public boolean writeByte(Object ref, byte b)
  {
    if(!isWriteSupported())
      return false;

    try
    {
      fieldAccess.setByte(ref, b);
    }
    catch(Exception e)
    {
      return false;
    }

    return true;
  }

  public boolean writeChar(char c)
  {
    return writeChar(null, c);
  }

  public boolean writeChar(Object ref, char c)
  {
    if(!isWriteSupported())
      return false;

    try
    {
      fieldAccess.setChar(ref, c);
    }
    catch(Exception e)
    {
      return false;
    }

    return true;
  }

  public boolean writeShort(short s)
  {
    return writeShort(null, s);
  }

  public boolean writeShort(Object ref, short s)
  {
    if(!isWriteSupported())
      return false;

    try
    {
      fieldAccess.setShort(ref, s);
    }
    catch(Exception e)
    {
      return false;
    }

    return true;
  }

  public boolean writeInt(int i)
  {
    return writeInt(null, i);
  }

  public boolean writeInt(Object ref, int i)
  {
    if(!isWriteSupported())
      return false;

    try
    {
      fieldAccess.setInt(ref, i);
    }
    catch(Exception e)
    {
      return false;
    }

    return true;
  }

  public boolean writeFloat(float f)
  {
    return writeFloat(null, f);
  }

  public boolean writeFloat(Object ref, float f)
  {
    if(!isWriteSupported())
      return false;

    try
    {
      fieldAccess.setFloat(ref, f);
    }
    catch(Exception e)
    {
      return false;
    }

    return true;
  }

  public boolean writeLong(long l)
  {
    return writeLong(null, l);
  }

  public boolean writeLong(Object ref, long l)
  {
    if(!isWriteSupported())
      return false;

    try
    {
      fieldAccess.setLong(ref, l);
    }
    catch(Exception e)
    {
      return false;
    }

    return true;
  }

  public boolean writeDouble(double d)
  {
    return writeDouble(null, d);
  }

  public boolean writeDouble(Object ref, double d)
  {
    if(!isWriteSupported())
      return false;

    try
    {
      fieldAccess.setDouble(ref, d);
    }
    catch(Exception e)
    {
      return false;
    }

    return true;
  }


  public boolean writeObject(Object val)
  {
    return writeObject(null, val);
  }

  public boolean writeObject(Object ref, Object val)
  {
    if(!isWriteSupported())
      return false;

    try
    {
      fieldAccess.setObject(ref, val);
    }
    catch(Exception e)
    {
      return false;
    }

    return true;
  }

  /**
   * Delegates to writeObject, so a String is stored like any other object.
   */
  public boolean writeString(String val)
  {
    return writeObject(val);
  }

  public boolean writeString(Object ref, String val)
  {
    return writeObject(ref, val);
  }

  private FieldAccess fieldAccess;
}
