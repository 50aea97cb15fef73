/*
 * Registers an emulator message listener before the MIDlet starts, then starts the game with the
 * catalogue descriptor given as an extra option. The More games entry, menuData[42], must be item
 * 4 of the main menu. Four steps down and fire select it, and the platform request shows up as the
 * first message received.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** With UNITYGAMECATALOGURL in the descriptor the main menu offers More games, which opens it. */
public class MoreGamesTest {

    @Test
    public void moreGamesMakesThePlatformRequest() {
        List<String> messages = new ArrayList<>();
        Message.addListener((level, title, text, throwable) -> messages.add(text));
        BoardCanvas canvas = Emulator.startAtMainMenu(false, "--propertiesjad", "src/main/jad/game-catalog.jad");
        int item = Arrays.asList(canvas.items).indexOf(canvas.menuData[42]);
        assertEquals(4, item);

        Emulator.press(canvas, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        Emulator.waitUntil("the platform request", () -> !messages.isEmpty());
        // Only the end of the message is checked, because the emulator reports the request with
        // text in front of the address.
        assertTrue(messages.get(0).endsWith("http://127.0.0.1:8080/games"));
    }
}
