import static org.junit.Assert.assertEquals;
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
        for (boolean earned : canvas.starsEarned) {
            assertTrue(earned);
        }
        // Every special level and every script (ids 0 to 19) can now be chosen.
        assertEquals(6, canvas.unlockedCount);
        assertEquals(20, canvas.requiredCount);
    }
}
