/*
 * Feeds a JFace tree viewer from DeviceTreeModel nodes: a List input gives the roots, any other
 * input gives none, and each node supplies its children, parent and whether it has children.
 */
package com.ibm.ts.citi.ecc_client;

import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * The input is the list of root devices; every node gives its children.
 */
public class DeviceTreeContentProvider implements ITreeContentProvider {

    @Override
    public Object[] getElements(Object inputElement) {
        if (inputElement instanceof List) {
            return ((List<?>) inputElement).toArray();
        }
        return new Object[0];
    }

    @Override
    public Object[] getChildren(Object parentElement) {
        // Each element must be a DeviceTreeModel; any other element throws ClassCastException.
        return ((DeviceTreeModel) parentElement).getChildren();
    }

    @Override
    public Object getParent(Object element) {
        return ((DeviceTreeModel) element).getParent();
    }

    @Override
    public boolean hasChildren(Object element) {
        return ((DeviceTreeModel) element).hasChildren();
    }
}
