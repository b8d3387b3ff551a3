package com.ibm.ts.citi.copy;

import com.ibm.ts.citi.model.DataBean;

/**
 * A tape drive from the scan, standalone or in a library: the cartridge it holds is its child.
 */
public class InventoryModelDrive extends InventoryModel {

	public String modelName;
	public String driveSerialNumber;

	public InventoryModelDrive(String modelName, String driveSerialNumber, DataBean scanBean) {
		this.modelName = modelName;
		this.driveSerialNumber = driveSerialNumber;
	}

	@Override
	public String getName() {
		return modelName + " (" + driveSerialNumber + ")";
	}

	@Override
	public String getIdentifier() {
		return driveSerialNumber;
	}
}
