/*
 * Runs the upload-test TCP listener on its own thread and hands each accepted socket to a new
 * UploadClient, using the upload port from SpeedINI. start launches a fresh thread only when the
 * socket server is enabled. stop closes the listener so the accept loop can end, then waits before
 * forcing the thread to stop. run's finally clears m_thread, which isRunning reports, and
 * reconfigure compares the configured address and port with those run last bound.
 */
package lorlalor.speed;

import com.visualware.util.U;

import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;

import myspeedserver.server.Boot;
import myspeedserver.server.INI;

public class UploadServer implements Runnable
{
	private	boolean			m_bRun = false;
	private	ServerSocket	m_socket;
	private	int				m_bindport;
	private	String			m_bindip;
	private	Thread			m_thread;
	private	speed			m_speed;
	
	public UploadServer(speed speed)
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
			stop();
			
			m_bRun = true;
			m_thread = new Thread(this, "MSS-UploadServer");
			m_thread.start();
		}
	}
	
	public void stop()
	{
		m_bRun = false;
		
		try
		{ 
			m_socket.close(); 
		}
		catch(Exception e)
		{ 
		}
		
		m_socket = null;

		// A non-null m_thread after this wait means run has not reached its finally, so the thread
		// is forced to stop.
		U.wait(m_thread, 500); // wait for half a second max
		
		if(m_thread != null)
			try { m_thread.stop(); } catch(Throwable e) {}
	}

	public void reconfigure()
	{
		String mip = INI.getServerAddress();
		// A null server address means every interface; it is stored as "any/all", as m_bindip is,
		// so the two compare equal.
		mip = (mip == null) ? "any/all" : mip;
		int mport = SpeedINI.getSocketServerUploadPort();
		
		if(isRunning() && !SpeedINI.isSocketServerEnabled())
			stop();
		else if(!isRunning() && SpeedINI.isSocketServerEnabled())
			start();
		else if(isRunning() && (!mip.equals(m_bindip) || mport != m_bindport))
		{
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
			m_bindport = SpeedINI.getSocketServerUploadPort();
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
						
						Boot.appLog("Attempting to start Speed Upload server (ip=" + m_bindip + ", port=" + m_bindport + ")...");
						
						 // The backlog is 5 pending connections; a named address is resolved first
						 // and binds only that interface.
						 if("any/all".equals(m_bindip))
							 m_socket = new ServerSocket(m_bindport, 5);
						 else
							 m_socket = new ServerSocket(m_bindport, 5, InetAddress.getByName(m_bindip));
					}
					catch(BindException e)
					{
						m_socket = null;
						// The next port is tried, and 65535 is skipped by wrapping to 32; after
						// 101 attempts in all, the loop breaks with m_socket still null.
						m_bindport++;
						
						if(m_bindport >= 65535)
							m_bindport = 32;
						
						if(nRetry <= 100)
							Boot.appLog("TCP Speed Upload server port in use, trying another...");
						else
						{
							Boot.appLog("TCP Speed Upload server port in use, not retrying (ip=" + m_bindip + ", port=" + m_bindport + ")...");
							break;
						}
					}
				}
				
				if(m_socket != null)
				{
					Boot.appLog("TCP Speed Upload Server started (ip=" + m_bindip + ", port=" + m_bindport + ")");
					
					while(m_bRun)
					{
						try
						{
							// Errors from accept, including the one caused by stop() closing the
							// socket, are ignored, with a short pause, until m_bRun is false.
							new UploadClient(m_speed, m_socket.accept()); 
						}
						catch(Throwable e2)
						{
							try { Thread.sleep(100); } catch(Exception e3) {}
						}
					}
				}
				else
				{
					Boot.appLog("TCP Speed Upload Server could not start as no port is available");
				}
			}
		}
		catch(Throwable e)
		{
			// Errors other than BindException, such as an address that cannot be resolved, end the
			// thread here.
			m_socket = null;
			Boot.appLog("  TCP Speed Upload Server error: " + e);
		}
		finally
		{
			Boot.appLog("TCP Speed Upload Server stopped");
			m_thread = null;
		}
	}
}
