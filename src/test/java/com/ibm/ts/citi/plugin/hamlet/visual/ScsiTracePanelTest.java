/*
 * Tests ScsiTracePanel, which merges the SCSI trace events of a dump into one log ordered by time
 * stamp. The log is shown in a StyledText, and each stream has a check box. setUp writes the
 * standard dump; the second test writes its own small dump in the same @DUMP / @EVENT text form.
 * The time stamp forms, the fractions and the field styling must all survive the merge.
 */
package com.ibm.ts.citi.plugin.hamlet.visual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.ts.citi.plugin.hamlet.blobIO.BlobCommand;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ScsiTracePanelTest {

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

	@Test
	public void streamsMergeByTimeInAllThreeFormsAndCheckBoxesRebuild() {
		ScsiTracePanel panel = new ScsiTracePanel(fx.shell, SWT.NONE);
		panel.showInitialData(BlobCommand.getInstance(file), DumpFixture.dumpBean(file));
		StyledText text = DumpFixture.find(panel, StyledText.class).get(0);
		String log = text.getText();
		// 10 s and 30 s (d h:m:s form), 20.100 s (days form), then the same date second with the
		// fraction 123 glued to the seconds before the one with the fraction 500
		String[] order = { "CDB: 0A\nOpcode: READ", "Sense: 70", "CDB: 08", "Msg B", "Msg A" };
		// Each marker must be present and must come after the one before it; a missing marker
		// gives -1 and fails the check.
		for (int i = 1; i < order.length; i++) {
			assertTrue(order[i], log.indexOf(order[i - 1]) >= 0 && log.indexOf(order[i - 1]) < log.indexOf(order[i]));
		}
		// The log starts with the first stream's name and column header, then its earliest entry.
		assertTrue(log.startsWith("SCSI CDB Nexus\n# Time Stamp\n1 0d 00h:00m:10s 5 CDB: 0A"));
		// the field formatting moved with its entry
		int opcode = log.indexOf("Opcode");
		// A style range starts exactly at Opcode, so the range was moved along with its entry when
		// the log was sorted.
		assertEquals(opcode, text.getStyleRangeAtOffset(opcode).start);

		for (Button b : DumpFixture.find(panel, Button.class)) {
			if (b.getText().equals("SCSI CDB Nexus")) {
				// setSelection sends no event, so the listener is notified by hand to rebuild the
				// log without the CDB stream.
				b.setSelection(false);
				b.notifyListeners(SWT.Selection, null);
			}
		}
		assertFalse(text.getText().contains("CDB:"));
		assertTrue(text.getText().contains("Msg A"));
	}

	@Test
	public void entriesWithAZeroOrMissingFractionStayInTheLog() throws Exception {
		// Entries at 10 s with fraction 0, at 30 s with no fraction, and a message at 20 s with
		// fraction 5.
		String dump = fx.write("zero.dmp", "@DUMP\n@EVENT SCSI CDB Nexus\n# Time Stamp\n1 0d 00h:00m:10s 0 CDB: 0A\n"
				+ "2 0d 00h:00m:30s CDB: 08\n@EVENT SCSI Message\n# Time Stamp\n1 0d 00h:00m:20s 5 Msg A\n");
		ScsiTracePanel panel = new ScsiTracePanel(fx.shell, SWT.NONE);
		panel.showInitialData(BlobCommand.getInstance(dump), DumpFixture.dumpBean(dump));
		String log = DumpFixture.find(panel, StyledText.class).get(0).getText();
		int first = log.indexOf("CDB: 0A");
		// All three must stay in the log, ordered by their seconds: 10 s, then 20 s, then 30 s.
		assertTrue(log, first >= 0 && first < log.indexOf("Msg A") && log.indexOf("Msg A") < log.indexOf("CDB: 08"));
	}
}
