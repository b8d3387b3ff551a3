package com.ibm.ts.citi.copy;

import com.ibm.ts.citi.model.DataBean;

/**
 * A tape library from the scan: its drives are the children; inventoryBean holds the VOL_TAG and
 * IO_ADDRESS lists of its last INVENTORY.
 */
public class InventoryModelLibrary extends InventoryModel {

	public String modelName;
	public String libSerialNumber;
	public DataBean inventoryBean;

	public InventoryModelLibrary(String modelName, String libSerialNumber, DataBean scanBean) {
		this.modelName = modelName;
		this.libSerialNumber = libSerialNumber;
	}

	public String getLibSerialNumber() {
		return libSerialNumber;
	}

	@Override
	public String getName() {
		return modelName + " (" + libSerialNumber + ")";
	}

	@Override
	public String getIdentifier() {
		return libSerialNumber;
	}
}
