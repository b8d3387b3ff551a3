/*
 * Supplies the text, icon, foreground color and tooltip for each cell of a tree that holds
 * devices, their components and update packages. Each instance serves one column, fixed by the
 * index given to the constructor. Icons and colors appear only in column 0. A package's color and
 * its column-2 text come from the eccCommand metadata row whose FILE_NAME equals the package's
 * download file name, read through the same row index. Tooltips are built only for packages and
 * use a monospaced font that is created on first use and released in dispose.
 */
package com.ibm.ts.citi.ecc_client;

import com.ibm.ecc.updateservice.UpdatePackage;
import com.ibm.ts.citi.plugin.hamlet.visual.ImgUtil;

import java.text.SimpleDateFormat;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;

public class DeviceTreeColLabelProvider extends ColumnLabelProvider {


	
	
	
	/**
	 * Column 0 shows names, icons and colors, 1 the serial number, 2 the uCode or FW_LEVEL; for
	 * devices any other index shows "model - serial".
	 */
	private int columnIndex;
	private EccCommand eccCommand;
	/**
	 * Defaults to "Courier New"; on Linux it is replaced by the first scalable installed font
	 * whose name starts with "Monospace", if there is one.
	 */
	private String fontName;
	private Font toolTipFont;
	
	public DeviceTreeColLabelProvider(int column, EccCommand eccCommand) {
		this.columnIndex = column;
		this.eccCommand = eccCommand;
		
        // The OS name is lower-cased so that "Linux" matches; getFontList(null, true) lists the
        // scalable fonts of every face.
        String os = System.getProperty("os.name").toLowerCase();
        this.fontName = "Courier New";
        if (os.indexOf("linux") != -1) {
            FontData[] fontData = Display.getDefault().getFontList(null, true);
            for (int i = 0; i < fontData.length; i++) {
            	if ( fontData[i].getName().startsWith("Monospace") ) {
                	fontName = new String(fontData[i].getName());
                	break;
                }
            }
        }
	}
	
	@Override
	public Color getForeground(Object element) {
		if ( this.columnIndex != 0 ) return null;
		
		// Walk up to the owning device and show a matching package in a different color
		if (element instanceof DeviceTreeECCPackage) { 
			DeviceTreeECCPackage dtep = (DeviceTreeECCPackage) element;
			
			// Climbs the parent chain until it reaches a device. If it reaches a null parent
			// first, no device owns the package and the default color is kept. Every ancestor is
			// cast to DeviceTreeModel.
			DeviceTreeModel o = (DeviceTreeModel) dtep.parent;
			while ( o != null && !(o instanceof DeviceTreeElementDevice) ) {
				o = (DeviceTreeModel) o.parent;
			}
			if ( o != null && o instanceof DeviceTreeElementDevice ) {
				DeviceTreeElementDevice dted = (DeviceTreeElementDevice) o;
				String fileName = dtep.uPackage.getDownloadFilename().toString();
				// mark only packages of non-changer devices
				if ( !dted.isChanger && eccCommand.eccMetaInformation.containsPair("FILE_NAME", fileName)) {
					// The row found for FILE_NAME is also read for FW_LOADID and FW_LEVEL, so all
					// three values belong to one metadata entry.
					int index = eccCommand.eccMetaInformation.indexOf("FILE_NAME", fileName);
					String loadId = eccCommand.eccMetaInformation.getStringValue("FW_LOADID", index);
					String uCode = eccCommand.eccMetaInformation.getStringValue("FW_LEVEL", index);
					// Color applies only when the row's load id equals the device's, ignoring
					// case; any other package keeps the default color.
					if ( loadId != null && loadId.equalsIgnoreCase(dted.loadId) ) {
						// The levels are compared as strings, character by character. For example,
						// device "0950" against package "1000" gives a negative result and dark
						// green, equal levels give dark blue, and a higher device level gives dark
						// red.
						int diff = dted.uCode.compareTo(uCode);
    					if ( diff > 0 ) {
    						return Display.getDefault().getSystemColor( SWT.COLOR_DARK_RED );   						
    					} else if ( diff == 0 ){
    						return Display.getDefault().getSystemColor(SWT.COLOR_DARK_BLUE);
    					} else if ( diff < 0 ) {
    						return Display.getDefault().getSystemColor(SWT.COLOR_DARK_GREEN);
    					}
					}
				}
			}
		
		}
		return null;
	}
	

	
	
