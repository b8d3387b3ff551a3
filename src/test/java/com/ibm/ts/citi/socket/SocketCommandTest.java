/*
 * Tests SocketCommand's START, SEND, CHECKIFCONNECTED and STOP actions against the Engine of
 * stub.engine, which records every bean it receives in engine.received. setUpClass sets the system
 * properties once and builds a runtime library directory under a temporary folder. setUp starts a
 * new engine on a free port and writes xecfg.blz with its host and port. tearDown stops the socket
 * and the engine, then waits for the sender and receiver threads to end, so a late lost-connection
 * sequence does not reach the next test. run builds the config bean and returns the content bean
 * in which execute leaves its return codes.
 */
package com.ibm.ts.citi.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.ts.citi.model.DataBean;
import com.ibm.ts.citi.model.ModelCommand;
import com.ibm.ts.citi.sequence.SequenceHandler;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.engine.Engine;
import stub.engine.Frames;

/** The socket jobs through SocketCommand, the real servers and the engine stand-in. */
public class SocketCommandTest {

    /**
     * Shared by all tests; created once in setUpClass.
     */
    private static Path tmp;
    private Engine engine;

    @BeforeClass
    public static void setUpClass() throws Exception {
        tmp = Files.createTempDirectory("socket");
        // These properties are JVM-wide and stay set for every test in this class.
        System.setProperty("citi.dir", tmp.resolve(".citi").toString());
        System.setProperty("citi.log.dir", tmp.resolve(".citi/log").toString());
        System.setProperty("citi.config.dir", System.getProperty("citi.bundle.dir") + "/configs");
        System.setProperty("PLUGIN_NAME", "CITI View");
        System.setProperty("PLUGIN_VERSION", "1.0.0");
        Files.createDirectories(tmp.resolve(".citi/log"));
        // The runtime bundle's library, with a config file that names the engine of the test.
        Path lib = Files.createDirectories(tmp.resolve("runtime/lib"));
        Path runtimeLib = new File(System.getProperty("citi.runtime.dir"), "lib").toPath();
        // The native library is linked rather than copied, so the file system must support
        // symbolic links.
        Files.createSymbolicLink(lib.resolve("libitdt64.so"), runtimeLib.resolve("libitdt64.so"));
        Files.copy(runtimeLib.resolve("ubv.blz"), lib.resolve("ubv.blz"));
        // Points the program at the temporary runtime folder, so the xecfg.blz written in setUp is
        // the one in use.
        System.setProperty("citi.app.plugin", tmp.resolve("runtime").toString());
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the engine take any free port; getPort reports the one it took.
        engine = new Engine(0, new File(System.getProperty("engine.devices")), tmp.resolve("store").toFile()).start();
        // Rewritten for every test, because each engine gets a new port.
        Files.write(tmp.resolve("runtime/lib/xecfg.blz"),
                ("ENGINE_HOST=127.0.0.1\nENGINE_PORT=" + engine.getPort() + "\n").getBytes());
    }

    @After
    public void tearDown() throws InterruptedException {
        // The socket is stopped before the engine, so the stop itself does not count as a lost
        // connection.
        run("STOP", null, null, null);
        engine.stop();
        // A receiver still blocked in its read may yet run the lost-connection sequence.
        waitFor(() -> !socketThreadsRun());
    }

    /**
     * Host and port go into the config only when given, and a null content becomes a new bean. The
     * returned bean carries RETURN_CODE and EXTENDED_CODE when execute sets them.
     */
    private static DataBean run(String action, String host, String port, DataBean content) {
        DataBean config = new DataBean();
        config.addValue("ACTION", action);
        if (host != null) {
            config.addValue("SOCKET_HOST", host);
        }
        if (port != null) {
            config.addValue("SOCKET_PORT", port);
        }
        content = content != null ? content : new DataBean();
        SocketCommand.getInstance().execute(config, content);
        return content;
    }

    /**
     * Polls up to 100 times, 50 ms apart (about 5 s). It returns the last evaluation, so false
     * means the wait timed out; callers that ignore the result only wait.
     */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    /**
     * Waits for the first bean whose value under key, as a string, equals String.valueOf(value),
     * so Integer 121 matches "121". It returns null after the timeout, and a caller that then
     * calls str fails there.
     */
    private Frames.Bean received(String key, Object value) throws InterruptedException {
        List<Frames.Bean> found = new ArrayList<Frames.Bean>();
        waitFor(() -> {
            // The engine's own threads add to this list, so it is read under its lock.
            synchronized (engine.received) {
                for (Frames.Bean b : engine.received) {
                    if (String.valueOf(value).equals(b.str(key))) {
                        found.add(b);
                        return true;
                    }
                }
            }
            return false;
        });
        return found.isEmpty() ? null : found.get(0);
    }

    /** Whether a sender or receiver still runs; another test's receiver may yet run its lost-connection sequence. */
    public static boolean socketThreadsRun() {
        // Any frame of either class in any thread's stack counts.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                if (e.getClassName().equals(SenderThread.class.getName()) || e.getClassName().equals(ReceiverThread.class.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String checkIfConnected() {
        // Gives only the extended code: NO_ERROR while connected, SOCKET_NOT_CONNECTED after a
        // lost connection.
        return run("CHECKIFCONNECTED", null, null, null).getStringValue("EXTENDED_CODE", 0);
    }

