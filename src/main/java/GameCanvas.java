/*
 * Provides the base canvas for a MIDP game: it turns key codes into bit flags, turns those flags
 * into numbered menu, text-scroll and soft-key actions for the subclass, draws word-wrapped text
 * with a bitmap font, loads length-prefixed resources, and sequences music from a five-slot track
 * queue. Key state moves from keyPressed through newKeys, pressedKeys and pressedOnce into
 * updateInput, which reads menuState (set by setMenu, setText and resetMenu) and reports through
 * onItemAction and onSoftKey. Resources are read between openResource and closeStream, all through
 * the shared dataStream. Music requests go into trackQueue through queueTrack and are played by
 * updateMusic, which builds a Player from the bytes stored by readResources. paint centres a fixed
 * 240x320 area before calling paintScreen.
 */
import com.me4android.me4android.Me4Android;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class GameCanvas extends Canvas implements TableInit, CommandListener, PlayerListener {

    /**
     * Created on the first randomInt call with a nonzero range, seeded from the current time.
     */
    public static Random random;
    public static int lineCount = 0; // number of lines of text after wrapping
    /**
     * Indexed by TableInit.keyOrder entries; updateInput uses the values 0 and 1 as indexes into
     * keyMasks, and findKeyIndex compares them with its argument.
     */
    public static final int[] softKeySides = {-1, 0, 1, 1, 0, 1, 1, 1, 0};
    /**
     * The two soft-key flags that keyToFlag produces: 0x8000 for key code -6 and 0x10000 for -7.
     */
    public static final int[] keyMasks = new int[]{
        0x8000, 0x10000};
    /**
     * Set by queueTrack when a track is added behind queued ones; updateMusic then stops the
     * current player, drops the queue head and clears the flag.
     */
    public static boolean playerStackDirty = false;
    /**
     * Indexed by resourceTypes values to give the content type passed to Manager.createPlayer.
     */
    public static final String[] mimeTypes = {"audio/midi", "audio/amr", "audio/x-wav", "audio/mmf"};

    /**
     * The Display is kept so vibrate can call it; full-screen mode lets paint control the whole
     * surface.
     */
    public GameCanvas(MIDlet midlet) {
        display = Display.getDisplay(midlet);
        setFullScreenMode(true);
    }

    /**
     * Treats weights as consecutive ranges and returns the index of the range hit by a random
     * value in 0..total-1. For example, with weights {3,5,2}, total 10 and a random value of 6, 3
     * is subtracted to leave 3, which is below 5, so the result is 1. total must not exceed the
     * sum of the weights.
     */
    public static int pickWeighted(int[] weights, int total) {
        int index;
        total = randomInt(total);
        for (index = 0; total >= weights[index]; index++) {
            total -= weights[index];
        }
        return index;
    }

    public static String replaceWithInt(String source, String requiredValue, int actualValue) {
        return replace(source, requiredValue, Integer.toString(actualValue));
    }

    /**
     * Replaces every occurrence, searching again from the start after each substitution. For
     * example, replace("a#b#", "#", "1") gives "a1b1".
     */
    public static String replace(String source, String requiredValue, String actualValue) {
        int match = source.indexOf(requiredValue);
        while (match >= 0) {
            source = source.substring(0, match) + actualValue + source.substring(match + requiredValue.length());
            match = source.indexOf(requiredValue);
        }
        return source;
    }

    /**
     * Pairs requiredValue[i] with actualValue[i] and applies them from the last pair to the first,
     * so actualValue must be at least as long as requiredValue.
     */
    public static String replaceAll(String source, String[] requiredValue, int[] actualValue) {
        int index = requiredValue.length;
        while (--index >= 0) {
            source = replaceWithInt(source, requiredValue[index], actualValue[index]);
        }
        return source;
    }

    /**
     * Writes data to slot recordId of the "RS" store, overwriting the slot if it exists and
     * appending otherwise. Returns false when the append lacks space or any store call throws.
     */
    public static boolean saveRecord(int recordId, byte[] data) {
        boolean updated = false;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("RS", true);
            // RMS record IDs start at 1, so slot n is record n+1. For example, with 2 records,
            // slot 1 overwrites record 2 and slot 2 appends.
            if (store.getNumRecords() > recordId) {
                store.setRecord(recordId + 1, data, 0, data.length);
                updated = true;
            } else {
                updated = false;
            }
            // An append only goes ahead when the store reports enough free bytes; otherwise
            // updated stays false.
            if (!updated && store.getSizeAvailable() >= data.length) {
                store.addRecord(data, 0, data.length);
                updated = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
        collectGarbage();
        return updated;
    }

    /**
     * Performs repeatCount random swaps of two positions; a draw that picks the same position
     * twice leaves the array unchanged for that round.
     */
    public static void shuffle(int[] buffer, int repeatCount) {
        int length = buffer.length;
        while (--repeatCount >= 0) {
            int x1 = randomInt(length);
            int x2 = randomInt(length);
            if (x1 != x2) {
                int temp = buffer[x1];
                buffer[x1] = buffer[x2];
                buffer[x2] = temp;
            }
        }
    }

    /**
     * Expects a big-endian int count followed by that many writeUTF strings. Returns null when the
     * resource is not found.
     */
    public static String[] loadStrings(String filename) throws IOException {
        String[] strings = null;
        InputStream is = Me4Android.getResourceAsStream(filename.getClass(), filename);
        if (is != null) {
            DataInputStream dis = new DataInputStream(is);
            strings = new String[dis.readInt()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = dis.readUTF();
            }
            dis.close();
        }
        return strings;
    }

    /**
     * Returns the bytes of slot index (record index+1), or null when the slot does not exist or
     * the store fails.
     */
    public static byte[] loadRecord(int index) {
        byte[] buffer = null;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("RS", true);
            if (store.getNumRecords() > index) {
                buffer = store.getRecord(index + 1);
            }
        } catch (Exception e) {
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
        collectGarbage();
        return buffer;
    }

    /**
     * Returns a value in 0..range-1 for positive range and in -(|range|-1)..0 for negative range,
     * and 0 for range 0. For example, if nextInt gives -17 and range is 5, then 17 % 5 = 2; with
     * range -5 the result is -2.
     */
    public static int randomInt(int range) {
        int result;
        if (range == 0) {
            result = 0;
        } else {
            if (random == null) {
                random = new Random(System.currentTimeMillis());
            }
            int absRange = (range < 0) ? -range : range;
            result = random.nextInt();
            result = ((result < 0) ? -result : result) % absRange;
            if (range < 0) {
                result = -result;
            }
        }
        return result;
    }

    public static boolean randomBool() {
        return randomInt(2) == 0;
    }

    /**
     * Parallel arrays filled by readResources: resourceTypes[i] selects a mimeTypes entry and
     * resourceData[i] holds the raw bytes of resource i.
     */
    public int resourceCount, resourceTypes[];
    public byte resourceData[][];
    public Player player;
    public DataInputStream dataStream;
    private String text;
    /**
     * textLayout is the wrapText buffer for the current text. scrollOffset is how far the text has
     * scrolled in pixels. bounceOffset is a visual lag that updateInput eases back toward 0.
     */
    private int[] textLayout;
    private int scrollOffset, repeatDelay, bounceOffset;
    /**
     * heldKeys is a bitset indexed by key index, kept by setHeld, clearKey and updateKeys.
     * cooldown is only counted down here.
     */
    private int heldKeys, cooldown;
    public long timeStamp;

    /**
     * Draws lines from a wrapText layout, starting at line group pos, or at the first group when
     * pos is 0 or less. Lines that end above the clip are skipped. When clip is false, lines only
     * partly inside the clip are also left out. Returns the group position of the first line below
     * the clip so a caller can continue from it, or -1 once the -1 terminator is reached.
     */
    public final int drawWrapped(Graphics g, String text, int[] layout, int pos, int x, int y, int anchor, boolean clip) {
        int clipY = g.getClipY();
        int clipYLimit = clipY + g.getClipHeight();
        while (pos < layout.length) {
            if (pos <= 0) {
                pos = 2;
            }
            int lineWidth = layout[pos++];
            if (lineWidth < 0) {
                return -1;
            }
            int lineY = y + layout[pos++];
            int index = layout[pos++];
            int lineLength = layout[pos++];
            int lineBottom = font.charHeight + lineY;
            // With clip true, a line that straddles the top edge is still drawn and cut by the
            // graphics clip; with clip false it is skipped.
            if (lineBottom < clipY || (!clip && lineY < clipY)) {
                continue;
            }
            if (lineY >= clipYLimit || (!clip && lineBottom >= clipYLimit)) {
                // position of the first line that did not fit
                return pos - 4;
            }
            int lineX;
            // x is the anchor point, so a centred line starts half its width to the left. For
            // example, x 120 and width 50 give lineX 95.
            switch (anchor) {
                case Graphics.LEFT:
                default:
                    lineX = x;
                    break;
                case Graphics.HCENTER:
                    lineX = x - (lineWidth >> 1);
                    break;
                case Graphics.RIGHT:
                    lineX = x - lineWidth;
                    break;
            }
            font.drawSubstring(g, text, index, lineLength, lineX, lineY, Graphics.LEFT | Graphics.TOP);
        }
        return -1;
    }
    /**
     * Set to 1 by setMenu, 2 by setText and 0 by resetMenu; updateInput chooses menu, text-scroll
     * or plain soft-key handling from it.
     */
    public int menuState;
    public int menuId;
    public String[] items;
    public int itemX, itemY, maxItemWidth, totalItemHeight, selectedIndex, itemWidths[];
    /**
     * pressedKeys holds flags of keys currently down, pressedOnce holds presses not yet taken by
     * takeNewKey, and newKeys holds presses not yet processed by updateInput; all use keyToFlag
     * bits.
     */
    public int textId, textWidth, textHeight, textBottom, pressedKeys, pressedOnce, newKeys;
    public BitmapFont font;
    /**
     * Up to five {resource index, position} pairs with -1 marking empty slots; slot 0 is the entry
     * being played.
     */
    public int[][] trackQueue;
    /**
     * Progress into each combo table; updateInput only uses index 0.
     */
    private int[] loopIndex = new int[1];
    /**
     * Soft-key index chosen during updateInput, or -1 when none.
     */
    private int pendingKey = -1;
    /**
     * playStartTime is the wall-clock millisecond when a timed segment was started. trackStartTime
     * and trackEndTime bound that segment in player media time, or are -1 when a whole track is
     * used.
     */
    public long playStartTime = -1;
    public long trackEndTime = -1;
    public long trackStartTime = -1;
    public int queueSize = 0;
    /**
     * Head of the queue stored by suspend and queued again by resume.
     */
    public int savedTrack = 0;
    public int savedPosition = 0;
    /**
     * queueTrack only acts and updateMusic only plays while this is true; resume sets it and
     * suspend clears it.
     */
    public boolean suspended = false;
    /**
     * Set to 1 by updateMusic once the head track has been started, and reset to -1 so the next
     * updateMusic starts playback again.
     */
    public int currentTrack = -1;
    public int initialVolume = 33;
    public int volume = 33;
    public boolean vibrationEnabled = true;
    public Display display;

    /**
     * serviceRepaints blocks until the pending paint has run, so the frame is on screen when this
     * returns.
     */
    public final void redraw() {
        Thread.yield();
        repaint();
        serviceRepaints();
    }

    public final void setHeld(int key) {
        heldKeys |= 1 << key;
    }

    /**
     * Uses totalItemHeight from setMenu, so setMenu must run first; the item block is centred
     * vertically on centerY.
     */
    public final void setItemPosition(int x, int centerY) {
        int y = centerY - (totalItemHeight >> 1);
        this.itemX = x;
        itemY = y;
    }

    /**
     * Wraps text into layout and shows it in text mode (menuState 2) with scrolling reset. The
     * visible height covers visibleLines lines but is limited to the full text height.
     */
    public final void setText(int id, String text, int[] layout, int width, int visibleLines) {
        this.textId = id;
        this.text = text;
        textLayout = wrapText(text, width, layout);
        this.textWidth = width;
        // For example, with 4 visible lines, lineHeight 14 and charHeight 12, the height is
        // 3*14+12 = 54; a text only 30 high sets it to 30.
        textHeight = (visibleLines - 1) * font.lineHeight + font.charHeight;
        if (layout[1] < textHeight) {
            textHeight = layout[1];
        }
        scrollOffset = 0;
        textBottom = layout[1];
        bounceOffset = 0;
        menuState = 2;
    }

    /**
     * Measures each item, records the widest, computes the block height with 22 pixels between
     * items, and enters menu mode with the first item selected.
     */
    public final void setMenu(int id, String[] items) {
        this.menuId = id;
        this.items = items;
        itemWidths = new int[items.length];
        maxItemWidth = 0;
        int index = items.length;
        while (--index >= 0) {
            int width = font.stringWidth(items[index]);
            if (width > maxItemWidth) {
                maxItemWidth = width;
            }
            itemWidths[index] = width;
        }
        // For example, with 3 items and charHeight 10, the height is 30 + 2*22 = 74; drawItems
        // uses the same 22 pixel step.
        totalItemHeight = items.length * font.charHeight + (items.length - 1) * 22;
        selectedIndex = 0;
        menuState = 1;
    }

    /**
     * Searches from the last item down to index 1 by object identity. If nothing matches, the loop
     * ends with index 0 selected.
     */
    public final void selectItem(String item) {
        selectedIndex = items.length;
        while (--selectedIndex > 0 && item != items[selectedIndex]) {
        }
    }

    /**
     * Reads one length-prefixed byte array per entry of types, then closes the stream.
     */
    public final void loadResources(String name, int[] types) throws IOException {
        openResource(name);
        readResources(types, 0, types.length);
        closeStream();
    }

    public abstract void paintScreen(Graphics g);

    /**
     * Clips to the text box and moves x to the anchor point, then draws the layout shifted by the
     * scroll and bounce offsets.
     */
    public final void drawTextAt(Graphics g, int x, int y, int anchor) {
        g.setClip(x, y, textWidth, textHeight);
        switch (anchor) {
            case Graphics.LEFT:
            default:
                break;
            case Graphics.HCENTER:
                x += textWidth >> 1;
                break;
            case Graphics.RIGHT:
                x += textWidth;
                break;
        }
        // bounceOffset is added while scrollOffset is subtracted, so after a held-key step the
        // text appears part of a line short of its new scroll position until the bounce decays.
        drawWrapped(g, text, textLayout, 0, x, (y + bounceOffset) - scrollOffset, anchor, true);
    }

    /**
     * Draws with no scrolling and clip false, so only lines fully inside the current clip are
     * drawn.
     */
    public final void drawText(Graphics g, String text, int[] layout, int x, int y, int anchor) {
        drawWrapped(g, text, layout, 0, x, y, anchor, false);
    }

    public final void readFully(byte[] buffer) throws IOException {
        dataStream.readFully(buffer);
    }

    /**
     * Makes heldKeys match handlers: bits for key indexes not in handlers are cleared, then each
     * non-negative entry is set. The mask loop covers indexes 0..30, stopping when the shift
     * reaches the sign bit.
     */
    public final void updateKeys(int[] handlers) {
        int key = 0;
        int mask = 1;
        while (mask >= 0) {
            if ((heldKeys & mask) > 0) {
                int index = handlers.length;
                boolean found = false;
                while (--index >= 0) {
                    if (handlers[index] == key) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    clearKey(key);
                }
            }
            mask <<= 1;
            key++;
        }
        int i = handlers.length;
        while (--i >= 0) {
            key = handlers[i];
            if (key >= 0) {
                setHeld(key);
            }
        }
    }

    /**
     * Resets the music queue to five empty slots, then reads count resources into slots
     * offset..offset+count-1. The arrays are allocated only on the first call, so later calls must
     * fit within that first length.
     */
    public final void readResources(int[] types, int offset, int count) throws IOException {
        this.trackQueue = new int[5][2];
        for (int i = 0; i < 5; i++) {
            this.trackQueue[i][0] = -1;
            this.trackQueue[i][1] = -1;
        }

        resourceCount = types.length;
        if (resourceTypes == null) {
            resourceTypes = new int[resourceCount];
        }
        if (resourceData == null) {
            resourceData = new byte[resourceCount][];
        }
        while (--count >= 0) {
            resourceTypes[offset] = types[offset];
            resourceData[offset] = readByteArray();
            offset++;
        }
    }

    /**
     * Wraps text to the given width. The buffer receives the widest line width and the
     * total height, then per line its width, y, start index and length, ended by -1.
     */
    public final int[] wrapText(String text, int maxWidth, int[] buffer) {
        // Needs at least one character, since the first character is read before any length check.
        // The buffer needs 3 + 4 ints per line. lineCount receives the number of lines produced.
        char[] textChars = text.toCharArray();
        lineCount = 0;
        int pos = 2;
        int charIndex = 0;
        boolean done = false;
        int totalHeight = 0;
        int lineStart = 0;
        int lineX = 0;
        int breakIndex = 0;
        int lastIndex = 0;
        int lineWidth = 0;
        int nextStart = 0;
        int maxLineWidth = 0;
        boolean newLine = false;
        int lineY = 0;
        boolean emitLine = false;
        // Example: with letters 5 wide, letterSpacing 1, spaceWidth 3 and maxWidth 40, "hello
        // world" gives the groups (29, 0, 0, 5) and (29, lineHeight, 6, 5). The 'o' at index 7
        // passes 40, so the line breaks after index 4 and the space at 5 is skipped as a leading
        // space.
        while (true) {
            if (emitLine) {
                lineCount++;
                // Also reached at the end of the text, where breakIndex equals lineStart for a
                // final one-character line; charIndex-1 then still points at that character.
                if (breakIndex <= lineStart) {
                    // no break point on this line: cut before the current character
                    breakIndex = charIndex - 1;
                    nextStart = charIndex;
                }
                buffer[pos++] = lineWidth;
                buffer[pos++] = lineY;
                buffer[pos++] = lineStart;
                buffer[pos++] = breakIndex + 1 - lineStart;
                if (lineWidth > maxLineWidth) {
                    maxLineWidth = lineWidth;
                }
                totalHeight = font.charHeight + lineY;
                lineY += font.lineHeight;
                newLine = true;
                emitLine = false;
                lineStart = nextStart;
                continue;
            }
            if (newLine) {
                lineX = 0;
                lineWidth = 0;
                newLine = false;
                charIndex = lineStart;
            }
            if (done) {
                buffer[0] = maxLineWidth;
                buffer[1] = totalHeight;
                buffer[pos] = -1;
                return buffer;
            }
            char c = textChars[charIndex];
            // Spacing goes before every character except the first of a line, which is why widths
            // subtract one letterSpacing when a line ends.
            if (lineStart != charIndex) {
                lineX += font.letterSpacing;
            }
            // A tag always starts a new line: if the current line has content, it is emitted first
            // and the tag is read again as the start of the next line.
            if (c == '<') {
                if (lineStart < charIndex) {
                    breakIndex = lastIndex;
                    nextStart = charIndex;
                    emitLine = true;
                    lineWidth = lineX;
                    continue;
                }
                // Reads the three characters after '<'; "brk" adds one extra line of vertical
                // space. Other tags are skipped without effect.
                if (new String(textChars, charIndex + 1, 3).equals("brk")) {
                    lineY += font.lineHeight;
                }
                while (textChars[charIndex] != '>') {
                    charIndex++;
                }
                // The tag, up to and including '>', is never part of a line's substring.
                lineStart = charIndex + 1;
            } else if (c == ' ') {
                // The first space after a word records that word's end as the break point and the
                // line width up to it.
                if (breakIndex != lastIndex) {
                    lineWidth = lineX - font.letterSpacing;
                    breakIndex = lastIndex;
                }
                // A space at the start of a line is dropped by moving lineStart past it.
                if (lineStart == charIndex) {
                    breakIndex = lineStart + 1;
                    lineStart = breakIndex;
                } else {
                    lineX += font.spaceWidth;
                }
            } else {
                int charWidth = font.charWidth(c);
                lineX += charWidth;
                // Breaks after the last word end; if the line has no break point, the line ends
                // before this character, and the emit step cuts there.
                if (lineX > maxWidth) {
                    nextStart = breakIndex + 1;
                    if (breakIndex <= lineStart) {
                        lineWidth = lineX - charWidth;
                    }
                    lastIndex = charIndex;
                    emitLine = true;
                    continue;
                }
                lastIndex = charIndex;
            }
            charIndex++;
            // The rest of the line is flushed as the last line, with its end at the last non-space
            // character.
            if (charIndex >= textChars.length) {
                done = true;
                emitLine = true;
                lineWidth = lineX;
                breakIndex = lastIndex;
            }
        }
    }

    /**
     * Leaves the stream in dataStream for the readXxx methods until closeStream.
     */
    public final DataInputStream openResource(String name) {
        InputStream is = Me4Android.getResourceAsStream(name.getClass(), name);
        dataStream = new DataInputStream(is);
        return dataStream;
    }

    public abstract void pause();

    public final void clearKey(int key) {
        heldKeys &= ~(1 << key);
    }

    public abstract void onItemAction(int action, int id);

    /**
     * Draws each item centred on itemX, stepping down by charHeight plus 22 as setMenu assumed.
     */
    public final void drawItems(Graphics g) {
        int y = itemY;
        for (int i = 0; i < items.length; i++) {
            font.drawString(g, items[i], itemX, y, Graphics.HCENTER | Graphics.TOP);
            y += font.charHeight + 22;
        }
    }

    @Override
    public void hideNotify() {
        // Releases the player and clears its queue, drops pending input, then lets the subclass
        // pause.
        stopAndClose();
        resetInput();
        pause();
    }

    /**
     * Returns the lowest held bit whose keyOrder entry maps through softKeySides to key, or -1 if
     * there is none.
     */
    public final int findKeyIndex(int key) {
        // Scans bit indexes 0..30 from the lowest up.
        int mask = 1;
        int foundIndex = -1;
        int keyIndex = 0;
        while (mask >= 0) {
            if ((heldKeys & mask) > 0 && key == softKeySides[TableInit.keyOrder[keyIndex]]) {
                foundIndex = keyIndex;
                break;
            }
            mask <<= 1;
            keyIndex++;
        }
        return foundIndex;
    }

    public abstract void resetTimer();

    /**
     * Adds a {track, position} request to the queue, only while suspended is true. Numbers 4 to 17
     * all play resource 4, each limited to its own media-time window, and any other number is used
     * as a resource index unchanged.
     */
    public final void queueTrack(int track, int position) {
        if (suspended) {
            switch (track) {
                case 0:
                case 1:
                case 2:
                case 3:
                    // Requests for resources 0 to 3 release the current player and queue unless
                    // the same resource is already at the head; they also clear any time window.
                    if (track != this.trackQueue[0][0]) {
                        stopAndClose();
                    }
                    this.trackStartTime = -1L;
                    this.trackEndTime = -1L;
                    break;
                case 4:
                    // These bounds are passed to Player.setMediaTime, which takes microseconds,
                    // and updateMusic compares their difference, divided by 1000, with elapsed
                    // milliseconds.
                    this.trackStartTime = 0L;
                    this.trackEndTime = 2043000L;
                    track = 4;
                    break;
                case 5:
                    this.trackStartTime = 3593000L;
                    this.trackEndTime = 4803000L;
                    track = 4;
                    break;
                case 6:
                    this.trackStartTime = 5195000L;
                    this.trackEndTime = 6720000L;
                    track = 4;
                    break;
                case 7:
                    this.trackStartTime = 7777000L;
                    this.trackEndTime = 8692000L;
                    track = 4;
                    break;
                case 8:
                    this.trackStartTime = 9362000L;
                    this.trackEndTime = 10454000L;
                    track = 4;
                    break;
                case 9:
                    this.trackStartTime = 12039000L;
                    this.trackEndTime = 13109000L;
                    track = 4;
                    break;
                case 10:
                    this.trackStartTime = 14908000L;
                    this.trackEndTime = 15886000L;
                    track = 4;
                    break;
                case 11:
                    this.trackStartTime = 16505000L;
                    this.trackEndTime = 17626000L;
                    track = 4;
                    break;
                case 12:
                    this.trackStartTime = 18109000L;
                    this.trackEndTime = 19754000L;
                    track = 4;
                    break;
                case 13:
                    this.trackStartTime = 20515000L;
                    this.trackEndTime = 21973000L;
                    track = 4;
                    break;
                case 14:
                    this.trackStartTime = 23383000L;
                    this.trackEndTime = 24701000L;
                    track = 4;
                    break;
                case 15:
                    this.trackStartTime = 26252000L;
                    this.trackEndTime = 27386000L;
                    track = 4;
                    break;
                case 16:
                    this.trackStartTime = 29670000L;
                    this.trackEndTime = 30210000L;
                    track = 4;
                    break;
                case 17:
                    this.trackStartTime = 32071000L;
                    this.trackEndTime = 35894000L;
                    track = 4;
                    break;
            }
            // A request for resource 0 is ignored while resource 0 is already at the head.
            if (track != 0 || this.trackQueue[0][0] != 0) {
                // Leaving the resource 4 segments for another resource closes the player and
                // empties the queue, so the new request becomes the head.
                if (track != 4 && this.trackQueue[0][0] == 4) {
                    try {
                        this.player.stop();
                        this.player.deallocate();
                        this.player.close();
                        this.player = null;
                        this.playStartTime = -1L;
                        this.currentTrack = -1;
                    } catch (Exception ex) {
                        System.out.println("aza4 " + ex);
                    }
                    for (int i = 0; i < this.queueSize - 1; i++) {
                        this.trackQueue[i][0] = -1;
                        this.trackQueue[i][1] = -1;
                    }
                    this.queueSize = 0;
                }
                // Adding behind existing entries marks the queue dirty so updateMusic moves on
                // from the current head.
                if (this.queueSize > 0) {
                    playerStackDirty = true;
                    // When all five slots are used, the oldest entry is dropped by shifting the
                    // rest left.
                    if (this.queueSize >= 5) {
                        for (int i = 0; i < this.queueSize - 1; i++) {
                            this.trackQueue[i][0] = this.trackQueue[i + 1][0];
                            this.trackQueue[i][1] = this.trackQueue[i + 1][1];
                        }
                        this.queueSize--;
                    }
                    this.trackQueue[this.queueSize][0] = track;
                    this.trackQueue[this.queueSize][1] = position;
                    this.queueSize++;
                } else {
                    this.trackQueue[this.queueSize][0] = track;
                    this.trackQueue[this.queueSize][1] = position;
                    this.queueSize++;
                }
            }
        }
    }

    @Override
    public void commandAction(Command cmd, Displayable disp) {
    }

    /**
     * Reads the next image from the stream and gives it, with the frame size and 8, to TileLayer.
     */
    public final TileLayer loadTileLayer(int frameWidth, int frameHeight) throws IOException {
        Image img = readImage();
        return new TileLayer(img, frameWidth, frameHeight, 8);
    }

    public final void resetMenu() {
        menuState = 0;
    }

    public abstract void onSoftKey(int keyIndex);

    /**
     * Bit 1 means the text can scroll up and bit 2 means it can scroll down. For example, with
     * scrollOffset 14, textHeight 54 and textBottom 100, both bits are set (3).
     */
    public final int scrollFlags() {
        int flags = 0;
        if (scrollOffset > 0) {
            flags = 1;
        }
        if (scrollOffset + textHeight < textBottom) {
            flags |= 2;
        }
        return flags;
    }

    /**
     * Looks for a VolumeControl by name, then by scanning all controls, and sets the level if one
     * is found. A null player makes both lookups throw, and the exceptions are caught.
     */
    public final void setVolume(int volume) {
        VolumeControl vc = null;
        try {
            vc = (VolumeControl) player.getControl("VolumeControl");
        } catch (Exception ex) {
            System.out.println("aza4 " + ex);
        }
        if (vc == null) {
            try {
                Control[] controls = player.getControls();
                for (int i = controls.length; --i >= 0;) {
                    if (controls[i] instanceof VolumeControl) {
                        vc = (VolumeControl) controls[i];
                        break;
                    }
                }
            } catch (Exception ex) {
                System.out.println("aza5 " + ex);
            }
        }
        if (vc != null) {
            vc.setLevel(volume);
        }
        // Clearing playStartTime stops updateMusic's segment-end check for a muted player.
        if (volume == 0) {
            playStartTime = -1;
        }
    }

    /**
     * Runs once per call to turn buffered key flags into one action code for onItemAction, with
     * the last action found winning. Each bit of newKeys is processed and cleared; soft-key
     * choices go to onSoftKey; held keys scroll text; the bounce offset is eased back.
     */
    public final void updateInput() {
        int keyIndex;
        int selectedId;
        int action;

        if (cooldown > 0) {
            cooldown--;
        }
        if (repeatDelay >= 0) {
            repeatDelay--;
        }
        action = -1;
        selectedId = 0;
        // keyIndex goes through single bits 1..2^30 and stops when the shift makes it negative.
        for (keyIndex = 1; keyIndex > 0; keyIndex <<= 1) {
            if ((newKeys & keyIndex) != 0) {
                // 0x400 is the up bit, from UP or KEY_NUM2. In a menu it moves the selection up
                // with wrap-around; in text mode it scrolls up one line when possible and not
                // bouncing.
                if ((keyIndex & 0x400) > 0) {
                    if (menuState == 1) {
                        if (--selectedIndex < 0) {
                            selectedIndex = items.length - 1;
                        }
                        action = 0;
                    } else if (menuState == 2 && (scrollFlags() & 1) > 0 && bounceOffset == 0) {
                        scrollOffset -= font.lineHeight;
                        // The repeat delay keeps the held-key loop below from scrolling again for
                        // the next few calls.
                        repeatDelay = 3;
                        action = 6;
                    }
                }
                if ((keyIndex & 0x800) > 0) {
                    if (menuState == 1) {
                        if (++selectedIndex >= items.length) {
                            selectedIndex = 0;
                        }
                        action = 1;
                    } else if (menuState == 2 && (scrollFlags() & 2) > 0) {
                        if (bounceOffset == 0) {
                            scrollOffset += font.lineHeight;
                            repeatDelay = 3;
                        }
                        action = 7;
                    }
                }
                // Left (0x1000), right (0x2000) and fire (0x4000) give actions 2, 3 and 4 in a
                // menu; fire also passes the selected index.
                if ((keyIndex & 0x1000) > 0 && menuState == 1) {
                    action = 2;
                }
                if ((keyIndex & 0x2000) > 0 && menuState == 1) {
                    action = 3;
                }
                if ((keyIndex & 0x4000) > 0 && menuState == 1) {
                    action = 4;
                    selectedId = selectedIndex;
                }
                // With no menu, fire acts as soft key 0 or 1 when that key index is held.
                if ((keyIndex & 0x4000) > 0 && menuState == 0) {
                    if ((heldKeys & 1) > 0) {
                        pendingKey = 0;
                    } else if ((heldKeys & 2) > 0) {
                        pendingKey = 1;
                    }
                }

                {
                    // Any soft-key flag maps to the lowest held key index whose keyOrder side
                    // selects that flag in keyMasks.
                    int bit = 1;
                    int index = 0;

                    while (bit >= 0) {
                        if ((heldKeys & bit) > 0) {
                            if ((keyMasks[softKeySides[TableInit.keyOrder[index]]] & keyIndex) > 0) {
                                pendingKey = index;
                                break;
                            }
                        }
                        bit <<= 1;
                        index++;
                    }
                }
                // Matches the key against the next entry of combo table 0. A match advances,
                // completing the table gives action 9, and a miss resets to the start without
                // trying the key as the first entry. For example, with a table {0x400, 0x400,
                // 0x800}, up, up, down gives action 9.
                for (int i = 1; newKeys != 0;) {
                    if (--i >= 0) {
                        int[] table = TableInit.comboTables[i];
                        int combo = table[loopIndex[i]];
                        if ((combo & keyIndex) > 0) {
                            if (loopIndex[i] + 1 != table.length) {
                                loopIndex[i]++;
                                continue;
                            }
                            action = 9;
                            selectedId = i;
                        }
                        loopIndex[i] = 0;
                    } else {
                        break;
                    }
                }
                newKeys &= ~keyIndex;
            }
        }

        // In a menu, soft key 0 selects the current item and soft keys 1 to 3 give action 5 with
        // menuId; in text mode soft keys 1 to 3 give action 8 with textId.
        if (pendingKey >= 0) {
            keyIndex = 1 << pendingKey;
            if (menuState == 1) {
                if ((keyIndex & 0x1) > 0) {
                    action = 4;
                    selectedId = selectedIndex;
                } else if ((keyIndex & 0xe) > 0) {
                    action = 5;
                    selectedId = menuId;
                }
            } else if (menuState == 2) {
                if ((keyIndex & 0xe) > 0) {
                    action = 8;
                    selectedId = textId;
                }
            }
            // Any key flags not yet processed are dropped once a soft key fires.
            newKeys = 0;
            onSoftKey(pendingKey);
            pendingKey = -1;
        }
        // Keys still held in text mode keep scrolling once the repeat delay runs out. Each step
        // also pushes bounceOffset one line, and a step is allowed only while the bounce is within
        // 6 pixels on that side.
        for (keyIndex = 1; keyIndex > 0; keyIndex <<= 1) {
            if ((pressedKeys & keyIndex) != 0 && menuState == 2) {
                if ((keyIndex & 0x400) > 0) {
                    if (repeatDelay <= 0 && (scrollFlags() & 1) > 0 && bounceOffset >= -6) {
                        scrollOffset -= font.lineHeight;
                        bounceOffset -= font.lineHeight;
                    }
                }
                if ((keyIndex & 0x800) > 0) {
                    if (repeatDelay <= 0 && (scrollFlags() & 2) > 0 && bounceOffset <= 6) {
                        scrollOffset += font.lineHeight;
                        bounceOffset += font.lineHeight;
                    }
                }
            }
        }
        // The bounce moves 6 pixels toward 0 per call and keeps reporting the scroll direction
        // until it is done. For example, with lineHeight 12, one held step sets it to 12 and this
        // call leaves 6.
        if (bounceOffset > 0) {
            if ((bounceOffset -= 6) < 0) {
                bounceOffset = 0;
            }
            action = 7;
        }
        if (bounceOffset < 0) {
            if ((bounceOffset += 6) > 0) {
                bounceOffset = 0;
            }
            action = 6;
        }
        if (action >= 0) {
            onItemAction(action, selectedId);
        }
    }

    /**
     * Starts the current player: loops it forever when trackId is 0 or less, applies the stored
     * volume, seeks to trackStartTime when a window is set, and starts it unless it is already
     * running.
     */
    public final void startPlayer(int trackId) {
        if (player != null) {
            try {
                if (trackId <= 0) {
                    player.setLoopCount(-1);
                }
                setVolume(volume);
                // playStartTime is recorded just before the seek so updateMusic can time the
                // window from here.
                if (trackStartTime != -1L) {
                    try {
                        playStartTime = System.currentTimeMillis();
                        player.setMediaTime(trackStartTime);
                    } catch (Exception ex) {
                        System.out.println("ERROR aza2_a: " + ex);
                    }
                }
                try {
                    if (player.getState() != Player.STARTED) {
                        player.start();
                    }
                } catch (Exception ex) {
                    System.out.println("ERROR aza2_b: " + ex);
                }
            } catch (Exception ex) {
                System.out.println("ERROR aza2: " + ex);
            }
        }
    }

    /**
     * Removes and returns the lowest pending-press flag, or 0 when none is pending. For example,
     * pressedOnce 0x1400 returns 0x400 and leaves 0x1000.
     */
    public final int takeNewKey() {
        int key = 0;
        for (int mask = 1; pressedOnce != 0;) {
            if ((pressedOnce & mask) > 0) {
                pressedOnce &= ~mask;
                key = mask;
                break;
            }
            mask <<= 1;
        }
        return key;
    }

    /**
     * Display.vibrate rejects a negative duration with IllegalArgumentException, which is ignored
     * here.
     */
    public final void vibrate(int duration) {
        try {
            if (vibrationEnabled) {
                display.vibrate(duration);
            }
        } catch (IllegalArgumentException ex) {
        }
    }

    public final void resetInput() {
        newKeys = pressedOnce = pressedKeys = 0;
        pendingKey = -1;
    }

    /**
     * Skips count length-prefixed byte arrays in the stream.
     */
    public final void skipRecords(int count) throws IOException {
        while (--count >= 0) {
            readByteArray();
        }
    }

    @Override
    public void showNotify() {
        resetInput();
        pause();
        resetTimer();
    }

    /**
     * Advances music playback. It releases everything when suspended is false. Otherwise it drops
     * the head when a newer track is queued, stops a timed segment once its window has elapsed,
     * loads the head resource into a new Player when none exists, and starts it once.
     */
    public final void updateMusic() {
        if (!suspended) {
            stopAndClose();
        } else if (player != null || queueSize > 0) {
            // A count above five cannot index the array, so the queue is reset instead.
            if (queueSize > 5) {
                trackQueue = new int[5][2];
                for (int i = 0; i < 5; i++) {
                    trackQueue[i][0] = -1;
                    trackQueue[i][1] = -1;
                }
                queueSize = 0;
            } else {
                try {
                    if (player != null) {

                        // The old head is removed and its slot cleared; if stopPlayer only muted
                        // the player, the same player is restarted for the new head below.
                        if (playerStackDirty) {
                            stopPlayer();

                            for (int index = 0; index < queueSize - 1; index++) {
                                trackQueue[index][0] = trackQueue[index + 1][0];
                                trackQueue[index][1] = trackQueue[index + 1][1];
                            }

                            trackQueue[queueSize - 1][0] = -1;
                            trackQueue[queueSize - 1][1] = -1;
                            queueSize--;
                            currentTrack = -1;
                            playerStackDirty = false;
                        } else if (playStartTime != -1 && System.currentTimeMillis() - playStartTime > (trackEndTime - trackStartTime) / 1000) {
                            stopPlayer();
                        } else if (queueSize != 1) {
                            return;
                        }
                    }
                    if (player == null && queueSize > 0) {
                        try {
                            // The head's resource bytes become the media source, and its type
                            // index picks the content type; realize and prefetch get the player
                            // ready to start.
                            InputStream is = new ByteArrayInputStream(resourceData[trackQueue[0][0]]);
                            player = Manager.createPlayer(is, mimeTypes[resourceTypes[trackQueue[0][0]]]);
                            player.addPlayerListener(this);
                            player.realize();
                            player.prefetch();

                        } catch (Exception ex) {
                            System.out.println("ERROR aza single loading : " + ex);
                        }
                    }
                    // The head's position value becomes startPlayer's argument, so 0 or less makes
                    // the track loop.
                    if (queueSize > 0 && currentTrack != 1 && player != null) {
                        currentTrack = 1;
                        startPlayer(trackQueue[0][1]);
                    }
                } catch (Exception ex) {
                    System.out.println("ERROR aza1: " + ex);
                }
            }
        }
    }

    /**
     * For heads other than resources 0 to 3, and when BoardCanvas.freshStart is true, the player
     * is only muted and kept; otherwise it is stopped and released without close.
     */
    public final void stopPlayer() {
        if (player != null) {
            try {
                if (trackQueue[0][0] != 0 && trackQueue[0][0] != 1 && trackQueue[0][0] != 2 && trackQueue[0][0] != 3 && BoardCanvas.freshStart) {
                    setVolume(0);
                } else {
                    player.stop();
                    player.deallocate();
                    player = null;
                }
            } catch (Exception ex) {
                System.out.println("aza3 " + ex);
            }
        }
    }

    /**
     * Does nothing without a player; otherwise empties the queue and stops, deallocates and closes
     * the player.
     */
    public final void stopAndClose() {
        if (player != null) {
            try {
                trackQueue = new int[5][2];
                for (int i = 0; i < 5; i++) {
                    trackQueue[i][0] = -1;
                    trackQueue[i][1] = -1;
                }
                queueSize = 0;
                currentTrack = -1;
                player.stop();
                player.deallocate();
                player.close();
                player = null;
                playStartTime = -1;
            } catch (Exception ex) {
                System.out.println("aza3 " + ex);
            }
        }

    }

    @Override
    public void keyPressed(int keyCode) {
        int key = keyToFlag(keyCode);
        pressedKeys |= key;
        pressedOnce |= key;
        newKeys |= key;
    }

    /**
     * Maps a key code to flag bits: digits use bit n, the directions use 0x400 up, 0x800 down,
     * 0x1000 left, 0x2000 right and 0x4000 fire, and the soft keys use 0x8000 and 0x10000. Unknown
     * codes give 0.
     */
    private int keyToFlag(int keyCode) {
        int key;
        if (keyCode == -6) {
            key = 32768;
        } else if (keyCode == -7) {
            key = 65536;
        } else {
            switch (keyCode) {
                case Canvas.KEY_NUM0:
                    key = 1;
                    break;
                case Canvas.KEY_NUM1:
                    key = 2;
                    break;
                // Some digits set a digit bit and a direction bit together: KEY_NUM2 gives 0x404
                // (bit 2 and up), 4 gives 0x1010, 5 gives 0x4020 (fire), 6 gives 0x2040 and 8
                // gives 0x900.
                case Canvas.KEY_NUM2:
                    key = 1028;
                    break;
                case Canvas.KEY_NUM3:
                    key = 8;
                    break;
                case Canvas.KEY_NUM4:
                    key = 4112;
                    break;
                case Canvas.KEY_NUM5:
                    key = 16416;
                    break;
                case Canvas.KEY_NUM6:
                    key = 8256;
                    break;
                case Canvas.KEY_NUM7:
                    key = 128;
                    break;
                case Canvas.KEY_NUM8:
                    key = 2304;
                    break;
                case Canvas.KEY_NUM9:
                    key = 512;
                    break;
                default:
                    // Codes other than digits and the two fixed soft keys go through the
                    // platform's game-action mapping first.
                    switch (getGameAction(keyCode)) {
                        case Canvas.UP:
                            key = 1024;
                            break;
                        case Canvas.LEFT:
                            key = 4096;
                            break;
                        case Canvas.RIGHT:
                            key = 8192;
                            break;
                        case Canvas.DOWN:
                            key = 2048;
                            break;
                        case Canvas.FIRE:
                            key = 16384;
                            break;
                        default:
                            // device-specific soft key codes
                            switch (keyCode) {
                                case -203:
                                case -22:
                                case -7:
                                case -4:
                                case 22:
                                case 57346:
                                    key = 65536;
                                    break;
                                case -202:
                                case -21:
                                case -6:
                                case -1:
                                case 21:
                                case 57345:
                                    key = 32768;
                                    break;
                                default:
                                    key = 0;
                                    break;
                            }
                            break;
                    }
                    break;
            }
        }
        return key;
    }

    @Override
    public void pointerPressed(int x, int y) {
    }

    @Override
    public void pointerDragged(int x, int y) {
    }

    @Override
    public void pointerReleased(int x, int y) {
    }

    /**
     * Re-enables music and queues the track saved by suspend as the only entry.
     */
    public final void resume() {
        this.suspended = true;
        this.queueSize = 0;
        queueTrack(this.savedTrack, this.savedPosition);
    }

    /**
     * Unlike updateMusic, this never creates a player from a queued request.
     */
    public final void refreshMusic() {
        if (this.player != null) {
            updateMusic();
        }
    }

    /**
     * Disables music, saves the head for resume, and releases the player and queue. savedTrack is
     * -1 when the queue was empty.
     */
    public final void suspend() {
        this.suspended = false;
        this.savedTrack = this.trackQueue[0][0];
        this.savedPosition = this.trackQueue[0][1];

        for (int i = 0; i < this.queueSize; i++) {
            this.trackQueue[i][0] = -1;
            this.trackQueue[i][1] = -1;
        }
        this.currentTrack = -1;

        stopAndClose();

        this.player = null;
    }

    @Override
    public void keyReleased(int keyCode) {
        int key = keyToFlag(keyCode);
        if (pressedKeys != 0) {
            pressedKeys &= ~key;
        }
    }

    @Override
    protected void sizeChanged(int w, int h) {
    }

    /**
     * Close errors are ignored; the stream is dropped so a later openResource starts fresh.
     */
    public final void closeStream() {
        try {
            dataStream.close();
        } catch (IOException e) {
        }
        dataStream = null;
        collectGarbage();
    }

    public static void collectGarbage() {
        System.gc();
    }

    /**
     * Reads a length-prefixed block and decodes it as an image.
     */
    public final Image readImage() throws IOException {
        byte[] imageData = readByteArray();
        return Image.createImage(imageData, 0, imageData.length);
    }

    /**
     * Reads a big-endian int length, then exactly that many bytes; EOF before the end throws.
     */
    public final byte[] readByteArray() throws IOException {
        byte[] buffer = new byte[dataStream.readInt()];
        readFully(buffer);
        return buffer;
    }

    /**
     * The length prefix counts bytes, so it is halved to get the number of shorts. For example, 10
     * gives 5 shorts.
     */
    public final short[] readShortArray() throws IOException {
        short data[] = new short[dataStream.readInt() >> 1];
        for (int i = 0; i < data.length; i++) {
            data[i] = dataStream.readShort();
        }
        return data;
    }

    @Override
    public void paint(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        if (width != 240 || height != 320) {
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, width, height);
            g.setColor(0);
            if (width > 240 || height > 320) {
                g.fillRect(0, 0, width, height);
            }
            // Subtraction binds tighter than the shift, so a 360x640 screen gives an offset of
            // (60, 160), and 176x208 gives (-32, -56).
            g.translate(width - 240 >> 1, height - 320 >> 1);
            g.setClip(0, 0, 240, 320);
        }
        paintScreen(g);
    }

    @Override
    public void playerUpdate(Player player, String event, Object eventData) {
    }
}
