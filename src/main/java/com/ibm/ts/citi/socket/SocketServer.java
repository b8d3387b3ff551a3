package com.ibm.ts.citi.socket;

import com.ibm.ts.citi.logging.LoggerCommand;
import com.ibm.ts.citi.model.DataBean;
import com.ibm.ts.citi.model.ModelCommand;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class handles the connection to the server. The socket connection will be
 *	established during construction.
 *
 */
public class SocketServer extends DataBeanServer {
	/**
	 * Sets the stream buffer size and also the largest chunk read per step in receiveMessage.
	 */
	private static int BUFFSIZE = 128000;

	private Socket sock;
	private BufferedInputStream in;
	private BufferedOutputStream out;

	/**
	 * This method is the class constructor.
	 * 
	 * Depending on the given address and port a socket connection to the server will be established.
	 * 
	 * @param address of the server
	 * @param port of the server
	 * @throws IOException will be thrown if the connection (socket creation) fails
	 */
	public SocketServer(String address, int port) throws IOException
	{
		logger = LoggerCommand.getInstance();
		// Connects first. A failure surfaces as IOException in SenderThread's constructor.
		boolean initialized = init(address, port);
		if (!initialized)
		{
			throw new IOException("Could not connect to Server!");
		}
		
		DataBean cfg = new DataBean();
		DataBean setting = new DataBean();
		ModelCommand c;
		String BeanID="#HOME#_SETTINGS";
		c=ModelCommand.getInstance();
		boolean attachDumps = true;
		cfg.addValue("TYPE", "CONFIG-MODEL");
		cfg.addValue("ACTION", "GETBEAN");
		setting.addValue("DATABEAN_ID",BeanID);
		// Fills setting with the stored settings bean. ATTACH_DUMPS_2_BLOB stays ON unless the
		// stored value is exactly "OFF", compared case-sensitively.
		c.execute(cfg,setting);
		
		if(setting.containsKey("ATTACH_DUMPS_2_BLOB"))
			if(setting.getStringValue("ATTACH_DUMPS_2_BLOB",0).contentEquals("OFF"))
				attachDumps = false;		
		DataBean content = new DataBean();
		DataBean config = new DataBean();
		
		content.addValue("_VALID", Boolean.TRUE);
		content.addValue("_ID", new Integer(121));
		content.addValue("_TARGET", new Integer(2));
		content.addValue("_SOURCE", new Integer(0));
		content.addValue("PACKAGE NAME", System.getProperty("PLUGIN_NAME") );
		content.addValue("PACKAGE VERSION", System.getProperty("PLUGIN_VERSION") );
		if (attachDumps)
			content.addValue("ATTACH_DUMPS_2_BLOB", "ON");
		else
			content.addValue("ATTACH_DUMPS_2_BLOB", "OFF");
		
		config.addValue("ACTION", SocketCommand.VALUE_ACTION_SEND);
		
		SocketCommand sc = SocketCommand.getInstance();
		// SEND pushes this bean onto the queue the SenderThread drains, so it goes out once that
		// thread runs, ahead of beans queued later.
		sc.execute(config, content);
	}
	
	/**
	 * This method creates a socket connection to the given server.
	 * 
	 * @param address of the server
	 * @param port of the server
	 * @return true if connection was successful, otherwise false
	 */
	private boolean init(String address, int port)
	{
		try {
			sock = new Socket(InetAddress.getByName(address), port);
			in = new BufferedInputStream(sock.getInputStream(), BUFFSIZE);
			out = new BufferedOutputStream(sock.getOutputStream(), BUFFSIZE);

		} catch (IOException ioe)
		{
			logger.execute("SEVERE", "SocketServer", "init()", "IOException: " + ioe.getMessage());
			return false;
		}

		logger.execute("INFO", "SocketServer", "init()", "Opening socket to " + address + ":" + port + ";");
		return true;
	}
	
	/**
	 * This method stops the connection to the server by closing the socket.
	 */
	public void stop()
	{
		closeSocket();
	}

