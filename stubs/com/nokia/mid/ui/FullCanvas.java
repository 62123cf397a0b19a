package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Replacement for the Nokia UI API's full-screen canvas (no registry serves that API): a Canvas
 * in full-screen mode.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
