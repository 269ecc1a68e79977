// Stands in for the host server's applet settings, read by key.
package myspeedserver.server;

public class AppletConfig extends KeyValueLine
{
    public AppletConfig(String[] pairs)
    {
        super(pairs);
    }
}
