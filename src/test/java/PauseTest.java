import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The game menu through the right soft key, and the pause while the canvas is hidden. */
public class PauseTest {

    @Test
    public void gameMenuAndPauseWhenHidden() {
        BoardCanvas canvas = Emulator.startAtMainMenu(false);
        Emulator.press(canvas, Canvas.KEY_NUM5);
        Emulator.waitUntil("the chapter select", () -> Emulator.inMenu(canvas, 7));
        Emulator.press(canvas, Canvas.KEY_NUM5);
        Emulator.skipToPlay(canvas);

        // Main menu asks first; No goes back to the game menu, Continue back to play.
        Emulator.press(canvas, -7);
        Emulator.waitUntil("the game menu", () -> Emulator.inMenu(canvas, 1));
        Emulator.press(canvas, Canvas.KEY_NUM2, Canvas.KEY_NUM5);
        Emulator.waitUntil("the leave question", () -> Emulator.inMenu(canvas, 11));
        Emulator.press(canvas, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        Emulator.waitUntil("the game menu", () -> Emulator.inMenu(canvas, 1));
        Emulator.press(canvas, Canvas.KEY_NUM5);
        Emulator.waitUntil("back in play", () -> BoardCanvas.screenId == 0);

        // Another screen hides the canvas: the game pauses, and 0 resumes it once shown again.
        Emulator.waitUntil("the ball waits", () -> Sprite.groups[0][0].stateId == 4);
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        display.setCurrent(new Form("Incoming call"));
        Emulator.waitUntil("the pause screen", () -> BoardCanvas.screenId == 90);
        display.setCurrent(canvas);
        Emulator.waitUntil("the canvas is shown", canvas::isShown);
        assertEquals(90, BoardCanvas.screenId);
        Emulator.press(canvas, Canvas.KEY_NUM0);
        Emulator.waitUntil("the game resumes", () -> BoardCanvas.screenId == 0);
        Emulator.press(canvas, Canvas.KEY_NUM5);
        Emulator.waitUntil("the ball is launched", () -> Sprite.playerReady);
    }
}
