package com.ibm.ts.citi.plugin.hamlet.visual;

import com.ibm.ts.citi.model.DataBean;
import com.ibm.ts.citi.xml.XmlCommand;

import java.util.Enumeration;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;

/**
 * Edits an analysis configuration bean as "KEY=value" lines, one per value. After a change,
 * askForSave offers to write it to the bean's file (its DATABEAN_ID and ABS_PATH, as XmlCommand
 * takes them).
 */
public class AnalysisQueryConfigPanel extends Composite {

	DataBean contentBean;
	Text text;
	boolean modified = false;

	public AnalysisQueryConfigPanel(Composite parent, int style, DataBean contentbean) {
		super(parent, style);
		this.contentBean = contentbean;
		setLayout(new FillLayout());
		text = new Text(this, SWT.BORDER | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		setInitialState();
		text.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				modified = true;
			}
		});
	}

	/** Shows the bean's values again and forgets any change. */
	public void setInitialState() {
		StringBuffer sb = new StringBuffer();
		for (Enumeration e = contentBean.getAllKeys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			if (key.equals("DATABEAN_ID") || key.equals("ABS_PATH")) {
				continue;
			}
			for (Object o : contentBean.getAllValues(key)) {
				sb.append(key).append('=').append(o).append('\n');
			}
		}
		text.setText(sb.toString());
		modified = false;
	}

	/** After a change, asks whether to save it, and saves it when told so. */
	public void askForSave() {
		if (!modified) {
			return;
		}
		if (ask("The configuration has changed. Save it?") == SWT.YES) {
			save();
		}
	}

	int ask(String question) {
		MessageBox mb = new MessageBox(getShell(), SWT.YES | SWT.NO | SWT.ICON_QUESTION);
		mb.setText("Configuration");
		mb.setMessage(question);
		return mb.open();
	}

	/** Puts the lines into the bean (each key's values replaced) and writes it. */
	void save() {
		DataBean edited = new DataBean();
		for (String line : text.getText().split("\n")) {
			int eq = line.indexOf('=');
			if (eq > 0) {
				edited.addValue(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
		}
		for (Enumeration e = contentBean.getAllKeys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			if (!key.equals("DATABEAN_ID") && !key.equals("ABS_PATH") && !edited.containsKey(key)) {
				contentBean.clear(key);
			}
		}
		contentBean.merge(edited);
		DataBean config = new DataBean();
		config.addValue("ACTION", "WRITE");
		new XmlCommand().execute(config, contentBean);
		modified = false;
	}
}
