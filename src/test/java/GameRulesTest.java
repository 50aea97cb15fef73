import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

/** Rules of play that need no screen: the body's animations, the sequencer's bars, block moves. */
public class GameRulesTest {

    private static void set(String field, int value) throws Exception {
        Field f = Melody.class.getDeclaredField(field);
        f.setAccessible(true);
        f.setInt(null, value);
    }

    private static void call(Sprite target, String method, Class<?>... types) throws Exception {
        Method m = Sprite.class.getDeclaredMethod(method, types);
        m.setAccessible(true);
        m.invoke(target, types.length == 0 ? new Object[0] : new Object[] { false });
    }

    @Test
    public void blinkOnABodyWithoutBlinkFramesIsDropped() {
        CharacterSprite body = new CharacterSprite();
        body.setState(0, 6);
        body.setAnimation(4, 0);
        body.update();
    }

    @Test
    public void aNewVariantPlaysItsOwnNoteCount() throws Exception {
        // The last row of variant 0 ends the bar, and variant 1 begins with three notes.
        set("phase", 1);
        set("variant", 0);
        set("stepIndex", Melody.patterns[0].length - 1);
        set("variantTicks", 1);
        Method next = Melody.class.getDeclaredMethod("chooseNext");
        next.setAccessible(true);
        next.invoke(null);
        Field count = Melody.class.getDeclaredField("noteCount");
        count.setAccessible(true);
        assertEquals(Melody.patterns[1][0].length, count.getInt(null));
    }

    @Test
    public void blocksSlideOntoTheirCellAndFallWhenShot() throws Exception {
        Sprite.init(null);
        while (Sprite.acquire(6) != null) {
            // the effect group is filled, so hits spawn no effects, which need the art
        }
        Sprite block = Sprite.acquire(2);
        block.kind = 2;
        block.type = 6;
        block.width = 240;
        block.height = 120;
        block.setOffset(3, 2);
        int x = block.posX;
        // In from the right edge at 300 a step: the last step overshoots and is pulled back.
        block.setPosition(0, true);
        block.setMoveVector(-300, 0);
        while (block.stateId == 1) {
            call(block, "updateState", boolean.class);
        }
        assertEquals(x, block.posX);
        block.setMoveVector(0, 0);

        // A type 4 shot rising into a type 6 block turns it into a falling type 5.
        Sprite shot = Sprite.acquire(5);
        shot.kind = 5;
        shot.type = 4;
        shot.width = 10;
        shot.height = 10;
        shot.posX = x + 30;
        shot.posY = block.posY + 160;
        shot.angle = 256;
        shot.setMoveVector(0, -50);
        call(shot, "updateCatch");
        assertEquals(5, block.type);
        int y = block.posY;
        call(block, "updateState", boolean.class);
        assertEquals(y + 8, block.posY);
    }
}
