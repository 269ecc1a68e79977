/*
 * Serves one download-speed test connection on a pool thread. run first sends the client its own
 * IP address as one length byte and the raw address bytes. It then repeatedly writes one shared
 * random block until two minutes pass or the configured MB cap is reached. Each time() call stamps
 * m_activity, which poke reads to close a socket whose writes have stalled. Stats totals are
 * changed under the stats class lock, and only for runs that poke did not end.
 */
package lorlalor.speed;

import com.visualware.util.U;

import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.RejectedExecutionException;

import myspeedserver.server.Boot;
import myspeedserver.server.ClientAssassin;
import myspeedserver.server.DnsPrefetch;
import myspeedserver.server.IPoke;
import myspeedserver.server.Time;
import myspeedserver.server.stats;

public class DownloadClient implements Runnable, IPoke
{
	/**
	 * One 65536-byte block, made once and shared by every client; run only reads it, writing the
	 * same bytes again on each pass.
	 */
	private	static byte [] g_data = U.makeRandom(65536);
	
    public	static final int TIMEOUT = 2 * 60 * 1000;
    private	boolean		m_bRunning = true;
    private	Socket		m_socket;
    private	long		m_activity;
    private	Object		m_alock = new Object();

    public DownloadClient(speed speed, Socket s)
    {
    	m_socket = s;
    	
    	try
    	{
	    	speed.getThreadPool().execute(this);
    	}
    	catch(RejectedExecutionException e)
    	{
    		Boot.appLog("MySpeed Download: Unable to process request from " + m_socket.getInetAddress().getHostAddress() + " - server is too busy. Connection rejected.");
    		try { m_socket.close(); } catch(Exception e2) {}
    	}
    	catch(Exception e)
    	{
    		Boot.appLog("MySpeed Download: Error running client " + e);
    	}
    }

    public String getThreadInformation()
    {
    	return "ip=" + m_socket.getInetAddress().getHostAddress();
    }
    
	public boolean poke()
	{
		if(m_bRunning)
		{
			// Zero activity means time() has not run yet, so a client still queued in the pool is
			// never closed here; otherwise the idle limit is TIMEOUT / 2, 60,000 ms.
			long mactivity = 0;
			
			synchronized(m_alock)
			{
				if(m_activity != 0)
					mactivity = Time.time() - m_activity;
			}
		
			//	Make sure our socket isn't waiting around for us to do something.
		
			if(mactivity > TIMEOUT / 2)
			{
				// Clearing m_bRunning also keeps this run out of the completed-client totals at
				// the end of run, and closing the socket makes a blocked write throw.
				m_bRunning = false;
				
				try { m_socket.close(); }
				catch(Exception e) {}
				
				return true;
			}
		}
		
		return false;
	}

	public void run()
    {
    	Thread.currentThread().setName("MSS-DownloadClient");
    	
    	long ctWritten = 0;
    	long tStart = time();
    	DataOutputStream out = null;

    	try
    	{
    		ClientAssassin.add(this);
    		
    		Boot.getUDB().newDownloadStarted();
    		
    		out = new DataOutputStream(m_socket.getOutputStream());
    		InetAddress ia = m_socket.getInetAddress();
    		DnsPrefetch.go(ia.getHostAddress());
    		
    		synchronized(stats.class)
    	    {
    	    	stats.nDownloadClientsRunning++;
    	    }
    		
    		long tRemote = time();

    		// abyIP is 4 bytes for IPv4 or 16 for IPv6, so the header is 5 or 17 bytes, and the
    		// byte count added first matches that size.
    		byte [] abyIP = m_socket.getInetAddress().getAddress();
    		Boot.getUDB().addDownloadBytes(abyIP.length + 1);
    		out.writeByte(abyIP.length);
    		out.write(abyIP);
    		
			while(time() - tRemote < DownloadClient.TIMEOUT)
			{
				// The check runs before each write and ctWritten grows in whole blocks, so a 10 MB
				// cap stops after 160 blocks (10,485,760 bytes); a cap of 0 sends only the address
				// header.
				if(ctWritten >= SpeedINI.getMaxTransferMB() * 1024L * 1024L)
					break;
				
				Boot.getUDB().addDownloadBytes(g_data.length);
				out.write(g_data);

				ctWritten += g_data.length;
			}
    	}
        catch(Exception e)
        {
        }
        finally
        {
            ClientAssassin.remove(this);
            
            try { m_socket.close(); }
            catch(Exception e) {}
        }
        
        long tDuration = time() - tStart;
        
        synchronized(stats.class)
        {
        	// The running count is lowered for every run that reaches this point, while the totals
        	// count only runs that poke did not cut short.
        	if(m_bRunning)
        	{
        		stats.nDownloadClients++;
        		stats.lDownloadBytes += ctWritten;
        		stats.lDownloadMillis += tDuration;
        	}
        	
        	stats.nDownloadClientsRunning--;
        }
    }

	private long time()
	{
		synchronized(m_alock)
		{
			return m_activity = Time.time();
		}
	}
}
