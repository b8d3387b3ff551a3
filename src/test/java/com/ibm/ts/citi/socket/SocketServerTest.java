/*
 * Tests how SocketServer reads frames from a connected peer. Each test plays the engine through a
 * ServerSocket on a free port and writes raw bytes that the server reads with receiveDataBean.
 * setUp first drains the bean the server's constructor queues. The codes checked are 1 for a whole
 * bean, 3 when a frame or the connection fails, and 4 on the call after a bad length.
 */
package com.ibm.ts.citi.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.ts.citi.common.CitiInputQueue;
import com.ibm.ts.citi.model.DataBean;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** SocketServer's reading of the engine's frames. */
public class SocketServerTest {

    private ServerSocket engine;
    private Socket peer;
    private SocketServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port. The SocketServer constructor on the next line
        // connects to it, and accept then returns the engine's end of that connection.
        engine = new ServerSocket(0);
        server = new SocketServer("localhost", engine.getLocalPort());
        peer = engine.accept();
        // The package information the constructor queued for the sender.
        CitiInputQueue queue = CitiInputQueue.getInstance(SocketCommand.QUEUE_INSTANCE_KEY);
        DataBean info = queue.pop();
        // The first pop may come back null, so a second pop is tried before the bean is checked.
        if (info == null) {
            info = queue.pop();
        }
        assertEquals(Integer.valueOf(121), info.getIntegerValue("_ID", 0));
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        peer.close();
        engine.close();
    }

    @Test
    public void aBeanArrivesInPieces() throws Exception {
        DataBean sent = new DataBean();
        sent.addValue("NAME", "drive");
        sent.addValue("COUNT", Integer.valueOf(3));
        sent.addValue("COUNT", Long.valueOf(5000000000L));
        byte[] bytes = DataBeanProtocolConverter.dataBean2ByteArray(sent);
        // Writing three bytes at a time with short pauses makes the frame reach the server over
        // many reads, so receiveDataBean must join the pieces before it can decode the bean.
        new Thread(() -> {
            try {
                OutputStream out = peer.getOutputStream();
                for (int i = 0; i < bytes.length; i += 3) {
                    out.write(bytes, i, Math.min(3, bytes.length - i));
                    out.flush();
                    Thread.sleep(2);
                }
            }
            catch (Exception e) {
                // the test fails on the missing bean
            }
        }).start();
        DataBean content = new DataBean();
        assertEquals(1, server.receiveDataBean(content));
        assertEquals("drive", content.getStringValue("NAME", 0));
        // COUNT holds two values of different types, and each must come back at its own index with
        // its own type; the Long is beyond the int range.
        assertEquals(Integer.valueOf(3), content.getValue("COUNT", 0));
        assertEquals(Long.valueOf(5000000000L), content.getValue("COUNT", 1));
    }

    @Test
    public void aLengthUnderFourEndsTheConnection() throws Exception {
        DataOutputStream out = new DataOutputStream(peer.getOutputStream());
        // A start marker followed by the length 3, under four, makes the first read report 3 and
        // the next call 4.
        out.write(DataBeanProtocolConverter.getDATABEAN_START());
        out.writeInt(3);
        out.flush();
        assertEquals(3, server.receiveDataBean(new DataBean()));
        assertEquals(4, server.receiveDataBean(new DataBean()));
    }

    @Test
    public void aConnectionClosedByTheEngineIsNoLongerConnected() throws Exception {
        assertTrue(server.isConnected());
        peer.close();
        // A peer closed by the engine gives the same code 3 as a bad length, and afterwards
        // isConnected turns false.
        assertEquals(3, server.receiveDataBean(new DataBean()));
        assertFalse(server.isConnected());
    }
}
