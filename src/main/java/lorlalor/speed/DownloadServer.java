/*
 * Runs a TCP listener on its own thread that accepts download-test connections and hands each
 * socket to a new DownloadClient. start and reconfigure launch the thread only when the socket
 * server is enabled in SpeedINI. stop closes the listener so the accept loop can end, and run's
 * finally clears m_thread, which is what isRunning reports. run records the ip and port it
 * actually bound so reconfigure can compare them with the configuration.
 */
package lorlalor.speed;

import com.visualware.util.U;

import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;

import myspeedserver.server.Boot;
import myspeedserver.server.INI;

public class DownloadServer implements Runnable
{
	private	boolean			m_bRun = false;
	private	ServerSocket	m_socket;
	private	int				m_bindport;
	private	String			m_bindip;
	private	Thread			m_thread;
	private	speed			m_speed;
	
	public DownloadServer(speed speed)
	{
		m_speed = speed;
	}
	
	public int getBindPort()
	{
		return m_bindport;
	}
	
	private boolean isRunning()
	{
		if(m_thread != null)
			return true;
		
		return false;
	}
	
	public void start()
	{
		if(SpeedINI.isSocketServerEnabled())
		{
			// Stopping first replaces any accept thread already running instead of adding a second
			// one on the same fields.
			stop();
			
			m_bRun = true;
			m_thread = new Thread(this, "MSS-DownloadServer");
			m_thread.start();
		}
	}
	
	public void stop()
	{
		m_bRun = false;
		
		try
		{ 
			// m_socket is null before the first bind, so this close can throw; the empty catch
			// covers that case.
			m_socket.close(); 
		}
		catch(Exception e)
		{ 
		}
		
		m_socket = null;

		// m_thread is cleared only by run's finally, so if it is still set after the wait the
		// thread is forced to stop.
		U.wait(m_thread, 500); // wait for half a second max 
		if(m_thread != null)
			try { m_thread.stop(); } catch(Throwable e) {}
	}
	
	public void reconfigure()
	{
		String mip = INI.getServerAddress();
		mip = (mip == null) ? "any/all" : mip;
		int mport = SpeedINI.getSocketServerDownloadPort();
		
		if(isRunning() && !SpeedINI.isSocketServerEnabled())
			stop();
		else if(!isRunning() && SpeedINI.isSocketServerEnabled())
			start();
		else if(isRunning() && (!mip.equals(m_bindip) || mport != m_bindport))
		{
			// m_bindport holds the port actually bound, so a port moved by the bind retry loop
			// also differs from the configured one and leads to this restart.
			stop();
			start();
		}
		else
		{
			//	No change.
		}
	}
	
	public void run()
	{
		try
		{
			m_bindport = SpeedINI.getSocketServerDownloadPort();
			m_bindip = INI.getServerAddress();
			m_bindip = (m_bindip == null) ? "any/all" : m_bindip;

			if(m_bindport > 0)
			{
				int nRetry = 0;
				while(m_socket == null)
				{
					try
					{
						nRetry++;
						
						Boot.appLog("Attempting to start Speed Download server (ip=" + m_bindip + ", port=" + m_bindport + ")...");
						
						 if("any/all".equals(m_bindip))
							 m_socket = new ServerSocket(m_bindport, 5);
						 else
							 m_socket = new ServerSocket(m_bindport, 5, InetAddress.getByName(m_bindip));
					}
					catch(BindException e)
					{
						m_socket = null;
						// On a busy port the next one is tried, wrapping to 32 after 65534; the
						// 101st failure gives up, so with 8080 busy throughout it tries 8080 to
						// 8180 and logs 8181.
						m_bindport++;
						
						if(m_bindport >= 65535)
							m_bindport = 32;
						
						if(nRetry <= 100)
							Boot.appLog("TCP Speed Download server port in use, trying another...");
						else
						{
							Boot.appLog("TCP Speed Download server port in use, not retrying (ip=" + m_bindip + ", port=" + m_bindport + ")...");
							break;
						}
					}
				}
				
				if(m_socket != null)
				{
					Boot.appLog("TCP Speed Download Server started successfully (ip=" + m_bindip + ", port=" + m_bindport + ")");
					
					while(m_bRun)
					{
						try
						{
							// The client hands itself to the thread pool; errors from accept,
							// including the one caused by stop() closing the socket, are ignored,
							// with a short pause, until m_bRun is false.
							new DownloadClient(m_speed, m_socket.accept());
						}
						catch(Throwable e)
						{
							try { Thread.sleep(100); } catch(Exception e2) {}
						}
					}
				}
				else
					Boot.appLog("TCP Speed Download Server could not start as no port is available");
			}
		}
		catch(Throwable e)
		{
			// Errors other than BindException, such as a server address that cannot be resolved,
			// end the thread here without a retry.
			m_socket = null;
			Boot.appLog("TCP Speed Download Server error: " + e);
		}
		finally
		{
			m_thread = null;
			
			Boot.appLog("TCP Speed Download Server stopped");
		}
	}
}
