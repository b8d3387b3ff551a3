/*
 * Tests the tape map, speed map, usage map, ERP map, MR head resistance, tape directory and system
 * test panels against the dump that DumpFixture writes. Each test gets a fresh fixture, writes the
 * dump, opens a BlobCommand on it and opens the shell; tearDown disposes the fixture. A panel is
 * fed one named event of the blob through showInitialData. It is then checked in one of two ways:
 * by printing its plot offscreen and reading single pixels, or by reading its tables, labels and
 * check boxes.
 */
package com.ibm.ts.citi.plugin.hamlet.visual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.ts.citi.plugin.hamlet.blobIO.BlobCommand;
import com.ibm.ts.citi.plugin.hamlet.tapeMapFormatter.TapeMapFormatter;

import java.util.TreeSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The tabs behind the licence check, built as updateUiBlob builds them. */
public class GatedPanelsTest {

	/**
	 * The background colour: a pixel equal to it counts as not painted.
	 */
	static final RGB WHITE = new RGB(255, 255, 255);
	DumpFixture fx;
	String file;
	BlobCommand blob;

	@Before
	public void setUp() throws Exception {
		fx = new DumpFixture();
		file = fx.write("drive.dmp", DumpFixture.DUMP);
		blob = BlobCommand.getInstance(file);
		// The shell is opened once per test, before any panel is built on it.
		fx.shell.open();
	}

	@After
	public void tearDown() {
		fx.dispose();
	}

	/** The color the control paints at x, y when it is sized w x h. */
	private static RGB pixel(Control c, int w, int h, int x, int y) {
		// The size is set before printing, so the cell positions in the tests (100 px per region,
		// 100 px per wrap at 400 x 200) hold for every call.
		c.setSize(w, h);
		Image image = new Image(c.getDisplay(), w, h);
		GC gc = new GC(image);
		// print draws the control into a GC bound to the image.
		c.print(gc);
		gc.dispose();
		ImageData data = image.getImageData();
		// The ImageData was already taken from the image, so the image can be disposed before the
		// pixel is read.
		image.dispose();
		// getPixel gives a raw pixel value; the palette turns it into an RGB whether the palette
		// is direct or indexed.
		return data.palette.getRGB(data.getPixel(x, y));
	}

	/**
	 * Every map test goes through here, so it checks that both wraps of the dump are selected
	 * right after showInitialData, before anything is drawn.
	 */
	private TapeMapPanel map(TapeMapPanel panel) {
		panel.showInitialData(blob, DumpFixture.event(blob, "Tape Map Raw Data"));
		assertEquals(2, panel.listWraps.getSelectionCount());
		return panel;
	}

	@Test
	public void mapsDrawTheValuesOfTheirBlocks() {
		TapeMapFormatter tmf = DumpFixture.formatter(DumpFixture.event(blob, "Tape Map Raw Data"));
		// 2 wraps x 4 regions over 400 x 200: the cell of wrap w, region r is centred at 100r+50, 100w+50
		TapeMapPanel tape = map(new TapeMapPanel(fx.shell, SWT.NONE, tmf));
		// x 150, y 50 is region 1 of wrap 0, and x 50, y 50 on the next line is region 0 of the
		// same wrap.
		assertEquals(new RGB(255, 0, 0), pixel(tape.plot, 400, 200, 150, 50));
		assertEquals(WHITE, pixel(tape.plot, 400, 200, 50, 50));
		// SpeedMapPanel, TapeUsagePanel and ERPMapPanel are all passed through map, so each is
		// built and fed like a TapeMapPanel.
		TapeMapPanel speed = map(new SpeedMapPanel(fx.shell, SWT.NONE, tmf));
		// x 50, y 150 is region 0 of wrap 1.
		assertEquals(new RGB(255, 100, 50), pixel(speed.plot, 400, 200, 50, 150));
		TapeMapPanel usage = map(new TapeUsagePanel(fx.shell, SWT.NONE, tmf));
		assertEquals(new RGB(255, 0, 0), pixel(usage.plot, 400, 200, 50, 50));
		assertEquals(WHITE, pixel(usage.plot, 400, 200, 350, 50));
		// No refresh is called, yet the next print must already show the cell as white: the usage
		// plot draws only the selected wraps.
		usage.listWraps.deselectAll();
		assertEquals(WHITE, pixel(usage.plot, 400, 200, 50, 50));
	}

