/*
 * Tests the copy panel's tree, buttons and file handling with a temporary citi directory set as
 * citi.dir and a real shell, but no engine. Requests the panel sends stay on the socket input
 * queue, which drainQueue empties and sentCopyRequest pops. The panel's trees, buttons, image
 * folder, source and target are static fields of CopyAndMigrationPanel, so each test works on the
 * panel built by the latest view. imageFile writes image files ending in a trailer of tags, which
 * addImageFiles reads back as attributes.
 */
package com.ibm.ts.citi.copy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ibm.ts.citi.common.CitiInputQueue;
import com.ibm.ts.citi.model.DataBean;
import com.ibm.ts.citi.socket.SocketCommand;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The copy panel's rules that need no engine. */
public class CopyAndMigrationPanelTest {

    private File citiDir;
    private Shell shell;
    private CopyAndMigrationPanel panel;

    @Before
    public void setUp() throws IOException {
        citiDir = Files.createTempDirectory("citi").toFile();
        // Set before the view is built, so the panel's default image folder and its log land in
        // the temporary directory.
        System.setProperty("citi.dir", citiDir.getPath());
        System.setProperty("citi.log.dir", new File(citiDir, "log").getPath());
        shell = new Shell(Display.getDefault());
        CopyAndMigrationView view = new CopyAndMigrationView(shell, SWT.NONE);
        // The view's first child is the panel under test.
        panel = (CopyAndMigrationPanel) view.getChildren()[0];
        // Drops whatever the panel queued while being built, so later pops see only the test's own
        // request.
        drainQueue();
    }

    @After
    public void tearDown() {
        shell.dispose();
    }

    /** Empties the socket queue the panel sends to (no sender runs in these tests). */
    static void drainQueue() {
        CitiInputQueue queue = CitiInputQueue.getInstance(SocketCommand.QUEUE_INSTANCE_KEY);
        DataBean marker = new DataBean();
        // Pushes a marker and pops until it comes back, which empties the queue without knowing
        // its size; the loop relies on pop returning items in push order.
        queue.push(marker);
        while (queue.pop() != marker) {
        }
    }

