/*
 * Opens each of the four help topics from the main menu and checks that the text screen shows the
 * topic's text. Where the laid-out text is taller than its area, it also checks that down and up
 * change the scroll flags. Last, it checks that the topic text still left on the canvas, wrapped
 * into a layout array of exactly the needed size, draws through to its end marker.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Help: each topic opens its text screen, a text longer than the screen scrolls with up and down. */
public class HelpTest {

    @Test
    public void eachTopicOpensAScrollingText() {
        BoardCanvas canvas = Emulator.startAtMainMenu(false);
        Emulator.press(canvas, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        // Counts the topics that needed scrolling; the final assertion fails if none did, since
        // then the scroll checks never ran.
        int scrolled = 0;
        for (int topic = 0; topic < 4; topic++) {
            Emulator.waitUntil("the help menu", () -> Emulator.inMenu(canvas, 5));
            // The menu keeps its selection after a topic closes, so from the previous topic one
            // step down is enough.
            while (canvas.selectedIndex != topic) {
                Emulator.press(canvas, Canvas.KEY_NUM8);
            }
            Emulator.press(canvas, Canvas.KEY_NUM5);
            Emulator.waitUntil("the text screen", () -> BoardCanvas.screenId == 81);
            assertEquals(topic, canvas.textId);
            assertEquals(canvas.menuData[BoardCanvas.nodeTextIds[topic]], canvas.overlayText);
            if (canvas.textBottom > canvas.textHeight) {
                // At the top the flags are 2; one step down sets bit 1, and one step up brings
                // them back to exactly 2.
                assertEquals(2, canvas.scrollFlags());
                Emulator.press(canvas, Canvas.KEY_NUM8);
                assertTrue("down scrolls", (canvas.scrollFlags() & 1) != 0);
                Emulator.press(canvas, Canvas.KEY_NUM2);
                assertEquals("up scrolls back", 2, canvas.scrollFlags());
                scrolled++;
            }
            Emulator.press(canvas, -7);
            Emulator.waitUntil("the help menu", () -> Emulator.inMenu(canvas, 5));
            assertEquals(topic, canvas.selectedIndex);
        }
        assertTrue("no help text is longer than its screen", scrolled > 0);

        // A layout sized exactly as wrapText documents is drawn up to its end marker.
        String text = canvas.overlayText;
        // The call with the large buffer fills GameCanvas.lineCount, which the exact size on the
        // next line is computed from.
        canvas.wrapText(text, 200, new int[1000]);
        // The size is 2 plus 4 per line plus 1, so a 10-line text gets 43 ints.
        int[] exact = canvas.wrapText(text, 200, new int[2 + 4 * GameCanvas.lineCount + 1]);
        assertEquals(-1, canvas.drawWrapped(Image.createImage(240, 2000).getGraphics(), text, exact, 0, 0, 0, Graphics.LEFT, true));
    }
}
