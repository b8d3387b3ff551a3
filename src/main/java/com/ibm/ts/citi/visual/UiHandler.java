package com.ibm.ts.citi.visual;

import com.ibm.ts.citi.common.CitiCommand;
import com.ibm.ts.citi.logging.LoggerCommand;
import com.ibm.ts.citi.model.DataBean;
import com.ibm.ts.citi.model.ModelCommand;
import com.ibm.ts.citi.plugin.citiview.views.CitiView;
import com.ibm.ts.citi.visual.fields.CitiField;
import com.ibm.ts.citi.visual.util.CitiImageStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Builds a view from its view config and keeps its fields; one handler per view key (the view's
 * secondary id, or its id when it has none).
 * <p>
 * A view config is a bean file: TITLE, ICON (a file in the bundle's icons), WIDTH and HEIGHT of
 * the layout, and one row per field: FIELD_NAME, FIELD_TYPE (LABEL, TEXT, IMAGE or CLASS),
 * FIELD_TEXT, FIELD_IMAGE (a file in the image directory), FIELD_CLASS (a control with a
 * (Composite, int) constructor), FIELD_X, FIELD_Y, FIELD_WIDTH, FIELD_HEIGHT and FIELD_ALIGN
 * (the alignment bits of CitiField).
 */
public class UiHandler {

    private static final Hashtable<String, UiHandler> instances = new Hashtable<String, UiHandler>();
    /** The last bean for a view that was not built yet, by SID: shown when it is built. */
    private static final Hashtable<String, DataBean[]> pending = new Hashtable<String, DataBean[]>();

    private final CitiView view;
    private final Composite parent;
    private final Hashtable<String, CitiField> fields = new Hashtable<String, CitiField>();
    private String key;

    private UiHandler(CitiView view, Composite parent) {
        this.view = view;
        this.parent = parent;
    }

    /**
     * Creates the handler of a view under key, or under the view's id when key is null. A view
     * with a key (its secondary id) is built here from its config view_KEY.
     */
    public static UiHandler getInstance(CitiView view, Composite parent, String key) {
        UiHandler handler = new UiHandler(view, parent);
        handler.key = key != null ? key : view.getId();
        instances.put(handler.key, handler);
        if (key != null) {
            handler.createUi("view_" + key, null);
        }
        return handler;
    }

    /** The handler of a view key; a SID (the view id, a dot and the secondary id) finds it too. */
    public static UiHandler getInstance(String key) {
        UiHandler handler = instances.get(key);
        String prefix = CitiView.ID_VIEW + ".";
        if (handler == null && key.startsWith(prefix)) {
            handler = instances.get(key.substring(prefix.length()));
        }
        return handler;
    }

    public static void removeInstance(String key) {
        instances.remove(key);
    }

    public Hashtable<String, CitiField> getFields() {
        return fields;
    }

    /** Builds the fields of the view config; the content bean's values fill fields of the same name. */
    public void createUi(String viewConfig, DataBean content) {
        DataBean config = ModelCommand.getInstance().getDataBeanByCopy(viewConfig);
        if (!config.containsKey("FIELD_NAME")) {
            LoggerCommand.getInstance().execute("SEVERE", "UiHandler", "createUi", "No view config " + viewConfig);
            return;
        }
        parent.setLayout(new FormLayout());
        view.setConfigBounds(new Rectangle(0, 0, intValue(config, "WIDTH", 0), intValue(config, "HEIGHT", 0)));
        if (config.getStringValue("TITLE", 0) != null) {
            view.setViewTitleText(config.getStringValue("TITLE", 0));
        }
        if (config.getStringValue("ICON", 0) != null) {
            view.setViewTitleImage("platform:/plugin/com.ibm.ts.citi.view/icons/" + config.getStringValue("ICON", 0));
        }
        for (int i = 0; i < config.getAllValues("FIELD_NAME").size(); i++) {
            String name = config.getStringValue("FIELD_NAME", i);
            Control control = createControl(config, i);
            if (control != null) {
                Rectangle bounds = new Rectangle(intValue(config, "FIELD_X", i), intValue(config, "FIELD_Y", i),
                        intValue(config, "FIELD_WIDTH", i), intValue(config, "FIELD_HEIGHT", i));
                fields.put(name, new CitiField(control, bounds, intValue(config, "FIELD_ALIGN", i)));
            }
        }
        if (content != null) {
            show(new DataBean(), content);
        }
        DataBean[] early = pending.remove(key.equals(CitiView.ID_VIEW) ? key : CitiView.ID_VIEW + "." + key);
        if (early != null) {
            show(early[0], early[1]);
        }
        pack();
    }

    private Control createControl(DataBean config, int i) {
        String type = String.valueOf(config.getStringValue("FIELD_TYPE", i)).toUpperCase();
        String text = config.getStringValue("FIELD_TEXT", i);
        switch (type) {
            case "LABEL":
                Label label = new Label(parent, SWT.NONE);
                label.setText(text == null ? "" : text);
                return label;
            case "TEXT":
                Text field = new Text(parent, SWT.BORDER | SWT.READ_ONLY | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
                field.setText(text == null ? "" : text);
                return field;
            case "IMAGE":
                Label image = new Label(parent, SWT.NONE);
                image.setImage(CitiImageStore.getImage(System.getProperty("citi.img.dir") + File.separator
                        + config.getStringValue("FIELD_IMAGE", i)));
                return image;
            case "CLASS":
                try {
                    return (Control) Class.forName(config.getStringValue("FIELD_CLASS", i))
                            .getConstructor(Composite.class, int.class).newInstance(parent, SWT.NONE);
                }
                catch (ReflectiveOperationException | RuntimeException e) {
                    LoggerCommand.getInstance().execute("SEVERE", "UiHandler", "createControl",
                            "Cannot create " + config.getStringValue("FIELD_CLASS", i) + ": " + e);
                    return null;
                }
            default:
                LoggerCommand.getInstance().execute("SEVERE", "UiHandler", "createControl", "Unknown FIELD_TYPE " + type);
                return null;
        }
    }

    /** Lays the fields out again. */
    public void pack() {
        if (!parent.isDisposed()) {
            parent.layout(true, true);
        }
    }

    /** Lays out every open view on the display thread. */
    public static void packAll() {
        for (final UiHandler handler : new ArrayList<UiHandler>(instances.values())) {
            if (!handler.parent.isDisposed()) {
                handler.parent.getDisplay().asyncExec(new Runnable() {
                    public void run() {
                        handler.pack();
                    }
                });
            }
        }
    }

    /**
     * Shows a bean in the view that the config's SID, or else the content's SID, names: on the
     * display thread, each LABEL or TEXT field takes the first value of its FIELD_NAME key, and a
     * field that is a CitiCommand is handed the bean. The bean is copied first, as its owner may
     * clear it. For a view not built yet, the last bean is kept and shown when it is built.
     */
    public static void updateView(DataBean config, DataBean content) {
        String sid = config.getStringValue("SID", 0);
        if (sid == null) {
            sid = content.getStringValue("SID", 0);
        }
        final UiHandler handler = sid == null ? null : getInstance(sid);
        final DataBean configCopy = (DataBean) config.clone();
        final DataBean contentCopy = (DataBean) content.clone();
        if (handler == null || handler.parent.isDisposed()) {
            LoggerCommand.getInstance().execute("INFO", "UiHandler", "updateView", "Kept until the view is built: " + sid);
            if (sid != null) {
                pending.put(sid, new DataBean[] { configCopy, contentCopy });
            }
            return;
        }
        handler.parent.getDisplay().asyncExec(new Runnable() {
            public void run() {
                handler.show(configCopy, contentCopy);
            }
        });
    }

    private void show(DataBean config, DataBean content) {
        for (String name : fields.keySet()) {
            Control control = fields.get(name).getControl();
            if (control.isDisposed()) {
                continue;
            }
            String value = content.getStringValue(name, 0);
            if (value != null && control instanceof Label && ((Label) control).getImage() == null) {
                ((Label) control).setText(value);
            }
            else if (value != null && control instanceof Text) {
                ((Text) control).setText(value);
            }
            else if (control instanceof CitiCommand) {
                ((CitiCommand) control).execute(config, content);
            }
        }
    }

    private static int intValue(DataBean bean, String key, int index) {
        Integer value = bean.getIntegerValue(key, index);
        return value == null ? 0 : value.intValue();
    }
}
