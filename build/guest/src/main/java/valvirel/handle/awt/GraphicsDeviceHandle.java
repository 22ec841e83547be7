/*
 * Wraps a host GraphicsDeviceBackend as a guest java.awt.GraphicsDevice. Type, ID string and
 * capability queries go straight to the backend, while the configuration list and default
 * configuration are built lazily by initConfigs and cached in volatile fields. The first call to
 * getConfigurations or getDefaultConfiguration triggers that build; later calls read the cache
 * without locking.
 */
package valvirel.handle.awt;

import sylara.unsafe.Inaccessible;

import java.awt.DisplayMode;
import java.awt.GraphicsConfigTemplate;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.Window;

import valvirel.core.config.VMLog;
import valvirel.host.awt.GraphicsConfigurationBackend;
import valvirel.host.awt.GraphicsDeviceBackend;

@Inaccessible
public final class GraphicsDeviceHandle extends GraphicsDevice
{

    GraphicsDeviceBackend attachedBackend;
    /**
     * Both caches stay null until initConfigs runs; volatile makes the array and handles written
     * under the lock visible to the unlocked fast-path reads.
     */
    volatile GraphicsConfiguration[] configurations;
    volatile GraphicsConfiguration defaultConfig;

    GraphicsDeviceHandle(GraphicsDeviceBackend backend) {
        attachedBackend = backend;
    }

    @Override
    public int getType()
    {
        return attachedBackend.getType();
    }

    @Override
    public String getIDstring()
    {
        return attachedBackend.getIDstring();
    }

    @Override
    public GraphicsConfiguration[] getConfigurations()
    {
        GraphicsConfiguration[] confs;
        // The volatile field is read once into a local so the null check and the return see the
        // same value.
        if( (confs = configurations) != null)
        {
            return confs;
        }
        else
        {
             // initConfigs is synchronized and always leaves configurations set, so this second
             // read is non-null even when another thread built the array first.
             initConfigs();
             return configurations;
        }
    }

    private synchronized void initConfigs()
    {
        // Re-checked under the lock so that concurrent first callers build the array only once.
        if(configurations == null)
        {
            GraphicsConfiguration def = null;
            GraphicsConfigurationBackend[] backends = attachedBackend.getConfigurations();
            GraphicsConfiguration[] confs = new GraphicsConfiguration[backends.length];

            int z = backends.length;
            for( int i = 0; i < z; i++)
            {
                GraphicsConfigurationBackend backend;
                confs[i] = new GraphicsConfigurationHandle( this, backend = backends[i]);
                // If several backends report isDefaultConfig, the last one wins; if none does,
                // defaultConfig stays null.
                if(backend.isDefaultConfig())
                {
                    def = confs[i];
                }
            }

            // configurations is published before defaultConfig; a reader that sees null for
            // defaultConfig falls into initConfigs, whose lock makes it wait until both fields are
            // written.
            configurations = confs;
            defaultConfig = def;
        }
    }

    @Override
    public GraphicsConfiguration getDefaultConfiguration()
    {
        GraphicsConfiguration def;
        if( (def = defaultConfig) != null)
        {
            return def;
        }
        else
        {
            // With no default among the backends, each call re-enters initConfigs, which finds
            // configurations already set and returns at once, so null is returned.
            initConfigs();
            return defaultConfig;
        }
    }

    @Override
    public GraphicsConfiguration getBestConfiguration(GraphicsConfigTemplate template)
    {
        VMLog.__assert(false, "not implemented yet");
        return null;
    }

    @Override
    public boolean isFullScreenSupported()
    {
        return attachedBackend.isFullScreenSupported();
    }

    @Override
    public void setFullScreenWindow(Window w)
    {
        VMLog.__assert(false, "not implemented yet");
    }

    @Override
    public Window getFullScreenWindow()
    {
        VMLog.__assert(false, "not implemented yet");
        return null;
    }


    @Override
    public boolean isDisplayChangeSupported()
    {
        return attachedBackend.isDisplayChangeSupported();
    }


    @Override
    public void setDisplayMode(DisplayMode dm)
    {
        VMLog.__assert(false, "not implemented yet");
    }

    @Override
    public DisplayMode getDisplayMode()
    {
        VMLog.__assert(false, "not implemented yet");
        return null;
    }

    @Override
    public DisplayMode[] getDisplayModes()
    {
        VMLog.__assert(false, "not implemented yet");
        return null;
    }

    @Override
    public int getAvailableAcceleratedMemory()
    {
        return attachedBackend.getAvailableAcceleratedMemory();
    }
}
