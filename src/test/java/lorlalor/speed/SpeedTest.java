/*
 * Builds speed objects directly and joins them in the host's order: enable, setServerConfig,
 * startup, startServer. The tests then talk to the socket servers over loopback. They check the
 * download stream and byte limit, the upload reply format with both endings, and moving and
 * stopping servers through setServerConfig plus reconfigureServer. They also check the report
 * substitutions for partial tests and the custom dial select list. stats and Boot.g_ini are static
 * and shared across tests, so counters are read before acting and compared by difference; tearDown
 * shuts down each test's plug-in.
 */
package lorlalor.speed;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import myspeedserver.server.AppletConfig;
import myspeedserver.server.Boot;
import myspeedserver.server.KeyValueLine;
import myspeedserver.server.stats;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The plug-in joined as the host joins it: switched on, configured, startup() and startServer().
 */
public class SpeedTest
{
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();
    private speed m_speed;

    @After
    public void tearDown()
    {
        // Only tests that built a plug-in have one to shut down; shutting it down frees its ports
        // for the next test.
        if(m_speed != null)
            m_speed.shutdown();
    }

    static int freePort() throws IOException
    {
        // The OS picks an unused port, and the socket is closed before returning. The port is free
        // at that moment but not reserved.
        try(ServerSocket s = new ServerSocket(0))
        {
            return s.getLocalPort();
        }
    }

    static KeyValueLine config(String... pairs)
    {
        return new KeyValueLine(pairs);
    }

    /**
     * Each setting is one "key=value" string; maxMB caps a socket transfer in megabytes.
     */
    private void start(int downPort, int upPort, int maxMB)
    {
        m_speed = new speed();
        m_speed.setEnabled(true);
        m_speed.setServerConfig(config("allowsockettest=yes", "sockdownloadport=" + downPort,
                                       "sockuploadport=" + upPort, "maxtransfermb=" + maxMB));
        m_speed.startup();
        m_speed.startServer();
    }

    // Connects once the server thread has bound its port.
    static Socket connect(int port, int receiveBuffer) throws Exception
    {
        // Retries only ConnectException, sleeping 100 ms between tries. The throw comes on the
        // 52nd failure (i = 51), about 5.1 s after the first try.
        for(int i = 0; ; i++)
        {
            Socket s = new Socket();
            // Set before connecting. The 4096 used by idleDownloadClientIsClosed keeps the
            // client's buffer small, so the server's sends back up while the test reads nothing.
            s.setReceiveBufferSize(receiveBuffer);
            try { s.connect(new InetSocketAddress("127.0.0.1", port)); return s; }
            catch(ConnectException e) { s.close(); if(i > 50) throw e; Thread.sleep(100); }
        }
    }

    static Socket connect(int port) throws Exception
    {
        return connect(port, 65536);
    }

    static boolean listens(int port)
    {
        // Connects and closes at once; any IOException counts as not listening.
        try(Socket s = new Socket("127.0.0.1", port)) { return true; }
        catch(IOException e) { return false; }
    }

