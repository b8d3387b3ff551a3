/*
 * Charts MR head resistances taken from three dump events. showInitialData builds a
 * MrHeadResistanceFormatter from the VPD and cal. block events, which it reads by name through
 * BlobCommand, and from the replica event text in content. It then initializes the legend and plot
 * and draws them. Every radio button, the check box and each plot resize call refresh, which
 * recomputes the plot's sizes, redraws the chart and passes the plot's block width to the legend.
 */
package com.ibm.ts.citi.plugin.hamlet.visual;

import com.ibm.ts.citi.model.DataBean;
import com.ibm.ts.citi.plugin.hamlet.blobIO.BlobCommand;
import com.ibm.ts.citi.plugin.hamlet.tapeMapFormatter.MrHeadResistanceFormatter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * The MR head resistances of the VPD, its cal. block and the replica cal. block as a chart:
 * absolute values or differences, all, forward or backward heads, optional averages, and the
 * values of the head under the cursor.
 */
public class MRHeadResitancePanel extends Composite {

	/**
	 * Null until showInitialData runs; refresh does nothing while it is null.
	 */
	MrHeadResistanceFormatter data;
	Button radioAbsoluteValues;
	Button radioDiffValues;
	Button radioAllHeads;
	Button radioFwHeads;
	Button radioBwHeads;
	Button checkShowAverage;
	Label cursorPos;
	MRHeadResistancePlot plot;
	XLegendMrHead legend;

	public MRHeadResitancePanel(Composite parent, int style) {
		super(parent, style);
		setLayout(new GridLayout(1, false));
		Composite controls = new Composite(this, SWT.NONE);
		controls.setLayout(new RowLayout());
		Composite values = new Composite(controls, SWT.NONE);
		values.setLayout(new RowLayout());
		radioAbsoluteValues = button(values, SWT.RADIO, "Absolute Values");
		radioDiffValues = button(values, SWT.RADIO, "Difference Values");
		Composite heads = new Composite(controls, SWT.NONE);
		heads.setLayout(new RowLayout());
		radioAllHeads = button(heads, SWT.RADIO, "All Heads");
		radioFwHeads = button(heads, SWT.RADIO, "Forward Heads");
		radioBwHeads = button(heads, SWT.RADIO, "Backward Heads");
		checkShowAverage = button(controls, SWT.CHECK, "Show Averages");
		// Starts with absolute values for all heads; only the selection state changes later, since
		// refresh reads the buttons.
		radioAbsoluteValues.setSelection(true);
		radioAllHeads.setSelection(true);
		cursorPos = new Label(this, SWT.NONE);
		cursorPos.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		plot = new MRHeadResistancePlot(this, SWT.DOUBLE_BUFFERED);
		plot.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		plot.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
		legend = new XLegendMrHead(this, SWT.NONE);
		GridData grid = new GridData(SWT.FILL, SWT.BOTTOM, true, false);
		grid.heightHint = 40;
		legend.setLayoutData(grid);
		plot.addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				refresh();
			}
		});
	}

	private Button button(Composite parent, int style, String text) {
		Button b = new Button(parent, style);
		b.setText(text);
		b.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				refresh();
			}
		});
		return b;
	}

	void refresh() {
		if (data == null) {
			return;
		}
		// calculateSizes must come first: refreshChart and the legend both use the widthBlockSize
		// it sets.
		plot.calculateSizes();
		plot.refreshChart();
		legend.updateData(plot.widthBlockSize);
	}

	/**
	 * content holds the replica cal. block event; the VPD and its cal. block are read through
	 * blobio.
	 */
	public void showInitialData(BlobCommand blobio, DataBean content) {
		// An event the dump lacks gives null text, which the formatter parses to zeros fitted to
		// the VPD head count.
		data = new MrHeadResistanceFormatter(readEvent(blobio, "VPD"),
				readEvent(blobio, "VPD MR Resistance Cal. Block"), content.getStringValue("_EVENT_ORDER", 0));
		legend.initialize(data);
		plot.initialize(this, 0, 0, 1, 1);
		refresh();
	}

	private static String readEvent(BlobCommand blobio, String name) {
		DataBean content = new DataBean();
		DataBean config = new DataBean();
		// -1 makes BlobCommand ignore the number and take the first event named _EVENT_NAME.
		content.addValue("_EVENT_NUMBER", String.valueOf(-1));
		content.addValue("_EVENT_NAME", name);
		config.addValue("_ACTION", "readEvent");
		blobio.execute(config, content);
		return content.getStringValue("_EVENT_ORDER", 0);
	}

	/** Shows the values of a head; -1 clears the line. */
	public void showCursorPos(int head) {
		// Indices outside 0..head count-1, such as -1 for the cursor leaving, clear the label.
		if (head < 0 || head >= data.getHeadCount()) {
			cursorPos.setText("");
			return;
		}
		// Read/write heads come before servo heads; for example, with 10 heads of which 2 are
		// servo, heads 0-7 are MR and 8-9 are Servo.
		String kind = head < data.getHeadCount() - data.getServoHeadCount() ? "MR" : "Servo";
		cursorPos.setText(kind + " head " + head + (data.isForwardHead(head) ? " (forward)" : " (backward)")
				+ ": VPD " + data.getVpdMrResistanceValues()[head]
				+ ", Cal. Block " + data.getVpdMrResistanceCalBlockValues()[head]
				+ ", Replica " + data.getVpdReplicaMrResistanceCalBlockValues()[head]);
	}
}
