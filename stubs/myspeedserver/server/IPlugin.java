// Stands in for the host server's plug-in base class: the host's on/off switch and folders.
package myspeedserver.server;

import java.io.File;

public abstract class IPlugin
{
    private boolean m_enabled = false;

    public boolean isEnabled()
    {
        return m_enabled;
    }

    public void setEnabled(boolean enabled)
    {
        m_enabled = enabled;
    }

    public File getWWWDir()
    {
        return new File(Boot.g_ini.get("wwwdir", "www"));
    }

    public File getDirectory()
    {
        return new File(Boot.g_ini.get("plugindir", "plugins/speed"));
    }
}