	@Override
	public Image getImage(Object element) {
		// Icons are drawn only in the first column.
		if ( this.columnIndex != 0 ) return null;
		
		if (element instanceof DeviceTreeElementDevice) {
			DeviceTreeElementDevice dted = (DeviceTreeElementDevice) element;
			if ( dted.isChanger )
				return ImgUtil.getImageRegistry().get("library");
			else 
				return ImgUtil.getImageRegistry().get("drive");
		} else if ( element instanceof DeviceTreeComponent ) {
		    return ImgUtil.getImageRegistry().get("component");
		} else if ( element instanceof DeviceTreeECCPackage ) {
			DeviceTreeECCPackage dtep = (DeviceTreeECCPackage) element;
			// Packages whose descriptor mentions "metadata" get the "text" icon and all other
			// packages get "binary".
			if ( dtep.isMetaData() ) {
				return ImgUtil.getImageRegistry().get("text");
			} else {
				return ImgUtil.getImageRegistry().get("binary");
			}
		}
		return null;
	}

	
	@Override
	public String getText(Object element) {
		// Devices
		if (element instanceof DeviceTreeElementDevice) {
			DeviceTreeElementDevice dted = (DeviceTreeElementDevice) element;
			if ( columnIndex == 0 )
				return dted.getModelNumber();
			if ( columnIndex == 1 )
				return dted.getSerialNumber();
			if ( columnIndex == 2 )
				return dted.uCode;
			return dted.getModelNumber() + " - " + dted.getSerialNumber();
	
		// Components in a device
		} else if ( element instanceof DeviceTreeComponent ) {
			DeviceTreeComponent dtc = (DeviceTreeComponent) element;
			// Components show their description only in column 0; every other column of a
			// component falls through to the empty string.
			if ( columnIndex == 0 )
				return dtc.description;
			
		// Packages for a component
		} else if ( element instanceof DeviceTreeECCPackage ) {
			DeviceTreeECCPackage dtep = (DeviceTreeECCPackage) element;
			if ( columnIndex == 0 )
				return dtep.getName();

			if ( columnIndex == 2 ) {
				String fileName = dtep.uPackage.getDownloadFilename().toString();
				// Column 2 of a package shows the FW_LEVEL from the matching metadata row. With no
				// matching row, and in columns 1 and above 2, the cell falls through to "".
				if ( this.eccCommand.eccMetaInformation.containsPair("FILE_NAME", fileName)) {
					int index = this.eccCommand.eccMetaInformation.indexOf("FILE_NAME", fileName);
					String uCode = this.eccCommand.eccMetaInformation.getStringValue("FW_LEVEL", index);
					return uCode;
				}
			}
		}
		
		return "";
	}

	
	@Override
	public String getToolTipText(Object element) {
		if (element instanceof DeviceTreeECCPackage) {
			DeviceTreeECCPackage dtep = (DeviceTreeECCPackage) element;
			UpdatePackage up = dtep.uPackage;
			
			// Formats the package timestamp as year-month-day hours:minutes; the padding in the
			// labels keeps the values aligned in the monospaced tooltip font.
			SimpleDateFormat date_format = new SimpleDateFormat ("yyyy-MM-dd HH:mm");

			StringBuffer buff = new StringBuffer();
			buff.append("Description: " + up.getDescription() + "\n");
			buff.append("Descriptor:  " +  up.getDescriptor() + "\n");
			buff.append("Date:        " +  date_format.format(up.getDateTime().getTimeInMillis()) + "\n");
			buff.append("File name:   " + up.getDownloadFilename().toString() + "\n");
			buff.append("File Size:   " + up.getSize() + "\n");
			buff.append("State:       " + up.getState().getValue() + "\n");
			buff.append("Update Id:   " + up.getUpdateId() + "\n");
			buff.append("Enabled:     " + up.isDownloadEnabled() + "\n");
			
			// if the component has no license, fall back to the license of its parent component
			if ( dtep.getParent() instanceof DeviceTreeComponent) {
				DeviceTreeComponent dtc = (DeviceTreeComponent) dtep.getParent();
				String license = dtc.licenseNumber;
				// The fallback goes up one level only, and the parent's value is used even if it
				// is blank too. A null license is appended as "null" by string concatenation.
				if ( license == null || license.trim().equalsIgnoreCase("")) {
					Object o = dtc.getParent();
					if ( o instanceof DeviceTreeComponent ) { 
						dtc = (DeviceTreeComponent) dtc.parent;
						license = dtc.licenseNumber;
					}

				}
				// The license line is last and has no trailing newline. Packages whose parent is
				// not a component get no license line.
				buff.append("License:     " + license);
			}
			return buff.toString();

		}		
		// Allow nothing for other elements
		return null;
	}
	
	/**
	 * Uses the font name chosen in the constructor, at 8 points. The font is made once and
	 * disposed with this provider.
	 */
	public Font getToolTipFont(Object element) {
		if (toolTipFont == null)
			toolTipFont = new Font(Display.getDefault(), new FontData[] {new FontData(fontName, 8, SWT.NORMAL) });
		return toolTipFont;
	}

	@Override
	public void dispose() {
		// Releases the font only if getToolTipFont ever created it.
		if (toolTipFont != null) toolTipFont.dispose();
		super.dispose();
	}
	
	/**
	 * Offsets the tooltip 5 pixels right and 5 down from the pointer; JFace reads this value and
	 * the two delays below when tooltip support is enabled on the viewer.
	 */
	public Point getToolTipShift(Object object) {
		return new Point(5, 5);
	}

	
	/**
	 * Waits 300 ms before the tooltip appears.
	 */
	public int getToolTipDisplayDelayTime(Object object) {
		return 300; // msec
	}

	
	/**
	 * Keeps the tooltip visible for 15 seconds.
	 */
	public int getToolTipTimeDisplayed(Object object) {
		return 15000; // msec
	}
	
	
	
	

}
