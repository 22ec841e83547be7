/*
 * Stands in for the JDK's sun.nio.ch.FileChannelImpl. Hooked static initializers and native setup
 * do nothing. Hooked open factories build the real FileChannelImpl through whichever reflective
 * constructor matches the running JDK, then attach a FileChannelImplProxy that wraps a host
 * FileChannelBackend taken from the parent stream. Hooked instance methods forward to that proxy.
 * The proxy lives in the reference slot of each channel's Tag, which is the only state linking
 * creation to later calls, so a channel must be created through one of these paths before its
 * instance hooks can work. The constructor accessors are created lazily, once, using
 * double-checked locking.
 */
package valvirel.handle.nio.channels;

import sylara.unsafe.Inaccessible;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.VMLog;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.ConstructorAccess;
import valvirel.host.io.FileInputStreamBackend;
import valvirel.host.io.FileOutputStreamBackend;
import valvirel.host.io.RandomAccessFileBackend;
import valvirel.host.nio.channels.FileChannelBackend;

import sun.nio.ch.FileChannelImpl;

@Inaccessible
public class FileChannelHooks {

    // CONSTRUCTOR ACCESSORS
    private static ConstructorAccess<FileChannelImpl> FILE_CHANNEL_IMPL_JAVA6MINUS;
    private static ConstructorAccess<FileChannelImpl> FILE_CHANNEL_IMPL_JAVA7EARLY;
    /**
     * Only this field is volatile. Because it is written last inside the lock, a thread that reads
     * it as non-null also sees the two earlier writes.
     */
    private static volatile ConstructorAccess<FileChannelImpl> FILE_CHANNEL_IMPL_JAVA7PLUS;

    /**
     * Every creation path calls this before touching an accessor, since all three start out null.
     */
    private static void initializeConstructorAccess() {
        // All three accessors are assigned together under the class lock, so testing the last one
        // assigned stands for all three.
        if(FILE_CHANNEL_IMPL_JAVA7PLUS == null) {
            synchronized (FileChannelHooks.class) {
                if(FILE_CHANNEL_IMPL_JAVA7PLUS == null) {
                    // FileChannelImpl(FileDescriptor, boolean, boolean, Object, boolean)
                    FILE_CHANNEL_IMPL_JAVA6MINUS = new ConstructorAccess<FileChannelImpl>(BuiltInSelfTest.IO, "sun/nio/ch/FileChannelImpl.<init>(Ljava/io/FileDescriptor;ZZLjava/lang/Object;Z)V");
                    // FileChannelImpl(FileDescriptor, boolean, boolean, boolean, Object)
                    FILE_CHANNEL_IMPL_JAVA7EARLY = new ConstructorAccess<FileChannelImpl>(BuiltInSelfTest.IO, "sun/nio/ch/FileChannelImpl.<init>(Ljava/io/FileDescriptor;ZZZLjava/lang/Object;)V");
                    // FileChannelImpl(FileDescriptor, String, boolean, boolean, boolean, Object)
                    FILE_CHANNEL_IMPL_JAVA7PLUS = new ConstructorAccess<FileChannelImpl>(BuiltInSelfTest.IO, "sun/nio/ch/FileChannelImpl.<init>(Ljava/io/FileDescriptor;Ljava/lang/String;ZZZLjava/lang/Object;)V");
                }
            }
        }
    }

    // *PROXY* METHODS
    private static FileChannelImplProxy getProxy(Tag tag) {
        // Channel tags carry the proxy in reference. The result is null when no proxy was stored,
        // and the cast throws ClassCastException if some other object is there.
        return (FileChannelImplProxy)tag.reference;
    }

    /**
     * Package-visible overloads look up the Tag from the object itself, for callers that hold only
     * the channel.
     */
    static FileChannelImplProxy getProxy(Object channel) {
        return getProxy(TagAccessor.getTag(channel));
    }

    private static void setProxy(Tag tag, FileChannelImplProxy proxy) {
        tag.reference = proxy;
    }

    static void setProxy(Object channel, FileChannelImplProxy proxy) {
        TagAccessor.getTag(channel).reference = proxy;
    }