    @Test
    public void localEntryConnectsThroughTheNativeLibrary() throws Exception {
        DataBean result = run("START", "127.0.0.1", null, null);
        // A successful START sets no RETURN_CODE.
        assertNull(result.getValue("RETURN_CODE", 0));
        // The bean with _ID 121 carries the package name and version from the PLUGIN_ properties
        // set in setUpClass.
        Frames.Bean info = received("_ID", 121);
        assertEquals("CITI View", info.str("PACKAGE NAME"));
        assertEquals("1.0.0", info.str("PACKAGE VERSION"));
        assertEquals("ON", info.str("ATTACH_DUMPS_2_BLOB"));
        assertEquals("NO_ERROR", checkIfConnected());
    }

    @Test
    public void remoteEntrySendsChecksAndStops() throws Exception {
        // localhost with an explicit port takes the remote path.
        run("START", "localhost", String.valueOf(engine.getPort()), null);
        assertEquals("ON", received("_ID", 121).str("ATTACH_DUMPS_2_BLOB"));
        DataBean bean = new DataBean();
        bean.addValue("_ID", Integer.valueOf(4711));
        bean.addValue("DATA", "sent");
        run("SEND", null, null, bean);
        assertEquals("sent", received("_ID", 4711).str("DATA"));
        assertEquals("NO_ERROR", checkIfConnected());
        // The sender or receiver threads keep running while the socket is connected.
        assertTrue(socketThreadsRun());

        run("STOP", null, null, null);
        DataBean check = run("CHECKIFCONNECTED", null, null, null);
        assertEquals("ERROR", check.getStringValue("RETURN_CODE", 0));
        assertEquals("SOCKET_NOT_CONNECTED", check.getStringValue("EXTENDED_CODE", 0));
        assertTrue(waitFor(() -> !socketThreadsRun()));
    }

    @Test
    public void startWithoutEngineReportsTheSender() throws Exception {
        // The engine is stopped first, so both the remote and the local START find nothing
        // listening on that port.
        engine.stop();
        for (String host : new String[] { "localhost", "127.0.0.1" }) {
            DataBean result = run("START", host, String.valueOf(engine.getPort()), null);
            assertEquals("ERROR", result.getStringValue("RETURN_CODE", 0));
            assertEquals("SOCKET_START_SENDER", result.getStringValue("EXTENDED_CODE", 0));
        }
    }

    @Test
    public void lostRemoteConnectionRunsItsSequence() throws Exception {
        // An earlier test's stop may have left this bean; the sequence sets its code before it stops.
        DataBean stale = new DataBean();
        stale.addValue("DATABEAN_ID", "SocketLostConnection");
        ModelCommand.getInstance().addDataBean(stale);
        run("START", "localhost", String.valueOf(engine.getPort()), null);
        received("_ID", 121);
        engine.stop();
        // Stopping the engine must make the lost-connection sequence set SOCKET_NOT_CONNECTED on
        // that bean.
        assertTrue(waitFor(() -> "SOCKET_NOT_CONNECTED".equals(
                ModelCommand.getInstance().getDataBean("SocketLostConnection").getStringValue("EXTENDED_CODE", 0))));
        assertEquals("SOCKET_NOT_CONNECTED", checkIfConnected());
        assertTrue(waitFor(() -> !socketThreadsRun()));
    }

    @Test
    public void lostLocalConnectionIsRoutedToItsSequence() throws Exception {
        run("START", "127.0.0.1", null, null);
        received("_ID", 121);
        engine.stop();
        assertTrue(waitFor(() -> "SOCKET_NOT_CONNECTED".equals(checkIfConnected())));
        // A lost local connection is routed to this content_remote bean instead of the
        // SocketLostConnection bean.
        assertTrue(ModelCommand.getInstance().getDataBean("content_remote-seq_ITDT-SocketLostConnection") != null);
    }

    @Test
    public void rescanCarriesItsSidAndTheReplyIsRouted() throws Exception {
        run("START", "localhost", String.valueOf(engine.getPort()), null);
        // The rescan sequence gets its SID from the parameter string, and the engine must receive
        // it on the SEQ_METRO-SCAN bean.
        new SequenceHandler("seq_ITDT-SOCKET-RESCAN", "rescan", "SID;some.view").run();
        assertEquals("some.view", received("_CONFIG_NAME", "SEQ_METRO-SCAN").str("SID"));
        // The reply reaches the program as the content_remote bean of the response sequence.
        assertTrue(waitFor(() -> ModelCommand.getInstance().getDataBean("content_remote-seq_METRO-SCAN-RESPONSE") != null));
    }

    @Test
    public void contentHostAndPortOverrideTheConfig() throws Exception {
        int closed;
        // Opening and closing a server socket on port 0 gives a port with nothing listening on it.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        DataBean content = new DataBean();
        content.addValue("SOCKET_HOST", "localhost");
        content.addValue("SOCKET_PORT", String.valueOf(engine.getPort()));
        // The config names a host under .invalid, which never resolves, and the closed port; START
        // still succeeds because the content's host and port take precedence.
        assertFalse(run("START", "nowhere.invalid", String.valueOf(closed), content).containsKey("RETURN_CODE"));
        assertEquals("NO_ERROR", checkIfConnected());
        run("STOP", null, null, null);

        content = new DataBean();
        // A port in the content that is not a number is not used, and the config's port is taken
        // instead.
        content.addValue("SOCKET_PORT", "no number");
        assertFalse(run("START", "localhost", String.valueOf(engine.getPort()), content).containsKey("RETURN_CODE"));
        assertEquals("NO_ERROR", checkIfConnected());
    }
}
