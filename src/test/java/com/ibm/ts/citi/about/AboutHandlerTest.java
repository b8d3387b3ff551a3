/*
 * Starts an OSGi framework, installs the view bundle from citi.bundle.dir plus a generated bundle
 * with no vendor, hands the framework's context to the workbench plug-in and loads
 * Application.e4xmi into CitiProperties.app. One test checks that the model's first menu item is
 * Help > About with a handler naming AboutHandler, then opens the dialog and reads its tab titles
 * and bundle rows. The other puts a 300-pixel-wide image in ABOUT_IMAGE and checks the General
 * tab. openAbout drives the dialog from a display timer that reads it and then closes it.
 */
package com.ibm.ts.citi.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.ts.citi.util.CitiProperties;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.function.Function;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.e4.ui.internal.workbench.E4XMIResourceFactory;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.commands.MHandler;
import org.eclipse.e4.ui.model.application.impl.ApplicationPackageImpl;
import org.eclipse.e4.ui.model.application.ui.basic.MTrimmedWindow;
import org.eclipse.e4.ui.model.application.ui.menu.MHandledMenuItem;
import org.eclipse.e4.ui.model.application.ui.menu.MMenu;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.jface.util.Policy;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.connect.FrameworkUtilHelper;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Help > About as the application model wires it, with the view bundle installed in an OSGi
 * framework of its own. The pom runs this class in a JVM of its own, as the framework installs
 * its URL handlers for the whole JVM.
 */
public class AboutHandlerTest {

    private static Bundle view;
    private static Framework framework;

    /** Maps the view bundle's classes, which the test loads from its class path, to that bundle. */
    public static class ViewBundle implements FrameworkUtilHelper {
        /**
         * As a FrameworkUtilHelper it answers for every class whose name starts with
         * com.ibm.ts.citi., giving the installed view bundle; any other class gets an empty
         * result. view stays null until setUpClass installs the bundle.
         */
        public Optional<Bundle> getBundle(Class<?> classFromBundle) {
            return Optional.ofNullable(classFromBundle.getName().startsWith("com.ibm.ts.citi.") ? view : null);
        }
    }

    /**
     * Depth-first search that returns the first control of the type, the given control included,
     * or null when nothing matches.
     */
    private static <T> T find(Control control, Class<T> type) {
        if (type.isInstance(control)) {
            return type.cast(control);
        }
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                T found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @BeforeClass
    public static void setUpClass() throws Exception {
        // citi.bundle.dir must be set, as new File(null) throws. The folder it names is installed
        // as the view bundle and also holds Application.e4xmi.
        File bundleDir = new File(System.getProperty("citi.bundle.dir"));
        Map<String, String> config = new HashMap<String, String>();
        // A fresh temporary storage area, so no bundle state carries over from an earlier run.
        config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("osgi").toString());
        // Takes the first FrameworkFactory found on the class path; with none, next() throws.
        framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
        framework.start();
        // The reference: prefix installs the folder where it lies instead of copying it into
        // storage.
        view = framework.getBundleContext().installBundle("reference:file:" + bundleDir.getAbsolutePath() + "/");
        // a bundle whose manifest has no Bundle-Vendor
        File plain = Files.createTempDirectory("plain").toFile();
        new File(plain, "META-INF").mkdir();
        Files.write(new File(plain, "META-INF/MANIFEST.MF").toPath(), ("Manifest-Version: 1.0\nBundle-ManifestVersion: 2\n"
                + "Bundle-SymbolicName: plain.bundle\nBundle-Version: 1.0.0\n").getBytes());
        // Installed so the Bundles tab has a row with an empty vendor, which the first test checks
        // as plain.bundle/.
        framework.getBundleContext().installBundle("reference:file:" + plain.getAbsolutePath() + "/");
        // the workbench plug-in lists the bundles of its context
        Field context = WorkbenchPlugin.class.getDeclaredField("bundleContext");
        context.setAccessible(true);
        context.set(new WorkbenchPlugin(), framework.getBundleContext());

        ResourceSet models = new ResourceSetImpl();
        // Registers the e4 application package and the e4xmi resource factory, so a plain EMF
        // resource set can load the model file without a running workbench.
        models.getPackageRegistry().put(ApplicationPackageImpl.eNS_URI, ApplicationPackageImpl.eINSTANCE);
        models.getResourceFactoryRegistry().getExtensionToFactoryMap().put("e4xmi", new E4XMIResourceFactory());
        // The model's root object becomes the shared application that both tests read.
        CitiProperties.app = (MApplication) models.getResource(URI.createFileURI(
                new File(bundleDir, "Application.e4xmi").getPath()), true).getContents().get(0);
    }

    @AfterClass
    public static void tearDownClass() throws Exception {
        // Stops the framework started in setUpClass, together with its installed bundles.
        framework.stop();
    }

