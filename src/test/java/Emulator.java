import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts a MIDlet in MicroEmulator's headless mode (one per test JVM) and waits on its state. */
public final class Emulator {

    public static final String JAD = "src/main/jad/game.jad";

    private Emulator() {
    }

    /** Starts the MIDlet and returns the Displayable it shows. */
    public static Displayable start(String midletClass, String... options) {
        String[] args = new String[options.length + 7];
        System.arraycopy(new String[] { "--rms", "memory", "--appclassloader", "system", "--propertiesjad", JAD }, 0, args, 0, 6);
        System.arraycopy(options, 0, args, 6, options.length);
        args[args.length - 1] = midletClass;
        Headless.main(args);
        return waitFor("the MIDlet shows a screen", () -> {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            return midlet == null ? null : Display.getDisplay(midlet).getCurrent();
        });
    }

    /** Presses and releases each key once the game thread has taken the one before. */
    public static void press(GameCanvas canvas, int... keys) {
        for (int key : keys) {
            canvas.keyPressed(key);
            waitUntil("the game thread takes key " + key, () -> canvas.newKeys == 0);
            canvas.keyReleased(key);
        }
    }

    /**
     * Starts the game and walks the first start to the main menu: the first language, fire
     * through the intro images, then sound on or off at the sound prompt.
     */
    public static BoardCanvas startAtMainMenu(boolean sound, String... options) {
        BoardCanvas canvas = (BoardCanvas) start("Main", options);
        waitUntil("the language menu", () -> inMenu(canvas, 13));
        press(canvas, Canvas.KEY_NUM5);
        waitUntil("the sound prompt", () -> {
            if (inMenu(canvas, 12)) {
                return true;
            }
            press(canvas, Canvas.KEY_NUM5);
            return false;
        });
        if (!sound) {
            press(canvas, Canvas.KEY_NUM8);
        }
        press(canvas, Canvas.KEY_NUM5);
        waitUntil("the main menu", () -> inMenu(canvas, 0));
        return canvas;
    }

    /** True while menu menuId is shown and takes keys. */
    public static boolean inMenu(BoardCanvas canvas, int menuId) {
        return BoardCanvas.screenId == 80 && canvas.menuId == menuId && canvas.menuState == 1;
    }

    /** Skips each story scene with the right soft key until the stage plays. */
    public static void skipToPlay(BoardCanvas canvas) {
        waitUntil("the stage plays", () -> {
            if (BoardCanvas.screenId == 30 && canvas.findKeyIndex(1) >= 0) {
                press(canvas, -7);
            }
            return BoardCanvas.screenId == 0;
        });
    }

    public static void waitUntil(String what, BooleanSupplier condition) {
        waitFor(what, () -> condition.getAsBoolean() ? Boolean.TRUE : null);
    }

    /** Polls until the supplier gives a non-null value, failing after 30 seconds. */
    public static <T> T waitFor(String what, Supplier<T> state) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            T value = state.get();
            if (value != null) {
                return value;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        Assert.fail("timed out waiting until " + what);
        return null;
    }
}
