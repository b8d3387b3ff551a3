package com.ibm.ts.citi.copy;

import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * Gives the inventory trees their nodes: the input is a list of root nodes, and every node's
 * children are its elements.
 */
public class InventoryTreeContentProvider implements ITreeContentProvider {

	@Override
	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof List) {
			return ((List<?>) inputElement).toArray();
		}
		return getChildren(inputElement);
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof InventoryModel) {
			return ((InventoryModel) parentElement).getElements();
		}
		return new Object[0];
	}

	@Override
	public Object getParent(Object element) {
		if (element instanceof InventoryModel) {
			return ((InventoryModel) element).getParent();
		}
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		return element instanceof InventoryModel && !((InventoryModel) element).children.isEmpty();
	}
}
