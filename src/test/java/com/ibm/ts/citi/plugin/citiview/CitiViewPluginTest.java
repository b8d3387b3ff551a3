package com.ibm.ts.citi.plugin.citiview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The program's start, as a user makes it: ./start.sh on the build output, with a fresh home.
 */
public class CitiViewPluginTest {

    private static final File ROOT = new File(System.getProperty("citi.bundle.dir"), "../../../..");

    /** Starts the program, with the Java options given, until the log holds the line, then ends it; returns the log. */
    private static String startUntil(File home, String line, String javaOptions) throws Exception {
        ProcessBuilder pb = new ProcessBuilder("bash", new File(ROOT, "start.sh").getCanonicalPath());
        pb.environment().put("HOME", home.getAbsolutePath());
        pb.environment().put("JAVA_TOOL_OPTIONS", javaOptions);
        pb.redirectErrorStream(true).redirectOutput(new File(home, "console.txt"));
        // A port that listens keeps start.sh from starting an engine stand-in for this run.
        ServerSocket engine = new ServerSocket(0);
        pb.environment().put("ENGINE_PORT", String.valueOf(engine.getLocalPort()));
        Process p = pb.start();
        File log = new File(home, ".citi/log/citi.log");
        try {
            for (int i = 0; i < 600; i++) {
                if (log.exists() && new String(Files.readAllBytes(log.toPath())).contains(line)) {
                    return new String(Files.readAllBytes(log.toPath()));
                }
                Thread.sleep(100);
            }
            throw new AssertionError("No '" + line + "' in the log: "
                    + new String(Files.readAllBytes(new File(home, "console.txt").toPath())));
        }
        finally {
            engine.close();
            p.destroy();
            p.waitFor(20, TimeUnit.SECONDS);
        }
    }

    @Test
    public void firstStartWritesTheDefaultsAndSecondStartKeepsThem() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        String log = startUntil(home, "Plugin Info", "");
        File citi = new File(home, ".citi");
        for (String dir : new String[] { "input", "output", "log", "reports" }) {
            assertTrue(dir, new File(citi, dir).isDirectory());
        }
        assertTrue(log.contains("Program Startup"));
        assertTrue(log.contains("Version  com.ibm.ts.citi.view <1.0.0>"));
        File settings = new File(citi, "SETTINGS.xml");
        String first = new String(Files.readAllBytes(settings.toPath()));
        assertTrue(first.contains("<value key=\"SOCKET_CURRENT\">true</value>"));
        assertTrue(first.contains("<value key=\"AUTO_UPDATE\">On</value>"));

        // The second start keeps what the file holds and runs the other startup sequence.
        Files.write(settings.toPath(), first.replace(">SEVERE<", ">FINE<").getBytes());
        log = startUntil(home, "seq_ITDT-Startup step", "");
        assertEquals(first.replace(">SEVERE<", ">FINE<"), new String(Files.readAllBytes(settings.toPath())));
        assertTrue(!log.contains("seq_ITDT-FirstStartup"));

        // A CONFIG_DIRECTORY custom setting does not move the configs out of the bundle.
        new File(citi, "log/citi.log").delete();
        startUntil(home, "seq_ITDT-Startup step", "-DCONFIG_DIRECTORY=" + Files.createTempDirectory("configs"));
    }
}
