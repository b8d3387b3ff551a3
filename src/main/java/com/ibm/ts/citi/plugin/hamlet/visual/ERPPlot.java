package com.ibm.ts.citi.plugin.hamlet.visual;

import com.ibm.ts.citi.plugin.hamlet.tapeMapFormatter.TapeMapFormatter;
import com.ibm.ts.citi.plugin.hamlet.tapeMapFormatter.WrapData;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * Paints the ERP flags of the selected wraps: one row per wrap, one column per region, and each
 * row split into stripes, one per set flag.
 */
public class ERPPlot extends TapePlotBase
{
	/**
	 * Lowest bit index examined in an ERP detail word. It is refreshed at the start of every
	 * drawGraph.
	 */
	private int validBits = 0;

    public ERPPlot(Composite parent, int style, int maxTrack, int maxRegion)
	{
        super(parent, style, maxTrack, maxRegion);
    }
    
    /**
     * Fills with the gc's current background color, which the caller must set. A flag of zero
     * draws nothing.
     */
    void drawTachRegions( PaintEvent e, int wrap, int region, int flag, int length )
	{
    	if( flag == 0 )
    		return;
    	
    	// a non-zero tach region is drawn as one rectangle spanning
    	// "length" regions of this wrap
    	double x1 = region * lengthOneSector;     	
    	double x2 = (region + length) * lengthOneSector;     	
    	double y1 = widthOneTrack * wrap;
    	double y2 = widthOneTrack * (wrap+1);
    	
        // Convert plot coordinates to client-area coordinates by removing the scroll offsets.
        x1 -= offsetX;
        x2 -= offsetX;
        y1 -= offsetY;
        y2 -= offsetY;
        
        // Skip when both ends lie left of, or both lie right of, the visible area.
        if (((x1 < 0) && (x2 < 0)) || ((x1 > getClientArea().width) && (x2 > getClientArea().width))) {
            return;
        }

        // The vertical test allows a full track height above the top, so a partly visible row is
        // still drawn.
        if ((((y1+widthOneTrack) < 0) || (y1 > getClientArea().height))) {
            return;
        }
        
        double drawLength = (x2 - x1);
        if (x1 < 0) {
            // clip the rectangle at the left border of the visible area
            drawLength += x1;
            x1 = 0;
        }

        if (x2 > getClientArea().width) {
            // clip the rectangle at the right border of the visible area
            x2 = getClientArea().width;
            drawLength = getClientArea().width - x1;
        }

        // Round so the bar reaches y2. Example: widthOneTrack 4.5 and wrap 1 give y1 = 4.5, y2 =
        // 9.0 and height 5, covering rows 4 to 8; the next wrap starts at row 9.
        int drawHeight = (int)(y2 - y1 + 1);

        if ((y1 + drawHeight) <= (int)y2)
            drawHeight++;

        if ((y1 + drawHeight) > (int)y2+1)
            drawHeight--;       // reduce by one pixel if rounding fails....

        // The shrink step above can reach zero for very thin bars, e.g. y1 = 0.9, y2 = 0.95.
        if (drawHeight == 0)
            drawHeight = 1;     // minimum height is one pixel

        // The extra pixel covers the fraction lost by truncating x1 and drawLength, so
        // neighbouring regions leave no gap.
        e.gc.fillRectangle((int)x1, (int)y1, (int)drawLength + 1, drawHeight);
	}
    
