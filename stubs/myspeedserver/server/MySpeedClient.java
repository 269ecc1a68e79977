// Stands in for the host server's client connection: its access check allows every request.
package myspeedserver.server;

import java.util.Vector;

public class MySpeedClient
{
    public int doPermission(Vector request, String file, int right)
    {
        return 0;
    }
}
