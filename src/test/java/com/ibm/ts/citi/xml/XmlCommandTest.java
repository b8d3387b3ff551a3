/*
 * Tests XmlCommand's WRITE and READ of a bean to and from an XML file, and ModelCommand's GETBEAN,
 * which reads a config file once and then serves copies from its cache. The file's location comes
 * from the system properties citi.dir or citi.config.dir, or from ABS_PATH in the bean. These
 * properties stay set for the rest of the JVM, and the ModelCommand singleton keeps its cache
 * across tests.
 */
package com.ibm.ts.citi.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.ts.citi.model.DataBean;
import com.ibm.ts.citi.model.ModelCommand;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/**
 * Beans written to and read from their files, and the model reading them on first use.
 */
public class XmlCommandTest {

    /**
     * Builds the config bean whose ACTION value picks what XmlCommand or ModelCommand does with
     * the content bean.
     */
    private static DataBean action(String action) {
        DataBean config = new DataBean();
        config.addValue("ACTION", action);
        return config;
    }

    @Test
    public void roundTripKeepsRowsAndTheFileFollowsTheId() throws Exception {
        File dir = Files.createTempDirectory("citi").toFile();
        System.setProperty("citi.dir", dir.getPath());
        DataBean bean = new DataBean();
        // The #HOME#_ prefix puts the file in citi.dir, named after the rest of the id:
        // #HOME#_TRIP becomes TRIP.xml, as the check below shows.
        bean.addValue("DATABEAN_ID", "#HOME#_TRIP");
        bean.addValue("SOCKET_HOST", "127.0.0.1");
        // A second, empty value checks that repeated rows and empty strings survive the file.
        // Markup characters in a key with a space check escaping.
        bean.addValue("SOCKET_HOST", "");
        bean.addValue("PACKAGE NAME", "a <b> & c");
        new XmlCommand().execute(action("WRITE"), bean);
        assertTrue(new File(dir, "TRIP.xml").canRead());

        DataBean read = new DataBean();
        read.addValue("DATABEAN_ID", "#HOME#_TRIP");
        // Values already in the bean are replaced by the file's rows, not added to, while keys the
        // file lacks, such as OTHER, are kept.
        read.addValue("SOCKET_HOST", "old");
        read.addValue("OTHER", "kept");
        new XmlCommand().execute(action("READ"), read);
        assertEquals(Arrays.asList("127.0.0.1", ""), read.getAllValues("SOCKET_HOST"));
        assertEquals("a <b> & c", read.getStringValue("PACKAGE NAME", 0));
        assertEquals(Arrays.asList("#HOME#_TRIP"), read.getAllValues("DATABEAN_ID"));
        assertEquals("kept", read.getStringValue("OTHER", 0));

        // ABS_PATH names the folder and DATABEAN_ID the file itself.
        read.setValues("DATABEAN_ID", "Other.xml");
        read.setValues("ABS_PATH", dir.getPath() + "/sub");
        new XmlCommand().execute(action("WRITE"), read);
        assertTrue(new File(dir, "sub/Other.xml").canRead());
        // ABS_PATH only steers the write and is not stored in the file. The sub folder did not
        // exist before, so the write created it.
        assertTrue(!new String(Files.readAllBytes(new File(dir, "sub/Other.xml").toPath())).contains("ABS_PATH"));
    }

    @Test
    public void aMissingFileLeavesTheBeanAsItWas() {
        System.setProperty("citi.config.dir", "/nonexistent");
        DataBean bean = new DataBean();
        bean.addValue("DATABEAN_ID", "view_Missing");
        new XmlCommand().execute(action("READ"), bean);
        // The bean still holds only its DATABEAN_ID; a missing file adds and removes nothing.
        assertEquals(1, bean.size());
        assertEquals("/nonexistent" + File.separator + "view_Missing.xml", XmlCommand.getCitiConfigFilename("view_Missing"));
    }

    @Test
    public void getBeanReadsAConfigOnFirstUseOnly() throws Exception {
        File dir = Files.createTempDirectory("configs").toFile();
        System.setProperty("citi.config.dir", dir.getPath());
        File file = new File(dir, "app_TEST.xml");
        Files.write(file.toPath(), "<databean><value key=\"KEY0\">_ID</value><value key=\"KEY0\">SID</value></databean>".getBytes());
        DataBean content = new DataBean();
        content.addValue("DATABEAN_ID", "app_TEST");
        ModelCommand.getInstance().execute(action("GETBEAN"), content);
        assertEquals(Arrays.asList("_ID", "SID"), content.getAllValues("KEY0"));

        // With the file deleted, the values can only come from the model's cache. Clearing a copy
        // leaves the cached bean with both KEY0 rows.
        file.delete();
        DataBean copy = ModelCommand.getInstance().getDataBeanByCopy("app_TEST");
        copy.clear("KEY0");
        assertEquals(2, ModelCommand.getInstance().getDataBeanByCopy("app_TEST").getAllValues("KEY0").size());
        // An id with no file still gives a bean, of size 1.
        assertEquals(1, ModelCommand.getInstance().getDataBeanByCopy("app_NONE").size());
    }
}
