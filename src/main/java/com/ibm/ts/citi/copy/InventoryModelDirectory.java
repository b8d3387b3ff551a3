package com.ibm.ts.citi.copy;

import java.io.File;

/**
 * The image folder: its image files are the children.
 */
public class InventoryModelDirectory extends InventoryModel {

	public String dirName;
	public File f;

	public InventoryModelDirectory(String dirName, File f) {
		this.dirName = dirName;
		this.f = f;
	}

	@Override
	public String getName() {
		return dirName;
	}

	@Override
	public String getIdentifier() {
		return f.getAbsolutePath();
	}
}