    // PUBLIC METHODS
    public static FileChannelImpl newFileChannelImpl(FileChannelBackend fileChannelBackend,
                                                     FileDescriptor fd, String path,
                                                     boolean readable, boolean writable, boolean append,
                                                     Object parent) {

        initializeConstructorAccess();
        FileChannelImpl channel;
        // Accessors are tried oldest signature first, and the Java 7+ form is the fallback, used
        // without a check. Only that form receives path, and the Java 6 form takes parent before
        // append.
        if(FILE_CHANNEL_IMPL_JAVA6MINUS.isSupported()) {
            channel = FILE_CHANNEL_IMPL_JAVA6MINUS.newInstance(fd, readable,
                                                               writable,
                                                               parent, append);
        } else if(FILE_CHANNEL_IMPL_JAVA7EARLY.isSupported()) {
            channel = FILE_CHANNEL_IMPL_JAVA7EARLY.newInstance(fd, readable,
                                                               writable,
                                                               append, parent);
        } else {
            channel = FILE_CHANNEL_IMPL_JAVA7PLUS.newInstance(fd, path,
                                                              readable, writable,
                                                              append, parent);
        }
        // Unlike the open hooks, this path uses a backend supplied by the caller rather than one
        // opened from a parent stream.
        FileChannelImplProxy proxy = new FileChannelImplProxy(channel,
                                                              fileChannelBackend,
                                                              fd);
        // The proxy must be attached before the channel is returned, because every forwarding hook
        // reads it from the channel's tag.
        setProxy(channel, proxy);
        return channel;
    }

    public static FileChannelBackend getAttachedBackend(Object channel) {
        // Requires a proxy on the channel; with none attached, the call throws
        // NullPointerException.
        return getProxy(TagAccessor.getTag(channel)).getAttachedBackend();
    }

    ///////////////////
    // Static Methods
    ///////////////////

    // The original static initializers and native setup are replaced by no-ops.
    @MethodHookFor(override = false, method = "sun/nio/ch/FileDispatcher.<clinit>()V")
    public static void FileDispatcher_clinit(Tag tag, Class<?> ignore) {
    }

    @MethodHookFor(override = false, method = "sun/nio/ch/FileChannelImpl.initIDs()J")
    public static long initIDs(Tag tag, Class<?> ignore) {
        // returns dummy value
        return 0;
    }

    @MethodHookFor(override = false, method = "sun/nio/ch/Util.load()V")
    public static void load(Tag tag, Class<?> ignore) {
    }

    @MethodHookFor(override = false, method = "sun/nio/ch/FileChannelImpl.<clinit>()V")
    public static void clinit(Tag tag, Class<?> ignore) {
    }

    /**
     * This open signature has no append flag. It forwards with append false to the five-argument
     * hook whose parent comes last.
     */
    @MethodHookFor(override = false, method = "sun/nio/ch/FileChannelImpl.open(Ljava/io/FileDescriptor;ZZLjava/lang/Object;)Ljava/nio/channels/FileChannel;")
    public static FileChannel open(Tag tag, Class<?> ignore, FileDescriptor fd,
                                   boolean readable, boolean writable,
                                   Object parent) {
        return open(tag, ignore, fd, readable, writable, false, parent);
    }

    /**
     * Forwards with append false to the path-bearing hook, which always uses the Java 7+
     * constructor.
     */
    @MethodHookFor(override = false, method = "sun/nio/ch/FileChannelImpl.open(Ljava/io/FileDescriptor;Ljava/lang/String;ZZLjava/lang/Object;)Ljava/nio/channels/FileChannel;")
    public static FileChannel open(Tag tag, Class<?> ignore, FileDescriptor fd,
                                   String path, boolean readable, boolean writable,
                                   Object parent) {
        return open(tag, ignore, fd, path, readable, writable, false, parent);
    }

    /**
     * Gets the host backend from the parent stream. The parent's Tag reference holds that stream's
     * host backend, and the type of parent decides whether an input, output or random-access
     * channel is opened. For example, a FileInputStream parent leads to
     * fisBackend.openInputChannel().
     */
    private static FileChannel getFileChannel(FileDescriptor fd,
                                              FileChannelImpl channel,
                                              Object parent) {

        FileChannelImplProxy proxy = null;
        Tag parentTag = TagAccessor.getTag(parent);
        if(parent instanceof FileInputStream) {
            FileInputStreamBackend fisBackend = (FileInputStreamBackend) parentTag.reference;
            FileChannelBackend backend = fisBackend.openInputChannel();
            proxy = new FileChannelImplProxy(channel, backend, fd);
        } else if(parent instanceof FileOutputStream) {
            FileOutputStreamBackend fosBackend = (FileOutputStreamBackend) parentTag.reference;
            FileChannelBackend backend = fosBackend.openOutputChannel();
            proxy = new FileChannelImplProxy(channel, backend, fd);
        } else if(parent instanceof RandomAccessFile) {
            RandomAccessFileBackend rafBackend = (RandomAccessFileBackend) parentTag.reference;
            FileChannelBackend backend = rafBackend.openRandomChannel();
            proxy = new FileChannelImplProxy(channel, backend, fd);
        } else {
            // Any other parent type trips the assertion and leaves proxy null, and that null is
            // then stored on the channel.
            VMLog.__assert(false, "should not happen");
        }
        Tag channelTag = TagAccessor.getTag(channel);
        setProxy(channelTag, proxy);
        // Returns the same FileChannelImpl it was given, now carrying its proxy.
        return channel;
    }

