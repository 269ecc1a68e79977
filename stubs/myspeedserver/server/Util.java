// Stands in for the host server's helpers.
package myspeedserver.server;

public class Util
{
    public static int parseInt(String s, int fallback)
    {
        try { return Integer.parseInt(s.trim()); }
        catch(Exception e) { return fallback; }
    }
}
