// Stands in for the host server's database of stored tests: <detaildir>/<id>.txt files.
package myspeedserver.server;

import java.io.File;
import java.nio.file.Files;

public class Database
{
    public DetailFile getDetailFile(long id, int serverId)
    {
        try
        {
            File file = new File(Boot.g_ini.get("detaildir", "detail"), id + ".txt");
            return new DetailFile(Files.readAllLines(file.toPath()).toArray(new String[0]));
        }
        catch(Exception e)
        {
            return null;
        }
    }
}
