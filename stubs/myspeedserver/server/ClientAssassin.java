// Stands in for the host server's client watchdog: pokes the added clients every few seconds.
package myspeedserver.server;

import java.util.Vector;

public class ClientAssassin implements Runnable
{
    private static Vector g_clients = new Vector();
    private static Thread g_thread;

    public static synchronized void add(IPoke client)
    {
        g_clients.addElement(client);
        if(g_thread == null)
        {
            g_thread = new Thread(new ClientAssassin(), "ClientAssassin");
            g_thread.setDaemon(true);
            g_thread.start();
        }
    }

    public static void remove(IPoke client)
    {
        g_clients.removeElement(client);
    }

    public void run()
    {
        while(true)
        {
            try { Thread.sleep(5000); }
            catch(InterruptedException e) { return; }
            Object[] clients = g_clients.toArray();
            for(int i = 0; i < clients.length; i++)
                if(((IPoke)clients[i]).poke())
                    g_clients.removeElement(clients[i]);
        }
    }
}
