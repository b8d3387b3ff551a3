package com.ibm.ts.citi.plugin.hamlet.visual;

import com.ibm.ts.citi.plugin.hamlet.tapeMapFormatter.TapeMapFormatter;
import com.ibm.ts.citi.plugin.hamlet.tapeMapFormatter.WrapData;

import org.eclipse.swt.widgets.Composite;

/**
 * How full each region of each wrap is (block 0x0000), in percent.
 */
public class TapeUsagePanel extends TapeMapPanel {

	public TapeUsagePanel(Composite parent, int style, TapeMapFormatter tmf) {
		super(parent, style, tmf);
	}

	String getTitle() {
		return "Tape filling in percent";
	}

	int getValue(WrapData wd, int region) {
		return wd.usage[region];
	}
}
