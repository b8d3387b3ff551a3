/*
 * Fills the Configuration tab with a two-column table of all Java system property names and their
 * values. Clicking either column header sorts the table by that column. The sort works directly on
 * the table items, disposing rows and inserting them again, so the table itself holds the only
 * copy of the data.
 */
package com.ibm.ts.citi.about;

import java.text.Collator;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class AboutDialogCollectConfiguration {

	private Composite parent;
	private Text text;
	private Table table;
	private TableColumn tc1;
	private TableColumn tc2;

	public AboutDialogCollectConfiguration(CTabItem cti) {
		parent = new Composite(cti.getParent(), SWT.NONE);
		parent.setLayout(new FillLayout());
		cti.setControl(parent);
		init();
	}

	private void init() {
		table = new Table(parent, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.SINGLE | SWT.MULTI);

		tc1 = new TableColumn(table, SWT.NONE);
		tc2 = new TableColumn(table, SWT.WRAP);

		tc1.setWidth(200);
		tc2.setWidth(450);
		tc1.setText("Key");
		tc2.setText("Value");

		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		Properties props = System.getProperties();
		Enumeration e = props.propertyNames();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			String prop = props.getProperty(key);
			// Line breaks inside a value become spaces, so each property fits in a single row.
			prop=prop.replace("\n", " ");
			TableItem item1 = new TableItem(table, SWT.WRAP | SWT.MULTI);
			item1.setText(new String[] { key, prop });
		}

		Listener sortListener = new Listener() {
			@Override
			public void handleEvent(Event e) {
				// determine new sort column
				TableColumn selCol = (TableColumn) e.widget;
				// sort the data based on column
				TableItem[] items = table.getItems();
				Collator collator = Collator.getInstance(Locale.getDefault());
				int index = (selCol == tc1) ? 0 : 1;
				// Insertion sort over the live rows. Row i is moved in front of the first earlier
				// row j that collates after it: both cell texts are copied, row i is disposed, and
				// a new row is inserted at j. items is fetched again because the indices shift.
				// Example: the keys [b, c, a] leave c in place, then a moves before b to give [a,
				// b, c]. The result is always ascending.
				for (int i = 1; i < items.length; i++) {
					String value1 = items[i].getText(index);
					for (int j = 0; j < i; j++) {
						String value2 = items[j].getText(index);
						if (collator.compare(value1, value2) < 0) {
							String[] values = { items[i].getText(0), items[i].getText(1) };
							items[i].dispose();
							TableItem item = new TableItem(table, SWT.NONE, j);
							item.setText(values);
							items = table.getItems();
							break;
						}
					}
				}
				// update data displayed in table
				table.setSortColumn(selCol);
				table.setSortDirection(SWT.UP);
			}
		};
		tc1.addListener(SWT.Selection, sortListener);
		tc2.addListener(SWT.Selection, sortListener);
		table.setSortColumn(tc1);

	}
}
