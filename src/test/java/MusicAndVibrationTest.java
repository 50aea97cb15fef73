import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** The track queue plays MMAPI players made from /s.bin, and vibration reaches the device. */
public class MusicAndVibrationTest {

    @Test
    public void musicPlaysAndVibrationReachesTheDevice() {
        BoardCanvas canvas = Emulator.startAtMainMenu(true);
        Player player = Emulator.waitFor("a started player", () -> canvas.player != null && canvas.player.getState() == Player.STARTED ? canvas.player : null);
        assertEquals("audio/midi", player.getContentType());

        Device device = DeviceFactory.getDevice();
        List<Integer> vibrations = new CopyOnWriteArrayList<>();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] { Device.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("vibrate")) {
                        vibrations.add((Integer) args[0]);
                    }
                    return method.invoke(device, args);
                }));
        // Options, Sound and vibration, then vibration off and on again: switching it on vibrates.
        Emulator.press(canvas, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        Emulator.waitUntil("the options menu", () -> Emulator.inMenu(canvas, 3));
        Emulator.press(canvas, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        Emulator.waitUntil("the sound menu", () -> Emulator.inMenu(canvas, 4));
        Emulator.press(canvas, Canvas.KEY_NUM8, Canvas.KEY_NUM5, Canvas.KEY_NUM5);
        Emulator.waitUntil("a vibration", () -> !vibrations.isEmpty());
        assertEquals(100, (int) vibrations.get(0));

        // With the game thread stopped, the queue is filled here alone: a sixth track drops the
        // head and keeps the other four in order.
        Object midlet = MIDletBridge.getCurrentMIDlet();
        canvas.stopThread();
        Emulator.waitUntil("the game ends", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        canvas.suspended = true;
        canvas.queueSize = 0;
        int[] kept = new int[5];
        for (int position = 1; position <= 6; position++) {
            canvas.queueTrack(2, position);
        }
        for (int i = 0; i < 5; i++) {
            kept[i] = canvas.trackQueue[i][1];
        }
        assertArrayEquals(new int[] {2, 3, 4, 5, 6}, kept);
    }
}
