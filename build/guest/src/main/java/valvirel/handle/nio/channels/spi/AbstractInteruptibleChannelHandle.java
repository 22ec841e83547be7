/*
 * Hooks `AbstractInterruptibleChannel.isOpen`, `begin` and `end` so that a channel's open state
 * and its blocking bracket are driven by the host-side backend attached to it, picked by the
 * channel's concrete type. `isOpen` asks the backend. `begin` puts an `Interruptible` in the
 * channel's `interruptor` field, registers it with the current thread through `Thread.blockedOn`,
 * fires it at once if the thread is already interrupted, and then tells the backend. `end` clears
 * the thread's blocker, tells the backend, and then turns the channel's `interrupted` and `open`
 * fields into the matching exception. The two calls bracket one blocking operation on the same
 * thread and share the channel's `open`, `interrupted`, `interruptor` and `closeLock` fields.
 */
package valvirel.handle.nio.channels.spi;

import sylara.unsafe.Inaccessible;

import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.spi.AbstractInterruptibleChannel;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.VMLog;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ReflectionUtils;
import valvirel.handle.nio.channels.DatagramChannelImplJava4Plus;
import valvirel.handle.nio.channels.FileChannelHooks;
import valvirel.handle.nio.channels.PipeImpl;
import valvirel.handle.nio.channels.ServerSocketChannelImplJava4Plus;
import valvirel.handle.nio.channels.SocketChannelImplJava4Plus;
import valvirel.host.nio.channels.FileChannelBackend;

import sun.nio.ch.FileChannelImpl;
import sun.nio.ch.Interruptible;

/**
 * Holds only static hooks and reflective handles, so it keeps no per-channel state of its own.
 */
@Inaccessible
public class AbstractInteruptibleChannelHandle {

