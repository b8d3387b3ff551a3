/*
 * Runs BlobCommand's readEvent, readEventList and detachNestedDumps actions against the fixture
 * dump. Each action is chosen by _ACTION in a config bean, and its results are written into the
 * content bean. BlobCommand.getInstance is called with a file path, and the fixture's dispose
 * removes those instances after each test.
 */
package com.ibm.ts.citi.plugin.hamlet.blobIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.ts.citi.model.DataBean;
import com.ibm.ts.citi.plugin.hamlet.visual.DumpFixture;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class BlobCommandTest {

	DumpFixture fx;
	String file;

	@Before
	public void setUp() throws Exception {
		fx = new DumpFixture();
		file = fx.write("drive.dmp", DumpFixture.DUMP);
	}

	@After
	public void tearDown() {
		fx.dispose();
	}

	/**
	 * _EVENT_ORDER starts with a stale value, so the tests can see readEvent remove it when no
	 * event matches.
	 */
	private DataBean read(String number, String name) {
		DataBean content = new DataBean();
		DataBean config = new DataBean();
		content.addValue("_EVENT_NUMBER", number);
		content.addValue("_EVENT_NAME", name);
		content.addValue("_EVENT_ORDER", "left from before");
		config.addValue("_ACTION", "readEvent");
		BlobCommand.getInstance(file).execute(config, content);
		return content;
	}

	@Test
	public void readEventByNumberByNameAndAbsent() {
		// the number wins over the name
		DataBean byNumber = read("1", "DUMP Header");
		assertTrue(byNumber.getStringValue("_EVENT_ORDER", 0).startsWith("Load ID : A1B2\n"));
		// Number -1 makes readEvent look the event up by its name.
		DataBean byName = read("-1", "Error Log");
		assertEquals("Entry 1: Write ERROR at LPOS 1200\nEntry 2: Read retry recovered\n",
				byName.getStringValue("_EVENT_ORDER", 0));
		// Error Log also gets a EVENT_FORMATTING list next to its text.
		assertTrue(byName.getValue("EVENT_FORMATTING", 0) instanceof LinkedList);

		DataBean absent = read("-1", "No Such Event");
		assertFalse(absent.containsKey("_EVENT_ORDER"));
		assertFalse(absent.containsKey("EVENT_FORMATTING"));
		// A number past the last event acts like a name that is absent.
		assertFalse(read("99", "").containsKey("_EVENT_ORDER"));
	}

	@Test
	public void eventListOnlyForDumps() throws Exception {
		DataBean bean = DumpFixture.dumpBean(file);
		assertEquals("DUMP Header", bean.getStringValue("_EVENT_LIST", 0));
		// The last list entry, "ITDT Parsing Summary", is not an @EVENT in the dump, so the list
		// holds one entry more than the file's events.
		assertEquals("ITDT Parsing Summary", bean.getStringValue("_EVENT_LIST", bean.size("_EVENT_LIST") - 1));
		String text = fx.write("notes.txt", "plain text\n");
		assertFalse(DumpFixture.dumpBean(text).containsKey("_EVENT_LIST"));
		// For a path that does not exist, getInstance returns null rather than an instance.
		assertNull(BlobCommand.getInstance(new File(fx.dir, "missing.dmp").getPath()));
	}

	@Test
	public void detachNestedDumpsWritesThemNextToTheDump() throws Exception {
		DataBean config = new DataBean();
		DataBean content = new DataBean();
		config.addValue("_ACTION", "detachNestedDumps");
		BlobCommand.getInstance(file).execute(config, content);
		assertEquals(1, content.size("DETACHED_FILES"));
		File nested = new File(fx.dir, content.getStringValue("DETACHED_FILES", 0));
		// The nested dump's "@@" lines are written out with one '@' removed, and its file name
		// comes back relative to the dump's directory.
		assertEquals("@DUMP\n@EVENT DUMP Header\nSerial No : YX1013000124\n", new String(Files.readAllBytes(nested.toPath())));

		String plain = fx.write("plain.dmp", "@DUMP\n@EVENT VPD\nLoad ID : 1\n");
		// The bean is cleared so that DETACHED_FILES from the first run cannot make the second
		// assertion pass or fail.
		content.clear();
		BlobCommand.getInstance(plain).execute(config, content);
		assertFalse(content.containsKey("DETACHED_FILES"));
	}
}