    /** An image file: data, a VCI block of vci right before the trailer, then the trailer. */
    static File imageFile(File dir, String name, String vci, String trailerTags) throws IOException {
        File f = new File(dir, name);
        // 1000 zero bytes of data precede the VCI block.
        byte[] data = new byte[1000];
        // byteCount covers the data and the VCI block but not the trailer; with the VCI LTFS block
        // used below it is 1000 + 8 = 1008.
        int byteCount = data.length + vci.length();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
            out.write(vci.getBytes(StandardCharsets.US_ASCII));
            // The trailer is the given tags followed by byteCount, all in ASCII, and it ends the
            // file.
            out.write((trailerTags + "<byteCount>" + byteCount + "</byteCount>").getBytes(StandardCharsets.US_ASCII));
        }
        return f;
    }

    private static void click(Button button) {
        // Fires the button's selection listeners directly, as a click would, without an event
        // loop.
        button.notifyListeners(SWT.Selection, new Event());
    }

    private static void select(Object element) {
        // Setting the selection on the static source viewer fires its selection listeners; the
        // button assertions after each call depend on them.
        CopyAndMigrationPanel.treeViewerSource.setSelection(new StructuredSelection(element));
    }

    @Test
    public void imageDirDefaultsToAFolderInTheCitiDirectory() {
        // The default image folder is images under citi.dir, and it exists as a directory.
        assertEquals(new File(citiDir, "images").getAbsolutePath(), CopyAndMigrationPanel.imageDirectory.f.getAbsolutePath());
        assertTrue(CopyAndMigrationPanel.imageDirectory.f.isDirectory());
    }

    @Test
    public void scanResultShowsTheDefaultImageFolderWhenTheSavedOneIsGone() throws IOException {
        // A saved settings file points IMAGE_DIR at a folder that does not exist.
        Files.write(new File(citiDir, "SETTINGS.xml").toPath(), ("<databean><value key=\"IMAGE_DIR\">"
                + new File(citiDir, "gone").getAbsolutePath() + "</value></databean>").getBytes(StandardCharsets.UTF_8));
        CopyAndMigrationPanel.imageDirectory = null; // as at the program's start
        CopyAndMigrationPanel second = (CopyAndMigrationPanel) new CopyAndMigrationView(shell, SWT.NONE).getChildren()[0];
        DataBean scan = new DataBean();
        scan.addValue("_CONFIG_NAME", "seq_METRO-SCAN-RESPONSE");
        scan.addValue("SERIAL_NO", "D1");
        scan.addValue("MODEL_NAME", "LTO5");
        scan.addValue("DEVICE_TYPE", "1");
        // A scan response with one drive; afterwards the default folder must be in use and must be
        // the host's second child.
        second.updateContent(scan);
        drainQueue();
        assertEquals(new File(citiDir, "images").getAbsolutePath(), CopyAndMigrationPanel.imageDirectory.f.getAbsolutePath());
        // The host's second child is the same object the static field holds.
        assertSame(CopyAndMigrationPanel.imageDirectory, CopyAndMigrationPanel.imHost.children.get(1));
    }

    @Test
    public void toolTipFontIsMadeOnceAndReleasedWithTheTree() {
        // getToolTipFont returns the same font for different elements, and disposing the shell
        // releases it.
        InventoryTreeLabelProvider labels = (InventoryTreeLabelProvider) CopyAndMigrationPanel.treeViewerDest.getLabelProvider();
        Font font = labels.getToolTipFont(CopyAndMigrationPanel.sourceObject);
        assertSame(font, labels.getToolTipFont(CopyAndMigrationPanel.targetObject));
        // Disposing the shell here makes tearDown's dispose a no-op, as SWT ignores dispose on a
        // disposed widget.
        shell.dispose();
        assertTrue(font.isDisposed());
    }

    @Test
    public void scanRowsPlaceDrivesUnderTheirLibraries() {
        DataBean scan = new DataBean();
        // Every key gets one value per row, so index i of each key describes row i. D1 and D3 name
        // changer L1, L1 has device type 8, and D2 names no changer.
        String[][] rows = { // SERIAL_NO, MODEL_NAME, CHANGER_NAME, DEVICE_TYPE, HOST
                { "D1", "LTO5", "L1", "1", "1" }, { "L1", "LIB", "", "8", "2" }, { "D2", "LTO6", "", "1", "3" },
                { "D3", "LTO4", "L1", "1", "4" } };
        for (String[] row : rows) {
            scan.addValue("SERIAL_NO", row[0]);
            scan.addValue("MODEL_NAME", row[1]);
            scan.addValue("CHANGER_NAME", row[2]);
            scan.addValue("DEVICE_TYPE", row[3]);
            scan.addValue("HOST", row[4]);
            // BUS, SCSI and LUN are the same in every row; together with HOST they form the
            // H-B-T-L attribute, such as H2-B0-T3-L0 for L1 in the second row.
            scan.addValue("BUS", "0");
            scan.addValue("SCSI", "3");
            scan.addValue("LUN", "0");
        }
        // a drive past the end of the CHANGER_NAME list stands alone
        scan.addValue("SERIAL_NO", "D4");
        scan.addValue("MODEL_NAME", "LTO7");
        scan.addValue("DEVICE_TYPE", "1");
        panel.addDevicesFromScan(scan, CopyAndMigrationPanel.imHost);

        Object[] top = CopyAndMigrationPanel.imHost.getElements();
        // The top level holds the library first, then the standalone drives D2 and D4.
        assertEquals(3, top.length);
        InventoryModelLibrary lib = (InventoryModelLibrary) top[0];
        assertEquals("L1", lib.libSerialNumber);
        assertEquals("H2-B0-T3-L0", lib.getAttribute("H-B-T-L"));
        assertEquals(2, lib.children.size());
        assertEquals("D1", ((InventoryModelDrive) lib.children.get(0)).driveSerialNumber);
        assertEquals("H1-B0-T3-L0", lib.children.get(0).getAttribute("H-B-T-L"));
        assertEquals("D3", ((InventoryModelDrive) lib.children.get(1)).driveSerialNumber);
        assertEquals("D2", ((InventoryModelDrive) top[1]).driveSerialNumber);
        assertEquals("D4", ((InventoryModelDrive) top[2]).driveSerialNumber);
        // The lookup by serial ignores case: l1 finds L1.
        assertSame(lib, panel.findObjectInModel(CopyAndMigrationPanel.imHost, "l1"));
    }

    @Test
    public void readXMLTagValueNeedsBothTagsAndContent() {
        // The buffer holds a complete numeric tag, an empty tag and an opening tag with no closing
        // tag.
        byte[] buffer = "xx<byteCount>9800</byteCount><e></e><open>5".getBytes(StandardCharsets.US_ASCII);
        assertEquals(9800, CopyAndMigrationPanel.readXMLTagValue("byteCount", buffer));
        // Empty content and a missing closing tag both give -1, as an absent tag does.
        assertEquals(-1, CopyAndMigrationPanel.readXMLTagValue("e", buffer));
        assertEquals(-1, CopyAndMigrationPanel.readXMLTagValue("open", buffer));
        assertEquals(-1, CopyAndMigrationPanel.readXMLTagValue("missing", buffer));
    }

    @Test
    public void imageFilesAreListedWithTheAttributesOfTheirTrailer() throws IOException {
        File dir = Files.createTempDirectory(citiDir.toPath(), "img").toFile();
        // full.bin has an 8-byte VCI block, vcilength 8, two partitions and density code 88.
        imageFile(dir, "full.bin", "VCI LTFS",
                "<partitionCount>2</partitionCount><partitionSize_0>1500</partitionSize_0>"
                        + "<partitionSize_1>2500</partitionSize_1><partitionUnitSize>6</partitionUnitSize>"
                        + "<vcilength>8</vcilength><densityCode>88</densityCode>");
        // bare.bin has no VCI block and only a density code.
        imageFile(dir, "bare.bin", "", "<densityCode>7</densityCode>");
        // notrailer.bin has no byteCount tag and is left out of the listing.
        Files.write(new File(dir, "notrailer.bin").toPath(), new byte[500]);
        InventoryModelDirectory imd = new InventoryModelDirectory(dir.getName(), dir);

        CopyAndMigrationPanel.addImageFiles(imd);

        assertEquals(2, imd.children.size());
        InventoryModel full = null;
        InventoryModel bare = null;
        for (InventoryModel im : imd.children) {
            if (im.getName().equals("full.bin")) {
                full = im;
            }
            if (im.getName().equals("bare.bin")) {
                bare = im;
            }
        }
        assertEquals(String.valueOf(new File(dir, "full.bin").length()), full.getAttribute("File Size"));
        assertTrue(full.getAttributes().containsKey("File Date"));
        assertEquals("2", full.getAttribute("Partition Count"));
        // Partition sizes 1500 and 2500 with unit size 6 are shown as 1 and 2 GB.
        assertEquals("1", full.getAttribute("Partition 0 Size(GB)"));
        assertEquals("2", full.getAttribute("Partition 1 Size(GB)"));
        // The LTFS VCI block marks the cartridge as LTFS. Density code 88 shows as LTO-5, while
        // bare's code 7 is shown as the number itself.
        assertEquals("TRUE", full.getAttribute("LTFS Cartridge"));
        assertEquals("LTO-5", full.getAttribute("Cartridge Type"));
        assertNull(bare.getAttribute("Partition Count"));
        assertNull(bare.getAttribute("LTFS Cartridge"));
        assertEquals("7", bare.getAttribute("Cartridge Type"));
        assertSame(imd, bare.getParent());
    }

    @Test
    public void findNewFileNameCountsPastExistingFiles() throws IOException {
        File dir = CopyAndMigrationPanel.imageDirectory.f;
        InventoryModelDirectory imd = CopyAndMigrationPanel.imageDirectory;
        // With no file present the name is the prefix plus the extension; once ABC.bin and
        // ABC.001.bin exist, the next free counter is 002.
        assertEquals("ABC.bin", ButtonListener.findNewFileName(imd, "ABC", ".bin"));
        new File(dir, "ABC.bin").createNewFile();
        new File(dir, "ABC.001.bin").createNewFile();
        assertEquals("ABC.002.bin", ButtonListener.findNewFileName(imd, "ABC", ".bin"));
    }

    /** The host with a standalone drive holding VOL001, and the image folder with one image file. */
    private InventoryModelCartridge resources() throws IOException {
        InventoryModelDrive drive = new InventoryModelDrive("LTO5", "D1", new DataBean());
        drive.setAttribute("H-B-T-L", "H1-B0-T3-L0");
        InventoryModelCartridge cart = new InventoryModelCartridge("VOL001", 4096);
        // The volume tag keeps a trailing space, yet the target file name asserted later is
        // VOL001.bin.
        cart.setAttribute("Volume Tag", "VOL001 ");
        drive.addElement(cart);
        CopyAndMigrationPanel.imHost.addElement(drive);
        imageFile(CopyAndMigrationPanel.imageDirectory.f, "IMG.bin", "", "");
        CopyAndMigrationPanel.imHost.addElement(CopyAndMigrationPanel.imageDirectory);
        CopyAndMigrationPanel.addImageFiles(CopyAndMigrationPanel.imageDirectory);
        CopyAndMigrationPanel.treeViewerSource.refresh();
        // Expanded so that every element can be selected in the tree.
        CopyAndMigrationPanel.treeViewerSource.expandAll();
        return cart;
    }

    @Test
    public void selectAndUnselectStepThroughSourceAndTarget() throws IOException {
        InventoryModelCartridge cart = resources();
        InventoryModelDirectory dir = CopyAndMigrationPanel.imageDirectory;
        Button selectButton = CopyAndMigrationPanel.selectButton;
        Button unselectButton = CopyAndMigrationPanel.unselectButton;

        // A folder cannot be a source, but a cartridge can.
        select(dir);
        assertFalse(selectButton.getEnabled());
        select(cart);
        assertTrue(selectButton.getEnabled());
        click(selectButton);
        assertSame(cart, CopyAndMigrationPanel.sourceObject.getFirstLeaf());
        assertEquals("Select Target", selectButton.getText());

        // With a cartridge as source, a folder as target creates a file named after the volume,
        // VOL001.bin, and enables Go.
        select(dir);
        assertTrue(selectButton.getEnabled());
        assertTrue(unselectButton.getEnabled());
        click(selectButton);
        InventoryModel target = CopyAndMigrationPanel.targetObject.getFirstLeaf();
        assertEquals("VOL001.bin", ((InventoryModelFile) target).fileName);
        assertTrue(CopyAndMigrationPanel.goButton.getEnabled());
        // Once both are chosen, selecting the source cartridge again leaves Select disabled.
        select(cart);
        assertFalse(selectButton.getEnabled());

        // Each Unselect undoes one step: first the target, which disables Go, then the source,
        // which disables Unselect itself.
        click(unselectButton);
        assertTrue(CopyAndMigrationPanel.targetObject.children.isEmpty());
        assertFalse(CopyAndMigrationPanel.sourceObject.children.isEmpty());
        assertFalse(CopyAndMigrationPanel.goButton.getEnabled());
        assertEquals("Select Target", selectButton.getText());
        click(unselectButton);
        assertTrue(CopyAndMigrationPanel.sourceObject.children.isEmpty());
        assertFalse(unselectButton.getEnabled());
        assertEquals("Select Source", selectButton.getText());

        // a file source takes neither a file nor a folder, only a cartridge
        InventoryModel file = dir.children.get(0);
        select(file);
        click(selectButton);
        assertSame(file, CopyAndMigrationPanel.sourceObject.getFirstLeaf());
        select(file);
        assertFalse(selectButton.getEnabled());
        select(dir);
        assertFalse(selectButton.getEnabled());
        select(cart);
        assertTrue(selectButton.getEnabled());
    }

    private static DataBean sentCopyRequest(InventoryModel source, InventoryModel target) {
        // startPhysicalTest queues the request bean, and pop takes it back for the assertions.
        SendRequestToEngine.startPhysicalTest(source, target);
        return CitiInputQueue.getInstance(SocketCommand.QUEUE_INSTANCE_KEY).pop();
    }

    @Test
    public void copyRequestListsSourceThenTargetAndTheDeviceFirst() throws IOException {
        InventoryModelCartridge cart = resources();
        InventoryModelDrive drive2 = new InventoryModelDrive("LTO5", "D2", new DataBean());
        drive2.setAttribute("H-B-T-L", "H2-B0-T5-L0");
        drive2.setAttribute("HOST", "2");
        InventoryModelCartridge cart2 = new InventoryModelCartridge("VOL002", 0);
        drive2.addElement(cart2);
        InventoryModelDirectory dir = CopyAndMigrationPanel.imageDirectory;
        InventoryModelFile file = (InventoryModelFile) dir.children.get(0);
        String dirFile = new File(dir.f, "VOL001.bin").getAbsolutePath();

        // Tape to folder: FILE lists the source device and then the new file VOL001.bin in the
        // folder, and DEVICE_NAME names only the drive.
        DataBean toDir = sentCopyRequest(cart, dir);
        assertEquals("[H1-B0-T3-L0, " + dirFile + "]", toDir.getAllValues("FILE").toString());
        assertEquals("[H1-B0-T3-L0]", toDir.getAllValues("DEVICE_NAME").toString());
        assertEquals("SEQ_PHYSICAL_COPY", toDir.getStringValue("_CONFIG_NAME", 0));
        assertEquals("tapephcp", toDir.getStringValue("MODE", 0));

        // Tape to an existing file writes to that file's own path.
        DataBean toFile = sentCopyRequest(cart, file);
        assertEquals("[H1-B0-T3-L0, " + file.f.getAbsolutePath() + "]", toFile.getAllValues("FILE").toString());

        // File to tape: the file comes first, and DEVICE_NAME and HOST come from the target drive
        // D2.
        DataBean fromFile = sentCopyRequest(file, cart2);
        assertEquals("[" + file.f.getAbsolutePath() + ", H2-B0-T5-L0]", fromFile.getAllValues("FILE").toString());
        assertEquals("[H2-B0-T5-L0]", fromFile.getAllValues("DEVICE_NAME").toString());
        assertEquals("2", fromFile.getStringValue("HOST", 0));

        // Tape to tape: the device named is the source drive.
        DataBean tapeToTape = sentCopyRequest(cart, cart2);
        assertEquals("[H1-B0-T3-L0, H2-B0-T5-L0]", tapeToTape.getAllValues("FILE").toString());
        assertEquals("[H1-B0-T3-L0]", tapeToTape.getAllValues("DEVICE_NAME").toString());
    }
}
