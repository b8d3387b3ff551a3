/*
 * Draws a per-head line chart of MR resistance values from the owning panel's data, showing
 * absolute values or differences according to the panel's radio buttons. Call initialize before
 * the first paint, since it stores the panel and hooks painting and mouse tracking. Call
 * calculateSizes once the client area is known, because it sets the vertical unit length and
 * horizontal block width that every plotted point uses. Each repaint runs from the paint listener
 * through paint to drawGraph, and mouse movement is mapped to a head index that is reported back
 * to the panel.
 */
package com.ibm.ts.citi.plugin.hamlet.visual;

import com.ibm.ts.citi.util.PluginInformation;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

public class MRHeadResistancePlot extends Composite implements MouseMoveListener , MouseTrackListener
{

	public double offsetX;// Click und draw Positionen
	public double offsetY;
	// Faktor um wieviel größer das Bild ist als das es dargestellt wird.
	// (unzoomFaktor)
	public double zoomScaleX;// displayImg = baseImue * zoomScale*windowScale
	public double zoomScaleY;
	public double windowScaleX; // use full window in X direction
	public double windowScaleY; // use full window in Y direction

	
	public double minDisplayValue;
	public double maxDisplayValue;
	

	public double getOffsetX() {
		return offsetX;
	}

	public double getOffsetY() {
		return offsetY;
	}

	/**
	 * The horizontal scale combines zoom and window scale, but the vertical scale below uses the
	 * window scale alone, so zoomScaleY has no effect on drawing.
	 */
	public double getScaleX() {
		return zoomScaleX * windowScaleX;
	}

	public double getScaleY() {
		return windowScaleY;
	}

	public MRHeadResistancePlot(Composite parent, int style) {
		super(parent, style);
	}
	
	boolean showZone = true;
	MRHeadResitancePanel parent;

	/**
	 * Reference size for the window scales: a 1200 by 640 client area gives scales of 2 and 2.
	 */
	Rectangle minimumSize = new Rectangle(0, 0, 600, 320);
	

	/**
	 * Window scales stay at 1 until calculateSizes measures the client area. The range is taken
	 * from the absolute values here, but drawGraph and calculateSizes re-read it to match the
	 * selected mode.
	 */
	public void initialize(MRHeadResitancePanel parent, double offsetX, double offsetY, double scaleX, double scaleY) {
		
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		
		this.zoomScaleX = scaleX;
		this.zoomScaleY = scaleY;
		this.windowScaleX = 1;
		this.windowScaleY = 1;
		this.parent = parent;
		
		minDisplayValue = parent.data.getMinValue();
		maxDisplayValue = parent.data.getMaxValue();

		
		initComponents();

		addMouseMoveListener(this);
		addMouseTrackListener(this);

		setVisible(true);
	}

	public void refreshChart() {
		redraw();
	}

	public Composite getParentPanel() {
		return this.parent;
	}

	public double lengthOneUnit;
	public double widthBlockSize;

