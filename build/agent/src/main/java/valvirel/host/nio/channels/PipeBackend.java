/*
 * Holds the two ends of a host Pipe, sending reads to the source channel and writes to the sink
 * channel. Each read and write overload first checks that its end is open and throws
 * ClosedChannelException otherwise, before the host channel sees the buffers. The two ends are
 * configured, closed and queried on their own, and beginSink/endSink and beginSource/endSource
 * expose each end's begin and end hooks for bracketing a blocking call.
 */
package valvirel.host.nio.channels;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.Pipe;
import java.nio.channels.spi.SelectorProvider;

import valvirel.host.nio.ByteBufferBackend;

@Inaccessible
public final class PipeBackend {

    /**
     * Overloads that reach the protected begin and end methods of each pipe end.
     */
    @Inaccessible
    private static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor{
        private static void begin(Pipe.SinkChannel sink){
            sink.begin();
        }

        private static void end(Pipe.SinkChannel sink, boolean completed) throws AsynchronousCloseException {
            sink.end(completed);
        }

        private static void begin(Pipe.SourceChannel source){
            source.begin();
        }

        private static void end(Pipe.SourceChannel source, boolean completed) throws AsynchronousCloseException {
            source.end(completed);
        }
    }

    private final Pipe.SinkChannel sink;
    private final Pipe.SourceChannel source;

    /**
     * Takes both ends once, so the source() and sink() getters always return these same channel
     * objects.
     */
    public PipeBackend(Pipe pipe){
        this.sink = pipe.sink();
        this.source = pipe.source();
    }
    /**
     * Opens the pipe through the default SelectorProvider and wraps it.
     */
    public static PipeBackend openPipe() throws IOException {
        Pipe pipe = SelectorProvider.provider().openPipe();
        PipeBackend backend = new PipeBackend(pipe);
        return backend;
    }

    public Pipe.SourceChannel source(){
        return this.source;
    }

    /**
     * The Object array must be a ByteBuffer[] at runtime or the cast throws ClassCastException;
     * the host scatter read fills dsts[offset] through dsts[offset+length-1] and returns -1 at end
     * of stream.
     */
    public long read(Object[] dstsRaw, int offset, int length) throws IOException {
        ByteBuffer[] dsts = (ByteBuffer[]) dstsRaw;
        if(this.source.isOpen()){
            return this.source.read(dsts, offset, length);
        }else{
            throw new ClosedChannelException();
        }
    }

    /**
     * Same open check as the ranged overload, but reads into the whole array.
     */
    public long read(Object[] dstsRaw) throws IOException {
        ByteBuffer[] dsts = (ByteBuffer[]) dstsRaw;
        if(this.source.isOpen()){
            return this.source.read(dsts);
        }else{
            throw new ClosedChannelException();
        }
    }

    public int read(ByteBufferBackend buf) throws IOException {
        ByteBuffer dst = buf.getByteBuffer();
        if(this.source.isOpen()){
            return this.source.read(dst);
        }else{
            throw new ClosedChannelException();
        }
    }

    /**
     * Changes only the source end; the sink is set separately through configureSinkBlocking.
     */
    public void configureSourceBlocking(boolean block) throws IOException {
        this.source.configureBlocking(block);
    }

    public void closeSource() throws IOException {
        this.source.close();
    }
    public Pipe.SinkChannel sink(){
        return this.sink;
    }

    /**
     * Gathers from srcs[offset] through srcs[offset+length-1]; in non-blocking mode the host may
     * write fewer bytes than remain, zero included.
     */
    public long write(Object[] srcsRaw, int offset, int length) throws IOException {
        ByteBuffer[] srcs = (ByteBuffer[]) srcsRaw;
        if(this.sink.isOpen()){
            return this.sink.write(srcs, offset, length);
        }else{
            throw new ClosedChannelException();
        }
    }

    /**
     * Same open check as the ranged overload, but writes the whole array.
     */
    public long write(Object[] srcsRaw) throws IOException {
        ByteBuffer[] srcs = (ByteBuffer[]) srcsRaw;
        if(this.sink.isOpen()){
            return this.sink.write(srcs);
        }else{
            throw new ClosedChannelException();
        }
    }

    public int write(ByteBufferBackend buf) throws IOException {
        ByteBuffer src = buf.getByteBuffer();
        if(this.sink.isOpen()){
            return this.sink.write(src);
        }else{
            throw new ClosedChannelException();
        }
    }

    public void configureSinkBlocking(boolean block) throws IOException {
        this.sink.configureBlocking(block);
    }

    public void closeSink() throws IOException {
        this.sink.close();
    }

    public boolean isSinkOpen() {
        return this.sink.isOpen();
    }

    public boolean isSourceOpen() {
        return this.source.isOpen();
    }
    /**
     * Each beginSink should be matched by endSink, and each beginSource by endSource; the end
     * calls can throw AsynchronousCloseException when that end was closed during the operation.
     */
    public void beginSink() {
        PrivilegedAccessor.begin(this.sink);
    }

    public void endSink(boolean completed) throws AsynchronousCloseException {
        PrivilegedAccessor.end(this.sink, completed);
    }
    public void beginSource() {
        PrivilegedAccessor.begin(this.source);
    }

    public void endSource(boolean completed) throws AsynchronousCloseException {
        PrivilegedAccessor.end(this.source, completed);
    }
}
