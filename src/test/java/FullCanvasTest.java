/*
 * Starts the SoftKeyDemo MIDlet in the headless emulator and fires each command of the current UI
 * through the emulator's display access, as its soft buttons would. After each command the
 * canvas's lastKey is recorded, and the test passes only if the two FullCanvas soft-key codes come
 * back in command order.
 */
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.nokia.mid.ui.FullCanvas;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

/** The soft-key commands of the example FullCanvas, dispatched as the emulator's soft buttons do. */
public class FullCanvasTest {

    @Test
    public void softKeyCommandsReachKeyPressed() {
        SoftKeyDemo.KeyCanvas canvas = (SoftKeyDemo.KeyCanvas) Emulator.start("SoftKeyDemo");
        DisplayAccess display = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
        List<Integer> keys = new ArrayList<>();
        // The commands are taken in the order the UI lists them, so the first must map to
        // KEY_SOFTKEY1 and the second to KEY_SOFTKEY2.
        for (Object command : display.getCurrentUI().getCommandsUI()) {
            display.commandAction(((CommandUI) command).getCommand(), canvas);
            keys.add(canvas.lastKey);
        }
        assertEquals(Arrays.asList(FullCanvas.KEY_SOFTKEY1, FullCanvas.KEY_SOFTKEY2), keys);
    }
}
