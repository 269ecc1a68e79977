/*
 * Starts Boot.main once for the whole class on a daemon thread, then checks the running plug-in
 * over real sockets and HTTP. The settings point at a temporary detail folder holding stored test
 * 42, a download port already held by another socket, and a free upload port. The tests check that
 * both socket servers run, that an HTTP upload is recorded and read back, that graphs are drawn at
 * the asked size, and that sample tables are listed. Every test shares the one running server and
 * its static state; stopBoot shuts the plug-in down after all of them.
 */
package lorlalor.speed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;

import myspeedserver.server.Boot;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The plug-in started by the host stand-in's start and reached over its ports.
 */
public class BootTest
{
    @ClassRule
    public static TemporaryFolder g_tmp = new TemporaryFolder();
    private static ServerSocket g_busy;
    private static int g_httpPort;
    private static int g_uploadPort;

    @BeforeClass
    public static void startBoot() throws Exception
    {
        File detail = g_tmp.newFolder("detail");
        // Test 42 has three download samples: cumulative ms 100,250,400 and bytes 1000,2000,1500.
        // speedTableListsSamples expects these numbers back as written.
        Files.write(new File(detail, "42.txt").toPath(), "dms=100,250,400\ndby=1000,2000,1500\n".getBytes());
        // Keeps this port bound so the plug-in cannot take it as its download port;
        // startRunsBothServers then expects a different port to be reported.
        g_busy = new ServerSocket(0);
        g_httpPort = SpeedTest.freePort();
        g_uploadPort = SpeedTest.freePort();
        String[] args = { "httpport=" + g_httpPort, "detaildir=" + detail, "allowsockettest=yes",
                          "sockdownloadport=" + g_busy.getLocalPort(), "sockuploadport=" + g_uploadPort,
                          "maxtransfermb=4096" };
        // Boot.main accepts connections forever, so it gets its own thread. Making it a daemon
        // lets the JVM exit when the tests end.
        Thread boot = new Thread(() -> { try { Boot.main(args); } catch(Exception e) { e.printStackTrace(); } });
        boot.setDaemon(true);
        boot.start();
        // waitFor gives up silently after 5 s, so a server that never starts shows up as failures
        // in the tests themselves.
        SpeedTest.waitFor(() -> SpeedTest.listens(g_httpPort), 5000);
    }

    @AfterClass
    public static void stopBoot() throws Exception
    {
        ((speed)Boot.g_plugin).shutdown();
        g_busy.close();
    }

    @Test
    public void startRunsBothServers() throws Exception
    {
        speed plugin = (speed)Boot.g_plugin;
        // Waits up to 5 s for the reported download port to move off the busy one, which the
        // asserts below rely on.
        SpeedTest.waitFor(() -> !plugin.getMSSOptions()[1][0].equals("" + g_busy.getLocalPort()), 5000);
        Object[][] options = plugin.getMSSOptions();
        assertArrayEquals(new String[] { "mss.download.port", "mss.upload.port", "mss.xfer" }, options[0]);
        assertEquals("" + g_uploadPort, options[1][1]);
        // 4096 MB is reported in bytes, 4294967296, computed in long because it exceeds the int
        // range.
        assertEquals("" + 4096L * 1024 * 1024, options[1][2]);
        int downloadPort = Integer.parseInt((String)options[1][0]);
        assertNotEquals(g_busy.getLocalPort(), downloadPort);
        try(Socket s = SpeedTest.connect(downloadPort))
        {
            // The same first byte that downloadSendsAddressThenLimit checks ahead of the four
            // address bytes.
            assertEquals(4, s.getInputStream().read());
        }
        try(Socket s = SpeedTest.connect(g_uploadPort))
        {
            // Two data bytes followed by the stop marker end the upload without closing the
            // socket. The reply's leading int, the sample count, is expected to be 1.
            s.getOutputStream().write("xx**STOP**".getBytes());
            assertEquals(1, new DataInputStream(s.getInputStream()).readInt());
        }
    }

    /**
     * Only opens the connection object; the request is sent when the response code or body is
     * first asked for.
     */
    static HttpURLConnection get(String path) throws Exception
    {
        return (HttpURLConnection)new URL("http://127.0.0.1:" + g_httpPort + path).openConnection();
    }

