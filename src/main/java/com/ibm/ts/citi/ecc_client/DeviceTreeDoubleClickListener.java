package com.ibm.ts.citi.ecc_client;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;

/**
 * A double click on a node of the device tree opens or closes it; the package actions run from
 * the context menu only.
 */
public class DeviceTreeDoubleClickListener implements org.eclipse.jface.viewers.IDoubleClickListener {

    public DeviceTreeDoubleClickListener(Composite parent, EccCommand eccCmd, EccView view) {
    }

    @Override
    public void doubleClick(DoubleClickEvent event) {
        Object element = ((IStructuredSelection) event.getSelection()).getFirstElement();
        if (element != null) {
            TreeViewer viewer = (TreeViewer) event.getViewer();
            viewer.setExpandedState(element, !viewer.getExpandedState(element));
        }
    }
}
