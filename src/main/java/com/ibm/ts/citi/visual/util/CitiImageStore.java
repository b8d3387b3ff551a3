/*
 * Caches SWT images by file path in one static map that both synchronized methods share. getImage
 * loads a path on first use, or again after its image was disposed. dispose queues each live
 * image's disposal on its display's thread and empties the map at once.
 */
package com.ibm.ts.citi.visual.util;

import java.util.HashMap;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * The images the views show, by file path; each file is loaded once and freed by dispose.
 */
public class CitiImageStore {

    private static final HashMap<String, Image> images = new HashMap<String, Image>();

    public static synchronized Image getImage(String path) {
        Image image = images.get(path);
        if (image == null || image.isDisposed()) {
            image = new Image(Display.getCurrent(), path);
            images.put(path, image);
        }
        return image;
    }

    public static synchronized void dispose() {
        for (final Image image : images.values()) {
            if (!image.isDisposed() && !image.getDevice().isDisposed()) {
                ((Display) image.getDevice()).asyncExec(new Runnable() {
                    public void run() {
                        image.dispose();
                    }
                });
            }
        }
        // The map is emptied before the queued disposals run, so a getImage in between loads a
        // fresh image rather than returning one about to be freed.
        images.clear();
    }
}
