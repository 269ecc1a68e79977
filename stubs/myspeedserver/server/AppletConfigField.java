// Stands in for the host server's applet setting declaration; holds what the plug-in gives it.
package myspeedserver.server;

public class AppletConfigField
{
    final String m_key;
    final byte m_type;
    final String m_default;
    final boolean m_flag;

    public AppletConfigField(String key, byte type, String defaultValue, boolean flag)
    {
        m_key = key;
        m_type = type;
        m_default = defaultValue;
        m_flag = flag;
    }
}
