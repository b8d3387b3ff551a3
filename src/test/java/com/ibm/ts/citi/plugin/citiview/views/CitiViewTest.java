/*
 * Checks that the main view builds its fields from the view_CitiView config and, as the parent
 * composite is resized, grows each field by its alignment bits but never shrinks it below the
 * config bounds; it also checks that disposing the view drops its UiHandler. The static block sets
 * the config, image and log directory properties when the class loads, so they are in place before
 * the test creates the view. citi.bundle.dir has to be set for the run.
 */
package com.ibm.ts.citi.plugin.citiview.views;

import static org.junit.Assert.assertEquals;

import com.ibm.ts.citi.visual.UiHandler;
import com.ibm.ts.citi.visual.fields.CitiField;

import java.nio.file.Files;

import org.eclipse.e4.ui.model.application.ui.basic.MBasicFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/**
 * The main view as the application model builds it: CitiView with view_CitiView, resized with the
 * window.
 */
public class CitiViewTest {

    static {
        String bundle = System.getProperty("citi.bundle.dir");
        System.setProperty("citi.config.dir", bundle + "/configs");
        System.setProperty("citi.img.dir", bundle + "/imgs");
        try {
            // Each run logs to its own new temporary directory.
            System.setProperty("citi.log.dir", Files.createTempDirectory("log").toString());
        }
        catch (java.io.IOException e) {
            // A static initializer cannot throw a checked exception, so the IOException is
            // wrapped.
            throw new RuntimeException(e);
        }
    }

    /**
     * Looks up the UiHandler kept under the view id, then the named field, and casts that field's
     * control layout data to FormData, which the field layout uses.
     */
    private static FormData data(String field) {
        return (FormData) UiHandler.getInstance(CitiView.ID_VIEW).getFields().get(field).getControl().getLayoutData();
    }

    @Test
    public void fieldsFollowTheWindowByTheirAlignmentBits() {
        Display display = Display.getDefault();
        Shell shell = new Shell(display);
        shell.setLayout(new org.eclipse.swt.layout.FillLayout());
        CitiView.forceResize = true;
        CitiView view = new CitiView();
        // The element id ID_VIEW is the same key the test later passes to UiHandler.getInstance to
        // reach this view's fields.
        view.currentPart = MBasicFactory.INSTANCE.createPart();
        view.currentPart.setElementId(CitiView.ID_VIEW);
        org.eclipse.swt.widgets.Composite parent = new org.eclipse.swt.widgets.Composite(shell, SWT.NONE);
        view.createComposite(parent);
        assertEquals("CITI", view.getViewTitleText());
        CitiField status = UiHandler.getInstance(CitiView.ID_VIEW).getFields().get("STATUS");
        assertEquals(400, status.getInitialBounds().width);

        // view_CitiView is 420 x 300: 100 wider and 50 higher moves and stretches by the bits.
        parent.setSize(520, 350);
        // STATUS is configured 400 wide and 205 high, so with bits 12 it takes both growths: 400 +
        // 100 = 500 and 205 + 50 = 255.
        assertEquals(500, data("STATUS").width);            // 12: wider and higher
        assertEquals(255, data("STATUS").height);
        // With bit 4 the width grows by 100, while the left offset and the 20 high height stay as
        // they were.
        assertEquals(270, data("SOCKET_NAME").width);       // 4: wider only
        assertEquals(240, data("SOCKET_NAME").left.offset);
        assertEquals(20, data("SOCKET_NAME").height);
        assertEquals(64, data("LOGO").width);               // 0: as configured

        // Narrower and lower than the config: back to the config bounds.
        parent.setSize(300, 200);
        // A parent smaller than the config gives negative growth, and the expected bounds fall
        // back to the config's 400 x 205 instead of shrinking.
        assertEquals(400, data("STATUS").width);
        assertEquals(205, data("STATUS").height);

        view.dispose();
        // Disposing the view must remove its UiHandler, so later lookups by the same id return
        // null.
        assertEquals(null, UiHandler.getInstance(CitiView.ID_VIEW));
        shell.dispose();
    }
}
