// Stands in for the host server's test spec setting declaration; holds what the plug-in gives it.
package myspeedserver.server;

public class TestSpecConfigField
{
    final IPlugin m_plugin;
    final String m_name;
    final int m_type;
    final String m_default;

    public TestSpecConfigField(IPlugin plugin, String name, int type, String defaultValue)
    {
        m_plugin = plugin;
        m_name = name;
        m_type = type;
        m_default = defaultValue;
    }
}
