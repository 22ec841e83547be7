/*
 * Image source that decodes images fetched through guest URL objects instead of a host URL. The
 * guest URL and connection are only stored here for callers to read back. Decoding becomes
 * possible once initDecoder supplies the guest's input stream and content type; before that no
 * decoder is produced.
 */
package valvirel.host.awt;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import sun.awt.image.ImageDecoder;
import sun.awt.image.URLImageSource;

public final class URLImageSourceProxy extends URLImageSource
{
    private final Object guestURL;
    private Object guestURLConnection;
    private InputStream guestInputStream;
    private String guestType;

    public URLImageSourceProxy(Object guestURL)
    {
        // The parent is given a null URL, so the host never opens a connection itself and all
        // reading goes through the guest stream.
        super((URL) null);
        this.guestURL = guestURL;
    }

    public void setGuestURLConnection(Object guestURLConnection)
    {
        this.guestURLConnection = guestURLConnection;
    }

    public Object getGuestURL()
    {
        return guestURL;
    }

    public Object getGuestURLConnection()
    {
        return guestURLConnection;
    }

    public void initDecoder(InputStream guestInputStream, String guestType)
    {
        this.guestInputStream = guestInputStream;
        this.guestType = guestType;
    }

    @Override
    public ImageDecoder getDecoder()
    {
        // A null decoder is returned until initDecoder has supplied a stream.
        if(guestInputStream == null)
        {
            return null;
        }

        ImageDecoder id = super.decoderForType(guestInputStream, guestType);
        // second attempt to sniff it
        if (id == null) {
            // When the declared type matches no decoder, the parent picks one from the stream
            // contents instead.
            id = super.getDecoder(guestInputStream);
        }
        if (id == null) {
            // With no decoder found, the stream is closed here because nothing else will read it;
            // a close failure is ignored.
            try
            {
                guestInputStream.close();
            }
            catch (IOException e)
            {
                // ignored
            }
        }

        return id;

    }
}
