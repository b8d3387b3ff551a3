package com.ibm.ts.citi.copy;

/**
 * The cartridge in a drive: its volume tag, and the library address it came from (where an
 * unload puts it back).
 */
public class InventoryModelCartridge extends InventoryModel {

	public String serialNumber;
	public Integer sourceAddress;

	public InventoryModelCartridge(String serialNumber, Integer sourceAddress) {
		this.serialNumber = serialNumber;
		this.sourceAddress = sourceAddress;
	}

	@Override
	public String getName() {
		return serialNumber;
	}

	@Override
	public String getIdentifier() {
		return serialNumber;
	}
}
