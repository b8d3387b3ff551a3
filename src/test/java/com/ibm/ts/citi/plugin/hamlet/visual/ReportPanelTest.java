/*
 * Tests ReportPanel, which shows a check box for each dump event and, in a StyledText, a report of
 * the checked events. panel() builds the fixture with the given preselection names, writes the
 * dump and feeds it to a new panel. There is no @Before, so fx is only set by panel(); a test that
 * never calls it leaves fx null when tearDown runs.
 */
package com.ibm.ts.citi.plugin.hamlet.visual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.ts.citi.plugin.hamlet.blobIO.BlobCommand;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.junit.After;
import org.junit.Test;

public class ReportPanelTest {

	DumpFixture fx;
	String file;

	@After
	public void tearDown() {
		fx.dispose();
	}

	/**
	 * The names go to the fixture as the preselection; the first test passes them in lower case
	 * and with spaces around them.
	 */
	private ReportPanel panel(String... selected) throws Exception {
		fx = new DumpFixture(selected);
		file = fx.write("drive.dmp", DumpFixture.DUMP);
		ReportPanel panel = new ReportPanel(fx.shell, SWT.NONE);
		panel.showInitialData(BlobCommand.getInstance(file), DumpFixture.dumpBean(file));
		return panel;
	}

	/**
	 * Gives the first button whose text matches exactly, or null when none does.
	 */
	private static Button button(ReportPanel panel, String text) {
		for (Button b : DumpFixture.find(panel, Button.class)) {
			if (b.getText().equals(text)) {
				return b;
			}
		}
		return null;
	}

	@Test
	public void preselectionChecksOnlyItsEventsAndFormattingFollowsTheReport() throws Exception {
		ReportPanel panel = panel("error log", " VPD ");
		// "error log" and " VPD " still check the events named "Error Log" and "VPD".
		assertTrue(button(panel, "Error Log").getSelection());
		assertTrue(button(panel, "VPD").getSelection());
		assertFalse(button(panel, "DUMP Header").getSelection());
		StyledText text = DumpFixture.find(panel, StyledText.class).get(0);
		String report = text.getText();
		// VPD comes before Error Log in the report, even though the preselection names Error Log
		// first.
		assertTrue(report.indexOf("  VPD  ") < report.indexOf("  Error Log  "));
		// The Model line belongs to an event that stayed unchecked, so it must not be in the
		// report.
		assertFalse(report.contains("Model"));
		// each event's field offsets are shifted to where its data starts in the report
		int error = report.indexOf("ERROR");
		int loadId = report.indexOf("Load ID");
		boolean errorFound = false;
		boolean loadIdFound = false;
		// A match needs both the exact start and the exact length of the word.
		for (StyleRange r : text.getStyleRanges()) {
			errorFound |= r.start == error && r.length == 5;
			loadIdFound |= r.start == loadId && r.length == 7;
		}
		assertTrue(errorFound && loadIdFound);
	}

	@Test
	public void toggleAndClearSelection() throws Exception {
		ReportPanel panel = panel();
		StyledText text = DumpFixture.find(panel, StyledText.class).get(0);
		// without PRESELECTION.xml every event starts checked
		assertTrue(text.getText().contains("Model : ULT3580-TD6"));
		button(panel, "Error Log").setSelection(false);
		// setSelection sends no event, so the button's listener is called directly. Toggling
		// inverts every box, which leaves Error Log as the only checked event.
		button(panel, "Toggle Selection").notifyListeners(SWT.Selection, null);
		assertTrue(button(panel, "Error Log").getSelection());
		// Splitting on the marker and subtracting one counts its occurrences: one event is left in
		// the report.
		assertEquals(1, text.getText().split("===>").length - 1);
		button(panel, "Clear Selection").notifyListeners(SWT.Selection, null);
		// Clearing unchecks everything, and the report becomes empty.
		assertEquals("", text.getText());
	}
}
