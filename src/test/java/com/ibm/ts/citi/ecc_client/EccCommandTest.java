/*
 * Exercises EccCommand and the two main programs, EccCommand.main and EccGetITDTPackages.main,
 * against the catalog folder named by the ECC_CATALOG property. citi.dir and the log folder point
 * into a fresh temporary folder for each test. Each EccCommand is built with FixCentral and
 * download folders inside that folder, so package lists written by one test do not reach the next.
 * Tests that change user.home or user.dir restore them in finally blocks because system properties
 * are shared by the whole JVM.
 */
package com.ibm.ts.citi.ecc_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.ecc.protocol.Identity;
import com.ibm.ecc.updateservice.UpdateOrderContext;
import com.ibm.ecc.updateservice.UpdatePackage;
import com.ibm.ts.citi.model.DataBean;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** EccCommand and the two command-line tools against the stand-in's catalog (stubs/com.ibm.ecc/catalog). */
public class EccCommandTest {

    /**
     * Prefix that turns a translated model name into a subject, as in TAPE + "TS2250 Tape Drive
     * Express".
     */
    static final String TAPE = "ibm/Storage_Tape/";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The shipped catalog; the tests run in com.ibm.ts.citi.view/target. */
    static File catalog() throws Exception {
        // Two levels above user.dir; getCanonicalFile removes the ".." parts, so the path can be
        // joined into the file URL EccViewTest builds.
        return new File(System.getProperty("user.dir"), "../../stubs/com.ibm.ecc/catalog").getCanonicalFile();
    }

    @Before
    public void setUp() throws Exception {
        System.setProperty("citi.dir", tmp.getRoot().getPath());
        System.setProperty("citi.log.dir", new File(tmp.getRoot(), "log").getPath());
        // failedHealthCheckIsNotReportedAsWorking and
        // checkLoadIdReadsTheHeaderOnceThenAnswersFromTheCache point this at other folders before
        // building an EccCommand.
        System.setProperty("ECC_CATALOG", catalog().getPath());
    }

    private EccCommand ecc() {
        // The first folder holds xml/Ecc_Package.xml, as the tests read it back; the second is the
        // download folder.
        return new EccCommand(new File(tmp.getRoot(), "FixCentral").getPath(), new File(tmp.getRoot(), "download").getPath());
    }

    private static List<String> names(DeviceTreeModel node) {
        List<String> names = new ArrayList<String>();
        for (Object o : node.getChildren()) {
            names.add(((DeviceTreeModel) o).getName());
        }
        return names;
    }

