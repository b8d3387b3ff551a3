/*
 * Tests UiHandler's report view and the AnalysisQueryConfigPanel on a query bean that points at
 * the fixture directory. setUp builds that bean with the file name query.xml, ABS_PATH set to the
 * fixture directory and one QUERY value. Saving the configuration writes that file, and the test
 * reads it back. row reads the second column of the first row whose first column equals the key.
 */
package com.ibm.ts.citi.plugin.hamlet.visual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.ts.citi.model.DataBean;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The report and analysis tabs, which nothing in the program opens yet. */
public class ReportAndAnalysisTest {

	DumpFixture fx;
	/**
	 * Its DATABEAN_ID is also the file name, in ABS_PATH, that saving the configuration rewrites.
	 */
	DataBean query;

	@Before
	public void setUp() throws Exception {
		fx = new DumpFixture();
		query = new DataBean();
		query.addValue("DATABEAN_ID", "query.xml");
		query.addValue("ABS_PATH", fx.dir.getPath());
		query.addValue("QUERY", "Error Log");
	}

	@After
	public void tearDown() {
		fx.dispose();
	}

	/**
	 * Gives null when no row has the key, so a missing row fails the assertEquals instead of
	 * throwing.
	 */
	private static String row(Table table, String key) {
		for (TableItem item : table.getItems()) {
			if (item.getText(0).equals(key)) {
				return item.getText(1);
			}
		}
		return null;
	}

	@Test
	public void controlTabShowsTheConfigurationAndTheUpdates() {
		UiHandler ui = UiHandler.getInstance(fx.shell);
		ui.createReportAndAnalysisView(fx.shell);
		assertEquals("Control", ui.reportTabFolder.getItem(0).getText());
		LogAnalysisPanel lap = (LogAnalysisPanel) ui.reportTabFolder.getItem(0).getControl();
		// The configuration table shows the _LICENSE value.
		assertEquals("CUSTOMER", row(lap.configTable, "_LICENSE"));

		DataBean content = new DataBean();
		content.addValue("HITS", "3");
		content.addValue("HITS", "5");
		// The two HITS values are shown in one cell, joined by ", ".
		ui.updateReportView(new DataBean(), content);
		// The second update, with a null first bean and an empty content bean, must leave the rows
		// of the first update in place.
		ui.updateReportView(null, new DataBean());
		assertEquals("3, 5", row(lap.resultTable, "HITS"));

		ui.createReportConfigPanel(query);
		// Asking twice for the configuration panel still gives one extra tab, and that tab is
		// selected.
		ui.createReportConfigPanel(query);
		assertEquals(2, ui.reportTabFolder.getItemCount());
		assertEquals("Configuration", ui.reportTabFolder.getSelection().getText());
		assertTrue(ui.reportTabFolder.getItem(1).getControl() instanceof AnalysisQueryConfigPanel);
	}

	@Test
	public void configurationAsksToSaveOnlyAfterAChange() throws Exception {
		// A one-element array, so the anonymous subclass can count the questions while the local
		// itself stays final.
		int[] asked = { 0 };
		AnalysisQueryConfigPanel panel = new AnalysisQueryConfigPanel(fx.shell, SWT.NONE, query) {
			// Overrides the package-private question so no dialog opens; it always answers YES.
			int ask(String question) {
				asked[0]++;
				return SWT.YES;
			}
		};
		// Each QUERY value of the bean appears as one KEY=value line.
		assertEquals("QUERY=Error Log\n", panel.text.getText());
		// The text is unchanged, so no question is asked.
		panel.askForSave();
		assertEquals(0, asked[0]);
		panel.text.setText("QUERY=SYSTEM TEST\nQUERY=VPD\n");
		panel.askForSave();
		assertEquals(1, asked[0]);
		String saved = new String(Files.readAllBytes(new File(fx.dir, "query.xml").toPath()));
		// After the YES answer the file holds both new QUERY values and no longer the old one.
		assertTrue(saved, saved.contains(">SYSTEM TEST<") && saved.contains(">VPD<") && !saved.contains("Error Log"));
		// setInitialState takes the current text as the new baseline, so the next askForSave finds
		// no change and asks nothing.
		panel.setInitialState();
		panel.askForSave();
		assertEquals(1, asked[0]);
	}
}