    static String body(String path) throws Exception
    {
        HttpURLConnection http = get(path);
        assertEquals(200, http.getResponseCode());
        return new String(http.getInputStream().readAllBytes());
    }

    @Test
    public void httpUploadIsRecorded() throws Exception
    {
        String created = body("/createupload");
        assertTrue(created.startsWith("resultset="));
        // "resultset=" is 10 characters, so what follows it is the upload id.
        String id = created.substring(10);
        int sent = 0;
        try(Socket s = new Socket("127.0.0.1", g_httpPort))
        {
            OutputStream out = s.getOutputStream();
            // A raw socket lets the test pace the body: 30 writes of 10000 bytes, 40 ms apart, add
            // up to the declared Content-Length of 300000.
            out.write(("POST /uploadtest?uploadid=" + id + "&to=2000 HTTP/1.0\r\nContent-Length: 300000\r\n\r\n").getBytes());
            for(int i = 0; i < 30; i++, sent += 10000)
            {
                out.write(new byte[10000]);
                Thread.sleep(40);
            }
            // Ends the request body while keeping the read side open for the reply.
            s.shutdownOutput();
            String reply = new String(s.getInputStream().readAllBytes());
            assertTrue(reply, reply.startsWith("HTTP/1.0 200 OK\r\n") && reply.endsWith("\r\n\r\nOK"));
        }
        String[] lines = body("/getupload?uploadid=" + id).split("\n");
        // The first line counts the sample lines that follow, and each of those lines is
        // "ms,bytes".
        assertEquals("len=" + (lines.length - 1), lines[0]);
        assertTrue(lines.length > 1);
        long sum = 0;
        for(int i = 1; i < lines.length; i++)
            sum += Long.parseLong(lines[i].split(",")[1]);
        // The recorded bytes may fall short of what was sent but must be positive and never exceed
        // it.
        assertTrue(sum > 0 && sum <= sent);

        // An unknown id gives 404 from getupload. A POST to uploadtest with an unknown id is
        // closed with no reply at all, so the first read returns -1.
        assertEquals(404, get("/getupload?uploadid=nosuch").getResponseCode());
        try(Socket s = new Socket("127.0.0.1", g_httpPort))
        {
            s.getOutputStream().write("POST /uploadtest?uploadid=nosuch HTTP/1.0\r\n\r\n".getBytes());
            assertEquals(-1, s.getInputStream().read());
        }
    }

    @Test
    public void graphIsDrawnAtAskedSize() throws Exception
    {
        // With r=n the right-hand delay axis is left off, and the image must keep exactly the
        // requested 320 by 200 size.
        HttpURLConnection http = get("/graph.gif?id=42&w=320&h=200&r=n");
        assertEquals("image/gif", http.getContentType());
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(http.getInputStream().readAllBytes()));
        assertEquals(320, image.getWidth());
        assertEquals(200, image.getHeight());
        // A missing test (43) gives 404.
        assertEquals(404, get("/graph.gif?id=43").getResponseCode());
        // upload=y on a test whose file holds only dms/dby lines gives 404.
        assertEquals(404, get("/graph.gif?id=42&upload=y").getResponseCode());
        // 2 by 2 is under drawSpeedGraph's 10-pixel minimum, so no image is made and the answer is
        // 404.
        assertEquals(404, get("/graph.gif?id=42&w=2&h=2").getResponseCode());
    }

    @Test
    public void speedTableListsSamples() throws Exception
    {
        HttpURLConnection http = get("/speedtable?id=42");
        assertEquals("text/plain", http.getContentType());
        // A header line, then each sample's cumulative ms and bytes, tab-separated with CRLF line
        // endings.
        assertEquals("Milliseconds\tBytes Transferred\r\n100\t1000\r\n250\t2000\r\n400\t1500\r\n",
                     new String(http.getInputStream().readAllBytes()));
        // format=excel is checked here only through the content type.
        assertEquals("application/vnd.ms-excel", get("/speedtable?id=42&format=excel").getContentType());
        assertEquals(404, get("/speedtable?id=43").getResponseCode());
    }
}
