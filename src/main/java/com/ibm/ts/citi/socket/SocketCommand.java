/*
 * Lazily created singleton command that drives one connection from the ACTION value of a config
 * bean. START stops any running pair and builds a new SenderThread and a ReceiverThread that share
 * one DataBeanServer. SEND pushes the content bean onto the named queue that SenderThread pops.
 * STOP stops both threads, and CHECKIFCONNECTED writes return and extended codes into the content
 * bean. Host and port come from the config bean, content bean values override them, and the port
 * defaults to 5012.
 */
package com.ibm.ts.citi.socket;

import com.ibm.ts.citi.common.CitiCommand;
import com.ibm.ts.citi.common.CitiCommandCodes;
import com.ibm.ts.citi.common.CitiInputQueue;
import com.ibm.ts.citi.logging.LoggerCommand;
import com.ibm.ts.citi.model.DataBean;

import java.io.IOException;

public class SocketCommand implements CitiCommand {

	public static final String QUEUE_INSTANCE_KEY = "com.ibm.ts.citi.socket.SocketCommandQueue";
	
    public static final String KEY_ACTION   			  					  = "ACTION";
    public static final String KEY_SOCKET_HOST              				= "SOCKET_HOST";
    public static final String KEY_SOCKET_PORT                  	= "SOCKET_PORT";
    public static final String KEY_LOCALHOST_ALLOW_MULTIPLE    	= "LOCALHOST_ALLOW_MULTIPLE";
    public static final String VALUE_ACTION_START             	  = "START";
    public static final String VALUE_ACTION_STOP               	  = "STOP";
    public static final String VALUE_ACTION_SEND            	  	= "SEND";
    public static final String VALUE_ACTION_CHECKIFCONNECTED   	= "CHECKIFCONNECTED";
    
    public static final String VALUE_YES						= "YES";

 	private static SocketCommand singleton = null;	
	
	/**
	 * Uses the same instance key as SenderThread, so pushed beans reach the sender thread.
	 */
	private CitiInputQueue queue;
	private SenderThread sender;
	private ReceiverThread receiver;
	/**
	 * Bean that receives return and extended codes; it is the caller's content bean, or a new bean
	 * when none is given.
	 */
	private DataBean content;
	
	private SocketCommand()
	{
		queue = CitiInputQueue.getInstance(QUEUE_INSTANCE_KEY);
	}
	
	public static SocketCommand getInstance()
	{
		if(singleton == null){
			singleton = new SocketCommand();
		}
		return singleton;	
	}
	
	@Override
	public void execute(DataBean configBean, DataBean contentBean) {
		String action = null;
		String host = null;
		int port = 5012;
		
		if(configBean != null)
		{
			action = configBean.getStringValue(KEY_ACTION, 0);
			host = configBean.getStringValue(KEY_SOCKET_HOST, 0);
			String strPort = configBean.getStringValue(KEY_SOCKET_PORT, 0);
			if(strPort != null)
			{
				try{
					port = Integer.parseInt(strPort);
				
				} catch (NumberFormatException nfe)
				{
					LoggerCommand.getInstance().execute("SEVERE", "SocketCommand", "execute", "NumberFormatException: " + nfe.getMessage());
				}	
			}
		}
		
		if(contentBean != null)
		{	
			content = contentBean;
			String contentHost = contentBean.getStringValue(KEY_SOCKET_HOST, 0);
			if(contentHost != null){
				host = contentHost;
			}
			
			String strPort = contentBean.getStringValue(KEY_SOCKET_PORT, 0);
			if(strPort != null)
			{
				try{
					port = Integer.parseInt(strPort);
				
				} catch (NumberFormatException nfe)
				{
					LoggerCommand.getInstance().execute("SEVERE", "SocketCommand", "execute", "NumberFormatException: " + nfe.getMessage());
				}	
			}
		} else
		{
			content = new DataBean();
		}
		
		if(action != null)
		{
			if(action.equalsIgnoreCase(VALUE_ACTION_START))
			{
				// configBean is non-null here, because action is only set from it; "yes" in any
				// case gives true, and a missing or other value gives false.
				String strAllowMultiple = configBean.getStringValue(KEY_LOCALHOST_ALLOW_MULTIPLE, 0);
				boolean allowMultiple = false;
				if(strAllowMultiple != null && strAllowMultiple.compareToIgnoreCase(VALUE_YES) == 0)
				{
					allowMultiple = true;
				}
						
				LoggerCommand.getInstance().execute("INFO", "SocketCommand", "execute()", "Start connecting to " + host + ":" + port);
				// START without a host is logged but starts nothing.
				if(host != null){
					start(host, port, allowMultiple);				
				}
			
			}else if(contentBean != null && action.equalsIgnoreCase(VALUE_ACTION_SEND))
			{
				send(contentBean);
			} else if(action.equalsIgnoreCase(VALUE_ACTION_STOP))
			{
				LoggerCommand.getInstance().execute("INFO", "SocketCommand", "execute()", "Stop connection");
				stop();
			} else if(action.equalsIgnoreCase(VALUE_ACTION_CHECKIFCONNECTED))
			{
				if(!checkIfConnected())
				{
					CitiCommandCodes.getInstance().setReturnCode(content, "ERROR");
                    CitiCommandCodes.getInstance().setExtendedCode(content, "SOCKET_NOT_CONNECTED");
				} else
				{
					CitiCommandCodes.getInstance().setReturnCode(content, "NO_ERROR");
                    CitiCommandCodes.getInstance().setExtendedCode(content, "NO_ERROR");
				}
			}
		}
		
		if(contentBean == null)
		{
			contentBean = content;
		}
	}
	
