package com.ibm.ts.citi.util;

import com.ibm.ts.citi.visual.UiHandler;

/**
 * Called when a window is resized or a stack is maximised or restored: lays the fields of every
 * open view out again for the room they now have.
 */
public class MinMaxHook {

    public static void adjustControls() {
        UiHandler.packAll();
    }
}
