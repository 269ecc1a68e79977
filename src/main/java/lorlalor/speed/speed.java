/*
 * Registers a bandwidth speed-test plugin with the host server and serves its upload measurement
 * and result-rendering requests. The host reads the declared database, test-spec and applet field
 * tables, passes server settings in through setServerConfig (stored in SpeedINI), and drives the
 * lifecycle: startup creates the download server, upload server and upload result store,
 * startServer and reconfigureServer reconfigure both servers, and stopServer and shutdown stop
 * them. An upload test uses three requests in turn: /createupload allocates a result set,
 * /uploadtest streams the client's bytes and records how many arrive at each millisecond, and
 * /getupload returns those samples. /graph.gif and /speedtable read stored download or upload
 * samples back from a test's detail file and return them as a GIF chart or a tab-separated table.
 */
package lorlalor.speed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import myspeedserver.server.AppletConfig;
import myspeedserver.server.AppletConfigField;
import myspeedserver.server.Boot;
import myspeedserver.server.DatabaseField;
import myspeedserver.server.DetailFile;
import myspeedserver.server.HttpResponse;
import myspeedserver.server.IPlugin;
import myspeedserver.server.KeyValueLine;
import myspeedserver.server.MySpeedClient;
import myspeedserver.server.TestSpecConfigField;
import myspeedserver.server.Time;
import myspeedserver.server.stats;

/**
 * Each public override below is called by the host through IPlugin; methods that return null tell
 * the host that this plugin has nothing to add for that request or setting.
 */
public class speed extends IPlugin
{
    /**
     * Returned by getDatabaseMask as this plugin's database mask value.
     */
    public static final short DB_SPEED = 2;
    /**
     * Created in startup and set to null in shutdown; every use checks for null, so calls before
     * startup or after shutdown skip the server.
     */
    private DownloadServer m_downloadServer;
    private UploadServer m_uploadServer;
    /**
     * Result store shared by /createupload, /uploadtest and /getupload; it stays null until
     * startup, so /createupload answers 500 and /uploadtest closes the connection before then.
     */
    private UploadResults m_results;
    /**
     * Cached pool that creates threads on demand and reuses idle ones; exposed through
     * getThreadPool.
     */
    private final ExecutorService m_threadPool = Executors.newCachedThreadPool();

    /**
     * Each DatabaseField here is built from this plugin, a storage key, a display label, a
     * description and a unit, followed by numeric settings that are passed to DatabaseField
     * unchanged.
     */
    private final DatabaseField m_fieldDSpeed =
        new DatabaseField(this, "dspeed", "Download speed (Kbps)",
                          "The connection's download speed", "Kbps",
                          (short) 1, 5000, 1000, true,
                          0, 1000);
    private final DatabaseField m_fieldUSpeed =
        new DatabaseField(this, "uspeed", "Upload speed  (Kbps)",
                          "The connection's upload speed", "Kbps",
                          (short) 1, 5000, 1000, true,
                          0, 1000);
    private final DatabaseField m_fieldCOS =
        new DatabaseField(this, "qos", "D/load CoS",
                          "The connection's downstream consistency of speed", "%",
                          (short) 2, 70, 40, true,
                          0);
    private final DatabaseField m_fieldUCOS =
        new DatabaseField(this, "uqos", "U/load CoS",
                          "The connection's upstream consistency of speed", "%",
                          (short) 2, 70, 40, true,
                          0);
    private final DatabaseField m_fieldMinRTT =
        new DatabaseField(this, "rtt", "Min RTT",
                          "The minimum round-trip time to the server", "ms",
                          (short) 2, 100, 200, false,
                          0);
    private final DatabaseField m_fieldMaxRTT =
        new DatabaseField(this, "rttmax", "Max RTT",
                          "The maximum round-trip time to the server", "ms",
                          (short) 2, 100, 200, false,
                          0);
    private final DatabaseField m_fieldAvgRTT =
        new DatabaseField(this, "rttavg", "Avg RTT",
                          "The average round-trip time to the server", "ms",
                          (short) 2, 100, 200, false,
                          0);
    private final DatabaseField m_fieldRTTConsistency =
        new DatabaseField(this, "rttconsistency", "RTT Consistency",
                          "The consistency of the round-trip time to the server", "%",
                          (short) 2, 60, 30, true,
                          0);
    private final DatabaseField m_fieldMaxPause =
        new DatabaseField(this, "maxpause", "Max Delay",
                          "The maximum delay in communications to/from the server", "ms",
                          (short) 2, 20, 50, false,
                          0);
    private final DatabaseField m_fieldAvgPause =
        new DatabaseField(this, "avgpause", "Avg Delay",
                          "The average delay in communications to/from the server", "ms",
                          (short) 2, 20, 50, false,
                          0);
    private final DatabaseField m_fieldBandwidth =
        new DatabaseField(this, "bandwidth", "Effective Speed (Kbps)",
                          "The max bandwidth that this pipeline offers", "Kbps",
                          (short) 1, 5000, 1000, true,
                          0, 1000);
    private final DatabaseField m_fieldRouteSpeed =
        new DatabaseField(this, "routespeed", "Route Speed (Kbps)",
                          "The max speed that is permitted on this route given the RTT", "Kbps",
                          (short) 1, 5000, 1000, true,
                          0, 1000);
    private final DatabaseField m_fieldForcedIdle =
        new DatabaseField(this, "forcedidle", "Forced Idle",
                          "The percentage time the TCP connection is waiting for ACKs", "%",
                          (short) 2, 30, 80, false,
                          0);
    private final DatabaseField m_fieldRouteConc =
        new DatabaseField(this, "routeconc", "Route Conc",
                          "The number of connections at this speed that this route could sustain", "",
                          (short) 5, 10, 3, false,
                          1);
    private final DatabaseField m_fieldDTestType =
        new DatabaseField(this, "dtesttype", "Download test",
                          "The download test type", "",
                          (short) 3, 0, 0, false,
                          0);
    private final DatabaseField m_fieldUTestType =
        new DatabaseField(this, "utesttype", "Upload test",
                          "The upload test type", "",
                          (short) 3, 0, 0, false,
                          0);
    private final DatabaseField m_fieldErrors =
        new DatabaseField(this, "errors", "Errors",
                          "Errors encountered", "",
                          (short) 3, 0, 0, false,
                          0);

