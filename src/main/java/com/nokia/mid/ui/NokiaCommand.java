package com.nokia.mid.ui;

import javax.microedition.lcdui.Command;

/** A Command that stands for a soft key and carries that key's code. */
class NokiaCommand extends Command {

    private final int key;

    NokiaCommand(String label, int commandType, int key) {
        super(label, commandType, 1);
        this.key = key;
    }

    int getKey() {
        return key;
    }
}
