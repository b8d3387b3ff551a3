/*
 * Fills a two-column table from the event text. Each line is cut at its first colon into a test
 * name and a result, and the result cell is coloured by its verdict. The columns are made once in
 * the constructor, and showInitialData only appends rows.
 */
package com.ibm.ts.citi.plugin.hamlet.visual;

import com.ibm.ts.citi.model.DataBean;
import com.ibm.ts.citi.plugin.hamlet.blobIO.BlobCommand;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * The results of the event "SYSTEM TEST": one row per "test: result" line, results holding
 * FAIL in red and PASS in green.
 */
public class SystemTestPanel extends Composite {

	Table table;

	public SystemTestPanel(Composite parent, int style) {
		super(parent, style);
		setLayout(new FillLayout());
		table = new Table(this, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		new TableColumn(table, SWT.LEFT).setText("Test");
		new TableColumn(table, SWT.LEFT).setText("Result");
	}

	public void showInitialData(BlobCommand blobio, DataBean content) {
		String data = content.getStringValue("_EVENT_ORDER", 0);
		if (data == null) {
			return;
		}
		for (String line : data.split("\n")) {
			int colon = line.indexOf(':');
			// A line with no colon (-1) or one that starts with a colon (0) has no test name and
			// is skipped. Any later colons stay in the result.
			if (colon <= 0) {
				continue;
			}
			String result = line.substring(colon + 1).trim();
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(new String[] { line.substring(0, colon).trim(), result });
			// FAIL is checked first, so a result holding both words is shown red. toUpperCase
			// makes the match ignore case.
			if (result.toUpperCase().contains("FAIL")) {
				item.setForeground(1, getDisplay().getSystemColor(SWT.COLOR_RED));
			} else if (result.toUpperCase().contains("PASS")) {
				item.setForeground(1, getDisplay().getSystemColor(SWT.COLOR_DARK_GREEN));
			}
		}
		// Packing after every row exists makes each column fit its longest text.
		for (TableColumn column : table.getColumns()) {
			column.pack();
		}
	}
}
