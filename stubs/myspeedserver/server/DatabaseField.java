// Stands in for the host server's database field declaration; holds what the plug-in gives it.
package myspeedserver.server;

public class DatabaseField
{
    final IPlugin m_plugin;
    final String m_name;
    final String m_displayName;
    final String m_description;
    final String m_units;
    final short m_type;
    final int m_good;
    final int m_bad;
    final boolean m_higherIsBetter;
    final int m_decimals;
    final int m_divisor;

    public DatabaseField(IPlugin plugin, String name, String displayName, String description, String units,
                         short type, int good, int bad, boolean higherIsBetter, int decimals)
    {
        this(plugin, name, displayName, description, units, type, good, bad, higherIsBetter, decimals, 1);
    }

    public DatabaseField(IPlugin plugin, String name, String displayName, String description, String units,
                         short type, int good, int bad, boolean higherIsBetter, int decimals, int divisor)
    {
        m_plugin = plugin;
        m_name = name;
        m_displayName = displayName;
        m_description = description;
        m_units = units;
        m_type = type;
        m_good = good;
        m_bad = bad;
        m_higherIsBetter = higherIsBetter;
        m_decimals = decimals;
        m_divisor = divisor;
    }
}