	/**
	 * A SocketServer constructor itself queues an initial bean through execute with SEND, and the
	 * sender thread sends it once started.
	 */
	private void start(String host, int port, boolean localHostAllowMultiple)
	{
		// a running connection is ended before the new one replaces it
		stop();
		try 
		{
			sender = new SenderThread(host, port, localHostAllowMultiple);
		} catch (IOException ioe) 
		{			
			LoggerCommand.getInstance().execute("SEVERE", "SocketCommand", "start", "IOException starting Sender: " + ioe.getMessage());
			CitiCommandCodes.getInstance().setReturnCode(content, "ERROR");
	        // The message "Root Access Required!" maps to FILE_SECURITY, and any other message
	        // maps to SOCKET_START_SENDER.
	        if("Root Access Required!".equals(ioe.getMessage()))
	        	CitiCommandCodes.getInstance().setExtendedCode(content, "FILE_SECURITY");
	        else
	        	CitiCommandCodes.getInstance().setExtendedCode(content, "SOCKET_START_SENDER");
			return;
		}catch (UnsatisfiedLinkError ule) 
		{			
			LoggerCommand.getInstance().execute("SEVERE", "SocketCommand", "start", "IOException starting Sender: " + ule.getMessage());
			CitiCommandCodes.getInstance().setReturnCode(content, "ERROR");
	        // Adds one more mapping: a specific message for an instance that is already started
	        // gives SOCKET_BUSY.
	        if("Root Access Required!".equals(ule.getMessage()))
	        	CitiCommandCodes.getInstance().setExtendedCode(content, "FILE_SECURITY");
	        else if("ITDT Already Started!".equals(ule.getMessage()))
	        	CitiCommandCodes.getInstance().setExtendedCode(content, "SOCKET_BUSY");
	        else
	        	CitiCommandCodes.getInstance().setExtendedCode(content, "SOCKET_START_SENDER");
			return;
		}
		
		if(sender != null){
			// The receiver gets the sender's server, so both threads use one connection.
			receiver = new ReceiverThread(sender.getServer());
		}
		
		// start threads
		if(sender != null && receiver != null)
		{
			// Threads start only after both objects exist.
			new Thread(sender).start();
			new Thread(receiver).start();
		}
	}
	
	/**
	 * The fields keep the stopped objects; checkIfConnected still returns false afterwards,
	 * because SenderThread.stop clears its server.
	 */
	private void stop()
	{
		if(sender != null){
			sender.stop();
		}
		
		if(receiver != null){
			receiver.stop();
		}
	}
	
	private void send(DataBean bean)
	{
		queue.push(bean);
	}
	
	private boolean checkIfConnected()
	{
		if(sender != null){
			return sender.isConnected();
		}
		// Returns false when START never succeeded.
		return false;
		
	}
	
	/**
	 * Demo: it connects to a fixed address and sends one setup bean, then 20 beans numbered 1 to
	 * 20 at 10 ms intervals. It waits 20 seconds, stops, and waits 20 seconds more.
	 */
	public static void main(String[] args)
	{
		System.setProperty("citi.dir", "/home/user/.citi");
		System.setProperty("citi.config.dir", "/home/user/projects/com.ibm.ts.citi.view/configs");
		System.setProperty("citi.img.dir", "/home/user/projects/com.ibm.ts.citi.view/imgs");
		System.setProperty("citi.log.dir", "/home/user/.citi/log");
		
		SocketCommand sc = getInstance();		
		sc.start("203.0.113.10", 5012, false);
		
		DataBean b = new DataBean();
		b.addValue("_VALID", Boolean.TRUE);
		b.addValue("_ID", new Integer(4));
		b.addValue("_CONFIG_NAME", "CLI_SOCKET_TEST_OK");
		b.addValue("_TARGET", new Integer(0));
		b.addValue("_SOURCE", new Integer(0));
		// A clone is sent because b is cleared and refilled in the loop while earlier beans may
		// still be waiting in the queue.
		sc.send((DataBean)b.clone());
		
		for(int i = 1; i <= 20; i++)
		{
			b.clear();
			b.addValue("_VALID", Boolean.TRUE);
			b.addValue("_ID", new Integer(4));
			b.addValue("DATA", new Integer(i));
			b.addValue("_TARGET", new Integer(0));
			b.addValue("_SOURCE", new Integer(0));
			sc.send((DataBean)b.clone());
			
			try 
			{
				Thread.sleep(10);					
			} catch (InterruptedException ie) 
			{
				System.out.println("Interrupted 1");
			}
		}
		
		try 
		{
			Thread.sleep(20000);					
		} catch (InterruptedException ie) 
		{
			System.out.println("Interrupted 2");
		}
		
		sc.stop();
		
		try 
		{
			Thread.sleep(20000);					
		} catch (InterruptedException ie) 
		{
			System.out.println("Interrupted 3");
		}
		
		System.err.println("MAIN FINISHED");
	}
}