    /**
     * Draws the tape ERP information of the selected wraps into the plot.
     */
    @Override
    protected void drawGraph(PaintEvent e)
	{
    	// Selection indices are compared with wd.wrap, so list index n must stand for wrap n.
    	int[] listContents = parent.listWraps.getSelectionIndices();
    	
        e.gc.setBackground(e.display.getSystemColor(SWT.COLOR_WHITE));
        e.gc.fillRectangle(0, 0, getClientArea().width, getClientArea().height);
        
    	// One buffer is reused for every wrap.
    	WrapData wd = new WrapData(TapeMapFormatter.MAX_LPOS_REGIONS);
    	validBits = parent.tmf.getERPValidBitLength();
    	
    	// The row position comes from i, not from wd.wrap.
    	for( int i = firstVisibleTrack; i < lastVisibleTrack; i++ )
    	{
    		parent.tmf.getWrapData(i, wd); // just one wrap here!
    		// now fill in the colors
    		
    		// step 1: discover if section in selected-track list:
            boolean detected = false;
            
            for( int checkLoop = 0; checkLoop < listContents.length; checkLoop++)
            {
                if (wd.wrap == listContents[checkLoop])
                {
                	detected = true;
                    break;
                }
            }
            
            if( detected )
            {
            	// ok - here we have to decide whether we draw or not - with all the checkbox states to consider
                for( int j = firstVisibleRegion; j < lastVisibleRegion; j++ )
                {
                	// Only the low 32 bits of each detail value reach drawRegion.
                	// lastVisibleRegion must not exceed MAX_LPOS_REGIONS.
                	drawRegion(e, i, j, (int) wd.erpDetail[j]);
                }
            }
    	}
    }
    
    /**
     * Draws one region of a wrap, split into one stripe per set ERP flag;
     * only flags whose check box is selected are painted.
     */
    void drawRegion( PaintEvent e, int wrap, int region, int erpDetail )
	{
    	if( erpDetail == 0 )
    		return;
    	
    	// Counts every set flag at or above validBits, checked or not, and the row is divided
    	// among all of them. Checked flags pack from the top: 3 flags set, 2 checked and
    	// widthOneTrack 12 give stripes at offsets 0 and 4, and the bottom 4 pixels stay
    	// unpainted.
    	int countFlags = 0;
    	for( int j = validBits; j < 32; j++ ) // bits below validBits are not supported, so skip them
    	{
    		// For j = 31 the mask is negative, but the & test still works.
    		int mask = 1<<j;
            if ((erpDetail & mask) != 0) {
            	countFlags++;
            }
    	}
    	    	
    	// All set bits lie below validBits.
    	if( countFlags == 0)
    		return;
    	
    	double widthOneERPFlag = widthOneTrack / countFlags;
    	int i = 0;

    	for( int j = validBits; j < 32; j++ ) // bits below validBits are not supported, so skip them
    	{
    		int mask = 1<<j;
            if ((erpDetail & mask) != 0)
            {
            	// Check boxes are keyed by the single-bit mask, so a flag without a box is never
            	// painted. The parent must be an ERPMapPanel.
            	Button checkBox = ((ERPMapPanel) parent).checkBoxes.get(new Integer(erpDetail & mask));
            	if(( checkBox != null ) && ( checkBox.getSelection() == true))
                {
            		double y1 = widthOneTrack * wrap + i * widthOneERPFlag;
            		double y2 = y1 + widthOneERPFlag;
            		e.gc.setBackground(getERPColor(erpDetail & mask));
            		// The stripe index advances only for painted flags.
            		i++;
            		
                    double x1 = region * lengthOneSector;
                    double x2 = (region+1) * lengthOneSector;
                    
                    x1 -= offsetX;
                    x2 -= offsetX;
                    y1 -= offsetY;
                    y2 -= offsetY;
                    
                    // Returning ends the whole region. x is the same for every flag, so no later
                    // stripe would be visible either.
                    if (((x1 < 0) && (x2 < 0)) || ((x1 > getClientArea().width) && (x2 > getClientArea().width))) {
                        return;
                    }

                    if ((((y1+widthOneTrack) < 0) || (y1 > getClientArea().height))) {
                        return;
                    }
                                        
                    double drawLength = (x2 - x1);
                    if (x1 < 0) {
                        // clip the rectangle at the left border of the visible area
                        drawLength += x1;
                        x1 = 0;
                    }

                    if (x2 > getClientArea().width) {
                        // clip the rectangle at the right border of the visible area
                        x2 = getClientArea().width;
                        drawLength = getClientArea().width - x1;
                    }

                    // Same height rounding as in drawTachRegions.
                    int drawHeight = (int)(y2 - y1 + 1);

                    if ((y1 + drawHeight) <= (int)y2)
                        drawHeight++;

                    if ((y1 + drawHeight) > (int)y2+1)
                        drawHeight--;       // reduce by one pixel if rounding fails....

                    if (drawHeight == 0)
                        drawHeight = 1;     // minimum height is one pixel

                    e.gc.fillRectangle((int)x1, (int)y1, (int)drawLength + 1, drawHeight);
                }
            }
    	}
	}

