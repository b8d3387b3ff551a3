package com.ibm.ts.citi.copy;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;

/**
 * A double-click on a node of the resource tree opens it, or closes it when it is open.
 */
public class InventoryTreeDoubleClickListener implements IDoubleClickListener {

	@Override
	public void doubleClick(DoubleClickEvent event) {
		TreeViewer viewer = (TreeViewer) event.getViewer();
		Object element = ((IStructuredSelection) event.getSelection()).getFirstElement();
		if (element != null) {
			viewer.setExpandedState(element, !viewer.getExpandedState(element));
		}
	}
}
