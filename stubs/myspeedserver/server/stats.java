// Stands in for the host server's statistics: counters that the test clients update.
package myspeedserver.server;

public class stats
{
    public static int nDownloadClients, nDownloadClientsRunning;
    public static long lDownloadBytes, lDownloadMillis;
    public static int nUploadClients, nUploadClientsRunning;
    public static long lUploadBytes, lUploadMillis;
}
