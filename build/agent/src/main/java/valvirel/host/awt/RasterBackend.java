/*
 * Holds a host Raster for the guest and passes sample-model queries straight through to it. The
 * data buffer is wrapped on first request and that wrapper is kept for later calls.
 */
package valvirel.host.awt;

import sylara.unsafe.Inaccessible;

import java.awt.image.Raster;

@Inaccessible
public final class RasterBackend
{
    private final Raster hostRaster;
    private DataBufferBackend dataBufferBackend;

    RasterBackend(Raster raster)
    {
        hostRaster = raster;
    }

    Raster getHostRaster()
    {
        return hostRaster;
    }

    public Object getSampleModel()
    {
        return hostRaster.getSampleModel();
    }

    public DataBufferBackend getDataBuffer()
    {
        // The wrapper is cached, so repeated calls hand back the same DataBufferBackend instead of
        // wrapping the raster's buffer again.
        if(dataBufferBackend == null)
        {
            dataBufferBackend = new DataBufferBackend(hostRaster.getDataBuffer());
        }
        return dataBufferBackend;
    }

    public int getSampleModelTranslateX()
    {
        return hostRaster.getSampleModelTranslateX();
    }

    public int getSampleModelTranslateY()
    {
        return hostRaster.getSampleModelTranslateY();
    }
}
