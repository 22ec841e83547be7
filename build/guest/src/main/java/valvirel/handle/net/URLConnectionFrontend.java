/*
 * A URLConnection that passes most overridden members to one URLConnectionBackend given at
 * construction. State such as request properties, timeouts, the doInput and doOutput flags,
 * headers and streams is therefore held by the backend, not by the inherited fields. Callers use
 * it as an ordinary URLConnection, and a setter and its matching getter both reach the same
 * backend object, so the backend decides how they pair up. The URL passed in is the one piece of
 * state handed to the superclass.
 */
package valvirel.handle.net;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.Permission;
import java.util.List;
import java.util.Map;

import valvirel.host.net.URLConnectionBackend;

@Inaccessible
public class URLConnectionFrontend extends URLConnection
{

    /**
     * Package-private and not final. It is assigned once in the constructor and every forwarding
     * method dereferences it, so a null backend causes a NullPointerException on the first
     * delegated call, not at construction.
     */
    URLConnectionBackend attachedBackend;

    /**
     * Constructs a URL connection to the specified URL. A connection to
     * the object referenced by the URL is not created.
     *
     * @param u the specified URL.
     * @param host the backend all calls are delegated to.
     */
    public URLConnectionFrontend(URL u, URLConnectionBackend host)
    {
        // The superclass constructor stores u, which the inherited getURL returns; no connection
        // is opened here.
        super(u);
        attachedBackend = host;
    }

    @Override
    public void connect() throws IOException
    {
        // Only the backend connects; this override leaves the inherited connected flag as it was.
        attachedBackend.connect();
    }

    @Override
    public void addRequestProperty(String key, String value)
    {
        attachedBackend.addRequestProperty(key, value);
    }

    @Override
    public boolean getAllowUserInteraction()
    {
        return attachedBackend.getAllowUserInteraction();
    }

    @Override
    public int getConnectTimeout()
    {
        return attachedBackend.getConnectTimeout();
    }

    @Override
    public Object getContent() throws IOException
    {
        return attachedBackend.getContent();
    }

    @Override
    public Object getContent(Class[] classes) throws IOException
    {
        throw new AssertionError("not implemented yet");
    }

    @Override
    public String getContentEncoding()
    {
        return attachedBackend.getContentEncoding();
    }

    @Override
    public int getContentLength()
    {
        return attachedBackend.getContentLength();
    }

    @Override
    public String getContentType()
    {
        return attachedBackend.getContentType();
    }

    @Override
    public long getDate()
    {
        return attachedBackend.getDate();
    }

    @Override
    public boolean getDoInput()
    {
        return attachedBackend.getDoInput();
    }

    @Override
    public boolean getDoOutput()
    {
        return attachedBackend.getDoOutput();
    }

    @Override
    public long getExpiration()
    {
        return attachedBackend.getExpiration();
    }

    @Override
    public String getHeaderField(int n)
    {
        // The backend interprets index n, as it does n in getHeaderFieldKey below; this class
        // keeps no header list of its own.
        return attachedBackend.getHeaderField(n);
    }

    @Override
    public String getHeaderField(String name)
    {
        return attachedBackend.getHeaderField(name);
    }

    @Override
    public long getHeaderFieldDate(String name, long def)
    {
        // The default def is passed through untouched, so only the backend decides when it is
        // returned; getHeaderFieldInt below does the same.
        return attachedBackend.getHeaderFieldDate(name, def);
    }

    @Override
    public int getHeaderFieldInt(String name, int def)
    {
        return attachedBackend.getHeaderFieldInt(name, def);
    }

    @Override
    public String getHeaderFieldKey(int n)
    {
        return attachedBackend.getHeaderFieldKey(n);
    }

    @Override
    public Map<String, List<String>> getHeaderFields()
    {
        return attachedBackend.getHeaderFields();
    }

    @Override
    public long getIfModifiedSince()
    {
        return attachedBackend.getIfModifiedSince();
    }

    @Override
    public InputStream getInputStream() throws IOException
    {
        // The caller gets the backend's stream object directly, with no wrapper, so closing it
        // acts on the backend's stream.
        return attachedBackend.getInputStream();
    }

    @Override
    public long getLastModified()
    {
        return attachedBackend.getLastModified();
    }

    @Override
    public OutputStream getOutputStream() throws IOException
    {
        // As with getInputStream, the backend's stream is returned without a wrapper.
        return attachedBackend.getOutputStream();
    }

    @Override
    public Permission getPermission()
    {
        throw new AssertionError("not implemented yet");
    }

    @Override
    public int getReadTimeout()
    {
        return attachedBackend.getReadTimeout();
    }

    @Override
    public Map<String, List<String>> getRequestProperties()
    {
        return attachedBackend.getRequestProperties();
    }

    @Override
    public String getRequestProperty(String key)
    {
        return attachedBackend.getRequestProperty(key);
    }

    @Override
    public boolean getUseCaches()
    {
        return attachedBackend.getUseCaches();
    }

    @Override
    public void setAllowUserInteraction(boolean allow)
    {
        attachedBackend.setAllowUserInteraction(allow);
    }

    @Override
    public void setConnectTimeout(int timeout)
    {
        attachedBackend.setConnectTimeout(timeout);
    }

    @Override
    public void setDoInput(boolean in)
    {
        attachedBackend.setDoInput(in);
    }

    @Override
    public void setDoOutput(boolean out)
    {
        attachedBackend.setDoOutput(out);
    }

    @Override
    public void setIfModifiedSince(long mod)
    {
        attachedBackend.setIfModifiedSince(mod);
    }

    @Override
    public void setReadTimeout(int time)
    {
        attachedBackend.setReadTimeout(time);
    }

    @Override
    public void setRequestProperty(String key, String value)
    {
        // URLConnection's contract has this call replace a value and addRequestProperty append
        // one; here the backend is what keeps both behaviours.
        attachedBackend.setRequestProperty(key, value);
    }

    @Override
    public void setUseCaches(boolean cache)
    {
    }

    @Override
    public String toString()
    {
        // The text comes from the backend, not from URLConnection's class-name-plus-URL form.
        return attachedBackend.toString();
    }

}
