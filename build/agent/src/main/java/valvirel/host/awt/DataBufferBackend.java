/*
 * Wraps an AWT DataBuffer so callers can test its concrete subtype and read its internal bank
 * arrays and offsets directly. Callers check the matching isDataBuffer* method before calling the
 * same-typed *_getBankData method, because each getter casts the held buffer and fails on any
 * other subtype. Every read goes through the nested accessor. That accessor returns the host's own
 * array fields, so writes into them change the wrapped buffer's data.
 */
package valvirel.host.awt;

import sylara.unsafe.Inaccessible;

import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;

/**
 * Host backend wrapper for DataBuffer 
 *
 */
@Inaccessible
public 
final
class DataBufferBackend
{

 /**
  * Can be swapped at any time through setHostBuffer. If null, every isDataBuffer* check returns
  * false (instanceof on null), and the other getters throw NullPointerException.
  */
 private
 DataBuffer hostBuffer;

 /**
  * Package-private, so wrappers are only created from within this package.
  */
 DataBufferBackend( DataBuffer buf )
  {
   hostBuffer = buf;
  }

 public
 DataBuffer getHostBuffer()
  {
   return hostBuffer;
  }

 public
 void setHostBuffer( DataBuffer hostBuffer )
  {
   this.hostBuffer = hostBuffer;
  }

 public
 boolean isDataBufferInt()
  {
   return hostBuffer instanceof DataBufferInt;
  }

 public
 boolean isDataBufferUShort()
  {
   return hostBuffer instanceof DataBufferUShort;
  }

 public
 boolean isDataBufferByte()
  {
   return hostBuffer instanceof DataBufferByte;
  }

 public
 boolean isDataBufferDouble()
  {
   return hostBuffer instanceof DataBufferDouble;
  }

 public
 boolean isDataBufferFloat()
  {
   return hostBuffer instanceof DataBufferFloat;
  }

 public
 boolean isDataBufferShort()
  {
   return hostBuffer instanceof DataBufferShort;
  }

 /**
  * Throws ClassCastException unless isDataBufferInt is true. The same rule holds for each sibling
  * getter below with its own subtype.
  */
 public 
 int[][] DataBufferInt_getBankData()
  {return PrivilegedAccessor.getBankdata( (DataBufferInt)hostBuffer );}

 public 
 byte[][] DataBufferByte_getBankData()
  {return PrivilegedAccessor.getBankdata( (DataBufferByte)hostBuffer );}

 /**
  * Both this and DataBufferShort_getBankData return short[][]. Only isDataBufferUShort and
  * isDataBufferShort tell whether the values are unsigned.
  */
 public 
 short[][] DataBufferUShort_getBankData()
  {return PrivilegedAccessor.getBankdata( (DataBufferUShort)hostBuffer );}

 public 
 double[][] DataBufferDouble_getBankData()
  {return PrivilegedAccessor.getBankdata( (DataBufferDouble)hostBuffer );}

 public 
 float[][] DataBufferFloat_getBankData()
  {return PrivilegedAccessor.getBankdata( (DataBufferFloat)hostBuffer );}

 public 
 short[][] DataBufferShort_getBankData()
  {return PrivilegedAccessor.getBankdata( (DataBufferShort)hostBuffer );}

 public 
 int getSize()
  {return hostBuffer.getSize();}

 /**
  * Works for any subtype, since offsets is declared on DataBuffer itself; it holds one start
  * offset per bank.
  */
 public 
 int[] getOffsets()
  {return PrivilegedAccessor.getOffsets( hostBuffer );}

 /**
  * Each method reads one host field and returns the array object itself.
  */
 @Inaccessible
 static 
 final
 class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor
  {
   static
   int[][] getBankdata( DataBufferInt x )
    {return x.bankdata;}

   static
   int[] getOffsets( DataBuffer x )
    {return x.offsets;}

   static
   byte[][] getBankdata( DataBufferByte x )
    {return x.bankdata;}

   static
   short[][] getBankdata( DataBufferUShort x )
    {return x.bankdata;}

   static
   double[][] getBankdata( DataBufferDouble x )
    {return x.bankdata;}

   static
   float[][] getBankdata( DataBufferFloat x )
    {return x.bankdata;}

   static
   short[][] getBankdata( DataBufferShort x )
    {return x.bankdata;}
  }
}