    /**
     * Returns the color used for an ERP flag.
     */
    public Color getERPColor( int flag )
    {
    	// Every switch branch overwrites this.
    	Color c = Display.getDefault().getSystemColor (SWT.COLOR_DARK_GRAY);

		switch (flag)
		{
		case 0x00000001:
			c = new Color(Display.getDefault(), 230, 255, 230);
			break;
		case 0x00000002:
			c = new Color(Display.getDefault(), 205, 255, 205);
			break;
		case 0x00000004:
			c = new Color(Display.getDefault(), 100, 255, 100);
			break;
		case 0x00000008:
			c = new Color(Display.getDefault(), 16, 245, 0);
			break;
		case 0x00000010:
			c = new Color(Display.getDefault(), 152, 245, 255);
			break;
		case 0x00000020:
			c = new Color(Display.getDefault(), 142, 229, 238);
			break;
		case 0x00000040:
			c = new Color(Display.getDefault(), 0, 197, 205);
			break;
		case 0x00000080:
			c = new Color(Display.getDefault(), 0, 139, 139);
			break;
		case 0x00000100:
			c = new Color(Display.getDefault(), 196, 196, 196);
			break;
		case 0x00000200:
			c = new Color(Display.getDefault(), 172, 172, 172);
			break;
		case 0x00000400:
			c = Display.getDefault().getSystemColor (SWT.COLOR_DARK_GRAY);
			break;
		case 0x00000800:
			c = new Color(Display.getDefault(), 64, 64, 64);
			break;
		case 0x00001000:
			c = new Color(Display.getDefault(), 255, 64, 255);
			break;
		case 0x00002000:
			c = new Color(Display.getDefault(), 0, 0, 192);
			break;
		case 0x00004000:
			c = new Color(Display.getDefault(), 192, 192, 255);
			break;
		case 0x00008000:
			c = new Color(Display.getDefault(), 135, 206, 255);
			break;
		case 0x00010000:
			c = new Color(Display.getDefault(), 64, 192, 0);
			break;
		case 0x00020000:
			c = new Color(Display.getDefault(), 255, 255, 192);
			break;
		case 0x00040000:
			c = new Color(Display.getDefault(), 238, 238, 0);
			break;
		case 0x00080000:
			c = new Color(Display.getDefault(), 255, 192, 128);
			break;
		case 0x00100000:
			c = new Color(Display.getDefault(), 208, 208, 0);
			break;
		case 0x00200000:
			c = new Color(Display.getDefault(), 255, 255, 128);
			break;
		case 0x00400000:
			c = new Color(Display.getDefault(), 196, 196, 0);
			break;
		case 0x00800000:
			c = Display.getDefault().getSystemColor (SWT.COLOR_BLUE);
			break;
		case 0x01000000:
			c = new Color(Display.getDefault(), 255, 160, 0);
			break;
		case 0x02000000:
			c = new Color(Display.getDefault(), 128, 128, 255);
			break;
		case 0x04000000:
			c = new Color(Display.getDefault(), 255, 255, 64);
			break;
		case 0x08000000:
			c = Display.getDefault().getSystemColor (SWT.COLOR_DARK_GREEN);
			break;
		case 0x10000000:
			c = new Color(Display.getDefault(), 128, 128, 0);
			break;
		case 0x20000000:
			c = new Color(Display.getDefault(), 255, 160, 128);
			break;
		case 0x40000000:
			c = new Color(Display.getDefault(), 255, 128, 128);
			break;
		default:
			c = new Color(Display.getDefault(), 255, 0, 0);
			break;
		}
    	
    	return c;
    }
 }