	/**
	 * This method checks whether the socket connection to the server is still connected.
	 */
	public boolean isConnected()
	{
		if(sock != null)
		{
			// Socket.isConnected reports whether the socket was ever connected, and it stays true
			// after close, so a closed socket is checked as well.
			return sock.isConnected() && !sock.isClosed();
		}
		return false;
	}
	
	/**
	 * This method sends the given data bean to the server using the open socket connection.
	 * 
	 * In order to send a data bean all elements will be separated into single blocks.
	 * Each block is written to the socket. The end of the content will be marked.<br>
	 * Basically the method converts the data bean into a long string of bytes. On the server
	 * side it will be reconstructed.
	 */
	public int sendDataBean(DataBean content) 
	{
		// Returns 4 once the socket was closed, 2 after the whole bean was written, and 3 on an
		// IOException.
		if(endGlobal){
			return 4;
		}
		
		try 
		{
			// start
			sendBytes(DataBeanProtocolConverter.getDATABEAN_START());
			
			// values
			Enumeration keys = content.getAllKeys();
			while(keys.hasMoreElements())
			{
				// Each key is followed by all its values. The reader attaches values to the most
				// recent key, so this order must hold.
				String key = (String)keys.nextElement();
				Vector values = content.getAllValues(key);
	
				// send key first
				sendBytes(DataBeanProtocolConverter.getDATABEAN_KEY(key));
				
				// send values
				for(int i = 0; i < values.size(); i++)
				{
					Object value = values.get(i);
		
					sendBytes(DataBeanProtocolConverter.getDATABEAN_VALUE(value));
				}
			}
			// end
			sendBytes(DataBeanProtocolConverter.getDATABEAN_END());
		
			return 2;
			
		} catch (IOException ioe)
		{
			logger.execute("SEVERE", "SocketServer", "sendDataBean()", "IOException: " + ioe.getMessage());
		}
		return 3;
	}
	
	/**
	 * This method receives a data bean from the server and writes it into the given data bean.
	 * 
	 * Byte array from the socket will be read and parsed in order to restore
	 * the original messages, which are read sequentially until the end marker arrives.
	 *
	 * @param content is the data bean that gets the received messages from the server
	 * @return state of the communication
	 */
	public int receiveDataBean(DataBean content)
	{
		int key;
		boolean end = false;
		byte[] buffer = null;
		DataInputStream input = null;
		String dataBeanKey = null;
		Object dataBeanValue = null;

		if(endGlobal){
			return 4;
		}
		
		while(!end && !endGlobal)
		{			
			try
			{
			
				// read message length
				buffer = new byte[4];
				// Frame layout: a 4-byte big-endian length that counts itself. For a length of 12,
				// 8 more bytes follow, and the first 4 of those are the message type.
				if(!receiveBytes(buffer)){
					return 3;
				}
				input = new DataInputStream(new ByteArrayInputStream(buffer));
				
				// message length
				int length = input.readInt();
		
				// A length under 4 would give a negative remainder. The exception is caught below
				// and closes the socket.
				if(length < 4){
					throw new IOException("Invalid message length: " + length);
				}
		
				// read next buffer that contains the message type and value
				buffer = receiveMessage(length - 4);
				if(buffer == null){
					return 3;
				}
				input = new DataInputStream(new ByteArrayInputStream(buffer));
				
				// message type => key
				key = input.readInt();
				
				// value
				dataBeanValue = DataBeanProtocolConverter.getValue(buffer);	
				
				// 2 marks the end of the data bean
				if(key == DataBeanProtocolConverter.KEY_DATABEAN_END)
				{
					end = true;
					continue;
				}
				
				if(dataBeanValue != null)
				{
					// 3 marks a data bean key
					if(key == DataBeanProtocolConverter.KEY_DATABEAN_KEY)
					{
						// Type 3 sets the current key. Values arriving before any key, and null
						// values, are dropped.
						dataBeanKey = (String)dataBeanValue;
					}else
					{
						if(dataBeanKey != null){
							content.addValue(dataBeanKey, dataBeanValue);
						}
					}
				}
			} catch(Exception ioe)
			{
				if(!endGlobal)
				{
					logger.execute("WARNING", "SocketServer", "receiveDataBean()", "IOException: " + ioe.getMessage());
					closeSocket();				
					return 3;
				}else
				{
					logger.execute("INFO", "SocketServer", "receiveDataBean()", "Socket terminated IOException: " + ioe.getMessage());
					return 4;
				}
			}
		}
		// 1 means a complete bean up to the end marker.
		return 1;
	}
	