    /**
     * getDatabaseFields returns exactly this array, so a field declared above but left out of this
     * list is never reported to the host; all seventeen fields declared above appear here once.
     */
    private final DatabaseField[] m_fields =
    { m_fieldDSpeed, m_fieldUSpeed, m_fieldCOS, m_fieldUCOS, m_fieldMinRTT,
      m_fieldMaxRTT, m_fieldAvgRTT, m_fieldRTTConsistency, m_fieldMaxPause,
      m_fieldAvgPause, m_fieldBandwidth, m_fieldRouteSpeed, m_fieldForcedIdle,
      m_fieldRouteConc, m_fieldDTestType, m_fieldUTestType, m_fieldErrors, };

    /**
     * Each test-spec field pairs a key with a default value given as a string; the testtime
     * default of 8000 matches the default "to" timeout that /uploadtest uses when the client sends
     * none.
     */
    private final TestSpecConfigField m_testDoDownloadTest =
        new TestSpecConfigField(this, "dodownload", 3, "yes");
    private final TestSpecConfigField m_testDoUploadTest =
        new TestSpecConfigField(this, "doupload", 3, "yes");
    private final TestSpecConfigField m_testDownType =
        new TestSpecConfigField(this, "downtype", 2, "socket");
    private final TestSpecConfigField m_testUpType =
        new TestSpecConfigField(this, "uptype", 2, "socket");
    private final TestSpecConfigField m_testDisplaySpeed =
        new TestSpecConfigField(this, "displayspeed", 2, "app");
    private final TestSpecConfigField m_testSockets =
        new TestSpecConfigField(this, "numsockets", 2, "4");
    private final TestSpecConfigField m_testUSockets =
        new TestSpecConfigField(this, "numusockets", 2, "1");
    private final TestSpecConfigField m_testTimeout =
        new TestSpecConfigField(this, "testtime", 1, "8000");
    private final TestSpecConfigField m_testRttNumTests1 =
        new TestSpecConfigField(this, "rttnumtests1", 1, "2");
    private final TestSpecConfigField m_testRttNumTests2 =
        new TestSpecConfigField(this, "rttnumtests2", 1, "0");
    private final TestSpecConfigField m_testRttNumTests3 =
        new TestSpecConfigField(this, "rttnumtests", 1, "3");
    private final TestSpecConfigField m_testSendBuffer =
        new TestSpecConfigField(this, "sendbuff", 1, "65536");
    private final TestSpecConfigField m_testReceiveBuffer =
        new TestSpecConfigField(this, "recbuff", 1, "65536");
    private final TestSpecConfigField m_testMaxHeaderSize =
        new TestSpecConfigField(this, "maxheadersize", 1, "-1");
    private final TestSpecConfigField m_testSuspendLogging =
        new TestSpecConfigField(this, "suspendlogging", 3, "no");
    /**
     * getTestSpecConfigFields returns this array as is; all fifteen test-spec fields declared
     * above are listed here once, and a new one must be added here too.
     */
    private final TestSpecConfigField[] m_testFields =
    { m_testDoDownloadTest, m_testDoUploadTest, m_testDownType, m_testUpType,
      m_testDisplaySpeed, m_testSockets, m_testUSockets, m_testTimeout,
      m_testRttNumTests1, m_testRttNumTests2, m_testRttNumTests3,
      m_testSendBuffer, m_testReceiveBuffer, m_testMaxHeaderSize,
      m_testSuspendLogging, };

