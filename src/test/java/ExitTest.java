import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit from the main menu asks, saves and ends the MIDlet. */
public class ExitTest {

    @Test
    public void exitAsksSavesAndEndsTheMidlet() throws IOException {
        BoardCanvas canvas = Emulator.startAtMainMenu(true);
        Object midlet = MIDletBridge.getCurrentMIDlet();
        Emulator.press(canvas, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        Emulator.waitUntil("the exit question", () -> Emulator.inMenu(canvas, 9));
        assertEquals(canvas.menuData[38], canvas.bubbleText);

        Emulator.press(canvas, Canvas.KEY_NUM5);
        Emulator.waitUntil("the MIDlet ends", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        // The saved record holds the sound choice of this run (100) where a first start holds 33.
        byte[] saved = GameCanvas.loadRecord(0);
        assertEquals(100, new DataInputStream(new ByteArrayInputStream(saved, 74, 4)).readInt());
    }
}
