import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The key combo that GameCanvas.updateInput reads from TableInit, on the running game. */
public class KeyComboTest {

    private static void press(BoardCanvas canvas, int... keys) {
        for (int key : keys) {
            canvas.keyPressed(key);
            Emulator.waitFor("the game thread takes key " + key, () -> canvas.newKeys == 0 ? Boolean.TRUE : null);
            canvas.keyReleased(key);
        }
    }

    @Test
    public void comboUnlocksEverythingAndAWrongKeyResetsIt() {
        BoardCanvas canvas = (BoardCanvas) Emulator.start("Main");
        press(canvas, Canvas.KEY_NUM1, Canvas.KEY_NUM9, Canvas.KEY_NUM3, Canvas.KEY_NUM7, Canvas.KEY_NUM9);
        assertFalse(canvas.allUnlocked);

        press(canvas, Canvas.KEY_NUM1, Canvas.KEY_NUM9, Canvas.KEY_NUM7, Canvas.KEY_NUM9);
        Emulator.waitFor("the combo unlocks everything", () -> canvas.allUnlocked ? Boolean.TRUE : null);
        for (boolean unlocked : canvas.chapterUnlocked) {
            assertTrue(unlocked);
        }
    }
}