	/**
	 * Each point is centred in its head's block on x, and sits (value - minDisplayValue) *
	 * lengthOneUnit above the bottom edge. Example: with widthBlockSize 150, head 2 is at x = 75 +
	 * 300 = 375; with height 640 and lengthOneUnit 6.4, a value 50 above the minimum lands at y =
	 * 320.
	 */
	void drawGraph(PaintEvent e) {
		int[] data1 = null;
		int[] data2 = null;
		int[] data3 = null;

		if (parent.radioAbsoluteValues.getSelection()) {
			minDisplayValue = parent.data.getMinValue();
			maxDisplayValue = parent.data.getMaxValue();
			data1 = parent.data.getVpdMrResistanceValues();
			data2 = parent.data.getVpdMrResistanceCalBlockValues();
			data3 = parent.data.getVpdReplicaMrResistanceCalBlockValues();
		} else {
			minDisplayValue = parent.data.getMinDiffValue();
			maxDisplayValue = parent.data.getMaxDiffValue();
			data1 = parent.data.getVpdMrResistanceDiff2VpdReplicaCalBlockValues();
			data2 = parent.data.getVpdMrResistanceDiff2VpdCalBlockValues();
			// Difference mode has no third series, so an all-zero array is plotted as a flat line
			// at zero difference.
			data3 = new int[data2.length];
		}

		int heads = parent.data.getHeadCount();
		
		// rwHeads must be at least 2, because rwHeads/2 is used as a modulus in the gap tests
		// below.
		int rwHeads = parent.data.getHeadCount() - parent.data.getServoHeadCount();
		
		Color oldBackground = e.gc.getBackground();

		e.gc.setBackground(e.display.getSystemColor(SWT.COLOR_DARK_GREEN));
		e.gc.setLineStyle(SWT.LINE_SOLID);
		e.gc.setLineWidth(1);

		if (data3 != null) {
			
			for (int i = 0; i < heads - 1; i++)
			{
				// Leaves out the segment from the last head of each half-group to the next head,
				// so the halves are not joined. With rwHeads 8, the segment for i = 3 (head 3 to
				// head 4) is skipped.
				if (i%(rwHeads/2) != (rwHeads/2 - 1))
				{
					double value1 = data3[i] - minDisplayValue;
					double value2 = data3[i + 1] - minDisplayValue;
					
					double x1 = (widthBlockSize/2) + i*widthBlockSize;
					double y1 = getClientArea().height
							- (value1 * lengthOneUnit);
					double x2 = (widthBlockSize/2) + (i + 1)*widthBlockSize;
					double y2 = getClientArea().height
							- (value2 * lengthOneUnit);
					
					// A segment is drawn only when both of its end heads pass the forward/backward
					// filter.
					if (showHead(i) && showHead(i+1))
					{
						e.gc.drawLine((int) x1, (int) y1, (int) x2, (int) y2);
						e.gc.fillArc((int) (x1-4), (int) (y1-4), 8, 8, 0,360);
						e.gc.fillArc((int) (x2-4), (int) (y2-4), 8, 8, 0,360);	
					}
				}
			}
		}
		e.gc.setForeground(e.display.getSystemColor(SWT.COLOR_DARK_BLUE));
		// Draw all current head values
		for (int i = 0; i < heads - 1; i++) {

			if (i%(rwHeads/2) != (rwHeads/2 - 1))
			{
				double value1 = data1[i] - minDisplayValue;
				double value2 = data1[i + 1] - minDisplayValue;
				
				double x1 = (widthBlockSize/2) + i*widthBlockSize;
				double y1 = getClientArea().height
						- (value1 * lengthOneUnit);
				double x2 = (widthBlockSize/2) + (i + 1)*widthBlockSize;
				double y2 = getClientArea().height
						- (value2 * lengthOneUnit);
			
				if (showHead(i) && showHead(i+1))
				{
					e.gc.drawLine((int) x1, (int) y1, (int) x2, (int) y2);
					e.gc.drawArc((int) (x1-3), (int) (y1-3), 6, 6	, 0,360);
					e.gc.drawArc((int) (x2-3), (int) (y2-3), 6, 6	, 0,360);
				}
			}
		}

		// Paint VPD CAL_Block-Values
		e.gc.setForeground(e.display.getSystemColor(SWT.COLOR_RED));
		for (int i = 0; i < heads-1; i++) {
		
			double value1 = data2[i] - minDisplayValue;
			double value2 = data2[i + 1] - minDisplayValue;
			
			double x1 = (widthBlockSize/2) + i*widthBlockSize;
			double y1 = getClientArea().height
					- (value1 * lengthOneUnit);
			double x2 = (widthBlockSize/2) + (i + 1)*widthBlockSize;
			double y2 = getClientArea().height
					- (value2 * lengthOneUnit);
		
			if ((i%(rwHeads/2) != (rwHeads/2 -1)) && (showHead(i) && showHead(i+1)))
			{
				e.gc.drawLine((int) x1, (int) y1, (int) x2, (int) y2);
				e.gc.drawRectangle((int) (x1-3), (int) (y1-3), 6, 6);
				e.gc.drawRectangle((int) (x2-3), (int) (y2-3), 6, 6);
			}
		}
		if (parent.checkShowAverage.getSelection()) {
			e.gc.setLineStyle(SWT.LINE_DASH);
			e.gc.setLineDash(new int[] { 1, 5 });
			e.gc.setLineWidth(1);
			
			e.gc.setForeground(e.display.getSystemColor(SWT.COLOR_RED));
			
			
			// From here heads counts only non-servo heads. One average line spans blocks 0 to
			// heads/2-1 and the other spans heads/2 to heads-1.
			heads = parent.data.getHeadCount() - parent.data.getServoHeadCount();
			double value1 = parent.data.getVpdMrResistanceDiffAverageValue(0,heads/2) - minDisplayValue;
			double x1 = widthBlockSize/2;
			double y1 = getClientArea().height - (value1 * lengthOneUnit);
			double x2 = (widthBlockSize/2) + (heads/2 -1)*widthBlockSize;
			double y2 = getClientArea().height - (value1 * lengthOneUnit);
			e.gc.drawLine((int) x1, (int) y1, (int) x2, (int) y2);			
			
			value1 = parent.data.getVpdMrResistanceDiffAverageValue((heads/2),(heads/2)) - minDisplayValue;
			x1 = (widthBlockSize/2) + (heads/2)*widthBlockSize;
			y1 = y2 = getClientArea().height - (value1 * lengthOneUnit);
			x2 = (widthBlockSize/2) + ((heads)-1)*widthBlockSize;
			e.gc.drawLine((int) x1, (int) y1, (int) x2, (int) y2);	
			
			
			
			e.gc.setForeground(e.display.getSystemColor(SWT.COLOR_DARK_BLUE));
			
			value1 = parent.data.getVpdMrResistanceCalBlockDiffAverageValue(0,heads/2) - minDisplayValue;
			x1 = widthBlockSize/2;
			y1 = getClientArea().height - (value1 * lengthOneUnit);
			x2 = (widthBlockSize/2) + (heads/2 -1)*widthBlockSize;
			y2 = getClientArea().height - (value1 * lengthOneUnit);
			e.gc.drawLine((int) x1, (int) y1, (int) x2, (int) y2);			
			
			value1 = parent.data.getVpdMrResistanceCalBlockDiffAverageValue(heads/2,heads/2) - minDisplayValue;
			x1 = (widthBlockSize/2) + (heads/2)*widthBlockSize;
			y1 = y2 = getClientArea().height - (value1 * lengthOneUnit);
			x2 = (widthBlockSize/2) + (heads-1)*widthBlockSize;
			e.gc.drawLine((int) x1, (int) y1, (int) x2, (int) y2);			
			
		}
		
		// The image is loaded on every paint and disposed right after drawing, which frees its OS
		// resources. The old background is restored first so the text is not drawn on dark green.
		if (!parent.data.isVpdReplicaValid())
		{
			Image image = new Image(e.display, PluginInformation.getAbsolutePath(Platform.getBundle("com.ibm.ts.citi.view")) + "/imgs/warning.gif");
			e.gc.drawImage(image,10,getClientArea().height-45);
			e.gc.setForeground(e.display.getSystemColor(SWT.COLOR_DARK_RED));
			e.gc.setBackground(oldBackground);
			e.gc.drawText("VPD Replica Values are not Valid!", 50, getClientArea().height-35);
			image.dispose();
		}
		
	
	}

