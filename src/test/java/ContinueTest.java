import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** Continue: the progress saved on exit is read at the next start, and Continue resumes it. */
public class ContinueTest {

    @Test
    public void continueResumesTheSavedChapterAndWorld() throws IOException {
        // The combo unlocks chapter 2; with the catalog, the game menu offers Skip world.
        BoardCanvas canvas = Emulator.startAtMainMenu(false, "--propertiesjad", "src/main/jad/game-catalog.jad");
        Emulator.press(canvas, Canvas.KEY_NUM1, Canvas.KEY_NUM9, Canvas.KEY_NUM7, Canvas.KEY_NUM9, Canvas.KEY_NUM5);
        Emulator.waitUntil("the chapter select", () -> Emulator.inMenu(canvas, 7));
        Emulator.press(canvas, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        Emulator.skipToPlay(canvas);
        Emulator.press(canvas, -7);
        Emulator.waitUntil("the game menu", () -> Emulator.inMenu(canvas, 1));
        Emulator.press(canvas, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        Emulator.waitUntil("world 2 of chapter 2 plays", () -> canvas.world == 1 && BoardCanvas.screenId == 0);

        // Main menu, then Exit, which saves and ends the MIDlet.
        Emulator.press(canvas, -7);
        Emulator.waitUntil("the game menu", () -> Emulator.inMenu(canvas, 1));
        Emulator.press(canvas, Canvas.KEY_NUM2, Canvas.KEY_NUM5);
        Emulator.waitUntil("the leave question", () -> Emulator.inMenu(canvas, 11));
        Emulator.press(canvas, Canvas.KEY_NUM5);
        Emulator.waitUntil("the main menu", () -> Emulator.inMenu(canvas, 0));
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        Emulator.press(canvas, Canvas.KEY_NUM2, Canvas.KEY_NUM5);
        Emulator.waitUntil("the exit question", () -> Emulator.inMenu(canvas, 9));
        Emulator.press(canvas, Canvas.KEY_NUM5);
        Emulator.waitUntil("the MIDlet ends", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(GameCanvas.loadRecord(0)));
        assertEquals(1, saved.readInt());
        assertEquals(1, saved.readInt());

        // The next start, as the emulator's launcher makes it. A new VM would begin the loading
        // steps at 0; the system class loader keeps that static, so it is set back here.
        BoardCanvas.initStep = 0;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        BoardCanvas next = Emulator.waitFor("the next start", () -> {
            MIDlet started = MIDletBridge.getCurrentMIDlet();
            Object shown = started == null || started == midlet ? null : Display.getDisplay(started).getCurrent();
            return shown instanceof BoardCanvas && shown != canvas ? (BoardCanvas) shown : null;
        });
        assertEquals(1, next.level);
        assertEquals(1, next.world);
        // The saved language choice skips the language menu.
        Emulator.waitUntil("the sound prompt", () -> {
            if (!Emulator.inMenu(next, 12)) {
                Emulator.press(next, Canvas.KEY_NUM5);
            }
            return Emulator.inMenu(next, 12);
        });
        Emulator.press(next, Canvas.KEY_NUM5);
        Emulator.waitUntil("the main menu", () -> Emulator.inMenu(next, 0));
        Emulator.press(next, Canvas.KEY_NUM5);
        Emulator.waitUntil("Continue or New game", () -> Emulator.inMenu(next, 6));
        Emulator.press(next, Canvas.KEY_NUM5);
        Emulator.waitUntil("the saved world plays", () -> BoardCanvas.screenId == 0);
        assertEquals(1, next.level);
        assertEquals(1, next.world);
    }
}
