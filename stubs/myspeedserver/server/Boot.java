// Stands in for the host server: its log, usage counters, stored tests and settings.
package myspeedserver.server;

import java.util.Date;

public class Boot
{
    public static KeyValueLine g_ini = new KeyValueLine(null);
    private static UDB g_udb = new UDB();
    private static Database g_database = new Database();

    public static void appLog(String s)
    {
        System.out.println(new Date() + " " + s);
    }

    public static UDB getUDB()
    {
        return g_udb;
    }

    public static Database getDatabase()
    {
        return g_database;
    }
}
