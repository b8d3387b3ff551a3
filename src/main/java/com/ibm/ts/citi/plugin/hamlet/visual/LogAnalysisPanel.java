package com.ibm.ts.citi.plugin.hamlet.visual;

import com.ibm.ts.citi.model.DataBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * The Control tab of the report and analysis view: the analysis configuration it was made with,
 * and the results that updateFields brings.
 */
public class LogAnalysisPanel extends Composite {

	DataBean analysisConfig;
	Table configTable;
	Table resultTable;

	public LogAnalysisPanel(Composite parent, int style, DataBean analysisConfig) {
		super(parent, style);
		this.analysisConfig = analysisConfig;
		setLayout(new GridLayout(1, false));
		configTable = createTable("Analysis Configuration");
		resultTable = createTable("Analysis Results");
		fill(configTable, analysisConfig);
	}

	private Table createTable(String title) {
		Group group = new Group(this, SWT.NONE);
		group.setText(title);
		group.setLayout(new FillLayout());
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		Table table = new Table(group, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL);
		table.setHeaderVisible(true);
		new TableColumn(table, SWT.LEFT).setText("Key");
		new TableColumn(table, SWT.LEFT).setText("Value");
		return table;
	}

	/** One row per key of the bean, sorted, its values joined by ", "; a row of the same key is replaced. */
	static void fill(Table table, DataBean bean) {
		List<String> keys = new ArrayList<String>();
		for (Enumeration e = bean.getAllKeys(); e.hasMoreElements();) {
			keys.add((String) e.nextElement());
		}
		Collections.sort(keys);
		for (String key : keys) {
			StringBuffer value = new StringBuffer();
			for (Object o : bean.getAllValues(key)) {
				value.append(value.length() > 0 ? ", " : "").append(o);
			}
			TableItem item = null;
			for (TableItem old : table.getItems()) {
				if (old.getText(0).equals(key)) {
					item = old;
				}
			}
			if (item == null) {
				item = new TableItem(table, SWT.NONE);
			}
			item.setText(new String[] { key, value.toString() });
		}
		for (TableColumn column : table.getColumns()) {
			column.pack();
		}
	}

	/** Shows the content's values in the results; config only has to be given. */
	public void updateFields(DataBean config, DataBean content) {
		fill(resultTable, content);
	}
}
