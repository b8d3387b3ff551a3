/*
 * Draws the horizontal legend for an MR head resistance chart: a blue rule, then each head's
 * number centered in a column of width unitLength, with a group label under each position where
 * the numbering restarts at 0. initialize must supply the formatter before the first paint, and
 * updateData sets the column width and repaints.
 */
package com.ibm.ts.citi.plugin.hamlet.visual;

import com.ibm.ts.citi.plugin.hamlet.tapeMapFormatter.MrHeadResistanceFormatter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;

public class XLegendMrHead extends Composite {


	private String description;
	MrHeadResistanceFormatter data;
	
	/**
	 * Pixel width of one head column; it stays 0 until updateData is called.
	 */
	private double unitLength = 0.0;
	
	public XLegendMrHead(Composite parent, int style) {

		super(parent, style);
		addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				String info = new String();
				e.gc.setForeground(e.display.getSystemColor(SWT.COLOR_BLUE));
				e.gc.setLineWidth(2);
				e.gc.drawLine(0, 2, getClientArea().width, 2);

				// The font is created on each paint and disposed at the end.
				Font font = new Font(e.display, "Courier New", 10, SWT.BOLD);
				e.gc.setFont(font);

				// Head indices are split into forward and backward read/write halves, then forward
				// and backward servo halves. For example, 36 heads with 4 servo heads give rwHeads
				// 32, so i 0..15 show 0..15, i 16..31 show 0..15, i 32..33 show 0..1 and i 34..35
				// show 0..1.
				int rwHeads = data.getHeadCount() - data.getServoHeadCount();
				int servoHeads = data.getServoHeadCount();
				
				for (int i = 0; i < data.getHeadCount(); i++) {
					int head = i;
					if (head < rwHeads) {
						if (head < rwHeads/2)
							head = i;
						else
							head = head - rwHeads / 2;					
					} else if (head < rwHeads + servoHeads / 2) {
						head = head - rwHeads;	
					} else {
						head = head - rwHeads - servoHeads / 2;	
					}
						
					info = Integer.toString(head);

					Point pt = e.gc.stringExtent(info);
					// Centers the label in column i; a label that would extend past the right edge
					// is skipped.
					double x1 = (((i) + 0.5) * unitLength) - (pt.x / 2);
					if ((x1 + pt.x) > getClientArea().width)
						continue;

					e.gc.setForeground(e.display
							.getSystemColor(SWT.COLOR_BLACK));
					e.gc.drawText(info, (int) x1, 5);

					// Numbering restarts at 0 at the start of each group, so this is where the
					// group label is drawn, one and a half text heights above the bottom.
					if (head == 0) {
						e.gc.setForeground(e.display
								.getSystemColor(SWT.COLOR_BLUE));
						if (i == 0)
							e.gc.drawText("Forward Heads", (int) x1, (int) (getClientArea().height - pt.y * 1.5));
						else if (i < rwHeads)
							e.gc.drawText("Backward Heads", (int) x1, (int) (getClientArea().height - pt.y * 1.5));
						else if (i < rwHeads + servoHeads / 2)
							e.gc.drawText("Fw Srv", (int) x1, (int) (getClientArea().height - pt.y * 1.5));
						else
							e.gc.drawText("Bw Srv", (int) x1, (int) (getClientArea().height - pt.y * 1.5));
					}
				}
				font.dispose();
			}
		});
	}

	public void initialize(MrHeadResistanceFormatter data){
		this.data = data;
		
	}
	
	void updateData(double unitLength) {
		this.unitLength =unitLength;
		redraw();
	}
}
