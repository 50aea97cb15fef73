import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A single "banner" in the intro scene.  Each {@code Banner} plays a short
 * script of (opcode, a, b) short triples that positions, shows, hides and
 * blinks one sprite frame.
 *
 * <p>Banner instances are kept in a pool of 8 and painted layer by layer,
 * from layer 7 down to layer 0.  The same class also renders the scrolling
 * scene image and the subtitle text shown at the bottom of the screen.
 */
public final class Banner implements ValueTables {

    // ---------------------------------------------------------------------
    // Static scene state (set up in {@link #start}).
    // ---------------------------------------------------------------------

    /** Size of the banner pool and of the frame image tables. */
    private static final int MAX_LAYERS = 8;

    /** Signal set by another banner (opcode 10) and consumed by opcode 6. */
    private boolean flagged;

    /** Pixel offset X of the scrolling scene image. */
    public static int imageX;

    /** Per-tick scroll distances; 0 stands for the image width minus 56. */
    public static final int[] scrollSteps = {
        8, 20, 0, 20, 8
    };

    /** Blink counter set by opcode 5; also used as the delay while hidden. */
    private int repeatCount;

    /** Remaining per-tick blinks set by opcode 5. */
    private int repeatDelay;

    /** Horizontal pixel offset of the current banner. */
    private int x;

    /** Vertical pixel offset of the current banner. */
    private int y;

    /** Layer index (0..MAX_LAYERS-1) used during painting. */
    private int layer;

    /** Loop counters, indexed by instruction number. */
    private int[] loopCounters = new int[24];

    /** Currently displayed sprite frame index. */
    private int frame;

    /** Script program counter (index into {@link #script}). */
    private int pc;

    /** Index of the current instruction, used as the loop counter slot. */
    private int loopDepth;

    /** {@code true} once the banner finished its script. */
    private boolean done;

    /** {@code true} once all banners finished their scripts. */
    public static boolean allLinesDone;

    /** Next free slot in {@link #frameImages}. */
    public static int loadIndex;

    /** Total number of banners to drive in this scene. */
    public static int lineCount;

    /** Script for this banner: (opcode, a, b) triples. */
    private short[] script;

    /** Ticks left before the script resumes. */
    private int delayTicks;

    /** Whether the frame is currently drawn. */
    private boolean showFrame;

    /** {@code true} once the subtitle text has started typing out. */
    public static boolean textActive;

    /** Sprite frames selectable by opcode 12. */
    public static Image[] frameImages;

    /** Scene images that scroll in at the bottom of the screen. */
    public static Image[] scrollImages;

    /** Layout buffer used while wrapping the text into lines. */
    public static int[] layoutBuffer;

    /** Pool of banner instances rendered as overlays. */
    public static Banner[] banners;

    /** Index of the scene image currently shown, or -1. */
    public static int currentImage;

    /** Pending image index queued for the next scroll-in. */
    public static int nextImage;

    /** {@code true} once {@link #skip} was called. */
    public static boolean skipped;

    /** Number of characters of the current text shown, or -1. */
    public static int textPos;

    /** Subtitle string of the current entry. */
    public static String currentText;

    /** Scroll direction: 1 sliding in, -1 sliding out, 0 at rest. */
    public static int scrollDir;

    /** Scene image currently drawn at the bottom of the screen. */
    public static Image bannerImage;

    /** Anchor values for {@link #frameImages}. */
    public static int[] frameAnchors;

    /** Banner that holds the text back, or {@code null}. */
    public static Banner activeLine;

    /** {@code true} while the scene is shown. */
    public static boolean visible;

    /** {@code true} once no further text entry exists for the current id. */
    public static boolean exhausted;

    /** Banner signalled by opcode 10 during this tick, or -1. */
    public static int pendingIndex;

    /** Host canvas providing resource loading. */
    public static BoardCanvas host;

    /** Id whose entries are taken from {@link #scriptData}. */
    public static int sceneId;

    /** Highest value reached by the third byte of the read entries. */
    public static int maxLevel;

    /** Offset of the current 4-byte entry in {@link #scriptData}, or -1. */
    public static int dataOffset;

    /** Index into {@link #scrollSteps}. */
    public static int scrollStep;

    /** Entries of 4 bytes: id, image index, level, text index. */
    public static byte[] scriptData;

