package com.ibm.ts.citi.copy;

/**
 * A root of the copy view's trees: the host's Resources, or the Source or Target entry.
 */
public class InventoryModelHost extends InventoryModel {

	public String hostName;

	public InventoryModelHost(String hostName, boolean remote) {
		this.hostName = hostName;
	}

	@Override
	public String getName() {
		return hostName;
	}

	@Override
	public String getIdentifier() {
		return hostName;
	}
}
