import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Every data file loads through the game's own load steps. */
public class DataFilesTest {

    private static void call(BoardCanvas canvas, String loader, int argument) throws Exception {
        Method method = argument < 0 ? BoardCanvas.class.getDeclaredMethod(loader)
                : BoardCanvas.class.getDeclaredMethod(loader, int.class);
        method.setAccessible(true);
        if (argument < 0) {
            method.invoke(canvas);
        } else {
            method.invoke(canvas, argument);
        }
    }

    @Test
    public void everyDataFileLoads() throws Exception {
        // The start's load steps: sounds, preload, languages, texts, intro images, res, avatar,
        // portraits, ui, awards and minigames. A step that throws is retried and never ends.
        BoardCanvas canvas = Emulator.startAtMainMenu(false);
        assertTrue(canvas.bottomBarVisible);
        assertEquals(5, canvas.resourceData.length);
        assertEquals(43, canvas.menuData.length);
        assertFalse(canvas.textTable[4].contains("%version%"));
        assertNotNull(Banner.texts[Banner.scriptData[Banner.scriptData.length - 1] & 0xFF]);
        assertEquals(256, Sprite.cosTable.length);
        assertNotNull(CharacterSprite.images[6]);
        assertNotNull(Banner.scrollImages[4]);
        assertNotNull(canvas.font2);

        // The game thread stops, so the loaders that play calls run here alone.
        Object midlet = MIDletBridge.getCurrentMIDlet();
        canvas.stopThread();
        Emulator.waitUntil("the game ends", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        for (int background = 0; background < 4; background++) {
            call(canvas, "loadBackground", background);
        }
        // Each ordinary world of each chapter has its board; worlds listed in chapterOf and
        // chapterStage are bonus stages without one.
        for (canvas.level = 0; canvas.level < 3; canvas.level++) {
            canvas.completedStages = 0;
            for (canvas.world = 0; canvas.world < GameScreen.worldCounts[canvas.level]; canvas.world++) {
                boolean bonus = false;
                for (int i = 0; i < 6; i++) {
                    bonus |= BoardCanvas.chapterOf[i] == canvas.level && BoardCanvas.chapterStage[i] == canvas.world;
                }
                if (bonus) {
                    canvas.completedStages++;
                } else {
                    Sprite.startLevel(canvas.level, 0, false);
                    call(canvas, "loadChapterData", -1);
                    assertTrue(Sprite.countActive() > 0);
                }
            }
        }
        // The cue images of every script with a cue file (cs1 to cs8), then the stage banners of cs0.
        for (int script = 1; script < 20; script++) {
            Arrays.fill(Banner.frameImages, null);
            call(canvas, "startScene", script);
            assertNotNull(Banner.frameImages[GameScreen.cueImageCounts[GameScreen.cueFiles[script]] - 1]);
        }
        for (int stage = 0; stage < 6; stage++) {
            canvas.pendingChapterIndex = -1;
            canvas.pendingStageIndex = stage;
            Arrays.fill(Banner.frameImages, null);
            call(canvas, "startStageScript", -1);
            assertNotNull(Banner.frameImages[5]);
        }
        // A record whose stream gives at most two bytes a read is still read whole.
        byte[] record = {0, 0, 0, 5, 1, 2, 3, 4, 5};
        canvas.dataStream = new DataInputStream(new FilterInputStream(new ByteArrayInputStream(record)) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 2));
            }
        });
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, canvas.readByteArray());
    }
}
