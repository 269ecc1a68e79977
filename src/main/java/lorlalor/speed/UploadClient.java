/*
 * Handles one upload-speed test connection on a pool thread. run reads an optional settings header
 * through readSettings, then reads incoming data in chunks via doReadSomethingFully, stamping each
 * chunk with milliseconds since the header. Reading stops at the test time, the transfer cap, end
 * of stream or a **STOP** marker, which readLastEight tracks across chunks. As on the download
 * path, each time() call stamps m_activity for poke, and stats totals count only runs that poke
 * did not cut short.
 */
package lorlalor.speed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.concurrent.RejectedExecutionException;

import myspeedserver.server.Boot;
import myspeedserver.server.ClientAssassin;
import myspeedserver.server.IPoke;
import myspeedserver.server.Time;
import myspeedserver.server.Util;
import myspeedserver.server.stats;

/**
 * Reads upload data from a client, recording byte counts against elapsed ms, then replies with
 * those counts and closes.
 */
public class UploadClient implements Runnable, IPoke
{
    public	static final int TIMEOUT = 2 * 60 * 1000;
    private	boolean			m_bRunning = true;
    private	Socket			m_socket;
    private	long			m_activity;
    private	Object			m_alock = new Object();
    private static boolean 	m_bStop = false;
    
    public UploadClient(speed speed, Socket s)
    {
    	m_socket = s;
    	
    	try
    	{
	    	speed.getThreadPool().execute(this);
    	}
    	catch(RejectedExecutionException e)
    	{
    		Boot.appLog("MySpeed Upload: Unable to process request from " + m_socket.getInetAddress().getHostAddress() + " - server is too busy. Connection rejected.");
    		try { m_socket.close(); } catch(Exception e2) {}
    	}
    }

