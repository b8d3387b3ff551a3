/*
 * A JFace dialog built in three steps: createDialogArea fills an SWT list from the inventory bean
 * and adds the listener that enables OK, createButtonsForButtonBar makes OK start disabled, and
 * okPressed copies the list's selected index into selectionIndex before the dialog closes, so the
 * caller can still read it once the widgets are gone.
 */
package com.ibm.ts.citi.copy;

import com.ibm.ts.citi.model.DataBean;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks which cartridge of a library to load into one of its drives: one row per cartridge of the
 * library's last INVENTORY (VOL_TAG and IO_ADDRESS of the same index). OK is enabled once a row
 * is chosen; getSelectionIndex gives that row's index after the dialog closed.
 */
public class LibraryCartridgeDialog extends Dialog {

	private final DataBean inventoryBean;
	private final InventoryModelDrive drive;
	private List list;
	/**
	 * Stays -1 when the dialog is cancelled or closed without OK.
	 */
	private int selectionIndex = -1;

	public LibraryCartridgeDialog(Shell parentShell, DataBean inventoryBean, InventoryModelDrive drive) {
		super(parentShell);
		this.inventoryBean = inventoryBean;
		this.drive = drive;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(drive.driveSerialNumber + " - Load Cartridge");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		new Label(area, SWT.NONE).setText("Select the cartridge to load into drive " + drive.driveSerialNumber + ":");
		list = new List(area, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.heightHint = 150;
		gd.widthHint = 300;
		list.setLayoutData(gd);
		if (inventoryBean != null) {
			// Only as many rows as the shorter list, so every row has both a tag and an address; 5
			// VOL_TAG values and 4 IO_ADDRESS values give 4 rows.
			int rows = Math.min(inventoryBean.size("VOL_TAG"), inventoryBean.size("IO_ADDRESS"));
			for (int i = 0; i < rows; i++) {
				// String.valueOf turns a null tag into the text "null", so trim never throws here.
				list.add(String.valueOf(inventoryBean.getStringValue("VOL_TAG", i)).trim() + "  (address "
						+ inventoryBean.getStringValue("IO_ADDRESS", i) + ")");
			}
		}
		list.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				getButton(IDialogConstants.OK_ID).setEnabled(list.getSelectionIndex() >= 0);
			}
		});
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		// OK starts disabled, and only the list's selection listener enables it, so OK is pressed
		// only when a row is selected.
		getButton(IDialogConstants.OK_ID).setEnabled(false);
	}

	@Override
	protected void okPressed() {
		// Read before super.okPressed closes the dialog and disposes the list.
		selectionIndex = list.getSelectionIndex();
		super.okPressed();
	}

	public int getSelectionIndex() {
		return selectionIndex;
	}
}
