/*
 * Drives the copy-and-migration panel end to end. Each test starts an Engine on port 0, connects
 * SocketCommand to it, builds the COPY_VIEW part through CitiView on a real SWT shell, and then
 * clicks the panel's buttons or calls runAction, pumping the display until the engine's replies
 * reach the tree. The panel's buttons, status label and model roots are static fields of
 * CopyAndMigrationPanel, shared through the class, so setUp and tearDown must bracket every test
 * to keep one socket session and one shell at a time. Dialogs are answered by timers queued before
 * the action that opens them, so the dialog is answered while the action waits in it.
 */
package com.ibm.ts.citi.copy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.ts.citi.model.DataBean;
import com.ibm.ts.citi.plugin.citiview.views.CitiView;
import com.ibm.ts.citi.socket.SocketCommand;
import com.ibm.ts.citi.socket.SocketCommandTest;
import com.ibm.ts.citi.util.CitiProperties;
import com.ibm.ts.citi.visual.UiHandler;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stub.engine.Engine;
import stub.engine.Frames;

/**
 * The copy view's jobs: the part COPY_VIEW built by the framework, connected through SocketCommand
 * to the engine stand-in, the engine's replies routed by app_GLOBAL to the panel.
 */
public class CopyJobsTest {

    /**
     * Engine that answers the socket commands; its received list records every request frame,
     * which aSecondScanAsksEachDeviceOnce counts.
     */
    private Engine engine;
    private Shell shell;
    /**
     * Folder in the per-test citi directory where tests create image files before a scan; those
     * files appear under the image directory node.
     */
    private File imageDir;
    /**
     * The panel inside the COPY_PANEL field, used for findObjectInModel; its buttons are reached
     * through static fields instead.
     */
    private CopyAndMigrationPanel panel;