    /** Texts referenced by {@link #scriptData}. */
    public static String[] texts;

    /** Renderer used to draw the subtitle text. */
    public static BitmapFont renderer;

    /**
     * Moves to the next entry at once, without first completing the typing as finishText does.
     */
    public static void advanceText() {
        loadNextEntry();
        return;
    }

    /**
     * Load {@code n} images into the sprite-frame pool, starting at
     * {@link #loadIndex}, and seed their {@link #frameAnchors} with 20.
     */
    public static void loadImages(int n) throws IOException {
        // Images go into consecutive slots from loadIndex, which only start resets to 0, so all
        // images loaded for one scene must fit in MAX_LAYERS slots. Anchor 20 is Graphics.TOP |
        // Graphics.LEFT.
        int i;
        i = 0;
        for (;;) {
            if (i >= n) {
                break;
            }
            frameImages[loadIndex] = host.readImage();
            frameAnchors[loadIndex] = 20;
            i += 1;
            loadIndex += 1;
        }
        return;
    }

    /**
     * Begin a new banner scene.
     *
     * @param sceneId     scene whose text entries play.
     * @param tableIndex  script table that animates the scene, or a negative value for none.
     */
    public static void start(int sceneId, int tableIndex) {
        short[] row;
        int i;

        Banner.sceneId = sceneId;
        maxLevel = 0;
        dataOffset = -1;
        visible = true;
        exhausted = false;
        allLinesDone = false;
        skipped = false;
        activeLine = null;
        currentImage = -1;
        lineCount = 0;
        loadIndex = 0;
        // A negative tableIndex leaves lineCount at 0, so no banner runs. Otherwise the scene's
        // table may have at most MAX_LAYERS rows, one per pooled banner.
        if (tableIndex >= 0) {
            i = 0;
            for (;;) {
                if (i >= scriptTables[tableIndex].length) {
                    break;
                }
                row = scriptTables[tableIndex][i];
                banners[i].reset(i, row);
                i += 1;
            }
            lineCount = scriptTables[tableIndex].length;
        }
        return;
    }

    /** Reset this banner to run the supplied script row. */
    private void reset(int index, short[] script) {
        int i;

        this.script = script;
        frame = -1;
        delayTicks = 0;
        layer = 0;
        y = 0;
        x = 0;
        flagged = false;
        showFrame = false;
        repeatDelay = 0;
        repeatCount = 0;
        pc = 0;
        loopDepth = 0;
        done = false;
        // All 24 loop slots are cleared, so a loop instruction reached for the first time always
        // starts a fresh count.
        i = 24;
        for (;;) {
            --i;
            if (i < 0) {
                return;
            }
            loopCounters[i] = 0;
        }
    }

    /** Draw the current scene: background, banners, scene image and subtitle. */
    public static void paint(Graphics g) {
        int layer;
        int index;
        int lineY;
        int width;

        g.setColor(-16777216);
        g.fillRect(0, 0, 240, 320);
        // Banners draw only inside this window; drawFrame offsets their coordinates by the same
        // (1, 28) origin.
        g.setClip(1, 28, 238, 178);
        // Layers are painted from 7 down to 0, so layer 0 ends up on top. Within a layer, the
        // higher banner index is painted first.
        layer = 8;
        for (;;) {
            --layer;
            if (layer < 0) {
                break;
            }
            index = lineCount;
            while (--index >= 0) {
                if (banners[index].layer == layer) {
                    banners[index].drawFrame(g);
                }
            }
        }
        if (visible) {
            // The clip is widened again so the scene image and the subtitle can use the screen
            // outside the banner window.
            g.setClip(0, 0, 240, 320);
            if (bannerImage != null) {
                // The scene image is bottom-aligned. E.g. an image 60 high is drawn from y = 260.
                lineY = 320 - bannerImage.getHeight();
                g.drawImage(bannerImage, imageX, lineY, 20);
            }
            if (textPos >= 0) {
                // From index 2, layoutBuffer holds four ints per wrapped line: width, y offset,
                // first character index and character count. A negative width ends the list.
                int charOffset = 2;
                int available = textPos;
                while (available > 0) {
                    int rowIndex;
                    if (charOffset <= 0) {
                        charOffset = 2;
                    }
                    rowIndex = 0;
                    // With more than four lines, every line moves up by (lineCount - 4) *
                    // layoutBuffer[8]. E.g. 6 lines with layoutBuffer[8] = 14 give -28.
                    if (GameCanvas.lineCount > 4) {
                        rowIndex = -((GameCanvas.lineCount - 4) * layoutBuffer[8]);
                    }
                    width = layoutBuffer[charOffset++];
                    int baseY = rowIndex + layoutBuffer[charOffset++] + 252;
                    if (width < 0) break;
                    int startIdx = layoutBuffer[charOffset++];
                    int span = layoutBuffer[charOffset++];
                    // Only textPos characters in total are drawn, spread over the lines in order.
                    // E.g. textPos 10 with lines of 6 and 8 draws 6, then 4 characters.
                    int chunk = span;
                    if (chunk > available) chunk = available;
                    renderer.drawSubstring(g, currentText, startIdx, chunk, 32, baseY, 20);
                    available -= chunk;
                }
            }
        }
        return;
    }

