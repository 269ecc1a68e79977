/*
 * Holds the socket test switch, the download and upload ports and the transfer cap in MB as static
 * fields, so one copy is shared by the whole process. The defaults are off, port 80 for both
 * ports, and 100 MB. The setters store whatever they are given without range checks, and the
 * getters return the current values.
 */
package lorlalor.speed;

/**
 * The socket test settings: set by speed.setServerConfig, read by the servers and clients.
 */
public class SpeedINI
{
    private static boolean m_bSocketServerEnabled = false;
    private static int m_downloadPort = 80;
    private static int m_uploadPort = 80;
    private static int m_maxTransferMB = 100;

    public static boolean isSocketServerEnabled()
    {
        return m_bSocketServerEnabled;
    }
    public static void setSocketServerEnabled(boolean enabled)
    {
        m_bSocketServerEnabled = enabled;
    }
    public static int getSocketServerDownloadPort()
    {
        return m_downloadPort;
    }
    public static void setSocketServerDownloadPort(int port)
    {
        m_downloadPort = port;
    }
    public static int getSocketServerUploadPort()
    {
        return m_uploadPort;
    }
    public static void setSocketServerUploadPort(int port)
    {
        m_uploadPort = port;
    }
    public static int getMaxTransferMB()
    {
        return m_maxTransferMB;
    }
    public static void setMaxTransferMB(int mb)
    {
        m_maxTransferMB = mb;
    }
}
