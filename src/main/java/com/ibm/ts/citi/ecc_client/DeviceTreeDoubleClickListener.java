package com.ibm.ts.citi.ecc_client;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;

/**
 * A double click on a package runs its first context menu action (Preview for a metadata package,
 * Download otherwise); on any other node it opens or closes the node.
 */
public class DeviceTreeDoubleClickListener implements org.eclipse.jface.viewers.IDoubleClickListener {

    private EccCommand eccCmd;
    private EccView view;

    public DeviceTreeDoubleClickListener(Composite parent, EccCommand eccCmd, EccView view) {
        this.eccCmd = eccCmd;
        this.view = view;
    }

    @Override
    public void doubleClick(DoubleClickEvent event) {
        Object element = ((IStructuredSelection) event.getSelection()).getFirstElement();
        if (element instanceof DeviceTreeECCPackage) {
            if (eccCmd.eccWorks)
                view.runAction(((DeviceTreeECCPackage) element).isMetaData() ? view.ACTION_PREVIEW : view.ACTION_DOWNLOAD);
        }
        else if (element != null) {
            TreeViewer viewer = (TreeViewer) event.getViewer();
            viewer.setExpandedState(element, !viewer.getExpandedState(element));
        }
    }
}