    public static void loadScrollImages(BoardCanvas canvas) throws IOException {
        int idx;

        host = canvas;
        idx = 0;
        for (;;) {
            if (idx >= 5) {
                break;
            }
            scrollImages[idx] = canvas.readImage();
            idx += 1;
        }
        return;
    }

    /** Paint the current frame of this banner, if it is presently visible. */
    private void drawFrame(Graphics g) {
        int drawX;
        int drawY;
        Image img;
        int anchor;

        if (showFrame && frame >= 0) {
            drawX = x + 1;
            drawY = y + 28;
            img = frameImages[frame];
            anchor = frameAnchors[frame];
            // Frame 0 first blanks the whole clip window, hiding anything drawn earlier in this
            // paint.
            if (frame == 0) {
                g.setColor(0);
                g.fillRect(0, 0, 500, 500);
            }
            g.drawImage(img, drawX, drawY, anchor);
        }
        return;
    }

    public static boolean isTextActive() {
        return textActive;
    }

    public static void finishText() {
        boolean wasTyping;

        if (textActive) {
            // The first call completes the typing. A call made when the text is already complete
            // moves on to the next entry.
            wasTyping = textPos < currentText.length();
            textPos = currentText.length();
            if (!wasTyping) {
                loadNextEntry();
            }
        }
        return;
    }

    public static boolean isVisible() {
        return visible;
    }

    public static void skip() {
        scrollDir = 0;
        skipped = true;
    }

    public static boolean isFinished() {
        // && binds tighter than ||. A skip ends the scene at once; otherwise the scene needs no
        // entry left, the image at rest and every script done.
        return skipped || exhausted && scrollDir == 0 && allLinesDone;
    }

    /**
     * Tick all banners, slide the scene image in or out and type out the
     * subtitle text one visible character per tick.
     */
    public static void update() {
        int i;
        int scrollAmount;

        allLinesDone = true;
        pendingIndex = -1;
        i = 0;
        for (;;) {
            if (i >= lineCount) {
                break;
            }
            banners[i].step();
            // A banner signalled through opcode 10 with a lower index has already stepped this
            // tick, so it steps again to react at once. Higher indices see the flag on their own
            // turn later in this loop.
            if (pendingIndex >= 0) {
                if (pendingIndex < i) {
                    banners[pendingIndex].step();
                }
                pendingIndex = -1;
            }
            allLinesDone = allLinesDone && banners[i].done;
            i += 1;
        }
        if (visible) {
            if (scrollDir < 0) {
                // Once the image has fully left past the left edge, the queued image replaces it
                // and slides in from -width. When nothing is queued, the bottom area is emptied.
                if (-imageX >= bannerImage.getWidth()) {
                    currentImage = nextImage;
                    if (nextImage < 0) {
                        bannerImage = null;
                        scrollDir = 0;
                    } else {
                        bannerImage = scrollImages[currentImage];
                        imageX = -bannerImage.getWidth();
                        scrollStep = 0;
                        scrollDir = 1;
                    }
                } else {
                    // The five scrollSteps add up to the image width, so five steps move the image
                    // exactly its width. E.g. width 176: 8 + 20 + 120 + 20 + 8 = 176.
                    scrollAmount = scrollSteps[scrollStep++];
                    if (scrollAmount == 0) {
                        scrollAmount = bannerImage.getWidth() - 56;
                    }
                    imageX -= scrollAmount;
                }
            }
            // While a banner holds the text (activeLine), sliding in and typing pause; sliding out
            // continues.
            if (activeLine == null) {
                if (scrollDir > 0) {
                    scrollAmount = scrollSteps[scrollStep++];
                    if (scrollAmount == 0) {
                        scrollAmount = bannerImage.getWidth() - 56;
                    }
                    imageX += scrollAmount;
                    // Exact test: starting from -width, the steps sum to the width and land on 0.
                    if (imageX == 0) {
                        scrollDir = 0;
                    }
                }
                if (scrollDir == 0 && !exhausted) {
                    textActive = true;
                    // Moves to the next non-space character. Spaces are passed in the same tick,
                    // so each tick reveals one visible character.
                    if (textPos < currentText.length()) {
                        scrollAmount = 1;
                        while (scrollAmount > 0) {
                            ++textPos;
                            if (textPos >= currentText.length()) {
                                break;
                            }
                            if (currentText.charAt(textPos) != ' ') {
                                --scrollAmount;
                            }
                        }
                    }
                }
            }
        }
        return;
    }

