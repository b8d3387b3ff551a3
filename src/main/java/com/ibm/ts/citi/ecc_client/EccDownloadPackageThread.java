package com.ibm.ts.citi.ecc_client;

import com.ibm.ecc.common.ECCException;
import com.ibm.ecc.updateservice.UpdateOrderContext;
import com.ibm.ecc.updateservice.UpdatePackage;
import com.ibm.ts.citi.model.DataBean;
import com.ibm.ts.citi.plugin.hamlet.visual.ImgUtil;
import com.ibm.ts.citi.plugin.hamlet.visual.TextViewerPanel;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Display;

/**
 * Runs off the UI thread. It downloads one package, then reports the result in the view.
 */
public class EccDownloadPackageThread implements Runnable {

    private EccCommand eccCmd;
    private EccView view;
    private UpdatePackage upackage;
    private UpdateOrderContext uoc;
    private boolean preview;
    private boolean failed;

    public EccDownloadPackageThread(EccCommand eccCmd, EccView view, UpdatePackage upackage,
            UpdateOrderContext uoc, boolean preview) {
        this.eccCmd = eccCmd;
        this.view = view;
        this.upackage = upackage;
        this.uoc = uoc;
        this.preview = preview;
    }

    /**
     * Run
     */
    public void run() {
        // The download blocks on this thread, so doPreview only starts after it has returned.
        downloadPackage();
        doPreview();
    }

    /**
     * Download an update package
     */
    public void downloadPackage() {
        // The tree is disabled and the progress bar shown before the blocking download. The
        // ECCException is caught, so the tree is re-enabled even when the download fails.
        updateProgressbar(true);
        try {
            upackage.download(uoc);
        } catch (ECCException ece) {
            System.err.println("identifyUpdates() call failed! Generated exception: ");
            System.err.println(ece.toString());
            failed = true;
        }
        updateProgressbar(false);
    }

    /**
     * Update the progressbar in the UI Thread
     * 
     * @param status
     *            whether to show or to hide
     */
    private void updateProgressbar(final boolean status) {

        // For writing to SWT components, you are required to be running in the same Thread as the
        // component was created
        Job job = new Job("Update UI") {
            protected IStatus run(IProgressMonitor monitor) {
                // SWT widgets may only be touched on the UI thread; the Job just hands the update
                // over to it.
                Display.getDefault().asyncExec(new Runnable() {
                    public void run() {
                        view.treeViewer.refresh();
                        view.treeViewer.getTree().setEnabled(!status);
                        view.progress.setVisible(status);
                    }
                });
                return Status.OK_STATUS;
            }
        };
        job.schedule();
        // Wait until the update is handed to the UI thread, so "enable" always follows "disable".
        try {
            job.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Set a statusline in the view after download, and show the downloaded file in a new tab
     * when previewing
     */
    private void doPreview() {

        // For writing to SWT components, you are required to be running in the same Thread as the
        // component was created
        Job job = new Job("Update UI") {
            protected IStatus run(IProgressMonitor monitor) {
                Display.getDefault().asyncExec(new Runnable() {
                    public void run() {
                        if (preview) {
                            view.status.setText("Fetching information for: "
                                    + upackage.getDownloadFilename()
                                    + (failed ? " .... failed." : " .... done."));
                            File f = new File(upackage.getDownloadPathname()
                                    + System.getProperty("file.separator")
                                    + upackage.getDownloadFilename());
                            // A failed download leaves no file here, so the preview stops after
                            // setting the status text.
                            if (!f.exists() || !f.canRead()) {
                                return;
                            }

                            // Add a CTabItem to the "root" CTabFolder
                            DataBean cont = new DataBean();
                            String fileName = upackage.getDownloadFilename().toString();
                            // The tab is given a path built from eccCmd.downloadPath, not the
                            // package path checked above. Both must name the same directory.
                            String filePath = eccCmd.downloadPath.getAbsolutePath();
                            cont.setValue("_FILENAME", 0, filePath + "/" + fileName);
                            // create CTabItem to display the model
                            final CTabItem cti = new CTabItem((CTabFolder) view.parent, SWT.CLOSE);
                            final TextViewerPanel tvp = new TextViewerPanel(view.parent, SWT.NONE);

                            // create the item
                            cti.setControl(tvp);
                            cti.setText(fileName);
                            cti.setImage(ImgUtil.getImageRegistry().get("text"));

                            // The file is deleted right after the tab is filled, so previewed
                            // files do not stay in the download directory.
                            tvp.showInitialData(cont);
                            ((CTabFolder) view.parent).setSelection(cti);

                            // Finally remove the file
                            f.delete();

                        } else {
                            // Without preview the file is kept and its full path is reported.
                            view.status.setText("Download: " + upackage.getDownloadPathname()
                                    + System.getProperty("file.separator")
                                    + upackage.getDownloadFilename()
                                    + (failed ? " .... failed." : " .... done."));
                        }
                    }
                });
                return Status.OK_STATUS;
            }
        };
        job.schedule();
    }
}
