package com.ibm.ts.citi.plugin.hamlet.visual;

import com.ibm.ts.citi.model.DataBean;
import com.ibm.ts.citi.plugin.hamlet.blobIO.BlobCommand;
import com.ibm.ts.citi.plugin.hamlet.tapeMapFormatter.TapeMapFormatter;

import java.util.Hashtable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * The ERP flags of block 0x0200: one check box per flag found, in the flag's color; the plot
 * draws the checked flags of the selected wraps.
 */
public class ERPMapPanel extends TapeMapPanel {

	/** The check box of each single-bit flag, keyed by the flag. */
	Hashtable<Integer, Button> checkBoxes = new Hashtable<Integer, Button>();

	public ERPMapPanel(Composite parent, int style, TapeMapFormatter tmf) {
		super(parent, style, tmf);
	}

	TapePlotBase createPlot() {
		return new ERPPlot(this, SWT.NONE, tmf.getWrapCount(), tmf.getRegionCount());
	}

	String getTitle() {
		return "ERP flags";
	}

	public void showInitialData(BlobCommand blobio, DataBean content) {
		super.showInitialData(blobio, content);
		for (Button b : checkBoxes.values()) {
			b.dispose();
		}
		checkBoxes.clear();
		for (long flag : tmf.getERPFlags()) {
			if (flag < (1L << tmf.getERPValidBitLength())) {
				continue;
			}
			Button box = new Button(side, SWT.CHECK);
			box.setText(tmf.getERPFlagName(flag));
			Image swatch = new Image(getDisplay(), 12, 12);
			org.eclipse.swt.graphics.GC gc = new org.eclipse.swt.graphics.GC(swatch);
			gc.setBackground(((ERPPlot) plot).getERPColor((int) flag));
			gc.fillRectangle(0, 0, 12, 12);
			gc.dispose();
			box.setImage(swatch);
			box.setSelection(true);
			box.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					plot.redraw();
				}
			});
			checkBoxes.put(Integer.valueOf((int) flag), box);
		}
		side.layout(true);
	}
}
