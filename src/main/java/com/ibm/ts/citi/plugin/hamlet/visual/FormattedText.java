/*
 * Wraps an SWT StyledText and turns decoder formatting records into style ranges on it. setText
 * replaces the content, setFormattingInformation replaces every style range, and
 * setSearchInformation then overlays a yellow bold highlight on each case-insensitive match. The
 * highlights must come after the formatting, since setting the full range array would remove them.
 */
package com.ibm.ts.citi.plugin.hamlet.visual;

import java.util.LinkedList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

import town.dataserver.blobdecoder.FieldFormattingData;

public class FormattedText {
	private StyledText theText;

	public FormattedText(Composite parent, int style) {
		theText = new StyledText(parent, style);
	}
	
	public StyledText getStyledTextObject() {
		return theText;
	}

	/**
	 * Entries that are FieldFormattingData are converted and entries that are StyleRange are used
	 * as they are. Font style codes 0 to 3 map to normal, bold, italic, and bold italic; any other
	 * code keeps the StyleRange default.
	 */
	void setFormattingInformation(LinkedList formattingInfo) {
		StyleRange styleRanges[] = new StyleRange[formattingInfo.size()];

		for (int i=0; i<formattingInfo.size(); i++) {
			if (formattingInfo.get(i) instanceof FieldFormattingData) {
				FieldFormattingData ffd = (FieldFormattingData)formattingInfo.get(i);
				styleRanges[i] = new StyleRange();
				styleRanges[i].start = ffd.getStartOffset();
				styleRanges[i].length = ffd.getLength();
				styleRanges[i].foreground = xlateColor(ffd.getForegroundColor());
				styleRanges[i].background = xlateColor(ffd.getBackgroundColor());
				switch(ffd.getFontStyle()) {
				case 0:
					styleRanges[i].fontStyle = SWT.NORMAL;
					break;
				case 1:
					styleRanges[i].fontStyle = SWT.BOLD;
					break;
				case 2:
					styleRanges[i].fontStyle = SWT.ITALIC;
					break;
				case 3:
					styleRanges[i].fontStyle = SWT.BOLD | SWT.ITALIC;
					break;
				}
			}
			if (formattingInfo.get(i) instanceof StyleRange) {
				styleRanges[i] = (StyleRange) formattingInfo.get(i);
			}
		}
		theText.setStyleRanges(styleRanges);
	}	

	/**
	 * Matching ignores case and does not overlap, because the index jumps past each hit; for
	 * example "aa" in "aaaa" is highlighted at offsets 0 and 2.
	 */
	public void setSearchInformation( String search )
	{
		if( (search == null) || (search.length() == 0) )
    		return;

    	String data = theText.getText().toUpperCase();
    	
    	search = search.toUpperCase();
    	
        int index = 0;
        StyleRange[] styleRanges = new StyleRange[1];

        while( (index = data.indexOf(search, index)) >= 0 ) {
        	styleRanges[0] = getHighlightStyle( index, search.length() );
            theText.replaceStyleRanges(index, search.length(), styleRanges);

            index += search.length();
        }
	}
	
	/**
	 * Maps decoder color codes to colors. Codes 4, 8, and 14 create a new Color on each call,
	 * while the others use shared system colors; 10 and any unlisted code give black.
	 */
	Color xlateColor(int configColor) {
		switch(configColor) {
		case 0:
			return theText.getDisplay().getSystemColor (SWT.COLOR_BLACK);
		case 1:
			return theText.getDisplay().getSystemColor (SWT.COLOR_RED);
		case 2:
			return theText.getDisplay().getSystemColor(SWT.COLOR_BLUE);
		case 3:
			return theText.getDisplay().getSystemColor (SWT.COLOR_GREEN);
		case 4:
			return new Color(Display.getDefault(), 255, 255, 192);
		case 5:
			return theText.getDisplay().getSystemColor (SWT.COLOR_GRAY);
		case 6:
			return theText.getDisplay().getSystemColor (SWT.COLOR_CYAN);
		case 7:
			return theText.getDisplay().getSystemColor (SWT.COLOR_MAGENTA);
		case 8:
			return new Color(Display.getDefault(), 255, 165, 0);
		case 9:
			return theText.getDisplay().getSystemColor (SWT.COLOR_WHITE);
		case 11:
			return theText.getDisplay().getSystemColor (SWT.COLOR_DARK_RED);
		case 12:
			return theText.getDisplay().getSystemColor (SWT.COLOR_DARK_BLUE);
		case 13:
			return theText.getDisplay().getSystemColor (SWT.COLOR_DARK_GREEN);
		case 14:
			return new Color(Display.getDefault(), 240, 230, 140);
		case 15:
			return theText.getDisplay().getSystemColor (SWT.COLOR_DARK_GRAY);
		case 16:
			return theText.getDisplay().getSystemColor (SWT.COLOR_DARK_MAGENTA);
		case 255:
			return theText.getDisplay().getSystemColor (SWT.COLOR_WIDGET_BACKGROUND);
		default:
			return theText.getDisplay().getSystemColor (SWT.COLOR_BLACK);
		}
	}

	/**
	 * Builds the style used for search hits: bold black text on a yellow background over the given
	 * range.
	 */
	private StyleRange getHighlightStyle( int startOffset, int length ) {
        StyleRange styleRange = new StyleRange ();
        styleRange.start = startOffset;
        styleRange.length = length;
        styleRange.background = theText.getDisplay().getSystemColor (SWT.COLOR_YELLOW);                                       
        styleRange.foreground = theText.getDisplay().getSystemColor (SWT.COLOR_BLACK);                                       
        styleRange.fontStyle = SWT.BOLD;                          
        return styleRange;
	}

	public void setBackground(Color color) {
		theText.setBackground (color);
	}

	public String getText() {
		return theText.getText();
	}

	public void setText(String text) {
		theText.setText(text);
	}
}
