package valvirel.host.net;

import sylara.unsafe.Inaccessible;

import valvirel.core.env.KeepClass;

/**
 * Plain copy of a DatagramPacket: data buffer with offset, length and buffer length, and the
 * remote address and port.
 */
@Inaccessible
@KeepClass
public final class DatagramPacketStruct
{
	private byte[] buffer;
	private int offset;
	private int length;
	private int bufferLength;
	private InetAddressStruct address;
	private int port;

	public byte[] getBuffer()
	{
		return buffer;
	}

	public void setBuffer(byte[] buffer)
	{
		this.buffer=buffer;
	}

	public int getOffset()
	{
		return offset;
	}

	public void setOffset(int offset)
	{
		this.offset=offset;
	}

	public int getLength()
	{
		return length;
	}

	public void setLength(int length)
	{
		this.length=length;
	}

	public int getBufferLength()
	{
		return bufferLength;
	}

	public void setBufferLength(int bufferLength)
	{
		this.bufferLength=bufferLength;
	}

	public InetAddressStruct getAddress()
	{
		return address;
	}

	public void setAddress(InetAddressStruct address)
	{
		this.address=address;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port=port;
	}
}