    /**
     * Default applet settings, each made of a key, a byte setting, a default value and a flag.
     * Text values use %0 and %1 as placeholders for values filled in at display time. Several
     * values are newline-separated lists of other keys in this table, for example showextra81d and
     * speed.showstats. speed.customdial starts empty, which getAppletConfigFindReplace treats as
     * selecting the default dial.
     */
    private final AppletConfigField[] m_appletFields =
    { new AppletConfigField("bps2c", (byte) 2, "10000=FF8080\n28000=FFC0C0\n128000=FFFFC0\n3000000=C0FFC0\n1000000=C0FFC0\n1000000000=00FF80", false),
      new AppletConfigField("bwdownloadspeed", (byte) 2, "Achieved download speed is %0%1", false),
      new AppletConfigField("bwstatus", (byte) 2, " (of about %0)", false),
      new AppletConfigField("click", (byte) 2, "Click >", false),
      new AppletConfigField("data.bin", (byte) 2, "data.bin", false),
      new AppletConfigField("dortttest", (byte) 3, "yes", false),
      new AppletConfigField("downloadbox", (byte) 2, "At %0, download a:\r\n   o 1 MB file in %1\r\n   o 10 MB file in %2\r\n   o 100 MB file in %3", false),
      new AppletConfigField("downloadspeed", (byte) 2, "Acheived download speed is %0", false),
      new AppletConfigField("dspeedbad", (byte) 2, "Your <b><a href=tab_speed>download speed</a></b> of %0 is not high enough to support any kind of voice-over-IP conversation.", false),
      new AppletConfigField("dspeedbadnum", (byte) 1, "55000", false),
      new AppletConfigField("dspeedgood", (byte) 2, "Your <b><a href=tab_speed>download speed</a></b> of %0 is high enough to support a high quality voice-over-IP conversation.", false),
      new AppletConfigField("dspeednone", (byte) 2, "We were unable to measure your download speed", false),
      new AppletConfigField("dspeedwarn", (byte) 2, "Your <b><a href=tab_speed>download speed</a></b> of %0 is probably not high enough to support a high quality voice-over-IP conversation. However, it may be able to support a low-quality encoding.", false),
      new AppletConfigField("dspeedwarnnum", (byte) 1, "75000", false),
      new AppletConfigField("forcedidle", (byte) 2, "TCP Forced Idle: %0% ", false),
      new AppletConfigField("graph_speeddownloadlinegraph", (byte) 2, "Download line graph (%0 / %1)", false),
      new AppletConfigField("graph_speeduploadlinegraph", (byte) 2, "Upload line graph (%0 / %1)", false),
      new AppletConfigField("graph_speeddownloadwithretran", (byte) 2, "Download speed with retransmitted bytes overlay (%0 / %1)", false),
      new AppletConfigField("graph_speeddownload", (byte) 2, "Download speed (%0 / %1)", false),
      new AppletConfigField("graph_speedupload", (byte) 2, "Upload speed (%0 / %1)", false),
      new AppletConfigField("graph_speeduploadwithretran", (byte) 2, "Upload speed with retransmitted bytes overlay (%0 / %1)", false),
      new AppletConfigField("graph_speed", (byte) 2, "Bandwidth test", false),
      new AppletConfigField("graph_speedx", (byte) 2, "Time (ms)", false),
      new AppletConfigField("graph_speedy1", (byte) 2, "Transfer speed (Kbps)", false),
      new AppletConfigField("graph_speedy2", (byte) 2, "Delay (ms)", false),
      new AppletConfigField("graph_downloaded", (byte) 2, "Transferred", false),
      new AppletConfigField("graph_pause", (byte) 2, "Pause after transfer", false),
      new AppletConfigField("hibps", (byte) 1, "1000000000", false),
      new AppletConfigField("isdownloadspeed", (byte) 2, "Is your download speed %0?", false),
      new AppletConfigField("kbyteps", (byte) 2, "kBps=1000 bytes/second  MBps=1000000 bytes/second", false),
      new AppletConfigField("kbitps", (byte) 2, "kbps=1000 bits/second  Mbps=1000000 bits/second", false),
      new AppletConfigField("label", (byte) 2, "50,14400,14.4 modem,14.4 kbps,1.8 kBps\n0,28800,28.8 modem,28.8 kbps,3.6 kBps\n0,56000,V.92 modem,56 kbps,7.0 kBps\n0,100000,-,100 kbps,12.5 kBps\n50,128000,ISDN,128 kbps,16 kBps\n0,400000,Satellite,400 kbps,50 kBps\n-50,1000000,-,1 Mbps,125 kBps\n-25,1500000,DSL/T1,1500 kbps,188 kBps\n25,2048000,E1,2.048 Mbps,256 kBps\n0,4000000,Cable modem,4 Mbps,500 kBps\n0,6312000,T2,6.312 Mbps,789 kBps\n25,10000000,Ethernet,10 Mbps,1.25 MBps\n-33,34368000,E3,34.368 Mbps,4.296 MBps\n33,44736000,T3,45 Mbps,5.592 MBps\n0,100000000,-,100 Mbps,12.5 MBps\n0,155520000,OC3,155 Mbps,19.44 MBps\n0,274760000,T4,274 Mbps,34.3 MBps", false),
      new AppletConfigField("lobps", (byte) 1, "10000", false),
      new AppletConfigField("maxattainable", (byte) 2, "Max Route Speed: %0", false),
      new AppletConfigField("maxheadersize", (byte) 2, "", false),
      new AppletConfigField("maxpause", (byte) 2, "Max Delay: %0 ms ", false),
      new AppletConfigField("maxpause.labels", (byte) 2, "(Good)<=75,(Acceptable)<=300,(Poor)", false),
      new AppletConfigField("qos", (byte) 2, "Down Consistency of Service: %0% ", false),
      new AppletConfigField("uqos", (byte) 2, "Up Consistency of Service: %0% ", false),
      new AppletConfigField("qos.labels", (byte) 2, "(Good)>=80,(Acceptable)>=60,(Poor)", false),
      new AppletConfigField("qosbad", (byte) 2, "Your <b><a href=tab_speed>Consistency of Service</a></b> was measured at %0%, which shows that your connection is unable to produce a constant stream of data. This is key to providing a high quality voice-over-IP connection, so sound is likely to be broken.", false),
      new AppletConfigField("qosbadnum", (byte) 1, "55", false),
      new AppletConfigField("qosgood", (byte) 2, "Your <b><a href=tab_speed>Consistency of Service</a></b> was measured at %0%, which shows that your connection can produce a constant stream of data. This is key to providing a high quality voice-over-IP connection.", false),
      new AppletConfigField("qosnone", (byte) 2, "We were unable to measure your connection's <b>Consistency of Service</b>, which would describe how well it produces a constant stream of data.", false),
      new AppletConfigField("qoswarn", (byte) 2, "Your <b><a href=tab_speed>Consistency of Service</a></b> was measured at %0%, which shows that your connection can produce a relatively constant stream of data. This is key to providing a high quality voice-over-IP connection, so sound quality will mostly be reasonable but could be broken at times.", false),
      new AppletConfigField("qoswarnnum", (byte) 1, "85", false),
      new AppletConfigField("routeconcurrency", (byte) 2, "Route Concurrency: %0", false),
      new AppletConfigField("routespeed", (byte) 2, "TCP Equilibrium Speed: %0", false),
      new AppletConfigField("maxeffband", (byte) 2, "Maximum Effective Bandwidth", false),
      new AppletConfigField("explain", (byte) 2, "Explain ?", false),
      new AppletConfigField("maxeb", (byte) 2, "Maximum Effective Bandwidth: %0 Mbps", false),
      new AppletConfigField("maxeb2", (byte) 2, "Maximum Effective Bandwidth Down: %0 Up: %1", false),
      new AppletConfigField("rtt", (byte) 2, "Round Trip Time: %0 ms ", false),
      new AppletConfigField("rtt.labels", (byte) 2, "(Good)<=100,(OK)<=200,(Slow)", false),
      new AppletConfigField("showextra81d", (byte) 2, "upburst\nmaxeb2\nqos\nuqos\nrtt\nmaxpause\nroutespeed\nforcedidle\nrouteconcurrency\ntesttype\ntimerres\nsockets\nmssid", false),
      new AppletConfigField("speed.nqcmetrics", (byte) 2, "tcprxpooo\ntcprxpow\ntcprxdop\ntcpbyteslost\ntcptxrtxtmo\ntcptxrtxfast\ntcptxsndwinclose\ntcptxrcvdupack\ntcptxpretx\ntcptxbretx", false),
      new AppletConfigField("socket", (byte) 2, "socket", false),
      new AppletConfigField("sockets", (byte) 2, "Connections Used: %0", false),
      new AppletConfigField("speed.adv_avgpause", (byte) 2, "Average download pause", false),
      new AppletConfigField("speed.adv_avgrtt", (byte) 2, "Average round trip time to server", false),
      new AppletConfigField("speed.adv_bandwidth", (byte) 2, "Estimated download bandwidth", false),
      new AppletConfigField("speed.adv_dspeed", (byte) 2, "Download speed", false),
      new AppletConfigField("speed.adv_dtest", (byte) 2, "Download test type", false),
      new AppletConfigField("speed.adv_forcedidle", (byte) 2, "Download TCP forced idle", false),
      new AppletConfigField("speed.adv_maxpause", (byte) 2, "Maximum TCP delay", false),
      new AppletConfigField("speed.adv_minrtt", (byte) 2, "Minimum round trip time to server", false),
      new AppletConfigField("speed.adv_rttconsistency", (byte) 2, "Round trip time consistency to server", false),
      new AppletConfigField("speed.adv_numlines", (byte) 2, "Number of VoIP lines supported", false),
      new AppletConfigField("speed.adv_qos", (byte) 2, "Download consistency of service", false),
      new AppletConfigField("speed.adv_uqos", (byte) 2, "Upload consistency of service", false),
      new AppletConfigField("speed.adv_routeconc", (byte) 2, "Route concurrency", false),
      new AppletConfigField("speed.adv_routespeed", (byte) 2, "Maximum route speed", false),
      new AppletConfigField("speed.adv_uspeed", (byte) 2, "Upload speed", false),
      new AppletConfigField("speed.adv_utest", (byte) 2, "Upload test type", false),
      new AppletConfigField("speed.allowbitsbytesclick", (byte) 3, "yes", false),
      new AppletConfigField("speed.conclusions", (byte) 2, "dspeed\nuspeed\nqos", false),
      new AppletConfigField("speed.customdial", (byte) 2, "", false),
      new AppletConfigField("speed.dialview", (byte) 2, "no", false),
      new AppletConfigField("speed.downloadgraph", (byte) 2, "Download speed", false),
      new AppletConfigField("speed.maindialpegs", (byte) 2, "0,5,10,20,100,300", false),
      new AppletConfigField("speed.minidialpegs", (byte) 2, "0,1,2,3,4,5,10,20,100", false),
      new AppletConfigField("speed.rttaverage", (byte) 2, "Average RTT (%0 ms)", false),
      new AppletConfigField("speed.rttgraphtitle", (byte) 2, "Round Trip Time Consistency", false),
      new AppletConfigField("speed.rttnoresponse", (byte) 2, "(Failed)", false),
      new AppletConfigField("speed.rttnotests", (byte) 2, "No RTT tests have been performed", false),
      new AppletConfigField("speed.rttshowtab", (byte) 3, "yes", false),
      new AppletConfigField("speed.rttxaxis", (byte) 2, "Test #", false),
      new AppletConfigField("speed.rttyaxis", (byte) 2, "RTT (ms)", false),
      new AppletConfigField("speed.showstats", (byte) 2, "header/Speed test statistics\ndspeed\nuspeed\nqos\nuqos\ndtest\nutest\nmaxpause\navgpause\nminrtt\navgrtt\nbandwidth\nrouteconc\nforcedidle\nroutespeed", false),
      new AppletConfigField("speed.uploadgraph", (byte) 2, "Upload speed", false),
      new AppletConfigField("testtype", (byte) 2, "Test type: %0 download, %1 upload ", false),
      new AppletConfigField("timeout", (byte) 1, "8000", false),
      new AppletConfigField("awaitingdata", (byte) 2, "Awaiting initial data", false),
      new AppletConfigField("timerres", (byte) 2, "Timer Accuracy: %0 ms", false),
      new AppletConfigField("upburst", (byte) 2, "Upload Burst: %0", false),
      new AppletConfigField("uploadspeed", (byte) 2, "Upload speed is %0", false),
      new AppletConfigField("uspeedbad", (byte) 2, "Your <b><a href=tab_speed>upload speed</a></b> of %0 is not high enough to support any kind of voice-over-IP conversation.", false),
      new AppletConfigField("uspeedbadnum", (byte) 1, "55000", false),
      new AppletConfigField("uspeedgood", (byte) 2, "Your <b><a href=tab_speed>upload speed</a></b> of %0 is high enough to support a high quality voice-over-IP conversation.", false),
      new AppletConfigField("uspeednone", (byte) 2, "We were unable to measure your upload speed", false),
      new AppletConfigField("uspeedwarn", (byte) 2, "Your <b><a href=tab_speed>upload speed</a></b> of %0 is probably not high enough to support a high quality voice-over-IP conversation. However, it may be able to support a low-quality encoding.", false),
      new AppletConfigField("uspeedwarnnum", (byte) 1, "75000", false),
      new AppletConfigField("speed.nqcdatadisplay", (byte) 3, "yes", false),
      new AppletConfigField("speed.nqcmetricstitle", (byte) 2, "Line Quality Assessment", false),
      new AppletConfigField("tcprxpooo", (byte) 2, "Pkts Norder: %0", false),
      new AppletConfigField("tcprxpow", (byte) 2, "Pkts XWindow: %0", false),
      new AppletConfigField("tcprxdop", (byte) 2, "Pkts Dup: %0", false),
      new AppletConfigField("tcpbyteslost", (byte) 2, "Bytes lost: %0", false),
      new AppletConfigField("tcptxrtxtmo", (byte) 2, "Retransmit timeouts: %0", false),
      new AppletConfigField("tcptxrtxfast", (byte) 2, "Fast Retransmit: %0", false),
      new AppletConfigField("tcptxsndwinclose", (byte) 2, "Send Wnd Closed: %0", false),
      new AppletConfigField("tcptxrcvdupack", (byte) 2, "Dup Acks: %0", false),
      new AppletConfigField("tcptxpretx", (byte) 2, "Packets ReTx: %0", false),
      new AppletConfigField("tcptxbretx", (byte) 2, "Bytes ReTx: %0", false),
    };