    static void waitFor(java.util.function.BooleanSupplier condition, long ms) throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        // Polls every 100 ms until the condition holds or the time runs out. It never fails by
        // itself, so callers assert afterwards.
        while(!condition.getAsBoolean() && System.currentTimeMillis() < end)
            Thread.sleep(100);
    }

    @Test
    public void downloadSendsAddressThenLimit() throws Exception
    {
        int port = freePort();
        // A 1 MB cap means exactly 1048576 bytes should follow the five header bytes.
        start(port, freePort(), 1);
        int clients = stats.nDownloadClients;
        long bytes = stats.lDownloadBytes;
        try(Socket s = connect(port))
        {
            InputStream in = s.getInputStream();
            assertEquals(4, in.read());
            byte[] ip = new byte[4];
            new DataInputStream(in).readFully(ip);
            assertArrayEquals(new byte[] { 127, 0, 0, 1 }, ip);
            long total = in.transferTo(OutputStream.nullOutputStream());
            assertEquals(1024 * 1024, total);
        }
        // The counters change once the server has finished with the client, so the test waits for
        // that before checking for exactly one more client and 1048576 more bytes.
        waitFor(() -> stats.nDownloadClients > clients, 5000);
        assertEquals(clients + 1, stats.nDownloadClients);
        assertEquals(bytes + 1024 * 1024, stats.lDownloadBytes);
        rejectedClientIsClosed(port);
    }

    // A client that the thread pool turns away is closed at once.
    private void rejectedClientIsClosed(int port) throws Exception
    {
        // Once the pool is shut down it turns new tasks away, so the connection accepted next must
        // be closed.
        m_speed.getThreadPool().shutdown();
        try(Socket s = connect(port))
        {
            // The 5 s timeout makes the read fail instead of hanging if the socket is left open.
            s.setSoTimeout(5000);
            assertEquals(-1, s.getInputStream().read());
        }
    }

    // Sends the header, data and a stop marker split over two writes; returns the reply.
    private int[] upload(int port, boolean stopMarker) throws Exception
    {
        try(Socket s = connect(port))
        {
            s.setSoTimeout(5000);
            OutputStream out = s.getOutputStream();
            // The length header comes first, then 20 writes of 5000 bytes, 100000 bytes in all.
            out.write("**testlength=2000**".getBytes());
            for(int i = 0; i < 20; i++)
            {
                out.write(new byte[5000]);
                Thread.sleep(10);
            }
            if(stopMarker)
            {
                // The marker is split over two writes 300 ms apart, so the server must find
                // "**STOP**" across separate reads.
                out.write("xx**ST".getBytes());
                out.flush();
                Thread.sleep(300);
                out.write("OP**".getBytes());
            }
            else
                s.shutdownOutput();
            DataInputStream in = new DataInputStream(s.getInputStream());
            // The reply is a sample count n followed by n pairs of ints, ms then bytes, so the
            // array holds 1 + 2n with slot 0 unused. After the last pair the server must close.
            int[] reply = new int[1 + 2 * in.readInt()];
            for(int i = 1; i < reply.length; i++)
                reply[i] = in.readInt();
            assertEquals(-1, in.read());
            return reply;
        }
    }

    @Test
    public void uploadRepliesWithSamples() throws Exception
    {
        int port = freePort();
        start(freePort(), port, 10);
        for(boolean stopMarker : new boolean[] { true, false })
        {
            long t = System.currentTimeMillis();
            int[] reply = upload(port, stopMarker);
            assertTrue(System.currentTimeMillis() - t < 4000);
            // One sample would give length 3, so at least two samples are required.
            assertTrue(reply.length > 3);
            long sum = 0;
            for(int i = 1; i < reply.length; i += 2)
            {
                // Odd slots hold the times, which must strictly increase.
                assertTrue(i < 2 || reply[i] > reply[i-2]);
                sum += reply[i+1];
            }
            // 100010 is the 100000 data bytes plus the 10 bytes of "xx**STOP**".
            assertTrue(sum > 0 && sum <= 100010);
        }
        rejectedClientIsClosed(port);
    }

    @Test
    public void settingsMoveAndStopServers() throws Exception
    {
        int down = freePort();
        int up = freePort();
        start(down, up, 100);
        // Connecting once on each port waits until both server threads have bound.
        connect(down).close();
        connect(up).close();
        String[][] tokens = m_speed.getServerConfig();
        // Row 0 holds the token names and row 1 their values; "checked" marks the switch as on.
        assertArrayEquals(new String[] { "SOCKETTESTCHECKED", "SOCKETDOWNLOADPORT", "SOCKETUPLOADPORT", "MAXTRANSFERMB" }, tokens[0]);
        assertArrayEquals(new String[] { "checked", "" + down, "" + up, "100" }, tokens[1]);

        int down2 = freePort();
        m_speed.setServerConfig(config("allowsockettest=yes", "sockdownloadport=" + down2,
                                       "sockuploadport=" + up, "maxtransfermb=7"));
        // Only the download port changed, so the old download port must stop listening while the
        // upload port keeps listening.
        m_speed.reconfigureServer();
        connect(down2).close();
        assertFalse(listens(down));
        assertTrue(listens(up));
        assertEquals("7", m_speed.getServerConfig()[1][3]);

        // Turning the test off closes both servers and empties the checked token.
        m_speed.setServerConfig(config("allowsockettest=no"));
        m_speed.reconfigureServer();
        assertFalse(listens(down2));
        assertFalse(listens(up));
        assertEquals("", m_speed.getServerConfig()[1][0]);

        m_speed.setServerConfig(config("allowsockettest=yes", "sockdownloadport=" + down2,
                                       "sockuploadport=" + up));
        m_speed.reconfigureServer();
        // Connecting first waits for the restarted upload server, so stopServer is checked against
        // servers that were really running.
        connect(up).close();
        m_speed.stopServer();
        assertFalse(listens(down2));
        assertFalse(listens(up));
    }

    @Test
    public void reportHidesMissingParts() throws Exception
    {
        File detail = m_tmp.newFolder("detail");
        // Test 5 holds only download keys; test 6 holds only upload keys.
        Files.write(new File(detail, "5.txt").toPath(), "dms=100,200\ndby=10,20\n".getBytes());
        Files.write(new File(detail, "6.txt").toPath(), "ums=100\nuby=10\n".getBytes());
        // Database reads detaildir from this static setting, and the value stays in place for
        // later tests.
        Boot.g_ini = config("detaildir=" + detail);
        m_speed = new speed();
        m_speed.setEnabled(true);
        // The "<!--" and "-->" pair switches slots with the sample kind the file lacks: file 5
        // gets it in the first two slots, file 6 in the last two.
        assertArrayEquals(new String[] { "<!--", "-->", "", "" },
                          m_speed.getDatabaseResultSubstitutions(Boot.getDatabase().getDetailFile(5, 0), false, null)[1]);
        assertArrayEquals(new String[] { "", "", "<!--", "-->" },
                          m_speed.getDatabaseResultSubstitutions(Boot.getDatabase().getDetailFile(6, 0), false, null)[1]);
    }

    @Test
    public void customDialsAreListed() throws Exception
    {
        File www = m_tmp.newFolder("www");
        File plugin = m_tmp.newFolder("plugin");
        new File(www, "speeddials/blue").mkdirs();
        new File(www, "speeddials/nometrics").mkdirs();
        new File(plugin, "www/speeddials/red").mkdirs();
        Files.write(new File(www, "speeddials/blue/dialmetrics.txt").toPath(), "name=Blue Dial\nx=1\n".getBytes());
        Files.write(new File(plugin, "www/speeddials/red/dialmetrics.txt").toPath(), "name=Red Dial\n".getBytes());
        // Dials are looked for under both wwwdir/speeddials and plugindir/www/speeddials.
        Boot.g_ini = config("wwwdir=" + www, "plugindir=" + plugin);
        m_speed = new speed();
        // The applet setting names red, so red's option must be the one marked selected.
        String[][] found = m_speed.getAppletConfigFindReplace(new AppletConfig(new String[] { "speed.customdial=red" }));
        assertEquals("SPEED.CUSTOMDIALSELECT", found[0][0]);
        String select = found[1][0];
        // The list opens with an empty-valued option.
        assertTrue(select.startsWith("<select name=\"speed.customdial\"><option value=\"\">"));
        assertTrue(select.contains("<option value=\"blue\">Blue Dial</option>"));
        assertTrue(select.contains("<option value=\"red\" selected>Red Dial</option>"));
        // A folder without dialmetrics.txt gets no option.
        assertFalse(select.contains("nometrics"));
    }

    @Test(timeout = 120000)
    public void idleDownloadClientIsClosed() throws Exception
    {
        int port = freePort();
        // A 1000 MB cap keeps the download running long enough for the idle check.
        start(port, freePort(), 1000);
        int clients = stats.nDownloadClients;
        int running = stats.nDownloadClientsRunning;
        try(Socket s = connect(port, 4096))
        {
            waitFor(() -> stats.nDownloadClientsRunning > running, 5000);
            assertEquals(running + 1, stats.nDownloadClientsRunning);
            // The server gets up to 100 s to drop a client that reads nothing. The finished-client
            // count must stay where it was.
            waitFor(() -> stats.nDownloadClientsRunning == running, 100000);
            assertEquals(running, stats.nDownloadClientsRunning);
            assertEquals(clients, stats.nDownloadClients);
            // The server may have reset the connection, so a failed drain is ignored.
            try { s.getInputStream().transferTo(OutputStream.nullOutputStream()); }
            catch(IOException e) {}
        }
    }
}
