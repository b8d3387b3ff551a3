package com.ibm.ts.citi.plugin.citiview.views;

import com.ibm.ts.citi.logging.LoggerCommand;
import com.ibm.ts.citi.util.CitiProperties;
import com.ibm.ts.citi.util.MinMaxHook;
import com.ibm.ts.citi.visual.UiHandler;
import com.ibm.ts.citi.visual.fields.CitiField;

import java.util.Enumeration;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.model.application.ui.basic.MTrimmedWindow;
import org.eclipse.e4.ui.workbench.IWorkbench;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * This class provides the common interface to all UIHandler classes where they
 * can set the view's title, add a control and set focus if needed.
 */
public class CitiView implements Listener {

    public static final String ID_VIEW = "com.ibm.ts.citi.plugin.citiview.views.CitiView";
    private Control focusedControl;
    // The view's parent composite, set when the part control is created.
    private Composite parentField;
    // The initial bounds of the config when read from the file.
    // Needed to detect if layout is too small
    private Rectangle configBounds = null;
    /**
     * Static, so the one-pixel resize happens at most once per JVM, not once per view.
     */
    static boolean forceResize = false;

    @Inject
    public EPartService partService;

    @Inject
    public MPart currentPart;

    @Inject
    @Named("activeShell")
    private Shell shell;

    @Inject
    public IWorkbench workbench;

    public Shell getShell() {
        return this.shell;
    }

    /**
     * On Linux, forces a one-time resize of the main window.
     */
    public CitiView() {
        String os = System.getProperty("os.name").toLowerCase();

        /*
         * Change the window width once, the first time we get into this constructor.
         */
        if (!forceResize && os.indexOf("linux") != -1) {
            List<MTrimmedWindow> window;

            window = CitiProperties.modelService.findElements(CitiProperties.app, null, MTrimmedWindow.class, null);

            if (window != null) {
                // Widening by one pixel triggers a single window resize. The flag is set only
                // here, so a null element list leaves a later view to try again.
                window.get(0).setWidth(window.get(0).getWidth() + 1);
                forceResize = true;
            }
        }

    }

    /**
     * This is a callback that will allow us to create the viewer and initialize it.
     */
    @PostConstruct
    public void createComposite(Composite parent) {
        // Resize events of the parent are handled by handleEvent

        parent.addListener(SWT.Resize, this);

        LoggerCommand loggerCommand = LoggerCommand.getInstance();

        String stxId = this.getId();
        String stxSecondaryId = this.getSecondaryId();
        this.parentField = parent;
        UiHandler uiHandler;
        uiHandler = UiHandler.getInstance(this, parent, stxSecondaryId);

        if (uiHandler != null) {
            // Only a view without a secondary id builds its UI here, from the last id segment. For
            // example, "a.b.CitiView" creates "view_CitiView".
            if (stxId != null && stxSecondaryId == null) {

                String startupView = stxId
                        .substring(stxId.lastIndexOf(".") + 1);

                loggerCommand.execute("INFO", "CitiView",
                        "createPartControl()",
                        "startupView=" + startupView);
                uiHandler.createUi("view_" + startupView, null);
            }
        }

        else {
            loggerCommand.execute("SEVERE", "CitiView",
                    "createPartControl()",
                    "UiHandler for SID: " + stxSecondaryId + " is NULL");
        }

    }

    public void showMessage(String message) {
        //Not currently implementing
    }

    /*
     * This sets the default focus for this view.
     */
    public void setFocusedControl(Control c) {
        this.focusedControl = c;
    }

    /**
     * Sets the focus to the default control, if one is set.
     */
    public void setFocus() {
        if (this.focusedControl != null) {
            this.focusedControl.setFocus();
        }
    }

    /**
     * Sets the label of the part.
     */
    public void setViewTitleText(String name) {
        currentPart.setLabel(name);
    }

    public String getViewTitleText() {
        return currentPart.getLabel();
    }

    public void setConfigBounds(Rectangle rect) {
        this.configBounds = rect;
    }

    // Method to allow the closing icon to be suppressed.
    public void showCloseIcon(boolean showIcon) {
        this.currentPart.setCloseable(showIcon);
        List<MPartStack> stacks = CitiProperties.modelService.findElements(CitiProperties.app, null, MPartStack.class,
                null);

        for (MPartStack current : stacks) {
            if (current.getWidget() instanceof CTabFolder) {
                CTabFolder ctf = (CTabFolder) current.getWidget();
                CTabItem[] items = ctf.getItems();
                for (CTabItem cti : items) {
                    Control c = cti.getControl();
                    // A tab belongs to this view when its control is this view's parent composite.
                    // The part model and the tab widget are both updated.
                    if (c == parentField) {
                        cti.setShowClose(showIcon);
                    }
                }
            }

        }
    }

