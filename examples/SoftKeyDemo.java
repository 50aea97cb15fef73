import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Example of the Nokia soft-key piece: a FullCanvas that shows the code of the last key pressed.
 * Both soft keys reach keyPressed as KEY_SOFTKEY1 (-6) and KEY_SOFTKEY2 (-7).
 */
public final class SoftKeyDemo extends MIDlet {

    public static final class KeyCanvas extends FullCanvas {
        public volatile int lastKey;

        protected void keyPressed(int keyCode) {
            lastKey = keyCode;
            repaint();
        }

        protected void paint(Graphics g) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0x000000);
            String name = lastKey == KEY_SOFTKEY1 ? "left soft key" : lastKey == KEY_SOFTKEY2 ? "right soft key" : "key";
            g.drawString(name + " " + lastKey, 10, 10, Graphics.TOP | Graphics.LEFT);
        }
    }

    protected void startApp() {
        Display.getDisplay(this).setCurrent(new KeyCanvas());
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
