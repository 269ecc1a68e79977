// Stands in for the host server's stored test detail: "key=1,2,3" lines.
package myspeedserver.server;

import java.util.StringTokenizer;

public class DetailFile extends KeyValueLine
{
    public DetailFile(String[] lines)
    {
        super(lines);
    }

    public int[] getKeyAsIntArray(String key)
    {
        String value = get(key);
        if(value == null)
            return null;
        StringTokenizer st = new StringTokenizer(value, ",");
        int[] values = new int[st.countTokens()];
        for(int i = 0; i < values.length; i++)
            values[i] = Integer.parseInt(st.nextToken().trim());
        return values;
    }
}