	@Test
	public void erpMapHasOneCheckBoxPerFlagAndDrawsTheCheckedOnes() {
		ERPMapPanel erp = (ERPMapPanel) map(new ERPMapPanel(fx.shell, SWT.NONE,
				DumpFixture.formatter(DumpFixture.event(blob, "Tape Map Raw Data"))));
		// The map is looked up by flag value (4 and 1), not by position, so the keys are the flags
		// found in the data.
		assertEquals(2, erp.checkBoxes.size());
		Button retry = erp.checkBoxes.get(4);
		assertEquals("Write retry", retry.getText());
		// The flag without a name is labelled with its value as eight hex digits.
		assertEquals("0x00000001", erp.checkBoxes.get(1).getText());
		assertEquals(new RGB(100, 255, 100), pixel(erp.plot, 400, 200, 50, 150));
		// setSelection alone must be enough to drop that flag's colour from the cell at wrap 1,
		// region 0.
		retry.setSelection(false);
		assertEquals(WHITE, pixel(erp.plot, 400, 200, 50, 150));
	}

	@Test
	public void mrHeadResistanceValuesFiltersAndCursor() {
		MRHeadResitancePanel mr = new MRHeadResitancePanel(fx.shell, SWT.NONE);
		mr.showInitialData(blob, DumpFixture.event(blob, "VPD REPLICA MR Resistance Cal. Block"));
		// The plot is sized before refresh, so the drawing and the mouse mapping use the 600 x 320
		// area.
		mr.plot.setSize(600, 320);
		mr.refresh();
		// Only x is set: the cursor text depends on the slot under the mouse's x position.
		Event move = new Event();
		move.x = 250;
		mr.plot.notifyListeners(SWT.MouseMove, move);
		assertEquals("MR head 2 (backward): VPD 505, Cal. Block 500, Replica 499", mr.cursorPos.getText());
		// After switching to forward heads only, the same x position must give an empty cursor
		// text.
		mr.radioAllHeads.setSelection(false);
		mr.radioFwHeads.setSelection(true);
		mr.plot.notifyListeners(SWT.MouseMove, move);
		assertEquals("", mr.cursorPos.getText());

		mr.radioAbsoluteValues.setSelection(false);
		mr.radioDiffValues.setSelection(true);
		mr.checkShowAverage.setSelection(true);
		mr.refresh();
		// With difference values the plot's lower bound is the data's smallest difference, matched
		// exactly (delta 0).
		assertEquals(mr.data.getMinDiffValue(), mr.plot.minDisplayValue, 0.0);
		// forward heads only: in the second half's slots (x 250 to 350) only its two averages are
		// drawn, both 7.5 (heads 2 and 3) over -1..11, so at y 93
		Image image = new Image(fx.shell.getDisplay(), 600, 320);
		GC gc = new GC(image);
		mr.plot.print(gc);
		gc.dispose();
		ImageData shot = image.getImageData();
		image.dispose();
		// Every row holding a non-white pixel in columns 250 to 350 is collected; the TreeSet
		// sorts and removes duplicates, so "[93]" means exactly one painted row.
		TreeSet<Integer> rows = new TreeSet<Integer>();
		for (int y = 0; y < 320; y++) {
			for (int x = 250; x <= 350; x++) {
				if (!WHITE.equals(shot.palette.getRGB(shot.getPixel(x, y)))) {
					rows.add(y);
				}
			}
		}
		assertEquals("[93]", rows.toString());
	}

	@Test
	public void tapeDirectoryAndSystemTestTables() {
		// The third constructor argument is passed as null here.
		TapeDirectoryPanel dir = new TapeDirectoryPanel(fx.shell, SWT.NONE, null);
		dir.showInitialData(blob, DumpFixture.event(blob, "CM Tape Directory"));
		assertEquals("Records", dir.table.getColumn(1).getText());
		// Column 1 of the second row holds the record count.
		assertEquals("800", dir.table.getItem(1).getText(1));
		SystemTestPanel test = new SystemTestPanel(fx.shell, SWT.NONE);
		test.showInitialData(blob, DumpFixture.event(blob, "SYSTEM TEST"));
		Table table = test.table;
		assertEquals(2, table.getItemCount());
		assertEquals("Head test", table.getItem(1).getText(0));
		// Column 1 of the second row is drawn in the display's system red.
		assertTrue(table.getItem(1).getForeground(1).equals(fx.shell.getDisplay().getSystemColor(SWT.COLOR_RED)));
	}
}
