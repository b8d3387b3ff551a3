package com.ibm.ts.citi.copy;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;

/**
 * Listens for any tree selections on the inventory tree.
 */
public class InventoryTreeSelectionListener implements ISelectionChangedListener 
{
	Text objAttributes;
	/**
	 * Constructor
	 * @param objAttributes The Text field object for the attributes
	 */
	public InventoryTreeSelectionListener(Text objAttributes) 
	{
		super();
		this.objAttributes=objAttributes;
		
		// Picks the font the same way as InventoryTreeLabelProvider, once at construction.
		String os = System.getProperty("os.name").toLowerCase();
		String fontName = "Courier New";
		
		if (os.indexOf("linux") !=-1)
		{
			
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
		final Font font = new Font(Display.getDefault(), new FontData[] { new FontData(fontName, 8, SWT.NORMAL) });
		objAttributes.setFont(font);
		// The font goes with the attribute text.
		objAttributes.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				font.dispose();
			}
		});
	}

	/**
	 * Tree selection changed, update the attribute field.
	 * @param event Instance of SelectionChangedEvent.
	 */
	public void selectionChanged(final SelectionChangedEvent event) {
		
		// An empty selection leaves the attribute text and both buttons as they were.
		if (event.getSelection().isEmpty()) {
			return;
		}
		
		if (event.getSelection() instanceof IStructuredSelection) 
		{
			final IStructuredSelection selection = (IStructuredSelection) event.getSelection();
			Object elementSelected = selection.getFirstElement();
			
			if (elementSelected instanceof InventoryModel) 
			{
				final InventoryModel im = (InventoryModel) elementSelected;
				objAttributes.setText(im.getAttributeValues());
			}
			
			//set select button state
			CopyAndMigrationPanel.selectButton.setEnabled(false);
			// Select starts disabled. With no source, only a cartridge or file enables it and a
			// directory never does. With a source, the source's first leaf decides.
			if (elementSelected instanceof InventoryModelCartridge ||
					elementSelected instanceof InventoryModelFile ||
					elementSelected instanceof InventoryModelDirectory)
			{
				//if source is empty, "enable" select button if element is a volume or file.
				if (CopyAndMigrationPanel.sourceObject.children.isEmpty())
				{
					if (elementSelected instanceof InventoryModelCartridge ||
							elementSelected instanceof InventoryModelFile) {
						CopyAndMigrationPanel.selectButton.setEnabled(true);
					}
				}
				//if source is not empty, decide whether the element can be the target
				if (!CopyAndMigrationPanel.sourceObject.children.isEmpty())
				{
					InventoryModel im = CopyAndMigrationPanel.sourceObject.getFirstLeaf();
					//source is a file and element is a file or directory
					if (im instanceof InventoryModelFile)
					{
						// A file source cannot take a file or directory target, so Select stays
						// disabled.
						if (elementSelected instanceof InventoryModelFile ||
								elementSelected instanceof InventoryModelDirectory)
						{
							CopyAndMigrationPanel.selectButton.setEnabled(false);
						}
						else
							CopyAndMigrationPanel.selectButton.setEnabled(true);
					} else
					//otherwise enable unless the element is the source itself
						if (!im.equals(elementSelected))
						{
							CopyAndMigrationPanel.selectButton.setEnabled(true);
						}
				}
			}
			//set unselect button state
			if (!CopyAndMigrationPanel.sourceObject.children.isEmpty() || !CopyAndMigrationPanel.targetObject.children.isEmpty())
			{
				//disable if selectedElement = source
				if (!elementSelected.equals(CopyAndMigrationPanel.sourceObject.getFirstLeaf()))
				{
					// This listener only enables Unselect. ButtonListener disables it once the
					// source is cleared.
					CopyAndMigrationPanel.unselectButton.setEnabled(true);
				}
			}
			//if source & dest not empty
			if (!CopyAndMigrationPanel.sourceObject.children.isEmpty() && !CopyAndMigrationPanel.targetObject.children.isEmpty()) {
				// Once source and target are both set, Select is disabled no matter what the
				// checks above decided.
				CopyAndMigrationPanel.selectButton.setEnabled(false);
			}
		}
	}
}
