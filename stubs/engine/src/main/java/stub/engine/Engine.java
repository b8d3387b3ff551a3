package stub.engine;

// Stand-in for the tape engine the program drives: a TCP server speaking the bean frames, with
// the simulated drives, libraries and cartridges of a plain devices file (see Devices). It answers
// the package information (_ID 121), the device scan (_ID 200, SEQ_METRO-SCAN), the device
// actions (_ID 419), the physical copy (_ID 200, SEQ_PHYSICAL_COPY) and its abort (_ID 206).
// Every reply carries the request's SID.
//
// Settings (system properties): engine.port (default 5012, or the ENGINE_PORT variable),
// engine.devices (default devices.txt beside the jar's folder), engine.store (the cartridges'
// data, default ~/.citi-engine), engine.copyDelay (ms per tenth of a copy, default 200).

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Engine {

    private final ServerSocket server;
    private final Devices devices;
    private final List<Socket> clients = Collections.synchronizedList(new ArrayList<Socket>());
    /** Every bean received, in order. */
    public final List<Frames.Bean> received = Collections.synchronizedList(new ArrayList<Frames.Bean>());
    private Thread acceptThread;

    public Engine(int port, File devicesFile, File store) throws IOException {
        devices = new Devices(devicesFile, store);
        server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Accepts connections on a daemon thread. */
    public Engine start() {
        acceptThread = new Thread(this::accept, "engine-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
        return this;
    }

    /** Closes the server and every connection. */
    public void stop() {
        try {
            server.close();
        }
        catch (IOException e) {
            // already closed
        }
        // The listener is only gone once the thread blocked in accept has left it.
        try {
            if (acceptThread != null) {
                acceptThread.join();
            }
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (clients) {
            for (Socket s : clients) {
                try {
                    s.close();
                }
                catch (IOException e) {
                    // already closed
                }
            }
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                clients.add(s);
                log("connection from " + s.getRemoteSocketAddress());
                Thread t = new Thread(() -> serve(s), "engine-client");
                t.setDaemon(true);
                t.start();
            }
            catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket s) {
        try {
            BufferedInputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            Devices.Replies replies = bean -> {
                synchronized (out) {
                    out.write(Frames.write(bean));
                    out.flush();
                }
            };
            Frames.Bean bean;
            while ((bean = Frames.read(in)) != null) {
                received.add(bean);
                log("received " + bean);
                handle(bean, replies);
            }
        }
        catch (IOException e) {
            log("connection ended: " + e.getMessage());
        }
        finally {
            clients.remove(s);
            try {
                s.close();
            }
            catch (IOException e) {
                // already closed
            }
        }
    }

    private void handle(Frames.Bean request, Devices.Replies replies) throws IOException {
        int id = request.num("_ID", -1);
        String config = String.valueOf(request.str("_CONFIG_NAME"));
        if (id == 121) {
            Frames.Bean reply = new Frames.Bean().add("_VALID", Boolean.TRUE).add("_ID", 121).add("_TARGET", 0)
                    .add("_SOURCE", 2).add("DEVICE COUNT", devices.count());
            Devices.sid(request, reply);
            replies.send(reply);
        }
        else if (id == 200 && config.equalsIgnoreCase("SEQ_METRO-SCAN")) {
            replies.send(devices.scan(request));
        }
        else if (id == 200 && config.equalsIgnoreCase("SEQ_PHYSICAL_COPY")) {
            devices.copy(request, replies);
        }
        else if (id == 419) {
            replies.send(devices.action(request));
        }
        else if (id == 206) {
            Object threadId = request.first("_SEQ_THREAD_ID");
            devices.abort(threadId instanceof Number ? ((Number) threadId).longValue() : null);
        }
        else {
            log("not answered: _ID " + id);
        }
    }

    static void log(String message) {
        System.out.println("[engine] " + message);
    }

    public static void main(String[] args) throws IOException {
        String env = System.getenv("ENGINE_PORT");
        int port = Integer.parseInt(System.getProperty("engine.port", env != null ? env : "5012"));
        File home = new File(Engine.class.getProtectionDomain().getCodeSource().getLocation().getPath())
                .getParentFile().getParentFile();
        File devicesFile = new File(System.getProperty("engine.devices", new File(home, "devices.txt").getPath()));
        File store = new File(System.getProperty("engine.store", System.getProperty("user.home") + "/.citi-engine"));
        Engine engine = new Engine(port, devicesFile, store);
        log("listening on " + engine.getPort() + " with " + devicesFile + ", cartridge data in " + store);
        engine.accept();
    }
}