    /**
     * Lets code that holds this plugin run background tasks on the shared cached pool instead of
     * creating its own threads.
     */
    public ExecutorService getThreadPool()
    {
        return m_threadPool;
    }

    /**
     * Identity strings and numbers that the host reads to list and label the plugin; getName's
     * "speed" is also the only tab name returned by getAppletTabs.
     */
    public String getName()
    {
        return "speed";
    }
    public String getDescription()
    {
        return "The Bandwidth Speed plugin allows you test the speed and quality of the agent's Internet connection.";
    }
    public String getDisplayName()
    {
        return "Bandwidth Speed";
    }
    public String getShortDisplayName()
    {
        return "MySpeed";
    }
    public short getDatabaseMask()
    {
        return DB_SPEED;
    }
    public int getBuildNumber()
    {
        return 1;
    }
    public int getMinRequiredServerVersion()
    {
        return -1;
    }

    /**
     * Reads socket-test settings. The ports and the transfer cap are updated only when
     * allowsockettest is exactly "yes"; otherwise only the enabled flag changes and the earlier
     * SpeedINI values are kept.
     */
    public void setServerConfig( KeyValueLine config )
    {
        boolean tcpActive = "yes".equals(config.get("allowsockettest"));
        SpeedINI.setSocketServerEnabled(tcpActive);
        if(tcpActive)
        {
            // Ports default to 80 and are clamped to 1..65535, so 70000 becomes 65535 and 0
            // becomes 1.
            int port = (int)config.get("sockdownloadport", 80L);
            port = Math.max(1, Math.min(65535, port));
            SpeedINI.setSocketServerDownloadPort(port);
            port = (int)config.get("sockuploadport", 80L);
            port = Math.max(1, Math.min(65535, port));
            SpeedINI.setSocketServerUploadPort(port);
            // The transfer cap is in megabytes, defaults to 100 and is clamped to 1..1000000;
            // /uploadtest and getMSSOptions turn it into bytes.
            int maxTransfer = (int)config.get("maxtransfermb", 100L);
            maxTransfer = Math.max(1, Math.min(1000000, maxTransfer));
            SpeedINI.setMaxTransferMB(maxTransfer);
        }
    }
    /**
     * Returns a two-row table whose first row holds template tokens and whose second row holds
     * their values in the same order; "checked" is the HTML checkbox attribute for an enabled
     * socket test. Returns null while the plugin is disabled.
     */
    public String[][] getServerConfig()
    {
        if(isEnabled())
        {
            String[][] tokens = new String[2][];
            tokens[0] = new String[] {
                "SOCKETTESTCHECKED",
                "SOCKETDOWNLOADPORT",
                "SOCKETUPLOADPORT",
                "MAXTRANSFERMB"
            };
            tokens[1] = new String[] {
                (SpeedINI.isSocketServerEnabled() ? "checked" : ""),
                "" + SpeedINI.getSocketServerDownloadPort(),
                "" + SpeedINI.getSocketServerUploadPort(),
                "" + SpeedINI.getMaxTransferMB()
            };
            return tokens;
        }
        else
            return null;
    }

