// Stands in for the host server's usage counters.
package myspeedserver.server;

public class UDB
{
    public long nDownloads, lDownloadBytes, nUploads, lUploadBytes;

    public synchronized void newDownloadStarted()
    {
        nDownloads++;
    }

    public synchronized void addDownloadBytes(long bytes)
    {
        lDownloadBytes += bytes;
    }

    public synchronized void newUploadStarted()
    {
        nUploads++;
    }

    public synchronized void addUploadBytes(long bytes)
    {
        lUploadBytes += bytes;
    }
}
