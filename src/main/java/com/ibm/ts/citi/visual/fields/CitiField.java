package com.ibm.ts.citi.visual.fields;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Control;

/**
 * A field of a view config: its control, the bounds the config gives it and its alignment bits
 * (1 moves it right, 2 down, 4 widens and 8 heightens it with the window).
 */
public class CitiField {

    private final Control control;
    private final Rectangle initialBounds;
    private final int alignment;

    public CitiField(Control control, Rectangle initialBounds, int alignment) {
        this.control = control;
        this.initialBounds = initialBounds;
        this.alignment = alignment;
        setFormData(initialBounds.x, initialBounds.y, initialBounds.width, initialBounds.height);
    }

    public Control getControl() {
        return control;
    }

    /** A copy of the bounds from the config. */
    public Rectangle getInitialBounds() {
        return new Rectangle(initialBounds.x, initialBounds.y, initialBounds.width, initialBounds.height);
    }

    public int getAlignment() {
        return alignment;
    }

    /** Places the control at x, y with the given size in its parent's form layout. */
    public void setFormData(int x, int y, int width, int height) {
        FormData data = new FormData(width, height);
        data.left = new FormAttachment(0, x);
        data.top = new FormAttachment(0, y);
        control.setLayoutData(data);
    }
}