    /**
     * Must run before startServer; until it has run, the server and result-store fields are null
     * and the calls that use them do nothing or fail the request.
     */
    protected boolean startup()
    {
        m_downloadServer = new DownloadServer(this);
        m_uploadServer = new UploadServer(this);
        m_results = new UploadResults();
        return true;
    }
    /**
     * Stops the servers before releasing them; after this, startServer and reconfigureServer find
     * null servers and do nothing until startup runs again.
     */
    protected boolean shutdown()
    {
        stopServer();
        m_downloadServer = null;
        m_uploadServer = null;
        return true;
    }
    /**
     * Starting is done entirely through reconfigureServer, so while the plugin is disabled nothing
     * starts, yet true is still returned.
     */
    public boolean startServer()
    {
        reconfigureServer();
        return true;
    }
    public boolean stopServer()
    {
        if(m_downloadServer != null)
            m_downloadServer.stop();
        if(m_uploadServer != null)
            m_uploadServer.stop();
        return true;
    }
    /**
     * Applies current settings only while the plugin is enabled; the null checks cover calls made
     * before startup or after shutdown.
     */
    public void reconfigureServer()
    {
        if(isEnabled())
        {
            if(m_downloadServer != null)
                m_downloadServer.reconfigure();
            if(m_uploadServer != null)
                m_uploadServer.reconfigure();
        }
    }
    /**
     * Returns option names in the first row and their string values in the second. A server that
     * does not exist reports port -1.
     */
    public Object[][] getMSSOptions()
    {
        if(isEnabled())
        {
            int downloadPort = (m_downloadServer == null ? -1 : m_downloadServer.getBindPort());
            int uploadPort = (m_uploadServer == null ? -1 : m_uploadServer.getBindPort());
            Object[][] options = new Object[2][];
            options[0] = new String[] {
                "mss.download.port",
                "mss.upload.port",
                "mss.xfer",
            };
            options[1] = new Object[] {
                downloadPort + "",
                uploadPort + "",
                ((long)SpeedINI.getMaxTransferMB()*1024*1024) + "",
            };
            return options;
        }
        else
            return null;
    }

