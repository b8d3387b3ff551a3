package com.ibm.ts.citi.plugin.hamlet.visual;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.widgets.Composite;

/**
 * A plot of a tape: one row per wrap, one column per LPOS region, stretched to the client area.
 * It must be created directly in its TapeMapPanel, whose wrap list and formatter it reads.
 */
public abstract class TapePlotBase extends Composite {

	protected TapeMapPanel parent;
	protected int maxTrack;
	protected int maxRegion;

	/** Pixels per region and per wrap, set before each paint. */
	protected double lengthOneSector;
	protected double widthOneTrack;
	/** The plot is not scrolled: no offsets, and every wrap and region is visible. */
	protected double offsetX = 0;
	protected double offsetY = 0;
	protected int firstVisibleTrack = 0;
	protected int lastVisibleTrack;
	protected int firstVisibleRegion = 0;
	protected int lastVisibleRegion;

	public TapePlotBase(Composite parent, int style, int maxTrack, int maxRegion) {
		super(parent, style | SWT.DOUBLE_BUFFERED);
		this.parent = (TapeMapPanel) parent;
		this.maxTrack = maxTrack;
		this.maxRegion = maxRegion;
		lastVisibleTrack = maxTrack;
		lastVisibleRegion = maxRegion;
		addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				calculateSizes();
				drawGraph(e);
			}
		});
	}

	void calculateSizes() {
		lengthOneSector = getClientArea().width / (double) Math.max(1, maxRegion);
		widthOneTrack = getClientArea().height / (double) Math.max(1, maxTrack);
	}

	protected abstract void drawGraph(PaintEvent e);

	/** Fills the cell of a wrap and region with the gc's background color. */
	void fillCell(PaintEvent e, int wrap, int region) {
		int x1 = (int) (region * lengthOneSector - offsetX);
		int x2 = (int) ((region + 1) * lengthOneSector - offsetX);
		int y1 = (int) (wrap * widthOneTrack - offsetY);
		int y2 = (int) ((wrap + 1) * widthOneTrack - offsetY);
		e.gc.fillRectangle(x1, y1, Math.max(1, x2 - x1), Math.max(1, y2 - y1));
	}
}
