/*
 * Drives the two-step source/target choice of the copy panel. One listener class serves both the
 * select and unselect buttons and tells them apart by comparing its stored button to the panel's
 * static fields. All state lives in static fields of CopyAndMigrationPanel: sourceObject and
 * targetObject hold the chosen nodes, the tree viewers show them, and the Go button is enabled
 * only once both hold children. Select first takes a file or cartridge as the source, then on a
 * later click a directory, cartridge or file as the target; unselect undoes the target first, then
 * the source.
 */
package com.ibm.ts.citi.copy;

import java.io.File;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;

public class ButtonListener implements SelectionListener
{		
	/**
	 * The button this instance serves; a click does something only when it is the panel's select
	 * or unselect button.
	 */
	Button button;
	
	public ButtonListener(Button button)
	{
		this.button=button;
	}
	
	@Override
	public void widgetSelected(SelectionEvent e) {
		if (button.equals(CopyAndMigrationPanel.selectButton))
		{
			IStructuredSelection selection = (IStructuredSelection)CopyAndMigrationPanel.treeViewerSource.getSelection();
			InventoryModel elementSelected=(InventoryModel)selection.getFirstElement();
			//zero elements in source & dest & selected element is a file or cartridge: it becomes the source
			if (CopyAndMigrationPanel.sourceObject.children.isEmpty() && CopyAndMigrationPanel.targetObject.children.isEmpty()
					 && elementSelected!=null && (elementSelected instanceof InventoryModelFile ||
							 elementSelected instanceof InventoryModelCartridge ))
			{
				CopyAndMigrationPanel.sourceObject.deleteAllChildren();
				CopyAndMigrationPanel.targetObject.deleteAllChildren();
				
				if(elementSelected instanceof InventoryModelFile)
				{
					InventoryModelFile imf = (InventoryModelFile)elementSelected;
					// A file is shown under a fresh copy of its parent directory, so the tree
					// holds just that file; the parent must be an InventoryModelDirectory or the
					// cast fails.
					InventoryModel dir = new InventoryModelDirectory(((InventoryModelDirectory)imf.parent).dirName,((InventoryModelDirectory)imf.parent).f);
					dir.addElement(elementSelected);
					CopyAndMigrationPanel.sourceObject.addElement(dir);
				}
				else
				{
					// A cartridge is added through its parent node itself, not through a copy.
					CopyAndMigrationPanel.sourceObject.addElement(elementSelected.getParent());
				}
				// Resets the source tree selection to the host node after each choice.
				CopyAndMigrationPanel.treeViewerSource.setSelection(new StructuredSelection(CopyAndMigrationPanel.imHost),true);
				CopyAndMigrationPanel.treeViewerDest.expandAll();
				CopyAndMigrationPanel.treeViewerDest.refresh();
				
				if (CopyAndMigrationPanel.sourceObject.children.isEmpty())
				{
					CopyAndMigrationPanel.selectButton.setText("Select Source");
				}
				else
				{
					CopyAndMigrationPanel.selectButton.setText("Select Target");
				}
				// Returning here is needed because the source is now non-empty, so otherwise the
				// target branch below would take the same element as the target on this click.
				return;
			}

			//with a source & zero elements in destination & dest is a directory, cartridge or file
			if (!CopyAndMigrationPanel.sourceObject.children.isEmpty() && CopyAndMigrationPanel.targetObject.children.isEmpty() && elementSelected!=null &&
					(elementSelected instanceof InventoryModelDirectory || elementSelected instanceof InventoryModelCartridge ||
							elementSelected instanceof InventoryModelFile))
			{
				//construct a target object to match source
				InventoryModel target = elementSelected.getParent();
				if (elementSelected instanceof InventoryModelDirectory)
				{
					InventoryModelDirectory imd = (InventoryModelDirectory)elementSelected;
					InventoryModel dir = new InventoryModelDirectory(imd.dirName, imd.f);
					target= dir;
					//if source is cartridge then construct corresponding file name.
					InventoryModel im = CopyAndMigrationPanel.sourceObject.getFirstLeaf();
					// When the source is a cartridge and the target a directory, a new .bin file
					// named from the cartridge serial number goes into the directory copy; for
					// example, serial ABC becomes ABC.bin, or ABC.001.bin if ABC.bin exists.
					if (im instanceof InventoryModelCartridge)
					{
						InventoryModelCartridge imc = (InventoryModelCartridge)im;
						String fileName = findNewFileName(imd,imc.serialNumber,".bin");
						InventoryModelFile imf = new InventoryModelFile(fileName, new File(imd.f.getAbsolutePath()+System.getProperty("file.separator")+fileName));
						dir.addElement(imf);
					}
				}
				
				if (elementSelected instanceof InventoryModelFile)
				{
					InventoryModelFile imf = (InventoryModelFile)elementSelected;
					InventoryModel dir = new InventoryModelDirectory(((InventoryModelDirectory)imf.parent).dirName,((InventoryModelDirectory)imf.parent).f);
					dir.addElement(elementSelected);
					target = dir;
				}
				
				CopyAndMigrationPanel.treeViewerSource.setSelection(new StructuredSelection(CopyAndMigrationPanel.imHost),true);
				CopyAndMigrationPanel.targetObject.addElement(target);
				CopyAndMigrationPanel.treeViewerDest.expandAll();
				CopyAndMigrationPanel.treeViewerDest.refresh();
			}
			//with a source & with a destination
			if (!CopyAndMigrationPanel.sourceObject.children.isEmpty() && !CopyAndMigrationPanel.targetObject.children.isEmpty())
			{
				CopyAndMigrationPanel.goButton.setEnabled(true);
			}
			else
			{
				//set GO button to disabled.
				CopyAndMigrationPanel.goButton.setEnabled(false);
			}
		}
		 
		if (button.equals(CopyAndMigrationPanel.unselectButton))
		{
			CopyAndMigrationPanel.goButton.setEnabled(false);
			CopyAndMigrationPanel.treeViewerDest.refresh();
			CopyAndMigrationPanel.treeViewerSource.setSelection(new StructuredSelection(CopyAndMigrationPanel.imHost),true);
			
			// Unselect removes the most recent choice: the target if one exists, otherwise the
			// source, which also disables unselect.
			if (!CopyAndMigrationPanel.targetObject.children.isEmpty())
			{
				CopyAndMigrationPanel.targetObject.deleteAllChildren();
				CopyAndMigrationPanel.selectButton.setText("Select Target");
			}
			else
			{
				if (!CopyAndMigrationPanel.sourceObject.children.isEmpty())
				{
					CopyAndMigrationPanel.sourceObject.deleteAllChildren();
					CopyAndMigrationPanel.selectButton.setText("Select Source");
					CopyAndMigrationPanel.unselectButton.setEnabled(false);
				}
			}
			CopyAndMigrationPanel.treeViewerDest.refresh();
		}
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
	}


	/**
	 * Picks the first name not present in the directory: base plus extension, then base.001,
	 * base.002 and so on, with three-digit padding up to 999. Only the name is returned, not the
	 * path. For base T1 and .bin, with T1.bin and T1.001.bin present, the loop returns T1.002.bin.
	 */
	public static String findNewFileName(InventoryModelDirectory imd,String fileBaseName, String fileExtension) {
		File f = imd.f;
		int index = 0;
		String fileName = "";
		File newFile;
		do {
			if (index == 0) {
				fileName = fileBaseName + fileExtension;
			} else {
				fileName = fileBaseName + "." + String.format("%03d", index) + fileExtension;
			}
			newFile = new File(f.getAbsolutePath(), fileName);
			index++;
		} while (newFile.exists());
		
		return newFile.getName();
	}

}