    public DatabaseField[] getDatabaseFields()
    {
        return m_fields;
    }
    public TestSpecConfigField[] getTestSpecConfigFields()
    {
        return m_testFields;
    }
    /**
     * Builds HTML comment markers for result templates. When a test stored no upload samples (the
     * ums array is null or empty), NOUPLOADCOMMENTSTART becomes "<!--" and NOUPLOADCOMMENTEND
     * becomes "-->", which hides the upload section. The download markers work the same way from
     * dms.
     */
    public String[][] getDatabaseResultSubstitutions( DetailFile serverDetailFile, boolean forEmail, Hashtable indicators )
    {
        if(isEnabled())
        {
            int[] dms = serverDetailFile.getKeyAsIntArray("dms");
            int[] ums = serverDetailFile.getKeyAsIntArray("ums");
            boolean hasUpload = (ums != null && ums.length > 0);
            boolean hasDownload = (dms != null && dms.length > 0);
            String[][] tokens = new String[2][];
            tokens[0] = new String[] {
                "NOUPLOADCOMMENTSTART",
                "NOUPLOADCOMMENTEND",
                "NODOWNLOADCOMMENTSTART",
                "NODOWNLOADCOMMENTEND",
            };
            tokens[1] = new String[] {
                (hasUpload ? "" : "<!--"),
                (hasUpload ? "" : "-->"),
                (hasDownload ? "" : "<!--"),
                (hasDownload ? "" : "-->"),
            };
            return tokens;
        }
        else
            return null;
    }

    /**
     * Handles /uploadtest on the raw connection, because the body must be timed as it arrives
     * rather than read in full first. All other paths return null so the host handles them. The
     * uploadid must name a result set already made by /createupload.
     */
    public HttpResponse getLowLevelHttpResponse( MySpeedClient client, String fileName, KeyValueLine params,
                                                 Vector preReadRequest, Socket socket,
                                                 InputStream in, OutputStream out )
    {
        if(fileName.equals("/uploadtest"))
        {
            String uploadId = params.get("uploadid");
            UploadResult results = (m_results == null ? null : m_results.getResults(uploadId));
            // An unknown or missing result set gets no HTTP reply: both streams are closed and
            // null is returned.
            if(results == null)
            {
                try { in.close(); }
                catch(Exception e) {}
  	            try { out.close(); }
  	            catch(Exception e) {}
  	            return null;
            }

            // Test length in milliseconds taken from "to", defaulting to 8000; negative values
            // become 0, and with 0 the segment arrays are empty and no samples are recorded.
            int timeout = Math.max(0, (int)params.get("to", 8000L));

            long start = Time.time();
            long tUploadStart;
            long nBytesRead = 0;
            byte[] buffer;

            try
            {
                // Paired with addUploadBytes after the read loops, which adds the total byte count
                // for this upload.
                Boot.getUDB().newUploadStarted();

                // The 640 KB buffer limits how much one read can return. The 10 second socket
                // timeout makes a stalled read throw, which ends the measuring loop through its
                // catch.
                buffer = new byte[640*1024];
                socket.setSoTimeout(10000);

                // Counters in stats are shared by every connection, so each change is made while
                // holding the stats class lock; this increment is undone after the reads finish.
                synchronized(stats.class)
                {
                    stats.nUploadClientsRunning++;
                }

                // -- eat up initial bytes while they're coming in for .5 sec or 1 MB
                tUploadStart = Time.time();
                long cbRead = 0;
                int nRead;
                // Warm-up phase. Bytes arriving in the first 500 ms are read and counted in
                // nBytesRead but are not recorded as samples. The phase also ends once 1,000,000
                // bytes have been read; that check runs before each read, so one full buffer can
                // overshoot it, up to 1,655,359 bytes in all.
                while(Time.time() - tUploadStart < 500)
                {
                    if(cbRead >= 1000000)
                        break;
                    nRead = in.read(buffer);
                    if(nRead <= 0)
                        break;
                    cbRead += nRead;
                    nBytesRead += nRead;
                }

                // -- now read the rest, allowing up to 1 MB beyond the maximum transfer size

                tUploadStart = Time.time();
                // Index of the current sample; -1 means no sample has been recorded yet.
                int ij = -1;
                // Sample arrays start with min(timeout, 8000) slots and grow only when timeout is
                // larger than 8000.
                results.nTimes = new int[Math.min(timeout, 8000)];
                results.nBytes = new int[Math.min(timeout, 8000)];
                try
                {
                    // The loop runs until timeout + 8000 ms have passed, until the total passes
                    // the cap plus 1 MB (105906176 bytes for the default 100 MB), until a read
                    // returns nothing, or until a read throws.
                    long maxBytes = SpeedINI.getMaxTransferMB()*1024*1024L;
                    while(Time.time() - tUploadStart < (timeout+8000L))
                    {
                        if(nBytesRead >= maxBytes+1024*1024)
                            break;

                        // Any count of zero or less from this read ends the measurement.
                        nRead = UploadClient.doReadSomethingFully(in, buffer);
                        if(nRead <= 0)
                            break;
                        nBytesRead += nRead;

	                    // -- segment upload
	                    if(ij < timeout)
	                    {
	                        // Milliseconds since the warm-up ended; one sample is kept for each
	                        // distinct millisecond value.
	                        int ms = (int)(Time.time()-tUploadStart);
	                        // A new sample starts only when the clock has moved past the last
	                        // recorded time, so reads in the same millisecond add to one entry.
	                        // For example, reads of 1500 and 1420 bytes at 3 ms and 2920 bytes at
	                        // 5 ms give the samples (3, 2920) and (5, 2920).
	                        if(ij == -1 || results.nTimes[ij] < ms)
	                            ij++;
	                        // At most timeout samples are kept; reads after that still count
	                        // toward nBytesRead but add no samples.
	                        if(ij < timeout)
	                        {
	                            if(ij >= results.nTimes.length)
	                            {
	                                // Capacity doubles (at least 16) but is capped at timeout.
	                                // With timeout 20000 it grows 8000, then 16000, then 20000, so
	                                // the new index always fits.
	                                int newLen = (int)Math.min(timeout, Math.max(16L, results.nTimes.length*2L));
	                                results.nTimes = growArray(results.nTimes, newLen);
	                                results.nBytes = growArray(results.nBytes, newLen);
	                            }
	                            results.nTimes[ij] = ms;
	                            results.nBytes[ij] += nRead;
	                        }
	                    }
                    }
                }
                catch(Exception e)
                {
                }

                // The total includes the warm-up bytes, which the samples leave out.
                Boot.getUDB().addUploadBytes(nBytesRead);

                // Turns the last index into a sample count, so no samples gives 0 and three
                // samples give 3. The arrays are then cut to that length, and /getupload reports
                // exactly the recorded samples.
                ij++;
                ij = Math.min(ij, results.nTimes.length);
                if(ij < results.nTimes.length)
                {
                    int[] tmp;
                    tmp = new int[ij];
                    System.arraycopy(results.nTimes, 0, tmp, 0, ij);
                    results.nTimes = tmp;
                    tmp = new int[ij];
                    System.arraycopy(results.nBytes, 0, tmp, 0, ij);
                    results.nBytes = tmp;
                }
            }
            catch(Exception e) {}

            // The elapsed time counted in stats runs from before the warm-up until the end of
            // reading.
            long t2 = Time.time();

            synchronized(stats.class)
            {
                stats.nUploadClients++;
                stats.nUploadClientsRunning--;
                stats.lUploadBytes += nBytesRead;
                stats.lUploadMillis += (t2-start);
            }

            // A minimal HTTP/1.0 reply with the body "OK" confirms the upload. The socket is
            // closed in finally whether the write succeeds or not.
            String reply = "OK";
            try
            {
                out.write(("HTTP/1.0 200 OK\r\nContent-Length: "+reply.length()+"\r\nContent-Type: text/plain\r\n\r\n"+reply).getBytes());
                out.flush();
            }
            catch(IOException e)
            {
                // An IOException from the write passes through unchecked; the outer throw keyword
                // ends the branch, although sneakyThrow throws before it returns.
                throw sneakyThrow(e);
            }
            finally
            {
  	            try { socket.close(); }
  	            catch(Exception e) {}
            }
            // bytesWritten counts only the 2-byte body, not the status line and headers.
            HttpResponse resp = new HttpResponse(HttpURLConnection.HTTP_OK);
            resp.bytesWritten = reply.length();
            return resp;
        }
        return null;
    }

