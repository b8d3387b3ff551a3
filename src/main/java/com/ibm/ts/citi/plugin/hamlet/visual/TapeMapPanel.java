package com.ibm.ts.citi.plugin.hamlet.visual;

import com.ibm.ts.citi.model.DataBean;
import com.ibm.ts.citi.plugin.hamlet.blobIO.BlobCommand;
import com.ibm.ts.citi.plugin.hamlet.tapeMapFormatter.TapeMapFormatter;
import com.ibm.ts.citi.plugin.hamlet.tapeMapFormatter.WrapData;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;

/**
 * The error counts of block 0x0100 per wrap and region: the selected wraps of the list on the
 * left are drawn on the right, darker for higher values. The other map panels differ in the
 * values they draw and in their plot.
 */
public class TapeMapPanel extends Composite {

	TapeMapFormatter tmf;
	List listWraps;
	Composite side;
	TapePlotBase plot;
	Label info;

	public TapeMapPanel(Composite parent, int style, TapeMapFormatter tmf) {
		super(parent, style);
		this.tmf = tmf;
		setLayout(new GridLayout(2, false));
		side = new Composite(this, SWT.NONE);
		side.setLayout(new GridLayout(1, false));
		side.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
		listWraps = new List(side, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL);
		GridData grid = new GridData(SWT.FILL, SWT.FILL, false, true);
		grid.widthHint = 120;
		listWraps.setLayoutData(grid);
		listWraps.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				plot.redraw();
			}
		});
		plot = createPlot();
		plot.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		plot.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
		info = new Label(this, SWT.NONE);
		info.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
	}

	/** Lists every wrap, all selected, and draws them. */
	public void showInitialData(BlobCommand blobio, DataBean content) {
		listWraps.removeAll();
		for (int i = 0; i < tmf.getWrapCount(); i++) {
			listWraps.add("Wrap " + i);
		}
		listWraps.selectAll();
		info.setText(getTitle() + ": " + tmf.getWrapCount() + " wraps, " + tmf.getRegionCount()
				+ " regions, highest value " + getMaxValue());
		plot.redraw();
	}

	String getTitle() {
		return "Errors per region";
	}

	/** The value drawn for a region of a wrap. */
	int getValue(WrapData wd, int region) {
		return wd.tapeMap[region];
	}

	int getMaxValue() {
		int max = 0;
		WrapData wd = new WrapData(TapeMapFormatter.MAX_LPOS_REGIONS);
		for (int i = 0; i < tmf.getWrapCount(); i++) {
			tmf.getWrapData(i, wd);
			for (int j = 0; j < tmf.getRegionCount(); j++) {
				max = Math.max(max, getValue(wd, j));
			}
		}
		return max;
	}

	/** A plot of getValue: white for 0, from light to dark red up to the highest value. */
	TapePlotBase createPlot() {
		return new TapePlotBase(this, SWT.NONE, tmf.getWrapCount(), tmf.getRegionCount()) {
			protected void drawGraph(PaintEvent e) {
				int max = Math.max(1, getMaxValue());
				WrapData wd = new WrapData(TapeMapFormatter.MAX_LPOS_REGIONS);
				for (int i : listWraps.getSelectionIndices()) {
					tmf.getWrapData(i, wd);
					for (int j = 0; j < maxRegion; j++) {
						int v = getValue(wd, j);
						if (v > 0) {
							int shade = 200 - 200 * Math.min(v, max) / max;
							e.gc.setBackground(new Color(e.display, 255, shade, shade / 2));
							fillCell(e, i, j);
						}
					}
				}
			}
		};
	}
}
