/*
 * Implements the patch trampoline hooks by casting the untyped frame argument to FrameImpl and
 * forwarding each call to the matching static method of FrameImpl, or to CodeBlockTrampoline for
 * the run hook. It holds no state of its own, so all frame data lives in the FrameImpl objects.
 * The base class works only with Object frames, and this subclass is where they gain their
 * concrete type. Results and exceptions from the delegates are passed back unchanged.
 */
package valvirel.core.armr.patch;

import valvirel.core.trampolines.PatchTrampoline;

public final class PatchTrampolineImpl extends PatchTrampoline {
   /**
    * Unchecked narrowing shared by every hook below: any frame that is not a FrameImpl fails here
    * with ClassCastException before a FrameImpl method runs, while null passes through as null.
    */
   private static FrameImpl toFrame(Object frame) {
      return (FrameImpl)frame;
   }

   @Override
   public Object runImpl(Object frame, long pointerToInternal) throws Throwable {
      // The frame and the raw pointerToInternal value go to CodeBlockTrampoline.patch as given;
      // whatever it throws escapes through the throws Throwable clause.
      return CodeBlockTrampoline.patch(toFrame(frame), pointerToInternal);
   }

   @Override
   protected Object allocFrameImpl(int numVars, int numOperands) {
      // Allocation is the only frame hook that receives no frame, so its Object result is what
      // later calls hand back as their frame argument.
      return FrameImpl.allocFrame(numVars, numOperands);
   }

   @Override
   protected void deallocFrameImpl(Object frame) {
      // Releasing is delegated; reusing this frame object afterwards depends entirely on what
      // FrameImpl.deallocFrame leaves behind.
      FrameImpl.deallocFrame(toFrame(frame));
   }

   @Override
   protected Object saveBooleanImpl(boolean value, Object frame, int numVar) {
      // The save hooks address slots by variable number (numVar) and return FrameImpl's Object
      // result unchanged, while the restore hooks below address slots by operand number (numOp).
      return FrameImpl.saveBoolean(value, toFrame(frame), numVar);
   }

   @Override
   protected Object saveByteImpl(byte value, Object frame, int numVar) {
      return FrameImpl.saveByte(value, toFrame(frame), numVar);
   }

   @Override
   protected Object saveShortImpl(short value, Object frame, int numVar) {
      return FrameImpl.saveShort(value, toFrame(frame), numVar);
   }

   @Override
   protected Object saveCharImpl(char value, Object frame, int numVar) {
      return FrameImpl.saveChar(value, toFrame(frame), numVar);
   }

   @Override
   protected Object saveIntImpl(int value, Object frame, int numVar) {
      return FrameImpl.saveInt(value, toFrame(frame), numVar);
   }

   @Override
   protected Object saveFloatImpl(float value, Object frame, int numVar) {
      return FrameImpl.saveFloat(value, toFrame(frame), numVar);
   }

   @Override
   protected Object saveLongImpl(long value, Object frame, int numVar) {
      return FrameImpl.saveLong(value, toFrame(frame), numVar);
   }

   @Override
   protected Object saveDoubleImpl(double value, Object frame, int numVar) {
      return FrameImpl.saveDouble(value, toFrame(frame), numVar);
   }

   @Override
   protected Object saveReferenceImpl(Object value, Object frame, int numVar) {
      return FrameImpl.saveReference(value, toFrame(frame), numVar);
   }

   @Override
   protected boolean restoreBooleanImpl(Object frame, int numOp) {
      // Restore hooks read a typed value from the operand slot numOp of the frame; the String
      // variant below returns a String where the others return a primitive or Object.
      return FrameImpl.restoreBoolean(toFrame(frame), numOp);
   }

   @Override
   protected byte restoreByteImpl(Object frame, int numOp) {
      return FrameImpl.restoreByte(toFrame(frame), numOp);
   }

   @Override
   protected char restoreCharImpl(Object frame, int numOp) {
      return FrameImpl.restoreChar(toFrame(frame), numOp);
   }

   @Override
   protected short restoreShortImpl(Object frame, int numOp) {
      return FrameImpl.restoreShort(toFrame(frame), numOp);
   }

   @Override
   protected int restoreIntImpl(Object frame, int numOp) {
      return FrameImpl.restoreInt(toFrame(frame), numOp);
   }

   @Override
   protected float restoreFloatImpl(Object frame, int numOp) {
      return FrameImpl.restoreFloat(toFrame(frame), numOp);
   }

   @Override
   protected long restoreLongImpl(Object frame, int numOp) {
      return FrameImpl.restoreLong(toFrame(frame), numOp);
   }

   @Override
   protected double restoreDoubleImpl(Object frame, int numOp) {
      return FrameImpl.restoreDouble(toFrame(frame), numOp);
   }

   @Override
   protected Object restoreReferenceImpl(Object frame, int numOp) {
      return FrameImpl.restoreReference(toFrame(frame), numOp);
   }

   @Override
   protected String restoreStringImpl(Object frame, int numOp) {
      return FrameImpl.restoreString(toFrame(frame), numOp);
   }

   @Override
   protected boolean returnBooleanImpl(Object frame) {
      // Return hooks take only the frame, so which value they read is decided inside FrameImpl,
      // not by an index passed from here.
      return FrameImpl.returnBoolean(toFrame(frame));
   }

   @Override
   protected byte returnByteImpl(Object frame) {
      return FrameImpl.returnByte(toFrame(frame));
   }

   @Override
   protected short returnShortImpl(Object frame) {
      return FrameImpl.returnShort(toFrame(frame));
   }

   @Override
   protected char returnCharImpl(Object frame) {
      return FrameImpl.returnChar(toFrame(frame));
   }

   @Override
   protected int returnIntImpl(Object frame) {
      return FrameImpl.returnInt(toFrame(frame));
   }

   @Override
   protected float returnFloatImpl(Object frame) {
      return FrameImpl.returnFloat(toFrame(frame));
   }

   @Override
   protected long returnLongImpl(Object frame) {
      return FrameImpl.returnLong(toFrame(frame));
   }

   @Override
   protected double returnDoubleImpl(Object frame) {
      return FrameImpl.returnDouble(toFrame(frame));
   }

   @Override
   protected Object returnReferenceImpl(Object frame) {
      return FrameImpl.returnReference(toFrame(frame));
   }

   @Override
   protected String returnStringImpl(Object frame) {
      return FrameImpl.returnString(toFrame(frame));
   }

   @Override
   protected boolean isReturnedImpl(Object frame) {
      // Gives FrameImpl's answer on whether the frame holds a returned value, unchanged.
      return FrameImpl.isReturned(toFrame(frame));
   }

   @Override
   protected Object inferVariableImpl(Object frame, int variableNumber) {
      return FrameImpl.inferVariable(toFrame(frame), variableNumber);
   }

   @Override
   protected Object inferTypeImpl(Object frame, Class typeClass) {
      return FrameImpl.inferType(toFrame(frame), typeClass);
   }

   /**
    * The argument is named parameters, yet it goes through the same FrameImpl cast, so it must be
    * a frame object as well.
    */
   @Override
   protected int inferenceImpl(Object parameters) {
      return FrameImpl.inference(toFrame(parameters));
   }

   @Override
   protected boolean isErrorImpl(Throwable th, String errorName) {
      // The only hook with no frame argument: the throwable and the error name go straight to
      // FrameImpl.isError, so no cast can fail here.
      return FrameImpl.isError(th, errorName);
   }
}
