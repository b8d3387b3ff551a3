/*
 * Supplies the icon, name and tooltip for the copy panel's inventory tree, with one provider per
 * column; only column 0 shows an icon and a name. Tooltips show the node's attribute values in a
 * small monospaced font whose name is fixed in the constructor: Courier New by default, or on
 * Linux the first scalable installed font whose name starts with Monospace. The tooltip Font is
 * built lazily on first request and released in dispose.
 */
package com.ibm.ts.citi.copy;

import com.ibm.ts.citi.visual.util.ImgUtil;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;

/**
 * Provides labels for the inventory tree.
 */
public class InventoryTreeLabelProvider extends ColumnLabelProvider {
    private String fontName;
    private int columnIndex;
    private Font toolTipFont;
	/**
	 * Constructor
	 * @param column The column index for the label provider
	 */
	public InventoryTreeLabelProvider(int column) {
		this.columnIndex = column;
		String os = System.getProperty("os.name").toLowerCase();
		fontName = "Courier New";
		if (os.indexOf("linux") !=-1)
		{
			// The true flag lists scalable fonts only; if none match, Courier New is kept.
			FontData[] fontData = Display.getDefault().getFontList(null, true);
			for(int i = 0; i < fontData.length; i++)
			{
			    if( fontData[i].getName().startsWith("Monospace") )
			      {
			        fontName=fontData[i].getName();
			        break;
			      }
			}
		}
	}
	
	
	/** {@inheritDoc} */
	@Override
	public Image getImage(final Object element) {
		
		if (columnIndex != 0)	return null;
		
		// Each model type maps to a key in the shared image registry; unknown types get no icon.
		if (element instanceof InventoryModelHost) return ImgUtil.getImageRegistry().get("HOST");
		
		else if (element instanceof InventoryModelFile) return ImgUtil.getImageRegistry().get("FILE");
		
		else if(element instanceof InventoryModelDirectory) return ImgUtil.getImageRegistry().get("DIR");
	
		else if (element instanceof InventoryModelLibrary) return ImgUtil.getImageRegistry().get("LIBRARY");
		
		else if (element instanceof InventoryModelDrive) return ImgUtil.getImageRegistry().get("DRIVE");
		
		else if (element instanceof InventoryModelCartridge) return ImgUtil.getImageRegistry().get("MEDIA");
		
		
		return null;
	}

	
	/** {@inheritDoc} */
	@Override
	public String getText(final Object element) {
		// Elements must be InventoryModel instances; any other object fails the cast, even in
		// columns other than 0, which return an empty string.
		final InventoryModel im = (InventoryModel) element;
		String name = "";
		if (columnIndex == 0) {
			name = im.getName();
		}
		return name;
	}

	@Override
	public String getToolTipText(Object element) {
		if (element instanceof InventoryModel)
		{
			InventoryModel im = (InventoryModel)element;
		     return im.getAttributeValues();
		}
		else
		{
			return "";
		}
	}
	
	public Font getToolTipFont(Object object) {
	    // Builds the Font on the first call; dispose releases it.
	    if (toolTipFont == null)
	        toolTipFont = new Font(Display.getDefault(), new FontData[] { new FontData(fontName, 8, SWT.NORMAL) });
	    return toolTipFont;
	  }

	@Override
	public void dispose() {
		if (toolTipFont != null)
			toolTipFont.dispose();
		super.dispose();
	}
	
	public Point getToolTipShift(Object object) {
	    // The tooltip appears 5 pixels right of and below the cursor after 300 ms and stays for 15
	    // seconds.
	    return new Point(5, 5);
	  }
	  
	  public int getToolTipDisplayDelayTime(Object object) {
	    return 300; // msec
	  }
	  
	  public int getToolTipTimeDisplayed(Object object) {
	    return 15000; // msec
	  }
	}
