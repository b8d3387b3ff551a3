/*
 * Tests SequenceHandler. run applies each COMMAND/CONFIG row of a sequence file, in order, to a
 * bean of a given name. toBean turns a semicolon-separated key/value string into a bean. The first
 * test points citi.config.dir at a temporary directory holding the value bean and the sequence as
 * XML files. row builds one COMMAND/CONFIG pair.
 */
package com.ibm.ts.citi.sequence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ibm.ts.citi.model.DataBean;
import com.ibm.ts.citi.model.ModelCommand;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class SequenceHandlerTest {

    private static String row(String command, String config) {
        return "<value key=\"COMMAND\">" + command + "</value><value key=\"CONFIG\">" + config + "</value>";
    }

    @Test
    public void stepsRunInOrderOnTheNamedBeanWithItsParameters() throws Exception {
        File dir = Files.createTempDirectory("configs").toFile();
        // The property is set for the whole JVM and stays set after this test.
        System.setProperty("citi.config.dir", dir.getPath());
        // The two SOCKET_HOST values pair by index with the two SOCKET_CURRENT values.
        Files.write(new File(dir, "set_HOSTS.xml").toPath(), ("<databean>"
                + "<value key=\"SOCKET_HOST\">127.0.0.1</value><value key=\"SOCKET_HOST\">localhost</value>"
                + "<value key=\"SOCKET_CURRENT\">false</value><value key=\"SOCKET_CURRENT\">true</value>"
                + "</databean>").getBytes());
        // The steps: copy set_HOSTS into the bean, keep the index whose SOCKET_CURRENT is TRUE for
        // the listed keys, set STATUS and SID, then an unknown command, then a SET that must not
        // run.
        Files.write(new File(dir, "seq_TEST.xml").toPath(), ("<databean>"
                + row("MODEL", "ACTION;GETBEAN;SOURCE;set_HOSTS")
                + row("SELECT", "KEY;SOCKET_CURRENT;VALUE;TRUE;KEYS;SOCKET_HOST, SOCKET_CURRENT")
                + row("SET", "STATUS;done;SID;other")
                + row("NOSUCH", "")
                + row("SET", "STATUS;never")
                + "</databean>").getBytes());

        // The parameters MODE 1 and SID the.View go into the bean, and the later SET step
        // overwrites SID.
        new SequenceHandler("seq_TEST", "seqBean", "SID;the.View;MODE;1").run();
        DataBean bean = ModelCommand.getInstance().getDataBean("seqBean");
        // Only index 1 is left; "true" matched "TRUE", so the comparison ignores case.
        assertEquals(Arrays.asList("localhost"), bean.getAllValues("SOCKET_HOST"));
        assertEquals(Arrays.asList("true"), bean.getAllValues("SOCKET_CURRENT"));
        assertEquals("1", bean.getStringValue("MODE", 0));
        assertEquals("other", bean.getStringValue("SID", 0));
        // The unknown command ended the sequence before the last step.
        assertEquals("done", bean.getStringValue("STATUS", 0));
        assertEquals("seqBean", bean.getStringValue("DATABEAN_ID", 0));
    }

    @Test
    public void pairsBecomeOneValuePerKey() {
        // The key " B " is read as B; the repeated key A keeps only its last value, 2; the
        // trailing key odd, which has no value, is dropped.
        DataBean bean = SequenceHandler.toBean("A;1; B ;x y;A;2;odd");
        assertEquals(Arrays.asList("2"), bean.getAllValues("A"));
        assertEquals("x y", bean.getStringValue("B", 0));
        assertNull(bean.getValue("odd", 0));
        // An empty string gives an empty bean.
        assertEquals(0, SequenceHandler.toBean("").size());
    }
}
