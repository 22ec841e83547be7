/*
 * Adapts a frontend channel object to the host WritableByteChannel interface. Each call is
 * forwarded to the frontend, and every written buffer is wrapped in a fresh ByteBufferBackend.
 */
package valvirel.host.nio.channels;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

import valvirel.host.nio.ByteBufferBackend;

@Inaccessible
public final class WritableByteChannelBackend implements WritableByteChannel 
{
	WritableByteChannelFrontend frontend;
	
	public WritableByteChannelBackend(WritableByteChannelFrontend front) 
	{
		frontend = front;
	}	
	
	public void close() throws IOException 
	{
		frontend.close();
	}

	public boolean isOpen() 
	{
		return frontend.isOpen();
	}

	public int write(ByteBuffer buf) 
			throws IOException 
	{
		// The host buffer is wrapped directly with a null second argument, so the frontend's write
		// moves the caller's buffer position.
		return frontend.write(new ByteBufferBackend(buf, null));
	}
}
