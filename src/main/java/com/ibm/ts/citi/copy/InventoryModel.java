package com.ibm.ts.citi.copy;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A node of the copy view's resource trees (a host, a folder, an image file, a library, a drive or
 * a cartridge) with its children and the attributes shown for it.
 * <p>
 * A node keeps the parent it was first added to: the Source and Target trees show the nodes of
 * the resource tree again under their own entries, and a drive, a file or a cartridge still
 * finds its library, folder or drive through its parent.
 */
public abstract class InventoryModel {

	public InventoryModel parent;
	public List<InventoryModel> children = new ArrayList<InventoryModel>();
	private final Map<String, String> attributes = new LinkedHashMap<String, String>();

	/** The label of the node in the tree. */
	public abstract String getName();

	/** What the engine's replies name the node by: a serial number, a volume tag or a file name. */
	public abstract String getIdentifier();

	public InventoryModel getParent() {
		return parent;
	}

	/** Adds a child; the child's parent is set only when it has none yet. */
	public void addElement(InventoryModel child) {
		children.add(child);
		if (child.parent == null) {
			child.parent = this;
		}
	}

	public void deleteElement(InventoryModel child) {
		children.remove(child);
	}

	public void deleteAllChildren() {
		children.clear();
	}

	public Object[] getElements() {
		return children.toArray();
	}

	/** The node reached by following the first child down; the node itself when it has none. */
	public InventoryModel getFirstLeaf() {
		InventoryModel im = this;
		while (!im.children.isEmpty()) {
			im = im.children.get(0);
		}
		return im;
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}

	public void setAttribute(String name, String value) {
		attributes.put(name, value);
	}

	public String getAttribute(String name) {
		return attributes.get(name);
	}

	/** The attributes as lines "name : value", for the attribute pane and the tooltip. */
	public String getAttributeValues() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : attributes.entrySet()) {
			if (sb.length() > 0) {
				sb.append("\n");
			}
			sb.append(String.format("%-22s: %s", e.getKey(), e.getValue()));
		}
		return sb.toString();
	}
}