	public boolean poke()
	{
		if(m_bRunning)
		{
			long mactivity = 0;
			
			synchronized(m_alock)
			{
				if(m_activity != 0)
					mactivity = Time.time() - m_activity;
			}
		
			//	Make sure our socket isn't waiting around for us to do something.
		
			if(mactivity > TIMEOUT / 2)
			{
				m_bRunning = false;
				
				try { m_socket.close(); }
				catch(Exception e) {}
				
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Consumes two characters, and only if both are '*' reads up to 256 more, stopping once the
	 * text ends with "**"; the text before that is split at commas into pairs with trimmed,
	 * lower-cased keys and trimmed values. For "**testlength=5000**" the loop stops at i = 17 and
	 * yields testlength -> 5000. Pairs with no '=' or with '=' first are dropped, and a header
	 * with no closing "**" within 256 characters gives an empty table.
	 */
	private static Hashtable readSettings(InputStream inStream) throws IOException
    {
    	char [] ach = new char [] {	(char)inStream.read(), (char)inStream.read()	};
    	if(ach[0] == '*' && ach[1] == '*')
    	{
    		ach = new char [256];
    		char ch;
    		int i = 0;
    		for(; i < ach.length; i ++)
    		{
    			if(new String(ach,0,i).endsWith("**"))
    				break;
    			
            	ch = (char)inStream.read();
            	ach[i] = ch;
    		}
    		
    		Hashtable h = new Hashtable();
        	String sIni = new String(ach,0,Math.min(i,ach.length));
    		if(sIni.endsWith("**"))
    		{
    			for(StringTokenizer st = new StringTokenizer(sIni.substring(0, sIni.length() - 2),","); st.hasMoreTokens();)
        		{
        			String sPair = st.nextToken();
        			int iEq = sPair.indexOf("=");
        			
        			if(iEq > 0)
        				h.put(sPair.substring(0,iEq).trim().toLowerCase(), sPair.substring(iEq + 1).trim());
        		}
    		}
    		
    		return h;
    	}
        
        // The two characters already read are not put back, so they are missing from the upload
        // byte count.
        return new Hashtable();
    }
    
    public void run()
    {
    	Thread.currentThread().setName("MSS-UploadClient");
    	DataOutputStream out = null;
    	DataOutputStream dataOut = null;
    	long tStart = time();
    	long ctRead = 0;
    	String ip = null;
    	
    	try
    	{
    		m_bStop = false;
    		
    		ClientAssassin.add(this);
    		
    		Boot.getUDB().newUploadStarted();
            
    		byte [] buffer = new byte [5 * 1024 * 128];
    		// A read that blocks for 10 seconds throws, which skips the reply and goes to the
    		// catch below.
    		m_socket.setSoTimeout(10000);
    		
            InputStream inStream = m_socket.getInputStream();
            out = new DataOutputStream(m_socket.getOutputStream());
            
            ip = m_socket.getInetAddress().getHostAddress();
            int nRead = 0;
	            
            synchronized(stats.class)
    	    {
    	    	stats.nUploadClientsRunning++;
    	    }
            
            Hashtable settings = readSettings(inStream);
            // Test length is in ms; values below 0 or above TIMEOUT fall back to the full two
            // minutes.
            int nTestTime = Util.parseInt((String)settings.get("testlength"), TIMEOUT);
            if(nTestTime < 0 || nTestTime > TIMEOUT)
            	nTestTime = TIMEOUT;
            
            long tRemote = time();
            // One sample slot per millisecond of test length, so a 0 ms test records no samples
            // and replies with a count of 0.
            int aiTimes[] = new int[nTestTime];
            int aiBytes[] = new int[nTestTime];
            int ti = -1;

            // A requested length runs 2 seconds longer, so 5000 ms gives 7000 ms, while the full
            // length allows 128,000 ms.
            int nMaxTime = (nTestTime == TIMEOUT ? 128000 : nTestTime + 2000);
            String last8 = "8888888";
            
            long nMaxTransfer = SpeedINI.getMaxTransferMB() * 1024L * 1024L;
            
            while(time() - tRemote < nMaxTime)
			{
            	if(ctRead >= nMaxTransfer + (1024L * 1024L))
					break;
				
            	// Zero or -1 (end of stream) ends the test normally, and the reply is still sent.
            	if((nRead = doReadSomethingFully(inStream, buffer)) <= 0)
            		break;
	                
            	last8 = readLastEight(buffer, nRead, last8);
	                
            	// Reads in the same millisecond share one slot: reads of 100 and 200 bytes at 3
            	// ms, then 256 bytes at 5 ms, give (3, 300) and (5, 256). Once every slot is used,
            	// bytes still go into ctRead but no longer into samples.
            	if(ti < aiTimes.length)
            	{
            		int iElapsed = (int)(time() - tRemote);
            		if(ti == -1 || aiTimes[ti] < iElapsed)
            			ti++;
            		
            		if(ti < aiTimes.length)
            		{
            			aiTimes[ti] = (int)(time() - tRemote);
            			aiBytes[ti] += nRead;
            		}
            	}
            			
				ctRead += nRead;
				
				if(last8.indexOf("**STOP**") >= 0)
				{
					m_bStop = true;
					break;
				}
			}
            
            Boot.getUDB().addUploadBytes(ctRead);
            
            // The reply is a big-endian int sample count followed by int (ms, bytes) pairs, built
            // in memory and sent in one write; two samples make 20 bytes.
            int nSamples = Math.min(ti + 1, aiTimes.length);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(bytes);
            dataOut.writeInt(nSamples);
            for(int i = 0; i < nSamples; i ++)
            {
            	dataOut.writeInt(aiTimes[i]);
            	dataOut.writeInt(aiBytes[i]);
            }

            dataOut.flush();
            byte [] aby = bytes.toByteArray();
            out.write(aby);

            out.flush();
    	}
        catch(Exception e)
        {
            Boot.appLog("Speed-upload " + ip + " exception:" + e.getMessage());
        }
        finally
        {
            ClientAssassin.remove(this);

            try { Thread.sleep(1000L); } catch(Exception e) {};
            	
            // Each close has its own try, so a null out or dataOut after an early failure does not
            // stop the socket from being closed.
            try { out.close(); } catch(Exception e) {}
            try { m_socket.close(); } catch(Exception e) {}
            try { dataOut.close(); } catch(Exception e) {}
        }
        
        long tDuration = time() - tStart;

        synchronized(stats.class)
        {
        	if(m_bRunning)
        	{
        		stats.nUploadClients++;
        		stats.lUploadBytes += ctRead;
        		stats.lUploadMillis += tDuration;
        	}
        	
        	stats.nUploadClientsRunning--;
        }
    }
    
    /**
     * Blocks for up to 256 bytes, then adds only what available() reports as already buffered,
     * capped by the space left, so with 10,000 bytes available it returns up to 10,256. Returns -1
     * at end of stream, and Math.max keeps a -1 from the second read from lowering the count.
     */
    public static int doReadSomethingFully(InputStream inStream, byte [] buffer) throws IOException
	{
		int nCount = inStream.read(buffer,0,256);
		if(nCount > 0)
		{
			int n = inStream.available();
			if(n > 0)
				nCount += Math.max(0, inStream.read(buffer,nCount,Math.min(buffer.length - nCount,n)));
		}
		
		return nCount;
	}
    
    /**
     * Returns the tail of sLast followed by the new bytes, always eight characters, so a marker
     * split across reads is still found. With sLast "ABCDEFGH" and new bytes "xyz" it keeps
     * "DEFGH" and returns "DEFGHxyz". The 7-character starting value works because run calls this
     * only when nCount is at least 1.
     */
    private static String readLastEight(byte [] by, int nCount, String sLast)
    {
    	String s;
    	
    	if(nCount < 8)
    		s = sLast.substring(sLast.length() + nCount - 8) + new String(by, 0, nCount);
    	else
    		s = new String(by, nCount - 8, 8);
    	
    	return s;
    }
    
	private long time()
	{
		synchronized(m_alock)
		{
			return m_activity = Time.time();
		}
	}
}