    @Before
    public void setUp() throws IOException {
        // A fresh citi directory for each test keeps images, logs and the engine store from
        // carrying over between tests.
        File citiDir = Files.createTempDirectory("citi").toFile();
        System.setProperty("citi.dir", citiDir.getPath());
        System.setProperty("citi.log.dir", new File(citiDir, "log").getPath());
        // Configs come from citi.bundle.dir, which must already be set when the tests start; they
        // are not copied into the temporary directory.
        System.setProperty("citi.config.dir", System.getProperty("citi.bundle.dir") + "/configs");
        // Copy delay read by the Engine; the abort step needs the copy slow enough to show 10% and
        // then accept Abort before it ends.
        System.setProperty("engine.copyDelay", "40");
        // Port 0 is passed, and the real port is read back with getPort for SOCKET_PORT below; the
        // device list comes from the engine.devices property.
        engine = new Engine(0, new File(System.getProperty("engine.devices")), new File(citiDir, "store")).start();
        CopyAndMigrationPanelTest.drainQueue();
        DataBean config = new DataBean();
        config.addValue("ACTION", "START");
        config.addValue("SOCKET_HOST", "localhost");
        config.addValue("SOCKET_PORT", String.valueOf(engine.getPort()));
        // START opens the session. The reply bean is not inspected, so a failed start only shows
        // later as a timed-out scan.
        SocketCommand.getInstance().execute(config, new DataBean());

        // the part CitiView:COPY_VIEW as e4 makes it
        CitiProperties.modelService = (EModelService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { EModelService.class }, (p, m, a) -> null);
        CitiView view = new CitiView();
        // Only getElementId gets an answer, the view id joined to COPY_VIEW with a colon, which
        // makes CitiView build the copy view; every other MPart call returns null.
        view.currentPart = (MPart) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { MPart.class },
                (p, m, a) -> m.getName().equals("getElementId") ? CitiView.ID_VIEW + ":COPY_VIEW" : null);
        shell = new Shell(Display.getDefault());
        shell.setSize(900, 600);
        // Builds the view's controls on the shell and registers them with UiHandler under the id
        // joined with a dot, the key read on the next line.
        view.createComposite(shell);
        CopyAndMigrationView field = (CopyAndMigrationView) UiHandler.getInstance(CitiView.ID_VIEW + ".COPY_VIEW")
                .getFields().get("COPY_PANEL").getControl();
        // The CopyAndMigrationView wraps the panel as its first child.
        panel = (CopyAndMigrationPanel) field.getChildren()[0];
        imageDir = new File(citiDir, "images");
    }

    @After
    public void tearDown() {
        DataBean config = new DataBean();
        config.addValue("ACTION", "STOP");
        // STOP is sent before the engine stops. The wait below keeps the next test's START from
        // overlapping these socket threads.
        SocketCommand.getInstance().execute(config, null);
        engine.stop();
        waitFor("the socket threads", () -> !SocketCommandTest.socketThreadsRun());
        shell.dispose();
    }

    /**
     * Pumps the SWT event loop until condition holds and fails after 10 seconds. When no event is
     * pending it sleeps 10 ms instead of calling Display.sleep, so conditions changed by
     * background threads are rechecked without anything waking the display.
     */
    private static void waitFor(String what, BooleanSupplier condition) {
        Display display = Display.getDefault();
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // fail throws, so a timeout ends the loop here.
                fail("Timed out waiting for " + what);
            }
            if (!display.readAndDispatch()) {
                try {
                    Thread.sleep(10);
                }
                catch (InterruptedException e) {
                    fail("interrupted");
                }
            }
        }
    }

    /** Answers the next dialog: OK (its default button) or, with ok false, closes it (cancel); with
     * rows, first chooses the first row of its list and keeps that row's text in rows[0]. */
    private void answerDialog(boolean ok, String[] rows) {
        Display display = Display.getDefault();
        // Runs 200 ms later on the UI thread, while the action that opens the dialog is waiting in
        // it.
        display.timerExec(200, () -> {
            for (Shell s : display.getShells()) {
                // Any visible shell other than the test's own is taken as the dialog.
                if (s.isVisible() && s != shell) {
                    if (rows != null) {
                        List list = findList(s);
                        list.setSelection(0);
                        // setSelection fires no event, so a Selection event is sent by hand for
                        // the dialog to register the chosen row.
                        list.notifyListeners(SWT.Selection, new Event());
                        rows[0] = list.getItem(0);
                    }
                    if (ok) {
                        // The default button is pressed for OK; close() is used for cancel.
                        s.getDefaultButton().notifyListeners(SWT.Selection, new Event());
                    }
                    else {
                        s.close();
                    }
                    return;
                }
            }
            // No dialog yet, so try again in 200 ms; this repeats until a dialog shows.
            answerDialog(ok, rows);
        });
    }

    /**
     * Depth-first search through the composite tree for the first List; returns null when there is
     * none.
     */
    private static List findList(org.eclipse.swt.widgets.Composite c) {
        for (org.eclipse.swt.widgets.Control child : c.getChildren()) {
            if (child instanceof List) {
                return (List) child;
            }
            if (child instanceof org.eclipse.swt.widgets.Composite) {
                List l = findList((org.eclipse.swt.widgets.Composite) child);
                if (l != null) {
                    return l;
                }
            }
        }
        return null;
    }

    private static void click(Button button) {
        // Sends the Selection event straight to the listeners, which run even when the button is
        // disabled; tests check getEnabled themselves.
        button.notifyListeners(SWT.Selection, new Event());
    }

    private static void select(Object element) {
        // Sets the selection of the static source tree viewer, which the following click or
        // runAction acts on.
        CopyAndMigrationPanel.treeViewerSource.setSelection(new StructuredSelection(element));
    }

    private InventoryModel node(String identifier) {
        // Searches from the host model root; returns null until a scan has added the identifier.
        return panel.findObjectInModel(CopyAndMigrationPanel.imHost, identifier);
    }

    private void scan() {
        // The scan button disables itself at once. The wait needs it enabled again and drive
        // 1068000201 holding a cartridge, so the scan's results have reached the tree.
        click(CopyAndMigrationPanel.scanButton);
        assertFalse(CopyAndMigrationPanel.scanButton.getEnabled());
        waitFor("the scan", () -> CopyAndMigrationPanel.scanButton.getEnabled()
                && node("1068000201") != null && !node("1068000201").children.isEmpty());
    }

    @Test
    public void scanShowsDrivesLibrariesCartridgesAndImageFiles() throws IOException {
        // OLD.bin carries density code 104 and is expected back with Cartridge Type LTO-6.
        CopyAndMigrationPanelTest.imageFile(imageDir, "OLD.bin", "", "<densityCode>104</densityCode>");
        scan();
        Object[] top = CopyAndMigrationPanel.imHost.getElements();
        // Three roots in order: the library, the drive holding B00001L5, and the image directory.
        assertEquals(3, top.length);
        InventoryModelLibrary lib = (InventoryModelLibrary) top[0];
        assertEquals("78A4512000", lib.libSerialNumber);
        // Two library drives: the first holds A00003L6 taken from address 1027, the second is
        // empty, and A00001L6 and A00002L6 stay in the library inventory.
        assertEquals(2, lib.children.size());
        assertEquals("A00003L6", lib.children.get(0).children.get(0).getName());
        assertEquals("1027", lib.children.get(0).children.get(0).getAttribute("Source Address"));
        assertTrue(lib.children.get(1).children.isEmpty());
        assertEquals("[A00001L6, A00002L6]", lib.inventoryBean.getAllValues("VOL_TAG").toString());
        assertEquals("B00001L5", ((InventoryModel) top[1]).children.get(0).getName());
        InventoryModelDirectory dir = (InventoryModelDirectory) top[2];
        assertEquals("OLD.bin", dir.children.get(0).getName());
        assertEquals("LTO-6", dir.children.get(0).getAttribute("Cartridge Type"));
    }

    @Test
    public void aSecondScanAsksEachDeviceOnce() {
        scan();
        // Frames from the first scan are skipped, so only the second scan's requests are counted.
        int before = engine.received.size();
        scan();
        int tur = 0;
        int inventory = 0;
        // The sublist is copied first because engine threads may add to received while it is being
        // read.
        for (Frames.Bean request : new ArrayList<Frames.Bean>(engine.received.subList(before, engine.received.size()))) {
            tur += "TUR".equals(request.str("_ACTION")) ? 1 : 0;
            inventory += "INVENTORY".equals(request.str("_ACTION")) ? 1 : 0;
        }
        // Three TUR requests and one INVENTORY: the second scan asked each drive and the library
        // once.
        assertEquals(3, tur);
        assertEquals(1, inventory);
    }

    @Test
    public void copyCartridgeToFolderAsksBeforeOverwritingAndAborts() {
        scan();
        // Source cartridge first, then the image directory as target, each confirmed with the
        // select button; only then is Go enabled.
        select(node("B00001L5"));
        click(CopyAndMigrationPanel.selectButton);
        select(CopyAndMigrationPanel.imageDirectory);
        click(CopyAndMigrationPanel.selectButton);
        assertTrue(CopyAndMigrationPanel.goButton.getEnabled());

        click(CopyAndMigrationPanel.goButton);
        // Abort is enabled only while a job runs; Go becoming enabled again marks the end of the
        // job.
        assertTrue(CopyAndMigrationPanel.abortButton.getEnabled());
        waitFor("the copy", () -> CopyAndMigrationPanel.goButton.getEnabled());
        assertTrue(CopyAndMigrationPanel.status.getText().contains("Copy completed"));
        InventoryModel image = CopyAndMigrationPanel.imageDirectory.children.get(0);
        assertEquals("B00001L5.bin", image.getName());
        assertEquals("LTO-5", image.getAttribute("Cartridge Type"));
        assertEquals("1", image.getAttribute("Partition Count"));

        // Go again targets the existing B00001L5.bin. Closing the dialog cancels the job, so the
        // engine's request count must not change.
        int sent = engine.received.size();
        answerDialog(false, null);
        click(CopyAndMigrationPanel.goButton);
        assertEquals(sent, engine.received.size());

        // mode3 with mode1 cleared selects the job whose status ends in Verify aborted; Abort is
        // clicked once 10% shows.
        CopyAndMigrationPanel.mode1.setSelection(false);
        CopyAndMigrationPanel.mode3.setSelection(true);
        click(CopyAndMigrationPanel.goButton);
        waitFor("the first progress", () -> CopyAndMigrationPanel.status.getText().contains("10%"));
        click(CopyAndMigrationPanel.abortButton);
        waitFor("the end", () -> CopyAndMigrationPanel.goButton.getEnabled());
        assertTrue(CopyAndMigrationPanel.status.getText().contains("Verify aborted"));
    }

    @Test
    public void standaloneDriveUnloadsAndLoadsAfterConfirmation() {
        scan();
        // Unload of the standalone drive after OK. The wait needs the drive empty and the scan
        // button enabled again.
        select(node("1068000201"));
        answerDialog(true, null);
        CopyAndMigrationPanel.runAction(CopyAndMigrationPanel.ACTION_UNLOAD);
        waitFor("the unload", () -> node("1068000201").children.isEmpty() && CopyAndMigrationPanel.scanButton.getEnabled());

        select(node("1068000201"));
        answerDialog(true, null);
        // The load asks only for confirmation here, and the drive is expected to hold B00001L5
        // again.
        CopyAndMigrationPanel.runAction(CopyAndMigrationPanel.ACTION_LOAD);
        waitFor("the load", () -> !node("1068000201").children.isEmpty());
        assertEquals("B00001L5", node("1068000201").children.get(0).getName());
    }

    @Test
    public void libraryDriveLoadsFromTheCartridgeDialogAndUnloadsBack() {
        scan();
        select(node("1013000102"));
        // rows[0] receives the first row of the cartridge dialog as the timer answers it.
        String[] rows = new String[1];
        answerDialog(true, rows);
        CopyAndMigrationPanel.runAction(CopyAndMigrationPanel.ACTION_LOAD);
        // Checked as soon as runAction returns, so the dialog has already been answered; the row
        // shows the volume tag and its address.
        assertEquals("A00001L6  (address 1025)", rows[0]);
        waitFor("the load", () -> !node("1013000102").children.isEmpty());
        InventoryModelCartridge cart = (InventoryModelCartridge) node("1013000102").children.get(0);
        assertEquals("A00001L6", cart.serialNumber);
        assertEquals(Integer.valueOf(1025), cart.sourceAddress);
        InventoryModelLibrary lib = (InventoryModelLibrary) node("78A4512000");
        // After A00001L6 moves into the drive, the library inventory holds one tag.
        waitFor("the inventory", () -> lib.inventoryBean.getAllValues("VOL_TAG").size() == 1);

        select(node("1013000102"));
        answerDialog(true, null);
        CopyAndMigrationPanel.runAction(CopyAndMigrationPanel.ACTION_UNLOAD);
        waitFor("the unload", () -> node("1013000102").children.isEmpty()
                && lib.inventoryBean.getAllValues("VOL_TAG").size() == 2);
        // Unload returns A00001L6 to its source address 1025, so the inventory has two tags again,
        // with IO addresses 1025 and 1026.
        assertEquals("[1025, 1026]", lib.inventoryBean.getAllValues("IO_ADDRESS").toString());
    }

    @Test
    public void deleteFileRemovesTheImageAndReadsTheFolderAgain() throws IOException {
        CopyAndMigrationPanelTest.imageFile(imageDir, "A.bin", "", "");
        CopyAndMigrationPanelTest.imageFile(imageDir, "B.bin", "", "");
        scan();
        InventoryModelDirectory dir = CopyAndMigrationPanel.imageDirectory;
        // The folder order is not assumed, so A.bin is picked by name.
        InventoryModel a = dir.children.get(0).getName().equals("A.bin") ? dir.children.get(0) : dir.children.get(1);
        select(a);
        // No dialog is answered and the checks follow at once, so the delete and the folder
        // re-read finish before runAction returns.
        CopyAndMigrationPanel.runAction(CopyAndMigrationPanel.ACTION_DELETE_FILE);
        assertFalse(new File(imageDir, "A.bin").exists());
        assertEquals(1, dir.children.size());
        assertEquals("B.bin", dir.children.get(0).getName());
    }
}
