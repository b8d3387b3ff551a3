package com.ibm.ts.citi.socket;

import com.ibm.ts.citi.common.CitiInputQueue;
import com.ibm.ts.citi.logging.LoggerCommand;
import com.ibm.ts.citi.model.DataBean;

import java.io.IOException;

public class SenderThread implements Runnable
{	
	private CitiInputQueue queue;
	/**
	 * Volatile because run reads it on the sender thread while stop may set it to null from
	 * another thread.
	 */
	private volatile DataBeanServer server;
	private LoggerCommand logger;
	/**
	 * Loop flag for run, set only by stop.
	 */
	private boolean end;
		
	public SenderThread(String host, int port, boolean localHostAllowMultiple) throws IOException
	{
		// common model with content => consumer
		queue = CitiInputQueue.getInstance(SocketCommand.QUEUE_INSTANCE_KEY);
		
		logger = LoggerCommand.getInstance();
		end = false;
		
		
		// server is used here to connect and send data beans
		if (host.indexOf("127.0.0.1") == -1){
		 	server = new SocketServer(host, port);
		} else
		{
			server = new JniServer(localHostAllowMultiple);
		}
	}

	public void run() 
	{
		while(!end)
		{
			DataBean contentBean = queue.pop();
			// A null from pop is skipped and the loop polls again.
			if(contentBean != null)
			{					
				logger.execute("INFO", "SenderThread", "run", "DataBean will be sent: " + contentBean);

				// read once, as stop may clear the field meanwhile
				DataBeanServer current = server;
				if(current != null)
				{
					// the send result is not evaluated
					switch(current.sendDataBean(contentBean))
					{
						case 2:
							break;
						case 1:
							break;
						case 4:
							break;
						case 3:
							break;
					}
				}			
			}
		}
	}
	
	public void stop()
	{
		if(server != null)
		{
			// The server is stopped before the field is cleared, so the connection is closed while
			// a reference still exists.
			server.stop();
		}
		
		server = null;
		end = true;
		queue.cancel();
	}
	
	public DataBeanServer getServer()
	{
		return server;
	}
	
	public boolean isConnected()
	{
		if(server != null){
			// After stop the field is null, so this returns false.
			return server.isConnected();
		}
		return false;
	}

	/**
	 * Demo on the local path: it pushes a bean straight onto the queue before the thread starts,
	 * lets it run for 5 seconds, then stops it.
	 */
	public static void main(String[] args) 
	{
		byte[] one = new byte[5];
		one[1] = 1;
		one[2] = 2;
		one[3] = 3;
		one[4] = 4;

		
		byte[] two = {5,6,7,8,9};

		// Each key gets two values, covering String, Boolean, Byte, Integer, Short, Float, Double
		// and byte array values.
		DataBean cont = new DataBean();
		cont.addValue("one", "value_0");
		cont.addValue("one", "value_1");
		cont.addValue("two", Boolean.TRUE);
		cont.addValue("two", Boolean.FALSE);
		cont.addValue("three", Byte.decode("0x01"));
		cont.addValue("three", Byte.decode("0x02"));	
		cont.addValue("four", new Integer(444));
		cont.addValue("four", new Integer(2123456789));
		cont.addValue("five", new Short((short)555));
		cont.addValue("five", new Short((short)32000));	
		cont.addValue("six", new Float(0.1));
		cont.addValue("six", new Float(0.2));		
		cont.addValue("seven", new Double(3.14));
		cont.addValue("seven", new Double(6.3));		
		cont.addValue("eight", one);
		cont.addValue("eight", two);
		
		System.out.println(cont);
		try 
		{
			SenderThread s = new SenderThread("127.0.0.1", 5012, false);
			s.queue.push(cont);
			new Thread(s).start();
			
			try 
			{
				Thread.sleep(5000);					
			} catch (InterruptedException ie) {}
			
			s.stop();
			
		} catch (IOException ioe)
		{
			System.err.println("IOException: " + ioe.getMessage());			
		}

		LoggerCommand logger = LoggerCommand.getInstance();
		logger.close();
	}

}