	/**
	 * This method sends the contents of an byte array using the socket output stream
	 * to the server.
	 * 
	 * @param vals byte array that will be send to the server
	 * @throws IOException will be thrown in case of any socket output stream related problems
	 */
	private void sendBytes(byte[] vals) throws IOException
	{
		out.write(vals);
		// Flushed on every call, so each piece goes out at once rather than when the buffer fills.
		out.flush();
	}
	
	/**
	 * This method reads a message of the given size from the socket input stream in blocks,
	 * so that memory is only taken for data that actually arrives.
	 * 
	 * @param size number of bytes of the message
	 * @return the message bytes, or null if the server did not return all values
	 * @throws IOException will be thrown in case of any socket input stream related problems
	 */
	private byte[] receiveMessage(int size) throws IOException
	{
		// Memory grows only as bytes arrive. For a length of 1,000,000 there are seven 128000-byte
		// reads and one of 104000.
		ByteArrayOutputStream message = new ByteArrayOutputStream(Math.min(size, BUFFSIZE));
		int remaining = size;
		while(remaining > 0)
		{
			byte[] chunk = new byte[Math.min(remaining, BUFFSIZE)];
			if(!receiveBytes(chunk)){
				return null;
			}
			message.write(chunk, 0, chunk.length);
			remaining -= chunk.length;
		}
		return message.toByteArray();
	}
	
	/**
	 * This method for receiving messages from the socket input stream.
	 * <br><br>
	 * The method will first try to read a byte array from the socket input stream and write
	 * the value to the given byte array buffer. If a read returns -1, the read position is reset
	 * and the read is retried once after a short pause; if that also fails, an IO exception will
	 * be thrown.
	 * 
	 * @param buffer byte array that will be filled from the server input stream
	 * @return true if server returns values, otherwise false
	 * @throws IOException will be thrown in case of any socket input stream related problems
	 */
	private boolean receiveBytes(byte[] buffer) throws IOException
	{
		int numRead = 0;
		int num;
		// Stops early once endGlobal is set, and a partial buffer then returns false.
		while(numRead < buffer.length && !endGlobal)
		{
			num = in.read(buffer, numRead, buffer.length - numRead);
			if(num != -1)
			{
				numRead += num;
			}else
			{
				// On end of stream, bytes already read are discarded. The read is retried once
				// after 500 ms, and throws when that also reaches the end of the stream.
				numRead = 0;
				try 
				{
					Thread.sleep(500);					
				} catch (InterruptedException ie) {}
				
				num = in.read(buffer, numRead, buffer.length - numRead);
				if(num == -1)
				{
					logger.execute("INFO", "SocketServer", "receiveBytes()", "Socket is disconnected");
					throw new IOException("Socket is disconnected");
				}
				numRead += num;
			}
		}
		
		if(numRead == buffer.length){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * This method closes the socket.
	 * 
	 * It will close the connection only if a socket exists,
	 * otherwise this will be ignored.
	 */
	private void closeSocket()
	{
		// Set before closing, so a reader blocked on the socket reports termination (4) rather
		// than an error (3).
		endGlobal = true;
		try 
		{
			if(sock != null){
				sock.close();
			}
		} catch (IOException ioe) {
			logger.execute("INFO", "SocketServer", "closeSocket()", "IOException: " + ioe.getMessage());
		}
		logger.execute("INFO", "SocketServer", "closeSocket()", "Closed socket.");
	}
}