    /**
     * Serves the remaining plugin paths. /createupload and /getupload are answered even on a
     * pre-read pass, while /graph.gif and /speedtable are answered only when preRead is false. Any
     * other path returns null.
     */
    public HttpResponse getHttpResponse( MySpeedClient client, String fileName, KeyValueLine params,
                                          Vector postData, Vector preReadRequest,
                                          boolean preRead )
    {
        if(fileName.equals("/createupload"))
        {
            // The new id is returned as "resultset=<id>". /uploadtest and /getupload look results
            // up by their uploadid parameter in the same m_results store.
            String results = (m_results == null ? null : m_results.createResults());
            if(results == null)
                return new HttpResponse(HttpURLConnection.HTTP_INTERNAL_ERROR);
            else
                return new HttpResponse(HttpURLConnection.HTTP_OK, "text/plain", "resultset="+results);
        }
        else if(fileName.equals("/getupload"))
        {
            String uploadId = params.get("uploadid");
            UploadResult results = (uploadId == null || m_results == null ? null : m_results.getResults(uploadId));
            if(results == null)
                return new HttpResponse(HttpURLConnection.HTTP_NOT_FOUND);
            // The sample count is the shorter of the two arrays, or 0 when /uploadtest has not yet
            // filled them. Two samples produce "len=2\n3,2920\n5,2920\n".
            int len = (results.nBytes == null || results.nTimes == null ? 0 : Math.min(results.nBytes.length, results.nTimes.length));
            StringBuffer buf = new StringBuffer();
            buf.append("len="+len+"\n");
            for(int i = 0; i < len; i++)
                buf.append(results.nTimes[i]+","+results.nBytes[i]+"\n");
            return new HttpResponse(HttpURLConnection.HTTP_OK, "text/plain", buf.toString());
        }
        else if(fileName.equals("/graph.gif") && !preRead)
        {
            // A positive result is treated as the number of bytes already written by the
            // permission check and is returned in an otherwise empty response.
            int response = client.doPermission(preReadRequest, fileName, 16);
            if(response > 0)
            {
            	HttpResponse resp = new HttpResponse();
            	resp.bytesWritten = response;
    	        return resp;
            }
            // An id or serverid that is missing or cannot be parsed stays 0; id 0 skips the
            // database lookup, so the request ends with 404.
            long nTestID = 0;
            int nServerID = 0;
            try { nTestID = Long.parseLong(params.get("id")); } catch(Exception e) {};
            try { nServerID = Integer.parseInt(params.get("serverid")); } catch(Exception e) {};

            DetailFile detailFile = (nTestID == 0 ? null : Boot.getDatabase().getDetailFile(nTestID, nServerID));
            int[] dms = (detailFile == null ? null : detailFile.getKeyAsIntArray("dms"));
            int[] dby = (detailFile == null ? null : detailFile.getKeyAsIntArray("dby"));
            int[] ums = (detailFile == null ? null : detailFile.getKeyAsIntArray("ums"));
            int[] uby = (detailFile == null ? null : detailFile.getKeyAsIntArray("uby"));

            // "upload=y" selects the upload time and byte arrays; any other value, or none,
            // selects the download arrays.
            boolean upload = "y".equals(params.get("upload", "n"));
            int[] tms = (upload ? ums : dms);
            int[] tb = (upload ? uby : dby);

            int width = 640;
            int height = 480;
            // Width and height default to 640 by 480 and keep those values when the parameters are
            // missing or not numbers.
            try { width = Integer.parseInt(params.get("w")); } catch(Exception e) {};
            try { height = Integer.parseInt(params.get("h")); } catch(Exception e) {};

            if(tb == null || tms == null)
                return new HttpResponse(HttpURLConnection.HTTP_NOT_FOUND);

            // Both "l" and "r" default to "y", and any value other than "y" turns off drawing on
            // that side.
            boolean drawLeft = "y".equals(params.get("l", "y"));
            boolean drawRight = "y".equals(params.get("r", "y"));

        	SpeedGraph graph = new SpeedGraph(tms, tb);
        	byte[] gif = graph.drawSpeedGraph(width, height, drawLeft, drawRight);
        	// SpeedGraph returning null is reported as 404 rather than as a server error.
        	return (gif == null ? new HttpResponse(HttpURLConnection.HTTP_NOT_FOUND) : new HttpResponse(HttpURLConnection.HTTP_OK, "image/gif", gif));
        }
        else if(fileName.equals("/speedtable") && !preRead)
        {
            int response = client.doPermission(preReadRequest, fileName, 16);
            if(response > 0)
            {
            	HttpResponse resp = new HttpResponse();
            	resp.bytesWritten = response;
    	        return resp;
            }
            long nTestID = 0;
            int nServerID = 0;
            try { nTestID = Long.parseLong(params.get("id")); } catch(Exception e) {};
            try { nServerID = Integer.parseInt(params.get("serverid")); } catch(Exception e) {};

            DetailFile detailFile = (nTestID == 0 ? null : Boot.getDatabase().getDetailFile(nTestID, nServerID));
            int[] dms = (detailFile == null ? null : detailFile.getKeyAsIntArray("dms"));
            int[] dby = (detailFile == null ? null : detailFile.getKeyAsIntArray("dby"));
            int[] ums = (detailFile == null ? null : detailFile.getKeyAsIntArray("ums"));
            int[] uby = (detailFile == null ? null : detailFile.getKeyAsIntArray("uby"));

            boolean upload = "y".equals(params.get("upload", "n"));
            int[] tms = (upload ? ums : dms);
            int[] tb = (upload ? uby : dby);
            // format=excel only changes the content type; the body is the same tab-separated text
            // in either case.
            boolean isExcel = "excel".equals(params.get("format"));

            if(tb == null || tms == null)
                return new HttpResponse(HttpURLConnection.HTTP_NOT_FOUND);

            StringBuffer table = new StringBuffer();
            table.append("Milliseconds").append("\t").append("Bytes Transferred").append("\r\n");
            // One row per entry in the time array, each paired with the byte count at the same
            // index.
            for(int i = 0; i < tms.length; i++)
                table.append(tms[i]).append("\t").append(tb[i]).append("\r\n");
            return new HttpResponse(HttpURLConnection.HTTP_OK, (isExcel ? "application/vnd.ms-excel" : "text/plain"), table.toString());
        }

        return null;
    }

