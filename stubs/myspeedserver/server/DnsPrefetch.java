// Stands in for the host server's reverse-lookup warm-up.
package myspeedserver.server;

import java.net.InetAddress;

public class DnsPrefetch implements Runnable
{
    private String m_ip;

    public static void go(String ip)
    {
        DnsPrefetch prefetch = new DnsPrefetch();
        prefetch.m_ip = ip;
        Thread thread = new Thread(prefetch, "DnsPrefetch");
        thread.setDaemon(true);
        thread.start();
    }

    public void run()
    {
        try { InetAddress.getByName(m_ip).getHostName(); }
        catch(Exception e) {}
    }
}