    @MethodHookFor(override = false, method = "sun/nio/ch/FileChannelImpl.open(Ljava/io/FileDescriptor;Ljava/lang/String;ZZZLjava/lang/Object;)Ljava/nio/channels/FileChannel;")
    public static FileChannel open(Tag tag, Class<?> ignore, FileDescriptor fd,
                                   String path, boolean readable, boolean writable,
                                   boolean append,Object parent) {
        // Only the Java 7+ constructor takes a path, so it is used directly, without an
        // isSupported check.
        initializeConstructorAccess();
        // FileChannel open(FileDescriptor, String, boolean, boolean, boolean, Object)
        FileChannelImpl channel = FILE_CHANNEL_IMPL_JAVA7PLUS.newInstance(fd, path,
                                                                          readable, writable,
                                                                          append, parent);
        return getFileChannel(fd, channel, parent);
    }

    @MethodHookFor(override = false, method = "sun/nio/ch/FileChannelImpl.open(Ljava/io/FileDescriptor;ZZZLjava/lang/Object;)Ljava/nio/channels/FileChannel;")
    public static FileChannel open(Tag tag, Class<?> ignore, FileDescriptor fd,
                                   boolean readable, boolean writable,
                                   boolean append, Object parent) {
        initializeConstructorAccess();
        // FileChannel open(FileDescriptor, boolean, boolean, boolean, Object)
        FileChannelImpl channel;
        // Without a path, the Java 6 form is used when supported, otherwise the early Java 7 form.
        // The two differ only in where parent and append sit in the argument list.
        if(FILE_CHANNEL_IMPL_JAVA6MINUS.isSupported()) {
            channel = FILE_CHANNEL_IMPL_JAVA6MINUS.newInstance(fd, readable,
                                                               writable,
                                                               parent, append);
        } else {
            channel = FILE_CHANNEL_IMPL_JAVA7EARLY.newInstance(fd, readable,
                                                               writable,
                                                               append, parent);
        }
        return getFileChannel(fd, channel, parent);
    }

    @MethodHookFor(override = false, method = "sun/nio/ch/FileChannelImpl.open(Ljava/io/FileDescriptor;ZZLjava/lang/Object;Z)Ljava/nio/channels/FileChannel;")
    public static FileChannel open(Tag tag, Class<?> ignore, FileDescriptor fd,
                                   boolean readable, boolean writable,
                                   Object parent, boolean append) {
        // This signature matches only the Java 6 constructor's argument order, so that accessor is
        // used directly.
        initializeConstructorAccess();
        // FileChannel open(FileDescriptor, boolean, boolean, Object, boolean)
        FileChannelImpl channel = FILE_CHANNEL_IMPL_JAVA6MINUS.newInstance(fd,
                                                                           readable,
                                                                           writable,
                                                                           parent,
                                                                           append);
        return getFileChannel(fd, channel, parent);
    }

    @MethodHookFor(override = false, method = "sun/nio/ch/FileChannelImpl.implCloseChannel()V")
    public static void implCloseChannel(Tag tag, FileChannel impl) throws IOException {
        // Instance hooks receive the channel's own Tag, so getProxy(tag) reads the proxy without
        // another TagAccessor lookup. The impl argument is used only by truncate.
        getProxy(tag).implCloseChannel();
    }

    @MethodHookFor(override = false, method = "sun/nio/ch/FileChannelImpl.read(Ljava/nio/ByteBuffer;)I")
    public static int read(Tag tag, FileChannel impl, ByteBuffer dst) throws IOException {
        // Each read and write is carried out by the proxy over the host backend, and its count is
        // returned unchanged.
        return getProxy(tag).read(dst);
    }

    @MethodHookFor(override = false, method = "sun/nio/ch/FileChannelImpl.read([Ljava/nio/ByteBuffer;II)J")
    public static long read(Tag tag, FileChannel impl, ByteBuffer[] dsts,
                            int offset, int length) throws IOException {
        // The offset and length that select the buffer slice are passed to the proxy without
        // checks here.
        return getProxy(tag).read(dsts, offset, length);
    }

    @MethodHookFor(override = false, method = "sun/nio/ch/FileChannelImpl.write(Ljava/nio/ByteBuffer;)I")
    public static int write(Tag tag, FileChannel impl, ByteBuffer src) throws IOException {
        return getProxy(tag).write(src);
    }

