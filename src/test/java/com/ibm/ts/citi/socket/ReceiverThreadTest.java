/*
 * Tests how ReceiverThread routes each received bean to a sequence chosen by the app_GLOBAL rows.
 * Server hands out queued beans one by one, then reports the end so that run returns. setUp
 * registers two sequences: each sets ABS_PATH to out and MARK to A or B, then writes its bean as
 * XML. A file in out therefore shows which sequence ran on which routed bean, and ran reads it
 * back. rows replaces app_GLOBAL, so tearDown puts back the copy saved in setUp.
 */
package com.ibm.ts.citi.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ibm.ts.citi.model.DataBean;
import com.ibm.ts.citi.model.ModelCommand;
import com.ibm.ts.citi.xml.XmlCommand;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** ReceiverThread's matching of received beans against the app_GLOBAL rows. */
public class ReceiverThreadTest {

    private File out;
    private DataBean global;

    /** Hands out the given beans, then reports the end. */
    private static class Server extends DataBeanServer {
        /**
         * Consumed front to back, one bean per receiveDataBean call.
         */
        final LinkedList<DataBean> beans = new LinkedList<DataBean>();

        public void stop() {
        }

        public boolean isConnected() {
            return true;
        }

        public int sendDataBean(DataBean content) {
            return 2;
        }

        /**
         * Returns 4 once the queue is empty; the tests rely on run ending at that point. Otherwise
         * it merges the next bean into content and returns 1.
         */
        public int receiveDataBean(DataBean content) {
            if (beans.isEmpty()) {
                return 4;
            }
            content.merge(beans.removeFirst());
            return 1;
        }
    }

    @Before
    public void setUp() throws Exception {
        out = Files.createTempDirectory("routed").toFile();
        System.setProperty("citi.config.dir", System.getProperty("citi.bundle.dir") + "/configs");
        // A copy is kept, so rows replacing the bean cannot alter what tearDown restores.
        global = ModelCommand.getInstance().getDataBeanByCopy("app_GLOBAL");
        // Each test sequence writes the bean it runs on into out, named by its model id.
        for (String mark : new String[] { "A", "B" }) {
            DataBean seq = new DataBean();
            seq.addValue("DATABEAN_ID", "seq_TEST-" + mark);
            seq.addValue("COMMAND", "SET");
            seq.addValue("CONFIG", "ABS_PATH;" + out + ";MARK;" + mark);
            seq.addValue("COMMAND", "XML");
            seq.addValue("CONFIG", "ACTION;WRITE");
            ModelCommand.getInstance().addDataBean(seq);
        }
    }

    @After
    public void tearDown() {
        ModelCommand.getInstance().addDataBean(global);
    }

    /**
     * Each array fills KEY0, COMP0, KEY1, COMP1 and SEQ_CONFIG in that order, one value per key,
     * so row i sits at index i of every key. Empty KEY1 and COMP1 values make a one-key row.
     */
    private static void rows(String[]... rows) {
        DataBean bean = new DataBean();
        bean.addValue("DATABEAN_ID", "app_GLOBAL");
        for (String[] row : rows) {
            String[] keys = { "KEY0", "COMP0", "KEY1", "COMP1", "SEQ_CONFIG" };
            for (int i = 0; i < row.length; i++) {
                bean.addValue(keys[i], row[i]);
            }
        }
        ModelCommand.getInstance().addDataBean(bean);
    }

    private static DataBean bean(Object... pairs) {
        DataBean bean = new DataBean();
        // The arguments alternate key and value; an odd count throws when the last key has no
        // value.
        for (int i = 0; i < pairs.length; i += 2) {
            bean.addValue((String) pairs[i], pairs[i + 1]);
        }
        return bean;
    }

    private void receive(DataBean... beans) {
        Server server = new Server();
        for (DataBean b : beans) {
            server.beans.add(b);
        }
        new ReceiverThread(server).run();
    }

    /** The MARK of the sequence that ran on content_remote-suffix, or null when none did. */
    private String ran(String suffix) {
        // The routed bean is named content_remote- followed by the matched values, for example
        // "SEQ_X", or "7_the.view" for a two-key row.
        DataBean read = bean("DATABEAN_ID", "content_remote-" + suffix, "ABS_PATH", out.getPath());
        // No file means no sequence ran on that bean.
        if (!XmlCommand.getFile(read).exists()) {
            return null;
        }
        DataBean config = bean("ACTION", "READ");
        new XmlCommand().execute(config, read);
        return read.getStringValue("MARK", 0);
    }

    @Test
    public void oneKeyRowsMatchIgnoringCaseAndTheLastMatchWins() {
        rows(new String[] { "_CONFIG_NAME", "seq_x", "", "", "seq_TEST-A" },
                new String[] { "SID", "the.view", "", "", "seq_TEST-B" });
        // The first bean matches row A despite its case. The second matches both rows, and B, the
        // later row, wins under the SID value. The third matches nothing.
        receive(bean("_CONFIG_NAME", "SEQ_X"), bean("_CONFIG_NAME", "seq_x", "SID", "the.view"),
                bean("_CONFIG_NAME", "other"));
        assertEquals("A", ran("SEQ_X"));
        assertEquals("B", ran("the.view"));
        assertEquals(null, ran("other"));
    }

    @Test
    public void twoKeyRowsNeedBothKeysAndEndTheSearch() {
        rows(new String[] { "_ID", "7", "SID", "the.view", "seq_TEST-A" },
                new String[] { "_ID", "7", "", "", "seq_TEST-B" });
        // The Integer 7 matches the row value "7". The two-key row matches first and ends the
        // search, so the one-key row B is not used for this bean.
        receive(bean("_ID", Integer.valueOf(7), "SID", "the.view"));
        assertEquals("A", ran("7_the.view"));
        assertEquals(null, ran("7"));
        // With another SID only the one-key row matches, so B runs on content_remote-7.
        receive(bean("_ID", Integer.valueOf(7), "SID", "other.view"));
        assertEquals("B", ran("7"));
    }

    @Test
    public void rowsOfUnequalLengthRouteNothing() {
        rows(new String[] { "_CONFIG_NAME", "seq_x", "", "", "seq_TEST-A" },
                new String[] { "_CONFIG_NAME", "seq_y", "", "" , "seq_TEST-B" });
        DataBean global = ModelCommand.getInstance().getDataBean("app_GLOBAL");
        // Dropping one KEY1 value makes the row keys unequal in length; after that, even a bean
        // matching a row must not be routed.
        global.getAllValues("KEY1").remove(1);
        receive(bean("_CONFIG_NAME", "seq_x"));
        assertFalse(new File(out, "content_remote-seq_x").exists());
    }
}