    /** Runs the About handler as e4 does and reads the dialog's tabs once the Bundles tab is filled. */
    private static List<String> openAbout(final Function<CTabFolder, List<String>> read) {
        final Display display = Display.getDefault();
        final Shell window = new Shell(display);
        final List<String> seen = new ArrayList<String>();
        // After 30 seconds the timer closes the first dialog it finds even if its tabs never
        // filled; the caller then gets an empty list.
        final long deadline = System.currentTimeMillis() + 30000;
        // Scheduled before execute runs, since the dialog is read only from this timer while the
        // display's event loop runs.
        display.timerExec(100, new Runnable() {
            public void run() {
                for (Shell shell : display.getShells()) {
                    // The test's own parent shell is skipped; any other shell that holds a tab
                    // folder counts as the dialog.
                    CTabFolder tabs = shell == window ? null : find(shell, CTabFolder.class);
                    // Reads only once three tabs exist and the Bundles tab has its control, so the
                    // read never meets a half-built dialog.
                    if (tabs != null && tabs.getItemCount() == 3 && tabs.getItem(1).getControl() != null) {
                        seen.add(shell.getText());
                        seen.addAll(read.apply(tabs));
                    }
                    // Closes the dialog after a read or after the deadline; a shell without a
                    // folder, or a dialog with neither condition met, leads to another check in
                    // 100 ms.
                    if (tabs != null && (!seen.isEmpty() || System.currentTimeMillis() > deadline)) {
                        shell.close();
                        return;
                    }
                }
                display.timerExec(100, this);
            }
        });
        new AboutHandler().execute(window);
        // Disposed once execute returns. seen then holds the dialog title followed by whatever
        // read returned.
        window.dispose();
        return seen;
    }

    @Test
    public void helpAboutShowsTheThreeTabsAndTheInstalledBundles() throws Exception {
        // Follows the model's fixed layout: in the first window, the first main-menu entry is
        // Help, and its first item is About.
        MMenu help = (MMenu) ((MTrimmedWindow) CitiProperties.app.getChildren().get(0)).getMainMenu().getChildren().get(0);
        MHandledMenuItem about = (MHandledMenuItem) help.getChildren().get(0);
        assertEquals("Help > About", help.getLabel() + " > " + about.getLabel());
        MHandler handler = CitiProperties.app.getHandlers().get(0);
        assertEquals(about.getCommand(), handler.getCommand());
        // The e4 bundleclass URI must name the view bundle and the AboutHandler class.
        assertEquals("bundleclass://com.ibm.ts.citi.view/" + AboutHandler.class.getName(), handler.getContributionURI());

        // the table reports a label provider's failure to JFace's log
        final List<IStatus> errors = new ArrayList<IStatus>();
        // Collects every status JFace logs while the dialog is open; the last assertion needs the
        // list empty.
        Policy.setLog(errors::add);
        List<String> seen = openAbout(tabs -> {
            List<String> texts = new ArrayList<String>();
            for (int i = 0; i < 3; i++) {
                texts.add(tabs.getItem(i).getText());
            }
            // Each bundle row becomes column 2 and column 4 joined by a slash, for example
            // plain.bundle/ for the bundle with no vendor.
            for (TableItem item : find(tabs.getItem(1).getControl(), Table.class).getItems()) {
                texts.add(item.getText(2) + "/" + item.getText(4));
            }
            return texts;
        });

        // seen holds the dialog title, then the three tab names, then one entry per bundle row.
        assertEquals("About CITI Tape Diagnostics", seen.get(0));
        assertEquals("[General, Bundles, Configuration]", seen.subList(1, 4).toString());
        assertTrue(seen.toString(), seen.contains("com.ibm.ts.citi.view/CITI"));
        assertTrue(seen.toString(), seen.contains("plain.bundle/"));
        assertEquals("[]", errors.toString());
    }

    @Test
    public void anAboutImageWiderThan250PixelsShowsNoText() throws Exception {
        File wide = File.createTempFile("about", ".png");
        ImageLoader loader = new ImageLoader();
        // A 300 by 40 image with 24-bit direct colour and separate red, green and blue masks,
        // saved as PNG to a temporary file.
        loader.data = new ImageData[] { new ImageData(300, 40, 24, new PaletteData(0xff0000, 0xff00, 0xff)) };
        loader.save(wide.getPath(), SWT.IMAGE_PNG);
        // put returns the previous value, which finally puts back so the other test sees the
        // original image.
        String image = CitiProperties.app.getProperties().put("ABOUT_IMAGE", wide.toURI().toString());
        try {
            List<String> seen = openAbout(tabs -> {
                Control general = tabs.getItem(0).getControl();
                // Reports the width of the image on the General tab's first label, and the text of
                // its first styled text in brackets so that empty text shows as [].
                return Arrays.asList(find(general, Label.class).getImage().getBounds().width + "",
                        "[" + find(general, StyledText.class).getText() + "]");
            });
            // The image keeps its full 300-pixel width, and the text is empty.
            assertEquals("[About CITI Tape Diagnostics, 300, []]", seen.toString());
        }
        finally {
            CitiProperties.app.getProperties().put("ABOUT_IMAGE", image);
        }
    }
}
