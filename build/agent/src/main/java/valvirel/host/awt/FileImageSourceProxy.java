package valvirel.host.awt;

import java.io.IOException;
import java.io.InputStream;

import sun.awt.image.FileImageSource;
import sun.awt.image.ImageDecoder;

/**
 * Host image source standing for a guest FileImageSource. The host never opens the file itself:
 * the guest opens it and hands the stream over through initDecoder, and the decoder is built
 * from that stream.
 */
public final class FileImageSourceProxy extends FileImageSource
{
    private final String imageFile;
    private InputStream guestInputStream;

    public FileImageSourceProxy(String imageFile)
    {
        super(imageFile);
        this.imageFile = imageFile;
    }

    public String getImageFile()
    {
        return imageFile;
    }

    public void initDecoder(InputStream guestInputStream)
    {
        this.guestInputStream = guestInputStream;
    }

    @Override
    public ImageDecoder getDecoder()
    {
        // No decoder is available until initDecoder has supplied a stream.
        if (guestInputStream == null)
        {
            return null;
        }

        ImageDecoder id = super.getDecoder(guestInputStream);
        // When no decoder recognises the data, no decoder will own the stream, so it is closed
        // here and close failures are ignored.
        if (id == null)
        {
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
