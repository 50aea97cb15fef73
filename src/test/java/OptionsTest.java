/*
 * Walks the options from the main menu with pick, which waits for a menu, steps down to an item
 * and selects it. It covers the records screen, the sound and vibration toggles, and a switch to
 * the second language. It then covers reset with its No and Yes answers and the two info dialogs.
 * The steps share one running game, so each depends on the state the one before left behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Options: records, sound and vibration, the language switch, reset with its question, the info dialogs. */
public class OptionsTest {

    private static final int RIGHT_SOFT = -7;

    /** Waits for menu menuId, moves down to item and selects it. */
    private static void pick(BoardCanvas canvas, int menuId, int item) {
        // Keys are taken by the game thread, so the menu must be shown and in state 1 before any
        // key counts.
        Emulator.waitUntil("menu " + menuId, () -> Emulator.inMenu(canvas, menuId));
        // Only down is pressed, so the item must lie at or below the current selection, or
        // reachable by the menu wrapping round.
        while (canvas.selectedIndex != item) {
            Emulator.press(canvas, Canvas.KEY_NUM8);
        }
        Emulator.press(canvas, Canvas.KEY_NUM5);
    }

    @Test
    public void optionsChangeTheSettings() {
        BoardCanvas canvas = Emulator.startAtMainMenu(true);
        pick(canvas, 0, 3);
        pick(canvas, 3, 0);
        Emulator.waitUntil("the records", () -> BoardCanvas.screenId == 41);
        Emulator.press(canvas, RIGHT_SOFT);

        pick(canvas, 3, 1);
        pick(canvas, 4, 0);
        // The labels are compared by identity, so the item must be the very string held in
        // menuData.
        Emulator.waitUntil("sound off", () -> canvas.items[0] == canvas.menuData[21]);
        // Sound began on, so the first toggle shows label 21 with initialVolume 0 and suspended
        // false; the second shows label 20 with suspended true.
        assertEquals(0, canvas.initialVolume);
        assertFalse(canvas.suspended);
        pick(canvas, 4, 0);
        Emulator.waitUntil("sound on", () -> canvas.items[0] == canvas.menuData[20]);
        assertTrue(canvas.suspended);
        pick(canvas, 4, 1);
        Emulator.waitUntil("vibration off", () -> canvas.items[1] == canvas.menuData[23]);
        assertFalse(canvas.vibrationEnabled);

        // menuData[41] is kept before the switch, so the test can see that the language change
        // replaced it.
        String english = canvas.menuData[41];
        pick(canvas, 4, 2);
        pick(canvas, 13, 1);
        Emulator.waitUntil("the options in the second language", () -> Emulator.inMenu(canvas, 4));
        assertEquals(1, BoardCanvas.languageChoice);
        assertNotEquals(english, canvas.menuData[41]);
        assertEquals(canvas.menuData[41], canvas.items[2]);
        Emulator.press(canvas, RIGHT_SOFT);

        // Reset asks first: No keeps the progress, Yes clears it.
        Emulator.press(canvas, Canvas.KEY_NUM1, Canvas.KEY_NUM9, Canvas.KEY_NUM7, Canvas.KEY_NUM9);
        pick(canvas, 3, 2);
        Emulator.waitUntil("the question", () -> Emulator.inMenu(canvas, 10));
        assertEquals(canvas.menuData[40], canvas.bubbleText);
        // Item 1 of the question is No; it must leave chapter 2 unlocked when the question is
        // opened again.
        pick(canvas, 10, 1);
        pick(canvas, 3, 2);
        assertTrue(canvas.chapterUnlocked[2]);
        // Item 0 is Yes; it returns to the main menu, and the chapter, the star and the unlocked
        // count are all cleared.
        pick(canvas, 10, 0);
        Emulator.waitUntil("the main menu", () -> Emulator.inMenu(canvas, 0));
        assertFalse(canvas.chapterUnlocked[2] || canvas.starsEarned[6]);
        assertEquals(0, canvas.unlockedCount);

        // About shows the MIDlet's version; each dialog returns to its own item.
        pick(canvas, 0, 3);
        // Items 3 and 4 open text screens with textId 4 and 5, each closed with the right soft
        // key.
        for (int item = 3; item <= 4; item++) {
            pick(canvas, 3, item);
            Emulator.waitUntil("the info dialog", () -> BoardCanvas.screenId == 81);
            assertEquals(item + 1, canvas.textId);
            Emulator.press(canvas, RIGHT_SOFT);
        }
        // textTable[4] holds the version that is filled in from the descriptor.
        assertTrue(canvas.textTable[4].contains("1.0.0"));
        Emulator.waitUntil("the options menu", () -> Emulator.inMenu(canvas, 3));
        // The last dialog closed was item 4, so the options menu reopens with 4 selected.
        assertEquals(4, canvas.selectedIndex);
    }
}