    public static void release() {
        int i;

        // Empties all MAX_LAYERS frame slots. loadIndex is reset only by start.
        i = 8;
        for (;;) {
            --i;
            if (i < 0) {
                break;
            }
            frameImages[i] = null;
        }
        GameCanvas.collectGarbage();
        return;
    }

    /** Advance this banner by one tick; plays out its current script frame. */
    private void step() {
        boolean consumedByte;
        boolean waitForRepeat;
        short opcode;
        int argA;
        int argB;

        if (!done) {
            if (delayTicks > 0) {
                --delayTicks;
            }
            if (delayTicks <= 0) {
                // Blinking: the frame hides for repeatCount ticks, then shows and the count drops.
                // E.g. repeatCount 3 gives hidden spells of 3, 2 and 1 ticks, ending with the
                // frame shown.
                if (repeatCount > 0) {
                    showFrame = !showFrame;
                    if (!showFrame) {
                        delayTicks = repeatCount;
                    } else {
                        --repeatCount;
                    }
                } else if (repeatDelay > 0) {
                    showFrame = !showFrame;
                    if (showFrame) {
                        --repeatDelay;
                    }
                } else {
                    // Reaching the end of the script also drops any text hold this banner had.
                    if (pc >= script.length) {
                        done = true;
                        if (activeLine == this) {
                            activeLine = null;
                        }
                    }
                    // Instructions run back to back in one tick until one ends the tick (3, 5, 7)
                    // or waits (6, 8, 9), or the script ends.
                    while (pc < script.length) {
                        // consumedByte: stop after this instruction;
                        // waitForRepeat: run this instruction again next tick.
                        consumedByte = false;
                        waitForRepeat = false;
                        opcode = script[pc++];
                        argA = script[pc++];
                        argB = script[pc++];
                        switch (opcode) {
                            case 0: // show/hide and set layer
                                showFrame = argA > 0;
                                layer = argB;
                                break;
                            case 1: // set layer
                                layer = argB;
                                break;
                            case 2: // set position
                                x = argA;
                                y = argB;
                                break;
                            case 3: // offset position
                                x += argA;
                                y += argB;
                                consumedByte = true;
                                break;
                            case 4: // set anchor
                                frameAnchors[argA] = argB;
                                break;
                            case 5: // start blinking
                                repeatCount = argA;
                                repeatDelay = argB;
                                showFrame = true;
                                consumedByte = true;
                                break;
                            case 6: // wait for a signal from another banner
                                // The flag is cleared either way, so one signal releases a single
                                // wait.
                                waitForRepeat = !flagged;
                                flagged = false;
                                break;
                            case 7: // randomized delay
                                delayTicks = argA + GameCanvas.randomInt(argB);
                                consumedByte = true;
                                break;
                            case 8: // wait for the level, then hold the text
                                // maxLevel only grows, so once this wait passes, it passes for
                                // good. Before then the text hold is released.
                                if (argA > maxLevel) {
                                    waitForRepeat = true;
                                    if (this == activeLine) {
                                        activeLine = null;
                                    }
                                } else {
                                    activeLine = this;
                                }
                                break;
                            case 9: // wait until no text is left
                                if (!exhausted) {
                                    waitForRepeat = true;
                                }
                                break;
                            case 10: // signal another banner
                                banners[argA].flagged = true;
                                // Lets update re-step a lower-indexed target within this tick.
                                pendingIndex = argA;
                                break;
                            case 11: { // loop
                                boolean jump;
                                // With argB > 0, the first hit stores argB and jumps; later hits
                                // count down and fall through at 0. The body therefore runs argB +
                                // 1 times (argB 2: jump, jump, fall through), and the counter ends
                                // at 0, ready for reuse. With argB <= 0, the loop repeats until
                                // the texts are exhausted.
                                int loopCount = loopCounters[loopDepth];
                                if (argB > 0) {
                                    if (loopCount == 0) {
                                        loopCounters[loopDepth] = argB;
                                        jump = true;
                                    } else if (--loopCounters[loopDepth] <= 0) {
                                        jump = false;
                                    } else {
                                        jump = true;
                                    }
                                } else if (!exhausted) {
                                    jump = true;
                                } else {
                                    jump = false;
                                }
                                if (jump) {
                                    // argA - 1 because the increment after the switch brings
                                    // loopDepth to argA. This keeps it equal to the index of the
                                    // instruction at pc, so loop instructions must lie within the
                                    // first 24 instructions.
                                    loopDepth = argA - 1;
                                    pc = argA * 3;
                                }
                                break;
                            }
                            case 12: // select sprite frame
                                frame = argA;
                                break;
                            case 13: // hold the text
                                activeLine = this;
                                break;
                            case 14: // release the text
                                if (this == activeLine) {
                                    activeLine = null;
                                }
                                break;
                            default:
                                break;
                        }
                        if (waitForRepeat) {
                            // Rewinds to rerun the same instruction next tick, and leaves
                            // loopDepth unchanged so it stays aligned with pc.
                            pc -= 3;
                        } else {
                            ++loopDepth;
                        }
                        if (waitForRepeat || consumedByte) {
                            return;
                        }
                    }
                }
            }
        }
        return;
    }