	/**
	 * Forward heads show under the all or forward selection; every other head shows under the all
	 * or backward selection.
	 */
	private boolean showHead(int head)
	{
		if (parent.data.isForwardHead(head))
		{
			if (parent.radioAllHeads.getSelection() || parent.radioFwHeads.getSelection())
				return (true);
		}
		else 
		{
			if (parent.radioAllHeads.getSelection() || parent.radioBwHeads.getSelection())
				return (true);
		}
		return (false);
	}
	
	/**
	 * Does nothing until initialize has stored the panel.
	 */
	public void calculateSizes() {
		if (parent==null) return;

		if (parent.radioAbsoluteValues.getSelection()) {
			minDisplayValue = parent.data.getMinValue();
			maxDisplayValue = parent.data.getMaxValue();
		} else {
			minDisplayValue = parent.data.getMinDiffValue();
			maxDisplayValue = parent.data.getMaxDiffValue();
		}

		// Calculate OffsetX and OffsetY based on factors

		// if the dimension of the drawing panel has changed, adjust the offset
		// values not to
		// jump imagemore than necessary
		double tX = offsetX / (getScaleX() * minimumSize.width);
		double tY = offsetY / (getScaleY() * minimumSize.height);

		// if panel has been resized, react with adjusting the windowScaleX and
		// Y

		double windowScaleX = (double) getClientArea().width
				/ minimumSize.width;
		double windowScaleY = (double) getClientArea().height
				/ minimumSize.height;

		// The fields change only after tX and tY were taken with the old scales. If they changed
		// first, the offsets would come out unchanged after a resize.
		this.windowScaleX = windowScaleX;
		this.windowScaleY = windowScaleY;

		// scale offsets by new scale factors
		if (offsetX != 0.0)
			offsetX = minimumSize.width * getScaleX() * tX;
		if (offsetY != 0.0)
			offsetY = minimumSize.height * getScaleY() * tY;

		// Step one unit up, based on scale factor
		lengthOneUnit = minimumSize.height
				/ (maxDisplayValue - minDisplayValue);
		// With windowScaleY equal to height/320, this reduces to height/(max - min); for height
		// 640, min 100 and max 200 it gives 6.4 pixels per unit. If max equals min, the unit
		// length becomes infinite.
		lengthOneUnit = lengthOneUnit * getScaleY();
		// Calculate Sizeof block based on displaysize
		widthBlockSize = (double) minimumSize.width
				/ parent.data.getHeadCount();
		// 600/headCount times the horizontal scale, so 8 heads in a 1200-wide area at zoom 1 give
		// 150 pixels per block. The count here includes servo heads.
		widthBlockSize = widthBlockSize * getScaleX();
	}

	public void paint(PaintEvent e) {
		drawGraph(e);
	}

	private void initComponents() {
		setLayout(null);
		addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				paint(e);
			}
		});
	}

	public void mouseEnter(MouseEvent e) {
		
	}

	/**
	 * Reports -1 so the panel clears the cursor position when the pointer leaves.
	 */
	public void mouseExit(MouseEvent e) {
		parent.showCursorPos(-1);
	}

	public void mouseHover(MouseEvent e) {
		
	}

	/**
	 * The scale factors cancel, leaving (e.x + offsetX) / widthBlockSize truncated to an int: with
	 * 150-pixel blocks and no offset, x = 320 gives head 2. A head hidden by the filter is
	 * reported as -1, the same as leaving the area.
	 */
	public void mouseMove(MouseEvent e) {	
		double diffX = e.x*getScaleX() + offsetX*getScaleX();

		double head = diffX / (widthBlockSize)/getScaleX();
		if  (!showHead((int) head))
			head = -1;
		parent.showCursorPos((int) head);
	}

}