    /**
     * Captures System.out while main runs and restores it even if main throws; the PrintStream
     * flushes on each println.
     */
    private static String run(Runnable main) {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            main.run();
        }
        finally {
            System.setOut(out);
        }
        return buf.toString();
    }

    @Test
    public void getItdtPackagesPrintsTheFixIdsAndTheSqlString() throws Exception {
        String home = System.getProperty("user.home");
        // The tools run with user.home in the temporary root, which holds an empty .itdt-ge
        // folder.
        System.setProperty("user.home", tmp.getRoot().getPath());
        new File(tmp.getRoot(), ".itdt-ge").mkdir();
        try {
            String out = run(() -> EccGetITDTPackages.main(new String[0]));
            // Each fix id is listed with its date, and one line joins the quoted ids with commas;
            // superseded TOOL-1.0.0 must not appear.
            assertTrue(out, out.contains("....TOOL-1.1.0-windows  (2013/08/05)"));
            assertTrue(out, out.contains("\n'TOOL-1.1.0-linux','TOOL-1.1.0-windows'\n"));
            assertFalse("superseded", out.contains("TOOL-1.0.0"));
        }
        finally {
            System.setProperty("user.home", home);
        }
    }

    @Test
    public void mainWritesThePackageListAndReplacesTheBundledCopyOnlyWhenLarger() throws Exception {
        String home = System.getProperty("user.home");
        String dir = System.getProperty("user.dir");
        File citi = tmp.newFolder("citi");
        // The bundled list lies under user.dir, which is switched to this folder before main runs.
        File bundled = new File(citi, "lib/ecc_v1r10m0/resources/Ecc_Package.xml");
        bundled.getParentFile().mkdirs();
        // A tiny bundled list, so the generated list is larger and replaces it.
        Files.write(bundled.toPath(), "<databean/>".getBytes());
        System.setProperty("user.home", tmp.getRoot().getPath());
        new File(tmp.getRoot(), ".itdt-ge").mkdir();
        try {
            System.setProperty("user.dir", citi.getPath());
            run(() -> EccCommand.main(new String[0]));
            String list = new String(Files.readAllBytes(bundled.toPath()));
            assertTrue(list, list.contains("<value key=\"FILE_NAME\">lto5fh_BBN2.fmr</value>"));
            assertTrue(list, list.contains("<value key=\"FW_LOADID\">A1700D8</value>"));

            // 100000 spaces are larger than the generated list, so the second run keeps them and
            // the length stays 100000.
            byte[] larger = new byte[100000];
            Arrays.fill(larger, (byte) ' ');
            Files.write(bundled.toPath(), larger);
            run(() -> EccCommand.main(new String[0]));
            assertEquals(100000, bundled.length());
        }
        finally {
            System.setProperty("user.dir", dir);
            System.setProperty("user.home", home);
        }
    }

    @Test
    public void setupMergesTheBundledListIntoAnExistingPackageFile() throws Exception {
        File xml = new File(tmp.getRoot(), "FixCentral/xml/Ecc_Package.xml");
        xml.getParentFile().mkdirs();
        // The existing file lists A at level A1 and B at the local level MINE. The merge keeps
        // both and adds C with level C1 from the bundled list.
        String rows = "<value key=\"FILE_NAME\">A.fmr</value><value key=\"FW_LEVEL\">A1</value>"
                + "<value key=\"FILE_NAME\">B.fmr</value><value key=\"FW_LEVEL\">MINE</value></databean>";
        Files.write(xml.toPath(), ("<databean><value key=\"TYPE\">CONFIG-ECCFILE</value>" + rows).getBytes());
        DataBean meta = ecc().eccMetaInformation;
        assertEquals(Arrays.asList("A.fmr", "B.fmr", "C.fmr"), meta.getAllValues("FILE_NAME"));
        assertEquals(Arrays.asList("A1", "MINE", "C1"), meta.getAllValues("FW_LEVEL"));

        // a file whose format keys count other than once is replaced by the bundled list
        Files.write(xml.toPath(), ("<databean><value key=\"TYPE\">A</value><value key=\"TYPE\">B</value>" + rows).getBytes());
        // Two TYPE keys make the file unusable, so the bundled list replaces it and A.fmr, which
        // was only in the file, is gone.
        assertEquals(Arrays.asList("B.fmr", "C.fmr"), ecc().eccMetaInformation.getAllValues("FILE_NAME"));
    }

    @Test
    public void checkLoadIdReadsTheHeaderOnceThenAnswersFromTheCache() throws Exception {
        // A private copy of the updates and files folders, so the firmware file can be deleted
        // later without touching the shipped catalog.
        File cat = tmp.newFolder("catalog");
        for (String sub : new String[] { "updates", "files" }) {
            new File(cat, sub).mkdir();
            for (File f : new File(catalog(), sub).listFiles()) {
                Files.copy(f.toPath(), new File(new File(cat, sub), f.getName()).toPath());
            }
        }
        System.setProperty("ECC_CATALOG", cat.getPath());
        EccCommand ecc = ecc();
        UpdateOrderContext uoc = new UpdateOrderContext();
        Identity subject = new Identity();
        subject.setProduct(TAPE + "TS2250 Tape Drive Express");
        uoc.setSubject(subject);
        // With supersedes excluded, the first package returned is the current firmware for the
        // subject.
        uoc.setIncludeSupersedes(false);
        uoc.orderUpdates();
        UpdatePackage fw = uoc.getUpdatePackages()[0];
        assertEquals("lto5hh_C7Q0.fmr", fw.getDownloadFilename().getName());

        DataBean id = ecc.checkLoadId(fw, uoc);
        assertEquals("A1700D8", id.getStringValue("FW_LOADID", 0));
        assertEquals("C7Q0", id.getStringValue("FW_LEVEL", 0));
        // The load id and level come back without the firmware being left in the download folder,
        // and the file's entry is written to the package list.
        assertFalse(new File(ecc.downloadPath, "lto5hh_C7Q0.fmr").exists());
        String list = new String(Files.readAllBytes(new File(tmp.getRoot(), "FixCentral/xml/Ecc_Package.xml").toPath()));
        assertTrue(list, list.contains("lto5hh_C7Q0.fmr"));

        // With the file deleted, the second call can only answer from the entry already in the
        // package list.
        new File(cat, "files/lto5hh_C7Q0.fmr").delete();
        assertEquals("C7Q0", ecc.checkLoadId(fw, uoc).getStringValue("FW_LEVEL", 0));
    }

    @Test
    public void eccTestWithoutRequisitesHangsTheComponentsPackagesUnderIt() {
        EccCommand ecc = ecc();
        DeviceTreeElementDevice drive = new DeviceTreeElementDevice("1068000123", "ULT3580-HH5", "C7N1", "A1700D8");
        // Empty second argument; the translated name is joined to TAPE to make the subject.
        String subject = TAPE + ecc.translateModelToFixCentralSubject(drive.getModelNumber(), "");
        // After this call the found component also appears as a child of the drive, as the names
        // check below shows.
        List<DeviceTreeComponent> comps = ecc.eccIdentifyComponents(subject, drive, true);
        assertEquals(1, comps.size());
        assertEquals("L-TDRV-0001", comps.get(0).licenseNumber);
        assertEquals(Arrays.asList("LTO5_HH_firmware"), names(drive));

        // With false no requisites are followed. The component's firmware and text files become
        // its children, and the firmware enters eccMetaInformation.
        ecc.eccTest(subject, comps.get(0).componentName, comps.get(0), false);
        assertEquals(Arrays.asList("lto5hh_C7Q0.fmr", "lto5hh_C7Q0.txt"), names(comps.get(0)));
        assertTrue(ecc.eccMetaInformation.containsPair("FILE_NAME", "lto5hh_C7Q0.fmr"));
    }

    @Test
    public void eccTestWithRequisitesKeepsThoseMatchingTheDriveOrAllForAChanger() {
        EccCommand ecc = ecc();
        DeviceTreeElementDevice changer = new DeviceTreeElementDevice("00L4U78B1234", "3573-TL", "B.70", null);
        String subject = TAPE + ecc.translateModelToFixCentralSubject(changer.getModelNumber(), "");
        DeviceTreeComponent lib = ecc.eccIdentifyComponents(subject, changer, true).get(0);
        // The library component carries two requisites.
        assertEquals(2, lib.requisite.length);

        DeviceTreeElementDevice drive = new DeviceTreeElementDevice("1310000456", "ULT3580-TD5", "BBN2", "A1700E2");
        for (DeviceTreeElementDevice device : new DeviceTreeElementDevice[] { drive, changer }) {
            // A fresh component for each device, so children added in the drive's run do not show
            // up in the changer's run.
            DeviceTreeComponent dtc = new DeviceTreeComponent(lib.componentName, lib.description, lib.requisite, lib.licenseNumber);
            dtc.parent = device;
            ecc.eccTest(subject, dtc.componentName, dtc, true);
            if (device == drive) {
                // Drive BBN2 with load id A1700E2 keeps only the requisite LTO5-FH-BBN2, while the
                // changer keeps both requisites.
                assertEquals(Arrays.asList("LTO5-FH-BBN2"), names(dtc));
                assertEquals(Arrays.asList("lto5fh_BBN2.fmr", "lto5fh_BBN2.txt"), names((DeviceTreeModel) dtc.getChildren()[0]));
            }
            else {
                assertEquals(Arrays.asList("LTO5-FH-BBN2", "LTO5-HH-C7Q0"), names(dtc));
            }
        }
    }

    @Test
    public void failedHealthCheckIsNotReportedAsWorking() throws Exception {
        // the service address names a folder without a catalog
        System.setProperty("ECC_CATALOG", tmp.newFolder("empty").getPath());
        EccCommand ecc = ecc();
        // The failed check shows in eccWorks, and the status message must not report success.
        assertFalse(ecc.eccWorks);
        assertFalse(ecc.eccStatusMessage.contains("successfully"));
        // Same result through the no-argument constructor followed by initialize.
        ecc = new EccCommand();
        ecc.initialize();
        assertFalse(ecc.eccWorks);
    }

    @Test
    public void parseSupportedDrivesMapsTheFourthColumnToTheFifth() throws Exception {
        File f = tmp.newFile("drives.txt");
        // Lines with five columns map the fourth to the fifth. "not a drive line" is skipped,
        // leading spaces are allowed, and a repeated key keeps the later value, WW over ZZ.
        Files.write(f.toPath(), ("LTO5 HH x_y ab-c1 ZZ\nnot a drive line\n  LTO6 FH a_b cd-2 Y1\nLTO5 HH x_z ab-c1 WW\n").getBytes());
        Map<String, String> map = ecc().parseSupportedDrives(f);
        assertEquals(2, map.size());
        assertEquals("WW", map.get("ab-c1"));
        assertEquals("Y1", map.get("cd-2"));
        // A missing file gives an empty map rather than an exception.
        assertTrue(ecc().parseSupportedDrives(new File(tmp.getRoot(), "missing")).isEmpty());
    }

    @Test
    public void modelsTranslateToSubjectsAndUpdateIds() {
        EccCommand ecc = new EccCommand();
        // Known models map to subject names; an unknown model and a bare "HH" give null.
        assertEquals("TS2250 Tape Drive Express", ecc.translateModelToFixCentralSubject("ULT3580-HH5", "1"));
        assertEquals("TS3200 Tape Library Express", ecc.translateModelToFixCentralSubject("3573-TL", "1"));
        assertEquals("TS1140 Tape Drive", ecc.translateModelToFixCentralSubject("3592E07", "1"));
        assertNull(ecc.translateModelToFixCentralSubject("XYZ", "1"));
        assertNull(ecc.translateModelToFixCentralSubject("HH", "1"));
        // Update ids: the LTO generation for LTO drives, "3592" for 3592 drives, empty for a
        // library and null for a null model.
        assertEquals("LTO5", ecc.translateModelToUpdateId("ULT3580-HH5"));
        assertEquals("3592", ecc.translateModelToUpdateId("3592E06"));
        assertEquals("", ecc.translateModelToUpdateId("3573-TL"));
        assertNull(ecc.translateModelToUpdateId(null));
    }
}