    @MethodHookFor(override = false, method = "sun/nio/ch/FileChannelImpl.write([Ljava/nio/ByteBuffer;II)J")
    public static long write(Tag tag, FileChannel impl, ByteBuffer[] srcs,
                             int offset, int length) throws IOException {
        return getProxy(tag).write(srcs, offset, length);
    }

    @MethodHookFor(override = false, method = "sun/nio/ch/FileChannelImpl.position()J")
    public static long position(Tag tag, FileChannel impl) throws IOException {
        return getProxy(tag).position();
    }

    @MethodHookFor(override = false, method = "sun/nio/ch/FileChannelImpl.position(J)Ljava/nio/channels/FileChannel;")
    public static FileChannel position(Tag tag, FileChannel impl,
                                       long newPosition) throws IOException {
        // Returns whatever channel the proxy returns, unlike truncate below.
        return getProxy(tag).position(newPosition);
    }

    @MethodHookFor(override = false, method = "sun/nio/ch/FileChannelImpl.size()J")
    public static long size(Tag tag, FileChannel impl) throws IOException {
        return getProxy(tag).size();
    }

    @MethodHookFor(override = false, method = "sun/nio/ch/FileChannelImpl.truncate(J)Ljava/nio/channels/FileChannel;")
    public static FileChannel truncate(Tag tag, FileChannel impl,
                                       long newSize) throws IOException {
        // The proxy's result is discarded and the guest channel itself is returned, so callers can
        // chain further FileChannel calls on it.
        getProxy(tag).truncate(newSize);
        return impl;
    }

    @MethodHookFor(override = false, method = "sun/nio/ch/FileChannelImpl.force(Z)V")
    public static void force(Tag tag, FileChannel impl,
                             boolean metaData) throws IOException {
        getProxy(tag).force(metaData);
    }

    @MethodHookFor(override = false, method = "sun/nio/ch/FileChannelImpl.transferTo(JJLjava/nio/channels/WritableByteChannel;)J")
    public static long transferTo(Tag tag, FileChannel impl, long position,
                                  long count, WritableByteChannel target) throws IOException {
        // Transfers run through the proxy with the guest's target channel passed as given.
        return getProxy(tag).transferTo(position, count, target);
    }

    @MethodHookFor(override = false, method = "sun/nio/ch/FileChannelImpl.transferFrom(Ljava/nio/channels/ReadableByteChannel;JJ)J")
    public static long transferFrom(Tag tag, FileChannel impl, ReadableByteChannel src,
                                    long position, long count) throws IOException {
        return getProxy(tag).transferFrom(src, position, count);
    }


    @MethodHookFor(override = false, method = "sun/nio/ch/FileChannelImpl.read(Ljava/nio/ByteBuffer;J)I")
    public static int read(Tag tag, FileChannel impl, ByteBuffer dst,
                           long position) throws IOException {
        // The positional variants pass the absolute file position separately from the buffer.
        return getProxy(tag).read(dst, position);
    }

    @MethodHookFor(override = false, method = "sun/nio/ch/FileChannelImpl.write(Ljava/nio/ByteBuffer;J)I")
    public static int write(Tag tag, FileChannel impl, ByteBuffer src,
                            long position) throws IOException {
        return getProxy(tag).write(src, position);
    }

    @MethodHookFor(override = false, method = "sun/nio/ch/FileChannelImpl.map(Ljava/nio/channels/FileChannel$MapMode;JJ)Ljava/nio/MappedByteBuffer;")
    public static MappedByteBuffer map(Tag tag, FileChannel impl, FileChannel.MapMode mode,
                                       long position, long size) throws IOException {
        // Mapping is delegated entirely, and the MappedByteBuffer returned is the one the proxy
        // builds.
        return getProxy(tag).map(mode, position, size);
    }

    @MethodHookFor(override = false, method = "sun/nio/ch/FileChannelImpl.lock(JJZ)Ljava/nio/channels/FileLock;")
    public static FileLock lock(Tag tag, FileChannel impl, long position,
                                long size, boolean shared) throws IOException {
        // lock and tryLock take the same arguments and differ only in which proxy method receives
        // them.
        return getProxy(tag).lock(position, size, shared);
    }

    @MethodHookFor(override = false, method = "sun/nio/ch/FileChannelImpl.tryLock(JJZ)Ljava/nio/channels/FileLock;")
    public static FileLock tryLock(Tag tag, FileChannel impl, long position,
                                   long size, boolean shared) throws IOException {
        return getProxy(tag).tryLock(position, size, shared);
    }
}
