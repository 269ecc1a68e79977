// Stands in for the host server's key=value line: filled from "key=value" pairs.
package myspeedserver.server;

import java.util.Hashtable;

public class KeyValueLine
{
    private Hashtable m_values = new Hashtable();

    public KeyValueLine(String[] pairs)
    {
        for(int i = 0; pairs != null && i < pairs.length; i++)
        {
            int iEq = pairs[i].indexOf('=');
            if(iEq > 0)
                m_values.put(pairs[i].substring(0, iEq).trim(), pairs[i].substring(iEq + 1).trim());
        }
    }

    public String get(String key)
    {
        return (String)m_values.get(key);
    }

    public String get(String key, String fallback)
    {
        String value = get(key);
        return (value == null ? fallback : value);
    }

    public long get(String key, long fallback)
    {
        try { return Long.parseLong(get(key)); }
        catch(Exception e) { return fallback; }
    }
}
