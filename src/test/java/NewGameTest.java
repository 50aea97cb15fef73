import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** New game: chapter select, the story scene, the stage intro and play. */
public class NewGameTest {

    private static final int LEFT_SOFT = -6;
    private static final int RIGHT_SOFT = -7;

    @Test
    public void newGameFromTheChapterSelectToPlay() {
        BoardCanvas canvas = Emulator.startAtMainMenu(false);
        Emulator.press(canvas, Canvas.KEY_NUM5);
        Emulator.waitUntil("the chapter select", () -> Emulator.inMenu(canvas, 7));
        Emulator.press(canvas, Canvas.KEY_NUM8);
        Emulator.waitUntil("the locked note", () -> canvas.textTable[28].equals(canvas.bubbleText));
        // The locked chapter 2 refuses; chapter 1 starts.
        Emulator.press(canvas, Canvas.KEY_NUM5, Canvas.KEY_NUM2, Canvas.KEY_NUM5);
        Emulator.waitUntil("the opening scene types", () -> BoardCanvas.screenId == 30 && Banner.textPos > 0);
        assertEquals(0, canvas.level);
        assertEquals(1, Banner.sceneId);

        // The left soft key first finishes the line, then moves on; the right one skips the scene.
        String line = Banner.currentText;
        Emulator.press(canvas, LEFT_SOFT);
        Emulator.waitUntil("the whole line", () -> Banner.textPos == line.length());
        Emulator.press(canvas, LEFT_SOFT);
        Emulator.waitUntil("the next line", () -> Banner.currentText != line);
        Emulator.waitUntil("the skip key", () -> canvas.findKeyIndex(1) >= 0);
        Emulator.press(canvas, RIGHT_SOFT);
        Emulator.waitUntil("the stage's scene", () -> Banner.sceneId == 2);
        Emulator.skipToPlay(canvas);
        assertEquals(5, canvas.hitCount);

        // 4 and the right arrow move the paddle; 5 launches the ball at it.
        Sprite paddle = Sprite.groups[1][0];
        int x = paddle.posX;
        hold(canvas, Canvas.KEY_NUM4, () -> paddle.posX < x);
        hold(canvas, canvas.getKeyCode(Canvas.RIGHT), () -> paddle.posX > x);
        Emulator.waitUntil("the ball waits", () -> Sprite.groups[0][0].stateId == 4);
        Emulator.press(canvas, Canvas.KEY_NUM5);
        Emulator.waitUntil("the ball is in play", () -> Sprite.playerReady);
        Emulator.waitUntil("a block hit scores", () -> canvas.score > 0);

        // The paddle keeps away from the ball until it is lost.
        int[] held = {0};
        Emulator.waitUntil("a lost ball costs a hit", () -> {
            int key = Sprite.groups[0][0].posX < paddle.posX ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4;
            if (key != held[0]) {
                canvas.keyReleased(held[0]);
                canvas.keyPressed(held[0] = key);
            }
            return canvas.hitCount == 4;
        });
        canvas.keyReleased(held[0]);
    }

    private static void hold(BoardCanvas canvas, int key, java.util.function.BooleanSupplier moved) {
        canvas.keyPressed(key);
        Emulator.waitUntil("the paddle moves", moved);
        canvas.keyReleased(key);
    }
}
