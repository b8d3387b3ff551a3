/*
 * Checks EventListPanel on the fixture dump. It shows the first event on start, shows the event
 * picked in the list with ERROR in bold red, highlights every search hit in yellow, zooms the font
 * with Ctrl keys, and applies no styles when HIGHLIGHTING is off. The panel's widgets are reached
 * through DumpFixture.find, taking the first of each type.
 */
package com.ibm.ts.citi.plugin.hamlet.visual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.ts.citi.plugin.hamlet.blobIO.BlobCommand;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class EventListPanelTest {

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
	 * The pairs go on into the dump bean, so ("HIGHLIGHTING", "off") reaches the panel as a
	 * setting.
	 */
	private EventListPanel panel(String... pairs) {
		EventListPanel panel = new EventListPanel(fx.shell, SWT.NONE);
		panel.showInitialData(BlobCommand.getInstance(file), DumpFixture.dumpBean(file, pairs));
		return panel;
	}

	/**
	 * Returns only a range that starts exactly at the offset, and null otherwise; a range that
	 * covers the offset but starts earlier is not found.
	 */
	private static StyleRange rangeAt(StyledText text, int offset) {
		for (StyleRange r : text.getStyleRanges()) {
			if (r.start == offset) {
				return r;
			}
		}
		return null;
	}

	@Test
	public void selectedEventIsShownFormattedAndSearchHighlightsEveryHit() {
		EventListPanel panel = panel();
		// The dump ends with a "Nested DUMP 1" event.
		assertTrue(panel.hasNestedDump);
		List list = DumpFixture.find(panel, List.class).get(0);
		StyledText text = DumpFixture.find(panel, StyledText.class).get(0);
		assertTrue(text.getText().startsWith("Model : ULT3580-TD6"));
		list.setSelection(list.indexOf("Error Log"));
		// In SWT, setSelection sends no Selection event, so the listener has to be notified by
		// hand.
		list.notifyListeners(SWT.Selection, null);
		assertTrue(text.getText().startsWith("Entry 1: Write ERROR"));
		StyleRange error = rangeAt(text, text.getText().indexOf("ERROR"));
		assertEquals(SWT.BOLD, error.fontStyle);
		assertEquals(fx.shell.getDisplay().getSystemColor(SWT.COLOR_RED), error.foreground);

		// The search text "entry" has to match both "Entry 1" at offset 0 and "Entry 2", so the
		// hits do not depend on case.
		DumpFixture.find(panel, Text.class).get(0).setText("entry");
		DumpFixture.find(panel, Button.class).get(0).notifyListeners(SWT.Selection, null);
		{
			int second = text.getText().indexOf("Entry 2");
			assertEquals(fx.shell.getDisplay().getSystemColor(SWT.COLOR_YELLOW), rangeAt(text, 0).background);
			assertEquals(fx.shell.getDisplay().getSystemColor(SWT.COLOR_YELLOW), rangeAt(text, second).background);
		}
	}

	/**
	 * Sends a KeyDown carrying only the key code, then returns the font height that results.
	 */
	private static int key(StyledText text, int keyCode) {
		Event key = new Event();
		key.keyCode = keyCode;
		text.notifyListeners(SWT.KeyDown, key);
		return text.getFont().getFontData()[0].getHeight();
	}

	@Test
	public void ctrlWithPlusOrEqualsZoomsInWithMinusOutAndOtherKeysNot() {
		StyledText text = DumpFixture.find(panel(), StyledText.class).get(0);
		// Ctrl is pressed first, and the keys after it are read as Ctrl combinations. The starting
		// height is 8, and each zoom key moves it one point: '=' gives 9, '+' gives 10 and '-'
		// goes back to 9.
		key(text, SWT.CTRL);
		for (char c : "okm/;".toCharArray()) {
			assertEquals(String.valueOf(c), 8, key(text, c));
		}
		assertEquals(9, key(text, '='));
		assertEquals(10, key(text, '+'));
		assertEquals(9, key(text, '-'));
	}

	@Test
	public void highlightingOffAppliesNoFormatting() {
		EventListPanel panel = panel("HIGHLIGHTING", "off");
		StyledText text = DumpFixture.find(panel, StyledText.class).get(0);
		assertTrue(text.getText().startsWith("Model"));
		// With highlighting off, the event text is shown with no style ranges at all.
		assertEquals(0, text.getStyleRanges().length);
	}
}
