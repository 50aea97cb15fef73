import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game's canvas on the first start, shows it and starts its thread.
 */
public final class Main extends MIDlet {

    private BoardCanvas canvas;

    @Override
    protected void startApp() {
        Display display = Display.getDisplay(this);
        if (canvas == null) {
            canvas = new BoardCanvas(this, display);
        }
        display.setCurrent(canvas);
        canvas.startThread();
    }

    @Override
    protected void pauseApp() {
        canvas.pause();
    }

    @Override
    protected void destroyApp(boolean unconditional) {
        canvas.stopThread();
    }
}