    public AppletConfigField[] getAppletConfigFields()
    {
        return m_appletFields;
    }
    /**
     * Fills SPEED.CUSTOMDIALSELECT with an HTML select listing the dials found in the WWW
     * directory and in the plugin's own www directory. When both hold the same short name, the
     * second scan's long name wins. The empty option is selected when no custom dial is set or the
     * setting is blank. Hashtable enumeration has no fixed order, so the order of the dial options
     * can vary.
     */
    public String[][] getAppletConfigFindReplace(AppletConfig config)
    {
        String customDial = config.get("speed.customdial");
        Hashtable customDialNames = new Hashtable();
        getCustomDials(getWWWDir(), customDialNames);
        getCustomDials(new File(getDirectory(), "www"), customDialNames);
        StringBuffer select = new StringBuffer("<select name=\"speed.customdial\">");
        select.append("<option value=\"\"").append((customDial == null || customDial.trim().length() == 0 ? " selected" : "")).append(">Default Examplecorp Speed Dial</option>");
        for(Enumeration dialKeys = customDialNames.keys(); dialKeys != null && dialKeys.hasMoreElements();)
        {
            String key = (String)dialKeys.nextElement();
            String selected = (key.equals(customDial) ? " selected" : "");
            select.append("<option value=\"").append(key).append("\"").append(selected).append(">").append(customDialNames.get(key)).append("</option>");
        }
        select.append("</select>");

        String[] findWords = new String[] {
            "SPEED.CUSTOMDIALSELECT",
        };
        String[] replaceWords = new String[] {
            select.toString(),
        };
        return new String[][] { findWords, replaceWords };
    }

    /**
     * Adds one entry per subdirectory of speeddials that holds a dialmetrics.txt file. Its trimmed
     * first line supplies the long name when it begins with "name=" in any letter case: a folder
     * "blue" whose first line is "Name=Blue Dial" maps blue to "Blue Dial". Otherwise the folder
     * name is used for both.
     */
    private static void getCustomDials(File baseWWW, Hashtable names)
    {
        File speedDialDir = new File(baseWWW, "speeddials");
        String[] list = (speedDialDir.exists() ? speedDialDir.list() : null);
        for(int i = 0; list != null && i < list.length; i++)
        {
            String shortName = list[i];
            File subDir = new File(speedDialDir, shortName);
            File infoFile = new File(subDir, "dialmetrics.txt");
            if(infoFile.exists())
            {
                String line = null;
                try { line = readFirstLine(infoFile).trim(); } catch(Exception e) {}
                String longName = (line != null && line.toLowerCase().startsWith("name=") ? line.substring(5) : shortName);
                names.put(shortName, longName);
            }
        }
    }
    /**
     * Returns the file's first line, or null if opening or reading fails; the reader is closed in
     * finally either way.
     */
    private static String readFirstLine(File file)
    {
        BufferedReader in = null;
        try
        {
            in = new BufferedReader(new FileReader(file));
            return in.readLine();
        }
        catch(Exception e)
        {
            return null;
        }
        finally
        {
            try { in.close(); }
            catch(Exception e) { }
        }
    }
    public String[] getAppletTabs()
    {
        return new String[] { "speed" };
    }

    /**
     * Lists the upload and download tests this plugin runs in the applet.
     */
    public String[] getAppletTests()
    {
        return new String[] { "upload", "download" };
    }

    public String getAgentTestFriendlyName()
    {
        return "bandwidth speed and quality";
    }

    /**
     * The new array is copied up to the shorter length and the rest stays zero. /uploadtest
     * depends on that, because it adds byte counts into new slots with +=.
     */
    private static int[] growArray(int[] src, int newLen)
    {
        int[] tmp = new int[newLen];
        System.arraycopy(src, 0, tmp, 0, Math.min(src.length, newLen));
        return tmp;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // At the call site T is taken to be an unchecked type. Generic types are erased at
        // runtime, so the cast checks nothing, and the original checked exception is thrown
        // unchanged and unwrapped.
        throw (T)thrown;
    }
}
