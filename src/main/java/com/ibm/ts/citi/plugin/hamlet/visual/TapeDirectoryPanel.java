package com.ibm.ts.citi.plugin.hamlet.visual;

import com.ibm.ts.citi.model.DataBean;
import com.ibm.ts.citi.plugin.hamlet.blobIO.BlobCommand;
import com.ibm.ts.citi.plugin.hamlet.tapeMapFormatter.TapeMapFormatter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * The CM tape directory as a table: the lines of the event that hold "|" are its rows, the first
 * of them the column titles.
 */
public class TapeDirectoryPanel extends Composite {

	Table table;

	public TapeDirectoryPanel(Composite parent, int style, TapeMapFormatter tmf) {
		super(parent, style);
		setLayout(new FillLayout());
		table = new Table(this, SWT.BORDER | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
	}

	/** content holds the event "CM Tape Directory". */
	public void showInitialData(BlobCommand blobio, DataBean content) {
		String data = content.getStringValue("_EVENT_ORDER", 0);
		if (data == null) {
			return;
		}
		for (String line : data.split("\n")) {
			if (line.indexOf('|') < 0) {
				continue;
			}
			String[] cells = line.split("\\|");
			if (table.getColumnCount() == 0) {
				for (String cell : cells) {
					new TableColumn(table, SWT.LEFT).setText(cell.trim());
				}
				continue;
			}
			TableItem item = new TableItem(table, SWT.NONE);
			for (int i = 0; i < cells.length && i < table.getColumnCount(); i++) {
				item.setText(i, cells[i].trim());
			}
		}
		for (TableColumn column : table.getColumns()) {
			column.pack();
		}
	}
}