  @MethodHookFor(override = false, method = "java/nio/channels/spi/AbstractInterruptibleChannel.isOpen()Z", jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6,
      JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
  public static boolean isOpen(Tag tag, AbstractInterruptibleChannel prime) {
    // The raw `open` field decides the result only when `prime` is none of the six types tested
    // below.
    boolean open = PrivilegedAccessor.getOpen(prime);

    if (prime instanceof FileChannelImpl) {
      // `FileChannelImpl` has its backend looked up through `FileChannelHooks`, while the other
      // channel types expose `getAttachedBackend` themselves.
      FileChannelBackend backend = FileChannelHooks.getAttachedBackend(prime);

      if (backend != null) {
        open = backend.isOpen();
      } else {
        // A channel with no attached backend counts as closed, whatever its `open` field says.
        open = false;
      }
    } else if (prime instanceof SocketChannelImplJava4Plus) {
      if (((SocketChannelImplJava4Plus) prime).getAttachedBackend() != null) {
        open = ((SocketChannelImplJava4Plus) prime).getAttachedBackend().isOpen();
      } else {
        open = false;
      }
    } else if (prime instanceof ServerSocketChannelImplJava4Plus) {
      if (((ServerSocketChannelImplJava4Plus) prime).getAttachedBackend() != null) {
        open = ((ServerSocketChannelImplJava4Plus) prime).getAttachedBackend().isOpen();
      } else {
        open = false;
      }
    } else if (prime instanceof DatagramChannelImplJava4Plus) {
      if (((DatagramChannelImplJava4Plus) prime).getAttachedBackend() != null) {
        open = ((DatagramChannelImplJava4Plus) prime).getAttachedBackend().isOpen();
      } else {
        open = false;
      }
    } else if (prime instanceof PipeImpl.SourceChannel) {
      if (((PipeImpl.SourceChannel) prime).getAttachedBackend() != null) {
        open = ((PipeImpl.SourceChannel) prime).getAttachedBackend().isSourceOpen();
      } else {
        open = false;
      }
    } else if (prime instanceof PipeImpl.SinkChannel) {
      if (((PipeImpl.SinkChannel) prime).getAttachedBackend() != null) {
        open = ((PipeImpl.SinkChannel) prime).getAttachedBackend().isSinkOpen();
      } else {
        open = false;
      }
    }

    return open;
  }

  // Special handling of async Interuptible/Thread interruption
  private static final FieldAccess<Interruptible> ABSTRACT_INTERRUPTIBLE_CHANNEL_INTERUPTOR = new FieldAccess<Interruptible>(BuiltInSelfTest.IO,
      "java/nio/channels/spi/AbstractInterruptibleChannel.interruptor");

  /**
   * This is the no-argument `interrupt()` form, which matches the JREs (4 to 6) that the
   * `begin`/`end` hooks are registered for.
   */
  private static final MethodAccess<Void> INTERRUPTIBLE_INTERUPT_JAVA_6_MINUS = new MethodAccess<Void>(BuiltInSelfTest.IO, "sun/nio/ch/Interruptible.interrupt()V");

  private static final FieldAccess<Object> ABSTRACT_INTERRUPTIBLE_CHANNEL_CLOSE_LOCK = new FieldAccess<Object>(BuiltInSelfTest.IO,
      "java/nio/channels/spi/AbstractInterruptibleChannel.closeLock");

  private static final FieldAccess<Boolean> ABSTRACT_INTERRUPTIBLE_CHANNEL_INTERUPTED = new FieldAccess<Boolean>(BuiltInSelfTest.IO,
      "java/nio/channels/spi/AbstractInterruptibleChannel.interrupted");

  private static final MethodAccess<Void> ABSTRACT_INTERRUPTIBLE_CHANNEL_IMPL_CLOSE_CHANNEL = new MethodAccess<Void>(BuiltInSelfTest.IO,
      "java/nio/channels/spi/AbstractInterruptibleChannel.implCloseChannel()V");

  /**
   * Once a blocker is registered through `blockedOn`, `Thread.interrupt` calls its `interrupt()`;
   * passing null removes it.
   */
  private static final MethodAccess<Void> THREAD_BLOCKED_ON = new MethodAccess<Void>(BuiltInSelfTest.IO, "java/lang/Thread.blockedOn(Lsun/nio/ch/Interruptible;)V");

  /**
   * Creates the channel's `Interruptible` only on the first call, then reuses it from the
   * `interruptor` field on every later `begin`.
   */
  private static void beginRI(final AbstractInterruptibleChannel prime, Thread thread) {
    if (ABSTRACT_INTERRUPTIBLE_CHANNEL_INTERUPTOR.getObject(prime) == null) {
      ABSTRACT_INTERRUPTIBLE_CHANNEL_INTERUPTOR.setObject(prime, new Interruptible() {
        @Override
        public void interrupt() {
          beginRI_interrupt_body(prime);
        }

        @Override
        public void interrupt(Thread thread) {
          // The Thread-taking form is not expected in the JREs these hooks target, so reaching it
          // only trips an assertion.
          VMLog.__assert(false, "Should never happen. Java6- trap called with Java7+ API");
        }
      });
    }

    // The blocker is registered before `isInterrupted` is checked, so an interrupt that lands just
    // after the check still reaches it through `Thread.interrupt`. A thread that was already
    // interrupted closes the channel right here.
    THREAD_BLOCKED_ON.invoke(thread, ABSTRACT_INTERRUPTIBLE_CHANNEL_INTERUPTOR.getObject(prime));
    if (thread.isInterrupted()) {
      INTERRUPTIBLE_INTERUPT_JAVA_6_MINUS.invoke(ABSTRACT_INTERRUPTIBLE_CHANNEL_INTERUPTOR.getObject(prime));
    }
  }

  private static void beginRI_interrupt_body(AbstractInterruptibleChannel prime) {
    // Serialises with other closers on the channel's own `closeLock`, so the close below runs at
    // most once per channel.
    synchronized (ABSTRACT_INTERRUPTIBLE_CHANNEL_CLOSE_LOCK.getObject(prime)) {

      // A channel that is already closed is left alone, and `interrupted` stays unset, so `end`
      // reports `AsynchronousCloseException` rather than `ClosedByInterruptException`.
      if (!PrivilegedAccessor.getOpen(prime)) {
        return;
      }

      ABSTRACT_INTERRUPTIBLE_CHANNEL_INTERUPTED.setBoolean(prime, true);
      // `open` is cleared before `implCloseChannel` runs, so anyone reading the field during the
      // close already sees the channel as closed.
      PrivilegedAccessor.setOpen(prime, false);

      ABSTRACT_INTERRUPTIBLE_CHANNEL_IMPL_CLOSE_CHANNEL.invoke(prime);

    }
  }

  @MethodHookFor(override = false, method = "java/nio/channels/spi/AbstractInterruptibleChannel.begin()V", jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6 }, os = {
      OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
  public static void begin(Tag tag, AbstractInterruptibleChannel prime) {

    Thread ct = Thread.currentThread();
    beginRI(prime, ct);

    if (prime instanceof FileChannelImpl) {
      // The backend is told only after the interrupt hook is in place, so an interrupt during the
      // backend's blocking call can close the channel.
      FileChannelHooks.getAttachedBackend(prime).begin();
    }
    if (prime instanceof SocketChannelImplJava4Plus) {
      ((SocketChannelImplJava4Plus) prime).getAttachedBackend().begin();
    }
    if (prime instanceof ServerSocketChannelImplJava4Plus) {
      ((ServerSocketChannelImplJava4Plus) prime).getAttachedBackend().begin();
    }
    if (prime instanceof DatagramChannelImplJava4Plus) {
      ((DatagramChannelImplJava4Plus) prime).getAttachedBackend().begin();
    }
    if (prime instanceof PipeImpl.SourceChannel) {
      ((PipeImpl.SourceChannel) prime).getAttachedBackend().beginSource();
    }
    if (prime instanceof PipeImpl.SinkChannel) {
      ((PipeImpl.SinkChannel) prime).getAttachedBackend().beginSink();
    }
  }

  private final static void endRI_start(AbstractInterruptibleChannel prime, boolean completed, Thread thread) throws AsynchronousCloseException {
    // our job in begin was done just set blocker to null when its blocked on
    // nothing
    THREAD_BLOCKED_ON.invoke(thread, ReflectionUtils.NULL_ARGS);
    // A completed operation clears `interrupted`, so `endRI_finish` can then never throw for it.
    if (completed) {
      ABSTRACT_INTERRUPTIBLE_CHANNEL_INTERUPTED.setBoolean(prime, false);
    }
  }

  /**
   * Interrupted is checked before open so an interrupt-caused close wins. A channel closed
   * meanwhile throws AsynchronousCloseException only when completed is false.
   */
  private final static void endRI_finish(AbstractInterruptibleChannel prime, boolean completed, Thread thread) throws AsynchronousCloseException {
    // find out if the channel status changed during this operation
    if (ABSTRACT_INTERRUPTIBLE_CHANNEL_INTERUPTED.getBoolean(prime)) {
      throw new ClosedByInterruptException();
    }
    if (!completed && !PrivilegedAccessor.getOpen(prime)) {
      throw new AsynchronousCloseException();
    }
  }

  @MethodHookFor(override = false, method = "java/nio/channels/spi/AbstractInterruptibleChannel.end(Z)V", jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6 }, os = {
      OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
  public static void end(Tag tag, AbstractInterruptibleChannel prime, boolean completed) throws AsynchronousCloseException {
    Thread ct = Thread.currentThread();
    // Clearing the blocker first means a `Thread.interrupt` arriving while the backend ends no
    // longer closes the channel.
    endRI_start(prime, completed, ct);

    if (prime instanceof FileChannelImpl) {
      // Every backend `end` receives `completed` unchanged, alongside the `begin` call made for
      // the same type.
      FileChannelHooks.getAttachedBackend(prime).end(completed);
    }
    if (prime instanceof SocketChannelImplJava4Plus) {
      ((SocketChannelImplJava4Plus) prime).getAttachedBackend().end(completed);
    }
    if (prime instanceof ServerSocketChannelImplJava4Plus) {
      ((ServerSocketChannelImplJava4Plus) prime).getAttachedBackend().end(completed);
    }
    if (prime instanceof DatagramChannelImplJava4Plus) {
      ((DatagramChannelImplJava4Plus) prime).getAttachedBackend().end(completed);
    }
    if (prime instanceof PipeImpl.SourceChannel) {
      ((PipeImpl.SourceChannel) prime).getAttachedBackend().endSource(completed);
    }
    if (prime instanceof PipeImpl.SinkChannel) {
      ((PipeImpl.SinkChannel) prime).getAttachedBackend().endSink(completed);
    }
    // Runs after the backend's `end`, so backend state is released even when an exception follows.
    // Traced: completed=true throws nothing; completed=false after an interrupt-driven close
    // throws `ClosedByInterruptException`; completed=false after another thread closed the channel
    // throws `AsynchronousCloseException`.
    endRI_finish(prime, completed, ct);
  }

  @Inaccessible
  private final static class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
    private static boolean getOpen(AbstractInterruptibleChannel prime) {
      return prime.open;
    }

    private static void setOpen(AbstractInterruptibleChannel prime, boolean open) {
      prime.open = open;
    }
  }
}
