/*
 * Draws and animates the menu, splash, intro, results, gallery and in-play HUD screens, keeping
 * their state in fields shared by the drawing and timing methods. A screen id picks the branch in
 * both drawScreen and tick. setScreen resets common timers, prepares per-screen fields and calls
 * onScreenChanged, and each tick then advances the counters that the next drawScreen reads. Images
 * come from packed resources read in sequence by loadPreloadAssets and loadUiAssets, and text
 * comes from loadMenuText. loadMenuText needs the font from loadPreloadAssets, and the HUD needs
 * font2 from loadUiAssets. Scheduling, menu events and screen-change handling are abstract.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameScreen extends GameCanvas
{
    /**
     * loadScreenImage shows entries 0..3 as full images. For image 3 with a languageChoice above
     * 0, entry languageChoice + 3 is drawn over it, so languageChoice 1 picks entry 4.
     */
    public static final String[] backgroundPaths = { "/cn.png", "/gf.png", "/rsg.png", "/title0.png",
                                                     "/title1.png", "/title2.png", "/title3.png",
                                                     "/title4.png" };
    /**
     * Display times of images 0..3. On screen 91, each tick's elapsed is subtracted from them
     * until the time turns negative. Image 3 ignores its time and waits for skipReady instead.
     */
    public static final int[] backgroundDurations = { 3000, 2000, 2000, 3000 };

    /**
     * With slotY these give four icon cells in a 2x2 block: (188, 9), (210, 9), (188, 31) and
     * (210, 31). Each cell index is also the iconSprite frame drawn in that cell.
     */
    public static final int[] slotX = { 188, 210, 188, 210 };
    /**
     * Pixel push-out of the side arrows, indexed by leftSlideIndex or rightSlideIndex. A larger
     * index moves the arrow further out, up to 6 px.
     */
    public static final int[] slideSteps = { 0, 1, 3, 6 };
    /**
     * Nudges added to the centred position of images 0..3. Only image 0 moves, 4 px right and 10
     * px up.
     */
    public static final int[] bgOffsetX = { 4, 0, 0, 0 };
    public static final int[] bgOffsetY = { -10, 0, 0, 0 };
    /**
     * Indexed by choiceIndex 0..6, these are offsets from (120, 162) for the award image on screen
     * 42. It is drawn with anchor 33, which puts its bottom centre on that point.
     */
    public static final int[] cursorOffsetX = { 3, -5, 0, 7, 0, 26, 0 };
    public static final int[] cursorOffsetY = { 0, 0, 0, 2, 0, 7, 0 };

    /**
     * While this is null, loadMenuText fills %version% from the MIDlet-Version application
     * property.
     */
    public static final String versionOverride;
    public static final int[] worldCounts;
    /**
     * The j-th collected icon goes to cell slotOrder[j]: the first fills cell 0, the second cell
     * 3, the third cell 1 and the fourth cell 2. drawHud reads this table only while fewer than
     * five icons are held, so its last entry is not reached there.
     */
    public static final int[] slotOrder;
    public static final int[][] stageScripts;
    public static final int[] levelEndScripts;
    public static final int[] sceneScriptTables;
    public static final int[] dialogTexts;
    /**
     * sceneChapters and sceneNumbers are read by moveSelection with focusIndex 1..19 to fill %c%
     * and %s%. For example, focusIndex 9 gives chapter 2, scene 2.
     */
    public static final int[] sceneChapters;
    public static final int[] sceneNumbers;
    public static final int[] cueFiles;
    public static final int[] cueImageCounts;
    /**
     * Text ids of the HUD title, indexed by selection, so selection must stay within 0..6.
     */
    public static final int[] menuTextIds;
    /**
     * Indexed by selectedItem on screen 10 and by awardIndex on screens 11 and 40. The six entries
     * match the 0..5 wrap of awardIndex.
     */
    public static final int[] levelNameIds;
    /**
     * Bubble text that setScreen(10) shows for a selectedItem of 0 or more.
     */
    public static final int[] bannerIds;
    /**
     * Bubble text of an unlocked award on screen 40. Locked awards use text 58 instead.
     */
    public static final int[] itemNameIds;
    /**
     * Caption of the selected tab on screen 42, indexed by choiceIndex 0..6. stageTextIds holds
     * the matching bubble text.
     */
    public static final int[] chapterTextIds;
    public static final int[] stageTextIds;
    /**
     * Result rows of screens 20 and 21. Each entry is both the label's text index and the case
     * that picks its value in drawScreen: 6, 8 and 10 show level, world and score.
     */
    public static final int[] stageResultRows;
    /**
     * Rows of screen 22: 10 shows the score, 11 the current award score, and 12 falls to the
     * default branch.
     */
    public static final int[] bonusResultRows;
    /**
     * Labels of the default result row, indexed by awardIndex.
     */
    public static final int[] rowTextIds;
    /**
     * Frame of the soft-key icon for each findKeyIndex result.
     */
    public static final int[] softKeyIconFrames;

    public static final int[] slotY;
    /**
     * formatNumber uses this to map 0..9 to characters, and it is passed to both fonts through
     * setEmphasis.
     */
    public static final char[] digitChars;

    /**
     * tick sets this on screen 92 each time spinAngle passes 360. Nothing in this class clears it.
     */
    public boolean rotationWrapped = false;
    public boolean allUnlocked = false;
    public boolean[] chapterUnlocked = new boolean[3];
    /**
     * One flag per award tab. It picks starOn or starOff in drawTabs and decides whether screen 42
     * draws the award image.
     */
    public boolean[] starsEarned = new boolean[7];
    /**
     * Best scores of the six awards. They are shown zero-padded to seven digits on screen 40 and
     * as row 11 on screen 22.
     */
    public int[] awardScores = new int[6];
    /**
     * Shown zero-padded on screen 41, one value per row.
     */
    public int[] timeScores = new int[3];
    /**
     * incrementHits raises this and starts flashTimer, which blinks the number in drawHud.
     */
    public int hitCount;
    /**
     * score is the real total and pendingScore the part not yet shown. drawHud prints score -
     * pendingScore, and tick drains pendingScore, so the display counts up to score.
     */
    public int score;
    public int pendingScore;
    /**
     * selection is the HUD sprite frame and title index; selectionTarget is where it is heading.
     * tick takes two calls to reach the target, setting selectionMoving on the first so the
     * alternate sprite shows for one frame.
     */
    public int selection;
    public int selectionTarget;
    public boolean selectionMoving;

    /**
     * The meter bar shows meterValue - meterTarget. Adding to both and then draining meterTarget
     * by 5 per tick makes the bar grow towards the new value.
     */
    public int meterValue;
    public int meterTarget;
    /**
     * meterWide selects the 840-unit full scale and the m:ss readout. Otherwise the scale is 240
     * units and the HUD shows the selection's title text.
     */
    public boolean meterWide;
    public boolean meterHighlight;
    /**
     * Every setText, wrapText and drawText call in this class uses this one buffer, so bubble text
     * and message text share it.
     */
    private int[] textBuffer = new int[512];
    /**
     * When set, the HUD shows text 19 in place of the timer or title.
     */
    public boolean finished;
    /**
     * Collected icons, kept within 0..5 by addItem. At five the HUD shows the score box instead of
     * single icons.
     */
    public int iconCount;
    /**
     * flashTimer, pulseTimer and flashTimerB each drop by one per tick on screen 0. They blink the
     * hit count, the newest icon and the score box.
     */
    public int flashTimer;
    public int pulseTimer;
    public int flashTimerB;
    public BitmapFont font2;
    /**
     * While set, drawScreen adds the side panel at y 24 and draws this text at y 16 -
     * overlayTimer. setScreen clears it.
     */
    public String overlayText;
    /**
     * Wrapped text drawn on several screens. setScreen and moveSelection rebuild it and wrap it
     * into textBuffer at width 200.
     */
    public String bubbleText;
    /**
     * Language tables from loadMenuText. menuData holds the menu item strings, and textTable holds
     * the screen texts indexed by the id tables above.
     */
    public String[] menuData;
    public String[] textTable;
    
    /**
     * Four particles of three ints each, laid out as described at updateParticles.
     */
    private int[] particleData = new int[12];
    /**
     * Number of live particles. updateParticles adds one per call up to four, and showMessage and
     * beginTransition reset it to 0.
     */
    private int activeCount;
    /**
     * Counts from 11 down to 0, once per tick. Texts gated by mask 0xFF0 show while it is 4..11,
     * so they are visible 8 ticks out of every 12.
     */
    public int blinkIndex;
    /**
     * Scene index on screen 43, wrapped to 1..19.
     */
    public int focusIndex;
    /**
     * Award tab on screen 42, wrapped to 0..6.
     */
    public int choiceIndex;
    
    /**
     * Shows bottomBar on every screen below 90 except screen 30.
     */
    public boolean bottomBarVisible;
    /**
     * Screen 92 draws and turns the splash ring only while this is set.
     */
    public boolean spinning;
    /**
     * markSkippable sets this while image 3 shows. Screen 91 then moves to screen 92 on the next
     * tick.
     */
    public boolean skipReady;
    public int tickCounter;
    /**
     * Ring rotation in degrees, kept within 0..359 and raised by 12 per tick.
     */
    public int spinAngle;
    /**
     * Zero-based values, shown as level + 1 and world + 1.
     */
    public int level;
    public int world;
    public int awardIndex;
    /**
     * Awards below this index are shown with their image and score on screen 40. Later ones show
     * the locked text 28.
     */
    public int unlockedCount;
    /**
     * Scenes with a focusIndex at or above this show text 28 on screen 43.
     */
    public int requiredCount;
    /**
     * Result screens blink a line for each set flag. newChapter and newStar both use y 175.
     */
    public boolean newBestScore;
    public boolean newChapter;
    public boolean newStar;
    /**
     * Draws the goal-life bar in the HUD and replaces the item name on screen 10 with text 17.
     */
    public boolean bonusMode;
    /**
     * In locked mode the hit count is hidden unless selectedItem is 0 or more.
     */
    public boolean lockedMode;
    /**
     * A negative value means no item. Screen 10 then shows no item name, and after its slide it
     * schedules screen 0 instead of holding.
     */
    public int selectedItem;
    /**
     * When set, screen 80 sends action 4 for the selected item once the fill animation has ended,
     * then clears the flag.
     */
    private boolean pendingOpen;
    /**
     * idleTimer waits 40 ticks. Then blinkStep steps the banner frame through 1..4, one per tick,
     * and returns to 0 to restart the wait.
     */
    private int idleTimer;
    private int blinkStep;
    
    /**
     * Message or menu panel rectangle. slideOffset is how many of its top rows are still hidden;
     * it counts down to 0 as the panel slides in.
     */
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private int slideOffset;
    /**
     * On result screens this counts down by 2 per tick from 30 and holds back the contents.
     * Overlay text is also drawn at y 16 - overlayTimer.
     */
    private int overlayTimer;
    /**
     * Visible width of the centred side panel, 0..240; see drawSidePanel.
     */
    private int slideX;
    /**
     * Ticks to wait before the intro or result screen starts moving.
     */
    private int delayTimer;
    /**
     * Horizontal slide of the intro text. It falls from 80 to 0 on screen 10 and rises from -80 to
     * 320 on screen 11.
     */
    private int offsetX;
    /**
     * Result rows shown so far, and the ticks left before the next row appears.
     */
    private int visibleRows;
    private int rowDelay;
    /**
     * Indexes into slideSteps for the two arrows.
     */
    private int leftSlideIndex;
    private int rightSlideIndex;
    
    /**
     * Arrow frames 0 and 1 are drawn at x 109 near the top and bottom; frames 2 and 3 are drawn at
     * the left and right edges.
     */
    public TileLayer arrows;
    private Image backgroundImage;
    private Image overlayImage;
    private Image titleBackground;
    private Image splashImage;
    /**
     * Index of the current splash image, its time left, and its top-left corner.
     */
    private int imageIndex;
    private int imageTimer;
    private int imageX;
    private int imageY;
    
    /**
     * sliderTrack is tiled as the panel background in drawHeaderBar, and sliderKnob is drawn once
     * for each particle.
     */
    private Image sliderTrack;
    private Image sliderKnob;
    
    /**
     * Menu box position and width, set in loadMenuText. fillWidth grows the selected box's fill
     * from the centre, fillDelay holds back its start, and fillPending marks the one-frame flash
     * when the fill is full.
     */
    private int boxX;
    private int boxWidth;
    private int fillWidth;
    private int fillDelay;
    private boolean fillPending;
    private Image barFill;
    private Image barEmpty;
    /**
     * Four 7x7 corner frames drawn around the selected box.
     */
    private TileLayer cornerSprites;
    
    private Image sidePanel;
    private Image footerImage;
    private Image bottomBar;
    
    /**
     * HUD sprites: selection frames in two styles, and one icon frame per cell.
     */
    private TileLayer selectionSprite;
    private TileLayer selectionSpriteAlt;
    private TileLayer iconSprite;
    private Image topBar;
    private TileLayer bannerSprite;
    
    private Image scoreBox;
    private Image barTick;
    private TileLayer starOn;
    private TileLayer starOff;
    
    private Image tabBar;
    private Image tabSlot;
    private Image tabSelected;
    private TileLayer softKeyIcons;
    
    private Image headerImage;
    private Image overlayHeader;
    private Image dialogueImage;
    /**
     * Seven award pictures, one per tab, read from /awards.bin.
     */
    private Image[] awardImages = new Image[7];
    /**
     * Six pictures for screen 40, indexed by awardIndex.
     */
    private Image[] minigameImages = new Image[6];
    /**
     * Kept for reading the MIDlet-Version property in loadMenuText.
     */
    public Main midlet;
    
    static {
        versionOverride = null;
        worldCounts = new int[] { 12, 12, 12 };
        slotOrder = new int[] { 0, 3, 1, 2, 4 };
        slotY = new int[] { 9, 9, 31, 31 };
        stageScripts = new int[][] { { 2, 0, 3, 0, 0, 4, 0, 0, 5, 0, 0, 6 }, { 8, 0, 9, 0, 0, 10, 0, 0, 11, 0, 0, 12 }, { 14, 0, 0, 15, 0, 0, 0, 16, 0, 0, 0, 17 } };
        levelEndScripts = new int[] { 7, 13, 18 };
        sceneScriptTables = new int[] { 0, 2, 1, 1, 1, 1, 1, 1, 3, 1, 1, 1, 1, 1, 1, 1, 4, 1, 5, 6 };
        sceneChapters = new int[] { 0, 0, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 0 };
        sceneNumbers = new int[] { 0, 0, 1, 2, 3, 4, 5, 6, 1, 2, 3, 4, 5, 6, 1, 2, 3, 4, 5, 0 };
        dialogTexts = new int[] { 0, 1, 2, 3 };
        cueFiles = new int[] { 0, 4, 1, 1, 1, 1, 1, 1, 5, 2, 2, 2, 2, 2, 3, 3, 6, 3, 7, 8 };
        cueImageCounts = new int[] { 0, 1, 1, 1, 4, 4, 2, 5, 7 };
        menuTextIds = new int[] { 33, 34, 35, 36, 37, 38, 39 };
        levelNameIds = new int[] { 40, 41, 42, 43, 44, 45 };
        bannerIds = new int[] { 46, 47, 48, 49, 50, 51 };
        itemNameIds = new int[] { 52, 53, 54, 55, 56, 57 };
        chapterTextIds = new int[] { 59, 60, 61, 62, 63, 64, 65 };
        stageTextIds = new int[] { 66, 67, 68, 69, 70, 71, 72 };
        stageResultRows = new int[] { 6, 8, 10 };
        bonusResultRows = new int[] { 10, 11, 12 };
        rowTextIds = new int[] { 12, 14, 13, 13, 15, 14 };
        softKeyIconFrames = new int[] { 0, 0, 1, 2, 3, 4 };
        // tick drains pendingScore by the decrement of the highest threshold it reaches. For
        // example, 120 loses 20 twice to reach 80, then loses 10 per tick down to 0.
        scoreThresholds = new int[] { 0, 10, 100, 500, 1000 };
        scoreDecrements = new int[] { 5, 10, 20, 50, 500 };
        digitChars = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };
    }
    public static final int[] scoreThresholds;
    public static final int[] scoreDecrements;
    
    /**
     * Passes midlet to GameCanvas and keeps it for loadMenuText.
     */
    public GameScreen(final Main midlet) {
        super(midlet);
        this.midlet = midlet;
    }
    
    // Each particle uses three slots: x position, x velocity and remaining life.
    private void updateParticles() {
        int slot = 0;
        // A new particle is spawned on each call until four are live, so they appear over four
        // ticks.
        if (this.activeCount < 4) {
            this.spawnParticle(this.activeCount * 3);
            ++this.activeCount;
        }
        // maxX keeps particles inside the panel width less 6, matching the +3 offset used when they
        // are drawn.
        final int maxX = this.panelWidth - 6;
        int i = 0;
        while (i < this.activeCount) {
            // Life is counted down first. An expired particle is respawned in its own slot and
            // does not move this tick.
            if (--this.particleData[slot + 2] <= 0) {
                this.spawnParticle(slot);
            }
            else {
                final int velocity = this.particleData[slot + 1];
                final int position = this.particleData[slot + 0] + velocity;
                this.particleData[slot + 0] = position;
                // Positions reflect off both ends of 0..maxX and reverse the velocity. With maxX =
                // 206, x = 210 becomes 202.
                if (position < 0) {
                    this.particleData[slot + 0] = -position;
                    this.particleData[slot + 1] = -velocity;
                }
                else if (position >= maxX) {
                    this.particleData[slot + 0] = (maxX << 1) - position;
                    this.particleData[slot + 1] = -velocity;
                }
            }
            ++i;
            slot += 3;
        }
    }
    
    // Opaque colour at the given step of steps between colours fromColor and toColor.
    public static int lerpColor(final int fromColor, final int toColor, final int step, final int steps) {
        final int fromRed = (fromColor & 0xFF0000) >> 16;
        final int fromGreen = (fromColor & 0xFF00) >> 8;
        final int fromBlue = fromColor & 0xFF;
        // steps must be at least 2; step = steps - 1 gives exactly toColor. Alpha is set to 0xFF.
        // Example: red 0 to 255 with step = 135, steps = 270 gives 255 * 135 / 269 = 127.
        return (fromRed + (((toColor & 0xFF0000) >> 16) - fromRed) * step / (steps - 1)) << 16 | 0xFF000000
                | (fromGreen + (((toColor & 0xFF00) >> 8) - fromGreen) * step / (steps - 1)) << 8 | (fromBlue + ((toColor & 0xFF) - fromBlue) * step / (steps - 1));
    }
    
    private void drawBackground(final Graphics graphics, final boolean forceFlat) {
        // forceFlat forces the flat fill even when the title background is loaded. The flat fill is
        // also the fallback before loadUiAssets has run.
        if (forceFlat || this.titleBackground == null) {
            // Same flat colour as the splash screen fill.
            graphics.setColor(-16510936);
            graphics.fillRect(0, 0, 240, 320);
            return;
        }
        graphics.drawImage(this.titleBackground, 0, 0, 20);
    }
    
    private void drawSidePanel(final Graphics graphics, final int y) {
        // The clip is slideX wide and centred, so the panel opens from the middle: slideX 48 shows
        // x 96..143. The image itself is drawn at x 0.
        graphics.setClip(240 - this.slideX >> 1, 0, this.slideX, 320);
        graphics.drawImage(this.sidePanel, 0, y, 20);
    }
    
    private void drawTabs(final Graphics graphics, final boolean showSelection) {
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(this.tabBar, 0, 275, 20);
        // Seven tabs sit 32 px apart from x 13. The selected one is marked by tabSelected, drawn 3
        // px left and 3 px up.
        int tabX = 13;
        for (int i = 0; i < 7; ++i, tabX += 32) {
            graphics.drawImage(this.tabSlot, tabX, 270, 20);
            if (showSelection && i == this.choiceIndex) {
                graphics.drawImage(this.tabSelected, tabX - 1 - 2, 267, 20);
            }
        }
        int starX = 11;
        // Stars sit 2 px left of the tabs, each painted with its own frame j.
        for (int j = 0; j < 7; ++j, starX += 32) {
            (this.starsEarned[j] ? this.starOn : this.starOff).paint(graphics, starX, 258, j);
        }
    }
    
    private void drawSplash(final Graphics graphics) {
        graphics.setColor(-16510936);
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(this.splashImage, 120, 160, 3);
        // Nine 30-degree arcs cover 270 degrees and fade from the background colour. arcAngle stops
        // at 240, so the last arc stays short of the end colour. Subtracting spinAngle turns the
        // ring clockwise.
        for (int arcAngle = 0; arcAngle < 270; arcAngle += 30) {
            graphics.setColor(lerpColor(-16510936, -8323328, arcAngle, 270));
            graphics.fillArc(110, 150, 20, 20, 0 - (this.spinAngle + arcAngle), 30);
        }
        this.font.drawString(graphics, this.textTable[78], 120, 80, 3);
    }
    
    // Zero-padded digits of value; if separatorPos > 0, separator is inserted at separatorPos.
    private static char[] formatNumber(int value, final int digits, final int separator, final int separatorPos) {
        final char[] chars = new char[(separatorPos > 0) ? (digits + 1) : digits];
        // j starts at 10^(digits - 1). value must lie in 0..10^digits - 1, or the leading digit
        // count runs past digitChars.
        int j = 1;
        int k = digits;
        // The loop runs digits - 1 times, so digits 3 gives j = 100.
        while (--k > 0) {
            j *= 10;
        }
        int digit = 0;
        int pos = 0;
        while (j > 0) {
            char c;
            // The inserted character takes a slot without lowering j, so the digits carry on in
            // the next slot. Example: value 115, digits 3, separator ':', separatorPos 1: "1:15".
            if (separatorPos > 0 && pos == separatorPos) {
                c = (char)separator;
            }
            else if (value >= j) {
                ++digit;
                value -= j;
                continue;
            }
            else {
                c = GameScreen.digitChars[digit];
                digit = 0;
                j /= 10;
            }
            chars[pos++] = c;
        }
        return chars;
    }
    
    private void drawHeaderBar(final Graphics graphics) {
        int x = this.panelX;
        int y = this.panelY + this.slideOffset;
        // Only the bottom panelHeight - slideOffset rows are visible, so the panel grows upwards
        // as slideOffset falls. Drawing at y + visibleHeight - 220 keeps track row 220 on the
        // panel's current bottom edge.
        final int visibleHeight = this.panelHeight - this.slideOffset;
        // The width splits into middleColumns 32-px columns and two equal margins; for panelWidth
        // 212, middleColumns = 5 and each margin is 26. They repeat the track's 32..63 column,
        // and the right margin is aligned on x + margin - 96.
        int middleColumns = this.panelWidth / 32 - 1;
        final int margin = this.panelWidth - middleColumns * 32 >> 1;
        final int trackOffset = visibleHeight - 220;
        // The left margin shows the track's first margin columns.
        graphics.setClip(x, y, margin, visibleHeight);
        graphics.drawImage(this.sliderTrack, x, y + trackOffset, 20);
        int particleX;
        for (x += margin; --middleColumns >= 0; x += 32) {
            graphics.setClip(x, y, 32, visibleHeight);
            graphics.drawImage(this.sliderTrack, x - 32, y + trackOffset, 20);
        }
        // After the loop, x sits at the start of the right margin.
        graphics.setClip(x, y, margin, visibleHeight);
        graphics.drawImage(this.sliderTrack, x + margin - 96, y + trackOffset, 20);
        graphics.setClip(this.panelX, this.panelY, this.panelWidth, this.panelHeight);
        // Two 1-px lines mark the panel's current top edge; the second is inset 1 px on each side.
        graphics.setColor(-16444363);
        graphics.fillRect(this.panelX, y, this.panelWidth, 1);
        ++y;
        graphics.setColor(-16112022);
        graphics.fillRect(this.panelX + 1, y, this.panelWidth - 2, 1);
        // Particles appear only once the panel has fully slid in, and they are clipped 3 px inside
        // its top and bottom.
        if (this.slideOffset <= 0) {
            graphics.setClip(this.panelX, this.panelY + 3, this.panelWidth, this.panelHeight - 6);
            for (int i = 0, slot = 0; i < this.activeCount; ++i, slot += 3) {
                particleX = this.panelX + 3 + this.particleData[slot];
                graphics.drawImage(this.sliderKnob, particleX, this.panelY, 20);
            }
        }
    }
    
    private void drawHud(final Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        if (this.bonusMode) {
            // One barTick is drawn per remaining goal life, 3 px apart from x 83. The 75-px frame
            // spans 25 such steps.
            int goalLife = Sprite.getGoalLife();
            graphics.setColor(-15389117);
            graphics.fillRect(83, 310, 75, 7);
            graphics.setColor(-14397581);
            graphics.fillRect(83, 311, 75, 1);
            graphics.fillRect(83, 314, 75, 1);
            graphics.setColor(-16746497);
            graphics.fillRect(83, 309, 75, 1);
            graphics.setColor(-4662785);
            graphics.fillRect(83, 317, 75, 1);
            graphics.setColor(-11033089);
            graphics.fillRect(82, 310, 1, 7);
            graphics.fillRect(158, 310, 1, 7);
            for (int i = 83; --goalLife >= 0; i += 3) {
                graphics.drawImage(this.barTick, i, 310, 20);
            }
        }
        graphics.setColor(-16777216);
        // Clears the top 61 rows before the top bar image is drawn over them.
        graphics.fillRect(0, 0, 240, 61);
        if (this.meterValue > 0) {
            // On the wide scale the bar fills at 840 units, which is 60 steps of 14, so 420 units
            // give 76 px. The narrow scale fills at 240 units, and the width is capped at 152.
            final int scaledMeter = (this.meterValue - this.meterTarget) * 152;
            int barWidth;
            if (this.meterWide) {
                barWidth = scaledMeter / 840;
            }
            else {
                barWidth = scaledMeter / 240;
            }
            if (barWidth > 152) {
                barWidth = 152;
            }
            if (this.meterHighlight) {
                graphics.setColor(-3203297);
            }
            else {
                graphics.setColor(-7811584);
            }
            graphics.fillRect(44, 5, barWidth, 16);
        }
        graphics.drawImage(this.topBar, 0, 0, 20);
        this.font2.styleMode = 0;
        // Mask 0x256 has bits 1, 2, 4, 6 and 9 set. So while flashTimer runs down from 10, the
        // count shows only at 9, 6, 4, 2 and 1.
        if ((!this.lockedMode || this.selectedItem >= 0) && !(this.flashTimer > 0 && (1 << this.flashTimer & 0x256) == 0x0)) {
            this.font2.drawInt(graphics, this.hitCount, 61, 43, 17);
        }
        this.font2.styleMode = 3;
        if (this.finished) {
            this.font.drawString(graphics, this.textTable[19], 120, 8, 17);
        }
        else if (this.meterWide) {
            // meterValue counts 14 per step, so seconds is the step count. The value is repacked as
            // minutes * 100 + seconds for formatNumber. For example, 75 seconds give 115, shown as
            // "1:15". Three digits keep this in range only up to 9:59 (seconds = 599).
            final int seconds = this.meterValue / 14;
            final int minutes = seconds / 60;
            this.font.drawChars(graphics, formatNumber(seconds - minutes * 60 + minutes * 100, 3, 58, 1), 104, 8);
        }
        else {
            this.font.drawString(graphics, this.textTable[GameScreen.menuTextIds[this.selection]], 120, 8, 17);
        }
        // Seven zero-padded digits of the shown score, which trails score by pendingScore.
        this.font2.drawChars(graphics, formatNumber(this.score - this.pendingScore, 7, 0, 0), 87, 35);
        int iconCount = this.iconCount;
        boolean blinkHidden = false;
        // flashTimerB takes precedence over pulseTimer. It forces the full set so the score box
        // blinks, and mask 0x66AA shows the box at timer values 14, 13, 10, 9, 7, 5, 3 and 1.
        if (this.flashTimerB > 0) {
            iconCount = 5;
            blinkHidden = ((1 << this.flashTimerB & 0x66AA) == 0x0);
        }
        else if (this.pulseTimer > 0) {
            // A pulse hides only the newest icon, the last one drawn, on the same 0x256 pattern as
            // the hit count.
            blinkHidden = ((1 << this.pulseTimer & 0x256) == 0x0);
        }
        if (iconCount >= 5) {
            if (!blinkHidden) {
                graphics.drawImage(this.scoreBox, 186, 0, 20);
            }
        }
        else {
            for (int j = 0; j < iconCount; ++j) {
                if (!blinkHidden || j != iconCount - 1) {
                    final int iconSlot = GameScreen.slotOrder[j];
                    this.iconSprite.paint(graphics, GameScreen.slotX[iconSlot], GameScreen.slotY[iconSlot], iconSlot);
                }
            }
        }
        // selectionMoving lasts one tick while the selection changes.
        if (this.selectionMoving) {
            this.selectionSpriteAlt.paint(graphics, 2, 1, this.selection);
        }
        else {
            this.selectionSprite.paint(graphics, 2, 1, this.selection);
        }
    }
    
    /**
     * Left-pads with zeros to seven characters. Longer numbers are returned unchanged.
     */
    private static String zeroPad(int value) {
        String string = Integer.toString(value);
        while (string.length() < 7) {
            string = "0" + string;
        }
        return string;
    }
    
    private void spawnParticle(final int slot) {
        int velocity = GameCanvas.randomInt(3) + 1;
        if (GameCanvas.randomInt(2) == 0) {
            velocity = -velocity;
        }
        // The start x lies within the same panelWidth - 6 range that updateParticles bounces in.
        this.particleData[slot + 0] = GameCanvas.randomInt(this.panelWidth - 6);
        this.particleData[slot + 1] = velocity;
        this.particleData[slot + 2] = GameCanvas.randomInt(20) + GameCanvas.randomInt(20);
    }
    
    /**
     * Restarts the selected box's fill. tick on screen 80 waits fillDelay ticks, widens fillWidth
     * by 30 per tick, then clears fillPending. If the banner is idle, its wait restarts from 40.
     */
    public final void resetFill() {
        this.fillWidth = 0;
        this.fillDelay = 5;
        this.fillPending = true;
        if (this.blinkStep == 0) {
            this.idleTimer = 40;
        }
    }
    
    /**
     * Each readImage or loadTileLayer call takes the next entry of the opened stream, so this
     * order must match /preload.bin. The font is created first because loadMenuText and most
     * screens draw with it.
     */
    public final void loadPreloadAssets() throws IOException {
        (this.font = new BitmapFont("/font-12x11.cf")).setEmphasis(GameScreen.digitChars);
        this.font.styleMode = 2;
        // Banner draws with this same font.
        Banner.renderer = this.font;
        this.openResource("/preload.bin");
        this.splashImage = this.readImage();
        this.sliderTrack = this.readImage();
        this.sliderKnob = this.readImage();
        this.bannerSprite = this.loadTileLayer(60, 82);
        this.barFill = this.readImage();
        this.barEmpty = this.readImage();
        this.cornerSprites = this.loadTileLayer(7, 7);
        this.sidePanel = this.readImage();
        this.footerImage = this.readImage();
        this.softKeyIcons = this.loadTileLayer(17, 17);
        this.bottomBar = this.readImage();
        this.closeStream();
    }
    
    /**
     * Reads three packs in turn, closing each before the next opens. The read order must match
     * each pack's contents.
     */
    public final void loadUiAssets() throws IOException {
        (this.font2 = new BitmapFont("/font-12x11g.cf")).setEmphasis(GameScreen.digitChars);
        this.openResource("/ui.bin");
        this.titleBackground = this.readImage();
        this.arrows = this.loadTileLayer(22, 22);
        this.starOn = this.loadTileLayer(26, 31);
        this.starOff = this.loadTileLayer(26, 31);
        this.tabSlot = this.readImage();
        this.tabSelected = this.readImage();
        this.tabBar = this.readImage();
        this.topBar = this.readImage();
        this.selectionSprite = this.loadTileLayer(61, 54);
        this.selectionSpriteAlt = this.loadTileLayer(61, 54);
        this.iconSprite = this.loadTileLayer(22, 22);
        this.scoreBox = this.readImage();
        this.barTick = this.readImage();
        this.headerImage = this.readImage();
        this.overlayHeader = this.readImage();
        this.dialogueImage = this.readImage();
        this.closeStream();
        // Seven award images, one per tab index.
        this.openResource("/awards.bin");
        for (int i = 0; i < 7; ++i) {
            this.awardImages[i] = this.readImage();
        }
        this.closeStream();
        this.openResource("/minigames.bin");
        // Six pictures, matching the 0..5 range of awardIndex.
        for (int j = 0; j < 6; ++j) {
            this.minigameImages[j] = this.readImage();
        }
        this.closeStream();
    }
    
    public final void loadMenuText() throws IOException {
        // The old tables are dropped before collectGarbage, so the previous and the new language
        // are not held in memory together.
        this.menuData = null;
        this.textTable = null;
        Banner.texts = null;
        GameCanvas.collectGarbage();
        try {
            // defaultLang replaces the choice only while no language has been loaded.
            if (BoardCanvas.defaultLang != -1 && !BoardCanvas.languageLoaded) {
                BoardCanvas.languageChoice = BoardCanvas.defaultLang;
            }
            this.menuData = GameCanvas.loadStrings("/" + BoardCanvas.languageCodes[BoardCanvas.languageChoice] + "/menu.bin");
            this.textTable = GameCanvas.loadStrings("/" + BoardCanvas.languageCodes[BoardCanvas.languageChoice] + "/misc.bin");
            Banner.texts = GameCanvas.loadStrings("/" + BoardCanvas.languageCodes[BoardCanvas.languageChoice] + "/dialogue.bin");
        }
        catch (IOException ex) {}
        final String override = GameScreen.versionOverride;
        final String appProperty = (override == null) ? this.midlet.getAppProperty("MIDlet-Version") : override;
        this.textTable[4] = GameCanvas.replace(this.textTable[4], "%version%", appProperty);
        int maxWidth = 0;
        // The widest of menu strings 0..29 sets the box width, rounded up to even, plus 12 px,
        // with the box centred on x 80. For example, width 87 becomes 88, then 100, so boxX is 30.
        for (int j = 30; --j >= 0; ) {
            final int stringWidth = this.font.stringWidth(this.menuData[j]);
            if (stringWidth > maxWidth) {
                maxWidth = stringWidth;
            }
        }
        this.boxWidth = maxWidth;
        if ((this.boxWidth & 0x1) > 0) {
            ++this.boxWidth;
        }
        this.boxWidth += 12;
        this.boxX = 80 - (this.boxWidth >> 1);
    }
    
    public final void showMessage(final int textId, final String text) {
        this.setText(textId, text, this.textBuffer, 200, 12);
        this.panelX = 14;
        this.panelWidth = 212;
        // Panel height is textHeight plus 16, rounded up to even so that halving centres it on y
        // 160. For example, textHeight 45 gives 62 and panelY 129.
        this.panelHeight = this.textHeight + 16;
        if ((this.panelHeight & 0x1) > 0) {
            ++this.panelHeight;
        }
        this.panelY = 160 - (this.panelHeight >> 1);
        // The panel starts fully hidden. Screen 83 uncovers it by 32 rows per tick and then
        // switches to screen 81.
        this.slideOffset = this.panelHeight;
        this.activeCount = 0;
        this.rightSlideIndex = 0;
        this.leftSlideIndex = 0;
        this.resetMenu();
        this.setScreen(83);
    }
    
    /**
     * Draws screen screenId, then layers shared by all screens: side panel, overlays, bottom bar,
     * rank marks and, for screen 0, the top bar. Anchors are MIDP Graphics flags: 20 is TOP|LEFT,
     * 17 is TOP|HCENTER, 3 is centred and 24 is TOP|RIGHT.
     */
    public final void drawScreen(final Graphics graphics, final int screenId) {
        graphics.setClip(0, 0, 240, 320);
        switch (screenId) {
            // Level intro: after delayTimer runs out, level and world slide in from the left and
            // right edges as offsetX falls to 0.
            case 10: {
                this.drawBackground(graphics, true);
                this.drawSidePanel(graphics, 100);
                graphics.setClip(0, 0, 240, 320);
                if (this.delayTimer <= 0) {
                    this.font.drawString(graphics, GameCanvas.replaceWithInt(this.textTable[7], "%n%", this.level + 1), 16 - this.offsetX, 92, 20);
                    this.font.drawString(graphics, GameCanvas.replaceWithInt(this.textTable[9], "%n%", this.world + 1), 224 + this.offsetX, 92, 24);
                }
                // The item name or bonus text waits until the slide ends.
                if (this.offsetX > 0) {
                    break;
                }
                if (this.bonusMode) {
                    this.font.drawString(graphics, this.textTable[17], 120, 135, 17);
                    break;
                }
                if (this.selectedItem < 0) {
                    break;
                }
                this.font.drawString(graphics, this.textTable[GameScreen.levelNameIds[this.selectedItem]], 120, 135, 17);
                this.drawText(graphics, this.bubbleText, this.textBuffer, 120, 180, 1);
                break;
            }
            case 11: {
                this.drawBackground(graphics, true);
                this.drawSidePanel(graphics, 100);
                graphics.setClip(0, 0, 240, 320);
                // The level name moves right with offsetX from -80, until tick ends the screen at
                // 320.
                this.font.drawString(graphics, this.textTable[GameScreen.levelNameIds[this.awardIndex]], this.offsetX, 92, 17);
                break;
            }
            case 31: {
                graphics.setColor(-16777216);
                graphics.fillRect(0, 0, 240, 320);
                this.font.drawString(graphics, this.textTable[73], 120, 160, 3);
                break;
            }
            case 20:
            case 21:
            case 22:
            case 23: {
                this.drawBackground(graphics, true);
                graphics.drawImage(this.dialogueImage, 120, 195, 17);
                // Contents wait until overlayTimer has counted down.
                if (this.overlayTimer <= 0) {
                    int[] rows;
                    // Screen 23 shows the bubble text and the score instead of rows.
                    if (screenId == 23) {
                        this.drawText(graphics, this.bubbleText, this.textBuffer, 120, 45, 1);
                        this.font.drawString(graphics, this.textTable[10], 16, 115, 20);
                        this.font.drawInt(graphics, this.score, 224, 115, 24);
                        rows = null;
                    }
                    else if (screenId == 22) {
                        rows = GameScreen.bonusResultRows;
                    }
                    else {
                        rows = GameScreen.stageResultRows;
                    }
                    if (rows != null) {
                        int rowY = 80;
                        for (int i = 0; i < this.visibleRows; ++i) {
                            // Each result-row entry is both the label's text index and the selector
                            // for its value. Any other entry takes its label from rowTextIds and
                            // its value from Melody.getBeatCount.
                            final int row = rows[i];
                            int labelId;
                            int value;
                            switch (row) {
                                case 6: {
                                    labelId = row;
                                    value = this.level + 1;
                                    break;
                                }
                                case 8: {
                                    labelId = row;
                                    value = this.world + 1;
                                    break;
                                }
                                case 10: {
                                    labelId = row;
                                    value = this.score;
                                    break;
                                }
                                case 11: {
                                    labelId = row;
                                    value = this.awardScores[this.awardIndex];
                                    break;
                                }
                                default: {
                                    labelId = GameScreen.rowTextIds[this.awardIndex];
                                    value = Melody.getBeatCount();
                                    break;
                                }
                            }
                            this.font.drawString(graphics, this.textTable[labelId], 16, rowY, 20);
                            this.font.drawInt(graphics, value, 224, rowY, 24);
                            rowY += 22;
                        }
                    }
                    // Blinks on the blinkIndex pattern.
                    if ((1 << this.blinkIndex & 0xFF0) != 0x0) {
                        if (this.newBestScore) {
                            this.font.drawString(graphics, this.textTable[23], 120, 155, 17);
                        }
                        if (this.newChapter) {
                            // The next-level text shows level + 2, the one-based number of the
                            // following level.
                            this.font.drawString(graphics, GameCanvas.replaceWithInt(this.textTable[24], "%n%", this.level + 2), 120, 175, 17);
                        }
                        if (this.newStar) {
                            this.font.drawString(graphics, this.textTable[25], 120, 175, 17);
                        }
                    }
                    break;
                }
                break;
            }
            case 40: {
                this.drawBackground(graphics, false);
                this.font.drawString(graphics, this.textTable[GameScreen.levelNameIds[this.awardIndex]], 120, 50, 17);
                this.drawText(graphics, this.bubbleText, this.textBuffer, 120, 180, 1);
                // Locked awards show text 28 in place of their score and picture.
                if (this.awardIndex >= this.unlockedCount) {
                    this.font.drawString(graphics, this.textTable[28], 120, 115, 17);
                }
                else {
                    this.font.drawString(graphics, this.textTable[16] + " " + zeroPad(this.awardScores[this.awardIndex]), 120, 275, 17);
                    graphics.drawImage(this.minigameImages[this.awardIndex], 120, 120, 3);
                }
                // Arrow frames 2 and 3 are drawn at the edges and pushed outwards by slideSteps.
                this.arrows.paint(graphics, 12 - GameScreen.slideSteps[this.leftSlideIndex], 110, 2);
                this.arrows.paint(graphics, GameScreen.slideSteps[this.rightSlideIndex] + 206, 110, 3);
                break;
            }
            case 41: {
                this.drawBackground(graphics, false);
                int rowY = 70;
                // One title and time row per entry, 60 px apart.
                for (int j = 0; j < 3; ++j) {
                    this.font.drawString(graphics, GameCanvas.replaceWithInt(this.textTable[7], "%n%", j + 1), 120, rowY, 17);
                    this.font.drawString(graphics, zeroPad(this.timeScores[j]), 120, rowY + 18, 17);
                    rowY += 60;
                }
                break;
            }
            case 42: {
                this.drawBackground(graphics, false);
                graphics.drawImage(this.headerImage, 120, 45, 17);
                graphics.drawImage(this.footerImage, 120, 208, 17);
                this.font.drawString(graphics, this.textTable[GameScreen.chapterTextIds[this.choiceIndex]], 120, 201, 17);
                this.drawText(graphics, this.bubbleText, this.textBuffer, 20, 220, 4);
                this.drawTabs(graphics, true);
                this.arrows.paint(graphics, 12 - GameScreen.slideSteps[this.leftSlideIndex], 110, 2);
                this.arrows.paint(graphics, GameScreen.slideSteps[this.rightSlideIndex] + 206, 110, 3);
                break;
            }
            case 43: {
                this.drawBackground(graphics, false);
                final int bubbleY = 121 - (this.textBuffer[1] >> 1);
                this.drawText(graphics, this.bubbleText, this.textBuffer, 120, bubbleY, 1);
                if (this.focusIndex >= this.requiredCount) {
                    this.font.drawString(graphics, this.textTable[28], 120, 155, 17);
                }
                this.arrows.paint(graphics, 12 - GameScreen.slideSteps[this.leftSlideIndex], 110, 2);
                this.arrows.paint(graphics, GameScreen.slideSteps[this.rightSlideIndex] + 206, 110, 3);
                break;
            }
            case 80:
            case 82: {
                int itemIndex = 0;
                this.drawBackground(graphics, false);
                // The banner frame follows blinkStep.
                this.bannerSprite.paint(graphics, 160, 110, this.blinkStep);
                this.drawHeaderBar(graphics);
                // The main menu, menuId 0, also shows the tabs without a selection.
                if (this.menuId == 0) {
                    this.drawTabs(graphics, false);
                }
                // Boxes and items appear only after the panel has slid in.
                if (this.slideOffset <= 0) {
                    // Each box is 26 px tall, with its top 9 px above the item's y. Rows step by
                    // charHeight + 22.
                    for (int i = this.itemY - 9, rowStep = this.font.charHeight + 22; itemIndex < this.items.length; ++itemIndex, i += rowStep) {
                        graphics.setClip(this.boxX, i, this.boxWidth, 26);
                        if (itemIndex == this.selectedIndex) {
                            if (this.fillWidth <= 0) {
                                // A bar image narrower than the box is drawn twice side by side,
                                // covering up to twice its width.
                                if (this.barEmpty.getWidth() < this.boxWidth) {
                                    graphics.drawImage(this.barEmpty, this.boxX, i + 1, 20);
                                    graphics.setClip(this.boxX + this.barEmpty.getWidth(), i, this.boxWidth - this.barEmpty.getWidth(), 26);
                                    graphics.drawImage(this.barEmpty, this.boxX + this.barEmpty.getWidth(), i + 1, 20);
                                    graphics.setClip(this.boxX, i, this.boxWidth, 26);
                                }
                                else {
                                    graphics.drawImage(this.barEmpty, this.boxX, i + 1, 20);
                                }
                            }
                            else if (this.fillWidth < this.boxWidth) {
                                // The fill grows from the box centre, and margin is the empty part
                                // on each side. For boxWidth 100 and fillWidth 30, the empty parts
                                // span 0..34 and 65..99, and the fill spans 35..64.
                                final int margin = this.boxWidth - this.fillWidth >> 1;
                                graphics.setClip(this.boxX, i, margin, 26);
                                graphics.drawImage(this.barEmpty, this.boxX, i + 1, 20);
                                graphics.setClip(this.boxX + margin + this.fillWidth, i, this.boxWidth - (margin + this.fillWidth), 26);
                                graphics.drawImage(this.barEmpty, this.boxX + margin + this.fillWidth, i + 1, 20);
                                // The fill image is drawn in two clipped halves, left and right of
                                // the box centre. Two 1-px lines then edge it.
                                graphics.setClip(this.boxX + margin, i, this.boxX + this.boxWidth / 2 - (this.boxX + margin), 26);
                                graphics.drawImage(this.barFill, this.boxX, i + 1, 20);
                                graphics.setClip(this.boxWidth / 2 + this.boxX, i, this.boxX + margin + this.fillWidth - 1 - this.boxWidth / 2 - this.boxX, 26);
                                graphics.drawImage(this.barFill, this.boxWidth / 2 + this.boxX, i + 1, 20);
                                graphics.setColor(-14429194);
                                graphics.fillRect(this.boxX + margin, i, 1, 26);
                                graphics.fillRect(margin + this.boxX + this.fillWidth - 1, i, 1, 26);
                                graphics.setClip(this.boxX, i, this.boxWidth, 26);
                            }
                            else if (this.fillPending) {
                                graphics.setColor(-8853249);
                                graphics.fillRect(this.boxX, i, this.boxWidth, 26);
                            }
                            else if (this.barFill.getWidth() < this.boxWidth) {
                                graphics.drawImage(this.barFill, this.boxX, i + 1, 20);
                                graphics.setClip(this.boxX + this.barFill.getWidth(), i, this.boxWidth - this.barFill.getWidth(), 26);
                                graphics.drawImage(this.barFill, this.boxX + this.barFill.getWidth(), i + 1, 20);
                                graphics.setClip(this.boxX, i, this.boxWidth, 26);
                            }
                            else {
                                graphics.drawImage(this.barFill, this.boxX, i + 1, 20);
                            }
                            // The selected box gets two outlines and corner sprites that stick 1
                            // px outside it.
                            graphics.setColor(-1);
                            graphics.drawRect(this.boxX, i, this.boxWidth - 1, 25);
                            graphics.setColor(-15952388);
                            graphics.drawRect(this.boxX + 1, i + 1, this.boxWidth - 3, 23);
                            this.cornerSprites.paint(graphics, this.boxX - 1, i - 1, 0);
                            this.cornerSprites.paint(graphics, this.boxX + this.boxWidth + 1 - 7, i - 1, 1);
                            this.cornerSprites.paint(graphics, this.boxX - 1, i + 26 + 1 - 7, 2);
                            this.cornerSprites.paint(graphics, this.boxX + this.boxWidth + 1 - 7, i + 26 + 1 - 7, 3);
                        }
                        else {
                            if (this.barEmpty.getWidth() < this.boxWidth) {
                                graphics.drawImage(this.barEmpty, this.boxX, i + 1, 20);
                                graphics.setClip(this.boxX + this.barEmpty.getWidth(), i, this.boxWidth - this.barEmpty.getWidth(), 26);
                                graphics.drawImage(this.barEmpty, this.boxX + this.barEmpty.getWidth(), i + 1, 20);
                                graphics.setClip(this.boxX, i, this.boxWidth, 26);
                            }
                            else {
                                graphics.drawImage(this.barEmpty, this.boxX, i + 1, 20);
                            }
                            // Unselected boxes get a single outline.
                            graphics.setColor(-16747521);
                            graphics.drawRect(this.boxX, i, this.boxWidth - 1, 25);
                        }
                    }
                    graphics.setClip(0, 0, 240, 320);
                    // Item text is drawn on top with the full clip.
                    this.drawItems(graphics);
                    break;
                }
                break;
            }
            case 81: {
                this.drawBackground(graphics, false);
                this.drawHeaderBar(graphics);
                if (this.slideOffset <= 0) {
                    graphics.setClip(0, 0, 240, 320);
                    // The text is centred on y 160.
                    this.drawTextAt(graphics, 20, 160 - (this.textHeight >> 1), 1);
                    // Bit 1 of scrollFlags shows the top arrow and bit 2 the bottom one. Each
                    // arrow moves outwards with its slideSteps index.
                    final int scrollFlags = this.scrollFlags();
                    if ((scrollFlags & 0x1) > 0) {
                        this.arrows.paint(graphics, 109, 60 - GameScreen.slideSteps[this.leftSlideIndex], 0);
                    }
                    if ((scrollFlags & 0x2) > 0) {
                        this.arrows.paint(graphics, 109, GameScreen.slideSteps[this.rightSlideIndex] + 238, 1);
                        break;
                    }
                    break;
                }
                break;
            }
            case 83: {
                // Draws like screen 81 while the panel is sliding in.
                this.drawBackground(graphics, false);
                this.drawHeaderBar(graphics);
                if (this.slideOffset <= 0) {
                    graphics.setClip(0, 0, 240, 320);
                    this.drawTextAt(graphics, 20, 160 - (this.textHeight >> 1), 1);
                    final int scrollFlags2 = this.scrollFlags();
                    if ((scrollFlags2 & 0x1) > 0) {
                        this.arrows.paint(graphics, 109, 60 - GameScreen.slideSteps[this.leftSlideIndex], 0);
                    }
                    if ((scrollFlags2 & 0x2) > 0) {
                        this.arrows.paint(graphics, 109, GameScreen.slideSteps[this.rightSlideIndex] + 238, 1);
                        break;
                    }
                    break;
                }
                break;
            }
            case 90: {
                graphics.setColor(-16777216);
                graphics.fillRect(0, 0, 240, 320);
                this.font.drawString(graphics, this.textTable[30], 120, 125, 17);
                this.font.drawString(graphics, this.textTable[31], 120, 145, 17);
                break;
            }
            case 91: {
                // A white fill goes behind the image, which may be smaller than the screen.
                if (this.backgroundImage != null) {
                    graphics.setColor(-1);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.drawImage(this.backgroundImage, this.imageX, this.imageY, 20);
                    if (this.overlayImage != null) {
                        // The overlay is aligned to the background's bottom-right corner.
                        graphics.drawImage(this.overlayImage, this.imageX + (this.backgroundImage.getWidth() - this.overlayImage.getWidth()), this.imageY + (this.backgroundImage.getHeight() - this.overlayImage.getHeight()), 20);
                    }
                    // Image 3 blinks text 32.
                    if (this.imageIndex == 3 && (1 << this.blinkIndex & 0xFF0) != 0x0) {
                        this.font.drawString(graphics, this.textTable[32], 120, 300, 17);
                    }
                    break;
                }
                break;
            }
            case 92: {
                if (this.spinning) {
                    this.drawSplash(graphics);
                    break;
                }
                break;
            }
        }
        // The overlay's side panel is drawn after the screen, so it lies on top.
        if (this.overlayText != null) {
            this.drawSidePanel(graphics, 24);
        }
        graphics.setClip(0, 0, 240, 320);
        if (screenId == 42) {
            final int awardX = GameScreen.cursorOffsetX[this.choiceIndex] + 120;
            final int awardY = GameScreen.cursorOffsetY[this.choiceIndex] + 162;
            if (this.starsEarned[this.choiceIndex]) {
                graphics.drawImage(this.awardImages[this.choiceIndex], awardX, awardY, 33);
            }
            // overlayHeader is drawn after the award image, so it stays in front.
            graphics.drawImage(this.overlayHeader, 120, 45, 17);
        }
        else if ((screenId == 80 || screenId == 82) && this.bubbleText != null) {
            // The bubble is placed textBuffer[1] rows above y 282.
            final int bubbleY = 282 - this.textBuffer[1];
            this.drawText(graphics, this.bubbleText, this.textBuffer, 120, bubbleY, 1);
        }
        if (this.overlayText != null) {
            this.font.drawString(graphics, this.overlayText, 80, 16 - this.overlayTimer, 17);
        }
        // Anchor 36, bottom left, at y 320 puts the bar on the bottom edge.
        if (this.bottomBarVisible && screenId != 30 && screenId < 90) {
            graphics.drawImage(this.bottomBar, 0, 320, 36);
        }
        // findKeyIndex results of 0 or more pick the icons for the two soft keys.
        final int leftSlot = this.findKeyIndex(0);
        final int rightSlot = this.findKeyIndex(1);
        if (leftSlot >= 0) {
            // softKeyIconFrames maps indexes 0 and 1 to the same frame.
            this.softKeyIcons.paint(graphics, 12, 303, GameScreen.softKeyIconFrames[leftSlot]);
        }
        if (rightSlot >= 0) {
            this.softKeyIcons.paint(graphics, 211, 303, GameScreen.softKeyIconFrames[rightSlot]);
        }
        // The HUD is drawn last, over the overlays, and only on screen 0.
        if (screenId == 0) {
            this.drawHud(graphics);
        }
    }
    
    @Override
    public final void onItemAction(final int action, final int id) {
        // Actions 0 and 1 restart the fill of the selected box before onMenuEvent sees the event.
        switch (action) {
            case 0:
            case 1: {
                this.resetFill();
                break;
            }
        }
        this.onMenuEvent(action, id);
    }
    
    /**
     * Sets the HUD totals and stops all blinks. It sets the selection with no move pending and
     * clears pendingScore, so the score shows at once.
     */
    public final void startRound(final int score, final int hitCount, final int iconCount, final int selection) {
        this.score = score;
        this.hitCount = hitCount;
        this.iconCount = iconCount;
        this.flashTimer = (this.pulseTimer = (this.flashTimerB = 0));
        this.selectionTarget = (this.selection = selection);
        this.selectionMoving = false;
        this.resetBonus();
    }
    
    // Advances the timers and animations of the given screen; elapsed is the time passed.
    public final void tick(final int screenId, final int elapsed) {
        // blinkIndex advances on every screen.
        if (--this.blinkIndex < 0) {
            this.blinkIndex = 11;
        }
        switch (screenId) {
            case 0: {
                // See scoreThresholds.
                if (this.pendingScore > 0) {
                    for (int thresholdIndex = GameScreen.scoreThresholds.length; --thresholdIndex >= 0; ) {
                        if (this.pendingScore >= GameScreen.scoreThresholds[thresholdIndex]) {
                            this.pendingScore -= GameScreen.scoreDecrements[thresholdIndex];
                            break;
                        }
                    }
                }
                // Shrinks the gap shown by the meter by 5 per tick, not below 0.
                if (this.meterTarget > 0 && (this.meterTarget -= 5) < 0) {
                    this.meterTarget = 0;
                }
                if (this.flashTimer > 0) {
                    --this.flashTimer;
                }
                if (this.pulseTimer > 0) {
                    --this.pulseTimer;
                }
                if (this.flashTimerB > 0) {
                    --this.flashTimerB;
                }
                // The first tick of a change shows the alternate sprite; the next tick copies the
                // target.
                if (this.selection != this.selectionTarget) {
                    if (this.selectionMoving) {
                        this.selection = this.selectionTarget;
                        break;
                    }
                    this.selectionMoving = true;
                    break;
                }
                if (this.selectionMoving) {
                    this.selectionMoving = false;
                }
                break;
            }
            case 10: {
                // Starting from 0, slideX reaches 240 in five ticks.
                if (this.slideX < 240) {
                    this.slideX += 48;
                    if (this.slideX >= 240) {
                        this.slideX = 240;
                    }
                }
                if (this.delayTimer > 0) {
                    --this.delayTimer;
                    break;
                }
                if (this.offsetX <= 0) {
                    break;
                }
                // offsetX falls from 80 by 10 per tick. Reaching 0 ends the intro: it is held when
                // an item is chosen, and otherwise play (screen 0) starts 20 frames later.
                this.offsetX -= 10;
                if (this.offsetX > 0) {
                    break;
                }
                if (this.selectedItem >= 0) {
                    this.setHeld(1);
                    break;
                }
                this.scheduleScreen(0, 20);
                break;
            }
            case 11: {
                if (this.slideX < 240) {
                    this.slideX += 48;
                    if (this.slideX >= 240) {
                        this.slideX = 240;
                    }
                    break;
                }
                if (this.offsetX < 320) {
                    this.offsetX += 10;
                    break;
                }
                // At 320 this reports screen 0 directly, without setScreen, so no shared timers
                // are reset.
                this.onScreenChanged(0);
                break;
            }
            case 43: {
                // Arrows ease back by one slideSteps index per tick.
                if (this.leftSlideIndex > 0) {
                    --this.leftSlideIndex;
                }
                if (this.rightSlideIndex > 0) {
                    --this.rightSlideIndex;
                    break;
                }
                break;
            }
            case 40:
            case 42: {
                if (this.leftSlideIndex > 0) {
                    --this.leftSlideIndex;
                }
                if (this.rightSlideIndex > 0) {
                    --this.rightSlideIndex;
                    break;
                }
                break;
            }
            case 20:
            case 21:
            case 22:
            case 23: {
                // Timeline: the panel opens in five ticks, then 8 ticks of delay, then 15 ticks of
                // overlayTimer, then the rows.
                if (this.slideX < 240) {
                    this.slideX += 48;
                    if (this.slideX >= 240) {
                        this.slideX = 240;
                    }
                }
                if (this.delayTimer > 0) {
                    --this.delayTimer;
                    break;
                }
                if (this.overlayTimer > 0) {
                    this.overlayTimer -= 2;
                    break;
                }
                // Screen 23 has no rows and holds at once.
                if (screenId == 23) {
                    this.setHeld(1);
                    break;
                }
                if (this.rowDelay > 0) {
                    --this.rowDelay;
                    break;
                }
                // Rows appear one every five ticks. stageResultRows.length bounds both row tables, so
                // bonusResultRows must keep the same length.
                if (this.visibleRows < GameScreen.stageResultRows.length) {
                    ++this.visibleRows;
                    this.rowDelay = 4;
                    break;
                }
                this.setHeld(1);
                break;
            }
            case 80: {
                // Fill sequence: the delay, widening by 30 until at least boxWidth, one flash
                // frame, then the pending open. For example, boxWidth 100 is covered after four
                // widenings.
                if (this.fillDelay > 0) {
                    --this.fillDelay;
                }
                else if (this.fillWidth < this.boxWidth) {
                    this.fillWidth += 30;
                }
                else if (this.fillPending) {
                    this.fillPending = false;
                }
                else if (this.pendingOpen) {
                    this.pendingOpen = false;
                    this.onItemAction(4, this.selectedIndex);
                }
                // Banner frame cycle; see idleTimer.
                if (this.idleTimer > 0) {
                    --this.idleTimer;
                }
                else if (++this.blinkStep > 4) {
                    this.blinkStep = 0;
                    this.idleTimer = 40;
                }
                this.updateParticles();
                break;
            }
            case 81: {
                // Holding the key bit 0x400 or 0x800 pushes the matching arrow out by one
                // slideSteps index per tick, up to the last index. Releasing the key lets the
                // arrow ease back.
                final boolean leftHeld = (this.pressedKeys & 0x400) > 0;
                final boolean rightHeld = (this.pressedKeys & 0x800) > 0;
                if (leftHeld) {
                    if (++this.leftSlideIndex >= GameScreen.slideSteps.length) {
                        this.leftSlideIndex = GameScreen.slideSteps.length - 1;
                    }
                }
                else if (this.leftSlideIndex > 0) {
                    --this.leftSlideIndex;
                }
                if (rightHeld) {
                    if (++this.rightSlideIndex >= GameScreen.slideSteps.length) {
                        this.rightSlideIndex = GameScreen.slideSteps.length - 1;
                    }
                }
                else if (this.rightSlideIndex > 0) {
                    --this.rightSlideIndex;
                }
                this.updateParticles();
                break;
            }
            case 82:
            case 83: {
                // Slides the panel in by 32 rows per tick. A 62-row panel takes two ticks, and the
                // next tick switches to the final screen with its menuState.
                if (this.slideOffset <= 0) {
                    if (screenId == 82) {
                        this.menuState = 1;
                        this.setScreen(80);
                    }
                    else {
                        this.menuState = 2;
                        this.setScreen(81);
                    }
                }
                else if ((this.slideOffset -= 32) <= 0) {
                    this.slideOffset = 0;
                }
                break;
            }
            case 91: {
                // Image 3 stays until markSkippable sets skipReady. Other images leave after their
                // time runs out.
                if (this.imageIndex == 3) {
                    if (this.skipReady) {
                        this.setScreen(92);
                    }
                    break;
                }
                if (this.imageTimer >= 0) {
                    this.imageTimer -= elapsed;
                }
                if (this.imageTimer < 0) {
                    this.setScreen(92);
                }
                break;
            }
            case 92: {
                if (this.spinning) {
                    // A full turn takes 30 ticks.
                    this.spinAngle += 12;
                    if (this.spinAngle >= 360) {
                        this.spinAngle -= 360;
                        this.rotationWrapped = true;
                        break;
                    }
                    break;
                }
                break;
            }
        }
    }

    public abstract void scheduleScreen(final int screenId, final int delay);

    public abstract void onMenuEvent(final int action, final int id);
    
    public final void moveSelection(final int screenId, final int step) {
        // Clears the bubble. Only screens 40, 42 and 43 build a new one, and a step of 0 rebuilds
        // it without moving.
        this.bubbleText = null;
        if (screenId == 42) {
            if ((this.choiceIndex += step) < 0) {
                this.choiceIndex = 6;
            }
            else if (this.choiceIndex >= 7) {
                this.choiceIndex = 0;
            }
            this.bubbleText = this.textTable[GameScreen.stageTextIds[this.choiceIndex]];
        }
        else if (screenId == 40) {
            if ((this.awardIndex += step) < 0) {
                this.awardIndex = 5;
            }
            else if (this.awardIndex >= 6) {
                this.awardIndex = 0;
            }
            // Unlocked awards show their name; locked ones show text 58.
            if (this.awardIndex < this.unlockedCount) {
                this.bubbleText = this.textTable[GameScreen.itemNameIds[this.awardIndex]];
            }
            else {
                this.bubbleText = this.textTable[58];
            }
        }
        else if (screenId == 43) {
            if ((this.focusIndex += step) < 1) {
                this.focusIndex = 19;
            }
            else if (this.focusIndex > 19) {
                this.focusIndex = 1;
            }
            // The first and last scenes use texts 76 and 77; the rest use 75.
            int textId = 75;
            if (this.focusIndex == 1) {
                textId = 76;
            }
            else if (this.focusIndex == 19) {
                textId = 77;
            }
            this.bubbleText = GameCanvas.replaceAll(this.textTable[textId], new String[] { "%c%", "%s%" }, new int[] { GameScreen.sceneChapters[this.focusIndex], GameScreen.sceneNumbers[this.focusIndex] });
        }
        // The sign of step starts the matching arrow's slide at slideSteps.length. tick then
        // lowers that index by one per call.
        if (step < 0) {
            this.leftSlideIndex = GameScreen.slideSteps.length;
        }
        else if (step > 0) {
            this.rightSlideIndex = GameScreen.slideSteps.length;
        }
        if (this.bubbleText != null) {
            this.wrapText(this.bubbleText, 200, this.textBuffer);
        }
    }
    
    /**
     * Resets the shared animation state, prepares the chosen screen, then calls onScreenChanged.
     * Wrapping comes last, so a bubbleText set in onScreenChanged is wrapped as well.
     */
    public final void setScreen(final int screenId) {
        this.slideX = 240;
        this.blinkIndex = 11;
        this.overlayTimer = 0;
        this.overlayText = null;
        this.bubbleText = null;
        switch (screenId) {
            case 10: {
                this.offsetX = 80;
                // slideX 0 makes the side panel open again.
                this.slideX = 0;
                this.delayTimer = 8;
                if (this.selectedItem >= 0) {
                    this.bubbleText = this.textTable[GameScreen.bannerIds[this.selectedItem]];
                    break;
                }
                break;
            }
            case 11: {
                this.offsetX = -80;
                this.slideX = 0;
                break;
            }
            case 20:
            case 21:
            case 22:
            case 23: {
                this.visibleRows = 0;
                this.rowDelay = 4;
                this.delayTimer = 8;
                this.slideX = 0;
                // overlayTimer starts at 30 and drains by 2 per tick.
                this.overlayTimer = 30;
                if (screenId == 23) {
                    this.bubbleText = GameCanvas.replaceWithInt(this.textTable[26], "%n%", this.level + 1);
                    break;
                }
                break;
            }
            case 40:
            case 43:
            case 42: {
                // The arrows start at rest, and moveSelection with step 0 builds the text of the
                // current entry.
                this.leftSlideIndex = (this.rightSlideIndex = 0);
                this.moveSelection(screenId, 0);
                break;
            }
        }
        this.onScreenChanged(screenId);
        if (this.bubbleText != null) {
            this.wrapText(this.bubbleText, 200, this.textBuffer);
        }
    }

    /**
     * The shown score catches up as tick drains pendingScore.
     */
    public final void addScore(final int points) {
        this.score += points;
        this.pendingScore += points;
    }

    /**
     * 14 units per step, the same unit drawHud divides by to get seconds.
     */
    public final void addProgressSteps(final int steps) {
        this.addMeterValue(steps * 14);
    }
    
    /**
     * Raising both leaves the bar where it is, and tick then drains meterTarget so the bar grows
     * to the new value. For example, adding 140 with target 0 gives target 140, which is gone
     * after 28 ticks.
     */
    public final void addMeterValue(final int amount) {
        this.meterValue += amount;
        this.meterTarget += amount;
    }
    
    public final void setMeterScale(final int steps) {
        // Any steps above 0 select the wide scale, and a target of 0 shows the value at once.
        this.meterWide = (steps > 0);
        this.setMeterValue(steps * 14);
    }
    
    /**
     * A target of 0 shows the value at once.
     */
    public final void setMeterValue(final int meterValue) {
        this.meterValue = meterValue;
        this.meterTarget = 0;
    }

    public abstract void onScreenChanged(final int screenId);
    
    /**
     * Frees the previous image first and returns false without loading for an index of 4 or more.
     * Otherwise it centres the image with its offsets, starts its timer and shows screen 91.
     */
    public final boolean loadScreenImage(final int imageIndex) throws IOException {
        this.imageIndex = imageIndex;
        this.overlayImage = (this.backgroundImage = null);
        GameCanvas.collectGarbage();
        if (imageIndex >= 4) {
            return false;
        }
        this.backgroundImage = Image.createImage(GameScreen.backgroundPaths[imageIndex]);
        // Only image 3 has a language overlay, taken from entry languageChoice + 3.
        if (BoardCanvas.languageChoice != 0 && imageIndex == 3) {
            this.overlayImage = Image.createImage(GameScreen.backgroundPaths[BoardCanvas.languageChoice + imageIndex]);
        }
        final int width = this.backgroundImage.getWidth();
        final int height = this.backgroundImage.getHeight();
        this.imageX = GameScreen.bgOffsetX[imageIndex] + 120 - (width >> 1);
        this.imageY = GameScreen.bgOffsetY[imageIndex] + 160 - (height >> 1);
        this.imageTimer = GameScreen.backgroundDurations[imageIndex];
        this.setScreen(91);
        return true;
    }
    
    /**
     * Looks the item up by its menuData text.
     */
    public final void selectMenuItem(final int textIndex) {
        super.selectItem(this.menuData[textIndex]);
    }
    
    /**
     * Adds an icon while fewer than five are held and blinks it, returning whether it was added.
     */
    public final boolean addItem() {
        boolean added = false;
        if (this.iconCount < 5) {
            ++this.iconCount;
            this.pulseTimer = 10;
            added = true;
        }
        return added;
    }
    
    /**
     * Empties the icons. flashTimerB 16 blinks the score box for 16 ticks.
     */
    public final void resetItems() {
        this.iconCount = 0;
        this.flashTimerB = 16;
    }

    /**
     * Drops the pending part, so the HUD shows the full score at once.
     */
    public final void resetBonus() {
        pendingScore = 0;
    }
    
    public final void incrementHits() {
        ++this.hitCount;
        this.flashTimer = 10;
    }
    
    /**
     * Only image 3 can be skipped.
     */
    public final void markSkippable() {
        if (this.imageIndex == 3) {
            this.skipReady = true;
        }
    }
    
    /**
     * Places the items and wraps a panel 4 px around the boxes, with height of totalItemHeight
     * plus one 26-px box and 8 px of margin, less one charHeight. The panel starts hidden on
     * screen 82, which slides it in and then switches to screen 80. fillDelay 0 lets the first
     * fill start at once.
     */
    public final void beginTransition() {
        this.setItemPosition(80, 144);
        this.blinkStep = (this.idleTimer = 0);
        this.panelX = this.boxX - 4;
        this.panelWidth = this.boxWidth + 8;
        this.panelY = this.itemY - 9 - 4;
        this.panelHeight = this.totalItemHeight + 26 + 8 - this.font.charHeight;
        this.slideOffset = this.panelHeight;
        this.activeCount = 0;
        this.resetFill();
        this.fillDelay = 0;
        this.pendingOpen = false;
        this.resetMenu();
        this.setScreen(82);
    }
}
