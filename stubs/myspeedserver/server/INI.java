// Stands in for the host server's settings: the address to bind, null for all.
package myspeedserver.server;

public class INI
{
    public static String getServerAddress()
    {
        String address = Boot.g_ini.get("serveraddress");
        return (address == null || address.length() == 0 ? null : address);
    }
}
