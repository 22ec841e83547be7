package valvirel.host.net;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

/**
 * Host side of a guest URLConnectionFrontend: the connection itself is a host URLConnection, and
 * every call of the frontend is made on it, so the connection state lives here.
 */
@Inaccessible
public class URLConnectionBackend
{
	private final URLConnection connection;

	public URLConnectionBackend(URLConnection connection)
	{
		this.connection = connection;
	}

	public void connect() throws IOException
	{
		connection.connect();
	}

	public void addRequestProperty(String key, String value)
	{
		connection.addRequestProperty(key, value);
	}

	public boolean getAllowUserInteraction()
	{
		return connection.getAllowUserInteraction();
	}

	public int getConnectTimeout()
	{
		return connection.getConnectTimeout();
	}

	public Object getContent() throws IOException
	{
		return connection.getContent();
	}

	public String getContentEncoding()
	{
		return connection.getContentEncoding();
	}

	public int getContentLength()
	{
		return connection.getContentLength();
	}

	public String getContentType()
	{
		return connection.getContentType();
	}

	public long getDate()
	{
		return connection.getDate();
	}

	public boolean getDoInput()
	{
		return connection.getDoInput();
	}

	public boolean getDoOutput()
	{
		return connection.getDoOutput();
	}

	public long getExpiration()
	{
		return connection.getExpiration();
	}

	public String getHeaderField(int n)
	{
		return connection.getHeaderField(n);
	}

	public String getHeaderField(String name)
	{
		return connection.getHeaderField(name);
	}

	public long getHeaderFieldDate(String name, long def)
	{
		return connection.getHeaderFieldDate(name, def);
	}

	public int getHeaderFieldInt(String name, int def)
	{
		return connection.getHeaderFieldInt(name, def);
	}

	public String getHeaderFieldKey(int n)
	{
		return connection.getHeaderFieldKey(n);
	}

	public Map<String, List<String>> getHeaderFields()
	{
		return connection.getHeaderFields();
	}

	public long getIfModifiedSince()
	{
		return connection.getIfModifiedSince();
	}

	public InputStream getInputStream() throws IOException
	{
		return connection.getInputStream();
	}

	public long getLastModified()
	{
		return connection.getLastModified();
	}

	public OutputStream getOutputStream() throws IOException
	{
		return connection.getOutputStream();
	}

	public int getReadTimeout()
	{
		return connection.getReadTimeout();
	}

	public Map<String, List<String>> getRequestProperties()
	{
		return connection.getRequestProperties();
	}

	public String getRequestProperty(String key)
	{
		return connection.getRequestProperty(key);
	}

	public boolean getUseCaches()
	{
		return connection.getUseCaches();
	}

	public void setAllowUserInteraction(boolean allow)
	{
		connection.setAllowUserInteraction(allow);
	}

	public void setConnectTimeout(int timeout)
	{
		connection.setConnectTimeout(timeout);
	}

	public void setDoInput(boolean in)
	{
		connection.setDoInput(in);
	}

	public void setDoOutput(boolean out)
	{
		connection.setDoOutput(out);
	}

	public void setIfModifiedSince(long mod)
	{
		connection.setIfModifiedSince(mod);
	}

	public void setReadTimeout(int time)
	{
		connection.setReadTimeout(time);
	}

	public void setRequestProperty(String key, String value)
	{
		connection.setRequestProperty(key, value);
	}

	@Override
	public String toString()
	{
		return connection.toString();
	}
}