    public boolean isCloseIconShown() {
        return (this.currentPart.isCloseable());
    }

    /**
     * Sets the icon URI of the part.
     * 
     * @param iconPath image file path
     */
    public void setViewTitleImage(String iconPath) {
        currentPart.setIconURI(iconPath);

    }

    @PreDestroy
    public void dispose() {
        // The key removed here matches the one handleEvent uses to look up the handler: the
        // secondary id if present, otherwise the primary id.
        if (getSecondaryId() != null) {
            UiHandler.removeInstance(this.getSecondaryId());
        }
        else {
            UiHandler.removeInstance(this.getId());
        }
    }

    /**
     * Return the primary id of the view, ignoring everything to the right
     * of any ':'.
     */

    public String getId() {
        String resultId = "";
        int colonIndex = currentPart.getElementId().indexOf(':');
        // An id without ':' is returned whole. "a.b.View:tab1" gives "a.b.View".
        if (colonIndex == -1) {
            resultId = currentPart.getElementId();
        }
        else {
            resultId = currentPart.getElementId().substring(0, colonIndex);
        }
        return resultId;
    }

    /**
     * Return the secondary id given to view
     *
     * @return Secondary ID, or null if not present.
     */

    public String getSecondaryId() {
        String resultId = "";
        int IDlength = currentPart.getElementId().length();

        int colonIndex = currentPart.getElementId().indexOf(':');
        // Null only when there is no ':'. A trailing colon, as in "a.b.View:", yields an empty
        // string, not null.
        if (colonIndex == -1) {
            resultId = null;
        }
        else {
            resultId = currentPart.getElementId().substring(colonIndex + 1, IDlength);

        }
        return resultId;
    }

    /*
     * This is the main handler for the resize event when a window is resized.
     * The UI handler may already be gone, so wrap with exception handler.
     */
    @Override
    public void handleEvent(Event event) {
        // Adjust the minimum and maximum mouse values when a window is resized.
        MinMaxHook.adjustControls();

        // Without configured bounds, don't do anything.
        if ((this.configBounds == null) || (this.configBounds.width == 0) || (this.configBounds.height == 0)) {
            // A missing or zero-sized config rectangle means there is no reference size to compute
            // offsets from.
            return;
        }

        String secondaryId = this.getSecondaryId();
        // Ensure we have uiHandler, if null use this view as key.
        if (secondaryId == null) {
            secondaryId = this.getId();
        }

        // The handler may already be removed by dispose. Any exception here is printed and the
        // event is dropped.
        try {
            UiHandler uiHandler = UiHandler.getInstance(secondaryId);

            Rectangle toSet;

            // The offsets are measured from the config size. A parent 500 wide with a config 400
            // wide gives diffX = 100.
            int diffX = this.parentField.getBounds().width - this.configBounds.width;
            int diffY = this.parentField.getBounds().height - this.configBounds.height;
            if (uiHandler != null) {
                for (@SuppressWarnings({ "unused", "unchecked" })
                Enumeration<String> keys = uiHandler.getFields().keys(); keys.hasMoreElements();) {
                    String key = keys.nextElement();
                    CitiField cf = uiHandler.getFields().get(key);

                    // Don't resize controls not set in the config file (no alignment set for them)
                    if ((cf != null) && (cf.getAlignment() != 0)) {
                        toSet = cf.getInitialBounds();

                        // Alignment is a bit set: 1 shifts x, 2 shifts y, 4 widens and 8
                        // heightens. With alignment 5 and diffX 100, both x and width grow by 100.
                        if ((cf.getAlignment() & 1) != 0) {
                            toSet.x += diffX;
                        }
                        if ((cf.getAlignment() & 2) != 0) {
                            toSet.y += diffY;
                        }
                        if ((cf.getAlignment() & 4) != 0) {
                            toSet.width += diffX;
                        }
                        if ((cf.getAlignment() & 8) != 0) {
                            toSet.height += diffY;
                        }

                        /*
                         * If window width does not support config layout, revert to original
                         * position, otherwise we will be too small to even display things.
                         */
                        if (this.parentField.getBounds().width < this.configBounds.width) {
                            toSet.x = cf.getInitialBounds().x;
                            toSet.width = cf.getInitialBounds().width;
                        }

                        if (this.parentField.getBounds().height < this.configBounds.height) {
                            toSet.y = cf.getInitialBounds().y;
                            toSet.height = cf.getInitialBounds().height;
                        }

                        cf.setFormData(toSet.x, toSet.y, toSet.width, toSet.height);

                    }
                }
                uiHandler.pack();
            }
        }
        catch (Exception e) {
            System.out.print("resize message" + e.getMessage());
        } // If exception occurred, just return.

        return;

    }

    public Composite getParentComposite() {
        return this.parentField;
    }

}
