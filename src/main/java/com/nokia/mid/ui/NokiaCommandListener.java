package com.nokia.mid.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * This class implements {@link CommandListener} and calls
 * {@link FullCanvas#press(int)} with the Nokia keycode the command represents.
 */
class NokiaCommandListener implements CommandListener {

    /**
     * FullCanvas instance. Used to call {@link FullCanvas#press(int)}
     */
    FullCanvas canvas;

    /**
     * Constructs a new NokiaCommandListener. Sets the canvas instance.
     * 
     * @param canvas
     *            FullCanvas instance to be used
     */
    NokiaCommandListener(FullCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Runs {@link FullCanvas#press(int)} with the Nokia keycode that the
     * command presents.
     */
    @Override
    public void commandAction(Command command, Displayable displayable) {
        // The listener must only be attached where every Command is a NokiaCommand. Any other
        // Command throws ClassCastException here before press is reached.
        canvas.press(((NokiaCommand) command).getKey());
    }
}
