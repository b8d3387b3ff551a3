/*
 * Checks how HamletView shows an opened file: the part label built from the file name and the dump
 * serial, the tabs it adds, a text file taking the place of a dump, and the corrupted icon after a
 * parsing warning. Each test builds a new fixture, with a temporary directory and a shell, and a
 * new view on that shell; tearDown disposes the shell and drops the BlobCommand of every file
 * written.
 */
package com.ibm.ts.citi.plugin.hamlet.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.ts.citi.plugin.hamlet.visual.DumpFixture;
import com.ibm.ts.citi.plugin.hamlet.visual.UiHandler;

import java.io.File;
import java.util.Date;

import org.eclipse.e4.ui.model.application.ui.basic.MBasicFactory;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.StyledText;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HamletViewTest {

	DumpFixture fx;
	HamletView view;

	@Before
	public void setUp() throws Exception {
		fx = new DumpFixture();
		view = new HamletView();
		view.currentPart = MBasicFactory.INSTANCE.createPart();
		// The part gets its own icon up front, so the tests can check that it comes back after the
		// corrupted icon.
		view.currentPart.setIconURI("platform:/plugin/com.ibm.ts.citi.hamlet/icons/lto.png");
		view.createComposite(fx.shell);
	}

	@After
	public void tearDown() {
		fx.dispose();
	}

	/**
	 * Joins the tab texts with a ';' after each, so three tabs read "A;B;C;" and a folder with no
	 * tabs reads "".
	 */
	private String tabs() {
		StringBuffer sb = new StringBuffer();
		for (CTabItem item : UiHandler.getInstance().tabfolder.getItems()) {
			sb.append(item.getText()).append(';');
		}
		return sb.toString();
	}

	@Test
	public void openDumpShowsItsTabsBehindTheLicenceCheck() throws Exception {
		view.openFile(fx.write("drive.dmp", DumpFixture.DUMP));
		// The label is the file name with the serial digits in brackets, "YX1013000123" appearing
		// without its YX prefix.
		assertEquals("drive.dmp (1013000123)", view.currentPart.getLabel());
		// blob_READ's licence unlocks none of the map, head, directory or system test tabs
		assertEquals("Event List;Report;SCSI Trace;", tabs());
		assertTrue(view.currentPart.getIconURI().endsWith("lto.png"));
		// the next dump's header has no serial: nothing of the first one's stays in the title
		view.openFile(fx.write("other.dmp", "@DUMP\n@EVENT DUMP Header\nModel : ULT3580-TD7\n"));
		assertEquals("other.dmp", view.currentPart.getLabel());
	}

	@Test
	public void openTextFileReplacesTheDump() throws Exception {
		view.openFile(fx.write("drive.dmp", DumpFixture.DUMP));
		String text = fx.write("notes.txt", "line one\nline two\n");
		view.openFile(text);
		assertEquals("notes.txt", view.currentPart.getLabel());
		// The text file gets a single tab titled with its last-modified time as Date.toString
		// gives it, and only one CTabFolder is left, so the dump's folder was replaced and not
		// kept beside it.
		assertEquals(new Date(new File(text).lastModified()).toString() + ";", tabs());
		assertEquals(1, DumpFixture.find(view.content, CTabFolder.class).size());
		assertEquals("line one\nline two\n", DumpFixture.find(view.content, StyledText.class).get(0).getText());
	}

	@Test
	public void parsingWarningGivesTheCorruptedIcon() throws Exception {
		// The "stray line" before the first @EVENT is what makes this file raise a parsing
		// warning.
		view.openFile(fx.write("broken.dmp", "@DUMP\nstray line\n@EVENT VPD\nLoad ID : 1\n"));
		assertTrue(view.currentPart.getIconURI().endsWith("icons/file_corrupted.gif"));
		// the next file starts with the part's own icon again
		view.openFile(fx.write("drive.dmp", DumpFixture.DUMP));
		assertTrue(view.currentPart.getIconURI().endsWith("lto.png"));
	}
}