    /** Advance the subtitle/scroll state to the next scene entry. */
    private static void loadNextEntry() {
        int previousOffset;
        int entryIndex;
        int textIndex;

        previousOffset = dataOffset;
        exhausted = true;
        textActive = false;
        for (;;) {
            // The first call scans from the start for the first entry with sceneId. Later calls
            // look only at the next entry, so one id's entries must be contiguous.
            if (dataOffset < 0) {
                dataOffset = 0;
            } else {
                dataOffset += 4;
            }
            if (dataOffset >= scriptData.length) break;
            entryIndex = scriptData[dataOffset + 0];
            if (previousOffset >= 0 && sceneId != entryIndex) {
                break;
            }
            if (sceneId == entryIndex) {
                exhausted = false;
                break;
            }
        }
        if (!exhausted) {
            // The text index is masked to 0..255; the image and level bytes stay signed.
            textIndex = scriptData[dataOffset + 3] & 0xFF;
            nextImage = scriptData[dataOffset + 1];
            currentText = texts[textIndex];
            host.wrapText(currentText, 200, layoutBuffer);
            entryIndex = scriptData[dataOffset + 2];
            if (entryIndex > maxLevel) {
                maxLevel = entryIndex;
            }
        } else {
            // No entry exists for this id, so the scene is hidden at once.
            if (previousOffset < 0) {
                visible = false;
                return;
            }
            // After the last entry the shown image slides out and nothing replaces it.
            nextImage = -1;
            currentText = null;
        }
        textPos = -1;
        // A different image either slides straight in, when none is shown, or waits until update
        // has slid the old one out.
        if (nextImage != currentImage) {
            scrollStep = 0;
            if (currentImage < 0) {
                currentImage = nextImage;
                bannerImage = scrollImages[currentImage];
                imageX = -bannerImage.getWidth();
                scrollDir = 1;
            } else {
                scrollDir = -1;
            }
        }
        return;
    }

    static {
        // All pool objects exist from class load, so start only has to reset them.
        banners = new Banner[MAX_LAYERS];
        frameImages = new Image[MAX_LAYERS];
        frameAnchors = new int[MAX_LAYERS];
        scrollImages = new Image[5];
        layoutBuffer = new int[64];
        int i = MAX_LAYERS;
        while (--i >= 0) {
            banners[i] = new Banner();
        }
    }
}
