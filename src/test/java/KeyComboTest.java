import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The key combo that GameCanvas.updateInput reads from TableInit, on the running game. */
public class KeyComboTest {

    @Test
    public void comboUnlocksEverythingAndAWrongKeyResetsIt() {
        BoardCanvas canvas = (BoardCanvas) Emulator.start("Main");
        Emulator.press(canvas, Canvas.KEY_NUM1, Canvas.KEY_NUM9, Canvas.KEY_NUM3, Canvas.KEY_NUM7, Canvas.KEY_NUM9);
        assertFalse(canvas.allUnlocked);

        Emulator.press(canvas, Canvas.KEY_NUM1, Canvas.KEY_NUM9, Canvas.KEY_NUM7, Canvas.KEY_NUM9);
        Emulator.waitUntil("the combo unlocks everything", () -> canvas.allUnlocked);
        for (boolean unlocked : canvas.chapterUnlocked) {
            assertTrue(unlocked);
        }
    }
}
