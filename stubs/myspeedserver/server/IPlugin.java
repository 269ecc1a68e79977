// Stands in for the host server's plug-in base class: the host's on/off switch and folders,
// and the plug-in methods that the host's start calls.
package myspeedserver.server;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Vector;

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

    public abstract String getDisplayName();

    public abstract void setServerConfig(KeyValueLine config);

    protected abstract boolean startup();

    public abstract boolean startServer();

    public abstract HttpResponse getLowLevelHttpResponse(MySpeedClient client, String fileName, KeyValueLine params,
                                                         Vector preReadRequest, Socket socket,
                                                         InputStream in, OutputStream out);

    public abstract HttpResponse getHttpResponse(MySpeedClient client, String fileName, KeyValueLine params,
                                                 Vector postData, Vector preReadRequest, boolean preRead);
}
