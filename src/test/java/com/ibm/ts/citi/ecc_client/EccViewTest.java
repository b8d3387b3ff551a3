/*
 * Builds EccView inside a CTabItem of a CTabFolder on a real shell, with the catalog and its
 * licence folder taken from EccCommandTest.catalog(), and checks the device tree, package labels,
 * downloads, previews and licence dialogs. The view fills its tree on background threads, so tests
 * wait by pumping the display until the expected children appear. tearDown waits until no such
 * threads or Eclipse jobs remain before it disposes the shell. Dialogs opened by runAction are
 * answered by a timer that finds shells by title and presses buttons by label.
 */
package com.ibm.ts.citi.ecc_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ibm.ts.citi.model.DataBean;
import com.ibm.ts.citi.plugin.hamlet.visual.HTMLViewerPanel;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** EccView in a CTabFolder, as a host puts it, against the stand-in's catalog. */
public class EccViewTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Display display;
    private Shell shell;
    /**
     * Holds the view's tab; preview and licence actions open further tabs here, which tests count
     * and read.
     */
    private CTabFolder folder;

    @Before
    public void setUp() throws Exception {
        System.setProperty("citi.dir", tmp.getRoot().getPath());
        System.setProperty("citi.log.dir", new File(tmp.getRoot(), "log").getPath());
        File catalog = EccCommandTest.catalog();
        System.setProperty("ECC_CATALOG", catalog.getPath());
        // Licence texts are read through a file URL to the catalog's licenses folder.
        System.setProperty("ECC_LICENSE_URL", "file://localhost" + catalog.getPath() + "/licenses/");
        display = Display.getDefault();
        shell = new Shell(display);
        folder = new CTabFolder(shell, SWT.NONE);
    }

    /** Lets the view's threads and their UI updates end before the next test. */
    @After
    public void tearDown() {
        // Needs three checks in a row, each about 50 ms apart, that find the job manager idle and
        // no thread stack containing "Thread.run(Ecc"; any busy check resets the count to 0.
        for (int quiet = 0; quiet < 3;) {
            boolean idle = Job.getJobManager().isIdle() && Thread.getAllStackTraces().values().stream()
                    .noneMatch(st -> java.util.Arrays.toString(st).contains("Thread.run(Ecc"));
            long end = System.currentTimeMillis() + 50;
            // Events keep being dispatched through each 50 ms slice, so UI updates posted by the
            // threads can run and let the threads finish.
            while (System.currentTimeMillis() < end) {
                if (!display.readAndDispatch()) {
                    Thread.yield();
                }
            }
            quiet = idle ? quiet + 1 : 0;
        }
        shell.dispose();
    }

    /** Rows: a standalone HH5 drive, a TD5 drive of a library, the library, a standalone TD5, a drive not selected. */
    private static DataBean devices(boolean select) {
        DataBean b = new DataBean();
        // Columns match the keys below; the library row is not selected itself, and the last drive
        // is left unselected whatever select is.
        String[][] rows = {
            { "1068000123", "ULT3580-HH5", "", "C7N1", "A1700D8", "" + select },
            { "1310000456", "ULT3580-TD5", "00L4U78B1234", "BBN2", "A1700E2", "" + select },
            { "00L4U78B1234", "3573-TL", "", "B.70", null, "false" },
            { "1068000999", "ULT3580-TD5", "", "BBN2", "A1700E2", "" + select },
            { "1068000777", "ULT3580-HH5", "", "C7N1", "A1700D8", "false" } };
        String[] keys = { "SERIAL_NO", "MODEL_NAME", "CHANGER_NAME", "MICROCODE", "LOAD ID", "SELECTED" };
        for (int i = 0; i < rows.length; i++) {
            for (int k = 0; k < keys.length; k++) {
                // Row i becomes index i of every key, so all six keys hold five values in the same
                // order.
                b.setValue(keys[k], i, rows[i][k]);
            }
        }
        return b;
    }

    /** The view in a tab of the folder, as a host puts it. */
    private EccView view(DataBean content) {
        EccView view = new EccView(folder, SWT.NONE, content);
        // The tab item takes the view as its control, as a host would.
        new CTabItem(folder, SWT.NONE).setControl(view);
        return view;
    }

    private void waitFor(BooleanSupplier condition) {
        // 20-second limit. When nothing is pending, an empty 20 ms timer wakes display.sleep, so
        // the condition is rechecked even if the threads post nothing.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            if (!display.readAndDispatch()) {
                display.timerExec(20, () -> { });
                display.sleep();
            }
        }
    }

    private static DeviceTreeModel child(Object node, int i) {
        return (DeviceTreeModel) ((DeviceTreeModel) node).getChildren()[i];
    }

    /** A built view whose identify thread has filled in the packages of both drives. */
    private EccView identified() {
        EccView view = view(devices(true));
        // Roots in order: the marked changer, the standalone HH5 drive and the standalone TD5; the
        // unselected drive is absent.
        DeviceTreeElementDevice changer = (DeviceTreeElementDevice) view.inputModel.get(0);
        DeviceTreeElementDevice drive = (DeviceTreeElementDevice) view.inputModel.get(1);
        DeviceTreeElementDevice td5 = (DeviceTreeElementDevice) view.inputModel.get(2);
        // Each standalone drive's first component must list both its files, and the library
        // drive's component its requisite, before any action is tried.
        waitFor(() -> drive.hasChildren() && child(drive, 0).getChildren().length == 2 && td5.hasChildren()
                && child(td5, 0).getChildren().length == 2
                && child(changer, 0).hasChildren() && child(child(changer, 0), 0).hasChildren());
        return view;
    }

    /** Presses the buttons, one a dialog, in the dialogs whose title starts with title as they show. */
    private void answer(String title, String... buttons) {
        display.timerExec(100, new Runnable() {
            // Index of the next button; it only advances after a successful press, so each dialog
            // in a chain gets its own button.
            int next = 0;

            public void run() {
                for (Shell s : display.getShells()) {
                    // press searches the shell's whole control tree, and the first matching shell
                    // that has the button is used.
                    if (s.getText().startsWith(title) && press(s, buttons[next])) {
                        next++;
                        break;
                    }
                }
                if (next < buttons.length) {
                    // Reschedules itself every 100 ms until every button has been pressed, with no
                    // limit.
                    display.timerExec(100, this);
                }
            }
        });
    }

    private static boolean press(Control c, String button) {
        if (c instanceof Button && ((Button) c).getText().equals(button)) {
            c.notifyListeners(SWT.Selection, new Event());
            return true;
        }
        if (c instanceof Composite) {
            for (Control child : ((Composite) c).getChildren()) {
                if (press(child, button)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void treeShowsSelectedDevicesUnderTheirMarkedChangersThenComponentsAndPackages() {
        DataBean content = devices(true);
        EccView view = view(content);
        // The library row had SELECTED false, but selecting its drive marks it, and it becomes a
        // root with that drive as its child.
        assertTrue("the drive's changer is marked", content.getBooleanValue("SELECTED", 2));
        assertEquals(3, view.inputModel.size());
        DeviceTreeElementDevice changer = (DeviceTreeElementDevice) view.inputModel.get(0);
        assertTrue(changer.isChanger);
        assertEquals("1310000456", child(changer, 0).getName());
        // Four elements: the three selected drives plus the marked changer.
        assertEquals(4, view.elements.size());

        DeviceTreeElementDevice drive = (DeviceTreeElementDevice) view.inputModel.get(1);
        waitFor(() -> drive.hasChildren() && child(drive, 0).getChildren().length == 2);
        DeviceTreeComponent comp = (DeviceTreeComponent) child(drive, 0);
        DeviceTreeECCPackage fw = (DeviceTreeECCPackage) child(comp, 0);
        assertEquals("LTO5-HH-C7Q0", comp.description);
        assertEquals("lto5hh_C7Q0.fmr", fw.getName());
        // Column 0 supplies names, colours and tooltips; column 2 supplies the level, C7N1 for the
        // drive against C7Q0 for its firmware.
        DeviceTreeColLabelProvider name = (DeviceTreeColLabelProvider) view.treeViewer.getLabelProvider(0);
        DeviceTreeColLabelProvider level = (DeviceTreeColLabelProvider) view.treeViewer.getLabelProvider(2);
        assertEquals("C7N1", level.getText(drive));
        assertEquals("C7Q0", level.getText(fw));
        // Dark green for firmware whose level C7Q0 differs from the drive's C7N1.
        assertEquals(display.getSystemColor(SWT.COLOR_DARK_GREEN), name.getForeground(fw));
        // one tooltip font, however often a tooltip shows
        assertSame(name.getToolTipFont(fw), name.getToolTipFont(fw));
        String tip = name.getToolTipText(fw);
        assertTrue(tip, tip.contains("File name:   lto5hh_C7Q0.fmr") && tip.contains("License:     L-TDRV-0001"));

        // the library's drive gets the requisite whose load id is its own, level equal: blue
        waitFor(() -> child(changer, 0).hasChildren() && child(child(changer, 0), 0).hasChildren());
        // Path changer, library drive, component, requisite LTO5-FH-BBN2; its file is shown dark
        // blue because its level matches the drive's BBN2.
        DeviceTreeModel req = child(child(child(changer, 0), 0), 0);
        assertEquals("LTO5-FH-BBN2", req.getName());
        assertEquals(display.getSystemColor(SWT.COLOR_DARK_BLUE), name.getForeground(child(req, 0)));
    }

    @Test
    public void noDeviceSelectedStartsNoThread() {
        EccView view = view(devices(false));
        // With nothing selected the view only reports it: no device roots and no FixCentral
        // folder.
        assertEquals("No devices have been selected.", view.status.getText());
        assertTrue(view.elements.isEmpty());
        assertFalse(new File(tmp.getRoot(), "FixCentral").exists());
    }

    @Test
    public void previewOpensATabAndDeletesTheFileDownloadKeepsIt() {
        EccView view = identified();
        DeviceTreeComponent comp = (DeviceTreeComponent) child(view.inputModel.get(1), 0);
        // The licence is accepted in advance, so neither action opens a dialog.
        comp.setLicenseAccepted(true);
        File packages = new File(tmp.getRoot(), "input/eccPackages");

        view.treeViewer.setSelection(new StructuredSelection(child(comp, 1)));
        // Previewing the text file opens it in a second tab and leaves no copy in
        // input/eccPackages.
        view.runAction(view.ACTION_PREVIEW);
        waitFor(() -> folder.getItemCount() == 2);
        assertEquals("lto5hh_C7Q0.txt", folder.getItem(1).getText());
        assertFalse(new File(packages, "lto5hh_C7Q0.txt").exists());
        // the tree is enabled again before the result is shown
        assertTrue(view.treeViewer.getTree().getEnabled());
        assertFalse(view.progress.getVisible());

        view.treeViewer.setSelection(new StructuredSelection(child(comp, 0)));
        view.runAction(view.ACTION_DOWNLOAD);
        waitFor(() -> view.status.getText().endsWith(".... done.") && view.status.getText().startsWith("Download"));
        // Download keeps the firmware, 512 bytes, in the same folder.
        assertEquals(512, new File(packages, "lto5hh_C7Q0.fmr").length());
    }

    @Test
    public void failedDownloadAndPreviewAreReportedAsFailed() throws Exception {
        EccView view = identified();
        DeviceTreeComponent comp = (DeviceTreeComponent) child(view.inputModel.get(1), 0);
        comp.setLicenseAccepted(true);
        // a file where the download folder should be
        File packages = new File(tmp.getRoot(), "input/eccPackages");
        // A plain file in place of the download folder makes saving fail; delete only succeeds on
        // a file or an empty folder.
        assertTrue(packages.delete() && packages.createNewFile());

        view.treeViewer.setSelection(new StructuredSelection(child(comp, 0)));
        view.runAction(view.ACTION_DOWNLOAD);
        waitFor(() -> view.status.getText().startsWith("Download:"));
        assertTrue(view.status.getText(), view.status.getText().endsWith("lto5hh_C7Q0.fmr .... failed."));

        view.treeViewer.setSelection(new StructuredSelection(child(comp, 1)));
        view.runAction(view.ACTION_PREVIEW);
        // The status ends in " ...." while the fetch runs, and the wait ends once the result is
        // appended.
        waitFor(() -> !view.status.getText().endsWith(" ...."));
        assertEquals("Fetching information for: lto5hh_C7Q0.txt .... failed.", view.status.getText());
    }

    @Test
    public void licenceDialogDeclineStopsAgreeGoesOnAndTheLicenceOpensATab() {
        EccView view = identified();
        DeviceTreeComponent comp = (DeviceTreeComponent) child(view.inputModel.get(1), 0);
        view.treeViewer.setSelection(new StructuredSelection(child(comp, 0)));
        File fw = new File(tmp.getRoot(), "input/eccPackages/lto5hh_C7Q0.fmr");

        // Queued before runAction, which returns only after the dialog closes; declining leaves
        // the licence not accepted.
        answer("License Acceptance:L-TDRV-0001", "I decline");
        view.runAction(view.ACTION_DOWNLOAD);
        assertFalse(comp.getLicenseAccepted());

        answer("License Acceptance:L-TDRV-0001", "I agree");
        view.runAction(view.ACTION_DOWNLOAD);
        assertTrue(comp.getLicenseAccepted());
        waitFor(() -> fw.exists());

        // The licence opens at once in tab 1 as an HTMLViewerPanel titled with the licence number.
        view.runAction(view.ACTION_LICENSE);
        assertEquals("L-TDRV-0001", folder.getItem(1).getText());
        assertTrue(folder.getItem(1).getControl() instanceof HTMLViewerPanel);

        // without a licence reference View License offers the second dialog
        DeviceTreeComponent none = (DeviceTreeComponent) child(view.inputModel.get(2), 0);
        view.treeViewer.setSelection(new StructuredSelection(child(none, 0)));
        answer("License Acceptance:null", "View License", "I agree");
        view.runAction(view.ACTION_DOWNLOAD);
        assertTrue(none.getLicenseAccepted());
        waitFor(() -> new File(fw.getParentFile(), "lto5fh_BBN2.fmr").exists());
    }
}
