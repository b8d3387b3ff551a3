/*
 * Reuses the TapeMapPanel list, plot and info line unchanged, overriding only the title and the
 * per-region value, so the shading shows wrap speed instead of error counts.
 */
package com.ibm.ts.citi.plugin.hamlet.visual;

import com.ibm.ts.citi.plugin.hamlet.tapeMapFormatter.TapeMapFormatter;
import com.ibm.ts.citi.plugin.hamlet.tapeMapFormatter.WrapData;

import org.eclipse.swt.widgets.Composite;

/**
 * The speed of block 0x0200 per wrap and region.
 */
public class SpeedMapPanel extends TapeMapPanel {

	public SpeedMapPanel(Composite parent, int style, TapeMapFormatter tmf) {
		super(parent, style, tmf);
	}

	String getTitle() {
		return "Speed per region";
	}

	/**
	 * Called for each region of each wrap, both for the highest value and for each painted cell.
	 */
	int getValue(WrapData wd, int region) {
		return wd.speed[region];
	}
}
