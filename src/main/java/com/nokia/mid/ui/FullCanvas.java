package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

/**
 * A Canvas that takes the whole screen. Its two soft keys are NokiaCommands whose actions reach
 * the canvas through NokiaCommandListener as presses of KEY_SOFTKEY1 and KEY_SOFTKEY2.
 */
public abstract class FullCanvas extends Canvas {

    public static final int KEY_SOFTKEY1 = -6;
    public static final int KEY_SOFTKEY2 = -7;

    protected FullCanvas() {
        setFullScreenMode(true);
        addCommand(new NokiaCommand("Left", Command.SCREEN, KEY_SOFTKEY1));
        addCommand(new NokiaCommand("Right", Command.BACK, KEY_SOFTKEY2));
        setCommandListener(new NokiaCommandListener(this));
    }

    /** Hands a key code to the canvas as a press followed by a release. */
    void press(int keyCode) {
        keyPressed(keyCode);
        keyReleased(keyCode);
    }
}
