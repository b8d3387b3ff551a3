package com.ibm.ts.citi.copy;

import java.io.File;

/**
 * An image file of a cartridge, in the image folder (or one still to be written by a copy).
 */
public class InventoryModelFile extends InventoryModel {

	public String fileName;
	public File f;

	public InventoryModelFile(String fileName, File f) {
		this.fileName = fileName;
		this.f = f;
	}

	@Override
	public String getName() {
		return fileName;
	}

	@Override
	public String getIdentifier() {
		return f.getAbsolutePath();
	}
}
