import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Extras: a special level (Melody's sequencer, the timed meter, its record), the awards, the story gallery. */
public class ExtrasTest {

    private static final int LEFT_SOFT = -6;
    private static final int RIGHT_SOFT = -7;

    @Test
    public void specialLevelAwardsAndGallery() throws InterruptedException {
        BoardCanvas canvas = Emulator.startAtMainMenu(false);
        Emulator.press(canvas, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        Emulator.waitUntil("the extras menu", () -> Emulator.inMenu(canvas, 2));
        Emulator.press(canvas, Canvas.KEY_NUM5);
        Emulator.waitUntil("the special levels", () -> BoardCanvas.screenId == 40);
        Emulator.press(canvas, LEFT_SOFT);
        assertEquals("a level not reached in the story stays locked", 40, BoardCanvas.screenId);

        // The combo unlocks every special level and scene.
        Emulator.press(canvas, Canvas.KEY_NUM1, Canvas.KEY_NUM9, Canvas.KEY_NUM7, Canvas.KEY_NUM9);
        Emulator.waitUntil("the unlock", () -> canvas.unlockedCount == 6);
        Emulator.press(canvas, LEFT_SOFT);
        Emulator.waitUntil("the special level plays", () -> BoardCanvas.screenId == 0);
        assertTrue(canvas.lockedMode && canvas.meterWide);
        Emulator.waitUntil("the one-minute meter runs down", () -> canvas.meterValue < 60 * 14);
        Emulator.waitUntil("the sequencer sends a target", () -> Sprite.groupCounts[3] > 0);

        // 17 targets hit score 8500; then the minute is cut short. While the ball waits, the
        // meter drops 4 a frame, and from 16 it passes 3, which still ends the round.
        for (int i = 0; i < 17; i++) {
            Melody.playBeat(true);
        }
        Emulator.waitUntil("the waiting ball speeds the meter up", () -> canvas.meterHighlight);
        canvas.meterValue = 16;
        Emulator.waitUntil("the meter runs out", () -> canvas.meterValue <= 0);
        Thread.sleep(300);
        assertTrue("the round ends as the meter runs out", canvas.finished);
        Emulator.waitUntil("the results", () -> BoardCanvas.screenId == 22);
        assertEquals(17, Melody.getBeatCount());
        assertEquals(8500, canvas.awardScores[0]);
        assertTrue(canvas.newBestScore);
        Emulator.waitUntil("the results' soft key", () -> canvas.findKeyIndex(0) >= 0);
        Emulator.press(canvas, LEFT_SOFT);
        Emulator.waitUntil("back to the special levels", () -> BoardCanvas.screenId == 40);

        // Awards: browse the stars, then back to the extras menu on the same item.
        Emulator.press(canvas, RIGHT_SOFT);
        Emulator.waitUntil("the extras menu", () -> Emulator.inMenu(canvas, 2));
        Emulator.press(canvas, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        Emulator.waitUntil("the awards", () -> BoardCanvas.screenId == 42);
        int award = canvas.choiceIndex;
        Emulator.press(canvas, Canvas.KEY_NUM6);
        assertEquals((award + 1) % 7, canvas.choiceIndex);
        assertEquals(canvas.textTable[GameScreen.stageTextIds[canvas.choiceIndex]], canvas.bubbleText);
        Emulator.press(canvas, RIGHT_SOFT);
        Emulator.waitUntil("the extras menu", () -> Emulator.inMenu(canvas, 2));
        assertEquals(1, canvas.selectedIndex);

        // Gallery: the scene browsed to is the one replayed, and the replay returns to it.
        Emulator.press(canvas, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        Emulator.waitUntil("the gallery", () -> BoardCanvas.screenId == 43);
        Emulator.press(canvas, Canvas.KEY_NUM6, Canvas.KEY_NUM6);
        int scene = canvas.focusIndex;
        Emulator.press(canvas, LEFT_SOFT);
        Emulator.waitUntil("the scene plays", () -> BoardCanvas.screenId == 30 && Banner.isVisible());
        assertEquals(scene, Banner.sceneId);
        Emulator.press(canvas, RIGHT_SOFT);
        Emulator.waitUntil("back to the gallery", () -> BoardCanvas.screenId == 43);
        assertEquals(scene, canvas.focusIndex);
    }
}
