// Stands in for the host server, and is the host's part: it loads the plug-in, configures and
// starts it, and hands it its HTTP requests. Also the host's log, usage counters, stored tests
// and settings.
package myspeedserver.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Date;
import java.util.Vector;

public class Boot implements Runnable
{
    public static KeyValueLine g_ini = new KeyValueLine(null);
    public static IPlugin g_plugin;
    private static UDB g_udb = new UDB();
    private static Database g_database = new Database();
    private Socket m_socket;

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

    // Arguments are key=value pairs: host settings (httpport, serveraddress, wwwdir, plugindir,
    // detaildir) and the plug-in's own settings.
    public static void main(String[] args) throws Exception
    {
        g_ini = new KeyValueLine(args);
        g_plugin = (IPlugin)Class.forName("lorlalor.speed.speed").getDeclaredConstructor().newInstance();
        g_plugin.setEnabled(true);
        g_plugin.setServerConfig(g_ini);
        g_plugin.startup();
        g_plugin.startServer();
        appLog("Loaded plug-in: " + g_plugin.getDisplayName());

        String address = INI.getServerAddress();
        ServerSocket server = new ServerSocket((int)g_ini.get("httpport", 8080L), 50,
                                               (address == null ? null : InetAddress.getByName(address)));
        appLog("HTTP server listening on port " + server.getLocalPort());
        while(true)
        {
            Boot connection = new Boot();
            connection.m_socket = server.accept();
            new Thread(connection, "HTTP").start();
        }
    }

    public void run()
    {
        try
        {
            InputStream in = m_socket.getInputStream();
            OutputStream out = m_socket.getOutputStream();
            Vector headerLines = new Vector();
            for(String line = readLine(in); line != null && line.length() > 0; line = readLine(in))
                headerLines.addElement(line);

            String path = ((String)headerLines.elementAt(0)).split(" ")[1];
            String[] pairs = new String[0];
            int iQuery = path.indexOf('?');
            if(iQuery >= 0)
            {
                pairs = path.substring(iQuery + 1).split("&");
                path = path.substring(0, iQuery);
            }
            for(int i = 0; i < pairs.length; i++)
                pairs[i] = URLDecoder.decode(pairs[i], "UTF-8");
            KeyValueLine params = new KeyValueLine(pairs);

            MySpeedClient client = new MySpeedClient();
            HttpResponse resp = g_plugin.getLowLevelHttpResponse(client, path, params, headerLines, m_socket, in, out);
            if(resp == null)
                resp = g_plugin.getHttpResponse(client, path, params, new Vector(), headerLines, false);
            if(resp == null)
                resp = new HttpResponse(404);
            if(resp.bytesWritten <= 0)
            {
                out.write(("HTTP/1.0 " + resp.m_code + (resp.m_code == 200 ? " OK" : " Error")
                           + "\r\nContent-Type: " + resp.m_type
                           + "\r\nContent-Length: " + resp.m_body.length + "\r\n\r\n").getBytes());
                out.write(resp.m_body);
                out.flush();
            }
        }
        catch(Exception e)
        {
            appLog("HTTP connection failed: " + e);
        }
        finally
        {
            try { m_socket.close(); }
            catch(Exception e) {}
        }
    }

    // Reads one line a byte at a time, so that a request body stays in the stream.
    private static String readLine(InputStream in) throws IOException
    {
        StringBuffer line = new StringBuffer();
        for(int c = in.read(); c != '\n'; c = in.read())
        {
            if(c < 0)
                return null;
            if(c != '\r')
                line.append((char)c);
        }
        return line.toString();
    }
}
