package com.ibm.ts.citi.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.ts.citi.util.CitiProperties;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;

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
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.internal.WorkbenchPlugin;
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

    /** Maps the view bundle's classes, which the test loads from its class path, to that bundle. */
    public static class ViewBundle implements FrameworkUtilHelper {
        public Optional<Bundle> getBundle(Class<?> classFromBundle) {
            return Optional.ofNullable(classFromBundle.getName().startsWith("com.ibm.ts.citi.") ? view : null);
        }
    }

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

    @Test
    public void helpAboutShowsTheThreeTabsAndTheInstalledBundles() throws Exception {
        File bundleDir = new File(System.getProperty("citi.bundle.dir"));
        Map<String, String> config = new HashMap<String, String>();
        config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("osgi").toString());
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
        framework.start();
        view = framework.getBundleContext().installBundle("reference:file:" + bundleDir.getAbsolutePath() + "/");
        // the workbench plug-in lists the bundles of its context
        Field context = WorkbenchPlugin.class.getDeclaredField("bundleContext");
        context.setAccessible(true);
        context.set(new WorkbenchPlugin(), framework.getBundleContext());

        ResourceSet models = new ResourceSetImpl();
        models.getPackageRegistry().put(ApplicationPackageImpl.eNS_URI, ApplicationPackageImpl.eINSTANCE);
        models.getResourceFactoryRegistry().getExtensionToFactoryMap().put("e4xmi", new E4XMIResourceFactory());
        CitiProperties.app = (MApplication) models.getResource(URI.createFileURI(
                new File(bundleDir, "Application.e4xmi").getPath()), true).getContents().get(0);
        MMenu help = (MMenu) ((MTrimmedWindow) CitiProperties.app.getChildren().get(0)).getMainMenu().getChildren().get(0);
        MHandledMenuItem about = (MHandledMenuItem) help.getChildren().get(0);
        assertEquals("Help > About", help.getLabel() + " > " + about.getLabel());
        MHandler handler = CitiProperties.app.getHandlers().get(0);
        assertEquals(about.getCommand(), handler.getCommand());
        assertEquals("bundleclass://com.ibm.ts.citi.view/" + AboutHandler.class.getName(), handler.getContributionURI());

        final Display display = Display.getDefault();
        final Shell window = new Shell(display);
        final List<String> seen = new ArrayList<String>();
        final long deadline = System.currentTimeMillis() + 30000;
        display.timerExec(100, new Runnable() {
            public void run() {
                for (Shell shell : display.getShells()) {
                    CTabFolder tabs = shell == window ? null : find(shell, CTabFolder.class);
                    if (tabs != null && tabs.getItemCount() == 3 && tabs.getItem(1).getControl() != null) {
                        seen.add(shell.getText());
                        for (int i = 0; i < 3; i++) {
                            seen.add(tabs.getItem(i).getText());
                        }
                        for (TableItem item : find(tabs.getItem(1).getControl(), Table.class).getItems()) {
                            seen.add(item.getText(2));
                        }
                    }
                    if (tabs != null && (!seen.isEmpty() || System.currentTimeMillis() > deadline)) {
                        shell.close();
                        return;
                    }
                }
                display.timerExec(100, this);
            }
        });
        new AboutHandler().execute(window);
        window.dispose();
        framework.stop();

        assertEquals("About CITI Tape Diagnostics", seen.get(0));
        assertEquals("[General, Bundles, Configuration]", seen.subList(1, 4).toString());
        assertTrue(seen.toString(), seen.subList(4, seen.size()).contains("com.ibm.ts.citi.view"));
    }
}
